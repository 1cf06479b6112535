/*
 * Exercises the "login" message channel, plus one "boot" message, through the harness. It checks
 * the replies, what is kept in the LOGIN_PREF shared preferences, and what survives the
 * application's onCreate running again. login() builds a message from a prefixed type and string
 * fields, and panels() flattens a PANEL_LIST_LOADED reply into one "serial=alias" string, so
 * content and order are compared at once. Messages that need no answer return AppHarness.NO_REPLY.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.vellenex.visonicalerts.data.Installation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginChannelTest {

    /**
     * Fields alternate name and value: ("ADD_PANEL", "panel_serial", "P1", "alias", "Home") sends
     * the prefixed ADD_PANEL type with those two string fields. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static Object login(AppHarness harness, String type, String... fields) throws Exception {
        JSONObject message = new JSONObject().put("type", "com.vellenex.user_app." + type);
        for (int i = 0; i < fields.length; i += 2) {
            message.put(fields[i], fields[i + 1]);
        }
        return harness.message("login", message);
    }

    /** The panel list as "serial=alias" entries, in the order the app answers them. */
    static String panels(Object reply) throws Exception {
        // The cast fails if the reply is not a JSON object, and the type is asserted before any
        // panel is read. An empty list yields "", with no separator before the first entry.
        JSONObject list = (JSONObject) reply;
        assertEquals("com.vellenex.user_app.PANEL_LIST_LOADED", list.getString("type"));
        JSONArray panels = list.getJSONArray("panels");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < panels.length(); i++) {
            JSONObject panel = panels.getJSONObject(i);
            text.append(i > 0 ? " " : "").append(panel.getString("panel_serial")).append('=').append(panel.getString("alias"));
        }
        return text.toString();
    }

    @Test public void loginStoresThePanelIdAndTheHostIsReported() throws Exception {
        AppHarness harness = new AppHarness();

        assertEquals(AppHarness.NO_REPLY, login(harness, "NATIVE_LOGIN", "panel_id", "P-1"));
        // The panel id from NATIVE_LOGIN is stored under PANEL_ID_PREF in LOGIN_PREF.
        assertEquals("P-1", harness.app.getSharedPreferences("LOGIN_PREF", Context.MODE_PRIVATE).getString("PANEL_ID_PREF", null));

        JSONObject info = (JSONObject) login(harness, "LOAD_NATIVE_INFO");
        assertEquals("com.vellenex.user_app.NATIVE_INFO_LOADED", info.getString("type"));
        assertEquals("com.vellenex.neo", info.getString("app_type"));
        // The app id must match what Installation.id gives for the same application.
        assertEquals(Installation.id(harness.app), info.getString("app_id"));
        // Before any host is set, both the default host and the contract host are "localhost".
        assertEquals("localhost", info.getString("default_host"));
        assertEquals("localhost", info.getJSONObject("contract").getString("host"));

        assertEquals(AppHarness.NO_REPLY, login(harness, "NATIVE_SET_HOST_INFO", "host_address", "alarm.example"));
        // The host that was set is reported both in the contract and in the restore info of the
        // separate boot channel.
        assertEquals("alarm.example", ((JSONObject) login(harness, "LOAD_NATIVE_INFO")).getJSONObject("contract").getString("host"));
        JSONObject restore = (JSONObject) harness.message("boot", new JSONObject().put("type", "com.vellenex.user_app.LOAD_RESTORE_INFO"));
        assertEquals("alarm.example", restore.getString("host"));

        assertEquals(AppHarness.NO_REPLY, login(harness, "NATIVE_LOGOUT"));
        // Logging out leaves the stored panel id in place.
        assertEquals("P-1", harness.app.getSharedPreferences("LOGIN_PREF", Context.MODE_PRIVATE).getString("PANEL_ID_PREF", null));
    }

    @Test public void panelListFollowsAddRenameAndRemoveAndOutlivesTheProcess() throws Exception {
        AppHarness harness = new AppHarness();
        assertEquals("", panels(login(harness, "LOAD_PANEL_LIST")));

        // Each ADD_PANEL answers with the whole list, and new serials are appended at the end.
        assertEquals("P1=Home", panels(login(harness, "ADD_PANEL", "panel_serial", "P1", "alias", "Home")));
        assertEquals("P1=Home P2=Shop", panels(login(harness, "ADD_PANEL", "panel_serial", "P2", "alias", "Shop")));
        // A serial already known is not added again, and keeps its alias.
        assertEquals("P1=Home P2=Shop", panels(login(harness, "ADD_PANEL", "panel_serial", "P1", "alias", "Other")));

        // A rename of a known serial replaces its serial and alias in place, keeping its position.
        // A rename of an unknown old serial changes nothing.
        assertEquals("P1B=House P2=Shop", panels(login(harness, "RENAME_PANEL",
                "old_panel_serial", "P1", "panel_serial", "P1B", "new_panel_name", "House")));
        assertEquals("P1B=House P2=Shop", panels(login(harness, "RENAME_PANEL",
                "old_panel_serial", "P9", "panel_serial", "P9", "new_panel_name", "None")));
        assertEquals("P1B=House", panels(login(harness, "REMOVE_PANEL", "panel_serial", "P2")));
        // Removing a serial that is not in the list leaves it unchanged.
        assertEquals("P1B=House", panels(login(harness, "REMOVE_PANEL", "panel_serial", "P9")));

        // The app starting again reads what was committed.
        harness.app.onCreate();
        // After onCreate the list is read back from storage, and a new panel is still appended
        // after it.
        assertEquals("P1B=House", panels(login(harness, "LOAD_PANEL_LIST")));
        assertEquals("P1B=House P3=Flat", panels(login(harness, "ADD_PANEL", "panel_serial", "P3", "alias", "Flat")));
    }
}
