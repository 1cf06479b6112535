package com.vellenex.visonicalerts.module.eventsprovider

import com.vellenex.visonicalerts.module.model.Event
import com.vellenex.visonicalerts.utils.PanelModelHelper
import com.vellenex.visonicalerts.utils.PanelType

/**
 * Looks up the Event of a push message: event ids in the table of the panel's type, notification
 * ids in the notification table. A null or unknown id gives null.
 */
object EventsProvider {

    /**
     * An unknown panel type uses the pmax table, as PushMessageGenerator uses the PowerMaster
     * layout for it.
     */
    fun getEventProfileByEventId(id: Int?, panel: String?, model: String? = null): Event? {
        // The when covers every PanelType, so a new type fails to compile until it is given a
        // table here.
        val events = when (PanelModelHelper.getPanelType(panel, model)) {
            PanelType.NEO -> Events.neoEventIdToProfileMap
            PanelType.DUALPATH -> Events.dualpathEventIdToProfileMap
            PanelType.PMAX, PanelType.UNKNOWN -> Events.pmaxEventIdToProfileMap
        }
        // The panel type is resolved even for a null id; only the lookup is skipped.
        return id?.let { events[it] }
    }

    fun getEventProfileByNotificationId(id: Int?): Event? =
        id?.let { Events.notificationIdToProfileMap[it] }
}
