/*
 * Turns a Gson JSON tree into a PushMessage for payloads whose top-level "type" is "event" or
 * "notification". It reads "type", "subtype" and the args "description" first, then builds the
 * message in one of two branches. The event branch fills a missing event_type or panel with a
 * localized not-available abbreviation and looks up an event profile from the subtype and panel.
 * The notification branch looks up a profile from the subtype, chooses the zone field from that
 * profile, and derives an on/off PGM state. Any other type throws UnsupportedOperationException,
 * and input that is not a JSON object throws JsonParseException; the Context is used only to read
 * string resources.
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
 * Converts JSON message to object.
 * Can detect certain push message type and convert to relevant push message for applying business logic.
 */
class DeserializerV5(private val androidContext: Context) :
    JsonDeserializer<PushMessage> {
    /**
     * Never returns null: each supported branch returns a built message, and every other path ends
     * in an exception.
     */
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PushMessage {
        if (json != null && json.isJsonObject) {
            val mainObject = json.asJsonObject
            val args = mainObject.getAsJsonObject("args")
            var messageType: String? = null
            var messageSubtype: Int? = null
            var description: String? = null
            val typePrimitive = mainObject.getAsJsonPrimitive("type")
            if (typePrimitive != null) {
                messageType = typePrimitive.asString
            }
            val subtypePrimitive = mainObject.getAsJsonPrimitive("subtype")
            if (subtypePrimitive != null) {
                messageSubtype = subtypePrimitive.asInt
            }
            val descriptionPrimitive = args.getAsJsonPrimitive("description")
            if (descriptionPrimitive != null) {
                description = descriptionPrimitive.asString
            }
            // The literal is the receiver, so a null messageType gives false, and "EVENT" or
            // "Event" also match.
            if ("event".equals(messageType, ignoreCase = true)) {
                var eventType: String? = null
                var zone = -1
                var panel: String? = null
                val location: String?
                val naAbbr = androidContext.getString(R.string.not_available_abbr)
                val eventTypeJSON = args["event_type"]
                if (eventTypeJSON != null) {
                    // A JSON null is treated like an absent key, so the fallback below applies;
                    // for example {"event_type": null} yields naAbbr.
                    val eventTypeElement = if (eventTypeJSON.isJsonNull) null else eventTypeJSON
                    eventType = eventTypeElement?.asString
                }
                if (eventType == null) {
                    eventType = naAbbr
                }
                val zoneJSON = args["zone"]
                if (zoneJSON != null) {
                    // Only primitives are read, so a JSON null, object or array leaves zone at -1;
                    // "zone": 7 gives 7.
                    val zonePrimitive = if (zoneJSON.isJsonPrimitive) zoneJSON else null
                    zone = zonePrimitive?.asInt ?: -1
                }
                val panelJSON = args["panel"]
                if (panelJSON != null) {
                    panel = if (panelJSON.isJsonNull) null else panelJSON.asString
                }
                if (panel == null) {
                    panel = naAbbr
                }
                val partition = getStringValueOrNull(args, "partition")
                val device = getStringValueOrNull(args, "device")
                val user = getStringValueOrNull(args, "user")
                location = getStringValueOrNull(args, "location")
                // The profile lookup uses the subtype together with the panel string, which is
                // either the payload value or naAbbr at this point.
                val event = EventsProvider.getEventProfileByEventId(
                    messageSubtype,
                    panel
                )
                // The raw args description is not stored directly; the text PushParser builds from
                // it and the looked-up event becomes the message description.
                val extendedDescription =
                    PushParser.getEventDescription(
                        androidContext,
                        description,
                        event
                    )
                val eventProfile = PushParser.getEventProfile(event)

                return PushMessage.PushMessageBuilder()
                    .setPanel(panel)
                    .setEventType(eventType)
                    .setEventProfile(eventProfile)
                    .setZone(zone)
                    .setLocation(location)
                    .setDescription(extendedDescription)
                    .setPartition(partition)
                    .setDevice(device)
                    .setUser(user)
                    .build()
            }
            // The event branch always returns, so at most one of the two branches runs.
            if ("notification".equals(messageType, ignoreCase = true)) {
                val event =
                    EventsProvider.getEventProfileByNotificationId(
                        messageSubtype
                    )
                // For the home-devices on/off profile the zone number comes from args "id";
                // otherwise it comes from "zone". Unlike the event branch, no default is applied
                // to these keys or to "location".
                val zone: Int = if (EventProfile.EP_HOME_DEVICES_ON_OFF == event?.profile) {
                    args.getAsJsonPrimitive("id").asInt
                } else {
                    args.getAsJsonPrimitive("zone").asInt
                }
                val location = args.getAsJsonPrimitive("location").asString
                // A missing panel key gives the literal "NO PANEL DATA", not the localized
                // abbreviation.
                val panel: String =
                    if (args.has("panel")) args.getAsJsonPrimitive("panel").asString else "NO PANEL DATA"
                val pgmState = tryToParsePgmState(args)
                val extendedDescription =
                    PushParser.getNotificationDescription(
                        androidContext,
                        event
                    )
                val eventProfile = PushParser.getNotificationProfile(event)

                // Here the event type slot carries the localized notification description, and the
                // raw args description is stored unchanged.
                return PushMessage.PushMessageBuilder()
                    .setPanel(panel)
                    .setEventType(extendedDescription)
                    .setEventProfile(eventProfile)
                    .setZone(zone)
                    .setLocation(location)
                    .setDescription(description)
                    .setPgmState(pgmState)
                    .build()
            } else {

                // This type of push messages is not supported yet
                Log.e(TAG, "Unsupported push message: $json")
                // Reached for any type other than the two handled ones, including a missing type;
                // the whole JSON is logged first.
                throw UnsupportedOperationException("this type of push messages is not yet supported")
            }
        }
        // Reached only when json is null or is not a JSON object.
        throw JsonParseException("JSON Object expected")
    }

    /**
     * Returns localized on or off text only when args "type" is "pgm" and the first "values" entry
     * has type "bool" and a data value; any other shape gives null. For example,
     * {"type":"pgm","values":[{"type":"bool","data":false}]} returns the R.string.off text. Only
     * the first array element is inspected.
     */
    private fun tryToParsePgmState(args: JsonObject): String? {
        if ("pgm".equals(getStringValueOrNull(args, "type"), ignoreCase = true)) {
            val dataArray = args.getAsJsonArray("values")
            if (dataArray != null && dataArray.size() > 0) {
                if ("bool".equals(dataArray[0].asJsonObject["type"]?.asString, ignoreCase = true)) {
                    val isOn = dataArray[0].asJsonObject["data"]?.asBoolean
                    if (isOn != null) {
                        if (isOn) {
                            return androidContext.getString(R.string.on)
                        } else {
                            return androidContext.getString(R.string.off)
                        }
                    }
                }
            }
        }
        return null
    }

    companion object {
        private const val TAG = "DeserializerV5"
    }
}
