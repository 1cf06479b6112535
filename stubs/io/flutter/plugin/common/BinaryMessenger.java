// Stand-in for the Flutter embedding (io.flutter; the engine is not served): messages travel between the platform and the
// Dart side as encoded text, one handler per channel.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, String message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(String message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means that nobody handled the message. */
        void reply(String reply);
    }
}
