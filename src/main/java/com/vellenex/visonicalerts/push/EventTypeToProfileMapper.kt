/*
 * Converts an event type string into its EventProfile, so that text such as "Alarm" can select a
 * profile.
 */
package com.vellenex.visonicalerts.push

import com.vellenex.visonicalerts.module.eventsprovider.EventProfile

object EventTypeToProfileMapper {
    fun mapToEventProfile(eventType: String?): EventProfile? {
        if (eventType == null) {
            return null
        }
        // Matching is exact and case-sensitive, so "alarm" gives null. Both "Arm-Disarm" and
        // "Open-close" map to EP_OPEN_CLOSE, and any string not listed returns null, the same as
        // null input.
        return when (eventType) {
            "Notice" -> EventProfile.EP_NOTICE
            "Online" -> EventProfile.EP_ONLINE
            "Restore" -> EventProfile.EP_RESTORE
            "Camera viewed" -> EventProfile.EP_CAMERA_VIEWED
            "Alarm" -> EventProfile.EP_ALARM
            "Alert" -> EventProfile.EP_ALERT
            "Offline" -> EventProfile.EP_OFFLINE
            "Home devices Trouble" -> EventProfile.EP_HOME_DEVICES_TROUBLE
            "Camera trouble" -> EventProfile.EP_CAMERA_TROUBLE
            "Arm-Disarm", "Open-close" -> EventProfile.EP_OPEN_CLOSE
            "Home devices On-Off" -> EventProfile.EP_HOME_DEVICES_ON_OFF
            "Duress" -> EventProfile.EP_DURESS
            else -> null
        }
    }
}
