/*
 * Holds string constants used as message-type identifiers. Each value is a dotted name under one
 * shared prefix, grouped as app start and locale or config, native info and session, login, and
 * panel list handling. Receivers compare these values as plain strings, so a value must stay
 * exactly as written even if its constant is renamed.
 */
package com.vellenex.visonicalerts.data.flutterbridge;

public class MessageTypes {
    public static final String WAIT_FOREGROUND = "com.vellenex.user_app.WAIT_FOREGROUND";

    public static final String LOAD_APP_LOCALE = "com.vellenex.user_app.LOAD_APP_LOCALE";
    public static final String SET_APP_LOCALE = "com.vellenex.user_app.SET_APP_LOCALE";
    public static final String LOAD_CONFIG = "com.vellenex.user_app.LOAD_CONFIG";

    public static final String LOAD_NATIVE_INFO = "com.vellenex.user_app.LOAD_NATIVE_INFO";
    public static final String NATIVE_INFO_LOADED = "com.vellenex.user_app.NATIVE_INFO_LOADED";
    public static final String NATIVE_LOGIN = "com.vellenex.user_app.NATIVE_LOGIN";
    public static final String NATIVE_LOGOUT = "com.vellenex.user_app.NATIVE_LOGOUT";
    public static final String NATIVE_SET_HOST_INFO = "com.vellenex.user_app.NATIVE_SET_HOST_INFO";

    public static final String LOGIN = "com.vellenex.user_app.LOGIN";

    /**
     * The value ends in LOAD_RESTORE_INFO rather than matching the constant's name, so any side
     * comparing strings must use this exact value.
     */
    public static final String LOAD_RESTORE_CONFIG = "com.vellenex.user_app.LOAD_RESTORE_INFO";
    public static final String LOAD_PANEL_LIST = "com.vellenex.user_app.LOAD_PANEL_LIST";
    public static final String PANEL_LIST_LOADED = "com.vellenex.user_app.PANEL_LIST_LOADED";
    public static final String ADD_PANEL = "com.vellenex.user_app.ADD_PANEL";
    public static final String RENAME_PANEL = "com.vellenex.user_app.RENAME_PANEL";
    public static final String REMOVE_PANEL = "com.vellenex.user_app.REMOVE_PANEL";
}
