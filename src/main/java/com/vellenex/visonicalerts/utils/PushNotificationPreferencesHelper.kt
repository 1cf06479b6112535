/*
 * Converts per-item push notification preferences, stored per host and panel, between the phone's
 * SharedPreferences encoding and the values exchanged with the server. On the read path,
 * getJsonPushNotificationSettingItems builds one PushNotificationSetting for each of eleven item
 * types through the getCorrected helpers, adds the device's alarm and notification ringtones, and
 * serializes the result with Gson. On the write path,
 * savePushNotificationsSettingItemToSharedPreferences routes one field at a time to save helpers
 * that reverse the read conversions. savePushNotificationsSettingByRemotePushOptions writes every
 * item's enabled flag from a bitmask. Writes use commit, so each Boolean result reports whether
 * storage accepted the change.
 */
package com.vellenex.visonicalerts.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager

import com.google.gson.Gson
import com.vellenex.visonicalerts.R

/**
 * The item on/off flags are "0" and "1". On the server side, "-1" stands for sound off in the
 * sound field and for vibration off in the vibration field.
 */
const private val PUSH_NOTIFICATION_DEFAULT_SOUND_URI = "0"
const private val PUSH_NOTIFICATION_DEFAULT_VIBRATION_TYPE_INDEX = "0"
const private val PUSH_NOTIFICATION_SETTING_ITEM_OFF = "0"
const private val PUSH_NOTIFICATION_SETTING_ITEM_ON = "1"
const private val PUSH_NOTIFICATION_DEFAULT_AUDIO_DURATION = 5
const private val PUSH_NOTIFICATION_VISUAL_TYPE_OFF_AS_SOUND_INDEX = "-1"
const private val PUSH_NOTIFICATION_VIBRATION_STATUS_FALSE_AS_VIBRATION_TYPE = "-1"
const private val PUSH_NOTIFICATION_VIBRATION_ON = true
const private val PUSH_NOTIFICATION_VIBRATION_OFF = false
/**
 * A numeric stored sound value below this count is sent as stored; a value at or above it is
 * looked up through RingtoneHelper.
 */
const val NUMBER_OF_RAW_RINGTONES = 3


/**
 * Each call rereads all eleven preference files and queries RingtoneManager twice, so the JSON
 * always reflects current storage.
 */
fun getJsonPushNotificationSettingItems(context: Context, host: String, panelId: String): String {
    val allPushNotificationSettings = PushNotificationSettingItems(
                                                    getAllPushNotificationItemSettings(context, host, panelId),
                                                    getDefaultSoundsForPushNotification(context))
    return Gson().toJson(allPushNotificationSettings)
}

/**
 * Uses two fixed keys, "alarm" and "notification"; each inner map goes from sound URI to title.
 */
fun getDefaultSoundsForPushNotification(context: Context): Map<String, Map<String, String>> {
    val ringtoneTypeToListOfSounds = mutableMapOf<String, Map<String, String>>()

    ringtoneTypeToListOfSounds["alarm"] = getSoundsForRingtoneType(context, RingtoneManager.TYPE_ALARM)
    ringtoneTypeToListOfSounds["notification"] = getSoundsForRingtoneType(context, RingtoneManager.TYPE_NOTIFICATION)

    return ringtoneTypeToListOfSounds
}

/**
 * The URI column holds the collection URI, so the row id is appended to form each sound's own URI,
 * e.g. a collection URI plus "/42". Two rows with the same URI keep only the later title.
 */
private fun getSoundsForRingtoneType(context: Context, ringtoneType: Int): Map<String, String> {
    val sounds = mutableMapOf<String, String>()
    with (RingtoneManager(context)) {
        setType(ringtoneType)
        val cursor = cursor
        while (cursor.moveToNext()) {
            val notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
            val ringtoneId = cursor.getString(RingtoneManager.ID_COLUMN_INDEX)
            val notificationRingtoneUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + ringtoneId
            sounds[notificationRingtoneUri] = notificationTitle
        }
    }
    return sounds
}

/**
 * The list order sets the item order in the JSON. PrefUtils picks a separate preferences file for
 * each item under the same host and panel.
 */
