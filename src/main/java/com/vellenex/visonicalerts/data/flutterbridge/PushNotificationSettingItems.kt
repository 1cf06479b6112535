/*
 * Wraps a list of push notification settings in a single value.
 */
package com.vellenex.visonicalerts.data.flutterbridge

internal data class PushNotificationSettingItems(val pushNotificationSetting: List<PushNotificationSetting>)
