// Replacement for RxCamera (com.ragnarok.rxcamera): maps a point of the preview view onto the camera's area coordinates.
package com.ragnarok.rxcamera.config;

import android.graphics.Point;
import android.graphics.Rect;

public class CameraUtil {
    private static final int AREA_MIN = -1000;
    private static final int AREA_MAX = 1000;

    /**
     * A square of areaSize around the point, in the -1000..1000 coordinates of Camera.Area, where
     * the point lies in a view of outerSize; kept inside those coordinates.
     */
    public static Rect transferCameraAreaFromOuterSize(Point center, Point outerSize, int areaSize) {
        int x = toArea((float) center.x / outerSize.x);
        int y = toArea((float) center.y / outerSize.y);
        int half = areaSize / 2;
        return new Rect(clamp(x - half), clamp(y - half), clamp(x + half), clamp(y + half));
    }

    private static int toArea(float fraction) {
        // an unmeasured view (size 0) gives NaN, which rounds to the centre
        return clamp(Math.round(AREA_MIN + fraction * (AREA_MAX - AREA_MIN)));
    }

    private static int clamp(int value) {
        return Math.max(AREA_MIN, Math.min(AREA_MAX, value));
    }
}
