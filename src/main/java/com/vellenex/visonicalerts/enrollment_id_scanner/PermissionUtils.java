package com.vellenex.visonicalerts.enrollment_id_scanner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Camera permission checks and requests for the scanner.
 */
class PermissionUtils {

    /**
     * Runtime permissions exist from Android 6.0 (API 23); before that the manifest grants them.
     */
    static boolean needRequestCameraPermission(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * ContextCompat also answers before API 23, where the manifest grant alone decides.
     */
    static boolean isCameraPermissionGranted(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes back to the activity's onRequestPermissionsResult with this request code.
     */
    static void askForCameraPermission(Activity activity, int requestCode) {
        // Asynchronous: this returns before the user answers, and the request code tells this
        // answer apart from other requests.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }
}
