// Stand-in for Google Play services location: the geofencing status codes and their names.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GeofenceStatusCodes {

    /** Location is off: the service drops the geofences and tells their PendingIntents so. */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private GeofenceStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        return statusCode == GEOFENCE_NOT_AVAILABLE ? "GEOFENCE_NOT_AVAILABLE"
                : CommonStatusCodes.getStatusCodeString(statusCode);
    }
}