private fun getAllPushNotificationItemSettings(context: Context, host: String, panelId: String): List<PushNotificationSetting> {
    val settingItemTypes = listOf("alerts", "alarms", "restore", "security_open_close", "camera_being_view",
                                  "camera_trouble", "home_device_on_off", "home_device_trouble", "online", "offline", "notice")

    return settingItemTypes.map {
        val sharedPref = PrefUtils.getPreferences(context, host, panelId, it)
        getPushNotificationItemSettingsForType(context, sharedPref, it)
    }
}

/**
 * The fields are item id, enabled, visual type, sound, vibration and duration; the duration
 * defaults to 5 when it was never saved.
 */
private fun getPushNotificationItemSettingsForType(context: Context, sharedPref: SharedPreferences, settingItemId: String): PushNotificationSetting {
    return PushNotificationSetting(
            settingItemId,
            getCorrectedEnabledPushForAncientVersion(context, sharedPref, settingItemId),
            getCorrectedPushNotificationVisualTypeSetting(context, sharedPref),
            getCorrectedPushNotificationSoundSetting(context, sharedPref),
            getCorrectedPushNotificationVibrationSetting(context, sharedPref),
            sharedPref.getInt(context.getString(R.string.audio_alert_duration_preference), PUSH_NOTIFICATION_DEFAULT_AUDIO_DURATION
            )
    )
}

/**
 * A non-empty stored value is returned unchanged. When the value is missing, the visual type is
 * parsed with parseInt, which throws on a non-numeric string. Example: visual type "2" gives "1",
 * and "0" gives "0".
 */
private fun getCorrectedEnabledPushForAncientVersion(context: Context, sharedPref: SharedPreferences, settingItemId: String): String {
    var serverSettingValue: String? = sharedPref.getString(settingItemId, null)

    // Without a stored value for the item, it counts as enabled when the visual alert type is above "0".
    if (serverSettingValue.isNullOrEmpty()) {
        if (Integer.parseInt(sharedPref.getString(
                context.getString(R.string.visual_alert_type_preference),
                PUSH_NOTIFICATION_DEFAULT_VIBRATION_TYPE_INDEX
        )!!) > 0) {
            serverSettingValue = PUSH_NOTIFICATION_SETTING_ITEM_ON
        } else {
            serverSettingValue = PUSH_NOTIFICATION_SETTING_ITEM_OFF
        }
    }

    return serverSettingValue
}

private fun getCorrectedPushNotificationVisualTypeSetting(context: Context, sharedPref: SharedPreferences): String {
    val visualAlertSettingValue = sharedPref.getString(context.getString(R.string.visual_alert_type_preference), PUSH_NOTIFICATION_DEFAULT_VIBRATION_TYPE_INDEX)

    // Positive stored values are one above the server value; a zero result is sent as 1.
    val storedValue = visualAlertSettingValue!!.toIntOrNull() ?: 0
    // Traced: stored "3" gives 2, sent as "2"; stored "1" gives 0, sent as "1"; stored "0" or a
    // non-numeric value gives 0, also sent as "1".
    val serverValue = if (storedValue > 0) storedValue - 1 else storedValue
    return (if (serverValue == 0) 1 else serverValue).toString()
}


private fun getCorrectedPushNotificationSoundSetting(context: Context, sharedPref: SharedPreferences): String {
    // An audio type of "0", or no audio type at all, means sound is off.
    val isSoundTypeOff: Boolean = sharedPref.getString(context.getString(R.string.audio_alert_type_preference), PUSH_NOTIFICATION_DEFAULT_VIBRATION_TYPE_INDEX)!! == PUSH_NOTIFICATION_DEFAULT_VIBRATION_TYPE_INDEX
    return if (isSoundTypeOff){
        PUSH_NOTIFICATION_VISUAL_TYPE_OFF_AS_SOUND_INDEX
    } else {
        val savedSoundUri = sharedPref.getString(context.getString(R.string.audio_alert_sound_uri_preference), PUSH_NOTIFICATION_DEFAULT_SOUND_URI)
        val savedSoundUriAsInt = savedSoundUri!!.toIntOrNull()
        // Example: a stored "5" is replaced by RingtoneHelper's value for index 5; "1" or a full
        // content URI is sent as stored.
        if (savedSoundUriAsInt != null && savedSoundUriAsInt >= NUMBER_OF_RAW_RINGTONES) {
            RingtoneHelper(context).getRingtoneUriValueByIndex(savedSoundUriAsInt)
        } else {
            savedSoundUri
        }
    }
}

