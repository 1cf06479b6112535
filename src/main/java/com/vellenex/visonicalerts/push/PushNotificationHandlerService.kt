/*
 * Turns a Bundle of parsed push fields into a posted system notification. handleMessage passes the
 * bundle to checkAndFireVisualNotification, which skips the ONLINE and OFFLINE event types, picks
 * a channel from the event profile through an EnumMap filled in init, and builds a notification
 * whose tap opens the launch activity of a fixed package name. notifyAndUpdateCounter posts it
 * under an id kept in the default shared preferences, so each post gets a new id and does not
 * replace an earlier notification. The only shared state is that map, which is not changed after
 * init, and the preference counter.
 */
package com.vellenex.visonicalerts.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import java.util.EnumMap

object PushNotificationHandlerService {
    /**
     * Bundle keys written by RegisterFirebase and read back below; ARG_INT_ZONE is read with
     * getInt, the ARG_STR_ keys with getString, and ARG_SER_EVENT_PROFILE is cast to EventProfile.
     */
    const val ARG_SER_EVENT_PROFILE = "event_profile"
    const val ARG_STR_EVENT_TYPE = "event_type"
    const val ARG_INT_ZONE = "zone"
    const val ARG_STR_LOCATION = "location"
    const val ARG_STR_DESCRIPTION = "description"
    const val ARG_STR_PANEL = "panel"
    const val ARG_STR_PANEL_ALIAS = "alias"
    const val ARG_STR_PARTITION = "partition"
    const val ARG_STR_DEVICE = "device"
    const val ARG_STR_USER = "user"
    const val ARG_STR_USER_EMAIL = "user_email"
    const val ARG_STR_PGM_STATE = "pgm_state"
    const val ARG_STR_DETAILED_MESSAGE = "detailed_message"
    const val ARG_STR_DETAILED_MESSAGE_ITEMS = "detailed_message_items"
    /**
     * Notification channel ids; on Android 8 and later a notification only shows if a channel with
     * its id exists.
     */
    private const val OFFLINE = "offline"
    private const val ONLINE = "online"
    private const val ALERTS = "alerts"
    private const val ALARMS = "alarms"
    private const val RESTORE = "restore"
    private const val SECURITY_OPEN_CLOSE = "security_open_close"
    private const val DURESS = "duress"
    private const val CAMERA_BEING_VIEW = "camera_being_view"
    private const val CAMERA_TROUBLE = "camera_trouble"
    private const val HOME_DEVICE_ON_OFF = "home_device_on_off"
    private const val HOME_DEVICE_TROUBLE = "home_device_trouble"
    private const val NOTICE = "notice"

    private const val ALARMS_SOUND = "alarm_notification_sound_enabled"

    /**
     * Preference key of the last id handed out; it reads as 0 when never written, so the first
     * notification gets id 1.
     */
    private const val NOTIFICATION_ID = "notification_id"
    private const val CATEGORY_KEY = "pref_key_storage_settings"

    /**
     * Declared before the init block, so the map already exists when init fills it. A profile
     * missing from it, or a null profile, yields null here and falls back to the general channel.
     */
    private val eventProfileToChannelIdMap = EnumMap<EventProfile, String>(EventProfile::class.java)

    /**
     * Runs on the caller's thread; nothing is started in the background.
     */
    fun handleMessage(context: Context, args: Bundle) {
        checkAndFireVisualNotification(context, args)


    }

    /**
     * Runs once, on first access to the object, so the map is complete before any handleMessage
     * call reads it.
     */
    init {
        eventProfileToChannelIdMap[EventProfile.EP_ALARM] = ALARMS
        eventProfileToChannelIdMap[EventProfile.EP_ALERT] = ALERTS
        eventProfileToChannelIdMap[EventProfile.EP_RESTORE] = RESTORE
        eventProfileToChannelIdMap[EventProfile.EP_OPEN_CLOSE] = SECURITY_OPEN_CLOSE
        eventProfileToChannelIdMap[EventProfile.EP_CAMERA_VIEWED] = CAMERA_BEING_VIEW
        eventProfileToChannelIdMap[EventProfile.EP_CAMERA_TROUBLE] = CAMERA_TROUBLE
        eventProfileToChannelIdMap[EventProfile.EP_HOME_DEVICES_ON_OFF] = HOME_DEVICE_ON_OFF
        eventProfileToChannelIdMap[EventProfile.EP_HOME_DEVICES_TROUBLE] = HOME_DEVICE_TROUBLE
        eventProfileToChannelIdMap[EventProfile.EP_NOTICE] = NOTICE
        eventProfileToChannelIdMap[EventProfile.EP_ONLINE] = ONLINE
        eventProfileToChannelIdMap[EventProfile.EP_OFFLINE] = OFFLINE
        eventProfileToChannelIdMap[EventProfile.EP_DURESS] = DURESS
    }

