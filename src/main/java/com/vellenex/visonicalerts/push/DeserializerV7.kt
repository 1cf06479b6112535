/*
 * Builds a PushMessage from the Gson tree of a push payload. It combines fields read from the JSON
 * "args" object with panel details taken from the data map passed to the constructor. deserialize
 * picks a branch on the top-level "type": "event" or "notification", matched ignoring case, while
 * any other value is logged and rejected. Each branch looks up an Event through EventsProvider
 * using "subtype", asks PushParser for the description and profile, and fills a
 * PushMessageBuilder. Only the notification branch calls tryToParsePgmState for an on/off state.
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
import com.vellenex.visonicalerts.module.model.Event
import java.lang.reflect.Type

/**
 * data supplies the panel manufacturer, model, serial and alias by key, and notificationBody, when
 * not null, replaces the description in the notification branch only.
 */
class DeserializerV7(private val androidContext: Context, private val data: Map<String, String>, private val notificationBody: String?) : JsonDeserializer<PushMessage> {
    override fun deserialize(jsonElement: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): PushMessage {
        // Null or non-object input fails with Gson's own JsonParseException before any field is
        // read.
        if (jsonElement == null || !jsonElement.isJsonObject) {
            throw JsonParseException("JSON Object expected")
        }

        val jsonObj = jsonElement.asJsonObject
        val args = jsonObj.getAsJsonObject("args")
        val type = getStringValueOrNull(jsonObj, "type")
        // The same subtype number is used as an event id in the event branch and as a notification
        // id in the notification branch.
        val subType = getIntValueOrNull(jsonObj, "subtype")
        // Declared var because either branch may replace the payload description.
        var description = getStringValueOrNull(args, "description")

        // These four values come from the data map, not from the JSON, and a missing key passes
        // null on to the builder.
        val manufacturerName = data["panel_manufacturer"]
        val modelName = data["panel_model"]
        val panelSerial = data["panel_serial"]
        val panelAlias = data["panel_alias"]

        val panel: String
        val eventType: String
        val zone: Int
        val location: String?
        val partition: String?
        val device: String?
        val user: String?
        val userEmail: String?
        val pgmState: String?

        if ("event".equals(type, ignoreCase = true)) {

            // Defaults: a missing event_type becomes the localized not-available text, and a
            // missing zone becomes -1.
            eventType = getStringValueOrNull(args, "event_type") ?: androidContext.getString(R.string.not_available_abbr)
            zone = getIntValueOrNull(args, "zone") ?: -1
            // An empty serial is treated like a missing one, so both "" and null give the
            // not-available text.
            panel = (if (panelSerial.isNullOrEmpty()) null else panelSerial) ?: androidContext.getString(R.string.not_available_abbr)
            location = getStringValueOrNull(args, "location")
            partition = getStringValueOrNull(args, "partition")
            device = getStringValueOrNull(args, "device")
            user = getStringValueOrNull(args, "user")
            userEmail = getStringValueOrNull(args, "user_email")

            val event: Event? = EventsProvider.getEventProfileByEventId(subType, panel, modelName)

            // A non-empty description from the payload wins, and PushParser only fills it in when
            // args gave none.
            if (description.isNullOrEmpty()) {
                description = PushParser.getEventDescription(androidContext, description, event)
            }
            val eventProfile: EventProfile? = PushParser.getEventProfile(event)

            return PushMessage.PushMessageBuilder().setPanel(panel)
                    .setPanelAlias(panelAlias)
                    .setEventType(eventType)
                    .setEventProfile(eventProfile)
                    .setZone(zone)
                    .setLocation(location)
                    .setDescription(description)
                    .setPartition(partition)
                    .setDevice(device)
                    .setUser(user)
                    .setUserEmail(userEmail)
                    .setPanelManufacturer(manufacturerName)
                    .setPanelModel(modelName)
                    .build()

        } else if ("notification".equals(type, ignoreCase = true)) {

            val event: Event? = EventsProvider.getEventProfileByNotificationId(subType)

            // Home device notifications carry the device id in place of a zone
            zone = if (EventProfile.EP_HOME_DEVICES_ON_OFF == event?.profile) {
                // The trailing ?: -1 covers both arms, so a home-device notification with no "id"
                // also gets zone -1.
                args.getAsJsonPrimitive("id")?.asInt
            } else {
                args.getAsJsonPrimitive("zone")?.asInt
            } ?: -1

            location = args.getAsJsonPrimitive("location")?.asString
            // Unlike the event branch, a missing serial here gives the literal "NO PANEL DATA",
            // not a localized string.
            panel = if (panelSerial.isNullOrEmpty()) "NO PANEL DATA" else panelSerial

            pgmState = tryToParsePgmState(args)

            // The looked-up notification text goes into the event type field, while the
            // description stays the payload one unless notificationBody overrides it.
            val eventDescription: String? = PushParser.getNotificationDescription(androidContext, event)
            if (notificationBody != null) {
                description = notificationBody
            }
            val eventProfile: EventProfile? = PushParser.getNotificationProfile(event)

            return PushMessage.PushMessageBuilder().setPanel(panel)
                    .setPanelAlias(panelAlias)
                    .setEventType(eventDescription)
                    .setEventProfile(eventProfile)
                    .setZone(zone)
                    .setLocation(location)
                    .setDescription(description)
                    .setPgmState(pgmState)
                    .setPanelManufacturer(manufacturerName)
                    .setPanelModel(modelName)
                    .build()

        } else {
            // A null or unknown type is logged with the whole element and then raises
            // UnsupportedOperationException, not JsonParseException.
            Log.e(TAG, "Unsupported push message: $jsonElement")
            throw UnsupportedOperationException("this type of push messages is not yet supported")
        }
    }

    /**
     * Returns the localized on/off text only when args has type "pgm" and the first entry of
     * "values" has type "bool" and a "data" flag; for example
     * {"type":"pgm","values":[{"type":"bool","data":true}]} gives R.string.on. Any other shape, an
     * empty array or a missing flag gives null.
     */
    private fun tryToParsePgmState(args: JsonObject): String? {
        val type = getStringValueOrNull(args, "type")
        if ("pgm".equals(type, ignoreCase = true)) {
            val values = args.getAsJsonArray("values")
            if (values != null && values.size() > 0) {
                val value = values.get(0)
                val valueType = value.asJsonObject.get("type")?.asString
                if (valueType != null && "bool".equals(valueType, ignoreCase = true)) {
                    val isOn = value.asJsonObject.get("data")?.asBoolean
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
        private const val TAG = "DeserializerV7"
    }
}
