/*
 * Asks for fine location only and reports one yes/no answer to a listener. The answer comes at
 * once when the permission is already held, or later when the owner forwards the system's result
 * to onRequestPermissionsResult. The listener is stored in a field so the later result can reach
 * it.
 */
package com.vellenex.visonicalerts.data.flutterbridge.geofence

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class LocationPermissionBelowAndroidQStrategy(private val activity: Activity): LocationPermissionStrategy {
    private var requestLocationPermissionListener: ((Boolean) -> Unit)? = null

    override fun checkLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun requestLocationPermission(listener: (Boolean) -> Unit) {
        requestLocationPermissionListener = listener
        val foregroundLocationApproved = ActivityCompat.checkSelfPermission(
            activity, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (foregroundLocationApproved) {
            requestLocationPermissionListener?.invoke(true)
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_LOCATION_PERMISSION
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result counts as a refusal.
        if (permissions.isEmpty() || grantResults.isEmpty()) {
            requestLocationPermissionListener?.invoke(false)
            return
        }

        // The answer is true only if every returned result is granted; for other request codes no
        // answer is sent.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            var isPermissionGranted = true
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = false
                    break
                }
            }
            requestLocationPermissionListener?.invoke(isPermissionGranted)
        }
    }
}
