package com.vellenex.visonicalerts.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Panel-specific settings are stored in a shared preferences file,
 * with file name composed from host, panelId and preferenceKey
 * (a variable parameter to keep several preference files apart).
 */
object PrefUtils {
  private fun getDefaultSharedPreferencesName(context: Context) =
    "${context.packageName}_preferences"

  private const val globalPreferencesSuffix = "_global"
  private const val knownHostsKey = "knownHosts"

  private fun getGlobalPreferences(context: Context): SharedPreferences {
    val defaultSharedPreferencesName = getDefaultSharedPreferencesName(context)
    val globalPreferencesName = defaultSharedPreferencesName + globalPreferencesSuffix
    return context.getSharedPreferences(globalPreferencesName.lowercase(Locale.ROOT), Context.MODE_PRIVATE)
  }

  fun getPreferences(context: Context, hostAddress: String, panelId: String, preferenceKey: String? = ""): SharedPreferences {
    val preferenceKey = preferenceKey ?: ""
    // Hash codes vary with case: fileName keeps panelId as given, fixedFileName lowercases it with a
    // fixed locale to give the same name on every device.
    val fileName = getDefaultSharedPreferencesName(context) + hostAddress.hashCode() + panelId.hashCode() + preferenceKey
    val fixedFileName = getDefaultSharedPreferencesName(context) + hostAddress.hashCode() + panelId.lowercase(Locale.ENGLISH).hashCode() + preferenceKey
    // Name built with the first letter of panelId upper-cased, so a file stored under that
    // spelling is still found.
    val oldFileName = getDefaultSharedPreferencesName(context) + hostAddress.hashCode() + panelId.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }.hashCode() + preferenceKey

    val fileNames = listOf(fileName, fixedFileName, oldFileName)
    // Picks the first candidate file that holds any data; when all are empty, the lowercase name
    // is used for new writes.
    return context.getSharedPreferences(fileNames.find { context.getSharedPreferences(it, Context.MODE_PRIVATE).all?.isNotEmpty() == true } ?: fixedFileName, Context.MODE_PRIVATE)
  }


  /**
   * Cross-host push settings: if the preferences for the given host are empty,
   * the other known hosts from the app-global preferences are searched,
   * starting with the *last* one, for a non-empty preferences file.
   */
  fun getCrossHostPushPreferences(context: Context, hostAddress: String, panelId: String, preferenceKey: String? = ""): SharedPreferences {
    val knownHosts = getKnownHosts(context)
    val preferences = getPreferences(context, hostAddress, panelId, preferenceKey)
    if (preferences.all?.isNotEmpty() == true) {
      return preferences
    }

    // With one or no known hosts there is nothing else to search.
    if (knownHosts.size > 1) {
      // there is at least one other host available; try them, last one first
      knownHosts.remove(hostAddress)
      for (otherHost in knownHosts.reversed()) {
        val otherPreferences = getPreferences(context, otherHost, panelId, preferenceKey)
        if (otherPreferences.all?.isNotEmpty() == true) {
          return otherPreferences // found a non-empty preferences file, return it
        }
      }
    }

    // otherwise return the file for the primary host
    return preferences
  }

  fun saveKnownHosts(context: Context, knownHosts: List<String>) {
    // Hosts are stored as one ";"-joined string, so a host name containing ";" would come back
    // split.
    getGlobalPreferences(context).edit().putString(knownHostsKey, knownHosts.joinToString(";")).apply()
  }

  private fun getKnownHosts(context: Context): MutableList<String> {
    val joinedHosts = getGlobalPreferences(context).getString(knownHostsKey, null)
    if (joinedHosts != null) {
      val hostsList = joinedHosts.split(";").toMutableList()
      // Drops empty entries, e.g. those left by an empty list or doubled separators.
      hostsList.removeAll { it.isEmpty() }
      return hostsList
    }

    return mutableListOf()
  }
}
