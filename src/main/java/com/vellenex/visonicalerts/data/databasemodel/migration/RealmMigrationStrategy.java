/*
 * Upgrades the app's Realm database one schema version at a time, from version 0 up to 9. migrate
 * calls every step method in ascending order and threads the version number through them. A step
 * acts only when the number equals its source version, and it then returns that number plus one,
 * so a database at version 5 runs only the steps from 5-to-6 through 8-to-9. The order matters
 * because later steps edit classes that earlier steps create; for example, PanelStatus is created
 * in 1-to-2 and gains its primary key in 3-to-4. Some steps also read SharedPreferences and create
 * PanelStatus or NotificationsSettings rows from them.
 */
package com.vellenex.visonicalerts.data.databasemodel.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.vellenex.visonicalerts.data.databasemodel.UserSettings;
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs;
import com.vellenex.visonicalerts.utils.PrefUtils;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

public class RealmMigrationStrategy implements RealmMigration {

    public static final String PANEL_ALIAS_FIELD_NAME = "panelAlias";
    public static final String PANEL_ID_FIELD_NAME = "panelId";
    private static final String TAG = "RealmMigration";
    private static final String PANEL_NAME_FIELD_NAME = "panelName";
    private static final String MODE = "mode";
    private static final String ALARM_SOUND_ENABLED = "alarmSoundEnabled";
    private static final String PANEL_STATUS_CLASS_NAME = "PanelStatus";
    private static final String USER_SETTINGS_CLASS_NAME = "UserSettings";
    private static final String MIGRATE_FROM_D_TO_D = "Migrate from %d to %d";
    private static final int DB_VERSION_0 = 0;
    private static final int DB_VERSION_1 = 1;
    private static final int DB_VERSION_2 = 2;
    private static final int DB_VERSION_3 = 3;
    private static final int DB_VERSION_4 = 4;
    private static final int DB_VERSION_5 = 5;
    private static final int DB_VERSION_6 = 6;
    private static final int DB_VERSION_7 = 7;
    private static final int DB_VERSION_8 = 8;
    private static final int DB_VERSION_9 = 9;

    private static final String CATEGORY_KEY = "pref_key_storage_settings";

    private static final String NOTIFICATIONS_SETTINGS = "NotificationsSettings";

    //NotificationsSettings Push notifications keys and old values.
    public final static String ALERTS = "alerts";
    /**
     * Each mask is a distinct power of two, so enabled settings combine into one int mode with OR
     * and are cleared with & and ~, as the 0-to-1 and 1-to-2 steps do.
     */
    public final static int ALERT_MASK = 1;
    public final static String ALARMS = "alarms";
    public final static int ALARMS_MASK = 2;
    public final static String RESTORE = "restore";
    public final static int RESTORE_MASK = 4;
    public final static String SECURITY_OPEN_CLOSE = "security_open_close";
    public final static int SECURITY_OPEN_CLOSE_MASK = 8;
    public final static String CAMERA_BEING_VIEW = "camera_being_view";
    public final static int CAMERA_BEING_VIEW_MASK = 16;
    public final static String CAMERA_TROUBLE = "camera_trouble";
    public final static int CAMERA_TROUBLE_MASK = 32;
    public final static String HOME_DEVICE_ON_OFF = "home_device_on_off";
    public final static int HOME_DEVICE_ON_OFF_MASK = 64;
    public final static String HOME_DEVICE_TROUBLE = "home_device_trouble";
    public final static int HOME_DEVICE_TROUBLE_MASK = 128;
    public final static String ONLINE = "online";
    public final static int ONLINE_MASK = 256;
    public final static String OFFLINE = "offline";
    public final static int OFFLINE_MASK = 512;
    public final static String NOTICE = "notice";
    public final static int NOTICE_MASK = 1024;
    public final static String ALARMS_SOUND = "alarm_notification_sound_enabled";
    public final static String DURESS = "duress";
    public final static int DURESS_MASK = 4096;

    /**
     * Used to reach ApplicationPrefs, the SharedPreferences files and the stored arrays that the
     * 5-to-6 step reads.
     */
    private final Context context;

