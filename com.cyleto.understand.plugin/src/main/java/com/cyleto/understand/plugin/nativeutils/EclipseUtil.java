/*
 * Declares the native entry points that the plugin uses to query an open database: kind filters,
 * entity lookups, metric entities, info-browser fields and graphs. Only recentDatabases and
 * licenseTest call Understand.loadNativeLibrary() before their native call.
 */
package com.cyleto.understand.plugin.nativeutils;

import com.cyleto.understand.Database;
import com.cyleto.understand.Entity;
import com.cyleto.understand.Understand;
import com.cyleto.understand.UnderstandException;

import java.util.Map;

public class EclipseUtil {

	public static native String[] filters(Database db);
	
	private static native boolean validateLicense();
	

	public static native Entity getEntity(Database db, String name, String filename, int line, int column);
	
	
	public static native Entity[] filteredEnts(Database db, String kindFilter);
	public static native Entity[] metricEnts(Database db);
	public static native InfoBrowserField detailedIb(Entity ent, String field);
	public static native void graph(Object target, Entity ent, String graphName, String options) throws UnderstandException;
	public static native Map<String, Boolean> graphList(Entity ent);

	
	/**
	 * Loads the native library before calling recentDBs, so callers need no earlier native call.
	 */
	public static String[] recentDatabases() {
		Understand.loadNativeLibrary();
		return recentDBs();
	}

	private static native String[] recentDBs();
	
	/**
	 * Loads the native library first, then returns the result of the private native
	 * validateLicense.
	 */
	public static boolean licenseTest() {
		Understand.loadNativeLibrary();
		return validateLicense();
	}

}
