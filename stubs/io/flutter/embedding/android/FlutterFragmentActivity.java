// Stand-in for the Flutter embedding (io.flutter; the engine is not served): the activity that hosts the engine. After the
// subclass's onCreate it creates the engine, attaches it to the activity and calls
// configureFlutterEngine; the UI counts as shown while the activity is resumed.
package io.flutter.embedding.android;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    /**
     * Registers no plugins, unlike Flutter's, which registers the generated ones.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        flutterEngine.getRenderer().setDisplaying(true);
    }

    @Override protected void onStop() {
        flutterEngine.getRenderer().setDisplaying(false);
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Detaches plugins but, unlike Flutter, never destroys the engine.
        flutterEngine.getPlugins().detachFromActivity();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (flutterEngine != null) {
            flutterEngine.getPlugins().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
