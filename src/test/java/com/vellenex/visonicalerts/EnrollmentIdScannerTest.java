/*
 * Drives the enrollment ID scanner end to end. A scanId call on its method channel leads to the
 * camera permission request and to ScanActivity started for a result. Camera preview frames are
 * shown with a set recognizer text, and the result is handed back to MainActivity, which answers
 * the pending call. Answers can arrive long after the call, so they are collected in arrival
 * order. The frames are built here, so their contrast and layout decide whether the scanner reads
 * them.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.vision.text.TextRecognizer;
import com.ragnarok.rxcamera.RxCamera;
import com.vellenex.visonicalerts.enrollment_id_scanner.ScanActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import io.flutter.plugin.common.JSONMessageCodec;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentIdScannerTest {
    /**
     * For this scene the scanner answers 123-4567, dropping the leading 1D.
     */
    private static final String ID_SCENE = "ID: 1D123-4567";

    private AppHarness harness;
    private final List<JSONArray> answers = new ArrayList<>();
    private ActivityController<ScanActivity> scan;
    private ShadowActivity.IntentForResult scanStart;

    @Before public void setUp() {
        // A back camera with orientation 90 is registered before launch so the scanner can find
        // one; the last test clears it to make the camera fail.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        harness = new AppHarness();
    }

    /** Calls scanId as Dart does; its answer, now or later, goes to answers. */
    private void scanId() {
        Map<String, Object> call = new HashMap<>();
        call.put("method", "scanId");
        // The reply callback may run during this call or only after the scan ends.
        harness.dart.dispatchFromDart("enrollment_id_scanner", JSONMessageCodec.INSTANCE.encodeMessage(call),
                reply -> answers.add((JSONArray) JSONMessageCodec.INSTANCE.decodeMessage(reply)));
        harness.idle();
    }

    /** The user's answer to the camera permission request, then the scanner started for a result. */
    private void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(harness.controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        if (grant) {
            // The permission is granted in the shadow application before the result is delivered,
            // so a later permission check also passes.
            shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA);
        }
        harness.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        harness.idle();
        if (grant) {
            startScan();
        }
    }

    private void startScan() {
        scanStart = shadowOf(harness.controller.get()).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scanStart.intent.getComponent().getClassName());
        scan = Robolectric.buildActivity(ScanActivity.class, scanStart.intent).setup();
    }

    /** Android hands the finished scanner's result back to MainActivity. */
    private void finishScan() {
        assertTrue(scan.get().isFinishing());
        ShadowActivity finished = shadowOf(scan.get());
        // The result goes back with the intent taken in startScan, together with the scanner's own
        // result code and data.
        shadowOf(harness.controller.get()).receiveResult(scanStart.intent, finished.getResultCode(), finished.getResultIntent());
        harness.idle();
    }

    private Camera camera() {
        RxCamera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan.get(), "cameraIDRecognizer"), "camera");
        return camera.getNativeCamera();
    }

    /** An NV21 frame of a chequered scene of this contrast; with sidesOnly, its middle half is flat. */
    private byte[] frame(int contrast, boolean sidesOnly) {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // NV21 holds the width × height luma plane followed by half as many chroma bytes, which
        // are left zero here.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            int x = i % size.width;
            int y = i / size.width;
            boolean flat = sidesOnly && Math.abs(x - size.width / 2) < size.width / 4;
            // Luma alternates in 2×2 blocks: (0,0) and (1,1) are 0, while (2,0) is contrast. Flat
            // pixels lie less than a quarter width from the middle, so at width 640 they are
            // columns 161 to 479.
            frame[i] = (byte) (flat ? 0 : (x / 2 + y / 2) % 2 * contrast);
        }
        return frame;
    }

    /** Shows the scene to the camera, which sends this frame every 50 ms until the scanner finishes or time is up. */
    private void show(String scene, byte[] frame, long millis) throws InterruptedException {
        TextRecognizer.setScene(scene);
        Camera camera = camera();
        // The limit is wall-clock time. Each round sleeps 20 ms so the recognition thread can
        // work, then advances the main looper by 50 ms.
        for (long end = System.currentTimeMillis() + millis; !scan.get().isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test public void scanIdAnswersTheIdThatTheCameraReads() throws Exception {
        scanId();
        scanId();
        // The second call is answered at once with already_active while the first stays pending.
        assertEquals(1, answers.size());
        assertEquals("already_active", answers.get(0).getString(0));

        answerPermission(true);
        // A scene whose only label is IDX 12-345 is not accepted within 400 ms.
        show("Model 55\n\nIDX 12-345", frame(200, false), 400);
        assertFalse(scan.get().isFinishing());
        show(ID_SCENE, frame(200, false), 5000);
        finishScan();
        assertEquals("123-4567", answers.get(1).getString(0));
    }

    @Test public void onlySharpFramesInsideTheCrosshairAreRead() throws Exception {
        scanId();
        answerPermission(true);
        show(ID_SCENE, frame(200, true), 400);
        assertFalse(scan.get().isFinishing());
        show(ID_SCENE, frame(2, false), 400);
        assertFalse(scan.get().isFinishing());
        // Contrast 2 is not read and leads to an autofocus request, while contrast 3 below is
        // enough.
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        show(ID_SCENE, frame(3, false), 5000);
        finishScan();
        assertEquals("123-4567", answers.get(0).getString(0));
    }

    @Test public void lettersReadAsDigitsAndTheFirstMatchingBlockWins() throws Exception {
        scanId();
        answerPermission(true);
        // The first block has no ID label. The second reads I, O, B, b and l as 1, 0, 8, 6 and 1,
        // and the third is never used.
        show("SN 55\n\nID: IO2-B5bl\n\nID: 1D999-9999", frame(200, false), 5000);
        finishScan();
        assertEquals("102-8561", answers.get(0).getString(0));
    }

    @Test public void flashlightTogglesAndCloseAnswersNull() {
        scanId();
        answerPermission(true);
        ImageView flashlight = scan.get().findViewById(R.id.toggle_flashlight);
        flashlight.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flashlight_on, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
        flashlight.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flashlight_off, shadowOf(flashlight.getDrawable()).getCreatedFromResId());

        // Camera and executor are taken before closing; closing releases the camera, shuts the
        // recognition executor down and answers null.
        Camera camera = camera();
        ExecutorService recognition = ReflectionHelpers.getField(ReflectionHelpers.getField(scan.get(), "cameraIDRecognizer"), "executor");
        scan.get().findViewById(R.id.close_camera).performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(recognition.isShutdown());
        finishScan();
        assertTrue(answers.get(0).isNull(0));
    }

    @Test public void deniedPermissionAndMissingCameraAnswerErrors() throws Exception {
        scanId();
        answerPermission(false);
        assertEquals("photo_access_denied", answers.get(0).getString(0));

        // With no camera registered and the permission already granted, scanId starts the scanner
        // directly, and idling lets it fail with camera_failed.
        ShadowCamera.clearCameraInfo();
        shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA);
        scanId();
        startScan();
        harness.idle();
        finishScan();
        assertEquals("camera_failed", answers.get(1).getString(0));
    }
}
