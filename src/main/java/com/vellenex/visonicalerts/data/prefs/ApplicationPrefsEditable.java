/*
 * Write-side setters for the host address, panel id, GCM token and session token.
 */
package com.vellenex.visonicalerts.data.prefs;

public interface ApplicationPrefsEditable {

	void setHostAddress( String address );
	void setPanelId( String panelId );

	void setGcmToken( String token );

	void setSessionToken( String token );

}
