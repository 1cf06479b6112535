// Stand-in for Google Play services location: reads back the enter, exit or error event that GeofencingClient put on the
// geofence PendingIntent's intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private static final int NO_ERROR = -1;

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** Null when the intent carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR_CODE))) {
            return null;
        }
        List<Geofence> geofences = null;
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            geofences = new ArrayList<>();
            for (String requestId : requestIds) {
                // These hold only the request id, unlike the full geofences Play services returns.
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR),
                intent.getIntExtra(EXTRA_TRANSITION, NO_ERROR), geofences);
    }

    public boolean hasError() {
        return errorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
