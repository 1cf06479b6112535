package com.vellenex.visonicalerts;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.vellenex.neo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "connect_alarm";
  public static final int VERSION_CODE = 1409;
  public static final String VERSION_NAME = "2.24.4+1409-ng";
  public static final int PANEL_STATUS_POLLING_DELAY = 5000;
  public static final boolean ENABLE_ONLINE_OFFLINE_EVENTS = Boolean.parseBoolean("false");
  public static final String APPLICATION_TYPE = "com.vellenex.neo";
}
