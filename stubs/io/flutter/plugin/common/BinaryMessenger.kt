// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger: the engine is a host that is not served
// here. It keeps one handler per channel name and delivers decoded calls to it (no byte codec).
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers [call] to the handler registered on [channel]; with none there, answers not-implemented as the engine does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
