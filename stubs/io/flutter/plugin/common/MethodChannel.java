// Stand-in for the Flutter embedding (io.flutter; the engine is not served): a named channel of method calls. A call travels as
// {"method": name, "args": arguments}; the answer as [result], [code, message, details], or
// nothing for a method that is not implemented.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Calls always travel in the JSON envelope, whereas Flutter's two-argument constructor uses
     * StandardMethodCodec, a binary encoding.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        Map<String, Object> call = new HashMap<>();
        call.put("method", method);
        call.put("args", arguments);
        messenger.send(name, JSONMessageCodec.INSTANCE.encodeMessage(call), null);
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        // An exception thrown by the handler escapes to the messenger here, while Flutter catches
        // a RuntimeException and replies with an error envelope.
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            JSONObject json = (JSONObject) JSONMessageCodec.INSTANCE.decodeMessage(message);
            MethodCall call = new MethodCall(json.optString("method"), toJava(json.opt("args")));
            handler.onMethodCall(call, new Result() {
                private boolean done;

                private void submit(List<Object> envelope) {
                    if (done) {
                        throw new IllegalStateException("Reply already submitted");
                    }
                    done = true;
                    reply.reply(envelope == null ? null : JSONMessageCodec.INSTANCE.encodeMessage(envelope));
                }

                @Override public void success(Object result) {
                    List<Object> envelope = new ArrayList<>();
                    envelope.add(result);
                    submit(envelope);
                }

                @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
                    List<Object> envelope = new ArrayList<>();
                    envelope.add(errorCode);
                    envelope.add(errorMessage);
                    envelope.add(errorDetails);
                    submit(envelope);
                }

                @Override public void notImplemented() {
                    submit(null);
                }
            });
        });
    }

    /** JSON values become maps, lists and plain values, as Flutter's standard codec gives them. */
    static Object toJava(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toJava(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value;
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
