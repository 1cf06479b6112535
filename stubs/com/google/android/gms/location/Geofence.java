// Stand-in for Google Play services location: a circular region, by request id, that the GeofencingClient watches.
package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    final int transitionTypes;
    /** SystemClock.elapsedRealtime() at which the geofence is dropped; Long.MAX_VALUE for NEVER_EXPIRE. */
    private final long expiresAt;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        transitionTypes = builder.transitionTypes;
        expiresAt = builder.expirationDuration < 0 ? Long.MAX_VALUE
                : SystemClock.elapsedRealtime() + builder.expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    boolean hasExpired() {
        return SystemClock.elapsedRealtime() >= expiresAt;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** Every fix is checked as it arrives, so any responsiveness the caller allows is met. */
        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            // The argument is ignored in this stub, while Play services keeps it as a hint for how
            // late alerts may be delivered.
            return this;
        }

        /**
         * No checks in this stub; Play services' build throws IllegalArgumentException when a
         * required value such as the request id or region is unset.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