    public RealmMigrationStrategy(Context context) {
        this.context = context;
    }

    /**
     * newVersion appears only in the log message; the chain always ends with the 8-to-9 step.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        Log.d(TAG, String.format("migrate: trying to migrate db from %d to %d", oldVersion, newVersion));

        RealmSchema schema = realm.getSchema();
        final ApplicationPrefs prefs = ApplicationPrefs.Companion.getInstance(context);

        // Opened once from the current host address and panel id with a null category. Only the
        // 0-to-1 step reads it, but it is fetched on every migration.
        SharedPreferences sharedPreferences = PrefUtils.INSTANCE.getPreferences(context, prefs.getHostAddress(),
                prefs.getPanelId(), null);

        // Example: an oldVersion of 7 passes unchanged through the first six calls, becomes 8 in
        // migrateFrom7To8, and the 8-to-9 step then adds the email field.
        long currentVersion = oldVersion;
        currentVersion = migrateFrom0To1(realm, currentVersion, schema, prefs, sharedPreferences);
        currentVersion = migrateFrom1To2(realm, currentVersion, schema);
        currentVersion = migrateFrom2To3(currentVersion, schema);
        currentVersion = migrateFrom3To4(currentVersion, schema);
        currentVersion = migrateFrom4To5(realm, currentVersion);
        currentVersion = migrateFrom5To6(realm, currentVersion);
        currentVersion = migrateFrom6To7(currentVersion, schema);
        currentVersion = migrateFrom7To8(realm, currentVersion, schema, prefs);
        migrateFrom8To9(currentVersion, schema);
    }

    /**
     * The last step, so it returns nothing. It adds email to UserSettings and sets it to the empty
     * string on every existing row, and it skips without error if the class is absent.
     */
    private void migrateFrom8To9(long currentVersion, RealmSchema schema) {
        if (currentVersion == DB_VERSION_8) {
            Log.d(TAG, String.format(MIGRATE_FROM_D_TO_D, currentVersion, DB_VERSION_9));

            RealmObjectSchema realmObjectSchema = schema.get(USER_SETTINGS_CLASS_NAME);
            if (realmObjectSchema != null) {
                realmObjectSchema.addField(UserSettings.FIELD_USER_EMAIL, String.class)
                        .transform(obj -> obj.setString(UserSettings.FIELD_USER_EMAIL, ""));
            }
        }
    }

    /**
     * Creates UserSettings with id, alias and a required panelId but no email. The following step
     * adds email, so a database migrated from 7 ends with the four fields that UserSettings
     * declares.
     */
    private long migrateFrom7To8(DynamicRealm realm, long currentVersion, RealmSchema schema, ApplicationPrefs prefs) {
        if (currentVersion == DB_VERSION_7) {
            Log.d(TAG, String.format(MIGRATE_FROM_D_TO_D, currentVersion, DB_VERSION_8));

            schema.create(USER_SETTINGS_CLASS_NAME)
                    .addField(UserSettings.FIELD_ID, int.class)
                    .addField(UserSettings.FIELD_ALIAS, String.class)
                    .addField(UserSettings.FIELD_PANEL_ID, String.class, FieldAttribute.REQUIRED);

            currentVersion++;
        }
        return currentVersion;
    }

    /**
     * Sets isPartitionsEnabled to false on every existing PanelStatus row. The version still
     * advances if PanelStatus is absent.
     */
    private static long migrateFrom6To7(long currentVersion, RealmSchema schema) {
        if (currentVersion == DB_VERSION_6) {
            Log.d(TAG, String.format(MIGRATE_FROM_D_TO_D, currentVersion, DB_VERSION_7));

            RealmObjectSchema realmObjectSchema = schema.get(PANEL_STATUS_CLASS_NAME);
            if (realmObjectSchema != null) {
                realmObjectSchema.addField("isPartitionsEnabled", boolean.class)
                        .transform(obj -> obj.setBoolean("isPartitionsEnabled", false));
            }
            currentVersion++;
        }
        return currentVersion;
    }

