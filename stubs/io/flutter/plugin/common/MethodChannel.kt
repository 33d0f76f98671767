// Stands in for the Flutter engine's method-channel types (io.flutter.plugin.common). The Flutter
// engine is the host and is not rebuilt; these are its channel types, with the members called here.
package io.flutter.plugin.common

/**
 * Unlike Flutter's MethodChannel, which is built from a messenger and a name, this class takes no
 * constructor arguments and has no methods.
 */
class MethodChannel {

    /** The reply to one method call: exactly one of these is called, on the main thread. */
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    /** What the host calls for each method call arriving on the channel. */
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}
