/*
 * Registers a never-expiring circular Play services geofence whose request id is a panel id, and
 * replaces it later; enter and exit events go to GeofenceBroadcastReceiver through one shared
 * PendingIntent. addGeofence tries the last known location first; when there is none it goes
 * through gpsUtils.turnGPSOn and then requests location updates, and locationCallback adds the
 * geofence from the first fix. The pending add is kept in addGeofenceRequest so that
 * onTurnOnGPSResult and locationCallback can resume it later. updateGeofenceForPanel removes the
 * old geofence before adding one at the given coordinates. Success passes the coordinates used to
 * onComplete; failure passes a string code to onError.
 */
package com.vellenex.visonicalerts.data.flutterbridge.geofence

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.Build
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.vellenex.visonicalerts.GeofenceBroadcastReceiver
import com.vellenex.visonicalerts.utils.GpsUtils

class GeofenceController(private val activity: Activity) {

    internal val TAG = "GeofenceController"

    /**
     * The clients are built lazily on first use and are bound to the activity given to the
     * constructor.
     */
    private val geofencingClient by lazy { LocationServices.getGeofencingClient(activity) }
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(activity) }
    private val gpsUtils by lazy { GpsUtils(activity) }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent for the
     * receiver. From API 31 a mutability flag is required: FLAG_MUTABLE, because the geofencing
     * service fills in the event's extras.
     */
    private val geofenceIntent by lazy {
        val broadcastIntent = Intent(activity, GeofenceBroadcastReceiver::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(activity, 0, broadcastIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getBroadcast(activity, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
    /**
     * Only addGeofence assigns this, and each call overwrites it; it is never cleared, so later
     * GPS results and location fixes resume the most recent request.
     */
    private var addGeofenceRequest: AddGeofenceRequest? = null

    /**
     * Removal is by request id, so this drops the geofence registered under panelId; the listeners
     * are tied to the activity and are dropped if it stops first.
     */
    fun removeGeofence(panelId: String, onStatus: (Boolean) -> Unit) {
        Log.d(TAG, "Try to remove geofence")
        geofencingClient.removeGeofences(listOf(panelId))
            .addOnSuccessListener(activity) {
                Log.d(TAG, "Geofence successfully removed")
                onStatus(true)
            }
            .addOnFailureListener(activity) {
                Log.d(TAG, "Geofence removing was failed")
                onStatus(false)
            }
    }

    fun isGPSOn(): Boolean = gpsUtils.isGPSOn()

    /**
     * Only ConnectionResult.SUCCESS counts as available; any other status, such as an outdated
     * Play services, returns false.
     */
    fun isGeofencingEnabled() = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS

    fun addGeofence(
        panelId: String, geofenceRadiusInMeters: Int,
        onComplete: (Double, Double) -> Unit, onError: (String) -> Unit
    ) {
        // The request is saved before the lookup so the asynchronous GPS and location-update paths
        // can find it.
        addGeofenceRequest = AddGeofenceRequest(panelId, null, geofenceRadiusInMeters, onComplete, onError)
        try {
            val lastLocation = fusedLocationClient.lastLocation
            // The last location can be null when the device has no cached fix; that case falls
            // through to the GPS path instead of adding a geofence.
            lastLocation.addOnSuccessListener { location ->
                Log.d(TAG,"Try to obtain lastLocation. Last location: ${location.toShortInfo()}")
                if (location == null) {
                    Log.d(TAG,"Ask user turning on GPS if it was off")
                    gpsUtils.turnGPSOn { isGPSEnable ->
                        Log.d(TAG,"GPS status is ${if (isGPSEnable) "ON" else "OFF"}")
                        if (isGPSEnable) {
                            Log.d(TAG,"Try to requestLocationUpdates to obtain current location")
                            // Fixes arrive in the shared locationCallback, which reads the saved
                            // request rather than this call's arguments.
                            fusedLocationClient.requestLocationUpdates(gpsUtils.createLocationRequest(), locationCallback, null)
                        } else {
                            onError("ON_GPS_ERROR")
                        }
                    }
                } else {
                    addGeofenceForLocation(panelId, geofenceRadiusInMeters, location.latitude, location.longitude, onComplete, onError)
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException here means location permission is missing, and it is reported
            // with the same code as a service failure.
            onError("GEOFENCE_SERVICE_ERROR")
            Log.e(TAG,"Can't obtain last location, permission required", e)
        }
    }

    fun updateGeofenceForPanel(
        panelId: String, geofenceRadiusInMeters: Int,
        latitude: Double?, longitude: Double?,
        onComplete: (Double, Double) -> Unit, onError: (String) -> Unit
    ) {
        Log.d(TAG,"Try to update Geofence for panel: $panelId")
        // The add runs only after removal succeeds; if removal fails, the old geofence stays and
        // the new coordinates are never registered.
        removeGeofence(panelId) { isRemoved ->
            if (isRemoved) {
                addGeofenceForLocation(panelId, geofenceRadiusInMeters, latitude, longitude, onComplete, onError)
            } else {
                onError("CANT_REMOVE_PREV_GEOFENCE")
            }
        }
    }

    private fun addGeofenceForLocation(
        panelId: String, geofenceRadiusInMeters: Int,
        latitude: Double?, longitude: Double?,
        onComplete: (Double, Double) -> Unit, onError: (String) -> Unit
    ) {
        Log.d(TAG,"Try to add geofence for location: $latitude, $longitude, with radius: $geofenceRadiusInMeters")
        // Null coordinates report GEOFENCE_LOCATION_NULL without contacting the geofencing
        // service; this happens, for example, when an update passes no position.
        if (latitude != null && longitude != null) {
            try {
                geofencingClient.addGeofences(getGeofencingRequest(panelId, latitude, longitude, geofenceRadiusInMeters), getGeofencePendingIntent())
                    .addOnSuccessListener { onComplete(latitude, longitude); Log.d(TAG,"Geofence successfully added for location: $latitude, $longitude, with radius: $geofenceRadiusInMeters") }
                    .addOnFailureListener { e -> onError("GEOFENCE_SERVICE_ERROR"); Log.e(TAG,"Geofence adding was failed for location: $latitude, $longitude, with radius: $geofenceRadiusInMeters", e) }
            } catch (e: SecurityException) {
                onError("GEOFENCE_SERVICE_ERROR")
                Log.e(TAG,"Can't add geofence, permission required", e)
            }
        } else {
            onError("GEOFENCE_LOCATION_NULL")
            Log.e(TAG,"Can't add geofence for null location")
        }
    }

    /**
     * Builds one geofence with request id panelId and a radius in meters converted to Float (150
     * becomes 150.0f). It reports both enter and exit, allows up to 30000 ms (30 s) of delivery
     * delay, and never expires.
     */
    private fun getGeofencingRequest(panelId: String, latitude: Double, longitude: Double, geofenceRadiusInMeters: Int): GeofencingRequest =
        GeofencingRequest.Builder().apply {
            addGeofence(
                Geofence.Builder()
                    .setRequestId(panelId)
                    .setCircularRegion(latitude, longitude, geofenceRadiusInMeters.toFloat())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setNotificationResponsiveness(30000)
                    .build())
            // A trigger mask of 0 means no initial event, so a device already inside the region
            // gets no immediate enter.
            setInitialTrigger(0)
        }.build()

    private fun getGeofencePendingIntent(): PendingIntent = geofenceIntent

    /**
     * Only GpsUtils.GPS_REQUEST is handled, and only when a request was saved. RESULT_OK restarts
     * addGeofence from the saved values, which re-reads the last location; any other result
     * reports ON_GPS_ERROR.
     */
    fun onTurnOnGPSResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            GpsUtils.GPS_REQUEST -> {
                Log.d(TAG, "Get TurnOnGPS result: ${resultCode == Activity.RESULT_OK}")
                Log.d(TAG, "Has saved GeofenceRequest: ${addGeofenceRequest != null}")
                addGeofenceRequest?.let {
                    if(resultCode == Activity.RESULT_OK) {
                        addGeofence(it.panelId, it.geofenceRadiusInMeters, it.onComplete, it.onError)
                    } else {
                        it.onError("ON_GPS_ERROR")
                        Log.d(TAG, "GPS is still off")
                    }
                }
            }
        }
    }

    // Uses the first received location for the pending request, then stops updates
    private var locationCallback: LocationCallback = object: LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Takes the first non-null location; if the batch has none, nothing happens and
            // updates keep running.
            locationResult.locations.firstOrNull { it != null }.let { location ->
                Log.d(TAG, "LocationCallback location is ${location.toShortInfo()}")
                if (location != null) {
                    // Updates are removed after the first usable fix even when no request is
                    // saved, so one fix serves at most one add.
                    addGeofenceRequest?.let {
                        addGeofenceForLocation(it.panelId, it.geofenceRadiusInMeters, location.latitude, location.longitude, it.onComplete, it.onError)
                    }
                    Log.d(TAG, "LocationCallback remove location updates")
                    fusedLocationClient.removeLocationUpdates(locationCallback)
                }
            }
        }
    }
}

/**
 * Formats a nullable Location for log lines as "lat=…, long=…", or "null" when there is no
 * location.
 */
fun Location?.toShortInfo() = this?.let { "lat=${it.latitude}, long=${it.longitude}" } ?: "null"
