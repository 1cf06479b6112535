/*
 * Drives the app from one JUnit test that runs under Robolectric. It reads commands from standard
 * input and prints how the app responds. After each command, pump runs the main looper and the
 * paused background executor. It then walks the activities and services the app started, acts out
 * Android's for-result, relaunch and service lifecycles, and prints notifications, sounds and
 * vibration that changed. The controllers, the service map and the printed-state sets are shared
 * across commands. Device and camera setup happen before launch, so players created while the app
 * starts are already recorded.
 */
package com.vellenex.visonicalerts.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.android.gms.vision.text.TextRecognizer;
import com.ragnarok.rxcamera.RxCamera;
import com.vellenex.visonicalerts.MainActivity;
import com.vellenex.visonicalerts.R;
import com.vellenex.visonicalerts.enrollment_id_scanner.ScanActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.JSONMessageCodec;

/**
 * The start command: runs the app under Robolectric as Android starts it (the manifest's
 * application class, then MainActivity through its lifecycle) and plays the Flutter UI's Dart
 * side from standard input, one line at a time:
 * <pre>
 *   CHANNEL JSON                      a message on a JSON message channel (login, boot)
 *   CHANNEL METHOD [JSON-ARGUMENTS]   a call on a method channel
 * </pre>
 * It prints every answer, and what the app sends out: calls into Dart, notifications posted,
 * activities and services started.
 */
public final class StartConsole {

    public static void main(String[] args) {
        // Runs Console through JUnit so that RobolectricTestRunner builds the Android environment.
        // Failure traces go to stderr, and the exit code is 1 if the run failed.
        org.junit.runner.Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Makes the sound at this URI playable on the device for its length; a looping player starts
     * it again at its end, once per loop.
     */
    public static void playableSound(String uri, int lengthMs) {
        // The second argument is a zero preparation delay. The events list is cleared so that the
        // end-of-sound handler below is the only scheduled event.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(lengthMs, 0);
        info.events.clear();
        // At the sound's end, the player stops and rewinds. A looping player is then started again
        // through its own handler, and a non-looping one runs its completion listener. For
        // example, with lengthMs 1000 a looping player restarts at 1000 ms and again 1000 ms after
        // that.
        info.scheduleEventAtOffset(lengthMs, (player, shadow) -> {
            shadow.doStop();
            shadow.setCurrentPosition(0);
            if (player.isLooping()) {
                shadow.getHandler().post(shadow::doStart);
            } else {
                shadow.invokeCompletionListener();
            }
        });
        // Registered by data source, so any player later given this URI gets this length and end
        // handling.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Console {
        /**
         * Ids of notifications already printed, so pump prints each new one once. An id leaves the
         * set only in printServiceOutputs, once the notification is gone.
         */
        private final Set<Integer> shownNotifications = new HashSet<>();
        private Application app;
        private ActivityController<MainActivity> controller;
        private DartExecutor dart;

        @Test public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            // The camera and device setup must be in place before launch, so that whatever the app
            // creates while starting is already covered.
            addBackCamera();
            setUpDevice();
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            System.out.println("started " + app.getClass().getSimpleName() + " and " + controller.get().getClass().getSimpleName());
            // Settles startup: runs queued work and prints everything the app sent out while
            // starting.
            pump();

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped, so input scripts can carry
                // comments.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A failing command, such as one with a missing or unparsable argument, prints
                // with a ! prefix. The loop then goes on, and pump still runs after it.
                try {
                    handle(line);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                pump();
            }
        }

        /** Creates MainActivity with its Flutter engine, whose Dart side this console plays. */
        private void launch(Intent intent) {
            // setup() takes the activity through create, start, resume and visible, as a launch
            // does.
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            dart = controller.get().getFlutterEngine().getDartExecutor();
            // Every message the app sends toward Dart is printed. If it expects a reply, it is
            // answered with null, so the app's reply callback still runs.
            dart.setDartSide((channel, message, reply) -> {
                System.out.println("dart <- " + channel + " " + message);
                if (reply != null) {
                    reply.reply(null);
                }
            });
        }

        private void handle(String line) {
            // Splits into at most three parts: the command, the first word and the untouched rest.
            // For example, "ch m {"a": 1}" gives ch, m and {"a": 1}, so JSON arguments keep their
            // spaces.
            String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                // The device and the push service: one case per command.
                case "push": push(line.substring(parts[0].length()).trim()); break;
                case "location": location(Double.parseDouble(parts[1]), Double.parseDouble(parts[2])); break;
                // Any word other than "on" turns GPS off.
                case "gps": gps("on".equals(parts[1])); break;
                // Any word other than "ok" is a cancel.
                case "result": result(Integer.parseInt(parts[1]), "ok".equals(parts[2])); break;
                case "tap": tap(Integer.parseInt(parts[1])); break;
                case "permission":
                    // With no argument, an empty answer goes through, which prints the usage line.
                    answerPermission(parts.length > 1 ? parts[1] : "");
                    break;
                case "camera":
                    showToCamera(line.substring(parts[0].length()).trim());
                    break;
                case "sms-app":
                    installSmsApp();
                    break;
                case "wait":
                    waitSeconds(parts);
                    break;
                default:
                    // Any first word that is not a console command is taken as a channel name.
                    handleChannel(line, parts);
            }
        }