    /**
     * Creates a PanelStatus for each non-empty entry of kPanelNames, then seeds HOST_ADDRESS_PREF
     * from kHostAddresses, but only when LOGIN_PREF holds no host address or an empty one.
     */
    private long migrateFrom5To6(DynamicRealm realm, long currentVersion) {
        if (currentVersion == DB_VERSION_5) {
            Log.d(TAG, String.format(MIGRATE_FROM_D_TO_D, currentVersion, DB_VERSION_6));

            Vector<String> panelNames = Utils.getArray(context, "kPanelNames");
            for (String panelId : panelNames) {
                // Empty entries are skipped, so no PanelStatus gets an empty panel id.
                if (!panelId.isEmpty()) {
                    createPanelStatusIfNeeded(realm, panelId);
                }
            }

            SharedPreferences loginPref = context.getApplicationContext().getSharedPreferences("LOGIN_PREF", Context.MODE_PRIVATE);
            String hostAddressFromPrefs = loginPref.getString("HOST_ADDRESS_PREF", null);

            if (hostAddressFromPrefs == null || hostAddressFromPrefs.isEmpty()) {
                Vector<String> hostAddresses = Utils.getArray(context.getApplicationContext(), "kHostAddresses");

                migrateHostAddressFrom5To6(loginPref, hostAddresses);

            }

            currentVersion++;
        }
        return currentVersion;
    }

    /**
     * Writes the first host address with a synchronous commit. With an empty list nothing is
     * written, and HOST_ADDRESS_PREF keeps its previous value.
     */
    private static void migrateHostAddressFrom5To6(SharedPreferences prefs, Vector<String> hostAddresses) {
        if (!hostAddresses.isEmpty()) {
            if (hostAddresses.size() > 0) {
                prefs.edit().putString("HOST_ADDRESS_PREF", hostAddresses.get(0)).commit();
            } else {
                prefs.edit().putString("HOST_ADDRESS_PREF", "").commit();
            }
        }
    }

    /**
     * Gives every PanelData row a PanelStatus whose panel id is that row's panelName, and adds one
     * for LOGIN_PREF's PANEL_ID_PREF when it is set. createPanelStatusIfNeeded skips ids that
     * already exist, so a panel listed in both places still gets a single row.
     */
    private long migrateFrom4To5(DynamicRealm realm, long currentVersion) {
        if (currentVersion == DB_VERSION_4) {
            Log.d(TAG, String.format(MIGRATE_FROM_D_TO_D, currentVersion, DB_VERSION_5));

            RealmResults<DynamicRealmObject> panelDataArray = realm.where("PanelData").findAll();
            DynamicRealmObject dynamicRealmObject;
            for (int i = 0; i < panelDataArray.size(); i++) {
                dynamicRealmObject = panelDataArray.get(i);
                createPanelStatusIfNeeded(realm, dynamicRealmObject.getString("panelName"));
            }

            SharedPreferences loginPrefs = context.getApplicationContext()
                    .getSharedPreferences("LOGIN_PREF", Context.MODE_PRIVATE);
            String panelIdFromPrefs = loginPrefs.getString("PANEL_ID_PREF", null);

            if (panelIdFromPrefs != null) {
                createPanelStatusIfNeeded(realm, panelIdFromPrefs);
            }
            currentVersion++;
        }
        return currentVersion;
    }

