/*
 * Serves Flutter "loadString" calls by mapping a key to one of two bundled raw text resources and
 * returning that resource's whole text.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import android.content.Context
import com.vellenex.visonicalerts.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.BufferedReader
import java.io.InputStreamReader

class AssetsMethodCallHandler(private val context: Context) : MethodCallHandler {

    /**
     * Only "eula" and "privacy_policy" resolve. Any other key, including a missing one, is
     * answered with NOT_FOUND and the key as the message.
     */
    private var ids = mapOf(
        "eula" to R.raw.eula,
        "privacy_policy" to R.raw.privacy_policy)

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "loadString") {
            val key = call.argument<String>("key")

            val id = ids[key]
            if (id == null) {
                result.error("NOT_FOUND", key, null)
                return
            }

            try {
                result.success(readRawTextFile(id))
            } catch (e: Exception) {
                // Any exception while opening or reading the resource is returned as LOAD_ERROR.
                result.error("LOAD_ERROR", e.message, null)
            }
        }
    }

    private fun readRawTextFile(id: Int): String {
        val inputStream = context.resources.openRawResource(id)

        // useLines closes the reader when done. Every line, including the last, gets a '\n'
        // appended, so "a\r\nb" comes back as "a\nb\n".
        return BufferedReader(InputStreamReader(inputStream)).useLines { lines ->
            val builder = StringBuilder()
            lines.forEach {
                builder
                    .append(it)
                    .append('\n')
            }
            builder.toString()
        }
    }
}
