/*
 * Answers Flutter method-channel calls about geofencing by reading the method name and arguments,
 * checking them for null, and forwarding them to the injected GeofenceController. Status queries
 * reply at once with the controller's value. Add, change and remove give the controller callbacks
 * that complete the same Result later. Add and change share sendLocationData, so both reply with a
 * map of latitude, longitude and radius, or else with an error code.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import android.annotation.SuppressLint

import com.vellenex.visonicalerts.data.flutterbridge.geofence.GeofenceController

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class GeofenceMethodCallHandler constructor(private val geofenceController: GeofenceController) :
    MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        // A null method name, or a name not listed below, is ignored, so the Flutter side gets no
        // reply for that call.
        call.method?.let { method ->
            when (method) {
                "isGeofencingEnabled" -> isGeofencingEnabled(result)
                "removeGeofence" -> removeGeofence(call.argument<String>("geoZoneId"), result)
                "addGeofence" -> addGeofence(call.argument<String>("geoZoneId"), call.argument<Int>("radius"), result)
                "changeGeofence" -> changeGeofence(
                    call.argument<String>("geoZoneId"),
                    call.argument<Double>("latitude"),
                    call.argument<Double>("longitude"),
                    call.argument<Int>("radius"),
                    result
                )
                "isGPSOn" -> isGPSOn(result)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun isGPSOn(result: MethodChannel.Result) {

        result.success(geofenceController.isGPSOn())
    }

    @SuppressLint("MissingPermission")
    private fun isGeofencingEnabled(result: MethodChannel.Result) {
        result.success(geofenceController.isGeofencingEnabled())
    }

    @SuppressLint("MissingPermission")
    private fun addGeofence(geoZoneId: String?, radius: Int?, result: MethodChannel.Result) {
        // Both arguments are checked before the controller is called, so a missing key never
        // reaches it; Flutter receives the WRONG_ARGUMENT error instead.
        if (radius == null || geoZoneId == null) {
            result.error("WRONG_ARGUMENT", "geoZoneId or radius parameter can't be null", null)
        } else {
            // The success callback sends the requested radius back with the coordinates the
            // controller reports. The failure callback passes the controller's error string as the
            // Flutter error code, with no message or details.
            geofenceController.addGeofence(geoZoneId,radius,{latitude,longitude ->
                sendLocationData(latitude,longitude,radius,result)
            },{error ->
                result.error(error,null,null)
            })
        }
    }

    @SuppressLint("MissingPermission")
    private fun changeGeofence(geoZoneId: String?, latitude: Double?, longitude: Double?, radius: Int?, result: MethodChannel.Result) {
        // All four values must be present. The early return keeps the Result from being answered
        // twice.
        if (radius == null || geoZoneId == null || latitude == null || longitude == null) {
            result.error("WRONG_ARGUMENT", "Parameters contains null", null)
            return
        }
        // The reply carries the coordinates that the controller's callback reports, paired with
        // the radius from the call.
        geofenceController.updateGeofenceForPanel(geoZoneId, radius, latitude, longitude,{lat,lng ->
            sendLocationData(lat,lng,radius,result)
        },{error ->
            result.error(error,null,null)
        })
    }

    /**
     * Turns callback coordinates into the reply. For example, (32.1, 34.8) with radius 100 becomes
     * {latitude: 32.1, longitude: 34.8, radius: 100}. A null coordinate produces the LAT_LANG_NULL
     * error instead.
     */
    private fun sendLocationData(latitude: Double?, longitude: Double?, radius: Int?, result: MethodChannel.Result) {
        if (latitude == null || longitude == null) {
            result.error("LAT_LANG_NULL", "latitude or longitude can't be null", null)
        } else {
            result.success(
                mapOf(
                    "latitude" to latitude,
                    "longitude" to longitude,
                    "radius" to radius
                )
            );
        }
    }

    @SuppressLint("MissingPermission")
    private fun removeGeofence(geoZoneId: String?, result: MethodChannel.Result) {
        if (geoZoneId == null) {
            result.error("WRONG_ARGUMENT", "geoZoneId parameter can't be null", null)
        } else {
            // The controller's success flag goes straight back to Flutter; this path has no error
            // callback.
            geofenceController.removeGeofence(geoZoneId,{success ->
                result.success(success)
            })
        }
    }

}
