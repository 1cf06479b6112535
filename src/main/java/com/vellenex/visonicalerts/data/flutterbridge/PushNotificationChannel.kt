/*
 * Immutable record of a notification channel's id, name, sound, vibration and enabled state.
 */
package com.vellenex.visonicalerts.data.flutterbridge

internal data class PushNotificationChannel(
        val id: String,
        val name: String,
        val sound: String,
        val vibration : Boolean,
        val enabled: Boolean,
)
