/*
 * Chooses which push message items to show for each event profile on this panel family. It shows
 * zones rather than locations or devices, and it adds PGM state for home device on/off events.
 */
package com.vellenex.visonicalerts.push

import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_ALARM
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_HOME_DEVICES_ON_OFF
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_NOTICE
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_OPEN_CLOSE
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_RESTORE
import com.vellenex.visonicalerts.push.PushMessageItemType.EventType
import com.vellenex.visonicalerts.push.PushMessageItemType.Partition
import com.vellenex.visonicalerts.push.PushMessageItemType.PgmState
import com.vellenex.visonicalerts.push.PushMessageItemType.User
import com.vellenex.visonicalerts.push.PushMessageItemType.UserEmail
import com.vellenex.visonicalerts.push.PushMessageItemType.Zone

internal class DualPathPushDataStrategy : PushDataStrategy() {

    /**
     * Each list is ordered with Description first. A profile absent from the map, such as
     * EP_ONLINE, has no entry, so a lookup for it returns null.
     */
    override fun fieldsToShow(pushMessage: PushMessage): Map<EventProfile?, List<PushMessageItemType>> = mapOf(
        EP_ALARM to listOf(PushMessageItemType.Description, Zone, EventType),
        EP_RESTORE to listOf(PushMessageItemType.Description, Zone),
        EP_OPEN_CLOSE to listOf(PushMessageItemType.Description, Partition, User),
        EP_NOTICE to listOf(PushMessageItemType.Description, UserEmail),
        EP_HOME_DEVICES_ON_OFF to listOf(PushMessageItemType.Description, PgmState, Zone)
    )
}
