/*
 * Holds the app's login and server settings in one process-wide instance, backed by a private
 * SharedPreferences file named by LOGIN_PREF. Every stored value is read into a field once, when
 * getInstance first builds the object. After that, setters update the field and queue the write
 * with apply(), so later reads come from memory. The REST version checks compare version strings
 * against the server version set stored under SERVER_VERSIONS, and getNewestSupportedRestVersion
 * picks the highest of 7.0 down to 4.0 that appears there.
 */
package com.vellenex.visonicalerts.data.prefs

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.utils.UnsupportedServerException

class ApplicationPrefs private constructor(context: Context) :ApplicationPrefsProvider, ApplicationPrefsEditable{

    companion object {
        const val LOGIN_PREF = "LOGIN_PREF"
        const val HOST_ADDRESS_PREF = "HOST_ADDRESS_PREF"
        const val PANEL_ID_PREF = "PANEL_ID_PREF"
        private const val PANEL_ALIAS = "PANEL_ALIAS"
        private const val SESSION_TOKEN_PREF = "SESSION_TOKEN_PREF"
        private const val USER_TOKEN_PREF = "USER_TOKEN_PREF"
        private const val EMAIL_PREF = "EMAIL_PREF"
        private const val VERSION_PREF = "VERSION_PREF"
        private const val DB_PANEL_ID = "DB_PANEL_ID"
        private const val SERVER_VERSIONS = "SERVER_VERSIONS"

        @Volatile
        private var singleton: ApplicationPrefs? = null

        /**
         * The null check is repeated inside the lock, so two racing first calls build one instance.
         */
        fun getInstance(context: Context): ApplicationPrefs {
            if (singleton == null) {
                synchronized(ApplicationPrefs::class.java) {
                    if (singleton == null) singleton = ApplicationPrefs(context)
                }
            }
            return singleton!!
        }
    }

    /**
     * Read from the context passed to the first getInstance call; the preferences file is opened
     * through the application context instead.
     */
    val defaultHost: String =  context.resources.getString(R.string.default_host)
    /**
     * Kept only in memory and never written to prefs, so it is null again after the process
     * restarts until setGcmToken is called.
     */
    private var gcmToken: String? = null

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(LOGIN_PREF, Context.MODE_PRIVATE)
    private var sessionToken = prefs.getString(SESSION_TOKEN_PREF, null)
    private var hostAddress = prefs.getString(HOST_ADDRESS_PREF, null)
    /**
     * Computed once from the stored host; setHostAddress does not update it.
     */
    private var isLoggedIn = !TextUtils.isEmpty(hostAddress)
    private var panelId: String? = prefs.getString(PANEL_ID_PREF, null)
    private var panelAlias: String? = prefs.getString(PANEL_ALIAS, null)
    private var userToken: String? = prefs.getString(USER_TOKEN_PREF, null)
    private var email: String? = prefs.getString(EMAIL_PREF, null)
    /**
     * -1 marks a version that was never stored, and getServerVersion returns it as is.
     */
    private var version = prefs.getFloat(VERSION_PREF, -1F)
    private var dbPanelId: String? = prefs.getString(DB_PANEL_ID, null)
    private var serverVersions =  prefs.getStringSet(SERVER_VERSIONS, null)?.toTypedArray()



    override fun getHostAddress(): String? {
        // A null, empty or blank stored host falls back to default_host, so this never returns
        // null despite its type.
        return hostAddress?.takeIf { it.isNotBlank() } ?: defaultHost
    }

    override fun setHostAddress(hostAddress: String) {
        this.hostAddress = hostAddress
        prefs.edit().putString(HOST_ADDRESS_PREF, hostAddress).apply()
    }

    override fun getPanelId(): String {
        return this.panelId ?: ""
    }

    override fun setPanelId(panelId: String) {
        this.panelId = panelId
        prefs.edit().putString(PANEL_ID_PREF, panelId).apply()
    }

    override fun setSessionToken(sessionToken: String?) {
        this.sessionToken = sessionToken
        prefs.edit().putString(SESSION_TOKEN_PREF, sessionToken).apply()
    }

    override fun getUserToken(): String? {
        return userToken
    }

    override fun getServerVersion(): Float? {
        return version
    }

    override fun getEmail(): String? {
        return email
    }

    override fun getGcmToken(): String? {
        return gcmToken;
    }

    override fun setGcmToken(gcmToken: String) {
        this.gcmToken = gcmToken
    }

    override fun getNewestSupportedRestVersion(): String {
        // Checks run from newest to oldest, so a stored set of 5.0 and 6.0 yields 6.0; a set with
        // none of these four, or no set at all, throws UnsupportedServerException.
        return if(isRestV7Supported()) {
            "7.0"
        }
        else if(isRestV6Supported()) {
            "6.0"
        } else if (isRestV5Supported()) {
            "5.0"
        } else if (isRestV4Supported()) {
            "4.0"
        } else {
            throw UnsupportedServerException("Trying to connect to unsupported server")
        }
    }

    override fun isRestVersionSupported(version: String) : Boolean {
        // A null set, meaning nothing was stored, makes every version unsupported; matching is
        // exact string equality, so "7" does not match "7.0".
        serverVersions?.let {
            for(serverVersion in it) {
                if (version == serverVersion) {
                    return true
                }
            }
        }
        return false
    }

    override fun isRestV7Supported(): Boolean {
        return isRestVersionSupported("7.0")
    }

    override fun isRestV6Supported(): Boolean {
        return isRestVersionSupported("6.0")
    }

    override fun isRestV5Supported(): Boolean {
        return isRestVersionSupported("5.0")
    }


    override fun isRestV4Supported(): Boolean {
        return isRestVersionSupported("4.0")
    }

    override fun toString(): String {
        return "ApplicationPrefs{" +
                "sessionToken='" + sessionToken + "'" +
                ", isLoggedIn=" + isLoggedIn +
                ", hostAddress='" + hostAddress + "'" +
                ", panelId='" + panelId + "'" +
                ", panelAlias='" + panelAlias + "'" +
                ", prefs=" + prefs +
                "}"
    }

    override fun isRestVersionGoodEnough(minimalRestVersion: String): Boolean {
       // Compares as floats, so with newest 6.0 and a minimum of "5.0" this gives 6.0 >= 5.0,
       // which is true; it throws if no supported version is known, and toFloat throws
       // NumberFormatException for a non-numeric minimum.
       return getNewestSupportedRestVersion().toFloat() >= minimalRestVersion.toFloat()
    }

}
