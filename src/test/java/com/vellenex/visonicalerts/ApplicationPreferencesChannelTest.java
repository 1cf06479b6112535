/*
 * Exercises the application_preferences method channel through AppHarness, which launches
 * MainActivity and sends each call as Dart would. Each test builds a fresh harness and prepares
 * Android state, such as notification channels, media info or a panel's preference file. It then
 * checks the decoded answers along with the preferences and intents the calls leave behind.
 * Channel lists, the push token and push settings come from what the app set up at start, while
 * PGM and push settings are keyed by host and panel serial.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.vellenex.visonicalerts.utils.PrefUtils;
import com.vellenex.visonicalerts.utils.PushNotificationPreferencesHelperKt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPreferencesChannelTest {

    /**
     * Takes element 0 of the reply array. That element is the result on success and the error code
     * on failure, so one assertion covers either case.
     */
    private static Object answer(AppHarness harness, String method, Object args) throws Exception {
        return ((JSONArray) harness.call("application_preferences", method, args)).get(0);
    }

    /**
     * Builds the host and serial arguments. HashMap accepts null values, which the last PGM
     * assertions rely on.
     */
    private static Map<String, Object> panel(String host, String serial) {
        Map<String, Object> args = new HashMap<>();
        args.put("host", host);
        args.put("serial", serial);
        return args;
    }

    @Test public void channelsAndTokenAreThoseOfTheAppStart() throws Exception {
        // The device's default notification sound, which the channels use.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Settings.System.DEFAULT_NOTIFICATION_URI.toString()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppHarness harness = new AppHarness();
        // Setting importance to none on the channel object the manager returns is what makes
        // general report enabled false below.
        harness.app.getSystemService(NotificationManager.class).getNotificationChannel("general")
                .setImportance(NotificationManager.IMPORTANCE_NONE);
        // A channel whose sound is not on the device is listed without a sound title.
        NotificationChannel custom = new NotificationChannel("custom", "Custom", NotificationManager.IMPORTANCE_HIGH);
        custom.setSound(Uri.parse("content://media/external/audio/media/99"), null);
        harness.app.getSystemService(NotificationManager.class).createNotificationChannel(custom);

        // Each list entry is itself a JSON string. It is parsed into "name vibration enabled
        // hasSound" and keyed by id in a TreeMap, so the lookups don't depend on list order.
        JSONArray list = (JSONArray) answer(harness, "getNotificationChannels", null);
        Map<String, String> channels = new TreeMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject channel = new JSONObject(list.getString(i));
            channels.put(channel.getString("id"), channel.getString("name") + " " + channel.getBoolean("vibration") + " "
                    + channel.getBoolean("enabled") + " " + !channel.getString("sound").isEmpty());
        }
        // The count of fifteen includes the custom channel just created.
        assertEquals(15, channels.size());
        assertEquals("Custom false true false", channels.get("custom"));
        assertEquals("Alarms true true true", channels.get("alarms"));
        assertEquals("Duress events false true true", channels.get("duress"));
        assertEquals("General notifications false false true", channels.get("general"));

        assertEquals(true, answer(harness, "isNotificationChannelsAvailable", null));
        assertEquals(true, answer(harness, "isNotificationChannelEnabled", Collections.singletonMap("id", "alarms")));
        assertEquals(false, answer(harness, "isNotificationChannelEnabled", Collections.singletonMap("id", "general")));
        // An id with no channel answers false rather than an error.
        assertEquals(false, answer(harness, "isNotificationChannelEnabled", Collections.singletonMap("id", "missing")));

        // Opening settings answers true and starts the platform's per-channel notification
        // settings screen for the app package com.vellenex.neo and the given channel id.
        assertEquals(true, answer(harness, "openChannelSettings", Collections.singletonMap("id", "alarms")));
        Intent settings = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS + " com.vellenex.neo alarms", settings.getAction() + " "
                + settings.getStringExtra(Settings.EXTRA_APP_PACKAGE) + " " + settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // The token must equal what Firebase Messaging itself gives in this test environment.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), answer(harness, "getPushNotificationToken", null));

        JSONArray settingItems = new JSONObject((String) answer(harness, "getPushNotificationsSettings", null))
                .getJSONArray("pushNotificationSetting");
        assertEquals(15, settingItems.length());
    }

    @Test public void pgmSettingsOfAPanel() throws Exception {
        AppHarness harness = new AppHarness();
        // The preferences file is the one for host panel.example, serial Panel-1 and an empty
        // suffix, matching the arguments sent below.
        SharedPreferences prefs = PrefUtils.INSTANCE.getPreferences(harness.app, "panel.example", "Panel-1", "");
        // Output 4 has an icon code the app does not know.
        prefs.edit().putString("3_comment", "Garden gate").putInt("3_icon", 33333).putInt("4_icon", 12)
                .putString("4_comment", "Lamp").putString("pgm_count", "2").commit();

        JSONObject pgm = new JSONObject((String) answer(harness, "getPGMSettingsForPanel", panel("panel.example", "Panel-1")));
        // Only output 3 gets a type: its icon code 33333 comes back as gate, while 12 is left out.
        // Descriptions still list both outputs.
        assertEquals("{\"3\":\"gate\"}", pgm.getJSONObject("types").toString());
        JSONObject descriptions = pgm.getJSONObject("descriptions");
        assertEquals("2 Garden gate Lamp", descriptions.length() + " " + descriptions.get("3") + " " + descriptions.get("4"));
        // Clearing answers a JSON null result. The get then gives an empty object, and the file
        // keeps only pgm_count, so clearing removes the per-output comment and icon keys but not
        // the count.
        assertEquals(JSONObject.NULL, answer(harness, "clearPGMSettingsForPanel", panel("panel.example", "Panel-1")));
        assertEquals("{}", answer(harness, "getPGMSettingsForPanel", panel("panel.example", "Panel-1")));
        assertEquals(Collections.singletonMap("pgm_count", "2"), prefs.getAll());

        // A null serial or an empty host is refused with the WRONG_ARGUMENT error code.
        assertEquals("WRONG_ARGUMENT", answer(harness, "getPGMSettingsForPanel", panel("panel.example", null)));
        assertEquals("WRONG_ARGUMENT", answer(harness, "clearPGMSettingsForPanel", panel("", "Panel-1")));
    }

    @Test public void pushSettingsOfAPanelTakeNullsAndEveryServerOption() throws Exception {
        AppHarness harness = new AppHarness();
        // A null visual type is stored as 1, the server's 0 plus one.
        PushNotificationPreferencesHelperKt.savePushNotificationsSettingItemToSharedPreferences(harness.app, "h", "P1", "alerts", "visualType", null);
        assertEquals("1", PrefUtils.INSTANCE.getPreferences(harness.app, "h", "P1", "alerts")
                .getString(harness.app.getString(R.string.visual_alert_type_preference), null));

        // Options 130 have bits 128 and 2 set. The stored switches come out as home device trouble
        // "1", alarms "1" and alerts "0", each in its own preferences file.
        PushNotificationPreferencesHelperKt.savePushNotificationsSettingByRemotePushOptions(harness.app, "h", "P1", 128 | 2);
        assertEquals("1 1 0", PrefUtils.INSTANCE.getPreferences(harness.app, "h", "P1", "home_device_trouble").getString("home_device_trouble", null)
                + " " + PrefUtils.INSTANCE.getPreferences(harness.app, "h", "P1", "alarms").getString("alarms", null)
                + " " + PrefUtils.INSTANCE.getPreferences(harness.app, "h", "P1", "alerts").getString("alerts", null));
    }
}
