// Stand-in for Flutter's embedding, which no registry serves: the engine's messenger, which
// carries method calls by channel name between the app and its Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    /** The app's handler on each channel name. */
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    /** What listens on the Dart side on each channel name. */
    val dartListeners = HashMap<String, (MethodCall) -> Unit>()

    /**
     * A call that the Dart side sends on channel, its arguments as the standard codec hands them to Android;
     * the app's reply goes to reply.
     */
    fun sendFromDart(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        // Hands objects straight to the handler, where Flutter's BinaryMessenger is an interface
        // carrying encoded bytes.
        handlers[channel]?.onMethodCall(MethodCall(method, decoded(arguments)), reply)
    }

    private fun decoded(value: Any?): Any? = when (value) {
        is List<*> -> ArrayList(value.map(::decoded))
        is Map<*, *> -> HashMap(value.mapValues { decoded(it.value) })
        else -> value
    }
}
