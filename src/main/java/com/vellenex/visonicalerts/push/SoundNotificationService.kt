/*
 * Supplies the per-alert settings that the base sound service asks for: the timeout, sound URI,
 * vibration switch and pattern, and the ongoing foreground notification. createPlaySoundIntent
 * packs these settings as extras on the start intent, and each override reads them back with the
 * same private keys, so the keys must stay in step on both sides. The notification's mute action
 * wraps stopIntent in a PendingIntent aimed at this service.
 */
package com.vellenex.visonicalerts.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.vellenex.visonicalerts.R

class SoundNotificationService : BaseSoundNotificationService() {

    /**
     * When the extra is missing, the default duration comes from an integer resource.
     */
    override fun timeoutInSeconds(intent: Intent): Int =
        intent.getIntExtra(
            ARG_INT_DURATION_SECONDS,
            resources.getInteger(R.integer.audio_alert_duration_preference_default_value)
        )

    override fun foregroundNotification(intent: Intent): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // refresh its extras.
        val pendingIntent = PendingIntent.getService(this, 0, stopIntent(), PendingIntent.FLAG_UPDATE_CURRENT)
        val tickerText = getString(R.string.push_is_enabled)

        // setOngoing(true) keeps the notification from being swiped away while it is shown.
        return NotificationCompat.Builder(this, "com.vellenex.visonicalerts.ui.VellenexApplication.CHANNEL_ID_NEW")
            .setContentTitle(tickerText)
            .setTicker(tickerText)
            .setSmallIcon(R.drawable.ic_notifications_active_black_24dp)
            .setOngoing(true)
            .addAction(R.drawable.ic_volume_off_black_24dp, getString(R.string.mute), pendingIntent)
            .build()
    }

    override fun stopIntent(): Intent = defaultStopPlayingIntent(this, SoundNotificationService::class.java)

    override fun notificationSoundUri(intent: Intent): Uri =
        Uri.parse(intent.getStringExtra(ARG_STR_SOUND_URI))

    /**
     * Vibration stays off unless the extra turns it on.
     */
    override fun isVibrationEnabled(intent: Intent): Boolean =
        intent.getBooleanExtra(ARG_BOOL_VIBRATION_ENABLED, false)

    /**
     * Pattern 0, which is also the value when the extra is absent, selects the SOS pattern; 1 and
     * any other value select the heart-beat pattern. The clones give the caller its own array, so
     * changes to it leave the shared constants untouched.
     */
    override fun vibrationPattern(intent: Intent): LongArray = when (intent.getIntExtra(ARG_INT_VIBRATION_PATTERN, 0)) {
        0 -> {SOS_VIBRATION_PATTERN.clone()}
        1 -> {HEART_BEAT_VIBRATION_PATTERN.clone()}
        else -> HEART_BEAT_VIBRATION_PATTERN
    }


    companion object {
        private const val ARG_INT_DURATION_SECONDS =
            "com.vellenex.visonicalerts.ui.service.SoundNotificationService.ARG_INT_DURATION"
        private const val ARG_STR_SOUND_URI =
            "com.vellenex.visonicalerts.ui.service.SoundNotificationService.ARG_STR_SOUND_URI"
        private const val ARG_BOOL_VIBRATION_ENABLED =
            "com.vellenex.visonicalerts.ui.service.SoundNotificationService.ARG_BOOL_VIBRATION_ENABLED"
        private const val ARG_INT_VIBRATION_PATTERN =
            "com.vellenex.visonicalerts.ui.service.SoundNotificationService.ARG_INT_VIBRATION_PATTERN"

        /**
         * Builds the start intent that the overrides above read; for example, a duration of 30
         * gives the service a 30-second timeout.
         */
        fun createPlaySoundIntent(
            context: Context,
            duration: Int,
            soundUri: String,
            vibrationEnabled: Boolean,
            vibrationPattern: Int
        ): Intent =
            defaultStartPlayingIntent(context, SoundNotificationService::class.java).apply {
                putExtra(ARG_INT_DURATION_SECONDS, duration)
                putExtra(ARG_STR_SOUND_URI, soundUri)
                putExtra(ARG_BOOL_VIBRATION_ENABLED, vibrationEnabled)
                putExtra(ARG_INT_VIBRATION_PATTERN, vibrationPattern)
            }
    }
}