    private static long migrateFrom3To4(long currentVersion, RealmSchema schema) {
        if (currentVersion == DB_VERSION_3) {
            Log.d(TAG, String.format(MIGRATE_FROM_D_TO_D, currentVersion, DB_VERSION_4));

            // Relies on PanelStatus existing, which the 1-to-2 step ensures. Each existing row
            // gets a fresh random UUID in id before that field becomes the primary key, so every
            // row holds a distinct key. panelAlias is copied from panelId before it is made
            // required, so a panel with id X starts with alias X. hostName and lastLogin are added
            // without filling existing rows.
            schema.get(PANEL_STATUS_CLASS_NAME)
                    .addField("id", String.class)
                    .transform(obj -> obj.setString("id", UUID.randomUUID().toString()))
                    .addIndex("id")
                    .addPrimaryKey("id")
                    .setRequired("id", true)
                    //Panel alias defaults to the panel id.
                    .addField(PANEL_ALIAS_FIELD_NAME, String.class)
                    .transform(obj -> obj.setString(PANEL_ALIAS_FIELD_NAME, obj.getString(PANEL_ID_FIELD_NAME)))
                    .setRequired(PANEL_ALIAS_FIELD_NAME, true)
                    .addField("hostName", String.class)
                    .addField("lastLogin", Date.class);

            currentVersion++;
        }
        return currentVersion;
    }

    /**
     * Extends the Action class from the 1-to-2 step with four primitive fields. No transform runs,
     * so existing rows hold Realm's defaults of 0 and false.
     */
    private static long migrateFrom2To3(long currentVersion, RealmSchema schema) {
        if (currentVersion == DB_VERSION_2) {
            Log.d(TAG, String.format(MIGRATE_FROM_D_TO_D, currentVersion, DB_VERSION_3));

            schema.get("Action")
                    .addField("pollingRate", int.class)
                    .addField("lastExecutionTime", long.class)
                    .addField("status", int.class)
                    .addField("executeInBackground", boolean.class);
            currentVersion++;
        }
        return currentVersion;
    }

    private static long migrateFrom1To2(DynamicRealm realm, long currentVersion, RealmSchema schema) {
        if (currentVersion == DB_VERSION_1) {
            Log.d(TAG, String.format(MIGRATE_FROM_D_TO_D, currentVersion, DB_VERSION_2));

            //Clear online/offline notifications mask.
            ArrayList<DynamicRealmObject> objects = new ArrayList<>(realm.where(NOTIFICATIONS_SETTINGS).findAll());
            // Clears only the online (256) and offline (512) bits and keeps all others; for
            // example, a mode of 771 (1+2+256+512) becomes 3.
            for (DynamicRealmObject object : objects) {
                object.setInt(MODE, object.getInt(MODE) & (~ONLINE_MASK) & (~OFFLINE_MASK));
            }

            // Process is created before Action because Action's process link needs the Process
            // schema. Its three field names match the Process model class.
            schema.create("Process")
                    .addField("processToken", String.class)
                    .addField("processStatus", String.class)
                    .addField("panelId", String.class);

            schema.create("Action")
                    .addField("type", String.class)
                    .addField("source", String.class)
                    .addRealmObjectField("process", schema.get("Process"))
                    .addField("panelId", String.class);

            // Starts with only a required panelId and isSirenEnabled; the 3-to-4 step later adds
            // the id key and panelAlias.
            schema.create(PANEL_STATUS_CLASS_NAME)
                    .addField(PANEL_ID_FIELD_NAME, String.class, FieldAttribute.REQUIRED)
                    .addField("isSirenEnabled", boolean.class);
            currentVersion++;
        }
        return currentVersion;
    }

