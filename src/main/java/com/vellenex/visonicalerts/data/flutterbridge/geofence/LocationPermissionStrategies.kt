/*
 * Shared request code the strategies send with their requests and match in results.
 */
package com.vellenex.visonicalerts.data.flutterbridge.geofence

const val REQUEST_LOCATION_PERMISSION = 1001
