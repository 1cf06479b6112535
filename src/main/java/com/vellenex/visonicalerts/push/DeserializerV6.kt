/*
 * Turns a Gson JSON tree into a PushMessage for "event" and "notification" payloads, with panel
 * details taken from the push data map given at construction rather than from the JSON. The
 * manufacturer, model, serial and alias are read from that map once and copied onto the message in
 * both branches. The event branch fills defaults for event_type, zone and panel label, and only
 * asks PushParser for a description when the payload has none. The notification branch reads zone
 * and location without failing on missing keys, and lets the constructor's notification body
 * override the args description. Any other type throws UnsupportedOperationException.
 */
package com.vellenex.visonicalerts.push

import android.content.Context
import android.util.Log
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.eventsprovider.EventsProvider
import java.lang.reflect.Type

/**
 * Used for gson parser.
 * Converts JSON message to [PushMessage] object.
 *
 * Can detect certain push message type and convert to relevant push message for applying business logic.
 */
class DeserializerV6(private val androidContext: Context, private val data: Map<String, String>, private val notificationBody:String?) :
    JsonDeserializer<PushMessage> {
    /**
     * Input is checked up front, so everything after the guard works with a JSON object.
     */
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PushMessage {
        if(json == null || !json.isJsonObject) {
            throw JsonParseException("JSON Object expected")
        }
        val mainObject = json.asJsonObject
        val args = mainObject.getAsJsonObject("args")
        val messageType: String? = getStringValueOrNull(mainObject, "type")
        val messageSubtype = getIntValueOrNull(mainObject, "subtype")
        var description: String? = getStringValueOrNull(args, "description")
        // A missing data-map key simply yields null, and that null is passed to the builder as is.
        val manufacturerId: String? = data["panel_manufacturer"]
        val panel_model = data["panel_model"]
        var panelLabel: String? = data["panel_serial"]
        val panelAlias = data["panel_alias"]

        if ("event".equals(messageType, ignoreCase = true)) {
            val naAbbreviation = androidContext.getString(R.string.not_available_abbr)
            // A missing event_type falls back to the localized abbreviation, and a missing zone
            // falls back to -1.
            val eventType: String = getStringValueOrNull(args, "event_type") ?: naAbbreviation
            val zone: Int = getIntValueOrNull(args, "zone") ?: -1
            // An empty serial is treated like a missing one, so the panel label is never null or
            // empty after this.
            if(!panelLabel.isNullOrEmpty()) panelLabel = panelLabel
            else panelLabel = naAbbreviation

            val partition = getStringValueOrNull(args, "partition")
            val device = getStringValueOrNull(args, "device")
            val user = getStringValueOrNull(args, "user")
            val location = getStringValueOrNull(args, "location")
            // The lookup uses the subtype, the label (the serial or naAbbreviation), and the
            // model, which may be null.
            val event = EventsProvider.getEventProfileByEventId(
                    messageSubtype,
                    panelLabel,
                    panel_model
            )
            // A non-empty payload description is kept unchanged; only a null or empty one is
            // replaced by text that PushParser builds from the event.
            description = if (description.isNullOrEmpty()) PushParser.getEventDescription(androidContext, description, event)
                    else description
            val eventProfile = PushParser.getEventProfile(event)

            return PushMessage.PushMessageBuilder().setPanel(panelLabel)
                    .setPanelAlias(panelAlias)
                    .setEventType(eventType)
                    .setEventProfile(eventProfile)
                    .setZone(zone)
                    .setLocation(location)
                    .setDescription(description)
                    .setPartition(partition)
                    .setDevice(device)
                    .setUser(user)
                    .setPanelManufacturer(manufacturerId)
                    .setPanelModel(panel_model)
                    .build()
        }
        if ("notification".equals(messageType, ignoreCase = true)) {
            val event = EventsProvider.getEventProfileByNotificationId(messageSubtype)
            // A missing "id" or "zone" key leaves zone null, and the builder call below turns that
            // into -1.
            val zone: Int? = if (EventProfile.EP_HOME_DEVICES_ON_OFF == event?.profile) {
                args.getAsJsonPrimitive("id")?.asInt
            } else {
                args.getAsJsonPrimitive("zone")?.asInt
            }
            val location = args.getAsJsonPrimitive("location")?.asString
            // panelLabel is still the raw serial here, so a null or empty serial gives "NO PANEL
            // DATA".
            val panel: String = if (panelLabel.isNullOrEmpty()) "NO PANEL DATA" else panelLabel
            val pgmState = tryToParsePgmState(args)
            val notificationDescription = PushParser.getNotificationDescription(androidContext, event)
            val eventProfile = PushParser.getNotificationProfile(event)

            return PushMessage.PushMessageBuilder().setPanel(panel)
                    .setPanelAlias(panelAlias)
                    .setEventType(notificationDescription)
                    .setEventProfile(eventProfile)
                    .setZone(zone ?: -1)
                    .setLocation(location)
                    .setDescription(notificationBody ?: description)
                    .setPgmState(pgmState)
                    .setPanelManufacturer(manufacturerId)
                    .setPanelModel(panel_model)
                    .build()
        }
        // This type of push messages is not supported yet
        Log.e(TAG, "Unsupported push message: $json")
        // Reached for any type other than the two handled ones, including a missing type; the JSON
        // is logged first.
        throw UnsupportedOperationException("this type of push messages is not yet supported")
    }

    /**
     * Returns localized on or off text only for a "pgm" args type whose first "values" entry is a
     * "bool" with data; any other shape gives null, and later entries are ignored.
     */
    private fun tryToParsePgmState(args: JsonObject): String? {
        if ("pgm".equals(getStringValueOrNull(args, "type"), ignoreCase = true)) {
            val dataArray = args.getAsJsonArray("values")
            if (dataArray != null && dataArray.size() > 0) {
                if ("bool".equals(dataArray[0].asJsonObject["type"]?.asString, ignoreCase = true)) {
                    val isOn = dataArray[0].asJsonObject["data"]?.asBoolean
                    if (isOn != null) {
                        return if (isOn) {
                            androidContext.getString(R.string.on)
                        } else {
                            androidContext.getString(R.string.off)
                        }
                    }
                }
            }
        }
        return null
    }

    companion object {
        private const val TAG = "DeserializerV6"
    }
}
