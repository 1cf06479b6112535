/*
 * Handles JSON messages from Flutter on a basic message channel and dispatches on each message's
 * type field. The handlers read or change stored login settings and the list of known panels. Each
 * panel change uses a fresh RealmPanelStatusDAO and answers with the rebuilt list from
 * makePanelList. Login and logout go to an OnLoginListener, which must first be registered through
 * setOnLoginListener; without one, those messages do nothing. Host-info and logout messages get no
 * reply.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import android.content.Context
import android.util.Log

import com.vellenex.visonicalerts.data.Installation
import com.vellenex.visonicalerts.data.dao.RealmPanelStatusDAO
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs

import io.flutter.plugin.common.BasicMessageChannel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LoginMessageHandler constructor(private val context: Context) : BasicMessageChannel.MessageHandler<Any> {

    companion object {
        private const val TAG = "LoginMessageHandler"
    }

    /**
     * Receives login and logout requests. Login also gets the channel reply, so the listener
     * answers Flutter itself.
     */
    interface OnLoginListener {
        fun login(panelId: String, reply: BasicMessageChannel.Reply<Any?>)

        fun logout()
    }

    /**
     * Holds at most one listener and stays null until setOnLoginListener is called.
     */
    private var onLoginListener: OnLoginListener? = null
    private val mApplicationPrefs = ApplicationPrefs.getInstance(context)

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {

        // Messages that are not a JSONObject, including null, are dropped without a reply.
        val json = message as? JSONObject

        json ?: return

        // A missing or unrecognised type matches no branch, so that message is left unanswered.
        when (json.optString("type")) {

            "com.vellenex.user_app.NATIVE_LOGIN" -> {
                handleLogin(json, reply)
            }

            "com.vellenex.user_app.NATIVE_LOGOUT" -> {
                handleLogout(json, reply)
            }

            "com.vellenex.user_app.LOAD_NATIVE_INFO" -> {
                handleLoadNativeInfo(json, reply)
            }

            "com.vellenex.user_app.NATIVE_SET_HOST_INFO" -> {
                handleHostInfo(json, reply)
            }

            "com.vellenex.user_app.RENAME_PANEL" -> {
                handleRenamePanel(json, reply)
            }

            "com.vellenex.user_app.LOAD_PANEL_LIST" -> {
                handleLoadPanelList(json, reply)
            }

            "com.vellenex.user_app.REMOVE_PANEL" -> {
                handleRemovePanel(json, reply)
            }

            "com.vellenex.user_app.ADD_PANEL" -> {
                handleAddPanel(json, reply)
            }
        }
    }

    /**
     * Replies with identity and session data read from ApplicationPrefs, with email, token, host
     * and server version nested under contract. None of the incoming message's fields are read.
     */
    private fun handleLoadNativeInfo(json: JSONObject, reply: BasicMessageChannel.Reply<Any?>) {
        val jsonResponse = JSONObject()
        jsonResponse.put("type", "com.vellenex.user_app.NATIVE_INFO_LOADED");
        jsonResponse.put("app_type", "com.vellenex.neo");
        jsonResponse.put("app_id", Installation.id(context));
        jsonResponse.put("default_host", mApplicationPrefs.defaultHost);
        jsonResponse.put("contract", JSONObject(
                mutableMapOf(
                        "email" to mApplicationPrefs.email,
                        "user_token" to mApplicationPrefs.userToken,
                        "host" to mApplicationPrefs.hostAddress,
                        "version" to mApplicationPrefs.serverVersion
                )
                )
        )
        reply.reply(jsonResponse)
    }

    private fun handleLoadPanelList(json: JSONObject, reply: BasicMessageChannel.Reply<Any?>) {
        reply.reply(makePanelList())
    }

    /**
     * Builds a PANEL_LIST_LOADED object that lists each known panel's alias and serial. If a put
     * throws JSONException, the error is logged and the partly built object is still returned,
     * possibly without a panels array.
     */
    private fun makePanelList(): JSONObject {
        val realmPanelStatusDAO = RealmPanelStatusDAO()
        val jsonResponse = JSONObject()
        try {
            jsonResponse.put("type", "com.vellenex.user_app.PANEL_LIST_LOADED");
            val panelList = realmPanelStatusDAO.findAllKnownPanels()

            val panelsJSONArray = JSONArray()
            panelList.forEach {
                val panelJSON = JSONObject()
                panelJSON.put("alias", it.panelAlias)
                panelJSON.put("panel_serial", it.panelId)
                panelsJSONArray.put(panelJSON)
            }
            jsonResponse.put("panels", panelsJSONArray)
        } catch (e: JSONException) {
            Log.d(TAG, "Can't build panel list response for flutter", e)
        }
        return jsonResponse
    }

    private fun handleAddPanel(json: JSONObject, reply: BasicMessageChannel.Reply<Any?>) {

        // optString gives missing fields a default instead of throwing. The new panel is stored
        // before the updated list is sent back.
        val panelSerial = json.optString("panel_serial")

        val alias = json.optString("alias")

        RealmPanelStatusDAO().initPanel(panelSerial, alias)
        reply.reply(makePanelList())
    }

    private fun handleRenamePanel(json: JSONObject, reply: BasicMessageChannel.Reply<Any?>) {
        val newPanelName = json.optString("new_panel_name")
        val newPanelSerial = json.optString("panel_serial")
        val oldPanelSerial = json.optString("old_panel_serial")
        val realmPanelStatusDAO = RealmPanelStatusDAO()
        // The panel is found by its old serial, and its internal id is then used to write the new
        // serial and name. If no panel matches, nothing changes and the list is still returned.
        val panel = realmPanelStatusDAO.findAllKnownPanels().find { it.panelId == oldPanelSerial }
        panel?.also {
            realmPanelStatusDAO.updatePanelStatus(it.id, newPanelSerial, newPanelName)
        }
        reply.reply(makePanelList())
    }

    private fun handleRemovePanel(json: JSONObject, reply: BasicMessageChannel.Reply<Any?>) {
        val panelSerial = json.optString("panel_serial")
        val realmPanelStatusDAO = RealmPanelStatusDAO()
        // Only the first panel with a matching serial is removed. The reply is the list after
        // removal.
        val panel = realmPanelStatusDAO.findAllKnownPanels().find { it.panelId == panelSerial }
        panel?.also {
            realmPanelStatusDAO.removePanel(it.id)
        }
        reply.reply(makePanelList())
    }

    private fun handleLogout(json: JSONObject, reply: BasicMessageChannel.Reply<Any?>) {
        onLoginListener?.logout()
    }

    /**
     * The reply is passed to the listener, so answering Flutter is its job; with no listener, the
     * message gets no reply.
     */
    private fun handleLogin(json: JSONObject, reply: BasicMessageChannel.Reply<Any?>) {
        val panelId = json.optString("panel_id")
        onLoginListener?.login(panelId, reply)
    }

    /**
     * Stores the host address without replying to Flutter.
     */
    private fun handleHostInfo(json: JSONObject, reply: BasicMessageChannel.Reply<Any?>) {
        val hostAddress = json.optString("host_address")
        mApplicationPrefs.setHostAddress(hostAddress)
    }

    /**
     * Replaces any earlier listener.
     */
    fun setOnLoginListener(onLoginListener: OnLoginListener) {
        this.onLoginListener = onLoginListener
    }

}
