// Stand-in for Flutter's embedding, which no registry serves: a named channel of method calls
// between the app and its Dart side, carried by the engine's messenger.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to a call from the Dart side, which completes the call there. */
    interface Result {
        /**
         * No error method, unlike Flutter's Result.
         */
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /** Calls method on the Dart side, on whatever listens there on this channel's name. */
    fun invokeMethod(method: String, arguments: Any?) {
        // Runs the listener synchronously, whereas Flutter's sends asynchronously.
        messenger.dartListeners[name]?.invoke(MethodCall(method, arguments))
    }
}
