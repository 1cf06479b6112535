/*
 * Checks whether GPS location is on and, if not, asks Google Play services whether the device's
 * location settings satisfy a high-accuracy request. When those settings can be resolved, it
 * prompts the user through the system settings dialog. The settings request is built once in the
 * constructor and reused by each turnGPSOn call. The context must be an Activity, since the task
 * listeners and the resolution dialog are tied to it. Results reach the caller through
 * OnGpsListener or, after the dialog, through the Activity's result with GPS_REQUEST.
 */
package com.vellenex.visonicalerts.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

public class GpsUtils {
    /**
     * Request code for the resolution dialog; the hosting Activity must be able to tell it apart
     * from its other request codes.
     */
    public static final int GPS_REQUEST = 17373;
    private Context context;
    private LocationManager locationManager;
    private SettingsClient mSettingsClient;
    private LocationSettingsRequest mLocationSettingsRequest;

    public interface OnGpsListener {
        void onGPSOnStatus(boolean gpsOn);
    }

    /**
     * Asks for high-accuracy updates every 5000 ms, accepted as often as every 1000 ms; here it
     * describes the settings the check requires.
     */
    public LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        return locationRequest;
    }

    public GpsUtils(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mSettingsClient = LocationServices.getSettingsClient(context);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(createLocationRequest());
        builder.setAlwaysShow(true); //this is the key ingredient
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Reflects only the GPS provider; network-based location being on does not count.
     */
    public boolean isGPSOn() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void turnGPSOn(OnGpsListener onGpsListener) {

        // When GPS is already on, the listener is told true at once, without contacting Play
        // services.
        if (isGPSOn()) {
            if (onGpsListener != null) {
                onGpsListener.onGPSOnStatus(true);
            }
        } else {

            mSettingsClient
                    .checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener((Activity) context, locationSettingsResponse -> {

                        if (onGpsListener != null) {
                            onGpsListener.onGPSOnStatus(true);
                        }
                    })
                    .addOnFailureListener((Activity) context, e -> {
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                //Location settings are not satisfied, but this can be fixed
                                //by showing the user a dialog.
                                try {
                                    //Show the dialog by calling startResolutionForResult(),
                                    //and check the result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(
                                            (Activity) context,
                                            GPS_REQUEST
                                    );
                                    // Returning here means the listener is not called; the outcome
                                    // comes only through the dialog's activity result.
                                    return;
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("ContentValues", "PendingIntent unable to execute request.");
                                }
                                // Any other status code, or a dialog that cannot be launched,
                                // falls through to report false.
                                break;
                        }

                        if (onGpsListener != null) {
                            onGpsListener.onGPSOnStatus(false);
                        }
                    });
        }
    }
}
