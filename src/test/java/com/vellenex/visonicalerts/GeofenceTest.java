/*
 * Drives the "geofence" channel of the app harness under Robolectric. Location fixes are fed to
 * the shadowed location manager, and the tests read back channel replies and the notifications the
 * app posts. JUnit makes a new instance for each test, so every test starts with a fresh harness
 * and location manager. fix() idles the harness after each simulated location, so whatever the app
 * does in response has run before the next assertion. Replies are JSON arrays whose first element
 * is the answer or an error code.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import com.vellenex.visonicalerts.utils.GpsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private final AppHarness harness = new AppHarness();
    /**
     * Taken from the harness's own application, so simulated fixes reach the same location service
     * the app code reads.
     */
    private final LocationManager locationManager = (LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Pairs alternating arguments into a map: args("geoZoneId", "7", "radius", 100) gives
     * {geoZoneId=7, radius=100}, and args() gives an empty map. A non-String key throws
     * ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    /**
     * Stamps the fix with the current wall-clock and elapsed-realtime times.
     */
    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        harness.idle();
    }

    private Object add(String geoZoneId) {
        // The radius is always 100 here, which is why point() results from add() end in " 100".
        return harness.call("geofence", "addGeofence", args("geoZoneId", geoZoneId, "radius", 100));
    }

    /** addGeofence for panel 7, whose answer may come later: it lands in the returned array. */
    private String[] addLater() {
        // A one-element array lets the callback lambda store the reply, because the lambda can
        // only capture an effectively final local; it stays null until the app answers.
        String[] reply = {null};
        // Dispatches through the Dart dispatcher with its own callback, so an answer that comes
        // after this method returns still lands in reply.
        harness.dart.dispatchFromDart("geofence", "{\"method\":\"addGeofence\",\"args\":{\"geoZoneId\":\"7\",\"radius\":100}}",
                text -> reply[0] = text);
        harness.idle();
        return reply;
    }

    /**
     * Reads the first element of the reply array as an object and formats it with doubles and an
     * int, for example "52.0 4.0 100".
     */
    private static String point(Object reply) throws Exception {
        JSONObject answer = ((JSONArray) reply).getJSONObject(0);
        return answer.getDouble("latitude") + " " + answer.getDouble("longitude") + " " + answer.getInt("radius");
    }

    private List<Notification> reminders() {
        List<Notification> reminders = new ArrayList<>();
        for (StatusBarNotification posted : ((NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            reminders.add(posted.getNotification());
        }
        return reminders;
    }

    @Test public void channelAddsChangesAndRemovesTheGeofence() throws Exception {
        // The first fix at 52.0, 4.0 becomes the centre of the new geofence, and changeGeofence
        // then moves it and shrinks it to 50 m.
        assertEquals(true, ((JSONArray) harness.call("geofence", "isGeofencingEnabled", null)).get(0));
        fix(52.0, 4.0);
        assertEquals("52.0 4.0 100", point(add("home,7")));
        assertEquals("52.1 4.1 50", point(harness.call("geofence", "changeGeofence",
                args("geoZoneId", "home,7", "latitude", 52.1, "longitude", 4.1, "radius", 50))));
        // Moving from 52.0, 4.0, about 13 km away, onto the new centre crosses into the changed
        // fence and posts one reminder.
        fix(52.1, 4.1);
        assertEquals(1, reminders().size());
        assertEquals(true, ((JSONArray) harness.call("geofence", "removeGeofence", args("geoZoneId", "home,7"))).get(0));
        // After removal, leaving the centre again posts nothing, so the count stays at 1.
        fix(52.0, 4.0);
        assertEquals(1, reminders().size());
    }

    @Test public void crossingTheGeofencePostsRemindersWhoseTapSendsThePanelToDart() throws Exception {
        fix(52.0, 4.0);
        add("home,7");
        // 52.1, 4.0 is about 11 km north of the centre, outside the 100 m fence. 52.0, 4.0005 is
        // about 34 m east of it (0.0005° × roughly 68.5 km per degree at this latitude), back
        // inside. The two crossings give one arm reminder and one disarm reminder.
        fix(52.1, 4.0);
        fix(52.0, 4.0005);
        List<Notification> reminders = reminders();
        assertEquals(2, reminders.size());
        for (Notification reminder : reminders) {
            assertEquals("geofence", reminder.getChannelId());
        }
        List<String> titles = new ArrayList<>();
        for (Notification reminder : reminders) {
            titles.add(reminder.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.toString(), titles.contains("Reminder to arm panel 7") && titles.contains("Reminder to disarm panel 7"));
        // Posting reminders sends nothing to Dart; only a tap does.
        assertEquals(0, harness.toDart.size());

        reminders.get(0).contentIntent.send();
        Intent opened = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_OPEN_GEOFENCE_NOTIFICATION, opened.getAction());
        // Delivers the tapped intent the way a stopped activity would receive it: stop, then
        // newIntent, then restart.
        harness.controller.pause().stop().newIntent(opened).restart().resume().postResume();
        harness.idle();
        // Only the panel part of "home,7" goes to Dart.
        assertEquals("[geofence {\"args\":\"7\",\"method\":\"prepareGeofencePanel\"}]", harness.toDart.toString());

        // Back from the background the panel is not prepared again; a reminder tapped while the UI shows is.
        harness.controller.pause().stop().restart().resume().postResume();
        // A plain stop and restart carries no new intent, so no second prepareGeofencePanel is
        // sent.
        assertEquals(1, harness.toDart.size());
        reminders.get(1).contentIntent.send();
        // This time the activity is only paused, not stopped, when the intent arrives, as when the
        // UI is showing.
        harness.controller.pause().newIntent(shadowOf(harness.app).getNextStartedActivity()).resume().postResume();
        assertEquals(2, harness.toDart.size());
    }

    @Test public void withoutALastLocationTheNextFixAnswers() throws Exception {
        String[] reply = addLater();
        assertEquals(null, reply[0]);
        fix(52.0, 4.0);
        // Here the values come back as serialized JSON text (52, not 52.0), unlike point(), which
        // reads them as doubles.
        assertEquals("[{\"latitude\":52,\"longitude\":4,\"radius\":100}]", reply[0]);
    }

    @Test public void withGpsOffTheSettingsResultResumesOrFails() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(false, ((JSONArray) harness.call("geofence", "isGPSOn", null)).get(0));
        Activity activity = harness.controller.get();

        String[] reply = addLater();
        // With GPS off, the add asks the activity to resolve the location settings with request
        // code GPS_REQUEST.
        assertEquals(GpsUtils.GPS_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(GpsUtils.GPS_REQUEST, Activity.RESULT_CANCELED, null);
        // A cancelled settings result answers the pending add with the error code and two nulls.
        assertEquals("[\"ON_GPS_ERROR\",null,null]", reply[0]);

        reply = addLater();
        // The provider is turned on before the OK result arrives. Even so, the OK alone does not
        // answer: the reply waits for the next fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).callOnActivityResult(GpsUtils.GPS_REQUEST, Activity.RESULT_OK, null);
        harness.idle();
        assertEquals(null, reply[0]);
        fix(52.0, 4.0);
        assertEquals("[{\"latitude\":52,\"longitude\":4,\"radius\":100}]", reply[0]);
    }

    @Test public void missingArgumentsAreRefused() throws Exception {
        // Each call lacks something the others supply: add has no radius, change has no latitude
        // or longitude, and remove has no geoZoneId.
        assertEquals("WRONG_ARGUMENT", ((JSONArray) harness.call("geofence", "addGeofence", args("geoZoneId", "7"))).get(0));
        assertEquals("WRONG_ARGUMENT", ((JSONArray) harness.call("geofence", "changeGeofence", args("geoZoneId", "7", "radius", 5))).get(0));
        assertEquals("WRONG_ARGUMENT", ((JSONArray) harness.call("geofence", "removeGeofence", args())).get(0));
    }
}
