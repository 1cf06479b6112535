// Stand-in for Google Play services common: availability of the location service, answered from the device's LocationManager.
package com.google.android.gms.common;

import android.content.Context;
import android.location.LocationManager;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** SUCCESS when the device has a location service with a GPS provider, SERVICE_MISSING otherwise. */
    public int isGooglePlayServicesAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks for GPS, not installed Play services.
        return locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
