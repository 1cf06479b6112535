// Stand-in for Google Play services location: keeps geofences with their PendingIntent, follows the GPS fixes of Android's
// LocationManager and fires the PendingIntent with an enter or exit event when a fix crosses a geofence's circle.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    /** A geofence as kept: its PendingIntent, the request's initial trigger and whether the last fix was inside. */
    private static final class Kept {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside;

        Kept(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    private final Context context;
    private final LocationManager locationManager;
    private final List<Kept> kept = new ArrayList<>();
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            onLocationOff();
        }
    };
    private boolean listening;

    GeofencingClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A geofence with a kept request id replaces it; the last known location gives the new ones their first state. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
        }
        for (Geofence geofence : request.geofences) {
            remove(geofence.getRequestId());
            // No cap on the count in this stub, while Play services refuses more than 100
            // geofences per app with GEOFENCE_TOO_MANY_GEOFENCES.
            kept.add(new Kept(geofence, pendingIntent, request.initialTrigger));
        }
        if (!listening && !kept.isEmpty()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            listening = true;
        }
        Location last = FusedLocationProviderClient.lastKnownLocation(locationManager);
        if (last != null) {
            onFix(last);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        for (String requestId : requestIds) {
            remove(requestId);
        }
        stopIfEmpty();
        return Tasks.forResult(null);
    }

    private void remove(String requestId) {
        for (Iterator<Kept> it = kept.iterator(); it.hasNext(); ) {
            if (it.next().geofence.getRequestId().equals(requestId)) {
                it.remove();
            }
        }
    }

    private void stopIfEmpty() {
        if (listening && kept.isEmpty()) {
            locationManager.removeUpdates(listener);
            listening = false;
        }
    }

    private void onFix(Location fix) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        for (Iterator<Kept> it = kept.iterator(); it.hasNext(); ) {
            Kept k = it.next();
            if (k.geofence.hasExpired()) {
                it.remove();
                continue;
            }
            boolean inside = k.geofence.contains(fix);
            // Only enter and exit are computed; a dwell bit in the transition types never fires in
            // this stub, unlike Play services, which sends GEOFENCE_TRANSITION_DWELL after the
            // loitering delay.
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            // The first state learnt fires only as the initial trigger says; later a change fires as the transition types say.
            int wanted = k.inside == null ? k.initialTrigger : k.geofence.transitionTypes;
            if (!Boolean.valueOf(inside).equals(k.inside) && (wanted & transition) != 0) {
                Map<PendingIntent, ArrayList<String>> events = inside ? entered : exited;
                if (!events.containsKey(k.pendingIntent)) {
                    events.put(k.pendingIntent, new ArrayList<>());
                }
                events.get(k.pendingIntent).add(k.geofence.getRequestId());
            }
            k.inside = inside;
        }
        stopIfEmpty();
        for (Map.Entry<PendingIntent, ArrayList<String>> event : entered.entrySet()) {
            send(event.getKey(), new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, event.getValue()));
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> event : exited.entrySet()) {
            send(event.getKey(), new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, event.getValue()));
        }
    }

    /** GPS turned off: every PendingIntent gets GEOFENCE_NOT_AVAILABLE and the geofences are dropped. */
    private void onLocationOff() {
        List<PendingIntent> pendingIntents = new ArrayList<>();
        for (Kept k : kept) {
            if (!pendingIntents.contains(k.pendingIntent)) {
                pendingIntents.add(k.pendingIntent);
            }
        }
        kept.clear();
        stopIfEmpty();
        for (PendingIntent pendingIntent : pendingIntents) {
            send(pendingIntent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
    }

    /** The event rides on the fill-in intent, which Android applies only to a mutable PendingIntent. */
    private void send(PendingIntent pendingIntent, Intent event) {
        try {
            pendingIntent.send(context, 0, event);
        } catch (PendingIntent.CanceledException e) {
            for (Iterator<Kept> it = kept.iterator(); it.hasNext(); ) {
                if (it.next().pendingIntent.equals(pendingIntent)) {
                    it.remove();
                }
            }
            stopIfEmpty();
        }
    }
}
