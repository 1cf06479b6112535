/*
 * Plain value holder for the settings of one push notification type.
 */
package com.vellenex.visonicalerts.utils

internal data class PushNotificationSetting(
    val id: String,
    val enabled: String?,
    val visualType: String?,
    val sound: String,
    val vibrationType: String,
    val soundDuration: Int
)
