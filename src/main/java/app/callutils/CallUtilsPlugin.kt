/*
 * Exposes one Flutter method-channel query, "hasActiveCall", which reports whether the device's
 * call state is anything other than idle. onAttachedToEngine must run first: it stores the
 * application context and registers this object as the handler on the "call_utilities" channel.
 * onMethodCall relies on both lateinit fields set there, and onDetachedFromEngine removes the
 * handler again.
 */
package app.callutils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class CallUtilsPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "call_utilities")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the channel and context fields keep their values.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "hasActiveCall") {
            // Without READ_PHONE_STATE the call state cannot be read, so no active call is reported.
            val hasPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
            if (hasPermission) {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // The suppression only silences the deprecation warning for callState.
                @Suppress("DEPRECATION")
                val state = telephonyManager.callState
                // Both ringing and off-hook give true; only CALL_STATE_IDLE gives false.
                result.success(state != TelephonyManager.CALL_STATE_IDLE)
            } else {
                result.success(false)
            }
        } else {
            // Any other method name is answered as not implemented, which surfaces on the Dart
            // side as a MissingPluginException.
            result.notImplemented()
        }
    }
}