        private void handleChannel(String line, String[] parts) {
            String channel = parts[0];
            String rest = line.substring(channel.length()).trim();
            // A JSON object or array right after the channel name is sent as one JSON message.
            // Anything else is read as a method name followed by arguments.
            if (rest.startsWith("{") || rest.startsWith("[")) {
                send(channel, channel, rest, false);
            } else {
                String method = parts.length > 1 ? parts[1] : "";
                // Arguments are pasted into the envelope as written, and default to JSON null when
                // absent. The method name goes through the codec so that it lands in the envelope
                // as a JSON value.
                String args = parts.length > 2 ? parts[2] : "null";
                send(channel, channel + " " + method,
                        "{\"method\":" + JSONMessageCodec.INSTANCE.encodeMessage(method) + ",\"args\":" + args + "}", true);
            }
        }

        private void send(String channel, String label, String message, boolean methodCall) {
            // A one-element array, so the reply lambda can set it. A reply that arrives only after
            // "no reply" was printed gets the (later) suffix.
            boolean[] answered = new boolean[1];
            dart.dispatchFromDart(channel, message, reply -> {
                System.out.println(label + " -> " + (methodCall ? describeEnvelope(reply) : String.valueOf(reply))
                        + (answered[0] ? " (later)" : ""));
                answered[0] = true;
            });
            // Pumping lets replies that come back through the main looper or background tasks
            // arrive before the console decides there was none.
            pump();
            if (!answered[0]) {
                answered[0] = true;
                System.out.println(label + " -> no reply");
            }
        }

        private static String describeEnvelope(String reply) {
            // Decodes the reply envelope. Null means the method was not implemented, one element
            // is a success value, and two or more elements are an error code and message. A String
            // result prints bare, and other results are encoded back to JSON.
            JSONArray envelope = (JSONArray) JSONMessageCodec.INSTANCE.decodeMessage(reply);
            if (envelope == null) {
                return "not implemented";
            } else if (envelope.length() == 1) {
                Object result = envelope.opt(0);
                return result instanceof String ? (String) result : String.valueOf(JSONMessageCodec.INSTANCE.encodeMessage(result));
            }
            return "error " + envelope.optString(0) + ": " + envelope.optString(1);
        }

