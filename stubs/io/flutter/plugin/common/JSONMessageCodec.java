// Stand-in for the Flutter embedding (io.flutter; the engine is not served): JSON values: JSONObject, JSONArray, strings, numbers,
// booleans and null.
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JSONMessageCodec implements MessageCodec<Object> {
    public static final JSONMessageCodec INSTANCE = new JSONMessageCodec();

    private JSONMessageCodec() {
    }

    @Override public String encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        String array = new JSONArray().put(JSONObject.wrap(message)).toString();
        return array.substring(1, array.length() - 1);
    }

    @Override public Object decodeMessage(String message) {
        if (message == null) {
            return null;
        }
        try {
            // Trailing text is ignored here; Flutter's codec throws for it.
            Object value = new JSONTokener(message).nextValue();
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