/**
 * Vibration is off unless enabled was saved, which gives "-1"; when enabled, the stored pattern is
 * sent, defaulting to "0".
 */
private fun getCorrectedPushNotificationVibrationSetting(context: Context, sharedPref: SharedPreferences): String {
    val isVibrationEnabled = sharedPref.getBoolean(context.getString(R.string.audio_alert_vibration_enabled_preference), PUSH_NOTIFICATION_VIBRATION_OFF)
    return if (isVibrationEnabled) {
        sharedPref.getString(context.getString(R.string.audio_alert_vibration_pattern), PUSH_NOTIFICATION_DEFAULT_VIBRATION_TYPE_INDEX)!!
    } else {
        PUSH_NOTIFICATION_VIBRATION_STATUS_FALSE_AS_VIBRATION_TYPE
    }
}

/**
 * This method saves each setting item to shared preferences.
 */
@SuppressLint("ApplySharedPref")
fun savePushNotificationsSettingItemToSharedPreferences(context: Context,
                                                        host: String,
                                                        panelId: String,
                                                        generalSettingsType: String,
                                                        settingItemType: String,
                                                        settingItemValue: Any?): Boolean {
    // generalSettingsType is the item id. It picks the item's file, and the "enabled" case uses it
    // as the key, which is the key getCorrectedEnabledPushForAncientVersion reads.
    val sharedPref = PrefUtils.getPreferences(context, host, panelId, generalSettingsType)

    // settingItemValue is cast to the type each case expects, so a value of another type throws
    // ClassCastException. A null value falls back to the "off" or default sentinel, except for
    // visualType, which handles null itself.
    return when (settingItemType) {
        "enabled" -> {
            sharedPref.edit().putString(generalSettingsType, (settingItemValue ?: PUSH_NOTIFICATION_SETTING_ITEM_OFF) as String).commit()
        }
        "visualType" -> {
            saveCorrectedPushNotificationVisualTypeSetting(context, sharedPref, settingItemValue as String?)
        }
        "sound" -> {
            saveCorrectedPushNotificationSoundSetting(context, sharedPref, (settingItemValue ?: PUSH_NOTIFICATION_VISUAL_TYPE_OFF_AS_SOUND_INDEX) as String)
        }
        "vibrationType" -> {
            saveCorrectedPushNotificationVibrationSetting(context, sharedPref, (settingItemValue ?: PUSH_NOTIFICATION_VIBRATION_STATUS_FALSE_AS_VIBRATION_TYPE) as String)
        }
        "soundDuration" -> {
            // Duration must arrive as an Int; null stores the default of 5.
            sharedPref.edit().putInt(context.getString(R.string.audio_alert_duration_preference), (settingItemValue ?: PUSH_NOTIFICATION_DEFAULT_AUDIO_DURATION) as Int).commit()
        }
        else -> {
            throw RuntimeException("Unknown settingItemType: $settingItemType")
        }
    }
}

/**
 * Reverses the read conversion by storing the server value plus one. Example: "2" is stored as
 * "3", and null or "abc" is stored as "1", which reads back as server value 0 and is sent as "1".
 */
private fun saveCorrectedPushNotificationVisualTypeSetting(context: Context, sharedPref: SharedPreferences, settingItemValue: String?): Boolean {
    var visualAlertSetting = 0

    if (settingItemValue != null) {
        visualAlertSetting = settingItemValue.toIntOrNull() ?: 0
    }

    visualAlertSetting++
    return sharedPref.edit().putString(context.getString(R.string.visual_alert_type_preference), visualAlertSetting.toString()).commit()
}

