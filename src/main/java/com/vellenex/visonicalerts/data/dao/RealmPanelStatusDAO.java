/*
 * Keeps known panels as PanelStatus rows. Each row is keyed by a locally generated UUID "id" that
 * is separate from the panel's own panelId. Reads return detached copies. Updates fetch a copy
 * through getById, change it and write it back with copyToRealmOrUpdate, which matches the stored
 * row by that primary key. initPanel adds a row only when no row has the panelId, either in its
 * own transaction or inside one the caller has already begun.
 */
package com.vellenex.visonicalerts.data.dao;

import android.util.Log;

import com.vellenex.visonicalerts.data.databasemodel.PanelStatus;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RealmPanelStatusDAO implements PanelStatusDAO
{
	/**
	 * Thrown by the Realm-taking initPanel, before any query runs, when the caller has not begun a
	 * transaction.
	 */
	private static class RealmIsNotInTransactionMode extends RuntimeException { }

	@Override
	public void setSirenEnabledForPanel(boolean enabled, String panelID)
	{
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		{
			// Requires a row with this panelId; with none, status is null and the setter throws.
			PanelStatus status = realm.where(PanelStatus.class)
					.equalTo("panelId", panelID)
					.findFirst();

			status.setSirenEnabled(enabled);
		}
		realm.commitTransaction();
		realm.close();
	}

	@Override
	public void initPanel(String panelID, String panelAlias)
	{

		Realm realm = Realm.getDefaultInstance();
		PanelStatus status = realm.where(PanelStatus.class)
				.equalTo("panelId", panelID)
				.findFirst();

		// A panel already known keeps its alias; only an unseen panelId gets a new row with a
		// random UUID as key.
		if (status == null)
		{
			realm.beginTransaction();
			PanelStatus newPanel = realm.createObject(PanelStatus.class, UUID.randomUUID().toString());
			newPanel.setPanelId(panelID);
			newPanel.setPanelAlias(panelAlias);
			realm.commitTransaction();
		}

		realm.close();
	}

	@Override
	public void initPanel(Realm realm, String panelID, String panelAlias)
	{
		if (!realm.isInTransaction())
		{
			throw new RealmIsNotInTransactionMode();
		}
		PanelStatus status = realm.where(PanelStatus.class)
				.equalTo("panelId", panelID)
				.findFirst();

		if (status == null)
		{
			PanelStatus newPanel = realm.createObject(PanelStatus.class, UUID.randomUUID().toString());
			newPanel.setPanelId(panelID);
			newPanel.setPanelAlias(panelAlias);
		}
	}

	@Override
	public boolean isPanelWithIdExists(String id, String panelID){

		Realm realm = Realm.getDefaultInstance();

		RealmQuery<PanelStatus> query = realm.where(PanelStatus.class)
				.equalTo("panelId", panelID);

		// Passing the id of the row being edited keeps that row from counting as a clash with
		// itself; a null id checks every row.
		if (id != null)
		{
			//If id is provided, exclude that entry
			query = query.notEqualTo("id", id);
		}
		long panelWithIdCount = query.count();

		realm.close();

		return (panelWithIdCount > 0);
	}

	@Override
	public boolean isPanelWithNameExists(String id, String panelAlias){

		Realm realm = Realm.getDefaultInstance();

		RealmQuery<PanelStatus> query = realm.where(PanelStatus.class)
				.equalTo("panelAlias", panelAlias);

		if (id != null)
		{
			//If id is provided, exclude that entry
			query = query.notEqualTo("id", id);
		}
		long panelWithNameCount = query.count();

		realm.close();

		return (panelWithNameCount > 0);
	}

	@Override
	public List<PanelStatus> findAllKnownPanels()
	{
		Realm realm = Realm.getDefaultInstance();

		// Most recent login first, which matches the interface contract.
		RealmResults<PanelStatus> panels = realm.where(PanelStatus.class)
			.sort("lastLogin", Sort.DESCENDING)
			.findAll();

		List<PanelStatus> result = realm.copyFromRealm(panels);
		realm.close();

		return result;
	}

	@Override
	public PanelStatus getById(String id)
	{

		Realm realm = Realm.getDefaultInstance();

		PanelStatus found = realm.where(PanelStatus.class)
			.equalTo("id", id)
			.findFirst();
		PanelStatus status = found == null ? null : realm.copyFromRealm(found);

		realm.close();

		return status;
	}

	@Override
	public void updateLastLoginTime(String id, Date lastLogin)
	{
		Realm realm = Realm.getDefaultInstance();

		// getById opens its own Realm and returns a detached copy. The setter changes only that
		// copy, and copyToRealmOrUpdate then writes all its fields over the stored row with the
		// same id. An unknown id changes nothing.
		PanelStatus existingStatus = getById(id);
		if (existingStatus != null)
		{
			realm.beginTransaction();
			{
				existingStatus.setLastLogin(lastLogin);
				realm.copyToRealmOrUpdate(existingStatus);
			}
			realm.commitTransaction();

		}
		realm.close();
	}

	@Override
	public boolean removePanel(String id)
	{

		// Also true when no panel has this id, since nothing failed; false only when a Realm call
		// throws.
		boolean isSuccessful = true;
		Realm realm = null;

		try
		{
			realm = Realm.getDefaultInstance();

			PanelStatus existingStatus = getById(id);
			if (existingStatus != null)
			{
				realm.beginTransaction();
				{
					// A detached copy cannot be deleted directly, so it is written back first to
					// obtain the managed row, which is then deleted.
					realm.copyToRealmOrUpdate(existingStatus).deleteFromRealm();
				}
				realm.commitTransaction();

			}
		}catch(Exception e)
		{
			isSuccessful = false;
			Log.d("RealmPanelStatusDAO", "Can't remove panel from DB", e);
		}
		finally {
			if (realm != null)
			{
				realm.close();
			}
		}

		return isSuccessful;
	}

	@Override
	public void updatePanelStatus(String id, String panelId, String panelAlias)
	{
		Realm realm = Realm.getDefaultInstance();

		// Same copy, modify and write-back path as updateLastLoginTime; an unknown id leaves the
		// database unchanged.
		PanelStatus existingStatus = getById(id);
		if (existingStatus != null)
		{
			realm.beginTransaction();
			{
				existingStatus.setPanelId(panelId);
				existingStatus.setPanelAlias(panelAlias);
				realm.copyToRealmOrUpdate(existingStatus);
			}
			realm.commitTransaction();

		}
		realm.close();
	}
}
