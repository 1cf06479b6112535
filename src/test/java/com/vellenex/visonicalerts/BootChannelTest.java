/*
 * Sends typed messages over the boot JSON message channel and checks the replies for restore info,
 * the app locale and foreground waiting. It also checks the preference and the activity restart
 * that a locale change causes. Message types carry a fixed prefix and an optional locale; some
 * types get a reply and others get none.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootChannelTest {

    /**
     * Builds the message map, adding locale only when one is given, and returns the decoded reply
     * or NO_REPLY.
     */
    private static Object boot(AppHarness harness, String type, String locale) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", "com.vellenex.user_app." + type);
        if (locale != null) {
            message.put("locale", locale);
        }
        return harness.message("boot", message);
    }

    /**
     * Reads the current locale back as "locale isSystemDefaultLocaleUsed", so one string assertion
     * checks both values.
     */
    private static String locale(AppHarness harness) throws Exception {
        JSONObject reply = (JSONObject) boot(harness, "LOAD_APP_LOCALE", null);
        return reply.getString("locale") + " " + reply.getBoolean("isSystemDefaultLocaleUsed");
    }

    @Test public void restoreInfoThenLocaleChangeWithRestart() throws Exception {
        // What an earlier install stored at login; the preferences are read once per process.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_PREF", Context.MODE_PRIVATE).edit()
                .putString("EMAIL_PREF", "user@example.com").putString("USER_TOKEN_PREF", "tok")
                .putString("HOST_ADDRESS_PREF", "panel.example").putFloat("VERSION_PREF", 7f).commit();
        AppHarness harness = new AppHarness();

        JSONObject info = (JSONObject) boot(harness, "LOAD_RESTORE_INFO", null);
        // The float version 7 reads back as the double 7.0.
        assertEquals("user@example.com tok panel.example 7.0", info.getString("email") + " " + info.getString("user_token")
                + " " + info.getString("host") + " " + info.getDouble("version"));
        assertEquals("en_US true", locale(harness));

        // Setting the locale gets no reply, and fr_FR is stored as the word french under
        // localization_language.
        assertEquals(AppHarness.NO_REPLY, boot(harness, "SET_APP_LOCALE", "fr_FR"));
        assertEquals("french", PreferenceManager.getDefaultSharedPreferences(harness.app).getString("localization_language", null));
        // The restart: the launcher activity on top, then this activity finished and started again.
        Intent again = shadowOf(harness.app).getNextStartedActivity();
        // getNextStartedActivity hands back the most recently started intent first. The restart
        // intent therefore comes out before the launcher intent that was started ahead of it.
        Intent launcher = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN + " " + Intent.FLAG_ACTIVITY_CLEAR_TOP, launcher.getAction() + " "
                + (launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // The restart uses the very intent the running activity was started with, and that
        // activity is finishing.
        assertEquals(harness.controller.get().getIntent(), again);
        assertTrue(harness.controller.get().isFinishing());
        // After the change the locale reads fr without its country and is no longer the system
        // default.
        assertEquals("fr false", locale(harness));

        assertEquals(true, boot(harness, "WAIT_FOREGROUND", null));
        // An unknown type is left unanswered.
        assertEquals(AppHarness.NO_REPLY, boot(harness, "LOAD_NOTHING", null));
    }

    @Test public void localeMatchingRules() throws Exception {
        AppHarness harness = new AppHarness();
        // A prefix of he_IL is Hebrew under its legacy code; the test locale keeps its variant
        // before the country; a language the app lacks falls back to the device default.
        boot(harness, "SET_APP_LOCALE", "he");
        assertEquals("iw false", locale(harness));
        boot(harness, "SET_APP_LOCALE", "en_test_US");
        assertEquals("en_test_US false", locale(harness));
        boot(harness, "SET_APP_LOCALE", "xx_YY");
        assertEquals("en_US true", locale(harness));
    }
}
