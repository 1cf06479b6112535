/*
 * Configures the app at process start: it makes a versioned Realm database the default, seeding it
 * with panel records and a default server host when the database is first created. It also asks
 * Firebase for the push token, stores it in application preferences, and registers notification
 * channels. Realm setup runs first in onCreate, so later code that opens the default Realm gets
 * this configuration. The token arrives asynchronously, after onCreate has returned.
 */
package com.vellenex.visonicalerts.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.vellenex.visonicalerts.data.dao.PanelStatusDAO;
import com.vellenex.visonicalerts.data.dao.RealmPanelStatusDAO;
import com.vellenex.visonicalerts.data.databasemodel.migration.RealmMigrationStrategy;
import com.vellenex.visonicalerts.data.databasemodel.migration.Utils;
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs;
import com.vellenex.visonicalerts.push.NotificationChannelManager;

import io.flutter.app.FlutterApplication;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Vector;

public class VellenexApplication extends FlutterApplication {

    private static final String TAG = "VellenexApplication";
    /**
     * Schema version given to Realm; a stored database with an older version is upgraded through
     * the migration before it opens.
     */
    public static final int CURRENT_DB_VERSION = 9;

    @Override
    public void onCreate() {
        super.onCreate();

        // Realm must be initialised with a Context before a configuration can be built or set as
        // the default.
        Realm.init(this);
        // initialData runs only when the database file is first created, so panel seeding and host
        // defaults do not repeat on later launches or after migrations.
        RealmConfiguration defaultConfig = new RealmConfiguration.Builder()
                .schemaVersion(CURRENT_DB_VERSION)
                .allowWritesOnUiThread(true)
                .migration(new RealmMigrationStrategy(this))
                .initialData(this::fillDbInitialData)
                .build();

        Realm.setDefaultConfiguration(defaultConfig);

        // --- This is how we retrieve token ---
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // On failure the previously stored token is left as it was.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new push token
                    String token = task.getResult();
                    Log.d(TAG, "Push token received: " + token);
                    // The token is written to application preferences only after a successful
                    // fetch.
                    ApplicationPrefs.Companion.getInstance(VellenexApplication.this).setGcmToken(token);
                });

        createNotificationChannel();
    }

    private void fillDbInitialData(Realm realm) {
        PanelStatusDAO panelStatusDAO = new RealmPanelStatusDAO();

        // Runs inside Realm's initial-data transaction. Empty names in the kPanelNames array are
        // skipped, and each other name is passed as both arguments to initPanel.
        Vector<String> panelNames = Utils.getArray(this, "kPanelNames");
        for (String panelName : panelNames) {
            if (!panelName.isEmpty()) {
                panelStatusDAO.initPanel(realm, panelName, panelName);
            }
        }

        SharedPreferences applicationPrefs = getSharedPreferences("LOGIN_PREF",
                Context.MODE_PRIVATE);
        String preferenceIPAddress = applicationPrefs.getString("HOST_ADDRESS_PREF", null);
        // A host is seeded only when none is stored. With kHostAddresses ["a","b"] the first entry
        // is written, and an empty array writes nothing; commit writes synchronously.
        if (preferenceIPAddress == null || preferenceIPAddress.isEmpty()) {
            Vector<String> serverIPAddresses = Utils.getArray(this, "kHostAddresses");
            if (!serverIPAddresses.isEmpty()) {
                if (serverIPAddresses.size() > 0) {
                    applicationPrefs.edit().putString("HOST_ADDRESS_PREF", serverIPAddresses.get(0))
                            .commit();
                } else {
                    applicationPrefs.edit().putString("HOST_ADDRESS_PREF", "")
                            .commit();
                }
            }
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26), so older devices skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                NotificationChannelManager.initChannels(notificationManager);
            }
        }
    }
}
