/*
 * Asks for location access in two steps, fine location first and then background location, and
 * reports one yes/no answer to the caller's listener. requestLocationPermission saves the listener
 * and starts whichever request is still needed, or answers true at once when both permissions are
 * already held. The answer arrives later, so the owner must pass the activity's permission results
 * into onRequestPermissionsResult. That method either reports the outcome or, once fine location
 * is granted, calls requestLocationPermission again to ask for background location.
 */
package com.vellenex.visonicalerts.data.flutterbridge.geofence

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class LocationPermissionAndroidQStrategy(private val activity: Activity): LocationPermissionStrategy {
    /**
     * Kept between a request and its later result; each call to requestLocationPermission replaces
     * it.
     */
    private var requestLocationPermissionListener: ((Boolean) -> Unit)? = null

    /**
     * The lint suppression covers ACCESS_BACKGROUND_LOCATION, a constant that exists only from API
     * 29.
     */
    @SuppressLint("InlinedApi")
    override fun checkLocationPermission(): Boolean {
        val fineLocationPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val backgroundLocationPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        // True only when both are granted; fine location alone is not enough for this strategy.
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED && backgroundLocationPermission == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("InlinedApi")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result, as when the request is interrupted, counts as a refusal.
        if (permissions.isEmpty() || grantResults.isEmpty()) {
            requestLocationPermissionListener?.invoke(false)
            return
        }

        // Results for other request codes are ignored, and the listener is not called.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Each request here asks for a single permission, so only the first entry is read.
            val isPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (ActivityCompat.checkSelfPermission(
                        activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {
                    // Background access was already held, so the fine-location result alone
                    // decides the answer.
                    requestLocationPermissionListener?.invoke(isPermissionGranted)
                } else {
                    if (!isPermissionGranted) {
                        requestLocationPermissionListener?.invoke(false)
                    } else {
                        // Foreground location granted; go on to ask for background location
                        requestLocationPermissionListener?.let {
                            // Calling the request again now finds fine location granted and asks
                            // for background location with the same request code. For example, if
                            // fine location is granted and background location is then denied, the
                            // background branch below reports false.
                            requestLocationPermission(it)
                        }
                    }
                }
            } else if (permissions[0] == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                requestLocationPermissionListener?.invoke(isPermissionGranted)
            }
        }
    }

    @SuppressLint("InlinedApi")
    override fun requestLocationPermission(listener: (Boolean) -> Unit) {
        requestLocationPermissionListener = listener
        val foregroundLocationApproved = ActivityCompat.checkSelfPermission(
            activity, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (foregroundLocationApproved) {
            val backgroundPermissionApproved =
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

            if (backgroundPermissionApproved) {
                requestLocationPermissionListener?.invoke(true)
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    REQUEST_LOCATION_PERMISSION
                )
            }
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_LOCATION_PERMISSION
            )
        }
    }
}
