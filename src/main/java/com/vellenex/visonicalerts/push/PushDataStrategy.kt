/*
 * Builds the detail fields of a push notification from a PushMessage. Each subclass supplies,
 * through fieldsToShow, which item types apply to each event profile. fillData looks up the
 * message's profile, then checks each known item type in a fixed order. For each one it hands the
 * label resource, the value and a visibility test to a PushMessageGenerator.Field, which keeps
 * only the values that pass the test. Output order follows the checks in fillData, not the order
 * of the subclass's lists.
 */
package com.vellenex.visonicalerts.push

import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile

abstract class PushDataStrategy {
    /**
     * A profile missing from the map gives a null list, so fillData adds nothing for that message.
     */
    protected abstract fun fieldsToShow(pushMessage: PushMessage): Map<EventProfile?, List<PushMessageItemType>>

    // Adds every item configured for the message's event profile to the given field collector
    val fillData: (PushMessageGenerator.Field, PushMessage) -> Unit = { field: PushMessageGenerator.Field,
                                                            pushMessage: PushMessage ->
        val itemsToShow = fieldsToShow(pushMessage)[pushMessage.eventProfile]
        if (itemsToShow?.contains(PushMessageItemType.EventType) == true) {
            field.field(pushMessage.eventProfile, PushMessageItemType.EventType, R.string.event_type, pushMessage.eventType, { !it.isNullOrEmpty() })
        }
        if (itemsToShow?.contains(PushMessageItemType.PgmState) == true) {
            field.field(pushMessage.eventProfile, PushMessageItemType.PgmState, R.string.state, pushMessage.pgmState)
        }
        if (itemsToShow?.contains(PushMessageItemType.Zone) == true) {
            // Zone numbers of zero or below are hidden.
            field.field(pushMessage.eventProfile, PushMessageItemType.Zone, R.string.zone, pushMessage.zone, { it != null && it > 0 })
        }
        if (itemsToShow?.contains(PushMessageItemType.Location) == true) {
            // An empty or null location falls back to the device text, and the values "-1" and "0"
            // count as absent.
            field.field(pushMessage.eventProfile, PushMessageItemType.Location, R.string.location, if (!pushMessage.location.isNullOrEmpty()) pushMessage.location else pushMessage.device, {it != null && it != "-1" && it != "0" })
        }
        if (itemsToShow?.contains(PushMessageItemType.Partition) == true) {
            field.field(pushMessage.eventProfile, PushMessageItemType.Partition, R.string.partition, pushMessage.partition, { it != null && it != "-1" && it != "0" })
        }
        if (itemsToShow?.contains(PushMessageItemType.Device) == true) {
            // Hidden when the device text equals the location text.
            field.field(pushMessage.eventProfile, PushMessageItemType.Device, R.string.device, pushMessage.device, { it != null && it != pushMessage.location })
        }
        if (itemsToShow?.contains(PushMessageItemType.User) == true) {
            // User and user email use the default test, so only null values are skipped.
            field.field(pushMessage.eventProfile, PushMessageItemType.User, R.string.user, pushMessage.user)
        }
        if (itemsToShow?.contains(PushMessageItemType.UserEmail) == true) {
            field.field(pushMessage.eventProfile, PushMessageItemType.UserEmail, R.string.user_email, pushMessage.userEmail)
        }
        if (itemsToShow?.contains(PushMessageItemType.Description) == true) {
            field.field(pushMessage.eventProfile, PushMessageItemType.Description, R.string.description, pushMessage.description, { !it.isNullOrEmpty() })
        }
    }
}
