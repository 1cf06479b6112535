/*
 * Turns compact JSON into push payloads and hands them to onMessageReceived of a freshly created
 * RegisterFirebase service. It then reads every active notification back, sorted by id, and
 * renders each as one line with describe(). In these tests the notification ids rise by one per
 * post from 1, so posted[i] is the (i+1)-th posted notification. For versions 6 and 7 the panel
 * comes from the top level, and for 4, 5 and none from the message args. Other tests cover
 * fallbacks, old text messages, home-device notices, silent online/offline events and the token
 * sent over application_preferences.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.vellenex.visonicalerts.push.RegisterFirebase;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages handed to the messaging service as the push service does, read back as posted notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final AppHarness harness = new AppHarness();

    /** Delivers DATA (JSON with ' for ", its values sent as text) and an optional notification; gives what was posted, by id. */
    private StatusBarNotification[] push(String data, String title, String body) throws Exception {
        // Swapping ' for " keeps test strings free of escapes, so DATA cannot itself contain an
        // apostrophe.
        JSONObject json = new JSONObject(data.replace('\'', '"'));
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value is sent as text: 'version':'7' stays "7", and the nested message object
            // becomes its JSON string.
            map.put(key, json.get(key).toString());
        }
        // A new service is built for each push, but notifications pile up in the notification
        // manager across pushes within a test.
        Robolectric.buildService(RegisterFirebase.class).create().get()
                .onMessageReceived(new RemoteMessage(map, title == null ? null : new RemoteMessage.Notification(title, body)));
        StatusBarNotification[] posted = ((NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        // Sorting by id puts the array in posting order, since ids rise with each post.
        Arrays.sort(posted, Comparator.comparingInt(StatusBarNotification::getId));
        return posted;
    }

    private StatusBarNotification last(String data) throws Exception {
        StatusBarNotification[] posted = push(data, null, null);
        // Throws ArrayIndexOutOfBoundsException if nothing was posted.
        return posted[posted.length - 1];
    }

    /** "id [channel] title | text | detailed message". */
    private static String describe(StatusBarNotification posted) {
        Notification n = posted.getNotification();
        // Missing extras print as "null", as for the big text of a notification-only push.
        return posted.getId() + " [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    /**
     * An empty description is replaced by "Event 500", and this layout shows the device rather
     * than the zone.
     */
    @Test public void neoEventOfVersionSevenPostsOnItsProfileChannelTitledWithTheAlias() throws Exception {
        // The model names a Neo panel though the serial's length is a PowerMaster's: the Neo table and layout.
        assertEquals("1 [alarms] Panel Home | Event 500 | Event_type: BURGLER;\nDevice: Front door;\nDescription: Event 500.",
                describe(last("{'version':'7','panel_serial':'123456','panel_model':'HS2064','panel_alias':'Home','panel_manufacturer':'DSC',"
                        + "'message':{'type':'event','subtype':500,'args':{'event_type':'BURGLER','zone':3,'device':'Front door','description':''}}}")));
    }

    @Test public void dualPathEventOfVersionSixUsesTheDualPathTableAndShowsTheZone() throws Exception {
        // 1000 is an alarm for dual-path panels, an offline event for the others; no alias: the serial.
        assertEquals("1 [alarms] Panel 12345678 | Event 1000 | Event_type: BURGLER;\nZone: 2;\nDescription: Event 1000.",
                describe(last("{'version':'6','panel_serial':'12345678','panel_alias':'','message':{'type':'event','subtype':1000,"
                        + "'args':{'event_type':'BURGLER','zone':2,'location':'Hall'}}}")));
    }

    @Test public void versionsFourFiveAndNoneReadThePanelFromArgsWithIdsRising() throws Exception {
        push("{'version':'5','message':{'type':'event','subtype':1,'args':{'panel':'123456','event_type':'BURGLER','zone':5,'location':'Kitchen'}}}", null, null);
        push("{'version':'4','message':{'type':'event','subtype':41,'args':{'panel':'123456','event_type':'ARM','partition':'1','user':'Anna'}}}", null, null);
        StatusBarNotification[] posted = push("{'message':{'type':'event','subtype':19,'args':{'panel':'123456','event_type':'BURGLER','location':'Kitchen'}}}", null, null);
        // Zone 5 was sent but only the location is shown. Event 41 lists partition and user with
        // no Event_type line, and event 19 goes to the restore channel.
        assertEquals("1 [alarms] Panel 123456 | Event 1 | Event_type: BURGLER;\nLocation: Kitchen;\nDescription: Event 1.", describe(posted[0]));
        assertEquals("2 [security_open_close] Panel 123456 | Event 41 | Partition: 1;\nUser: Anna;\nDescription: Event 41.", describe(posted[1]));
        assertEquals("3 [restore] Panel 123456 | Event 19 | Location: Kitchen;\nDescription: Event 19.", describe(posted[2]));
        // Each notification's tap opens the app, not only the first one tapped.
        posted[0].getNotification().contentIntent.send();
        // A cancelled PendingIntent would make send() throw CanceledException and fail the test.
        posted[1].getNotification().contentIntent.send();
    }

    @Test public void oldTextMessageIsReadAsKeyValueLines() throws Exception {
        // The Zone line is dropped, the trailing "." after Kitchen is removed, and the Description
        // value becomes both the text and the description.
        assertEquals("1 [alarms] Panel 123456 | Burglary | Event_type: Alarm;\nLocation: Kitchen;\nDescription: Burglary.",
                describe(last("{'message':'Panel: 123456\\nEvent type: Alarm\\nZone: 5;\\nLocation: Kitchen.\\nDescription: Burglary'}")));
        // A line without ':' is passed over; without an event type the message goes to "general".
        assertEquals("2 [general] Panel 123456 | Burglary | .",
                describe(last("{'message':'Panel: 123456\\nAlarm!\\nDescription: Burglary'}")));
    }

    @Test public void homeDeviceNotificationShowsItsStateAndIdWithTheNotificationBody() throws Exception {
        StatusBarNotification[] posted = push("{'version':'7','panel_serial':'12345678','panel_alias':'Home','message':{'type':'notification','subtype':1,"
                + "'args':{'id':4,'zone':9,'location':'Garage light','type':'pgm','values':[{'type':'bool','data':true}]}}}", "Home device", "Garage light is on");
        // The state comes from the bool value true, "Zone" shows args id 4 rather than zone 9, the
        // title is the panel alias rather than the push title, and the push body becomes the text.
        assertEquals("1 [home_device_on_off] Panel Home | Garage light is on | State: On;\nZone: 4;\nDescription: Garage light is on.", describe(posted[0]));
    }

    @Test public void unknownIdsAndMissingPanelsFallBack() throws Exception {
        // An unknown event is an alarm described as event 16; an unknown panel gets the PowerMaster layout.
        push("{'version':'5','message':{'type':'event','subtype':4242,'args':{'event_type':'BURGLER','location':'Hall'}}}", null, null);
        // An unknown notification is a notice.
        StatusBarNotification[] posted = push("{'version':'7','message':{'type':'notification','subtype':9,'args':{'zone':2,'location':'Hall'}}}", "Notice", "Check the panel");
        // A version-5 event without a panel in args shows "N/A", and a version-7 push without
        // panel_serial shows "NO PANEL DATA", replacing the push title.
        assertEquals("1 [alarms] Panel N/A | Event 16 | Event_type: BURGLER;\nLocation: Hall;\nDescription: Event 16.", describe(posted[0]));
        assertEquals("2 [notice] Panel NO PANEL DATA | Check the panel | Description: Check the panel.", describe(posted[1]));
    }

    @Test public void notificationOnlyPushPostsOnGeneralAndOnlineOfflineEventsPostNothing() throws Exception {
        push("{'version':'7','panel_serial':'123456','message':{'type':'event','subtype':999,'args':{'event_type':'ONLINE'}}}", null, null);
        push("{'version':'6','panel_serial':'123456','message':{'type':'event','subtype':998,'args':{'event_type':'OFFLINE'}}}", null, null);
        StatusBarNotification[] posted = push("{}", "Hello", "Maintenance tonight");
        // The ONLINE and OFFLINE events posted nothing, so the notification-only push is the only
        // one and gets id 1. It keeps its own title, and its big text is null.
        assertEquals(1, posted.length);
        assertEquals("1 [general] Hello | Maintenance tonight | null", describe(posted[0]));
    }

    @Test public void tokenOfTheInstallAndThenTheNewTokenGoToDart() throws Exception {
        // Before any new token arrives, the channel answers with the token FirebaseMessaging
        // itself reports.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                ((JSONArray) harness.call("application_preferences", "getPushNotificationToken", null)).getString(0));
        Robolectric.buildService(RegisterFirebase.class).create().get().onNewToken("new-token");
        // onNewToken replaces the reported token.
        assertEquals("new-token", ((JSONArray) harness.call("application_preferences", "getPushNotificationToken", null)).getString(0));
    }
}
