// Stand-in for Google Play services location: the entry point handing out the clients over Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class LocationServices {

    /** Geofences belong to the device's location service, so one client is kept per application. */
    private static final Map<Context, GeofencingClient> GEOFENCING_CLIENTS = new WeakHashMap<>();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        Context application = context.getApplicationContext();
        synchronized (GEOFENCING_CLIENTS) {
            GeofencingClient client = GEOFENCING_CLIENTS.get(application);
            if (client == null) {
                client = new GeofencingClient(application);
                GEOFENCING_CLIENTS.put(application, client);
            }
            return client;
        }
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
