// Replacement for RxCamera (com.ragnarok.rxcamera): the chosen camera settings, and the orientations found when it opens.
package com.ragnarok.rxcamera.config;

import android.graphics.Point;
import android.hardware.Camera;

public class RxCameraConfig {
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /** Preview size wanted, or null for the camera's own. */
    public Point preferPreviewSize;
    /** Whether a preview size may match the wanted size with its sides swapped (landscape sensor, portrait view). */
    public boolean anyOrientation;
    /** Whether the camera binds the texture's surface itself once the surface exists. */
    public boolean handleSurfaceEvent;

    /** Set when the camera opens: the sensor's orientation and the rotation given to the preview, in degrees. */
    public int cameraOrien;
    public int displayOrientation;
}
