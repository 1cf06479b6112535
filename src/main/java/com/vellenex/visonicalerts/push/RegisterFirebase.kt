/*
 * Receives Firebase Cloud Messaging pushes and stores each new registration token. For a push
 * whose data holds "message", onMessageReceived makes a context with the app's active locale,
 * parses the data with PushParser, copies the fields into an Intent's extras and hands that Bundle
 * to PushNotificationHandlerService.handleMessage on the same thread. A push with an empty data
 * map but a notification part is shown as it came, on the general channel. Both paths post through
 * notifyAndUpdateCounter and share its id counter.
 */
package com.vellenex.visonicalerts.push

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs
import com.vellenex.visonicalerts.utils.ApplicationLanguageSettings

class RegisterFirebase : FirebaseMessagingService() {

    /**
     * Used only for logging: the data map when it has entries, otherwise the notification part.
     */
    private fun getPushMessageString(remoteMessage: RemoteMessage): String {
        return if (remoteMessage.data.isEmpty()) {
            remoteMessage.notification.toString()
        } else {
            remoteMessage.data.toString()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, String.format("Received push message: %s", getPushMessageString(remoteMessage)))
        val data = remoteMessage.data
        val notification = remoteMessage.notification
        val notificationBody = notification?.body
        val messageData = data["message"]
        // A data map that has entries but no "message" is neither parsed nor shown, because the
        // fallback below needs an empty map.
        if (messageData != null) {
            val activeLocale = ApplicationLanguageSettings.Localization.getActiveLocale(applicationContext)
            // This context, not the service itself, is passed on, so strings read during parsing
            // and posting come from it.
            val context = ApplicationLanguageSettings.setLocale(this, activeLocale)

            Log.d("PushNotificationService", "received push:")
            Log.d("PushNotificationService", messageData)

            // Null here only for an empty "message" string, since a missing one was filtered out
            // above.
            val pushMessage: PushMessage? = PushParser.parse(context, data, notificationBody)


            Log.d(TAG, String.format("Push message: %s", pushMessage.toString()))

            pushMessage?.run {
                // The Intent names the handler class but is never started; it only gathers the
                // extras into a Bundle.
                val handlerIntent = Intent(applicationContext, PushNotificationHandlerService::class.java)
                // The profile goes in as a Serializable and is read back with a cast to
                // EventProfile.
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_SER_EVENT_PROFILE, eventProfile)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_EVENT_TYPE, eventType)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_INT_ZONE, zone)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_LOCATION, location)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_DESCRIPTION, description)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_PANEL, panel)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_PANEL_ALIAS, panelAlias)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_PARTITION, partition)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_DEVICE, device)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_USER, user)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_USER_EMAIL, userEmail)
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_PGM_STATE, pgmState)


                // Both detailed texts are built here with the locale context; the handler reads
                // only the first of them.
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_DETAILED_MESSAGE, PushMessageGenerator.makeDetailedMessage(context, this))
                handlerIntent.putExtra(PushNotificationHandlerService.ARG_STR_DETAILED_MESSAGE_ITEMS, PushMessageGenerator.makeDetailedMessageItems(context, this))
                // getExtras returns a copy of the extras, and after the puts above it is not null.
                val extras = handlerIntent.extras
                if (extras != null) {
                    Log.d("PushNotificationService", "startPushNotificationHandlerService")
                    PushNotificationHandlerService.handleMessage(context, extras)
                }
            }
        }
        //if no dataPayload then fallback to visual notification
        if (data.isEmpty() && notification != null)
        {
            // Reached only for a push with no data entries, so this never runs together with the
            // branch above.
            val notificationIntent = packageManager.getLaunchIntentForPackage("com.vellenex.neo")

            // The same request code and launch intent as in the handler, so both paths get
            // matching PendingIntents.
            var pendingIntent =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE)
            else
                PendingIntent.getActivity(this, 0, notificationIntent,
                        0)

            // The title and body are shown exactly as sent, with no local formatting.
            var mBuilder = NotificationCompat.Builder(this, "general")
                .setSmallIcon(R.drawable.ic_notifications_active_black_24dp)
                .setContentTitle(notification.title)
                .setContentText(notificationBody)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
            // Ids come from the same synchronized counter as parsed pushes, so the two paths do
            // not reuse each other's ids.
            PushNotificationHandlerService.notifyAndUpdateCounter(this, mBuilder)
        }
    }

    /**
     * Called when FCM issues a new registration token; the token is kept through ApplicationPrefs.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val preferences = ApplicationPrefs.getInstance(this)
        preferences.setGcmToken(token)
    }

    companion object {
        private const val TAG = "RegisterGCMService"
    }
}
