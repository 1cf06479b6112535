// Stand-in for the Flutter embedding (io.flutter; the engine is not served): the messenger between the platform and the Dart
// side. The Dart side is played by whoever calls dispatchFromDart and sets a DartSide.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private DartSide dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** Messages the platform sends into Dart. */
    @Override public void send(String channel, String message, BinaryReply callback) {
        // Messages here are Strings; Flutter's BinaryMessenger sends ByteBuffers.
        DartSide side = dartSide;
        if (side != null) {
            side.onMessage(channel, message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from Dart to the handler registered on the channel; no handler answers null. */
    public void dispatchFromDart(String channel, String message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.reply(null);
        } else {
            handler.onMessage(message, callback);
        }
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    public interface DartSide {
        void onMessage(String channel, String message, BinaryReply reply);
    }
}
