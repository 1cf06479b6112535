// Stand-in for the Flutter embedding (io.flutter; the engine is not served): turns messages into the text the messenger carries.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
    String encodeMessage(T message);

    T decodeMessage(String message);
}