    /**
     * Creates NotificationsSettings and, only when a current panel id is stored, one row for that
     * panel whose mode packs the old boolean preferences into bit flags. With an empty panel id,
     * the schema is still created and the version still advances.
     */
    private static long migrateFrom0To1(DynamicRealm realm, long currentVersion, RealmSchema schema, ApplicationPrefs prefs, SharedPreferences sharedPreferences) {
        //migration from version 0 db
        if (currentVersion == DB_VERSION_0) {
            Log.d(TAG, String.format(MIGRATE_FROM_D_TO_D, currentVersion, DB_VERSION_1));

            //Create NotificationsSettings schema.
            schema.create(NOTIFICATIONS_SETTINGS)
                    .addField(PANEL_NAME_FIELD_NAME, String.class, FieldAttribute.REQUIRED)
                    .addField(MODE, int.class)
                    .addField("alarmSoundEnabled", boolean.class);

            final String currentPanelId = prefs.getPanelId();
            if (!currentPanelId.isEmpty())  {
                // Keys are the masks and values are the old booleans; a missing preference counts
                // as disabled.
                SparseBooleanArray modes = new SparseBooleanArray();
                modes.put(ALERT_MASK, sharedPreferences.getBoolean(ALERTS, false));
                modes.put(ALARMS_MASK, sharedPreferences.getBoolean(ALARMS, false));
                modes.put(RESTORE_MASK, sharedPreferences.getBoolean(RESTORE, false));
                modes.put(SECURITY_OPEN_CLOSE_MASK, sharedPreferences.getBoolean(SECURITY_OPEN_CLOSE, false));
                modes.put(CAMERA_BEING_VIEW_MASK, sharedPreferences.getBoolean(CAMERA_BEING_VIEW, false));
                modes.put(CAMERA_TROUBLE_MASK, sharedPreferences.getBoolean(CAMERA_TROUBLE, false));
                modes.put(HOME_DEVICE_ON_OFF_MASK, sharedPreferences.getBoolean(HOME_DEVICE_ON_OFF, false));
                modes.put(HOME_DEVICE_TROUBLE_MASK, sharedPreferences.getBoolean(HOME_DEVICE_TROUBLE, false));
                //Online/offline values are read but always migrated as disabled.
                sharedPreferences.getBoolean(ONLINE, false);
                modes.put(ONLINE_MASK, false);
                sharedPreferences.getBoolean(OFFLINE, false);
                modes.put(OFFLINE_MASK, false);
                modes.put(NOTICE_MASK, sharedPreferences.getBoolean(NOTICE, false));

                modes.put(DURESS_MASK, sharedPreferences.getBoolean(DURESS, false));

                // For example, enabling alerts, alarms and duress gives 1 | 2 | 4096 = 4099.
                int newMode = migratePushModeFrom0To1(modes);

                //Save old values to the DB.
                DynamicRealmObject objectSettings = realm.createObject(NOTIFICATIONS_SETTINGS);
                // The panel id is stored upper-cased, so "abc1" is saved as "ABC1".
                objectSettings.setString(PANEL_NAME_FIELD_NAME, currentPanelId.toUpperCase());
                objectSettings.setInt(MODE, newMode);
                objectSettings.setBoolean(ALARM_SOUND_ENABLED, false);
            }
            currentVersion++;
        }
        return currentVersion;
    }

    /**
     * ORs together the keys of every entry whose value is true. Because each key is a distinct
     * single bit, no flag masks another. An empty array or all-false values give 0.
     */
    private static int migratePushModeFrom0To1(SparseBooleanArray modes) {
        int newMode = 0;
        for (int i = 0; i < modes.size(); i++) {
            boolean isEnabled = modes.valueAt(i);

            if (isEnabled) {
                int newFlag = modes.keyAt(i);
                newMode |= newFlag;
            }
        }

        return newMode;
    }

    private SharedPreferences getNewPreferences(String hostAddress, DynamicRealmObject dynamicRealmObject, String categoryKey) {
        return PrefUtils.INSTANCE.getPreferences(context, hostAddress, dynamicRealmObject.getString("panelId"), categoryKey);
    }

    /**
     * Needs the PanelStatus schema from the 3-to-4 step or later, since it passes a UUID as the
     * primary key and writes panelAlias. A panel id that already has a row is left alone, so
     * repeated calls with the same id create only one row, and a new row's alias equals its panel
     * id.
     */
    private static void createPanelStatusIfNeeded(DynamicRealm realm, String panelId) {
        if (realm.where(PANEL_STATUS_CLASS_NAME).equalTo(PANEL_ID_FIELD_NAME, panelId).findFirst() == null) {
            DynamicRealmObject dynamicRealmObject = realm.createObject(PANEL_STATUS_CLASS_NAME, UUID.randomUUID().toString());
            dynamicRealmObject.setString(PANEL_ID_FIELD_NAME, panelId);
            dynamicRealmObject.setString(PANEL_ALIAS_FIELD_NAME, panelId);
        }
    }
}
