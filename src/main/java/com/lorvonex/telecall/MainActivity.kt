package com.lorvonex.telecall

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        private const val TAG = "TeleCallMain"
        private const val ENGINE_ID = "telecall_engine"
        private const val CHANNEL = "com.lorvonex.telecall/call_events"
        private const val DIALER_CHANNEL = "com.lorvonex.telecall/dialer"
        private const val PERMISSION_REQUEST_CODE = 101
    }



    private val requiredPermissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.PROCESS_OUTGOING_CALLS,
        Manifest.permission.READ_PHONE_NUMBERS,
    )

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Cached under ENGINE_ID so other components can reach this engine by id while the
        // activity lives.
        FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine)

        // Call events method channel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getPendingCalls" -> {
                    try {
                        val prefs = getSharedPreferences("telecall_pending", MODE_PRIVATE)
                        // Defaults to "[]" so Dart always receives a JSON array string, even when
                        // nothing was ever stored.
                        val pending = prefs.getString("pending_calls", "[]") ?: "[]"
                        // Reads then resets the stored list, so each pending entry is handed to
                        // Dart once; a second call returns "[]" until more are saved.
                        prefs.edit().putString("pending_calls", "[]").apply()
                        result.success(pending)
                    } catch (e: Exception) {
                        result.error("ERROR", e.message, null)
                    }
                }
                "getDeviceId" -> {
                    try {
                        val id = android.provider.Settings.Secure.getString(
                            contentResolver, android.provider.Settings.Secure.ANDROID_ID
                        )
                        result.success(id)
                    } catch (e: Exception) {
                        // A failed lookup is reported as a null id rather than as a channel error.
                        result.success(null)
                    }
                }
                "checkPermissions" -> {
                    // A single denied permission makes the whole result false.
                    val allGranted = requiredPermissions.all {
                        ContextCompat.checkSelfPermission(
                            this, it
                        ) == PackageManager.PERMISSION_GRANTED
                    }
                    result.success(allGranted)
                }
                "requestPermissions" -> {
                    ActivityCompat.requestPermissions(
                        this, requiredPermissions, PERMISSION_REQUEST_CODE
                    )
                    // True only means the dialog was requested; the grant outcome arrives later,
                    // so Dart must call checkPermissions again.
                    result.success(true)
                }
                "getSimNumbers" -> {
                    try {
                        val sims = mutableListOf<Map<String, Any>>()
                        val subService = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                        val subList = subService?.activeSubscriptionInfoList
                        subList?.forEach { sub ->
                            var number = sub.number ?: ""
                            // Falls back to a per-subscription TelephonyManager only when the
                            // subscription itself reports no number.
                            if (number.isEmpty()) {
                                try {
                                    val tm = (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                                        ?.createForSubscriptionId(sub.subscriptionId)
                                    val line1 = tm?.line1Number
                                    // A literal "null" string is skipped like an empty one, so the
                                    // number stays "" rather than the word "null".
                                    if (!line1.isNullOrEmpty() && line1 != "null") number = line1
                                } catch (e: Exception) {
                                    Log.e(TAG, "line1 error: ${e.message}")
                                }
                            }
                            // Slot indexes start at 0, so slot 0 without a display name is
                            // labelled "SIM 1".
                            val displayName = sub.displayName?.toString() ?: "SIM ${sub.simSlotIndex + 1}"
                            sims.add(mapOf(
                                "slot" to sub.simSlotIndex,
                                "display_name" to displayName,
                                "number" to number,
                                "sub_id" to sub.subscriptionId
                            ))
                            Log.d(TAG, "SIM ${sub.simSlotIndex}: $displayName = $number")
                        }
                        result.success(sims)
                    } catch (e: Exception) {
                        Log.e(TAG, "getSimNumbers error: ${e.message}")
                        // Any failure yields an empty list rather than an error; a null
                        // subscription list also ends up empty.
                        result.success(emptyList<Map<String, Any>>())
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Dialer method channel — opens native dialer
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DIALER_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "dialNumber", "openDialer" -> {
                    try {
                        // A missing number gives "tel:", which opens the dialer with nothing
                        // filled in.
                        val number = call.argument<String>("number") ?: ""
                        val intent = Intent(Intent.ACTION_DIAL).apply {
                            data = Uri.fromParts("tel", number, null)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error(if (call.method == "openDialer") "DIALER_ERROR" else "DIAL_ERROR", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        Log.d(TAG, "Flutter engine configured with id: $ENGINE_ID")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkAndRequestPermissions()
    }

    override fun onDestroy() {
        // Removed before super so the cache never keeps the engine of a destroyed activity.
        FlutterEngineCache.getInstance().remove(ENGINE_ID)
        super.onDestroy()
    }

    private fun checkAndRequestPermissions() {
        val notGranted = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // Only missing permissions are requested; when all are granted no dialog is shown.
        if (notGranted.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this, notGranted.toTypedArray(), PERMISSION_REQUEST_CODE
            )
        }
    }
}
