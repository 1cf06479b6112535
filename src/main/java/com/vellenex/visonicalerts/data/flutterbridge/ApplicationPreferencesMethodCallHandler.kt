/*
 * Answers a Flutter method channel with notification-channel details, the push token, push sound
 * and vibration settings, and per-panel PGM settings. onMethodCall routes each method name to a
 * private helper. Each helper answers the Result once, with success or error, and unknown names
 * get notImplemented. Channel data comes from the NotificationManager looked up at construction or
 * looked up again. Complex values go back to Dart as JSON strings built with Gson or by the PGM
 * utilities. Opening channel settings and listing push settings are gated on API 26, where
 * notification channels exist.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build.VERSION_CODES
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.ContextCompat.startActivity
import com.google.gson.Gson
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs
import com.vellenex.visonicalerts.utils.clearPgmSettings
import com.vellenex.visonicalerts.utils.getJsonPgmSettings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ApplicationPreferencesMethodCallHandler(private val context: Context)
    : MethodCallHandler {

    /**
     * Looked up once and possibly null, so every use goes through a safe call.
     */
    private val notificationManager = ContextCompat.getSystemService(context,
            NotificationManager::class.java)

    override fun onMethodCall(call: MethodCall, result: Result) {
        // The Dart argument "serial" is passed on as the panel id for both PGM calls.
        when (call.method) {
            "getNotificationChannels" -> getNotificationChannels(result)
            "isNotificationChannelsAvailable" -> isNotificationChannelsAvailable(result)
            "isNotificationChannelEnabled" -> isNotificationChannelEnabled(
                call.argument<String>("id"),
                result)
            "openChannelSettings" -> if (android.os.Build.VERSION.SDK_INT >= VERSION_CODES.O) {
                openChannelSettings(
                    call.argument<String>("id"),
                    result)
            } else {
                // Below API 26 there is no channel settings screen, so the answer is false and
                // nothing is launched.
                result.success(false)
            }
            "getPushNotificationToken" -> getPushNotificationToken(result)

            "getPushNotificationsSettings" -> getPushNotificationsSettings(result)

            "getPGMSettingsForPanel" -> getPGMSettingsForPanel(
                call.argument<String>("host"),
                call.argument<String>("serial"),
                result
            )
            "clearPGMSettingsForPanel" -> clearPGMSettingsForPanel(
                call.argument<String>("host"),
                call.argument<String>("serial"),
                result
            )
            else -> result.notImplemented()
        }
    }

    private fun getNotificationChannels(result: Result) {
        try {
            val gson = Gson()

            // Each channel becomes a PushNotificationChannel that is serialized on its own. Dart
            // therefore receives a list of JSON strings, one per channel, rather than one JSON
            // array. A channel counts as enabled unless its importance is IMPORTANCE_NONE.
            val channels = notificationManager?.notificationChannels?.map {
                PushNotificationChannel(
                    it.id,
                    it.name.toString(),
                    RingtoneManager.getRingtone(context, it.sound)?.getTitle(context) ?: "",
                    it.shouldVibrate(),
                    it.importance != NotificationManager.IMPORTANCE_NONE)
            }?.map {
                gson.toJson(it)
            }

            // The result is null when no NotificationManager was found.
            result.success(channels)
        } catch (e: Exception) {
            // Any failure is returned as an error instead of crashing the channel call; a channel
            // whose sound has no ringtone is listed with an empty sound title.
            result.error("ERROR", e.message, e.stackTrace)
        }
    }

    private fun isNotificationChannelsAvailable(result: Result) {
        result.success(android.os.Build.VERSION.SDK_INT >= VERSION_CODES.O)
    }

    /**
     * An unknown channel or a missing manager yields false. Any existing channel is enabled unless
     * its importance is NONE; for example, IMPORTANCE_LOW gives true.
     */
    private fun isNotificationChannelEnabled(id: String?, result: Result) {
        val importance =
            notificationManager?.getNotificationChannel(id)?.importance

        val isEnabled = if (importance == null) {
            false
        } else {
            importance != NotificationManager.IMPORTANCE_NONE
        }

        result.success(isEnabled)
    }

    private fun openChannelSettings(id: String?, result: Result) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .apply {
                // The package and channel extras make the settings screen open on this app's
                // channel with the given id.
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                putExtra(Settings.EXTRA_CHANNEL_ID, id)
            }
        // MainActivity is the context, so the settings screen starts from the activity; result is
        // true once the launch is requested.
        startActivity(context, intent, null)
        result.success(true)
    }

    private fun getPushNotificationToken(result: Result){
        // Returns whatever token ApplicationPrefs currently holds.
        result.success(ApplicationPrefs.getInstance(context).getGcmToken())
    }

    private fun getPushNotificationsSettings(result: Result) {
        result.success(getJsonPushNotificationSettingItems(context))
    }

    /**
     * The list is wrapped in PushNotificationSettingItems, so Dart receives one JSON object string
     * instead of a bare array.
     */
    private fun getJsonPushNotificationSettingItems(context: Context): String {
        val items = PushNotificationSettingItems(getAllPushNotificationItemSettings(context))
        return Gson().toJson(items)
    }

    /**
     * On API 26 and later, each channel becomes an id, a sound title, and a vibrate flag; the
     * title is empty when no ringtone matches the channel sound. Below API 26, or without a
     * manager, the list is empty, so the JSON still has a list, just with no entries.
     */
    private fun getAllPushNotificationItemSettings(context: Context): List<PushNotificationSetting> {
        return if (android.os.Build.VERSION.SDK_INT >= VERSION_CODES.O) {
            val channels = ContextCompat.getSystemService(
                        context,
                        NotificationManager::class.java
                    )?.notificationChannels
            channels?.map {
                PushNotificationSetting(
                    it.id,
                    RingtoneManager.getRingtone(context, it.sound)?.getTitle(context) ?: "",
                    it.shouldVibrate()
                )
            } ?: listOf()
        } else {
            listOf()
        }
    }

    /**
     * Null or empty host and serial are both rejected with WRONG_ARGUMENT before anything is read.
     * After these checks both values are smart-cast to non-null String.
     */
    private fun getPGMSettingsForPanel(host: String?, panelId: String?, result: Result) {
        if (host.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "host parameter can't be null", null)
            return
        }

        if (panelId.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "panelId parameter can't be null", null)
            return
        }

        val stringSettings = getJsonPgmSettings(
            context,
            host,
            panelId
        )

        // The JSON string from getJsonPgmSettings is passed to Dart unchanged.
        result.success(stringSettings)
    }

    /**
     * Validates its arguments the same way as the read call. After clearing, it answers success
     * with null, which tells Dart the call finished and carries no payload.
     */
    private fun clearPGMSettingsForPanel(host: String?, panelId: String?, result: Result) {
        if (host.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "host parameter can't be null", null)
            return
        }

        if (panelId.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "panelId parameter can't be null", null)
            return
        }

        clearPgmSettings(
            context,
            host,
            panelId
        )

        result.success(null)
    }
}
