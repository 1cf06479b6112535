/*
 * Chooses which push message items to show for each event profile on this panel family. It shows
 * the location where other strategies show a zone or device, and it covers the duress, alert and
 * camera-viewed profiles.
 */
package com.vellenex.visonicalerts.push

import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_ALARM
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_ALERT
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_CAMERA_VIEWED
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_DURESS
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_HOME_DEVICES_ON_OFF
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_NOTICE
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_OPEN_CLOSE
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_RESTORE
import com.vellenex.visonicalerts.push.PushMessageItemType.EventType
import com.vellenex.visonicalerts.push.PushMessageItemType.Location
import com.vellenex.visonicalerts.push.PushMessageItemType.Partition
import com.vellenex.visonicalerts.push.PushMessageItemType.PgmState
import com.vellenex.visonicalerts.push.PushMessageItemType.User
import com.vellenex.visonicalerts.push.PushMessageItemType.UserEmail

internal class PowerMasterPushDataStrategy : PushDataStrategy() {

    /**
     * EP_DURESS and EP_HOME_DEVICES_ON_OFF show the same items as EP_ALARM. PgmState appears only
     * under EP_ALERT here, while the dual path strategy shows it for home device on/off. Profiles
     * not listed have no entry.
     */
    override fun fieldsToShow(pushMessage: PushMessage): Map<EventProfile?, List<PushMessageItemType>> = mapOf(
        EP_ALARM to listOf(PushMessageItemType.Description, Location, EventType),
        EP_DURESS to listOf(PushMessageItemType.Description, Location, EventType),
        EP_RESTORE to listOf(PushMessageItemType.Description, Location),
        EP_OPEN_CLOSE to listOf(PushMessageItemType.Description, Partition, User),
        EP_NOTICE to listOf(PushMessageItemType.Description, UserEmail),
        EP_HOME_DEVICES_ON_OFF to listOf(PushMessageItemType.Description, Location, EventType),
        EP_ALERT to listOf(PushMessageItemType.Description, PgmState, Location),
        EP_CAMERA_VIEWED to listOf(PushMessageItemType.Description, Location)
   )

}
