/*
 * Runs the "share_media_data" channel against a local HTTP server. AsyncTask work is parked on a
 * paused executor, so a share's downloads run only when share() calls runAll() and then idles the
 * harness. The chooser the app starts is read back from the shadow application, and the share
 * intent it wraps carries content URIs for files in the cache directory. setUp starts the server
 * and redirects AsyncTask before the harness exists, and tearDown stops the server after each
 * test.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ShareChannelTest {
    /**
     * Holds submitted tasks until runAll() is called.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;
    private AppHarness harness;

    @Before public void setUp() throws Exception {
        // Serves its path as the body of each file; "missing" files are not found, "broken" ones get no answer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().contains("broken")) {
                // Closing without sending headers leaves the client with no HTTP response at all.
                exchange.close();
                return;
            }
            // The body is the request path itself, so "/a.png" downloads as the bytes "/a.png" and
            // each file's content names its URL.
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before the harness is built, so any AsyncTask the app starts goes to the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        harness = new AppHarness();
    }

    @After public void tearDown() {
        server.stop(0);
    }

    private JSONArray share(String type, String... paths) {
        List<String> urls = new ArrayList<>();
        for (String path : paths) {
            urls.add("http://127.0.0.1:" + server.getAddress().getPort() + path);
        }
        Map<String, Object> args = new HashMap<>();
        args.put("type", type);
        args.put("values", urls);
        args.put("name", "event");
        // The answer is taken before the background work runs, so it is the channel's immediate
        // reply.
        JSONArray answer = (JSONArray) harness.call("share_media_data", "share", args);
        // runAll() performs the downloads, and idle() then runs what they post back to the main
        // thread.
        background.runAll();
        harness.idle();
        return answer;
    }

    /** The share behind the chooser that the app started, or null. */
    private Intent sharedIntent() {
        // getNextStartedActivity consumes the started intent, so each call sees only activities
        // started since the last one.
        Intent chooser = shadowOf(harness.app).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test public void networkMediaIsDownloadedAndSharedThroughTheFileProvider() throws Exception {
        assertEquals(1, share("networkImage", "/a.png", "/b.jpg").length());

        Intent shared = sharedIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " image/*", shared.getAction() + " " + shared.getType());
        List<String> contents = new ArrayList<>();
        for (Uri uri : shared.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // Everything before the file name must be the file provider's cache path.
            assertEquals("content://com.vellenex.neo.fileprovider/cache/", uri.toString().replace(uri.getLastPathSegment(), ""));
            File file = new File(harness.app.getCacheDir(), uri.getLastPathSegment());
            // Digits are stripped from the file name, so a name such as media_file123.png compares
            // as "media_file.png".
            contents.add(file.getName().replaceAll("\\d", "") + " " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // The URIs follow the order of the requested values, and each file keeps its URL's
        // extension.
        assertEquals(Arrays.asList("media_file.png /a.png", "media_file.jpg /b.jpg"), contents);

        share("networkVideo", "/clip");
        assertEquals("video/*", sharedIntent().getType());

        // One failed download drops the whole share.
        share("networkVideo", "/clip.mp4", "/missing.mp4");
        assertNull(sharedIntent());
        share("networkImage", "/a.png", "/broken.png");
        assertNull(sharedIntent());
    }

    @Test public void sharesWithoutValuesOrOfAnotherTypeAreRefused() throws Exception {
        // No values gives WRONG_ARGUMENT, networkAudio is an unknown type, and a plain string
        // instead of an argument map is also WRONG_ARGUMENT.
        assertEquals("WRONG_ARGUMENT", share("networkImage").getString(0));
        assertEquals("UNKNOWN_TYPE", share("networkAudio", "/a.mp3").getString(0));
        assertEquals("WRONG_ARGUMENT", ((JSONArray) harness.call("share_media_data", "share", "a.png")).getString(0));
        // None of the refused shares starts a chooser.
        assertNull(sharedIntent());
    }
}
