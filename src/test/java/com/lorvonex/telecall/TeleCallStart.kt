/*
 * Runs the app's start-up as a phone launcher would, then replays the calls listed in the -Dcalls
 * property. After each step it prints the answer, any new permission request and every activity
 * started. launch() must come before send(), because send() reaches handlers only through the
 * engine cached under telecall_engine.
 */
package com.lorvonex.telecall

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start: the launcher's part, then the Dart side's calls given in -Dcalls (see the README).
@RunWith(RobolectricTestRunner::class)
class TeleCallStart {
    companion object {
        // Starts the manifest's launcher activity, as a phone's launcher does.
        fun launch() = RuntimeEnvironment.getApplication().run {
            // The !! fails the run if the manifest declares no launcher activity.
            val intent = packageManager.getLaunchIntentForPackage(packageName)!!
            Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
        }

        // Sends a call as the Dart side does, through the engine cached under telecall_engine.
        fun send(channel: String, method: String, arguments: Map<String, String> = emptyMap()) = Answer().also {
            // The !! throws if no engine is cached, as before launch() or after destroy has
            // removed it.
            FlutterEngineCache.getInstance().get("telecall_engine")!!.dartExecutor.binaryMessenger
                .send("com.lorvonex.telecall/$channel", MethodCall(method, arguments), it)
        }
    }

    /**
     * Records one answer. value is set only on success, while text holds the printed form of every
     * outcome.
     */
    class Answer : MethodChannel.Result {
        var value: Any? = null
        var text = ""

        override fun success(result: Any?) = run { value = result; text = "$result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = run { text = "error $errorCode: $errorMessage" }
        override fun notImplemented() = run { text = "not implemented" }
    }

    @Test
    fun start() {
        val controller = launch()
        val host = shadowOf(controller.get())
        // The last request object stays the same until a new request is made, so it is compared by
        // identity to print each request once.
        var lastRequest: Any? = null
        fun reportHost() {
            host.lastRequestedPermission?.takeIf { it !== lastRequest }?.let {
                println("  asked for permissions: ${it.requestedPermissions.joinToString()}")
                lastRequest = it
            }
            // nextStartedActivity removes each intent it returns, so the loop prints every started
            // activity and stops at null.
            while (true) println("  started activity: ${host.nextStartedActivity?.toUri(0) ?: break}")
        }
        println("started ${controller.get().javaClass.name}")
        reportHost()
        System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val words = line.split(Regex("\\s+"))
            // The words after the method become key=value arguments. For example, "dialer
            // dialNumber number=5551234" gives number to 5551234, and a word without '=' maps to
            // itself.
            val arguments = words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
            println("$line -> ${send(words[0], words.getOrElse(1) { "" }, arguments).text}")
            reportHost()
        }
        controller.pause().stop().destroy()
        println("destroyed; engine still cached: ${FlutterEngineCache.getInstance().get("telecall_engine") != null}")
    }
}
