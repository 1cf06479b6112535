/*
 * Calls loadString on the assets method channel, checking that known keys answer their raw text
 * and an unknown key answers an error.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsChannelTest {

    @Test public void loadStringGivesTheRawTextsOfKnownKeysOnly() throws Exception {
        AppHarness harness = new AppHarness();
        // Element 0 of the reply is the text. The eula keeps the blank line after its title and
        // its final newline.
        String eula = ((JSONArray) harness.call("assets", "loadString", Collections.singletonMap("key", "eula"))).getString(0);
        assertTrue(eula, eula.startsWith("End user licence agreement\n\n") && eula.endsWith(".\n"));
        String privacy = ((JSONArray) harness.call("assets", "loadString", Collections.singletonMap("key", "privacy_policy"))).getString(0);
        assertTrue(privacy, privacy.startsWith("Privacy policy\n"));

        // For an unknown key the reply is the error array, with NOT_FOUND as code and the
        // requested key as message.
        JSONArray error = (JSONArray) harness.call("assets", "loadString", Collections.singletonMap("key", "terms"));
        assertEquals("NOT_FOUND terms", error.getString(0) + " " + error.getString(1));
    }
}
