/*
 * Hosts the Flutter UI in an Android activity and connects Dart code to native features through
 * named platform channels. configureFlutterEngine registers the generated plugins and then wires
 * each channel to a handler. Login and boot use JSON message channels, while SMS, sharing, user
 * management, preferences, siren, assets, bcrypt hashing and geofencing use method channels. The
 * geofence controller and channel are kept as state so that activity results and geofence
 * notification intents can reach them later. Media sharing runs in two steps: a loader fetches the
 * files, then a chooser sends them as content URIs through a FileProvider.
 */
package com.vellenex.visonicalerts;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.vellenex.visonicalerts.data.flutterbridge.ApplicationPreferencesMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.AssetsMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.FlutterSirenMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.GeofenceMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.LoginMessageHandler;
import com.vellenex.visonicalerts.data.flutterbridge.MediaType;
import com.vellenex.visonicalerts.data.flutterbridge.ShareDataMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.UsersManagementMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.geofence.GeofenceController;
import com.vellenex.visonicalerts.data.loader.MediaFileLoader;
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs;
import com.vellenex.visonicalerts.utils.ApplicationLanguageSettings;
import org.mindrot.jbcrypt.BCrypt;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends FlutterFragmentActivity {

    /**
     * Intent action that makes the activity ask Dart to prepare a geofence panel once the Flutter
     * UI is shown. The intent must carry a panel_id string extra.
     */
    public static final String ACTION_OPEN_GEOFENCE_NOTIFICATION = "com.vellenex.neo.intent.action.OPEN_GEOFENCE_NOTIFICATION";
    private static String TAG = MainActivity.class.getSimpleName();
    /**
     * The channel names below must equal the names the Dart side uses, or calls from Dart find no
     * handler on this side.
     */
    private static final String APPLICATION_PREFERENCES_CHANNEL = "application_preferences";
    private static final String LOGIN_CHANNEL = "login";
    private static final String BOOT_CHANNEL = "boot";
    private static final String FLUTTER_SMS_CHANNEL = "flutter_sms";
    private static final String SHARE_CHANNEL = "share_media_data";
    private static final String USERS_MANAGEMENT_CHANNEL = "users_management";
    private static final String FLUTTER_SIREN_CHANNEL = "flutter_sound";
    private static final String ASSETS_CHANNEL = "assets";
    private static final String CRYPT_CHANNEL = "crypt";
    private static final String GEOFENCE_CHANNEL = "geofence";

    /**
     * Created in initPlatformChannels, so it stays null until the Flutter engine has been
     * configured. onActivityResult checks for that.
     */
    private GeofenceController geofenceController;
    private ApplicationPrefs mApplicationPrefs;
    private MethodChannel cryptChannel;
    private MethodChannel geofenceChannel;
    /**
     * Kept so onNewIntent can run the display callback again when the UI is already visible.
     */
    private FlutterUiDisplayListener flutterUiDisplayListener;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait. Devices whose is_tablet resource is true keep the default
        // orientation.
        if(!getResources().getBoolean(R.bool.is_tablet)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Read by the login and boot handlers to store the panel id and to answer restore-info
        // requests.
        mApplicationPrefs = ApplicationPrefs.Companion.getInstance(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(geofenceController != null) {
            // Every result is forwarded, and the controller is left to pick out its own GPS
            // request by requestCode.
            geofenceController.onTurnOnGPSResult(requestCode, resultCode, data);
        }
    }

    @Override public void configureFlutterEngine(FlutterEngine flutterEngine) {

        // Dart is called from this callback, not from onCreate, so the geofence call happens only
        // once Flutter frames are on screen.
        flutterUiDisplayListener = new FlutterUiDisplayListener() {
            @Override
            public void onFlutterUiDisplayed() {
                Log.d("FlutterUiListener", "onFlutterUiDisplayed called");
                // invoke dart method from here
                Intent intent = getIntent();
                if(intent != null){
                    String action = intent.getAction();
                    Bundle extras = intent.getExtras();
                    // Only geofence notification intents that carry extras qualify. For example,
                    // an intent with this action and panel_id "42" sends
                    // prepareGeofencePanel("42") to Dart.
                    if(ACTION_OPEN_GEOFENCE_NOTIFICATION.equals(action) && extras != null){
                        String panelId = extras.getString("panel_id");
                        if(panelId != null){
                            geofenceChannel.invokeMethod("prepareGeofencePanel", panelId);
                            // Handled once: a later redisplay does not prepare the panel again.
                            setIntent(new Intent(intent).setAction(null));
                        }
                    }
                }
            }

            @Override
            public void onFlutterUiNoLongerDisplayed() {
                Log.d("FlutterUiListener", "onFlutterUiNoLongerDisplayed called");
            }
        };
        flutterEngine.getRenderer().addIsDisplayingFlutterUiListener(flutterUiDisplayListener);

        GeneratedPluginRegistrant.registerWith(flutterEngine);
        initPlatformChannels(flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    private void initPlatformChannels(BinaryMessenger messenger) {
        // Login and boot use JSONMessageCodec, so incoming messages arrive as JSONObject and
        // replies can be JSONObject or plain values.
        BasicMessageChannel<Object> loginMessageChannel = new BasicMessageChannel<>(messenger, LOGIN_CHANNEL, JSONMessageCodec.INSTANCE);
        initLoginMessageHandler(loginMessageChannel);

        BasicMessageChannel<Object> bootMessageChannel = new BasicMessageChannel<>(messenger, BOOT_CHANNEL, JSONMessageCodec.INSTANCE);
        initBootMessageHandler(bootMessageChannel);

        MethodChannel smsMethodChannel = new MethodChannel(messenger, FLUTTER_SMS_CHANNEL);
        smsMethodChannel.setMethodCallHandler(this::onSendSmsMethodCallHandler);

        MethodChannel shareMethodChannel = new MethodChannel(messenger, SHARE_CHANNEL);
        ShareDataMethodCallHandler shareDataMethodCallHandler = new ShareDataMethodCallHandler();
        // Media share requests from Dart come back into this activity, which downloads the files
        // and opens a chooser.
        shareDataMethodCallHandler.setOnMediaShareListener(this::downloadTempMediaAndShare);
        shareMethodChannel.setMethodCallHandler(shareDataMethodCallHandler);

        MethodChannel userManagementMethodChannel = new MethodChannel(messenger, USERS_MANAGEMENT_CHANNEL);
        userManagementMethodChannel.setMethodCallHandler(new UsersManagementMethodCallHandler());

        MethodChannel applicationPreferencesMethodChannel = new MethodChannel(messenger, APPLICATION_PREFERENCES_CHANNEL);
        applicationPreferencesMethodChannel.setMethodCallHandler(new ApplicationPreferencesMethodCallHandler(this));

        MethodChannel flutterSirenMethodChannel = new MethodChannel(messenger, FLUTTER_SIREN_CHANNEL);
        flutterSirenMethodChannel.setMethodCallHandler(new FlutterSirenMethodCallHandler(this));

        MethodChannel assetsMethodChannel = new MethodChannel(messenger, ASSETS_CHANNEL);
        assetsMethodChannel.setMethodCallHandler(new AssetsMethodCallHandler(this));

        // The crypt and geofence channels are kept in fields. The display listener reuses the
        // geofence channel to call into Dart.
        this.cryptChannel = new MethodChannel(messenger, CRYPT_CHANNEL);
        cryptChannel.setMethodCallHandler(this::cryptMethodCallHandler);

        this.geofenceChannel = new MethodChannel(messenger, GEOFENCE_CHANNEL);
        // The same controller instance serves both the method call handler and onActivityResult.
        geofenceController = new GeofenceController(this);
        GeofenceMethodCallHandler geofenceMethodCallHandler = new GeofenceMethodCallHandler(geofenceController);
        geofenceChannel.setMethodCallHandler(geofenceMethodCallHandler);
    }

    /**
     * Handles bcrypt requests. Method names match without regard to case, so "hashPw" and "hashpw"
     * both hash.
     */
    private void cryptMethodCallHandler(MethodCall methodCall, MethodChannel.Result result) {
        if("hashpw".equalsIgnoreCase(methodCall.method)) {
            String password = methodCall.argument("password");
            try {
                // gensalt() makes a fresh random salt on each call, so hashing the same password
                // twice gives different strings. checkpw reads the salt back from the stored hash.
                String hash = BCrypt.hashpw(password, BCrypt.gensalt());
                result.success(hash);
            }catch(Exception e){
                e.printStackTrace();
                // Any exception thrown by BCrypt is reported to Dart as a Flutter error instead of
                // escaping the handler.
                result.error("get_hash_error", "Error during get hash.", null);
            }
        } else if("checkpw".equalsIgnoreCase(methodCall.method)) {
            String password = methodCall.argument("password");
            String storedPasswordHash = methodCall.argument("storedPasswordHash");
            try {
                // The result is a boolean that is true only when the password matches the stored
                // hash.
                boolean checkPassword = BCrypt.checkpw(password, storedPasswordHash);
                result.success(checkPassword);
            }catch(Exception e){
                e.printStackTrace();
                result.error("get_hash_error", "Error during get hash.", null);
            }
        } else {
            result.notImplemented();
        }
    }

    private void initLoginMessageHandler(BasicMessageChannel<Object> loginMessageChannel) {
        LoginMessageHandler loginMessageHandler = new LoginMessageHandler(this);
        loginMessageHandler.setOnLoginListener(new LoginMessageHandler.OnLoginListener() {
            @Override
            public void login(String panelId, BasicMessageChannel.Reply<Object> reply) {
                // Stores the logged-in panel id in ApplicationPrefs.
                mApplicationPrefs.setPanelId(panelId);
            }

            @Override
            public void logout() {
            }
        });
        loginMessageChannel.setMessageHandler(loginMessageHandler);
    }

    private void initBootMessageHandler(BasicMessageChannel<Object> bootMessageChannel) {
        bootMessageChannel.setMessageHandler((message, reply) -> {
            // Non-JSON messages and unknown type values fall through every branch, and no reply is
            // sent for them.
            if(message instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) message;
                String type = jsonObject.optString("type");
                // Restore info bundles the saved email, user token, host address and server
                // version into one JSON object.
                if("com.vellenex.user_app.LOAD_RESTORE_INFO".equalsIgnoreCase(type)){
                    Map<String, Object> info = new HashMap<>();
                    info.put("email", mApplicationPrefs.getEmail());
                    info.put("user_token", mApplicationPrefs.getUserToken());
                    info.put("host", mApplicationPrefs.getHostAddress());
                    info.put("version", mApplicationPrefs.getServerVersion());
                    reply.reply(new JSONObject(info));
                }else if("com.vellenex.user_app.LOAD_APP_LOCALE".equalsIgnoreCase(type)){
                    boolean isSystemDefaultLocaleUsed = ApplicationLanguageSettings.Localization.isSystemDefaultLocaleUsed(this);
                    Locale locale = ApplicationLanguageSettings.Localization.getActiveLocale(this);
                    Map<String, Object> info = new HashMap<>();
                    // The locale is sent as the string built by stringifyLocale, together with a
                    // flag telling whether the system default is in use.
                    info.put("locale", stringifyLocale(locale));
                    info.put("isSystemDefaultLocaleUsed", isSystemDefaultLocaleUsed);
                    reply.reply(new JSONObject(info));
                }else if("com.vellenex.user_app.SET_APP_LOCALE".equalsIgnoreCase(type)){
                    ApplicationLanguageSettings.Localization.setActiveLocale(this, jsonObject.optString("locale"));
                }else if("com.vellenex.user_app.WAIT_FOREGROUND".equalsIgnoreCase(type)){
                    reply.reply(true);
                }
            }
        });
    }

    private String stringifyLocale(Locale locale) {
        // Test variants put the variant before the country. Language en, country US and variant
        // test give "en_test_US", whereas Locale.toString would give "en_US_test".
        if("test".equals(locale.getVariant())){
            return locale.getLanguage()+"_"+locale.getVariant()+"_"+locale.getCountry();
        }else{
            return locale.toString();
        }
    }

    private void onSendSmsMethodCallHandler(MethodCall methodCall, MethodChannel.Result result) {
        if("sendSMS".equalsIgnoreCase(methodCall.method)){
            String recipients = methodCall.argument("recipients");
            String message = methodCall.argument("message");
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.putExtra("sms_body", message);

            // An empty or null recipients string opens the composer with no address, so the user
            // picks one. Otherwise the whole string is appended after smsto:.
            if (TextUtils.isEmpty(recipients)) {
                intent.setData(Uri.parse("smsto:"));
            } else {
                intent.setData(Uri.parse("smsto:" + recipients));
            }

            PackageManager packageManager = this.getPackageManager();
            // resolveActivity returns null when no installed app handles smsto. "sent" only means
            // the composer was opened, not that a message went out.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);
                result.success("sent");
            } else {
                result.error("device_not_capable", "The current device is not capable of sending text messages.", null);
            }
        }else{
            result.notImplemented();
        }
    }

    private void downloadTempMediaAndShare(List<String> urls, String mediaName, MediaType mediaType) {
        Bundle bundle = new Bundle();
        // The list is copied into an ArrayList because Bundle only stores that type.
        bundle.putStringArrayList(MediaFileLoader.MEDIA_URL, new ArrayList<String>(urls));
        bundle.putString(MediaFileLoader.MEDIA_NAME, mediaName);
        // The callbacks capture mediaType, so the loader's result is shared with the matching MIME
        // type.
        LoaderManager.LoaderCallbacks<List<String>> loaderCallbacks =
                new LoaderManager.LoaderCallbacks<List<String>>() {

            @Override
            public Loader<List<String>> onCreateLoader(int id, Bundle args) {
                // Uses the captured bundle, which is the same object passed to restartLoader as
                // args.
                return new MediaFileLoader(MainActivity.this, bundle);
            }

            @Override
            public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
                // A null result is only logged, and no chooser is shown.
                if (data == null) {
                    Log.d(TAG, "data is null");
                } else {
                    // Only VIDEO and IMAGE start a share. Any other media type ends here without
                    // one.
                    switch (mediaType) {
                        case VIDEO:
                            runShareMediaIntent("video/*", data);
                            break;
                        case IMAGE:
                            runShareMediaIntent("image/*", data);
                            break;
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<List<String>> loader) {

            }
        };


        // restartLoader with the fixed id 0 drops any earlier load under that id, so a new share
        // request replaces one still in progress.
        getLoaderManager().restartLoader(0, bundle, loaderCallbacks);
    }

    private void runShareMediaIntent(String contentType, List<String> data) {

        // Loader results can arrive after the user has left the activity, and in that case the
        // chooser is not started.
        if (isFinishing() || isDestroyed()) {
            Log.d(TAG, "can't run Intent");
            return;
        }

        ArrayList<Uri> contentUri = new ArrayList<>();

        for (String sourcePath : data) {
            File file = new File(sourcePath);
            // Each local path becomes a content URI, so the receiving app can read the file
            // without direct file access.
            contentUri.add(getUriForFile(MainActivity.this, file));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setType(contentType);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        MainActivity.this.startActivity(Intent.createChooser(shareIntent, null));

    }

    private Uri getUriForFile(Context context, File file){
        // The authority is the application id plus ".fileprovider" and must match a provider
        // declared in the manifest. FileProvider throws IllegalArgumentException for an unknown
        // authority or for a file outside its configured paths.
        return FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID+".fileprovider", file);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so the next onFlutterUiDisplayed reads it through getIntent().
        // Without this, a geofence notification tapped while the activity is already open would
        // reuse the old launch intent, and its panel_id would be lost. While the UI is shown no
        // display event follows, so the intent is handled now.
        setIntent(intent);
        // If the UI is not displayed yet, the listener's own display event later reads the stored
        // intent. A null listener means configureFlutterEngine has not run yet.
        if (flutterUiDisplayListener != null && getFlutterEngine().getRenderer().isDisplayingFlutterUi()) {
            flutterUiDisplayListener.onFlutterUiDisplayed();
        }
    }
}