        /** Runs what is due on the main looper and prints what the app sent out meanwhile. */
        private void pump() {
            // The main looper runs first, then background tasks, which idle the looper again after
            // each round.
            shadowOf(Looper.getMainLooper()).idle();
            runBackgroundTasks();
            Intent relaunch = null;
            // Each started activity is printed and offered to startForResult. A start aimed at
            // MainActivity is remembered for the relaunch check below.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("activity started: " + describe(intent));
                startForResult(intent);
                if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    relaunch = intent;
                }
            }
            // A MainActivity start alone is only printed. The old instance is torn down and a new
            // one built only if the running one is also finishing.
            if (relaunch != null && controller.get().isFinishing()) {
                // The app finished MainActivity and started it again: Android creates it anew.
                controller.pause().stop().destroy();
                launch(relaunch);
                System.out.println("restarted MainActivity");
            }
            // Services are handled after activities, in the order the app started them.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("service started: " + describe(intent));
                runService(intent);
            }
            endServicesStoppedBySelf();
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
                // add() returns false for an id already printed, so only new notifications are
                // printed.
                if (shownNotifications.add(posted.getId())) {
                    Notification n = posted.getNotification();
                    Bundle extras = n.extras;
                    System.out.println("notification " + posted.getId() + " [" + n.getChannelId() + "] "
                            + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            // Runs last and pumps again itself, so work caused by a returned result is also
            // printed.
            returnResult();
        }

        private static String describe(Intent intent) {
            // Prints the action, or "null" if there is none, followed by component, data, type and
            // extras. A nested Intent extra is described recursively in brackets.
            StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
            if (intent.getComponent() != null) {
                text.append(' ').append(intent.getComponent().getShortClassName());
            }
            if (intent.getData() != null) {
                text.append(' ').append(intent.getData());
            }
            if (intent.getType() != null) {
                text.append(' ').append(intent.getType());
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof Intent) {
                        value = "[" + describe((Intent) value) + "]";
                    } else if (value instanceof Object[]) {
                        value = Arrays.toString((Object[]) value);
                    }
                    text.append(' ').append(key).append('=').append(value);
                }
            }
            return text.toString();
        }

        /** push DATA-JSON [NOTIFICATION-JSON]: the push service hands a RemoteMessage to the app's messaging service. */
        private void push(String json) {
            try {
                // The tokener reads a first JSON value and then, if more text follows, a second
                // one, so both objects can sit on one line. A value that is not an object throws
                // ClassCastException, which the run loop prints.
                org.json.JSONTokener tokener = new org.json.JSONTokener(json);
                org.json.JSONObject dataJson = (org.json.JSONObject) tokener.nextValue();
                java.util.Map<String, String> data = new java.util.HashMap<>();
                for (java.util.Iterator<String> keys = dataJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // RemoteMessage data is a string map, so a number or boolean value is also
                    // passed as its text.
                    data.put(key, dataJson.get(key).toString()); // an object value is sent as its JSON text
                }
                com.google.firebase.messaging.RemoteMessage.Notification notification = null;
                if (tokener.more()) {
                    org.json.JSONObject n = (org.json.JSONObject) tokener.nextValue();
                    // optString with a null fallback leaves a missing title or body null.
                    notification = new com.google.firebase.messaging.RemoteMessage.Notification(n.optString("title", null), n.optString("body", null));
                }
                // A new RegisterFirebase instance is created for each push, and only its create
                // runs before onMessageReceived is called directly.
                Robolectric.buildService(com.vellenex.visonicalerts.push.RegisterFirebase.class).create().get()
                        .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data, notification));
                System.out.println("push -> delivered");
            } catch (org.json.JSONException e) {
                // Rethrown unchecked, so malformed JSON prints with ! in the run loop.
                throw new IllegalArgumentException(e);
            }
        }

        /** A new GPS fix at the given point. */
        private void location(double latitude, double longitude) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            // Accuracy is set to 5 metres. The wall time and elapsed-realtime stamps are both
            // taken now, so the location reads as current.
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            System.out.println("gps fix " + latitude + " " + longitude);
            // Goes to the shadow LocationManager, which hands it to whatever the app has
            // registered for updates.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }

        /** The person turns GPS on or off. */
        private void gps(boolean on) {
            System.out.println("gps " + (on ? "on" : "off"));
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        }

        /** The screen MainActivity started for this request code closes with OK or cancel. */
        private void result(int requestCode, boolean ok) {
            System.out.println("result " + requestCode + (ok ? " ok" : " cancel"));
            // Only the result code is simulated; no result data Intent is passed.
            shadowOf(controller.get()).callOnActivityResult(requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }

        /**
         * The person, outside the app, taps a posted notification: it is cancelled (auto-cancel)
         * and its content intent sent; MainActivity (singleTop) gets the intent and shows its UI again.
         */
        private void tap(int id) {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
                if (posted.getId() == id) {
                    manager.cancel(id);
                    try {
                        // Sending the content intent makes Robolectric record the activity start,
                        // which is then read back below.
                        posted.getNotification().contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        System.out.println("! " + e);
                        return;
                    }
                    Intent intent = shadowOf(app).getNextStartedActivity();
                    System.out.println("activity started: " + describe(intent));
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                        // MainActivity is paused and stopped, gets the intent through newIntent,
                        // and returns to the front. An intent for another activity is only
                        // printed.
                        controller.pause().stop().newIntent(intent).restart().resume().postResume();
                    }
                    return;
                }
            }
            System.out.println("no notification " + id);
        }

        /**
         * The one activity acted out as started for a result on top of MainActivity, or null.
         * While it is set, further for-result starts are only printed.
         */
        private ActivityController<? extends Activity> startedForResult;
        private Intent startedForResultIntent;
        /**
         * The latest permission dialog intent, kept until a permission command answers it.
         */
        private Intent permissionRequest;

        /** The device has one camera, on its back, mounted a quarter turn round as in phones. */
        private static void addBackCamera() {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // The sensor orientation is 90 degrees, a quarter turn.
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
        }

        /**
         * Android's part when the app starts one of its own activities for a result: the caller
         * pauses, the activity comes to the front through its lifecycle, the caller stops.
         */
        private void startForResult(Intent intent) {
            // Each start is logged twice, in the same order, so this is the request of that intent.
            ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
            // Recorded before the checks below, so a permission request is kept even when it is
            // not run as an activity.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                permissionRequest = intent; // the system's dialog: `permission` answers it
            }
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            // Runs only when nothing else is stacked and this exact Intent object was a for-result
            // start with a request code of 0 or more. The intent must also resolve to an activity
            // of this app's own package. Every other start is only printed.
            if (startedForResult != null || request == null || request.intent != intent || request.requestCode < 0
                    || target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
                return;
            }
            // The order is caller paused, new activity set up to the front, then caller stopped.
            controller.pause();
            Class<? extends Activity> type = ReflectionHelpers.loadClass(app.getClassLoader(), target.activityInfo.name).asSubclass(Activity.class);
            startedForResult = Robolectric.buildActivity(type, intent).setup();
            startedForResultIntent = intent;
            controller.stop();
        }

        /**
         * Android's part when that activity finishes: it pauses, the caller comes back to the front
         * with its result, and the finished activity stops and is destroyed.
         */
        private void returnResult() {
            // Acts only once the stacked activity has called finish.
            if (startedForResult == null || !startedForResult.get().isFinishing()) {
                return;
            }
            ShadowActivity finished = shadowOf(startedForResult.get());
            startedForResult.pause();
            // The caller restarts, receives the finished activity's result code and data, and
            // resumes. The finished activity is stopped and destroyed only afterwards.
            controller.restart();
            shadowOf(controller.get()).receiveResult(startedForResultIntent, finished.getResultCode(), finished.getResultIntent());
            controller.resume();
            startedForResult.stop().destroy();
            startedForResult = null;
            // Pumps again, because handling the result may start activities, services or
            // notifications.
            pump();
        }

        /**
         * `permission grant|deny`: the user answers the system's permission request, which goes back
         * as its result to the activity in front.
         */
        private void answerPermission(String answer) {
            // Only "grant" or "deny" is accepted, and only while a request is pending.
            if (!answer.equals("grant") && !answer.equals("deny")) {
                System.out.println("usage: permission grant|deny");
                return;
            } else if (permissionRequest == null) {
                System.out.println("no permission request pending");
                return;
            }
            String[] names = permissionRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[names.length];
            // One answer applies to every permission in the request. For example, names [CAMERA]
            // with grant give results [PERMISSION_GRANTED].
            Arrays.fill(results, answer.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (answer.equals("grant")) {
                // Granting also marks the permissions as held by the app, so later
                // checkSelfPermission calls return granted.
                shadowOf(app).grantPermissions(names);
            }
            Intent request = permissionRequest;
            // Cleared before delivery, so a request the app makes while handling the result is
            // picked up by the next pump.
            permissionRequest = null;
            // The result goes to the stacked activity if there is one, otherwise to MainActivity.
            Activity front = startedForResult != null ? startedForResult.get() : controller.get();
            shadowOf(front).receiveResult(request, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        }

        /**
         * `camera TEXT`: puts a scene with that text (none if empty) in front of the camera, which
         * sends its frames for about a second, while the app reads them on its own threads, or
         * until the app closes it.
         */
        private void showToCamera(String text) {
            TextRecognizer.setScene(text);
            Camera camera = openCamera();
            if (camera == null) {
                System.out.println("no camera is open");
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            // NV21 uses 12 bits per pixel: a full-size luminance plane plus half as many
            // interleaved chroma bytes. A 640x480 preview therefore needs 460800 bytes, and the
            // chroma bytes are left at 0.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // (x/2 + y/2) % 2 gives 2x2 squares alternating 0 and 200. With a width of 640, i = 2
            // is x 2, y 0, which gives 200, and i = 641 is x 1, y 1, which gives 0.
            for (int i = 0; i < size.width * size.height; i++) {
                // the luminance plane of NV21: a chequered scene, sharp enough to be read
                frame[i] = (byte) ((i % size.width / 2 + i / size.width / 2) % 2 * 200);
            }
            // Stops after one second of real time, or as soon as the app releases the camera.
            for (long end = System.nanoTime() + 1_000_000_000L; !shadowOf(camera).isReleased() && System.nanoTime() < end; ) {
                shadowOf(camera).invokePreviewCallback(frame);
                LockSupport.parkNanos(20_000_000L); // real time for the app's threads
                // Each pass also moves the paused main looper on by 50 ms, so the app's timers and
                // posts advance between frames.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }

        /** The camera that the scanner in front holds open, or null. */
        private Camera openCamera() {
            // A camera is read only when a ScanActivity is the stacked activity.
            if (startedForResult == null || !(startedForResult.get() instanceof ScanActivity)) {
                return null;
            }
            // Read through two fields by reflection. A null value means the scanner has not opened
            // its camera yet.
            RxCamera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(startedForResult.get(), "cameraIDRecognizer"), "camera");
            return camera == null ? null : camera.getNativeCamera();
        }

        /**
         * Holds AsyncTask work until runBackgroundTasks runs it.
         */
        private final PausedExecutorService background = new PausedExecutorService();
        /**
         * Service controllers by class name, in creation order. A service stays here until it
         * stops itself.
         */
        private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
        /**
         * Every MediaPlayer the app creates, in order. runService uses the list's size to pick out
         * the players one start command created.
         */
        private final List<MediaPlayer> players = new ArrayList<>();
        /**
         * The last printed state of each player a service created, so printServiceOutputs prints
         * only changes.
         */
        private final Map<MediaPlayer, ShadowMediaPlayer.State> serviceSounds = new LinkedHashMap<>();
        private final Map<DataSource, String> sounds = new HashMap<>();
        private String vibration = "not vibrating";
        /**
         * Counts up across all start commands to every service: the first start gets 1.
         */
        private int startId;

        /**
         * The device's side: background threads run when the console pumps; the app's raw sounds
         * and the device's default sounds can be played, each for its length.
         */
        private void setUpDevice() throws Exception {
            // Routes AsyncTask work to the paused executor, so it runs only when pump calls
            // runBackgroundTasks.
            ShadowPausedAsyncTask.overrideExecutor(background);
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            for (Field field : R.raw.class.getFields()) {
                int id = field.getInt(null);
                // AudioSystem needs a stream that supports mark and reset, which
                // BufferedInputStream provides.
                try (InputStream in = new BufferedInputStream(app.getResources().openRawResource(id))) {
                    AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
                    // Length in ms is frames times 1000 divided by the frame rate: 44100 frames at
                    // 44100 Hz give 1000 ms. Each sound is registered under the android.resource
                    // URI of its id.
                    addSound("android.resource://" + app.getPackageName() + "/" + id, field.getName(),
                            (int) (format.getFrameLength() * 1000 / format.getFormat().getFrameRate()));
                } catch (UnsupportedAudioFileException text) {
                    // not a sound
                }
            }
            // The three system default sound URIs are each given a length of one second.
            for (Uri uri : new Uri[] {Settings.System.DEFAULT_NOTIFICATION_URI, Settings.System.DEFAULT_ALARM_ALERT_URI,
                    Settings.System.DEFAULT_RINGTONE_URI}) {
                addSound(uri.toString(), "the device's default", 1000);
            }
        }

        /** A sound that plays for its length, then again from the start while the player loops. */
        private void addSound(String uri, String name, int lengthMs) {
            playableSound(uri, lengthMs);
            sounds.put(DataSource.toDataSource(uri), uri + " (" + name + ")");
        }

        /** Runs what the app queued on background threads, then what they posted back. */
        private void runBackgroundTasks() {
            // Repeats until a round runs no tasks, since work posted back to the main looper can
            // queue more background tasks.
            while (background.runAll() > 0) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** Runs a started service of this app as Android does: created once, then each start command. */
        private void runService(Intent intent) {
            ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
            // Services that resolve outside this app's package are only printed.
            if (resolved == null || !app.getPackageName().equals(resolved.serviceInfo.packageName)) {
                return;
            }
            String name = resolved.serviceInfo.name;
            ServiceController<? extends Service> service = services.get(name);
            try {
                // Created only once. Later starts reuse the same instance, as Android sends
                // further start commands to a running service.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                System.out.println("! " + e);
                return;
            }
            int firstPlayer = players.size();
            service.withIntent(intent).startCommand(0, ++startId);
            for (MediaPlayer player : players.subList(firstPlayer, players.size())) {
                // Players created during this start command are tracked as IDLE, so their first
                // real state prints.
                serviceSounds.put(player, ShadowMediaPlayer.State.IDLE);
            }
            printServiceOutputs();
        }

        /** Destroys the services that stopped themselves, as Android does. */
        private void endServicesStoppedBySelf() {
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                // A service that called stopSelf is destroyed and dropped, so a later start
                // creates it anew.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    it.remove();
                    service.destroy();
                    System.out.println("service stopped: " + service.get().getClass().getName());
                    printServiceOutputs();
                }
            }
        }

        /** What the services changed on the device: their sounds, the vibrator, removed notifications. */
        private void printServiceOutputs() {
            for (Map.Entry<MediaPlayer, ShadowMediaPlayer.State> sound : serviceSounds.entrySet()) {
                ShadowMediaPlayer player = shadowOf(sound.getKey());
                // Prints only when the state has changed since the last print, and adds "looping"
                // to a started looping player.
                if (player.getState() != sound.getValue()) {
                    sound.setValue(player.getState());
                    System.out.println("sound " + player.getState()
                            + (player.getState() == ShadowMediaPlayer.State.STARTED && sound.getKey().isLooping() ? " looping" : "")
                            + ": " + sounds.get(player.getDataSource()));
                }
            }
            // Released players are dropped once their END state has been printed.
            serviceSounds.values().removeIf(state -> state == ShadowMediaPlayer.State.END);
            ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
            // A negative repeat index means the pattern plays once; any other value means it
            // repeats.
            String now = vibrator.isVibrating()
                    ? "vibrating " + Arrays.toString(vibrator.getPattern()) + (vibrator.getRepeat() < 0 ? "" : " repeated")
                    : "not vibrating";
            if (!now.equals(vibration)) {
                System.out.println(vibration = now);
            }
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Set<Integer> active = new HashSet<>();
            for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
                active.add(posted.getId());
            }
            // Notifications no longer active are reported and forgotten, so if the same id is
            // posted again, pump prints it again.
            for (Iterator<Integer> it = shownNotifications.iterator(); it.hasNext(); ) {
                int id = it.next();
                if (!active.contains(id)) {
                    it.remove();
                    System.out.println("notification " + id + " removed");
                }
            }
        }

        private void installSmsApp() {
            // Registers an outside activity for ACTION_SENDTO with the smsto scheme, so SMS
            // intents resolve. Because its package differs from the app's, startForResult only
            // prints starts aimed at it.
            ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.ComposeActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("smsto");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(sms);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(sms, filter);
            System.out.println("installed an SMS app: " + sms.flattenToShortString());
        }

        private void waitSeconds(String[] parts) {
            long seconds = Long.parseLong(parts[1]);
            // Moves the main looper's clock on by the given seconds and runs everything that
            // became due. For example, "wait 30" lets a 30-second timeout fire, and the following
            // pump prints what it changed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            System.out.println("waited " + seconds + " s");
        }
    }
}
