/*
 * Reads string values from the app's default shared preferences and parses a bracketed,
 * comma-separated string into a `Vector`. Each parsed vector is cached per key in a static table,
 * so later calls for the same key return the cached vector without reading preferences again.
 */
package com.vellenex.visonicalerts.data.databasemodel.migration;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

@Deprecated
public class Utils {
	private static Hashtable< String, Vector< String > > arrayCache = new Hashtable<>();

	static String getString( Context context, String key, String defaultValue ) {
		try {
			return PreferenceManager.getDefaultSharedPreferences( context ).getString( key, defaultValue );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static Vector< String > getArray( Context context, String key ) {
        Vector< String > result = arrayCache.get( key );
		if( result == null ) {
			String array = getString( context, key, "[]" );
			// Drops the first and last characters and splits on ", ", so a stored "[a, b]" becomes
			// the elements "a" and "b".
			result = new Vector< String >( Arrays.asList( array.substring( 1, array.length() - 1 ).split( ", " ) ) );
			arrayCache.put( key, result );
		}
		return result;
	}
}
