// Stand-in for the Flutter embedding (io.flutter; the engine is not served): told when the Flutter UI shows and stops showing.
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    void onFlutterUiDisplayed();

    void onFlutterUiNoLongerDisplayed();
}
