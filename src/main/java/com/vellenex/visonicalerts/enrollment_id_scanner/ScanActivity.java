/*
 * Runs the ID scan screen. Each resume starts the recognizer with the display size and crosshair
 * size, and each pause unsubscribes, which closes the camera. A detected ID is returned in the
 * `DETECTED_ID` extra with `RESULT_OK`. The close button returns `RESULT_CANCELED`. An error also
 * finishes with `RESULT_OK`, but with no extra.
 */
package com.vellenex.visonicalerts.enrollment_id_scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vellenex.visonicalerts.R;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ScanActivity extends AppCompatActivity {

	public static final String DETECTED_ID = "detected_id";
	private CameraIDRecognizer cameraIDRecognizer;
	private Subscription cameraIdSubscription;
	private CrosshairView crosshair;
	private FloatingActionButton flashLightFab;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_scan );

		crosshair = findViewById( R.id.crosshair );
		flashLightFab = findViewById( R.id.toggle_flashlight );

		cameraIDRecognizer = new CameraIDRecognizer( findViewById( R.id.camera ) );

		flashLightFab.setOnClickListener( view -> toggleFlashlight() );
		findViewById( R.id.close_camera ).setOnClickListener( view -> exitCamera() );
	}

	/**
	 * Errors are ignored, leaving the icon unchanged; when the camera is not open, nothing is
	 * emitted.
	 */
	void toggleFlashlight() {
		cameraIDRecognizer
				.toggleFlashLight()
				.subscribe( lightMode -> flashLightFab.setImageResource( getLightModeIcon( lightMode ) ),
						e -> {
						} );
	}

	private static int getLightModeIcon( boolean lightMode ) {
		return lightMode ? R.drawable.ic_flashlight_on : R.drawable.ic_flashlight_off;
	}

	private void exitCamera() {
		unsubscribe();
		setResult( RESULT_CANCELED );
		finish();
	}

	@Override
	protected void onPause() {
		// Unsubscribing triggers the recognizer's `stop`, which releases the camera before the
		// activity pauses.
		unsubscribe();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new subscription is made on every resume, and each one resets the recognizer's state.
		showCameraView();
	}

	public void showCameraView() {
		DisplayMetrics metrics = new DisplayMetrics();
		( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay().getMetrics( metrics );

		// Detections are emitted on the recognizer's executor thread, so they are moved to the
		// main thread before touching the activity.
		cameraIdSubscription = cameraIDRecognizer.start( metrics.widthPixels, metrics.heightPixels, crosshair.getCrosshairWidth(), crosshair.getCrosshairHeight() )
				.observeOn( AndroidSchedulers.mainThread() )
				.subscribe( this::cameraDetection, this::cameraError );
	}

	/**
	 * Unsubscribes first, so the camera is closed before the result is set and the activity
	 * finishes.
	 */
	private void cameraDetection( String id ) {
		unsubscribe();

		Intent resultIntent = new Intent();
		resultIntent.putExtra( DETECTED_ID, id );
		setResult( RESULT_OK, resultIntent );
		finish();
	}

	private void cameraError( Throwable throwable ) {
		Log.e( "ScanActivity", "cameraError: ", throwable );
		unsubscribe();
		// Callers must handle `RESULT_OK` arriving without a `DETECTED_ID` extra.
		setResult( RESULT_OK );
		finish();
	}

	private void unsubscribe() {
		if( cameraIdSubscription != null ) {
			cameraIdSubscription.unsubscribe();
			cameraIdSubscription = null;
		}
	}

}
