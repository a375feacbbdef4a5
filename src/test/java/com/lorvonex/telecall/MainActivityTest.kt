/*
 * Drives the launcher activity under Robolectric and checks how it asks for permissions, hands
 * over pending calls, reports the device id and SIM numbers, and starts the dialer. Each check
 * goes through the call_events and dialer channels of the engine cached under telecall_engine.
 * Every test calls launch() before send(), because send() only reaches handlers once the engine is
 * cached.
 */
package com.lorvonex.telecall

import android.Manifest.permission.*
import android.content.Context.MODE_PRIVATE
import android.provider.Settings.Secure
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.lorvonex.telecall.TeleCallStart.Companion.launch
import com.lorvonex.telecall.TeleCallStart.Companion.send
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val permissions =
        arrayOf(READ_PHONE_STATE, READ_CALL_LOG, CALL_PHONE, READ_CONTACTS, PROCESS_OUTGOING_CALLS, READ_PHONE_NUMBERS)

    @Test
    fun startAsksOnlyForMissingPermissionsAndCachesEngineWhileAlive() {
        val cache = FlutterEngineCache.getInstance()
        // The cache is a process-wide object, so an engine left by an earlier test is removed
        // first; otherwise the assertNotNull below would pass without this launch.
        cache.remove("telecall_engine")
        // Granting all but the first two leaves READ_PHONE_STATE and READ_CALL_LOG missing, so
        // only those two, the first two entries, are expected in the start-up request.
        shadowOf(app).grantPermissions(*permissions.drop(2).toTypedArray())
        val controller = launch()
        assertArrayEquals(permissions.copyOf(2), shadowOf(controller.get()).lastRequestedPermission.requestedPermissions)
        assertNotNull(cache.get("telecall_engine"))
        // Destroying the activity is expected to drop the engine from the cache.
        controller.pause().stop().destroy()
        assertNull(cache.get("telecall_engine"))

        shadowOf(app).grantPermissions(*permissions)
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun pendingCallsAreHandedOverOnce() {
        // commit() writes synchronously, so the activity sees the stored list when it starts.
        app.getSharedPreferences("telecall_pending", MODE_PRIVATE).edit().putString("pending_calls", "[1]").commit()
        launch()
        assertEquals("[1]", send("call_events", "getPendingCalls").value)
        // The second call returns "[]", so the pending list is expected to be emptied once it is
        // handed over.
        assertEquals("[]", send("call_events", "getPendingCalls").value)
    }

    @Test
    fun deviceIdIsAndroidId() {
        Secure.putString(app.contentResolver, Secure.ANDROID_ID, "a1b2c3")
        launch()
        assertEquals("a1b2c3", send("call_events", "getDeviceId").value)
    }

    @Test
    fun permissionsAreCheckedAndRequestedAllTogether() {
        // Only READ_PHONE_STATE is left ungranted, which is enough to make checkPermissions false.
        shadowOf(app).grantPermissions(*permissions.drop(1).toTypedArray())
        val activity = launch().get()
        assertEquals(false, send("call_events", "checkPermissions").value)
        assertEquals(true, send("call_events", "requestPermissions").value)
        // Unlike the start-up request, requestPermissions asks for all six, granted or not.
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        assertEquals(true, send("call_events", "checkPermissions").value)
    }

    @Test
    fun simNumbersFallBackToLine1NumberAndSlotName() {
        // Subscription 2 has neither display name nor number, so its entry must come from the
        // fallbacks.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Work")
                .setNumber("5550001").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo(),
        ))
        // A separate TelephonyManager is registered for subscription 2 only, so its line-1 number
        // cannot leak into subscription 1's entry.
        val line1 = Shadow.newInstanceOf(TelephonyManager::class.java)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setTelephonyManagerForSubscriptionId(2, line1)
        shadowOf(line1).setLine1Number("5550002")
        launch()
        assertEquals(listOf(
            mapOf("slot" to 0, "display_name" to "Work", "number" to "5550001", "sub_id" to 1),
            mapOf("slot" to 1, "display_name" to "SIM 2", "number" to "5550002", "sub_id" to 2),
        ), send("call_events", "getSimNumbers").value)
        // The literal four-letter text "null" as a line-1 number is expected to come back as an
        // empty number.
        shadowOf(line1).setLine1Number("null")
        assertEquals("", (send("call_events", "getSimNumbers").value as List<Map<*, *>>)[1]["number"])
    }

    @Test
    fun dialerOpensOnNumberOrAnswersErrorsWithoutDialer() {
        shadowOf(app).grantPermissions(*permissions)
        val activity = launch().get()
        assertEquals(true, send("dialer", "dialNumber", mapOf("number" to "5551234")).value)
        // Flag 0x10000000 is FLAG_ACTIVITY_NEW_TASK; the number becomes a tel: URI for the DIAL
        // action.
        assertEquals("tel:5551234#Intent;action=android.intent.action.DIAL;launchFlags=0x10000000;end",
            shadowOf(activity).nextStartedActivity.toUri(0))
        send("dialer", "openDialer", mapOf("number" to "*#06#"))
        assertEquals("*#06#", shadowOf(activity).nextStartedActivity.data!!.schemeSpecificPart)

        // From here on, starting an intent that no activity resolves fails, so both dialer methods
        // must answer with their error codes.
        shadowOf(app).checkActivities(true)
        assertTrue(send("dialer", "dialNumber").text.startsWith("error DIAL_ERROR:"))
        assertTrue(send("dialer", "openDialer").text.startsWith("error DIALER_ERROR:"))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        launch()
        // A method name that is valid on one channel is not handled on the other.
        assertEquals("not implemented", send("call_events", "dialNumber").text)
        assertEquals("not implemented", send("dialer", "getDeviceId").text)
    }
}