@SuppressLint("ApplySharedPref")
private fun saveCorrectedPushNotificationSoundSetting(context: Context, sharedPref: SharedPreferences, settingItemValue: String?): Boolean {
    // Sound off only sets the audio type to "0" and leaves the saved URI as it was. Otherwise the
    // type "1" and the URI are committed separately. Because of &&, the URI is not written if the
    // first commit fails.
    return if (settingItemValue == PUSH_NOTIFICATION_VISUAL_TYPE_OFF_AS_SOUND_INDEX) {
        sharedPref.edit().putString(context.getString(R.string.audio_alert_type_preference), PUSH_NOTIFICATION_DEFAULT_SOUND_URI).commit()
    } else {
        sharedPref.edit().putString(context.getString(R.string.audio_alert_type_preference), "1").commit() && sharedPref.edit().putString(context.getString(R.string.audio_alert_sound_uri_preference), settingItemValue ?: PUSH_NOTIFICATION_DEFAULT_SOUND_URI).commit()
    }
}

@SuppressLint("ApplySharedPref")
private fun saveCorrectedPushNotificationVibrationSetting(context: Context, sharedPref: SharedPreferences, settingItemValue: String?): Boolean {
    // Vibration off only clears the enabled flag and keeps the old pattern. Otherwise the flag is
    // committed first, then the pattern, with null stored as "0".
    return if (settingItemValue == PUSH_NOTIFICATION_VIBRATION_STATUS_FALSE_AS_VIBRATION_TYPE) {
        sharedPref.edit().putBoolean(context.getString(R.string.audio_alert_vibration_enabled_preference), PUSH_NOTIFICATION_VIBRATION_OFF).commit()
    } else {
        sharedPref.edit().putBoolean(context.getString(R.string.audio_alert_vibration_enabled_preference), PUSH_NOTIFICATION_VIBRATION_ON).commit() && sharedPref.edit().putString(context.getString(R.string.audio_alert_vibration_pattern), settingItemValue ?: PUSH_NOTIFICATION_DEFAULT_SOUND_URI).commit()
    }
}

/**
 * Only the first item's file ("alerts") is checked. The result is true when it holds either that
 * item's enabled key or a visual type, i.e. when the phone has stored settings of its own.
 */
fun containsChangedSettingsByUser(context: Context, host: String, panelId: String): Boolean {
    val settingItemTypes = listOf("alerts", "alarms", "restore", "security_open_close",
                                "camera_being_view", "camera_trouble", "home_device_on_off",
                                "home_device_trouble", "online", "offline", "notice")
    var noPhoneStoredSettings = true
    if (settingItemTypes.isNotEmpty()) {
        val sharedPref = PrefUtils.getPreferences(context, host, panelId, settingItemTypes[0])
        if (sharedPref.contains(settingItemTypes[0]) || sharedPref.contains(context.getString(R.string.visual_alert_type_preference))) {
            noPhoneStoredSettings = false
        }
    }
    return !noPhoneStoredSettings
}

fun savePushNotificationsSettingByRemotePushOptions(context: Context, host: String, panelId: String, remotePushOptions: Int): Boolean {
    var allSuccessful = true

    // Each item maps to one bit of remotePushOptions. For example, 6 (2|4) turns on alarms and
    // restore and turns the others off. camera_trouble uses 32, home_device_trouble 128.
    val preSavedFlags = mapOf(
        "alarms" to 2,
        "alerts" to 1,
        "restore" to 4,
        "security_open_close" to 8,
        "camera_being_view" to 16,
        "camera_trouble" to 32,
        "home_device_on_off" to 64,
        "home_device_trouble" to 128,
        "notice" to 1024,
        "online" to 256,
        "offline" to 512
    )

    // mapOf keeps insertion order, so alarms is written first. After a commit fails, allSuccessful
    // stays false and every remaining item is skipped rather than written.
    for ((key, value) in preSavedFlags) {
        if (allSuccessful) {
            val isPushFlagSet = BitFlags.isFlagSet(remotePushOptions, value)
            allSuccessful = savePushSettingsFromServer(context, host, panelId, key, isPushFlagSet)
        }
    }
    return allSuccessful
}

/**
 * Writes only the item's enabled key as "1" or "0"; visual, sound, vibration and duration values
 * keep their stored state.
 */
private fun savePushSettingsFromServer(context: Context, host: String, panelId: String, optionName: String, isValueOn: Boolean): Boolean {
    val sharedPref = PrefUtils.getPreferences(context, host, panelId, optionName)
    return sharedPref.edit().putString(optionName, if (isValueOn) PUSH_NOTIFICATION_SETTING_ITEM_ON else PUSH_NOTIFICATION_SETTING_ITEM_OFF).commit()
}
