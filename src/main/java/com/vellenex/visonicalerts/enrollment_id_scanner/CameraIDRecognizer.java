/*
 * Opens the back camera through RxCamera into a `TextureView` placed in the given view group and
 * scales that view to fill it. Every 50 ms it crops the centre of each preview frame's luminance
 * to the crosshair-sized area and scores the crop's sharpness. Low scores trigger autofocus, and
 * frames scoring 30 or less are dropped. A single-thread executor runs text recognition on one
 * frame at a time while the sharpest waiting frame is held back. Each recognized block is
 * normalised, and the digits after "1d" are emitted. Subscribing to `start()` sets everything up,
 * and unsubscribing runs `stop()`; `init()` must run before `receive()`, because cropping needs
 * the preview size and scales it records.
 */
package com.vellenex.visonicalerts.enrollment_id_scanner;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.ragnarok.rxcamera.RxCamera;
import com.ragnarok.rxcamera.RxCameraData;
import com.ragnarok.rxcamera.config.CameraUtil;
import com.ragnarok.rxcamera.config.RxCameraConfig;
import com.ragnarok.rxcamera.config.RxCameraConfigChooser;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class CameraIDRecognizer {

    /**
     * A cropped NV21 buffer with its width, height and frame number; its sharpness is computed
     * once, in the constructor.
     */
    public static class CropFrame {
        final byte[] buffer;
        final int w;
        final int h;
        final int id;
        final double variance;

        public CropFrame( byte[] buffer, int w, int h, int id ) {
            this.buffer = buffer;
            this.w = w;
            this.h = h;
            this.id = id;
            this.variance = calcVariance();
        }

        public double getVariance() {
            return variance;
        }

        public byte[] getBuffer() {
            return buffer;
        }

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }

        public int getId() {
            return id;
        }


        /**
         * Applies a 4-neighbour Laplacian at each interior pixel and returns the sample variance
         * of those values; a flat frame gives 0, and a pixel of 100 with four neighbours of 90
         * gives 4*100-360 = 40. With a 3x3 crop, count is 1 and the result is 0/0 = NaN, which
         * fails the later > 30 filter.
         */
        private double calcVariance() {

            // Variance of the Laplacian, computed with Welford's online algorithm

            double mean = 0;
            double ssd = 0;
            double laplacian;
            int count = 0;
            for( int i = 1; i < w - 1; i++ ) {
                for( int j = 1; j < h - 1; j++ ) {
                    count++;
                    // Index i + j*w is column i, row j, so only the first w*h bytes (the luminance
                    // plane) are read; `& 0xFF` turns the signed bytes into brightness values from
                    // 0 to 255.
                    laplacian = 4 * ( buffer[i + j * w] & 0xFF ) - ( buffer[i - 1 + j * w] & 0xFF ) - ( buffer[i + ( j - 1 ) * w] & 0xFF ) - ( buffer[i + 1 + j * w] & 0xFF ) - ( buffer[i + ( j + 1 ) * w] & 0xFF );
                    double delta = laplacian - mean;
                    mean += delta / count;
                    ssd += delta * ( laplacian - mean );
                }
            }
            return ssd / ( count - 1 );
        }

    }

    private static final String TAG = "CameraIDRecognizer";
    /**
     * Matches "1d" followed by three digits, a hyphen and four digits; group 1 is the
     * digits-and-hyphen part that gets emitted.
     */
    private static final Pattern pattern = Pattern.compile( "1d(\\d{3}-\\d{4})", Pattern.CASE_INSENSITIVE );
    private final ViewGroup cameraView;
    private RxCamera camera;
    private TextureView texture;

    /**
     * X and y scale factors applied to the preview by `createPreviewCropMatrix`; `receive` divides
     * by them to turn the on-screen crop into a share of the camera frame.
     */
    private float[] scales = new float[] { 1f, 1f };

    private boolean flashLightMode = false;
    private int cameraOrientation;
    private Camera.Size size;
    private int displayOrientation;
    private int viewWidth;
    private int viewHeight;
    private Action0 initListener;
    private int cropWidth;
    private int cropHeight;
    private Subscription cameraSubscription;
    private byte[] lastBuffer;
    private ExecutorService executor;
    private TextRecognizer recognizer;
    /**
     * Frame counter, reset on each subscription and incremented in `receive`; it becomes the frame
     * id passed to the recognizer.
     */
    private int id = 0;
    /**
     * Sharpest frame seen while a recognition is running; it is cleared when handed to the
     * recognizer.
     */
    private CropFrame bestFrame;
    /**
     * The running recognition task; null or done means the executor is free for the next frame.
     */
    private Future<?> future;
    /**
     * Volatile because it is set by the thread that calls `focus`, cleared in the focus callbacks,
     * and read in `receive` on a computation thread; it blocks overlapping focus requests.
     */
    private volatile boolean isFocusing = false;


    public CameraIDRecognizer( ViewGroup cameraView ) {
        this.cameraView = cameraView;
    }

    /**
     * Stores the view size and crop size in view pixels; the returned Observable is cold, so the
     * camera opens only when something subscribes, and again on each new subscription.
     */
    public Observable< String > start( int viewWidth, int viewHeight, int cropWidth, int cropHeight ) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.cropWidth = cropWidth;
        this. cropHeight = cropHeight;

        return Observable.< String >create( subscriber -> {

            // Resets per-subscription state, so a restarted scan does not reuse a frame or focus
            // flag from an earlier run.
            id = 0;
            bestFrame = null;
            isFocusing = false;
            final TextRecognizer recognizer = this.recognizer = new TextRecognizer.Builder( getContext() ).build();
            executor = Executors.newSingleThreadExecutor();

            // Only frames with sharpness above 30 reach recognition; `receive` has already asked
            // for autofocus on frames below 20.
            cameraSubscription = openCamera()

                            .filter( frame -> frame.getVariance() > 30.0  )

                            .subscribe(
                            newFrame -> {
                                // When the executor is free, the held best frame is sent if one
                                // exists; otherwise this new frame is sent. In the first case the
                                // new frame is not compared and is dropped.
                                if( this.bestFrame == null ) {
                                    this.bestFrame = newFrame;
                                }
                                if( future == null || future.isDone() ) {
                                    Log.d( TAG, "Start process " + this.bestFrame.getVariance() + " " + this.bestFrame.getId() );

                                    // The buffer's length, w*h*3/2, matches NV21 for the given
                                    // size. The rotation is a quarter-turn count from 0 to 3: for
                                    // example, camera 90 and display 90 give (90+90+270)%360/90 =
                                    // 1.
                                    final Frame frame = new Frame.Builder()
                                            .setImageData( ByteBuffer.wrap( this.bestFrame.getBuffer() ), this.bestFrame.getW(), this.bestFrame.getH(), ImageFormat.NV21 )
                                            .setTimestampMillis( System.currentTimeMillis() )
                                            .setId( this.bestFrame.getId() )
                                            .setRotation( ( cameraOrientation + displayOrientation + 360 - 90 ) % 360 / 90 )
                                            .build();
                                    // Cleared so that frames arriving during this recognition
                                    // start collecting a new best.
                                    this.bestFrame = null;

                                    // Runs on the single executor thread, so at most one `detect`
                                    // call runs at a time; the lambda uses the local recognizer
                                    // captured for this subscription.
                                    future = executor.submit(
                                            () -> {
                                                SparseArray< TextBlock > detections = recognizer.detect( frame );

                                                Log.d( TAG, "Recognized " + frame.getMetadata().getId() + ": " + ( System.currentTimeMillis() - frame.getMetadata().getTimestampMillis() ) );


                                                // Stops at the first block that matches, so at most
                                                // one ID is emitted per recognized frame; the
                                                // emission happens on the executor thread.
                                                for( int i = 0; i < detections.size(); i++ ) {
                                                    final TextBlock code = detections.valueAt( i );
                                                    Log.v( TAG, "Detection " + i + ": " + code.getValue() );

                                                    // "B" becomes "8" and "b" becomes "6" before
                                                    // lowercasing, then "i" and "l" become "1" and "o"
                                                    // becomes "0". Everything except '-', 'd', digits
                                                    // and newlines is removed. For example,
                                                    // "ID:123-4567" becomes "1d123-4567", and group 1 is
                                                    // "123-4567". Newlines are kept, so text split
                                                    // across lines does not join into a match.
                                                    final String value = code.getValue()
                                                            .replaceAll( "B", "8" )
                                                            .replaceAll( "b", "6" )
                                                            .toLowerCase()
                                                            .replaceAll( "i|l", "1" )
                                                            .replaceAll( "o", "0" )
                                                            .replaceAll( "[^-d\\d\\n]", "" );

                                                    final Matcher m = pattern.matcher( value );
                                                    if( m.find() ) {
                                                        Log.i( TAG, "Found DeviceId: " + m.group( 1 ) );
                                                        subscriber.onNext( m.group( 1 ) );
                                                        return;
                                                    }
                                                }

                                            } );
                                } else {
                                    // While a recognition is busy, keeps whichever of the held and
                                    // new frames is sharper.
                                    if( this.bestFrame == null || this.bestFrame.getVariance() < newFrame.getVariance() ) {
                                        this.bestFrame = newFrame;
                                        Log.d( TAG, "Set best frame to " + this.bestFrame.getVariance() + " " + this.bestFrame.getId() );
                                    }
                                }

                            }, subscriber::onError, subscriber::onCompleted  );

        } )
        .doOnUnsubscribe( this::stop );
    }

    /**
     * Closes the camera before unsubscribing, removes the preview view, and ends the executor once
     * it has released the recognizer; calling it again does nothing.
     */
    private void stop() {
        if( cameraSubscription != null ) {
            if( camera != null ) {
                camera.closeCamera();
            }
            camera = null;
            cameraSubscription.unsubscribe();
            cameraSubscription = null;
        }

        if( executor != null ) {
            // Runs after a recognition that is still going on.
            executor.execute( recognizer::release );
            executor.shutdown();
            executor = null;
        }

        if( texture != null ) {
            cameraView.removeView( texture );
            texture = null;

        }
    }

    /**
     * Builds the frame pipeline: open the camera, bind the texture, start the preview, run `init`
     * once, then request a frame every 50 ms. Each of the three `onBackpressureDrop` stages
     * discards frames when the next step is still busy: before the hop to the computation
     * scheduler, after it, and after cropping.
     */
    private Observable< CropFrame > openCamera() {
        // The view is added at index 0, so it draws beneath the group's other children.
        texture = new TextureView( getContext() );
        texture.setFitsSystemWindows( true );

        // add preview first
        cameraView.addView( texture, 0 );

        // set up config for TextureView
        final RxCameraConfig config = RxCameraConfigChooser.obtain().useBackCamera().setPreferPreviewSize( new Point( viewWidth, viewHeight ), true ).setHandleSurfaceEvent( true )
                .get();
        // Touching the preview focuses and meters on the touched point.
        texture.setOnTouchListener( this::focus );

        return RxCamera.open( getContext(), config )
                .flatMap( camera -> camera.bindTexture( texture ) )
                .flatMap( RxCamera::startPreview )
                .doOnNext( this::init )
                .flatMap( camera -> camera.request().periodicDataRequest( 50 ) )
                .onBackpressureDrop( data -> Log.d( TAG, "DROP FRAME 1!!" ) )
                .observeOn( Schedulers.computation() )
                .onBackpressureDrop( rxCameraData -> Log.d( TAG, "DROP FRAME 2!!" ) )
                .map( this::receive )
                .onBackpressureDrop( frame -> Log.d( TAG, "DROP FRAME 3!!" ) );
    }

    /**
     * Sizes the crop in camera pixels, with the axes crossed: camera width uses yRatio and camera
     * height uses xRatio. For example, with view 1000x2000, crop 500x250, scales {1,1} and preview
     * 2000x1000, xRatio = 0.5 and yRatio = 0.125. That gives a resultW of 250 and a resultH of
     * 500, each rounded down to an even number.
     */
    private CropFrame receive( RxCameraData rxCameraData ) {
        id++;
        long start = System.currentTimeMillis();
        float xRatio = (float) cropWidth / (viewWidth * scales[0]);
        float yRatio = (float) cropHeight / (viewHeight * scales[1]);
        int resultW = (int)( ( (float) size.width * yRatio / 2  ) ) * 2;
        int resultH = (int)( ( (float) size.height * xRatio  / 2  ) ) * 2;

        byte[] buffer = cropBuffer( rxCameraData.cameraData, resultW, resultH );
        final CropFrame frame = new CropFrame( buffer, resultW, resultH, id );
        Log.d( TAG, "Var: " + id + " " + frame.getVariance() );
        Log.d( TAG, "Converted in " + id + " " + (System.currentTimeMillis() - start) );

        // Asks for autofocus when a crop is blurry and no focus sequence is already running.
        if( !isFocusing && frame.getVariance() < 20.0 ) {
            Log.d( TAG, "AUTO FOCUS" );
            autofocus();
        }
        return frame;
    }

    /**
     * Runs once the preview has started: it keeps the camera for later actions, records the
     * preview size and orientations that `receive` depends on, applies the scale, and then
     * notifies the listener.
     */
    private void init( RxCamera camera ) {
        this.camera = camera;

        size = camera.getNativeCamera().getParameters().getPreviewSize();
        cameraOrientation = camera.getConfig().cameraOrien;
        displayOrientation = camera.getConfig().displayOrientation;

        texture.setTransform( createPreviewCropMatrix() );

        if( initListener != null ) {
            initListener.call();
        }

    }

    /**
     * Scales the texture about its centre so the preview fills the view. The orientation test
     * picks which camera side to compare with the view height. When the ratio is above 1, x is
     * enlarged by the ratio; otherwise y is enlarged by 1/ratio. For example, camera 1280x960 in a
     * 720x1280 view with no orientation offset gives 960*1280/(1280*720) ≈ 1.33 on x.
     */
    private Matrix createPreviewCropMatrix() {

        int cameraWidth = size.width;
        int cameraHeight = size.height;
        Log.d( TAG, cameraWidth + "x" + cameraHeight + " to " + viewWidth + "x" + viewHeight );

        Matrix transform = new Matrix();

        float ratio;
        if( ( cameraOrientation + 360 - displayOrientation ) % 180 > 0 ) {
            ratio = (float) ( cameraWidth * viewHeight ) / ( cameraHeight * viewWidth );
        } else {
            ratio = (float) ( cameraHeight * viewHeight ) / ( cameraWidth * viewWidth );
        }


        if( ratio > 1 ) {
            scales[0] = ratio;
        } else {
            scales[1] = 1 / ratio;
        }

        transform.setScale( scales[0], scales[1], viewWidth / 2, viewHeight / 2 );
        return transform;

    }

    /**
     * Copies a resultW x resultH window, row by row, from the centre of the luminance plane; the
     * crop must be no larger than the preview size. With a 2000x1000 preview and a 250x500 crop,
     * left is 875 and top is 250. The trailing chroma area is allocated to fit the NV21 size and
     * left as zeros.
     */
    private byte[] cropBuffer( byte[] input, int resultW, int resultH ) {

        // crop the centre of the luminance plane
        int left = size.width / 2 - resultW / 2;
        int top = size.height / 2 - resultH / 2;

        byte[] result = new byte[ resultW * resultH * 3 / 2 ];
        for( int i = 0; i < resultH; i++ ) {
            for( int j = 0; j < resultW; j++ ) {
                result[i * resultW + j] = input[( i + top ) * size.width + j + left];
            }
        }

        // The latest crop, also returned by `getLastBuffer`.
        lastBuffer = result;

        return result;
    }

    public byte[] getLastBuffer() {
        return lastBuffer;
    }

    public synchronized boolean isCameraOpened() {
        return camera != null && camera.isOpenCamera();
    }

    private void autofocus() {
        // stop() may clear the texture while a frame is being received.
        final TextureView texture = this.texture;
        if( texture == null ) return;
        this.focus( CameraUtil.transferCameraAreaFromOuterSize( new Point( texture.getWidth() / 2, texture.getHeight() / 2 ), new Point( texture.getWidth(), texture.getHeight() ), 100 ) );
    }

    /**
     * Returns true, so the touch is consumed.
     */
    private boolean focus( View v, MotionEvent event ) {

        this.focus( CameraUtil.transferCameraAreaFromOuterSize( new Point( (int) event.getX(), (int) event.getY() ), new Point( texture.getWidth(), texture.getHeight() ), 100 ) );
        return true;
    }

    /**
     * Lets only one focus sequence run at a time: it focuses and then meters on the same single
     * area at weight 1000. Every callback (next, error, complete) clears the flag, so a failed
     * attempt does not block later ones.
     */
    private void focus( Rect area ) {
        if( isCameraOpened() ) {
            if( isFocusing ) return;
            isFocusing = true;
            final List< Camera.Area > focusAreas = Collections.singletonList( new Camera.Area( area, 1000 ) );
            camera.action()
                    .areaFocusAction( focusAreas )
                    .flatMap( rxCamera -> rxCamera.action().areaMeterAction( focusAreas ) )
                    // delay before allowing the next focus request
                    .delay( 100, TimeUnit.MILLISECONDS )
                    .subscribe( rxCamera -> {
                                isFocusing = false;
                                Log.d( TAG, "STOP FOCUS ON NEXT" );
                            }, throwable -> {
                                isFocusing = false;
                                Log.d( TAG, "STOP FOCUS ERROR" );

                            },
                            () -> {
                                isFocusing = false;
                                Log.d( TAG, "STOP FOCUS COMPLETE" );
                            }
                    );
        }
    }


    private Context getContext() {
        return cameraView.getContext();
    }

    /**
     * Emits nothing when the camera is not open. On success it flips the stored mode and emits the
     * new state, because `^= true` returns the flipped value.
     */
    public Observable< Boolean > toggleFlashLight() {
        if( !isCameraOpened() ) return Observable.empty();
        return camera.action()
                .flashAction( !flashLightMode )
                .map( ( rxFlash ) -> flashLightMode ^= true ); //given rxFlash, we refresh the flash result
    }

    /**
     * Called from `init` each time a camera preview starts, after the scale has been applied.
     */
    public void setInitListener( Action0 initListener ) {
        this.initListener = initListener;
    }

}
