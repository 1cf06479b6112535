// Replacement for RxCamera (com.ragnarok.rxcamera): builds an RxCameraConfig.
package com.ragnarok.rxcamera.config;

import android.graphics.Point;
import android.hardware.Camera;

public class RxCameraConfigChooser {
    private final RxCameraConfig config = new RxCameraConfig();

    public static RxCameraConfigChooser obtain() {
        return new RxCameraConfigChooser();
    }

    public RxCameraConfigChooser useBackCamera() {
        config.cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        return this;
    }

    public RxCameraConfigChooser setPreferPreviewSize(Point size, boolean anyOrientation) {
        config.preferPreviewSize = size;
        config.anyOrientation = anyOrientation;
        return this;
    }

    public RxCameraConfigChooser setHandleSurfaceEvent(boolean handleSurfaceEvent) {
        config.handleSurfaceEvent = handleSurfaceEvent;
        return this;
    }

    public RxCameraConfig get() {
        return config;
    }
}
