/*
 * Common contract for the location strategies: request with a yes/no listener, check the current
 * state, and receive forwarded results.
 */
package com.vellenex.visonicalerts.data.flutterbridge.geofence

interface LocationPermissionStrategy {
    fun requestLocationPermission(listener: (Boolean) -> Unit)
    fun checkLocationPermission(): Boolean
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    )
}
