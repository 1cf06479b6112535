/*
 * Plays one alert ringtone at a time and looks up stored sound values by index. playMusicWithUri
 * first maps the bundled indexes to URIs, then stops any ringtone still playing before starting
 * the new one. The sound table is loaded only on the first index lookup.
 */
package com.vellenex.visonicalerts.utils

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log

class RingtoneHelper(val context: Context) {
    private var ringtone: Ringtone? = null

    private val systemSounds: Map<String, Map<String, String>> by lazy {
        getDefaultSoundsForPushNotification(context)
    }

    fun playMusicWithUri(uriValue: String) {
        val uri = uriValue.getCustomSoundForNotification()
        try {
            // Stopping first stops the previous ringtone before its reference is overwritten.
            stopPlayMusic()

            ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri))
            ringtone?.play()
        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, e.message.toString())
        }
    }

    fun stopPlayMusic() {
        ringtone?.stop()
    }

    fun getRingtoneUriValueByIndex(index: Int): String {
        for (items in systemSounds.values) {
            for (item in items) {
                // This is a suffix match, so index 1 also matches a key ending in "11". The first
                // hit in map order wins, and with no hit the method returns "0", the bundled
                // default sound.
                if (item.key.endsWith(index.toString(), true)) {
                    return item.value
                }
            }
        }
        return "0"
    }
}
