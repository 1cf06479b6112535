package com.vellenex.visonicalerts.data.dao;

import com.vellenex.visonicalerts.data.databasemodel.Action;

import io.realm.Realm;

import java.util.List;

/**
 * Persistence for polled actions, keyed by panel ID, type and source.
 */
public interface ActionDAO
{
	/**
	 * Reuses the action matching panel, type and source if present; otherwise creates one. In both
	 * cases it attaches a new process and resets it to in progress.
	 */
	void createOrUpdateAction(String panelId, String type, String source, String processToken, int pollingRate, boolean executeInBackground);

	Action get(Realm realm, String panelId, String type, String source);

	/**
	 * Counts pending requests of the given type
	 *
	 * @param type
	 *            item type that is to be collected
	 * @param panelId
	 *            panel ID that owns the requests
	 * @return number of the requests that are pending on the queue
	 */
	long getActionsInProgressCount(String type, String panelId);

	/**
	 * Like createOrUpdateAction, but a new action is created when the existing one holds a process
	 * with a different token.
	 */
	void createOrUpdateActionByProcessToken(String panelId, String type, String source, String processToken, int pollingRate, boolean executeInBackground);

	/**
	 * Returns only running actions whose polling interval has elapsed since their last execution.
	 */
	List<Action> findActionsToBeProcessed(String panelId);

	void setActionStatus(Action action, int status);

	void updateLastExecutionTime(Action action);

	void finishAction(Action action);

	/**
	 * Finds any pending actions that are marked to be executed in background
	 *
	 * @param panelId
	 *            ID of a panel that should handle actions
	 * @return is there any pending background request on/for the panel
	 */
	boolean hasActionsToExecuteInBackground(String panelId);

	/**
	 * Retrieves minimal polling rate of pending requests
	 *
	 * @param panelId
	 *            ID of a panel that should handle actions
	 * @return minimal expected duration between polling from panel , in milliseconds
	 */
	long getMinimalPollingDelayForRunningActions(String panelId);

	/**
	 * Returns every action of the category in any status.
	 */
	List<Action> getActionsForCategory(String category, String panelId);

	boolean hasRunningActionsInCategory(String category, String panelId);

	/**
	 * Same as the two-argument form but also narrowed to one type.
	 */
	boolean hasRunningActionsInCategory(String category, String type, String panelId);
}
