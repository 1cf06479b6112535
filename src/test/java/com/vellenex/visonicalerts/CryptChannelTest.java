/*
 * Hashes a password through the crypt method channel, then checks the hash against the same
 * password, a different one, and a string that is not a hash.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptChannelTest {

    private static Map<String, Object> args(String password, String hash) {
        Map<String, Object> args = new HashMap<>();
        args.put("password", password);
        args.put("storedPasswordHash", hash);
        return args;
    }

    @Test public void hashThenCheckMatchesOnlyTheSamePassword() throws Exception {
        AppHarness harness = new AppHarness();
        // Only the password matters for hashpw here, since the stored hash is null. The new hash
        // is element 0 of the reply.
        String hash = ((JSONArray) harness.call("crypt", "hashpw", args("abc", null))).getString(0);

        assertEquals(true, ((JSONArray) harness.call("crypt", "checkpw", args("abc", hash))).get(0));
        assertEquals(false, ((JSONArray) harness.call("crypt", "checkpw", args("abd", hash))).get(0));
        // A malformed stored hash answers the get_hash_error code instead of false.
        assertEquals("get_hash_error", ((JSONArray) harness.call("crypt", "checkpw", args("abc", "not a hash"))).getString(0));
    }
}
