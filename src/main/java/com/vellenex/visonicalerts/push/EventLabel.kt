/*
 * Gson-mapped event labels, where BURGLARY uses the JSON name "BURGLER".
 */
package com.vellenex.visonicalerts.push

import com.google.gson.annotations.SerializedName

enum class EventLabel {
    NONE, ARM, DISARM, @SerializedName("BURGLER") BURGLARY, PANEL_ALARM, ONLINE, OFFLINE, BATTERY, AC_FAIL
}
