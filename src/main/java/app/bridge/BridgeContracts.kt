/*
 * Decodes each incoming method call into these message classes, calls the matching API method
 * synchronously, and replies with a map built from its return value, or null for methods that
 * return nothing. Calling setUp again for the same channel name replaces the earlier handler, so
 * passing null is how a closing screen detaches its APIs before its engine is destroyed.
 */
package app.bridge

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * The messages and APIs that the club UI's Dart side calls, and [setUp], which registers an API's
 * methods on a channel: "app.bridge.NativeApi" or "app.bridge.AudioApi", one method call per API
 * member, messages as maps ({"content": {...}}, {"value": ...}, {"success": ...}, {"duration": ...}).
 */
object BridgeContracts {
    const val NATIVE_API_CHANNEL = "app.bridge.NativeApi"
    const val AUDIO_API_CHANNEL = "app.bridge.AudioApi"

    /**
     * content stays null when the Dart side sent no map; toMap still writes the "content" key,
     * with a null value.
     */
    class NativeMessage(var content: MutableMap<String, Any?>? = null) {
        fun toMap(): Map<String, Any?> = mapOf("content" to content)

        companion object {
            /** Reads the "content" field; anything that is not a map gives null content. */
            fun fromMap(map: Map<String, Any?>?): NativeMessage =
                NativeMessage((map?.get("content") as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }?.toMutableMap())
        }
    }

    class AudioRequest(var value: String? = null)
    class AudioResult(var success: Boolean = false)
    class DurationResult(var duration: Long = 0)

    interface NativeApi {
        fun onPause()
        fun request(arg: NativeMessage?): NativeMessage?
        fun send(arg: NativeMessage)
        fun checkPad(): AudioResult
        fun onDestroy()
    }

    interface AudioApi {
        fun startRecord(userId: AudioRequest): AudioResult
        fun stopRecord(): AudioRequest
        fun stopPlayer()
        fun play(arg: AudioRequest): DurationResult
        fun release()
    }

    /**
     * Arguments that are not a map give a message with null content rather than a failed cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun message(arguments: Any?) = NativeMessage.fromMap(arguments as? Map<String, Any?>)
    /**
     * A missing or non-string "value" gives an AudioRequest whose value is null, and the API
     * method still runs with it.
     */
    private fun request(arguments: Any?) = AudioRequest((arguments as? Map<*, *>)?.get("value") as? String)

    /** Registers [api] on [messenger]; null unregisters it. */
    fun setUp(messenger: BinaryMessenger, api: NativeApi?) {
        // A new MethodChannel object with the same name reaches the same registration on the
        // messenger, so the null handler that api?.let yields for a null api removes whatever was
        // set before.
        MethodChannel(messenger, NATIVE_API_CHANNEL).setMethodCallHandler(api?.let {
            // A null from request() is replied as plain null, not as {"content": null}; checkPad's
            // result is unwrapped to {"success": bool}.
            MethodChannel.MethodCallHandler { call, result ->
                when (call.method) {
                    "onPause" -> { api.onPause(); result.success(null) }
                    "request" -> result.success(api.request(message(call.arguments))?.toMap())
                    "send" -> { api.send(message(call.arguments)); result.success(null) }
                    "checkPad" -> result.success(mapOf("success" to api.checkPad().success))
                    "onDestroy" -> { api.onDestroy(); result.success(null) }
                    else -> result.notImplemented()
                }
            }
        })
    }

    /** Registers [api] on [messenger]; null unregisters it. */
    fun setUp(messenger: BinaryMessenger, api: AudioApi?) {
        // stopRecord replies {"value": ...} even when the value is null, and play replies its
        // duration as a Long under "duration".
        MethodChannel(messenger, AUDIO_API_CHANNEL).setMethodCallHandler(api?.let {
            MethodChannel.MethodCallHandler { call, result ->
                when (call.method) {
                    "startRecord" -> result.success(mapOf("success" to api.startRecord(request(call.arguments)).success))
                    "stopRecord" -> result.success(mapOf("value" to api.stopRecord().value))
                    "stopPlayer" -> { api.stopPlayer(); result.success(null) }
                    "play" -> result.success(mapOf("duration" to api.play(request(call.arguments)).duration))
                    "release" -> { api.release(); result.success(null) }
                    else -> result.notImplemented()
                }
            }
        })
    }
}
