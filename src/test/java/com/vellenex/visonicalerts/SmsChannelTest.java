/*
 * Checks the "flutter_sms" channel's sendSMS. With no activity able to handle ACTION_SENDTO on
 * smsto:, it answers "device_not_capable". Once Robolectric's package manager has such an
 * activity, it answers "sent" and starts an intent with the recipients in the smsto: URI and the
 * message in "sms_body".
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsChannelTest {

    /**
     * Returns element 0 of the harness's JSONArray reply, which holds the channel's result.
     */
    private static String sendSms(AppHarness harness, String recipients) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("recipients", recipients);
        args.put("message", "Panel armed");
        return ((JSONArray) harness.call("flutter_sms", "sendSMS", args)).getString(0);
    }

    @Test public void sendSmsOpensTheSmsAppOrSaysTheDeviceCannot() throws Exception {
        AppHarness harness = new AppHarness();
        assertEquals("device_not_capable", sendSms(harness, "123"));

        ComponentName smsApp = new ComponentName("com.example.sms", "com.example.sms.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        shadowOf(harness.app.getPackageManager()).addActivityIfNotPresent(smsApp);
        shadowOf(harness.app.getPackageManager()).addIntentFilterForActivity(smsApp, filter);

        assertEquals("sent", sendSms(harness, "123;456"));
        Intent intent = shadowOf(harness.app).getNextStartedActivity();
        // The recipients string "123;456" goes into the URI unchanged.
        assertEquals(Intent.ACTION_SENDTO + " smsto:123;456 Panel armed",
                intent.getAction() + " " + intent.getData() + " " + intent.getStringExtra("sms_body"));
        // Without recipients the user picks them in the SMS app.
        assertEquals("sent", sendSms(harness, null));
        // A null recipients value still sends, with an empty smsto: URI.
        assertEquals("smsto:", shadowOf(harness.app).getNextStartedActivity().getData().toString());
    }
}
