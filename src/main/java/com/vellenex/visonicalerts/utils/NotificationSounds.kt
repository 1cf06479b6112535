/*
 * Turns a stored alert sound preference into a playable URI string. A value of "0", "1" or "2"
 * becomes an android.resource URI for one of three bundled raw sounds. Any other value, such as a
 * system ringtone URI, passes through unchanged.
 */
package com.vellenex.visonicalerts.utils

import android.content.Context
import android.content.SharedPreferences
import com.vellenex.visonicalerts.BuildConfig
import com.vellenex.visonicalerts.R

/**
 * Returns the alert sound URI stored in the preferences, resolving the
 * bundled sound indexes "0", "1" and "2" to raw resource URIs.
 */
fun getSoundForNotification(context: Context, preferences: SharedPreferences): String? {

    // This default is already a full URI, not an index, so when no preference is stored it comes
    // back from the mapping as is.
    val defaultUri = "$ANDROID_RESOURCE${BuildConfig.APPLICATION_ID}/${R.raw.default_sound}"
    val ringtoneUri = preferences.getString(
        context.getString(R.string.audio_alert_sound_uri_preference),
        defaultUri
    )
    return ringtoneUri.getCustomSoundForNotification()
}

/**
 * The matches are exact, since ignoring case does not change digits, so "01" or " 1" are returned
 * untouched, and a null receiver falls to the else branch and stays null.
 */
fun String?.getCustomSoundForNotification(): String? {
    return when {
        "0".equals(this, true) -> {
            "$ANDROID_RESOURCE${BuildConfig.APPLICATION_ID}/${R.raw.default_sound}"
        }
        "1".equals(this, true) -> {
            "$ANDROID_RESOURCE${BuildConfig.APPLICATION_ID}/${R.raw.soft_call_sound}"
        }
        "2".equals(this, true) -> {
            "$ANDROID_RESOURCE${BuildConfig.APPLICATION_ID}/${R.raw.phone_call_sound}"
        }
        else -> this
    }
}

private const val ANDROID_RESOURCE = "android.resource://"