    private fun checkAndFireVisualNotification(context: Context, args: Bundle)
    {
        // An old text message may come without an event type; it is then posted like any other.
        val type = args.getString(ARG_STR_EVENT_TYPE)
        // The comparison ignores case, so "online" or "Offline" are skipped as well; any other
        // type is posted.
        if(!type.equals("ONLINE", true) && !type.equals("OFFLINE", true))
        {
            // A message without an event type has no profile either, and goes to "general".
            val eventProfile = args.get(ARG_SER_EVENT_PROFILE) as EventProfile?
            var zone = args.getInt(ARG_INT_ZONE)
            var location = args.getString(ARG_STR_LOCATION)
            val description = args.getString(ARG_STR_DESCRIPTION)
            val panel = args.getString(ARG_STR_PANEL)
            val alias = args.getString(ARG_STR_PANEL_ALIAS)
            val partition = args.getString(ARG_STR_PARTITION)
            val deviceID = args.getString(ARG_STR_DEVICE)
            val user = args.getString(ARG_STR_USER)
            val userEmail = args.getString(ARG_STR_USER_EMAIL)
            val pgmState = args.getString(ARG_STR_PGM_STATE)

            // Shown in the expanded view through BigTextStyle, while the collapsed view shows the
            // description.
            val detailedMessage = args.getString(ARG_STR_DETAILED_MESSAGE)

            // EnumMap.get returns null for a null key rather than throwing, so a missing profile
            // also ends up on "general". For example EP_ALARM gives "alarms" and no profile gives
            // "general".
            val channelId = eventProfileToChannelIdMap[eventProfile] ?: "general"
            val notificationIntent = context.packageManager.getLaunchIntentForPackage("com.vellenex.neo")

            // FLAG_IMMUTABLE exists from API 23 (M) on, so older releases pass no flags.
            var pendingIntent =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                // Request code 0 means every notification shares one PendingIntent, which each
                // tap may use.
                PendingIntent.getActivity(context, 0, notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE)
            else
                    PendingIntent.getActivity(context, 0, notificationIntent,
                            0)


            // The title uses the alias unless it is null or empty, and otherwise the panel; alias
            // "" with panel "123" formats "123" through format_panel. Auto-cancel removes the
            // notification when it is tapped, and DEFAULT_ALL asks for the default sound,
            // vibration and lights.
            var mBuilder = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notifications_active_black_24dp)
                    .setContentTitle(context.getString(R.string.format_panel, if (alias.isNullOrEmpty()) panel else alias))
                    .setContentText(description)
                    .setStyle( NotificationCompat.BigTextStyle()
                            .bigText(detailedMessage))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
            // 0xFF4F4FBF is a Long literal above Int.MAX_VALUE; toInt() keeps the same 32 bits as
            // a negative Int, which is how ARGB colours are stored.
            mBuilder.color = 0xFF4F4FBF.toInt()
            notifyAndUpdateCounter(context, mBuilder)
        }
    }


    /**
     * Synchronized on the object, so two callers cannot read the same stored id and post under it
     * twice; RegisterFirebase calls this directly too.
     */
    @Synchronized
    fun notifyAndUpdateCounter(context: Context, mBuilder: NotificationCompat.Builder) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // There is no upper bound; after Int.MAX_VALUE the increment wraps to a negative id.
        val id = prefs.getInt(NOTIFICATION_ID, 0) + 1

        notificationManager.notify(id, mBuilder.build())

        // apply() writes to disk later, but it updates the in-memory preferences at once, so the
        // next synchronized call already reads this id.
        prefs.edit().putInt(NOTIFICATION_ID, id).apply()
    }
}
