/*
 * Handles "share" calls from a Flutter method channel. It checks that the arguments come as a map,
 * turns "networkVideo" or "networkImage" into a MediaType, and passes the value list and name to
 * onMediaShareListener. Any other method gets notImplemented, and each branch answers result
 * exactly once.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ShareDataMethodCallHandler : MethodChannel.MethodCallHandler {

    /**
     * Must be set before calls arrive; while it is null, valid share calls are still answered with
     * success but nothing is passed on.
     */
    var onMediaShareListener: OnMediaShareListener? = null


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "share" -> {
                // The keyed lookups below need a map of arguments, so any other argument shape is
                // rejected here with WRONG_ARGUMENT.
                if (call.arguments is Map<*, *>) {
                    shareData(
                        type = call.argument<String>("type"),
                        values = call.argument<List<String>>("values"),
                        name = call.argument<String>("name"),
                        result = result,
                    )
                } else {
                    result.error("WRONG_ARGUMENT", "share method expected", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun shareData(
        type: String?,
        values: List<String>?,
        name: String?,
        result: MethodChannel.Result
    ) {
        // An empty list is rejected just like a missing one, even though the message only mentions
        // null.
        if ((values == null) || values.isEmpty()) {
            result.error("WRONG_ARGUMENT", "value parameter can't be null", null)
        } else {
            // Success is sent right after the listener is called, so Flutter learns nothing about
            // what the listener does afterwards; a type such as "pdf" gets UNKNOWN_TYPE with "pdf"
            // in the message.
            when (type) {
                "networkVideo" -> {
                    downloadTempMediaAndShare(values, name, MediaType.VIDEO)
                    result.success(null)
                }
                "networkImage" -> {
                    downloadTempMediaAndShare(values, name, MediaType.IMAGE)
                    result.success(null)
                }
                else -> result.error(
                    "UNKNOWN_TYPE",
                    "networkVideo or networkImage types were expected, but $type was received",
                    null
                )
            }
        }
    }

    private fun downloadTempMediaAndShare(values: List<String>, name: String?, mediaType: MediaType) {
        onMediaShareListener?.onMediaShare(values, name, mediaType)
    }

}
