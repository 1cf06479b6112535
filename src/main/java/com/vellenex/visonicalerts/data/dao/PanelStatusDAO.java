package com.vellenex.visonicalerts.data.dao;

import com.vellenex.visonicalerts.data.databasemodel.PanelStatus;

import io.realm.Realm;

import java.util.Date;
import java.util.List;

/**
 * @see PanelStatus
 */
public interface PanelStatusDAO
{

	/**
	 * Get all known panels -  panels that was previously logged to a user account.
	 * List should be always sorted by "lastLogin" in descending order
	 *
	 * @return list of all known panels sorted by "Last Login" decreasing
	 */
	List<PanelStatus> findAllKnownPanels();

	/**
	 * Get panel status by Id. Id is generated locally for internal tracking purposes
	 *
	 * @param id
	 *            internal id to find the panel status for
	 * @return panel status object
	 */
	PanelStatus getById(String id);

	/**
	 * Updates last login time for the panel
	 *
	 * @param id
	 *            internal ID of the panel
	 * @param lastLogin
	 *            last logged in time
	 */
	void updateLastLoginTime(String id, Date lastLogin);

	/**
	 * Removes panel from the DB.
	 *
	 * @param id-
	 *            internal ID of the panel
	 * @return is operation finished with success
	 */
	boolean removePanel(String id);

	/**
	 * Overrides previous panel status with new panel id and alias
	 *
	 * @param id-
	 *            internal id of the entry
	 * @param panelId
	 *            current panel id
	 * @param panelAlias
	 *            human readable panel alias
	 */
	void updatePanelStatus(String id, String panelId, String panelAlias);

	/**
	 * Creates the panel entry only when no entry with this panel ID exists.
	 */
	void initPanel(String panelId, String panelAlias);

	void setSirenEnabledForPanel(boolean sirenEnabled, String panelId);

	/**
	 * The id argument, when not null, excludes that entry from the check, so an entry does not
	 * collide with itself.
	 */
	boolean isPanelWithIdExists(String id, String panelID);

	boolean isPanelWithNameExists(String id, String panelAlias);

	/**
	 * Must be called inside an open transaction on the given realm; the caller commits.
	 */
	void initPanel(Realm realm, String panelId, String panelAlias);
}
