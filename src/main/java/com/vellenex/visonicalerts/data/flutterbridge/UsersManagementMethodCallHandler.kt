/*
 * Answers two Flutter method-channel calls about panel users. One reads the named users of a panel
 * from the user settings DAO and returns them as a JSON array string. The other stores a user's
 * alias for a panel. Arguments are checked first, and each path answers result exactly once.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import com.vellenex.visonicalerts.data.dao.RealmUserSettingsDAO
import com.vellenex.visonicalerts.data.dao.UserSettingsDao
import com.vellenex.visonicalerts.data.databasemodel.UserSettings

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

class UsersManagementMethodCallHandler : MethodChannel.MethodCallHandler {

    /**
     * Each handler instance creates its own DAO, and both calls share it.
     */
    private val usersDAO: UserSettingsDao = RealmUserSettingsDAO()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getUsersForPanel" -> {
                getUsersForPanel(
                    panelId = call.argument<String>("panelId"),
                    result = result,
                )
            }
            "setUserName" -> {
                // The alias arrives under the key "name", not "userName".
                setUserName(
                    userId = call.argument<Int>("userId"),
                    userName = call.argument<String>("name"),
                    panelId = call.argument<String>("panelId"),
                    result = result,
                )
            }
            else -> result.notImplemented()
        }
    }

    private fun getUsersForPanel(panelId: String?, result: MethodChannel.Result) {
        // isNullOrEmpty rejects an empty panelId as well as a missing one.
        if (panelId.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "panelId parameter can't be null", null)
        } else {
            result.success(usersToJson(usersDAO.getUsersForPanelWithNames(panelId)))
        }
    }

    /**
     * A user with alias "Anna" and id 2 becomes [{"name":"Anna","id":2}]. A null or empty list
     * gives "[]". If an alias is null, org.json leaves the "name" key out of that entry.
     */
    private fun usersToJson(users: List<UserSettings>?): String {
        val jArray = JSONArray()
        if (users != null)
            for (userSetting in users) {
                val jObj = JSONObject()
                jObj.put("name", userSetting.alias)
                jObj.put("id", userSetting.id)
                jArray.put(jObj)
            }
        return jArray.toString()
    }

    private fun setUserName(userId: Int?, userName: String?, panelId: String?, result: MethodChannel.Result) {
        // The checks run in this order and only the first failure is reported, so a call missing
        // both panelId and userId gets the panelId error.
        when {
            panelId.isNullOrEmpty() -> {
                result.error("WRONG_ARGUMENT", "panelId parameter can't be null", null)
            }
            userId == null -> {
                result.error("WRONG_ARGUMENT", "userId parameter can't be null", null)
            }
            userName == null -> {
                result.error("WRONG_ARGUMENT", "name parameter can't be null", null)
            }
            else -> {
                // Reaching this branch means all three values are non-null, which lets the smart
                // casts pass them to the DAO directly.
                usersDAO.insertOrUpdateUserAlias(panelId, userId, userName)
                result.success(null)
            }
        }
    }

}
