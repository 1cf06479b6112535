// Replacement for RxCamera (com.ragnarok.rxcamera): an android.hardware.Camera opened, previewed, read and driven through RxJava 1.
package com.ragnarok.rxcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.view.WindowManager;

import com.ragnarok.rxcamera.config.RxCameraConfig;

import java.io.IOException;
import java.util.List;

import rx.Emitter;
import rx.Observable;

public class RxCamera {
    private static final String TAG = "RxCamera";

    private final Camera camera;
    private final RxCameraConfig config;
    private volatile boolean opened = true;

    private RxCamera(Camera camera, RxCameraConfig config) {
        this.camera = camera;
        this.config = config;
    }

    /**
     * Opens the first camera that faces the configured way when subscribed, with NV21 preview
     * frames of the supported size nearest the preferred one, and the preview turned to the display.
     */
    public static Observable<RxCamera> open(Context context, RxCameraConfig config) {
        return Observable.fromCallable(() -> {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int count = Camera.getNumberOfCameras();
            int id = 0;
            for (; id < count; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == config.cameraFacing) {
                    break;
                }
            }
            if (id == count) {
                throw new IOException("No camera facing " + config.cameraFacing);
            }
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            if (config.preferPreviewSize != null) {
                Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes(), config.preferPreviewSize, config.anyOrientation);
                parameters.setPreviewSize(size.width, size.height);
            }
            camera.setParameters(parameters);

            int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
            config.cameraOrien = info.orientation;
            config.displayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(config.displayOrientation);
            return new RxCamera(camera, config);
        });
    }

    private static Camera.Size nearestSize(List<Camera.Size> sizes, Point wanted, boolean anyOrientation) {
        Camera.Size nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int distance = Math.abs(size.width - wanted.x) + Math.abs(size.height - wanted.y);
            if (anyOrientation) {
                distance = Math.min(distance, Math.abs(size.width - wanted.y) + Math.abs(size.height - wanted.x));
            }
            if (distance < nearestDistance) {
                nearest = size;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Shows the preview on the texture: now if its surface exists, else (with handleSurfaceEvent)
     * once the surface comes, which Camera allows after startPreview.
     */
    public Observable<RxCamera> bindTexture(TextureView texture) {
        return Observable.fromCallable(() -> {
            if (texture.isAvailable()) {
                camera.setPreviewTexture(texture.getSurfaceTexture());
            } else if (!config.handleSurfaceEvent) {
                throw new IOException("The texture has no surface");
            }
            if (config.handleSurfaceEvent) {
                texture.setSurfaceTextureListener(new TextureListener());
            }
            return this;
        });
    }

    public Observable<RxCamera> startPreview() {
        return Observable.fromCallable(() -> {
            camera.startPreview();
            return this;
        });
    }

    public Request request() {
        return new Request();
    }

    public Action action() {
        return new Action();
    }

    public Camera getNativeCamera() {
        return camera;
    }

    public RxCameraConfig getConfig() {
        return config;
    }

    public boolean isOpenCamera() {
        return opened;
    }

    /** Stops the preview and releases the camera; later calls do nothing. */
    public void closeCamera() {
        if (opened) {
            opened = false;
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

    public class Request {
        /**
         * The frames of the preview callback, at most one a period: a frame is passed on when the
         * period has gone by since the last one passed on. Unsubscribing removes the callback.
         */
        public Observable<RxCameraData> periodicDataRequest(long periodMillis) {
            return Observable.create(emitter -> {
                long[] lastFrameTime = { -1 };
                camera.setPreviewCallback((data, nativeCamera) -> {
                    long now = SystemClock.elapsedRealtime();
                    if (lastFrameTime[0] < 0 || now - lastFrameTime[0] >= periodMillis) {
                        lastFrameTime[0] = now;
                        emitter.onNext(new RxCameraData(data, nativeCamera));
                    }
                });
                emitter.setCancellation(() -> {
                    if (opened) {
                        camera.setPreviewCallback(null);
                    }
                });
            }, Emitter.BackpressureMode.DROP);
        }
    }

    public class Action {
        /** Focuses on the areas (where the camera takes focus areas); emits once the focus ends. */
        public Observable<RxCamera> areaFocusAction(List<Camera.Area> areas) {
            return Observable.create(emitter -> {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusAreas(areas);
                    camera.setParameters(parameters);
                }
                camera.autoFocus((success, nativeCamera) -> {
                    emitter.onNext(RxCamera.this);
                    emitter.onCompleted();
                });
            }, Emitter.BackpressureMode.NONE);
        }

        /** Meters the exposure on the areas where the camera takes metering areas. */
        public Observable<RxCamera> areaMeterAction(List<Camera.Area> areas) {
            return Observable.fromCallable(() -> {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    parameters.setMeteringAreas(areas);
                    camera.setParameters(parameters);
                }
                return RxCamera.this;
            });
        }

        /** Turns the flash on as a torch, or off; a camera without that mode fails in setParameters. */
        public Observable<RxCamera> flashAction(boolean on) {
            return Observable.fromCallable(() -> {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                return RxCamera.this;
            });
        }
    }

    private class TextureListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (opened) {
                try {
                    camera.setPreviewTexture(surface);
                } catch (IOException e) {
                    Log.e(TAG, "Preview texture", e);
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
