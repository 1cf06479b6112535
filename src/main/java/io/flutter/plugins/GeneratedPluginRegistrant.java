/*
 * Adds the enrollment ID scanner plugin to the engine's plugin registry. If adding it throws, the
 * error is logged and swallowed, so the engine runs without that plugin instead of failing to
 * start.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.vellenex.visonicalerts.enrollment_id_scanner.EnrollmentIdScannerPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin enrollment_id_scanner", e);
        }
    }
}
