/*
 * Pairs the notification settings list with sound URIs nested under two string keys.
 */
package com.vellenex.visonicalerts.utils

internal data class PushNotificationSettingItems(
    val pushNotificationSetting: List<PushNotificationSetting>,
    val soundUris: Map<String, Map<String, String>>
)
