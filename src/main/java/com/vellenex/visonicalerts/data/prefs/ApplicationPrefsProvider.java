/*
 * Read-side access to account and host details, tokens and the server version, plus queries about
 * which REST API versions count as supported.
 */
package com.vellenex.visonicalerts.data.prefs;

public interface ApplicationPrefsProvider {
	String getEmail();

	String getHostAddress();
	String getPanelId();

	String getUserToken();
	String getGcmToken();

	Float getServerVersion();

	boolean isRestVersionSupported( String version );
	boolean isRestVersionGoodEnough( String version );
	boolean isRestV4Supported();
	boolean isRestV5Supported();
	boolean isRestV6Supported();
	boolean isRestV7Supported();
	String getNewestSupportedRestVersion();

}
