/*
 * Plays a looping alarm-usage sound, plus a repeating vibration when the subclass enables it,
 * while a foreground notification is shown. Subclasses supply the notification, sound URI,
 * vibration pattern and timeout for each start intent. onStartCommand first releases any earlier
 * playback, so a second start replaces the first instead of layering sounds, and it restarts the
 * timeout. The stop action, a null intent and the timeout all end in stopPlaying, which releases
 * playback, removes the notification and stops the service; onDestroy releases playback once more.
 */
package com.vellenex.visonicalerts.push

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * Foreground service that plays a sound, with an optional vibration, while it shows its
 * notification. A start intent (re)starts the sound; a stop intent or the timeout ends it.
 */
abstract class BaseSoundNotificationService : Service() {

    /**
     * Uses the main looper, so the timeout runs on the thread that handles onStartCommand and
     * touches the player and vibrator fields.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is one shared instance, so releasePlayback can cancel a pending timeout with
     * removeCallbacks.
     */
    private val timeoutRunnable = Runnable { stopPlaying() }
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    abstract fun foregroundNotification(intent: Intent): Notification

    abstract fun stopIntent(): Intent

    abstract fun notificationSoundUri(intent: Intent): Uri

    abstract fun vibrationPattern(intent: Intent): LongArray

    abstract fun isVibrationEnabled(intent: Intent): Boolean

    abstract fun timeoutInSeconds(intent: Intent): Int

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is treated like the stop action. START_NOT_STICKY means the system does
        // not restart the service after killing it.
        if (intent == null || intent.action == ACTION_STOP_PLAYING) {
            stopPlaying()
            return START_NOT_STICKY
        }
        // Clears the previous start's timeout, player and vibration, so only the newest start
        // plays and its timeout counts from now.
        releasePlayback()
        startForeground(NOTIFICATION_ID, foregroundNotification(intent))
        playSound(notificationSoundUri(intent))
        if (isVibrationEnabled(intent)) {
            vibrate(vibrationPattern(intent))
        }
        // Seconds become milliseconds as a Long: a timeout of 30 posts the stop at 30000 ms.
        // Multiplying by 1000L keeps the product from overflowing Int.
        handler.postDelayed(timeoutRunnable, timeoutInSeconds(intent) * 1000L)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        releasePlayback()
        super.onDestroy()
    }

    private fun playSound(uri: Uri) {
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                setDataSource(this@BaseSoundNotificationService, uri)
                // Looping keeps the sound playing until stopPlaying or the timeout releases the
                // player.
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            // If setting the source or preparing fails, the assignment to player never happens, so
            // it stays null from releasePlayback. The notification and any vibration carry on.
            Log.e(TAG, "Can't play $uri", e)
        }
    }

    private fun vibrate(pattern: LongArray) {
        vibrator = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 restarts the waveform from its first entry each time it ends, so
                // it vibrates until cancel() in releasePlayback. The pre-O branch below uses the
                // same repeat index.
                vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                vibrate(pattern, 0)
            }
        }
    }

    private fun releasePlayback() {
        handler.removeCallbacks(timeoutRunnable)
        player?.release()
        player = null
        vibrator?.cancel()
        vibrator = null
    }

    private fun stopPlaying() {
        releasePlayback()
        // Passing true also removes the foreground notification before the service stops itself.
        stopForeground(true)
        stopSelf()
    }

    companion object {
        private const val TAG = "SoundNotificationService"
        private const val NOTIFICATION_ID = 4242
        private const val ACTION_START_PLAYING = "com.vellenex.visonicalerts.push.ACTION_START_PLAYING"
        private const val ACTION_STOP_PLAYING = "com.vellenex.visonicalerts.push.ACTION_STOP_PLAYING"

        /** Dot-dot-dot, dash-dash-dash, dot-dot-dot: delays and vibrations in milliseconds. */
        val SOS_VIBRATION_PATTERN = longArrayOf(0, 200, 200, 200, 200, 200, 200, 600, 200, 600, 200, 600, 200, 200, 200, 200, 200, 200, 1000)

        /** Two short beats and a pause. */
        val HEART_BEAT_VIBRATION_PATTERN = longArrayOf(0, 150, 100, 150, 800)

        /**
         * onStartCommand checks only for the stop action, so this start action, or any other
         * non-stop action, starts playback.
         */
        fun defaultStartPlayingIntent(context: Context, serviceClass: Class<out BaseSoundNotificationService>): Intent =
            Intent(context, serviceClass).setAction(ACTION_START_PLAYING)

        fun defaultStopPlayingIntent(context: Context, serviceClass: Class<out BaseSoundNotificationService>): Intent =
            Intent(context, serviceClass).setAction(ACTION_STOP_PLAYING)
    }
}
