/*
 * Drives the "flutter_sound" channel through AppHarness and checks the siren service it asks
 * Android to start. After playAudio there must be a notification on the "alarms" channel, a
 * looping player on the alarm sound and SOS vibration. After "stop", or after four minutes of
 * main-looper time, the service must have stopped itself, the notification must be gone, the
 * player must be released and vibration must have ended. The call helper runs each start intent
 * itself on one reused service, so both checks read the same controller and the newest player.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.vellenex.visonicalerts.push.BaseSoundNotificationService;
import com.vellenex.visonicalerts.push.SirenService;
import com.vellenex.visonicalerts.start.StartConsole;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SirenChannelTest {
    /**
     * assertSirenOn compares the player's data source with this URI, so it must match what the
     * service passes to its player exactly.
     */
    private static final String ALARM_SOUND = "android.resource://com.vellenex.neo/" + R.raw.alarm_sound;
    /**
     * Every MediaPlayer created during a test, in creation order, as the create listener adds
     * them; the checks read the last one, the service's newest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AppHarness harness;
    /**
     * Built on the first start intent and then reused, so later starts reach the same service
     * instance, as on a device, and its self-stop flag belongs to that instance.
     */
    private ServiceController<SirenService> siren;

    @Before public void setUp() {
        // The alarm sound lasts half a second and starts again while the player loops.
        StartConsole.playableSound(ALARM_SOUND, 500);
        // Registered before the harness exists, so players the app creates from its very first
        // call are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        harness = new AppHarness();
    }

    /** Calls the channel and runs the service start it asked for, as Android does. */
    private void call(String method) {
        harness.call("flutter_sound", method, null);
        // Robolectric only records a requested service start and does not run it, so the intent is
        // taken from the shadow and checked to target SirenService before it is delivered by hand.
        Intent start = shadowOf(harness.app).getNextStartedService();
        assertEquals(SirenService.class.getName(), start.getComponent().getClassName());
        if (siren == null) {
            siren = Robolectric.buildService(SirenService.class, start).create();
        }
        // Each call delivers onStartCommand with flags 0 and the same start id 1.
        siren.withIntent(start).startCommand(0, 1);
    }

    private void assertSirenOn() {
        // Reads the first active notification; with none, the array index fails the test. Channel,
        // title and text are joined so that one assertEquals reports all three.
        Notification notification = harness.app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        assertEquals("alarms " + harness.app.getString(R.string.siren_is_enabled) + " " + harness.app.getString(R.string.siren_enabled_message),
                notification.getChannelId() + " " + notification.extras.getString(Notification.EXTRA_TITLE) + " "
                        + notification.extras.getString(Notification.EXTRA_TEXT));
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(ALARM_SOUND), shadowOf(player).getDataSource());
        // Playing alone is not enough; the siren repeats only because the player loops.
        assertTrue(player.isPlaying() && player.isLooping());
        ShadowVibrator vibrator = shadowOf(harness.app.getSystemService(Vibrator.class));
        assertArrayEquals(BaseSoundNotificationService.Companion.getSOS_VIBRATION_PATTERN(), vibrator.getPattern());
        assertTrue(vibrator.isVibrating());
        // The service must still be running while the siren sounds.
        assertFalse(shadowOf(siren.get()).isStoppedBySelf());
    }

    private void assertSirenOff() {
        assertTrue(shadowOf(siren.get()).isStoppedBySelf());
        assertEquals(0, harness.app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        // State END means the player was released, not just paused or stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertFalse(shadowOf(harness.app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test public void playAudioSoundsTheSirenUntilStop() {
        call("playAudio");
        assertSirenOn();
        call("stop");
        assertSirenOff();
    }

    @Test public void theSirenStopsByItselfAfterFourMinutes() {
        call("playAudio");
        // 239 seconds is one second short of four minutes, so the siren must still be on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(239));
        assertSirenOn();
        // The 240th second reaches the four-minute limit, after which the service must have shut
        // everything down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSirenOff();
    }
}
