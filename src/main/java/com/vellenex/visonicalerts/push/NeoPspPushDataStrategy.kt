/*
 * Chooses which push message items to show for each event profile on this panel family. It shows
 * the device where other strategies show a zone or location.
 */
package com.vellenex.visonicalerts.push

import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_ALARM
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_CAMERA_VIEWED
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_NOTICE
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_OPEN_CLOSE
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.EP_RESTORE
import com.vellenex.visonicalerts.push.PushMessageItemType.EventType
import com.vellenex.visonicalerts.push.PushMessageItemType.Partition
import com.vellenex.visonicalerts.push.PushMessageItemType.User
import com.vellenex.visonicalerts.push.PushMessageItemType.UserEmail

internal class NeoPspPushDataStrategy : PushDataStrategy() {

    /**
     * Alarm, restore and camera-viewed events show Device, and only alarms also show EventType. No
     * home device profiles are listed, so those messages get no entry from this map.
     */
    override fun fieldsToShow(pushMessage: PushMessage): Map<EventProfile?, List<PushMessageItemType>> = mapOf(
        EP_ALARM to listOf(PushMessageItemType.Description, PushMessageItemType.Device, EventType),
        EP_RESTORE to listOf(PushMessageItemType.Description, PushMessageItemType.Device),
        EP_OPEN_CLOSE to listOf(PushMessageItemType.Description, Partition, User),
        EP_NOTICE to listOf(PushMessageItemType.Description, UserEmail),
        EP_CAMERA_VIEWED to listOf(PushMessageItemType.Description, PushMessageItemType.Device)
    )

}
