/*
 * Immutable record of one notification setting: its id, sound and vibration flag.
 */
package com.vellenex.visonicalerts.data.flutterbridge

internal data class PushNotificationSetting(
        val id: String,
        val sound: String,
        val vibration : Boolean
)
