// Replacement for RxCamera (com.ragnarok.rxcamera): one preview frame, as the camera delivered it.
package com.ragnarok.rxcamera;

import android.hardware.Camera;

public class RxCameraData {
    /** The frame in the preview format (NV21), at the preview size. */
    public final byte[] cameraData;
    public final Camera camera;

    public RxCameraData(byte[] cameraData, Camera camera) {
        this.cameraData = cameraData;
        this.camera = camera;
    }
}
