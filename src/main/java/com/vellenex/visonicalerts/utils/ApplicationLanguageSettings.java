/*
 * Stores and applies the app's display language. Each Localization constant pairs a key saved in
 * default SharedPreferences with a label string and a Locale, and registers itself in
 * KEY_LOCALE_MAP so a stored key can be turned back into a Locale. setActiveLocale maps a code
 * such as "fr_CA" to the closest supported constant, saves its key, pushes the locale into the app
 * resources and the JVM default, and relaunches. getActiveLocale and isSystemDefaultLocaleUsed
 * read the saved key back, and setLocale gives callers a Context whose configuration carries a
 * chosen locale.
 */
package com.vellenex.visonicalerts.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.vellenex.visonicalerts.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ApplicationLanguageSettings {
    private static final String TAG = "ApplicationSettingsFrag";

    private static final String VERSION = "version";

    public static final String REMEMBER_LOGIN_INFO = "remember_login_info";
    public static final String SHOW_HELP_TOOLTIPS = "show_help_tooltips";
    public static final String ADVANCED_FILTER = "advanced_filter";
    public static final String ALARMS_AGGREGATION = "alarms_aggregation";
    public static final String ARM_BY_SIMPLE_TOUCH = "arm_by_simple_touch";
    /**
     * Preference key whose value is one of the Localization keys below; a missing value is read as
     * DEFAULT_KEY.
     */
    public static final String LOCALIZATION_LANGUAGE = "localization_language";

    /**
     * These values are saved under LOCALIZATION_LANGUAGE and looked up in KEY_LOCALE_MAP, so
     * renaming one leaves earlier saved choices resolving to no constant.
     */
    public static final String TEST_KEY = "test";
    public static final String DEFAULT_KEY = "default";
    public static final String ENGLISH_KEY = "english";
    public static final String FRENCH_KEY = "french";
    public static final String GERMAN_KEY = "german";
    public static final String SPAIN_KEY = "spain";
    public static final String ITALIAN_KEY = "italian";
    public static final String SWEDISH_KEY = "swedish";
    public static final String HEBREW_KEY = "hebrew";
    public static final String RUSSIAN_KEY = "russian";
    public static final String CHINESE_KEY = "chinese";
    public static final String UKRAINIAN_KEY = "ukrainian";
    public static final String SLOVENIAN_KEY = "slovenian";
    public static final String HUNGARIAN_KEY = "hungarian";
    public static final String ROMANIAN_KEY = "romanian";
    public static final String ESTONIAN_KEY = "estonian";
    public static final String BULGARIAN_KEY = "bulgarian";
    public static final String GREEK_KEY = "greek";
    public static final String DANISH_KEY = "danish";
    public static final String PORTUGAL_KEY = "portugal";
    public static final String NORWEGIAN_KEY = "norwegian";
    public static final String FINNISH_KEY = "finnish";
    public static final String POLISH_KEY = "polish";
    public static final String CROATIAN_KEY = "croatian";
    public static final String CZECH_KEY = "czech";
    public static final String LITHUANIAN_KEY = "lithuanian";
    public static final String DUTCH_KEY = "dutch";
    public static final String LATVIAN_KEY = "latvian";
    public static final String SERBIAN_KEY = "serbian";
    public static final String SLOVAKIAN_KEY = "slovakian";
    public static final String TURKISH_KEY = "turkish";
    public static final String ARABIC_KEY = "arabic";

    /**
     * Filled by the Localization constructors when the enum is initialised, with one entry per
     * constant, keyed exactly and case-sensitively by its key.
     */
    public static final Map<String, Localization> KEY_LOCALE_MAP = new HashMap<>();

    public enum Localization {
        /**
         * The device locale is captured once, when the enum is initialised, and later
         * Locale.setDefault calls do not change it. An unsupported device language yields English.
         */
        DEFAULT(R.string.default_language, DEFAULT_KEY, getDeviceLocaleIfAvailable()),
        /**
         * Same language and country as English, but with the variant "test".
         */
        TEST(R.string.english, TEST_KEY, new Locale("en", "US", TEST_KEY)),
        ENGLISH(R.string.english, ENGLISH_KEY, Locale.ENGLISH),
        FRENCH(R.string.french, FRENCH_KEY, Locale.FRENCH),
        GERMAN(R.string.german, GERMAN_KEY, Locale.GERMAN),
        SPAIN(R.string.spain, SPAIN_KEY, new Locale("es")),
        ITALIAN(R.string.italian, ITALIAN_KEY, Locale.ITALIAN),
        SWEDISH(R.string.swedish, SWEDISH_KEY, new Locale("sv")),
        /**
         * Hebrew is stored under the code "iw"; setActiveLocale rewrites Hebrew inputs to "iw" so
         * they match this constant.
         */
        HEBREW(R.string.hebrew, HEBREW_KEY, new Locale("iw")),
        RUSSIAN(R.string.russian, RUSSIAN_KEY, new Locale("ru")),
        CHINESE(R.string.chinese, CHINESE_KEY, Locale.CHINESE),
        UKRAINIAN(R.string.ukrainian, UKRAINIAN_KEY, new Locale("uk")),
        SLOVENIAN(R.string.slovenian, SLOVENIAN_KEY, new Locale("sl")),
        HUNGARIAN(R.string.hungarian, HUNGARIAN_KEY, new Locale("hu")),
        ROMANIAN(R.string.romanian, ROMANIAN_KEY, new Locale("ro")),
        ESTONIAN(R.string.estonian, ESTONIAN_KEY, new Locale("et")),
        BULGARIAN(R.string.bulgarian, BULGARIAN_KEY, new Locale("bg")),
        GREEK(R.string.greek, GREEK_KEY, new Locale("el")),
        DANISH(R.string.danish, DANISH_KEY, new Locale("da")),
        PORTUGAL(R.string.portugal, PORTUGAL_KEY, new Locale("pt")),
        NORWEGIAN(R.string.norwegian, NORWEGIAN_KEY, new Locale("nb")),
        FINNISH(R.string.finnish, FINNISH_KEY, new Locale("fi")),
        POLISH(R.string.polish, POLISH_KEY, new Locale("pl")),
        CROATIAN(R.string.croatian, CROATIAN_KEY, new Locale("hr")),
        CZECH(R.string.czech, CZECH_KEY, new Locale("cs")),
        LITHUANIAN(R.string.lithuanian, LITHUANIAN_KEY, new Locale("lt")),
        DUTCH(R.string.dutch, DUTCH_KEY, new Locale("nl")),
        LATVIAN(R.string.latvian, LATVIAN_KEY, new Locale("lv")),
        SERBIAN(R.string.serbian, SERBIAN_KEY, new Locale("sr")),
        SLOVAKIAN(R.string.slovakian, SLOVAKIAN_KEY, new Locale("sk")),
        TURKISH(R.string.turkish, TURKISH_KEY, new Locale("tr")),
        ARABIC(R.string.arabic, ARABIC_KEY, new Locale("ar"))
        ;

        private final int mStringId;
        private final String mKey;
        private final Locale mLocale;

        /**
         * Runs once per constant in declaration order, so a duplicate key would leave only the
         * later constant in the map.
         */
        Localization(int stringId, String key, Locale locale) {
            mStringId = stringId;
            mKey = key;
            mLocale = locale;
            KEY_LOCALE_MAP.put(key, this);
        }

        public String getKey() {
            return mKey;
        }

        public int getStringId() {
            return mStringId;
        }

        /**
         * Exact lookup: an unknown key, or one in different letter case, returns null.
         */
        public static Localization getByKey(String key) {
            return KEY_LOCALE_MAP.get(key);
        }

        public Locale getLocale() {
            return mLocale;
        }

        /**
         *
         * @param context Application or Activity context
         * @return true if application uses "No translation. Use device locale" (locale id "default").
         */
        public static boolean isSystemDefaultLocaleUsed(@NonNull Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // A missing value counts as DEFAULT, and the comparison ignores case.
            String storedKey = preferences.getString(LOCALIZATION_LANGUAGE, DEFAULT.getKey());
            return DEFAULT.getKey().equalsIgnoreCase(storedKey);
        }

        /**
         *
         * @param context Application or Activity context
         * @return stored application locale. Uses active device locale if required.
         */
        public static Locale getActiveLocale(@NonNull Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String storedKey = preferences.getString(LOCALIZATION_LANGUAGE, DEFAULT.getKey());
            // The stored key is resolved through KEY_LOCALE_MAP. For DEFAULT this returns the
            // device locale captured at enum initialisation, not the current JVM default.
            Localization localization = getByKey(storedKey);
            return localization.getLocale();
        }

        /**
         * Sets application locale.
         * @param activity Activity to restart
         * @param locale  language locale. e.g. en_US
         */
        public static void setActiveLocale(@NonNull Activity activity, @Nullable String locale) {
            // targetLocale stays null and storedKey stays DEFAULT_KEY unless a supported language
            // matches, so an unmatched code such as "ja_JP" saves the default choice.
            Locale targetLocale = null;
            String storedKey = DEFAULT_KEY;

            if (locale == null) {
                writeActiveLocaleToPrefs(activity, null, DEFAULT_KEY);
                return;
            }

            // Any prefix of "he_il", ignoring case, such as "he" or "he_IL", is rewritten to
            // Hebrew's stored code "iw" before matching.
            if("he_IL".toLowerCase().startsWith(locale.toLowerCase())) {
                locale = "iw";
            }

            // Exact, case-sensitive match; "en_test_US" is the only input that selects TEST.
            if("en_test_US".equals(locale)) {
                targetLocale = TEST.getLocale();
                storedKey = TEST_KEY;
            } else {
                // The language is the first underscore-separated part and the region is the last.
                // So "zh_Hans_CN" gives "zh" and "CN", and "fr" gives region null.
                String languageRegion[] = locale.trim().split("_");
                String language = languageRegion[0];
                String region = languageRegion.length > 1 ? languageRegion[languageRegion.length-1] : null;

                // Ranks candidates: 10 when language and country match, 9 for language only. A
                // later constant replaces the current one only with a strictly higher rank, so on
                // ties the first in declaration order wins.
                int bestLocaleType = -1; // 10 matched region, 9 language

                Localization[] localizations = Localization.values();
                for (Localization localization : localizations) {
                    if (DEFAULT == localization) {
                        continue;
                    }

                    Locale probeLocale = localization.getLocale();
                    if (probeLocale.getLanguage().equalsIgnoreCase(language)){
                        int localeType = 9;
                        // Constants built from a bare language have an empty country, which never
                        // equals a null or non-empty region. For "pt_BR", PORTUGAL matches at rank
                        // 9 and is kept.
                        if (Objects.equals(region, probeLocale.getCountry())) {
                            localeType = 10; // dialect locale
                        }
                        // TEST is never chosen here even though it shares language "en" with
                        // ENGLISH, so "en_US" resolves to ENGLISH.
                        if (!TEST_KEY.equals(probeLocale.getVariant()) && localeType > bestLocaleType) {
                            bestLocaleType = localeType;
                            targetLocale = localization.getLocale();
                            storedKey = localization.getKey();
                        }
                    }
                }
            }

            writeActiveLocaleToPrefs(activity, targetLocale, storedKey);
        }

        /**
         * The key is saved first with apply, which updates the in-memory preferences at once. A
         * getActiveLocale call made after this therefore returns the new choice even before the
         * disk write finishes.
         */
        private static void writeActiveLocaleToPrefs(@NonNull Activity activity, Locale targetLocale, @NonNull String key) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            preferences.edit().putString(LOCALIZATION_LANGUAGE, key).apply();

            // A null locale falls back to the device locale that DEFAULT holds, not the JVM default
            // that an earlier choice changed.
            setLocaleAndRestartApplication(activity, targetLocale != null ? targetLocale : DEFAULT.getLocale());
            // After the launch activity has been started, the calling activity is finished and
            // then started again with its own intent.
            Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        }
    }

    /**
     * Applies the locale to the context's Resources in place through the deprecated configuration
     * field, sets it as the JVM default, then starts the package's launch activity with
     * FLAG_ACTIVITY_CLEAR_TOP. A null context only logs and returns.
     */
    private static void setLocaleAndRestartApplication(Context context, Locale locale) {
        if (context == null) {
            Log.d(TAG, "Can't setLocaleAndRestartApplication");
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        // Changes what Locale.getDefault returns across the process, but not the locale already
        // stored in DEFAULT.
        Locale.setDefault(locale);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }

    /**
     * Keeps the device locale only for supported languages and uses English for everything else.
     * Both "nb" and "no" are accepted for Norwegian.
     */
    private static Locale getDeviceLocaleIfAvailable() {
        // If locale::default is not supported by application use english language.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        // Only the device's language is checked, so the country and variant are kept: "fr_CA"
        // stays "fr_CA" while "ja_JP" becomes English.
        switch (language) {
            case "en":
            case "fr":
            case "nb":
            case "de":
            case "es":
            case "it":
            case "sv":
            case "iw":
            case "ru":
            case "zh":
            case "uk":
            case "sl":
            case "hu":
            case "ro":
            case "et":
            case "bg":
            case "el":
            case "da":
            case "pt":
            case "no":
            case "fi":
            case "pl":
            case "hr":
            case "cs":
            case "lt":
            case "nl":
            case "lv":
            case "sr":
            case "sk":
            case "tr":
            case "ar":
                break;
            default:
                locale = Locale.ENGLISH;
                break;
        }

        return locale;
    }

    /**
     * Callers must use the returned Context. From Android 7.0 (API 24) it is a new context created
     * from the updated configuration; on older versions the given context's resources are changed
     * in place and the same context is returned.
     */
    public static Context setLocale(Context context, Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, locale);
        }

        return updateResourcesLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, Locale locale) {
        // Both paths also change the JVM default locale.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // Sets the layout direction from the locale, so Hebrew and Arabic switch to right-to-left.
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, Locale locale) {
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

}
