/*
 * Gives each installation of the app a persistent identifier. On first use a random UUID string is
 * written to a file in the app's private files directory, and in later processes that file is read
 * back. Within one process the text is cached in a static field, so the file is touched at most
 * once after a successful read.
 */
package com.vellenex.visonicalerts.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation
{
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	private Installation() {
	}

	/**
	 * Synchronized so that concurrent first callers cannot both write the file. An I/O failure is
	 * rethrown unchecked and leaves sID null, so the next call tries again.
	 */
	public synchronized static String id(Context context)
	{
		if (sID == null)
		{
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try
			{
				if (!installation.exists())
				{
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException
	{
		RandomAccessFile f = null;
		try
		{
			f = new RandomAccessFile(installation, "r");
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes);
		} finally
		{
			if (f != null)
			{
				f.close();
			}
		}
	}

	private static void writeInstallationFile(File installation) throws IOException
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(installation);
			String id = UUID.randomUUID().toString();
			out.write(id.getBytes());
		} finally
		{
			if (out != null)
			{
				out.close();
			}
		}
	}

}
