// Stands in for the Flutter engine's MethodCall (io.flutter.plugin.common). The Flutter engine is
// the host and is not rebuilt; this is its channel type: a method name and its arguments.
package io.flutter.plugin.common

/**
 * For arguments that are neither a map nor null, argument here gives null; Flutter's MethodCall
 * throws ClassCastException instead (and reads a JSONObject by key).
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The named argument when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
