package com.vellenex.visonicalerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.vellenex.visonicalerts.data.databasemodel.migration.Utils;
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.JSONMessageCodec;

/** Starts the app as Android does and plays the Dart side of its channels. */
public final class AppHarness {
    /**
     * Stands for a reply callback that never ran. call compares it by identity, so only this
     * constant means "no reply".
     */
    public static final String NO_REPLY = "no reply";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final DartExecutor dart;
    /** Messages the app sent into Dart, as "channel message". */
    public final List<String> toDart = new ArrayList<>();

    public AppHarness() {
        this(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    public AppHarness(android.content.Intent launchIntent) {
        // Runs before the activity is built, so the app starts without the caches an earlier test
        // left behind.
        newProcess();
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        // Records every message the app sends into Dart; the reply callback is never answered.
        dart.setDartSide((channel, message, reply) -> toDart.add(channel + " " + message));
        // Runs the main-looper work that startup posted, so calls made after construction see a
        // started app.
        idle();
    }

    /** Drops the app's process-wide caches that an earlier test in this JVM left behind. */
    public static void newProcess() {
        try {
            java.lang.reflect.Field prefs = ApplicationPrefs.class.getDeclaredField("singleton");
            prefs.setAccessible(true);
            prefs.set(null, null);
            java.lang.reflect.Field arrays = Utils.class.getDeclaredField("arrayCache");
            arrays.setAccessible(true);
            ((Map<?, ?>) arrays.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer to a method call: [result], [code, message, details], null (not implemented), or NO_REPLY. */
    public Object call(String channel, String method, Object arguments) {
        Map<String, Object> call = new HashMap<>();
        call.put("method", method);
        call.put("args", arguments);
        Object reply = send(channel, JSONMessageCodec.INSTANCE.encodeMessage(call));
        // Any reply but NO_REPLY must decode to a JSONArray or null; anything else throws
        // ClassCastException here.
        return reply == NO_REPLY ? reply : (JSONArray) reply;
    }

    /** The reply to a message on a JSON message channel, or NO_REPLY. */
    public Object message(String channel, Object message) {
        return send(channel, JSONMessageCodec.INSTANCE.encodeMessage(message));
    }

    private Object send(String channel, String message) {
        // An array so the lambda can write to it. It stays NO_REPLY if the handler has not replied
        // once idle returns.
        Object[] reply = {NO_REPLY};
        dart.dispatchFromDart(channel, message, text -> reply[0] = JSONMessageCodec.INSTANCE.decodeMessage(text));
        // Replies that the handler posts to the main looper arrive only after this idle.
        idle();
        return reply[0];
    }
}
