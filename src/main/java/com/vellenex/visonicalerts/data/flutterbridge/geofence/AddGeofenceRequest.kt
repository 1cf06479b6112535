/*
 * Holds one panel's geofence request: an optional location, a radius in meters, and callbacks for
 * the resulting coordinates or an error.
 */
package com.vellenex.visonicalerts.data.flutterbridge.geofence

import android.location.Location

data class AddGeofenceRequest(
    val panelId: String,
    val location: Location?,
    val geofenceRadiusInMeters: Int,
    val onComplete: (latitude:Double, longitude:Double) -> Unit,
    val onError: (errorMessage: String) -> Unit
)
