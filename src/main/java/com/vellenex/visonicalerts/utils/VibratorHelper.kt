/*
 * Plays one of two fixed vibration patterns once, chosen by index, and can cancel vibration or
 * report whether the device vibrates. Index 0 plays the SOS pattern, 1 the heart-beat pattern, and
 * any other index cancels vibration. The Vibrator service is fetched lazily and may be null, in
 * which case each call does nothing and hasVibrator returns false.
 */
package com.vellenex.visonicalerts.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.vellenex.visonicalerts.push.BaseSoundNotificationService

class VibratorHelper(val context: Context) {

    private val vibrator: Vibrator? by lazy {
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
    }

    /**
     * A repeat index of -1 plays the pattern once, while an index of 0 or more would loop from
     * that position in the timing array.
     */
    private val NO_REPEAT: Int = -1

    fun startVibrator(index: Int) {
        when (index) {
            0 -> {
                vibrate(
                    BaseSoundNotificationService.SOS_VIBRATION_PATTERN,
                    NO_REPEAT
                )
            }

            1 -> {
                vibrate(
                    BaseSoundNotificationService.HEART_BEAT_VIBRATION_PATTERN,
                    NO_REPEAT
                )
            }

            else -> {
                stopVibrator()
            }
        }
    }

    private fun vibrate(pattern: LongArray, repeat: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Pre-Oreo devices only have the pattern-based API
            vibrator?.vibrate(pattern, repeat)
        } else {
            // createWaveform takes the same timing array and repeat index as the older call, so
            // both branches vibrate the same way.
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, repeat))
        }
    }

    fun stopVibrator() {
        vibrator?.cancel()
    }

    fun hasVibrator(): Boolean {
        return vibrator?.hasVibrator() ?: false
    }
}
