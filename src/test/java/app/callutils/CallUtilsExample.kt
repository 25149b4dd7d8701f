package app.callutils

import android.Manifest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Example, not a CI test: plays the Flutter engine's part for the plug-in (attach with the application's context,
 * call on `call_utilities`, detach). Run: mvn -B test -Dtest=CallUtilsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class CallUtilsExample {

    private fun printAnswer(method: String) = object : MethodChannel.Result {
        override fun success(result: Any?) = println("$method -> $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$method -> error $errorCode: $errorMessage")
        override fun notImplemented() = println("$method -> not implemented")
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The user grants the permission the manifest asks for; the answer then comes from the telephony service.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
        val plugin = CallUtilsPlugin()
        plugin.onAttachedToEngine(binding)
        messenger.send("call_utilities", MethodCall("hasActiveCall", null), printAnswer("hasActiveCall"))
        messenger.send("call_utilities", MethodCall("hangUp", null), printAnswer("hangUp"))
        plugin.onDetachedFromEngine(binding)
    }
}
