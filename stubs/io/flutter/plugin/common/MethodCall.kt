// Stand-in for Flutter's embedding, which no registry serves: a method call from the Dart side.
package io.flutter.plugin.common

/**
 * Reads no JSONObject arguments, unlike Flutter's.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under key, when the arguments are a map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T = (arguments as Map<String, Any?>?)?.get(key) as T
}
