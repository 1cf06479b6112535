/*
 * Turns geofence transition broadcasts into local notifications: entering a zone reminds the user
 * to disarm a panel, and leaving one reminds them to arm it. onReceive parses the event, logs and
 * drops events that carry an error, and hands enter and exit transitions to helpers. For each
 * triggering geofence, the helper takes a panel id from the request id and posts one notification
 * through fireGeofenceNotification. Notification ids come from the top-level notificationCounter,
 * which every receiver instance in the process shares. Tapping a notification opens MainActivity
 * with that panel id.
 */
package com.vellenex.visonicalerts

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

/**
 * Incremented once per triggering geofence, so each notification gets its own id and does not
 * replace an earlier one. It starts again at 1 whenever the process is recreated, so ids can
 * repeat across restarts.
 */
var notificationCounter = 1

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    val TAG = "GeofenceBReceiver"

    override fun onReceive(context: Context?, intent: Intent) {
        Log.d(TAG, "received geofencing event: $intent")

        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        Log.d(TAG, "received geofencing event: $geofencingEvent")

        // A null event fails the `== true` test and is not treated as an error. Its transition is
        // then null, and the when below matches nothing.
        if (geofencingEvent?.hasError() == true) {
            val errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode)
            Log.e(TAG, errorMessage)
            return
        }

        val geofenceTransition = geofencingEvent?.geofenceTransition

        // Only ENTER and EXIT post notifications. Any other value, including null, ends the call
        // silently.
        when (geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> transitionEnter(
                context,
                geofencingEvent.triggeringGeofences
            )
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                transitionExit(context, geofencingEvent.triggeringGeofences)
            }
        }
    }

    private fun transitionEnter(context: Context?, triggeringGeofences: List<Geofence>?) {
        Log.d(TAG, "transitionEnter")

        // With a null context or a null geofence list, nothing is posted. Otherwise one
        // notification goes out per geofence, so two zones crossed at once give two notifications.
        if (context != null && triggeringGeofences != null) {
            triggeringGeofences.forEach {
                // The panel id is passed into the reminder title and also travels in the tap
                // intent.
                val panelId = parsePanelId(it.requestId)

                fireGeofenceNotification(context,
                    notificationCounter++,
                    panelId,
                    context.getString(R.string.reminder_to_disarm, panelId),
                    context.getString(R.string.you_entered_boundary))
            }
        }
    }

    private fun transitionExit(context: Context?, triggeringGeofences: List<Geofence>?) {
        Log.d(TAG, "transitionExit")

        if (context != null && triggeringGeofences != null) {
            triggeringGeofences.forEach {
                val panelId = parsePanelId(it.requestId)

                fireGeofenceNotification(context,
                    notificationCounter++,
                    panelId,
                    context.getString(R.string.reminder_to_arm, panelId),
                    context.getString(R.string.you_left_boundary))
            }
        }
    }

    /**
     * Keeps the text after the last comma, so "a,b,c" gives "c". An id with no comma is returned
     * whole, and an empty id gives an empty panel id.
     */
    private fun parsePanelId(geoZoneId: String): String {
        return geoZoneId.split(",").last()
    }

    private fun fireGeofenceNotification(context: Context,
                                         notificationId: Int,
                                         panelId: String,
                                         titleText: String,
                                         contentText: String) {
        Log.d(TAG, "fireGeofenceNotification")
        val notificationAction = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_GEOFENCE_NOTIFICATION
            putExtra("panel_id", panelId)
        }

        // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps its identity but takes
        // the new extras. FLAG_IMMUTABLE exists only from API 23, so it is added only there.
        var pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingFlags = pendingFlags or PendingIntent.FLAG_IMMUTABLE
        }

        // The request code is derived from the panel id. All notifications for one panel therefore
        // share one PendingIntent, while different panel ids normally get separate ones.
        val notificationIntent = PendingIntent.getActivity(context,
            panelId.hashCode(),
            notificationAction,
            pendingFlags)

        // Posted on channel id "geofence". On API 26 and later, the notification shows only if a
        // channel with that id exists. BigTextStyle shows the full content text when expanded, and
        // auto-cancel removes the notification once it is tapped.
        val builder = NotificationCompat.Builder(context, "geofence")
            .setSmallIcon(R.drawable.ic_notifications_white_50dp)
            .setContentTitle(titleText)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(contentText))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(notificationIntent)
            .setAutoCancel(true)

        // If notify throws SecurityException, the exception is logged and the notification is
        // skipped instead of crashing the receiver.
        with(NotificationManagerCompat.from(context)) {
            try {
                notify(notificationId, builder.build())
            } catch (e: SecurityException) {
                Log.e(TAG, "Can't show notification", e)
            }
        }
    }
}
