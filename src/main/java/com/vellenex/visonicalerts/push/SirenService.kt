/*
 * Supplies the siren's own settings to BaseSoundNotificationService: an ongoing notification on
 * the "alarms" channel, the bundled alarm sound, the SOS vibration pattern with vibration always
 * on, and a four-minute timeout. The companion object builds the intents that start and stop the
 * service, and stopIntent reuses the stop helper.
 */
package com.vellenex.visonicalerts.push

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.vellenex.visonicalerts.R

/**
 * Foreground service which plays the siren sound and shows the siren notification to the user.
 */
class SirenService : BaseSoundNotificationService() {
  override fun foregroundNotification(intent: Intent): Notification {
    val title = getString(R.string.siren_is_enabled)
    val message = getString(R.string.siren_enabled_message)
    // Being ongoing, the notification cannot be swiped away while the siren plays.
    return NotificationCompat.Builder(this, "alarms")
      .setContentTitle(title)
      .setTicker(title)
      .setContentText(message)
      .setStyle(NotificationCompat.BigTextStyle().bigText(message))
      .setSmallIcon(R.drawable.ic_notifications_white_50dp)
      .setOngoing(true)
      .build()
  }

  override fun stopIntent(): Intent =
    createSirenDisabledIntent(this)

  override fun notificationSoundUri(intent: Intent): Uri =
    Uri.parse("android.resource://com.vellenex.neo/" + R.raw.alarm_sound)

  /**
   * A copy is returned, so a caller that changes the array leaves the shared pattern intact.
   */
  override fun vibrationPattern(intent: Intent): LongArray =
    SOS_VIBRATION_PATTERN.clone()

  override fun isVibrationEnabled(intent: Intent): Boolean =
    true

  override fun timeoutInSeconds(intent: Intent): Int =
    FOUR_MINUTES_TIMEOUT_IN_SECONDS

  companion object {
    /**
     * 4 * 60 = 240 seconds.
     */
    private const val FOUR_MINUTES_TIMEOUT_IN_SECONDS = 4 * 60

    /**
     * A static helper method to create a correct intent to start the sound notification
     */
    fun createSirenEnabledIntent(context: Context): Intent =
      defaultStartPlayingIntent(context, SirenService::class.java)

    fun createSirenDisabledIntent(context: Context): Intent =
      defaultStopPlayingIntent(context, SirenService::class.java)
  }
}
