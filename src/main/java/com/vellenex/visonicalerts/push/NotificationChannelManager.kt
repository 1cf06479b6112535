/*
 * Sets up the app's Android notification channels. initChannels first deletes the two legacy
 * channel IDs. It then creates a high-importance alarms channel, the geofence and general
 * channels, and one default-importance channel for each entry of supportedChannels.
 */
package com.vellenex.visonicalerts.push

import android.app.NotificationChannel
import android.app.NotificationManager

class NotificationChannelManager {
    companion object {

        private const val ALARMS_CHANNEL_ID = "alarms"
        const val GEOFENCE_CHANNEL_ID = "geofence"
        const val GENERAL_CHANNEL_ID = "general"
        /**
         * Channels with these two IDs are removed on every initChannels call, so they never stay
         * visible alongside the new channels.
         */
        private const val CHANNEL_ID = "com.vellenex.visonicalerts.ui.VellenexApplication.CHANNEL_ID_NEW"
        private const val CHANNEL_ID_OLD = "com.vellenex.visonicalerts.ui.VellenexApplication.CHANNEL_ID"

        /**
         * supported new channelIds
         */
        private val supportedChannels = mapOf(
            "alerts" to "Alerts",
            "restore" to "Restore events",
            "security_open_close" to "Arm/disarm events",
            "camera_being_view" to "Camera being viewed events",
            "camera_trouble" to "Camera trouble events",
            "home_device_on_off" to "Home device on off events",
            "home_device_trouble" to "Home device trouble events",
            "online" to "Online events",
            "offline" to "Offline events",
            "notice" to "Notice events",
            "duress" to "Duress events"
        )

        @JvmStatic
        fun initChannels(notificationManager: NotificationManager) {
            // getNotificationChannels and the channel API exist from Android 8.0 (API 26), so
            // callers must only reach this on that level or above.
            val notificationChannels = notificationManager.notificationChannels
            val channelsToRemove = notificationChannels.filter { it.id == CHANNEL_ID_OLD || it.id == CHANNEL_ID }
            channelsToRemove.forEach {
                notificationManager.deleteNotificationChannel(it.id)
            }

            // Only the alarms channel gets high importance and the SOS vibration pattern, and all
            // other channels use the default importance.
            val alarmsChannel = NotificationChannel(ALARMS_CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH)
            alarmsChannel.vibrationPattern = BaseSoundNotificationService.SOS_VIBRATION_PATTERN
            notificationManager.createNotificationChannel(alarmsChannel)

            val geofenceChannel = NotificationChannel(GEOFENCE_CHANNEL_ID, "Geofence notifications", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(geofenceChannel)

            val generalChannel = NotificationChannel(GENERAL_CHANNEL_ID, "General notifications", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(generalChannel)

            // The map keys become channel IDs and the values become user-visible names. Creating a
            // channel whose ID already exists only updates its name and description, so
            // user-changed importance survives repeated calls.
            val channels = mutableListOf<NotificationChannel>()
            supportedChannels.forEach { id, name ->
                val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
                channels.add(channel)
            }

            notificationManager.createNotificationChannels(channels)
        }
    }
}
