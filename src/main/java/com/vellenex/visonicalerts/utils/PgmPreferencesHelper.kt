/*
 * Reads a panel's preferences file and gathers the keys ending in "_comment" and "_icon" into a
 * JSON object with "descriptions" and "types" maps, keyed by the name without its suffix.
 * clearPgmSettings removes the same keys.
 */
package com.vellenex.visonicalerts.utils

import android.content.Context
import com.google.gson.Gson

private const val COMMENT_SUFFIX = "_comment"
private const val ICON_SUFFIX = "_icon"

/**
 * Icon codes with no entry here are left out of the JSON.
 */
private val ICONS_TYPES = mapOf(11111 to "pgm", 22222 to "water", 33333 to "gate", 44444 to "light", 55555 to "switch")

fun getJsonPgmSettings(context: Context, host: String, panelId: String): String {
  val sharedPrefs = PrefUtils.getPreferences(context, host, panelId)
  val types = mutableMapOf<String, String>()
  val descriptions = mutableMapOf<String, Any?>()
  val resultMap = mutableMapOf<String, Any>()

  sharedPrefs.all.forEach { (key, value) ->
    if (key.endsWith(COMMENT_SUFFIX)) {
      descriptions[key.removeSuffix(COMMENT_SUFFIX)] = value
    }

    if (key.endsWith(ICON_SUFFIX)) {
      // If value is an Int, fetch it directly
      if (value is Int && ICONS_TYPES.contains(value)) {
        // For example, "pgm1_icon" = 44444 gives types["pgm1"] = "light".
        types[key.removeSuffix(ICON_SUFFIX)] = ICONS_TYPES[value]!!
      }
    }
  }

  // Each empty map is omitted, so a file with no such keys gives "{}".
  if (types.isNotEmpty()) {
    resultMap["types"] = types
  }
  if (descriptions.isNotEmpty()) {
    resultMap["descriptions"] = descriptions
  }

  return Gson().toJson(resultMap)
}

fun clearPgmSettings(context: Context, host: String, panelId: String) {
  val sharedPrefs = PrefUtils.getPreferences(context, host, panelId)
  val editor = sharedPrefs.edit()
  // All removals go into one editor and are applied together once the loop ends.
  sharedPrefs.all.forEach { (key, _) ->
    if (key.endsWith(COMMENT_SUFFIX) || key.endsWith(ICON_SUFFIX)) {
      editor.remove(key)
    }
  }
  editor.apply()
}
