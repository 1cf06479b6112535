/*
 * Lets Flutter start and stop the siren by sending SirenService an enable or a disable intent
 * through startService.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import android.content.Context
import com.vellenex.visonicalerts.push.SirenService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The context may be null. Each call checks it and answers ERROR without sending an intent.
 */
class FlutterSirenMethodCallHandler(private val context: Context?)
    : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "playAudio" -> startSiren(result)
            "stop" -> stopSiren(result)

            else -> result.notImplemented()
        }
    }

    private fun startSiren(result: MethodChannel.Result) {
        if (context == null) {
            result.error("ERROR", "Can't startSiren context is null", null)
            return;
        }

        context.startService(SirenService.createSirenEnabledIntent(context))
        // Success is sent as soon as the service start is requested, without waiting for the siren
        // to play.
        result.success(null)
    }

    private fun stopSiren(result: MethodChannel.Result) {
        if (context == null) {
            result.error("ERROR", "Can't stopSiren context is null", null)
            return;
        }

        context.startService(SirenService.createSirenDisabledIntent(context))
        // As with starting, success does not wait for the service to act on the disable intent.
        result.success(null)
    }

}
