/*
 * Turns the data map of a push into a PushMessage. parse reads the JSON string under "message",
 * picks a Gson deserializer by the "version" entry and, when Gson throws JsonParseException, falls
 * back to reading the same string as "Key: value" lines. The other helpers derive a description
 * text or an event profile from an optional Event, each with its own default. No state is kept
 * between calls, since each parse builds a fresh Gson.
 */
package com.vellenex.visonicalerts.push

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.model.Event

object PushParser {
    private const val TAG = "PushMessage"

    const val KEY_ALL_LOW_PANEL = "panel"
    /**
     * Keys of the line-based text, matched exactly and case-sensitively after trimming.
     */
    private const val KEY_PANEL = "Panel"
    private const val KEY_EVENT_TYPE = "Event type"
    private const val KEY_ZONE = "Zone"
    const val KEY_LOCATION = "Location"
    private const val KEY_DESCRIPTION = "Description"

    /**
     * Returns null when there is no "message" entry or it is empty. Versions 6 and 7 also receive
     * the raw map and notification body; 4 and any other or missing version use DeserializerV5.
     */
    fun parse(context: Context, data: Map<String, String>?, notificationBody: String?): PushMessage? {
        val messageData = data?.get("message")
        if (messageData.isNullOrEmpty()) {
            return null
        }
        // The version is compared as an exact string, so " 6" or "06" falls to the else branch.
        val version = data?.get("version")


        try {
            when (version) {
                "4" -> return parseWith(DeserializerV5(context), messageData)
                "5" -> return parseWith(DeserializerV5(context), messageData)
                "6" -> return parseWith(DeserializerV6(context, data, notificationBody), messageData)
                "7" -> return parseWith(DeserializerV7(context, data, notificationBody), messageData)
                else -> return parseWith(DeserializerV5(context), messageData)
            }
        } catch (e: JsonParseException) {
            // Gson reports malformed JSON as JsonSyntaxException, a subclass, so text that is not
            // JSON lands here. Other exceptions from the deserializers are not caught and reach
            // the caller.
            e.printStackTrace()
            val oldMessageFields = tryToParseOldMessage(messageData)
            val eventType = oldMessageFields[KEY_EVENT_TYPE]
            // "5" gives 5; a missing value or "five" gives null, and then no zone is set.
            val zone = oldMessageFields[KEY_ZONE]?.toIntOrNull()

            val builder = PushMessage.PushMessageBuilder()
            builder.setPanel(oldMessageFields[KEY_PANEL])
            builder.setEventType(eventType)
            builder.setLocation(oldMessageFields[KEY_LOCATION])
            builder.setDescription(oldMessageFields[KEY_DESCRIPTION])
            // The profile is mapped only for a non-empty type; otherwise setEventProfile is not
            // called.
            if (!eventType.isNullOrEmpty()) {
                val profile = EventTypeToProfileMapper.mapToEventProfile(eventType)
                builder.setEventProfile(profile)
            }
            if (zone != null) {
                builder.setZone(zone)
            }
            // The fallback always returns a message, even when no line matched any key.
            return builder.build()
        }
    }

    /**
     * Splits on newlines, strips every ';' and '.', then splits each line on ':'. "Zone: 5;" gives
     * Zone -> "5". A line with no ':' is skipped. A later duplicate key overwrites an earlier one.
     */
    private fun tryToParseOldMessage(data: String): Map<String, String> {
        // dropLastWhile removes the empty strings left by trailing newlines. A '\r' before each
        // newline stays in the line, but the trims below remove it.
        val dataArray = data.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val result = HashMap<String, String>()
        for (line in dataArray) {
            // A colon inside the value splits it further, and only the part before the second
            // colon is kept: "Time: 10:30" gives Time -> "10".
            val rowArray = line.replace("(\\;|\\.)".toRegex(), "").split("\\:".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (rowArray.size < 2) continue
            val key = rowArray[0].trim { it <= ' ' }
            val value = rowArray[1].trim { it <= ' ' }
            result[key] = value
        }
        return result
    }

    private fun parseWith(deserializer: JsonDeserializer<PushMessage>, json: String): PushMessage {
        // A new Gson per call, so a deserializer built for one message is never reused for
        // another.
        val gson = GsonBuilder()
                .registerTypeAdapter(PushMessage::class.java, deserializer)
                .create()
        return gson.fromJson(json, PushMessage::class.java)
    }

    /**
     * An Event overrides the passed description, the description is used only when event is null,
     * and pmax_event_16 only when both are null.
     */
    fun getEventDescription(context: Context, description: String?, event: Event?): String {
        val defaultDescription = context.getString(R.string.pmax_event_16)
        var descr = description ?: defaultDescription

        if (event != null) {
            descr = context.getString(event.stringId)
        }


        return descr
    }

    /**
     * Gives an empty string, not null, when there is no event.
     */
    fun getNotificationDescription(context: Context, event: Event?): String {
        var descr = ""
        if (event != null) {
            descr = context.getString(event.stringId)
        }
        return descr
    }

    /**
     * With no event this defaults to EP_ALARM, while getNotificationProfile below defaults to
     * EP_NOTICE.
     */
    fun getEventProfile(event: Event?): EventProfile {
        return event?.profile ?: EventProfile.EP_ALARM
    }

    fun getNotificationProfile(event: Event?): EventProfile {
        return event?.profile ?: EventProfile.EP_NOTICE
    }
}
