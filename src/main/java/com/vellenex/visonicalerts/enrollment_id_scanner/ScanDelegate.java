/*
 * Runs one enrollment-id scan per Flutter method call and sends the outcome back through the
 * call's result. scanId stores the call and result as pending and asks for camera permission when
 * it is needed. Otherwise, or once permission is granted in onRequestPermissionsResult, it starts
 * ScanActivity for a result. onActivityResult or a permission denial then answers the stored
 * result and clears it. Because a non-null pendingResult marks a scan in progress, only one scan
 * can be outstanding at a time.
 */
package com.vellenex.visonicalerts.enrollment_id_scanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * This class handles processing scan Id requests and sending back the scan results
 */
class ScanDelegate implements PluginRegistry.ActivityResultListener,
        PluginRegistry.RequestPermissionsResultListener {

    /**
     * Distinct request codes let the two callbacks recognise their own requests; any other code
     * makes them return false so other listeners can handle it.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1001;
    private static final int REQUEST_SCAN = 1002;

    private Activity activity;

    private MethodChannel.Result pendingResult;
    private MethodCall methodCall;

    ScanDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * scan id, and response to flutter.
     */
    void scanId(MethodCall methodCall, MethodChannel.Result result) {
        // A second call while one is pending gets already_active on its own result, and the first
        // call's result stays pending.
        if (!setPendingMethodCallAndResult(methodCall, result)) {
            finishWithAlreadyActiveError(result);
            return;
        }

        // When permission is missing, the flow stops here and resumes in
        // onRequestPermissionsResult, which launches the scan or reports a denial.
        if (PermissionUtils.needRequestCameraPermission(activity)
                && !PermissionUtils.isCameraPermissionGranted(activity)) {
            PermissionUtils.askForCameraPermission(activity, REQUEST_CAMERA_PERMISSION);
            return;
        }

        launchScanActivity();
    }


    /**
     * pendingResult doubles as the busy flag: a non-null value rejects the new call and leaves the
     * stored call and result unchanged.
     */
    private boolean setPendingMethodCallAndResult(
            MethodCall methodCall, MethodChannel.Result result) {
        if (pendingResult != null) {
            return false;
        }

        this.methodCall = methodCall;
        pendingResult = result;

        return true;
    }

    private void launchScanActivity() {
        Intent intent = new Intent(activity, ScanActivity.class);
        activity.startActivityForResult(intent, REQUEST_SCAN);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK with no DETECTED_ID extra, or with no intent at all, is reported as
                // a camera failure rather than as a null id.
                if (intent != null && intent.hasExtra(ScanActivity.DETECTED_ID)) {
                    String enrollmentId = intent.getStringExtra(ScanActivity.DETECTED_ID);
                    finishWithSuccess(enrollmentId);
                } else {
                    // Scan reported success but returned no id
                    finishWithError("camera_failed", "Camera failed");
                }
            } else {
                // Cancelling, or any other non-OK result code, is reported as a success with a
                // null id, not as an error.
                finishWithSuccess(null);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as a denial, so the denial path answers the pending
        // call instead of leaving it unanswered.
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0]
                == PackageManager.PERMISSION_GRANTED;

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (isPermissionGranted) {
                launchScanActivity();
            } else {
                finishWithError("photo_access_denied", "Camera is not allowed");
            }

            return true;
        }

        return false;
    }

    private void finishWithAlreadyActiveError(MethodChannel.Result result) {
        result.error("already_active", "Enrollment Id scanner is already active", null);
    }

    /**
     * Clears both fields after answering, so the next scanId call is accepted.
     */
    private void finishWithSuccess(String enrollmentId) {
        pendingResult.success(enrollmentId);
        methodCall = null;
        pendingResult = null;
    }

    /**
     * The null check turns a late or repeated callback into a no-op once the pending call has
     * already been answered.
     */
    private void finishWithError(String errorCode, String errorMessage) {
        if (pendingResult != null) {
            pendingResult.error(errorCode, errorMessage, null);
            methodCall = null;
            pendingResult = null;
        }
    }
}
