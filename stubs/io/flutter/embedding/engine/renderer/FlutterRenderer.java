// Stand-in for the Flutter embedding (io.flutter; the engine is not served): no rendering; it only tells its listeners when the
// activity shows the UI (resumed) and when it stops showing it.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {
    private final List<FlutterUiDisplayListener> listeners = new ArrayList<>();
    private boolean displaying;

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
        if (displaying) {
            listener.onFlutterUiDisplayed();
        }
    }

    public boolean isDisplayingFlutterUi() {
        return displaying;
    }

    /**
     * Set by the activity lifecycle; Flutter's turns true at the first rendered frame.
     */
    public void setDisplaying(boolean displaying) {
        if (this.displaying == displaying) {
            return;
        }
        this.displaying = displaying;
        for (FlutterUiDisplayListener listener : new ArrayList<>(listeners)) {
            if (displaying) {
                listener.onFlutterUiDisplayed();
            } else {
                listener.onFlutterUiNoLongerDisplayed();
            }
        }
    }
}
