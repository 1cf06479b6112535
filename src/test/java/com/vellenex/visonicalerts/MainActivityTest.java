/*
 * Checks the orientation the main activity requests: portrait on a default-size device,
 * unspecified when the screen's smallest width is at least 600dp.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void phonesAreLockedToPortrait() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, new AppHarness().controller.get().getRequestedOrientation());
    }

    /**
     * The sw600dp qualifier applies only to this test method.
     */
    @Config(qualifiers = "sw600dp")
    @Test public void tabletsKeepTheirOrientation() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, new AppHarness().controller.get().getRequestedOrientation());
    }
}
