/*
 * Keeps per-panel user settings, alias and email, in rows matched by user number and panelId. Both
 * createOrUpdateUserData variants walk user numbers 1 to userCount, creating missing rows and
 * filling in the alias from a number-keyed map or alias and email from a User list. The map
 * variant commits one transaction per user, the list variant one transaction for all. Reads return
 * detached copies sorted by id, except getUserById.
 */
package com.vellenex.visonicalerts.data.dao;

import android.text.TextUtils;

import com.vellenex.visonicalerts.data.databasemodel.UserSettings;
import com.vellenex.visonicalerts.data.model.v6.User;
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;
import java.util.Map;

public class RealmUserSettingsDAO implements UserSettingsDao
{

	@Override
	public void createOrUpdateUserData(int userCount, ApplicationPrefs prefs, Map<String, String> aliases)
	{
		Realm realm = Realm.getDefaultInstance();

		String panelId = prefs.getPanelId();

		// User numbers are 1-based: userCount 3 covers users 1, 2 and 3, and a userCount of 0 or
		// less touches nothing.
		for (int userId = 1; userId <= userCount; userId++)
		{
			UserSettings user = realm
				.where(UserSettings.class)
				.equalTo("id", userId)
				.equalTo("panelId", panelId)
				.findFirst();

			// The lambda can capture only effectively final locals, and userId changes on each
			// pass.
			int finalUserId = userId;

			realm.executeTransaction(cRealm -> {
				if (user == null)
				{
					UserSettings newUser = cRealm.createObject(UserSettings.class);
					newUser.setId(finalUserId);
					newUser.setPanelId(panelId);

					// Map keys are decimal strings, so user 2 is looked up as "2"; with no key the
					// alias stays unset.
					if (aliases.containsKey(String.valueOf(finalUserId)))
					{
						newUser.setAlias(aliases.get(String.valueOf(finalUserId)));
					}
				}
				else if (aliases.containsKey(String.valueOf(finalUserId)))
				{
					// user is managed by this realm, so its alias changes in place inside the
					// transaction before insertOrUpdate.
					UserSettings modifiedUser = getUserModelWithUpdatedAlias(user, aliases, finalUserId, prefs);
					cRealm.insertOrUpdate(modifiedUser);
				}
			});
		}
		realm.close();
	}

	@Override
	public void createOrUpdateUserData(int userCount, ApplicationPrefs prefs, List<User> users)
	{
		Realm realm = Realm.getDefaultInstance();

		String panelId = prefs.getPanelId();

		realm.executeTransaction(cRealm -> {
		for (int userId = 1; userId <= userCount; userId++)
		{
			UserSettings user = cRealm
				.where(UserSettings.class)
				.equalTo("id", userId)
				.equalTo("panelId", panelId)
				.findFirst();


			// Users absent from the list give empty strings, which leave the stored alias and
			// email as they are.
			String userAlias = getUserAliasOrEmpty(userId, users);
			String userEmail = getUserEmailOrEmpty(userId, users);

			if (user == null)
			{
				UserSettings newUser = cRealm.createObject(UserSettings.class);
				newUser.setId(userId);
				newUser.setPanelId(panelId);
				if (!userAlias.isEmpty())
				{
					newUser.setAlias(userAlias);
				}
				if (!userEmail.isEmpty())
				{
					newUser.setEmail(userEmail);
				}
			}
			else
			{
				if (!userAlias.isEmpty())
				{
					user.setAlias(userAlias);
					cRealm.insertOrUpdate(user);
				}
				if (!userEmail.isEmpty())
				{
					user.setEmail(userEmail);
					cRealm.insertOrUpdate(user);
				}
			}
		}
		});
		realm.close();
	}

	private static String getUserAliasOrEmpty(int userId, List<User> users)
	{
		for (User user : users)
		{
			if (user.getId() == userId)
			{
				return user.getName();
			}
		}
		return "";
	}

	private static String getUserEmailOrEmpty(int userId, List<User> users)
	{
		for (User user : users)
		{
			if (user.getId() == userId)
			{
				String userEmail = user.getEmail();
				return userEmail != null ? userEmail : "";
			}
		}
		return "";
	}

	private static UserSettings getUserModelWithUpdatedAlias(UserSettings user,
													   Map<String, String> aliases, int userId,
													   ApplicationPrefs prefs)
	{
		if (aliases.containsKey(String.valueOf(userId)))
		{
			String currentAlias = user.getAlias();
			// Otherwise, below REST 4.0 or when the stored alias is null or empty, the map's alias
			// overwrites it.
			if (prefs.isRestVersionGoodEnough("4.0") && !TextUtils.isEmpty(currentAlias))
			{
				// From REST version 4.0 on, a stored alias is kept
				user.setAlias(currentAlias);
			}
			else
			{
				user.setAlias(aliases.get(String.valueOf(userId)));
			}
		}
		return user;
	}

	@Override
	public List<UserSettings> getAllUsersForPanel(String panelId)
	{
		Realm realm = Realm.getDefaultInstance();

		RealmResults<UserSettings> users = realm.where(UserSettings.class)
			.equalTo("panelId", panelId)
			.sort("id")
			.findAll();

		List<UserSettings> result = realm.copyFromRealm(users);

		realm.close();
		return result;
	}

	@Override
	public List<UserSettings> getUsersForPanelWithNames(String panelId)
	{
		Realm realm = Realm.getDefaultInstance();

		// Rows with a null or empty alias are left out.
		RealmResults<UserSettings> users = realm.where(UserSettings.class)
			.equalTo("panelId", panelId)
			.and()
			.isNotEmpty("alias")
			.and()
			.isNotNull("alias")
			.sort("id")
			.findAll();

		List<UserSettings> result = realm.copyFromRealm(users);

		realm.close();

		return result;
	}

	@Override
	public void insertOrUpdateUserAlias(String panelId, int id, String alias)
	{
		Realm realm = Realm.getDefaultInstance();

		UserSettings settings = realm.where(UserSettings.class)
				.equalTo("id", id)
				.equalTo("panelId", panelId)
				.findFirst();
		// When no row exists, a new unmanaged object is built and then inserted by the
		// transaction; an existing managed row is changed in place.
		if (settings == null)
		{
			settings = new UserSettings();
			settings.setId(id);
			settings.setPanelId(panelId);
		}

		UserSettings finalSettings = settings;

		realm.executeTransaction(cRealm -> {
			finalSettings.setAlias(alias);
			cRealm.insertOrUpdate(finalSettings);
		});

		realm.close();
	}

	@Override
	public void updateUserEmail(String panelId, int id, String email)
	{
		Realm realm = Realm.getDefaultInstance();

		UserSettings settings = realm.where(UserSettings.class)
			.equalTo("id", id)
			.equalTo("panelId", panelId)
			.findFirst();

		// For an unknown user the transaction runs and stores nothing.
		realm.executeTransaction(cRealm -> {
			if (settings != null)
			{
				settings.setEmail(email);
				cRealm.insertOrUpdate(settings);
			}
		});

		realm.close();
	}

	@Override
	public UserSettings getUserById(int id, String panelId)
	{
		Realm realm = Realm.getDefaultInstance();
		UserSettings user = realm.where(UserSettings.class)
			.equalTo("id", id)
			.equalTo("panelId", panelId)
			.findFirst();
		// Realm is left open so the returned managed object stays usable
		return user;
	}
}
