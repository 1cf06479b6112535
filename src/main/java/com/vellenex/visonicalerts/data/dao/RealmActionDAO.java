/*
 * Stores polled panel actions in Realm. Each Action is found by panel, type and source and owns a
 * Process that carries the request token. The create methods mark an entry running with
 * lastExecutionTime 0, so findActionsToBeProcessed reports it at once. updateLastExecutionTime
 * restarts an entry's polling interval, and finishAction marks it DONE and deletes its Process.
 * Every method opens and closes its own default Realm, and the lists it returns are detached
 * copies.
 */
package com.vellenex.visonicalerts.data.dao;

import android.util.Log;

import com.vellenex.visonicalerts.data.databasemodel.Action;
import com.vellenex.visonicalerts.data.databasemodel.Process;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmActionDAO implements ActionDAO
{
	private static final String TAG = "ProcessMonitoring";

	// Action status values
	private static final int DONE = 0;
	private static final int IN_PROGRESS = 1;
	/**
	 * Every status-filtered query below treats IN_PROGRESS and WAITING_FOR_MORE alike as running;
	 * only DONE leaves an entry out.
	 */
	private static final int WAITING_FOR_MORE = 2;

	@Override
	public long getActionsInProgressCount(String actionType, String panelId)
	{
		Realm realm = Realm.getDefaultInstance();
		long itemCount = realm.where(Action.class)
			.equalTo("type", actionType)
			.equalTo("panelId", panelId)
			.beginGroup()
				.equalTo("status", IN_PROGRESS)
				.or()
				.equalTo("status", WAITING_FOR_MORE)
			.endGroup()
			.count();

		realm.close();
		return itemCount;
	}

	/**
	 * Matches whatever the status and takes the first hit, so a DONE entry is found and reused.
	 * The result is managed by the caller's realm, which must stay open and be in a transaction to
	 * change it.
	 */
	@Override
	public Action get(Realm realm, String panelId, String actionType, String category)
	{
		return realm.where(Action.class)
			.equalTo("panelId", panelId)
			.equalTo("type", actionType)
			.equalTo("source", category)
			.findFirst();
	}

	/**
	 * The running entry with the action's panel, type and source; the argument may be a detached
	 * copy.
	 */
	private Action getRunning(Realm realm, Action action)
	{
		return realm.where(Action.class)
			.equalTo("panelId", action.getPanelId())
			.equalTo("type", action.getType())
			.equalTo("source", action.getSource())
			.beginGroup()
				.equalTo("status", IN_PROGRESS)
				.or()
				.equalTo("status", WAITING_FOR_MORE)
			.endGroup()
			.findFirst();
	}

	@Override
	public void createOrUpdateAction(String panelId, String actionType, String category, String processToken, int pollingRate, boolean executeInBackground)
	{
		// Reuses the entry for this key even if it is DONE, resetting it to IN_PROGRESS with
		// lastExecutionTime 0 so it is polled on the next check.
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		{
			Action action = get(realm, panelId, actionType, category);
			if (action == null)
			{
				action = realm.createObject(Action.class);
			}
			// A fresh Process is created every time; the previous one is deleted.
			if (action.getProcess() != null)
			{
				action.getProcess().deleteFromRealm();
			}
			Process process = realm.createObject(Process.class);
			process.setPanelId(panelId);
			action.setPanelId(panelId);
			action.setType(actionType);
			action.setSource(category);
			action.setProcess(process);
			action.setStatus(IN_PROGRESS);
			action.setPollingRate(pollingRate);
			action.setLastExecutionTime(0);
			action.setExecuteInBackground(executeInBackground);
			process.setProcessToken(processToken);
		}
		realm.commitTransaction();
		realm.close();
	}

	@Override
	public void createOrUpdateActionByProcessToken(String panelId, String actionType, String category, String processToken, int pollingRate, boolean executeInBackground)
	{
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		{
			Action action = get(realm, panelId, actionType, category);
			// A second Action is made when the stored one carries a different token, so several
			// entries can share panel, type and source, one per token. An entry with the same
			// token, or with no Process, is overwritten in place.
			if (action == null || (action.getProcess() != null && !action.getProcess().getProcessToken().equals(processToken)))
			{
				action = realm.createObject(Action.class);
			}
			Process process = realm.createObject(Process.class);
			process.setPanelId(panelId);
			action.setPanelId(panelId);
			action.setType(actionType);
			action.setSource(category);
			action.setProcess(process);
			action.setStatus(IN_PROGRESS);
			action.setPollingRate(pollingRate);
			action.setLastExecutionTime(0);
			action.setExecuteInBackground(executeInBackground);
			process.setProcessToken(processToken);
		}
		realm.commitTransaction();
		realm.close();
	}

	@Override
	public List<Action> findActionsToBeProcessed(String panelId)
	{
		Realm realm = Realm.getDefaultInstance();
		RealmResults<Action> actions = realm.where(Action.class)
			.equalTo("panelId", panelId)
			.beginGroup()
				.equalTo("status", IN_PROGRESS)
				.or()
				.equalTo("status", WAITING_FOR_MORE)
			.endGroup()
			.findAll();
		if (!actions.isEmpty())
		{
			List<Action> toBePolled = new ArrayList<>();
			for (Action action : actions)
			{
				// Example: with pollingRate 5000 and lastExecutionTime 0 the elapsed time is the
				// whole epoch, so a new action is always due. One stamped 3000 ms ago is skipped
				// until more than 5000 ms have passed.
				long timeSinceLastCheck = System.currentTimeMillis() - action.getLastExecutionTime();
				if (timeSinceLastCheck > action.getPollingRate())
				{
					Log.d(TAG, String.format("[PMS] action time expired since last check: %d", timeSinceLastCheck));
					// Copied out because the realm closes before returning; setters on these
					// copies do not reach the database.
					toBePolled.add(realm.copyFromRealm(action));
				}
			}
			realm.close();
			return toBePolled;
		}
		else
		{
			realm.close();
			return Collections.emptyList();
		}
	}

	@Override
	public void setActionStatus(Action action, int status)
	{
		// Expects a managed Action. The setter runs inside this realm's write transaction, whereas
		// a detached copy would change only in memory.
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		{
			action.setStatus(status);
		}
		realm.commitTransaction();
		realm.close();
	}

	@Override
	public void finishAction(Action action)
	{
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		{
			// Only a running entry is finished; if none matches the key, the transaction commits
			// with no change.
			Action currentAction = getRunning(realm, action);

			if (currentAction != null)
			{
				Process process = currentAction.getProcess();
				if (process != null)
				{
					process.deleteFromRealm();
				}
				currentAction.setLastExecutionTime(System.currentTimeMillis());
				currentAction.setStatus(DONE);
			}
		}
		realm.commitTransaction();
		realm.close();
	}

	@Override
	public void updateLastExecutionTime(Action action)
	{
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		{
			// Looked up by key among running entries, so a finished duplicate is passed over.
			Action currentAction = getRunning(realm, action);
			if (currentAction != null)
			{
				currentAction.setLastExecutionTime(System.currentTimeMillis());
			}
		}
		realm.commitTransaction();
		realm.close();
	}

	@Override
	public long getMinimalPollingDelayForRunningActions(String panelId)
	{
		Realm realm = Realm.getDefaultInstance();
		Number minPollingDelay = realm.where(Action.class)
			.equalTo("panelId", panelId)
			.beginGroup()
				.equalTo("status", IN_PROGRESS)
				.or()
				.equalTo("status", WAITING_FOR_MORE)
			.endGroup()
			.min("pollingRate");
		realm.close();
		// With no running action min() gives null and a 5000 ms default is used. For example,
		// running rates of 3000 and 10000 give 3000.
		return minPollingDelay == null ? 5000L : minPollingDelay.longValue();
	}

	@Override
	public boolean hasActionsToExecuteInBackground(String panelId)
	{
		Realm realm = Realm.getDefaultInstance();
		RealmQuery<Action> query = realm.where(Action.class)
			.equalTo("panelId", panelId)
			.beginGroup()
				.equalTo("status", IN_PROGRESS)
				.or()
				.equalTo("status", WAITING_FOR_MORE)
			.endGroup();
		// Added after the group, so it is ANDed with the panel and running-status conditions.
		query.equalTo("executeInBackground", true);
		long taskSize = query.count();
		realm.close();
		return taskSize > 0;
	}

	@Override
	public List<Action> getActionsForCategory(String category, String panelId)
	{
		Realm realm = Realm.getDefaultInstance();
		// Takes every status, DONE included, unlike the hasRunning checks below.
		RealmResults<Action> queryResult = realm.where(Action.class)
			.equalTo("panelId", panelId)
			.equalTo("source", category)
			.findAll();
		if (!queryResult.isEmpty())
		{
			List<Action> actions = new ArrayList<>(realm.copyFromRealm(queryResult));
			realm.close();
			return actions;
		}
		else
		{
			realm.close();
			return Collections.emptyList();
		}
	}

	@Override
	public boolean hasRunningActionsInCategory(String category, String panelId)
	{
		Realm realm = Realm.getDefaultInstance();
		RealmQuery<Action> query = realm.where(Action.class)
			.equalTo("panelId", panelId)
			.equalTo("source", category)
			.beginGroup()
				.equalTo("status", IN_PROGRESS)
				.or()
				.equalTo("status", WAITING_FOR_MORE)
			.endGroup();
		long actionCount = query.count();
		realm.close();
		return actionCount > 0;
	}

	@Override
	public boolean hasRunningActionsInCategory(String category, String type, String panelId)
	{
		Realm realm = Realm.getDefaultInstance();
		RealmQuery<Action> query = realm.where(Action.class)
			.equalTo("panelId", panelId)
			.equalTo("source", category)
			.equalTo("type", type)
			.beginGroup()
				.equalTo("status", IN_PROGRESS)
				.or()
				.equalTo("status", WAITING_FOR_MORE)
			.endGroup();
		long actionCount = query.count();
		realm.close();
		return actionCount > 0;
	}

}
