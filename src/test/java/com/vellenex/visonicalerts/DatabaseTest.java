/*
 * Checks how the app creates and upgrades its Realm database at start, using default.realm.json in
 * the files directory, which holds a schema version and each class's fields and objects. Tests
 * write an older file or old-style preferences before launching AppHarness. They then read results
 * through the login and users-management channels and by reading the file back, which must be at
 * schema version 9. The last test drives RealmActionDAO directly.
 */
package com.vellenex.visonicalerts;

import static com.vellenex.visonicalerts.LoginChannelTest.login;
import static com.vellenex.visonicalerts.LoginChannelTest.panels;
import static com.vellenex.visonicalerts.UsersManagementChannelTest.call;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.vellenex.visonicalerts.data.dao.RealmActionDAO;
import com.vellenex.visonicalerts.utils.PrefUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database as the app opens it: initial data on a new file, the upgrade of an older one. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Fixtures use single quotes, which store turns into double quotes to make valid JSON.
     */
    private static final String PANEL_DATA = "'PanelData':{'fields':{'hostAddress':'String','panelName':'String'},"
            + "'objects':[{'hostAddress':'h','panelName':'A'}]}";
    private static final String NOTIFICATIONS = "'NotificationsSettings':{'fields':{'panelName':'String','mode':'int',"
            + "'alarmSoundEnabled':'boolean'},'objects':[{'panelName':'P','mode':1023,'alarmSoundEnabled':true},"
            + "{'panelName':'Q','mode':256,'alarmSoundEnabled':false}]}";
    private static final String PROCESS_AND_ACTION = "'Process':{'fields':{'processToken':'String','processStatus':'String',"
            + "'panelId':'String'},'objects':[]},'Action':{'fields':{'type':'String','source':'String','process':'Process',"
            + "'panelId':'String','pollingRate':'int','lastExecutionTime':'long','status':'int','executeInBackground':'boolean'},"
            + "'objects':[]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getFilesDir(), "default.realm.json");

    /**
     * Every apostrophe becomes a double quote, so no fixture value can contain one.
     */
    private void store(int version, String... classes) throws Exception {
        String json = "{'schemaVersion':" + version + ",'classes':{" + String.join(",", classes) + "}}";
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Asserts the file is now at schema version 9 before returning the class's stored objects.
     */
    private JSONArray stored(String className) throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(9, root.getInt("schemaVersion"));
        return root.getJSONObject("classes").getJSONObject(className).getJSONArray("objects");
    }

    private SharedPreferences loginPrefs() {
        return app.getSharedPreferences("LOGIN_PREF", Context.MODE_PRIVATE);
    }

    /**
     * The panel names and hosts are stored as bracketed, comma-separated lists.
     */
    private void oldPrefs(String panelNames, String hostAddresses) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("kPanelNames", panelNames).putString("kHostAddresses", hostAddresses).commit();
    }

    @Test public void aNewDatabaseGetsTheOldPanelNamesAndHost() throws Exception {
        // The empty middle name is skipped, and the first host becomes the stored host address.
        oldPrefs("[A, , B]", "[h1.example, h2.example]");
        AppHarness harness = new AppHarness();
        assertEquals("A=A B=B", panels(login(harness, "LOAD_PANEL_LIST")));
        assertEquals("h1.example", loginPrefs().getString("HOST_ADDRESS_PREF", null));

        // Started again, an existing file gets no initial data.
        oldPrefs("[C]", "[h3.example]");
        // newProcess followed by onCreate replays an app start on the same files, while the
        // harness's channel keeps answering.
        AppHarness.newProcess();
        app.onCreate();
        assertEquals("A=A B=B", panels(login(harness, "LOAD_PANEL_LIST")));

        // A new file does, but a stored host stays.
        file.delete();
        app.onCreate();
        assertEquals("C=C", panels(login(harness, "LOAD_PANEL_LIST")));
        // The host stays h1.example even though the old preferences now name h3.example.
        assertEquals("h1.example", loginPrefs().getString("HOST_ADDRESS_PREF", null));
    }

    @Test public void upgradeFromZeroRunsEveryStep() throws Exception {
        store(0, PANEL_DATA);
        // A panel id in the login preferences and three true switches in its localhost preferences
        // file feed the upgrade from version 0.
        loginPrefs().edit().putString("PANEL_ID_PREF", "p0").commit();
        PrefUtils.INSTANCE.getPreferences(app, "localhost", "p0", null).edit()
                .putBoolean("alerts", true).putBoolean("online", true).putBoolean("duress", true).commit();
        oldPrefs("[C]", "[]");
        AppHarness harness = new AppHarness();

        // Besides the file's panel A, this upgrade adds the stored panel id and the old preference
        // names.
        assertEquals("A=A p0=p0 C=C", panels(login(harness, "LOAD_PANEL_LIST")));
        JSONObject settings = stored("NotificationsSettings").getJSONObject(0);
        assertEquals("P0", settings.getString("panelName"));
        // The name is stored upper-cased, and the three true switches end up as mode 4097 (1 |
        // 4096) after every later step.
        assertEquals(1 | 4096, settings.getInt("mode"));
        call(harness, "setUserName", "{'panelId':'p0','userId':2,'name':'Ann'}");
        assertEquals("[{\"name\":\"Ann\",\"id\":2}]", ((JSONArray) call(harness, "getUsersForPanel", "{'panelId':'p0'}")).getString(0));
    }

    @Test public void upgradeFromOneTakesTheOnlineAndOfflineBitsOutOfTheModes() throws Exception {
        store(1, PANEL_DATA, NOTIFICATIONS);
        AppHarness harness = new AppHarness();

        assertEquals("A=A", panels(login(harness, "LOAD_PANEL_LIST")));
        JSONArray settings = stored("NotificationsSettings");
        // Bits 256 and 512 are cleared from each mode: 1023 becomes 255, and 256 becomes 0.
        assertEquals(1023 - 256 - 512, settings.getJSONObject(0).getInt("mode"));
        assertEquals(0, settings.getJSONObject(1).getInt("mode"));
    }

    @Test public void upgradeFromThreeKeysEachPanelWithItsIdAsAlias() throws Exception {
        // Panel S is in both PanelData and PanelStatus, while T is only in PanelStatus.
        store(3, PANEL_DATA.replace("'A'", "'S'"), NOTIFICATIONS, PROCESS_AND_ACTION,
                "'PanelStatus':{'fields':{'panelId':'String','isSirenEnabled':'boolean'},'required':['panelId'],"
                        + "'objects':[{'panelId':'S','isSirenEnabled':true},{'panelId':'T','isSirenEnabled':false}]}");
        AppHarness harness = new AppHarness();

        assertEquals("S=S T=T", panels(login(harness, "LOAD_PANEL_LIST")));
        // Renaming changes both the serial and the name; removing T then leaves only the renamed
        // panel.
        assertEquals("S2=Home T=T", panels(login(harness, "RENAME_PANEL",
                "old_panel_serial", "S", "panel_serial", "S2", "new_panel_name", "Home")));
        assertEquals("S2=Home", panels(login(harness, "REMOVE_PANEL", "panel_serial", "T")));
        // The renamed panel's status keeps S's siren flag.
        assertEquals(true, stored("PanelStatus").getJSONObject(0).getBoolean("isSirenEnabled"));
    }

    @Test public void upgradeFromEightGivesUsersAnEmptyEmail() throws Exception {
        store(8, "'PanelStatus':{'fields':{'id':'String','panelId':'String','panelAlias':'String','hostName':'String',"
                        + "'lastLogin':'Date','isPartitionsEnabled':'boolean','isSirenEnabled':'boolean'},'primaryKey':'id',"
                        + "'objects':[{'id':'k1','panelId':'old','panelAlias':'Old','lastLogin':1000},"
                        + "{'id':'k2','panelId':'never','panelAlias':'Never'},"
                        + "{'id':'k3','panelId':'new','panelAlias':'New','lastLogin':2000}]}",
                "'UserSettings':{'fields':{'id':'int','alias':'String','panelId':'String'},'required':['panelId'],"
                        + "'objects':[{'id':1,'alias':'Ann','panelId':'old'}]}");
        AppHarness harness = new AppHarness();

        // The list is sorted by last login, the latest first.
        assertEquals("new=New old=Old never=Never", panels(login(harness, "LOAD_PANEL_LIST")));
        // The upgrade gives the user row an empty email, and users management still finds the user
        // by panel id.
        assertEquals("", stored("UserSettings").getJSONObject(0).getString("email"));
        assertEquals("[{\"name\":\"Ann\",\"id\":1}]", ((JSONArray) call(harness, "getUsersForPanel", "{'panelId':'old'}")).getString(0));
    }

    @Test public void anActionForkedByAnotherProcessIsTheOneMarkedAsPolled() {
        new AppHarness();
        RealmActionDAO actions = new RealmActionDAO();
        actions.createOrUpdateActionByProcessToken("7", "arm", "panel", "first", 1000, false);
        // get needs an open Realm instance, which is closed again once the status is set.
        Realm realm = Realm.getDefaultInstance();
        actions.setActionStatus(actions.get(realm, "7", "arm", "panel"), 0);
        realm.close();
        // A second create with the same token, type and panel, made while the first action has
        // status 0.
        actions.createOrUpdateActionByProcessToken("7", "arm", "panel", "second", 1000, false);

        actions.updateLastExecutionTime(actions.findActionsToBeProcessed("7").get(0));
        // After the first action found has its last execution time updated, no action is left to
        // process for token 7.
        assertEquals(0, actions.findActionsToBeProcessed("7").size());
    }
}
