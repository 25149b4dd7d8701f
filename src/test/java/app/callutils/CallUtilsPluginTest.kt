package app.callutils

import android.Manifest
import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallUtilsPluginTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
    private val plugin = CallUtilsPlugin()

    @Before
    fun attach() = plugin.onAttachedToEngine(binding)

    /** Sends [method] on the plug-in's channel as the engine would and returns the answer as text. */
    private fun send(method: String): String {
        // This stays "no answer" when no Result callback fires before messenger.send returns, so
        // an answer given later fails the assertion instead of passing unseen.
        var answer = "no answer"
        messenger.send("call_utilities", MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
            override fun notImplemented() { answer = "not implemented" }
        })
        return answer
    }

    /**
     * Sets the call state on the shadow of the application's telephony service, the state
     * hasActiveCall is expected to reflect.
     */
    private fun callState(state: Int) =
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setCallState(state)

    @Test
    fun hasActiveCallFollowsCallStateWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Both OFFHOOK and RINGING must answer true; only IDLE answers false.
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals("success true", send("hasActiveCall"))
        callState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals("success true", send("hasActiveCall"))
        callState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals("success false", send("hasActiveCall"))
    }

    @Test
    fun hasActiveCallIsFalseWithoutPermission() {
        // With the permission denied, the answer is still a success, false, and not an error, even
        // though the line is off hook.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals("success false", send("hasActiveCall"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // "dial" stands for any method name the plug-in does not handle.
        assertEquals("not implemented", send("dial"))
    }

    @Test
    fun noCallReachesHandlerAfterDetach() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Granting the permission and going off hook means a still-registered handler would answer
        // "success true", so the assertion tells the two cases apart.
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        plugin.onDetachedFromEngine(binding)
        // The plug-in answers hasActiveCall with success; only the messenger's empty-channel answer is left.
        assertEquals("not implemented", send("hasActiveCall"))
    }
}
