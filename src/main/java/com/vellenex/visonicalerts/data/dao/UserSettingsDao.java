/*
 * Declares the storage contract for per-panel user settings: two bulk create-or-update overloads
 * fed by prefs plus either a user list or a string map, lookups by panel or by user id within a
 * panel, and single-field alias and email updates.
 */
package com.vellenex.visonicalerts.data.dao;

import com.vellenex.visonicalerts.data.databasemodel.UserSettings;
import com.vellenex.visonicalerts.data.model.v6.User;
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs;

import java.util.List;
import java.util.Map;

public interface UserSettingsDao {

    void createOrUpdateUserData(
            int userCount,
            ApplicationPrefs applicationPref,
            List<User> userList);

    void createOrUpdateUserData(int userCount, ApplicationPrefs applicationPref, Map<String, String> aliases);

    List<UserSettings> getAllUsersForPanel(String panelId);
    List<UserSettings> getUsersForPanelWithNames(String panelId);

    UserSettings getUserById(int id, String currentPanelId);

    void insertOrUpdateUserAlias(String panelId, int userId, String newUserAlias);
    void updateUserEmail(String panelId, int userId, String newEmail);
}
