/*
 * Reads and updates Process rows in the default Realm, returning a detached copy of the first row
 * with a given token, or null.
 */
package com.vellenex.visonicalerts.data.dao;

import com.vellenex.visonicalerts.data.databasemodel.Process;

import io.realm.Realm;

public class RealmProcessDAO implements ProcessDAO
{
	@Override
	public Process findProcessByToken(String processToken)
	{
		Realm realm = Realm.getDefaultInstance();
		Process process = realm.where(Process.class)
			.equalTo("processToken", processToken)
			.findFirst();
		Process result = process == null ? null : realm.copyFromRealm(process);
		realm.close();
		return result;
	}

	@Override
	public void setStatusForProcess(Process process, String processStatus)
	{
		// The process must be managed by this thread's default Realm for the new status to be
		// stored.
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		{
			process.setProcessStatus(processStatus);
		}
		realm.commitTransaction();
		realm.close();
	}
}
