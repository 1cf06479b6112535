// Stand-in for the Flutter embedding (io.flutter; the engine is not served): the application base class.
package io.flutter.app;

import android.app.Application;

/**
 * Unlike Flutter's, this starts no Flutter loader in onCreate.
 */
public class FlutterApplication extends Application {
}
