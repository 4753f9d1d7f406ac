/*
 * Holds the plug-in's translatable strings. The static block has NLS fill each public static
 * String field from the messages bundle, matching field name to key.
 */
package com.cyleto.understand.plugin;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, resolved as messages.properties plus any locale variants
	 * in this package.
	 */
	private static final String BUNDLE_NAME = "com.cyleto.understand.plugin.messages"; //$NON-NLS-1$

	/**
	 * Each field name must equal a key in the bundle. Renaming one without the other leaves the
	 * field showing a missing-message text instead of the translation.
	 */
	public static String GraphView_0;
	public static String GraphView_1;
	public static String EntityFilterView_0;
	public static String EntityFilterView_1;
	public static String EntityFilterView_2;
	public static String EntityFilterView_3;
	public static String InfoBrowserView_0;
	public static String InfoBrowserView_1;
	public static String Analyze_0;
	public static String Analyze_1;
	public static String Analyze_2;
	public static String Analyze_3;
	public static String Analyze_4;
	public static String Analyze_5;
	public static String OpenMetricTreemap_0;
	public static String OpenMetricTreemap_1;
	public static String OpenMetricTreemap_2;
	public static String OpenMetricTreemap_3;
	public static String OpenMetricTreemap_4;
	public static String MetricTableView_0;
	public static String MetricTableView_1;
	public static String MetricTableView_2;
	public static String MetricTableView_3;
	public static String OpenDatabase_0;
	public static String OpenDatabase_1;
	public static String OpenDatabase_2;
	public static String OpenDatabase_3;
	public static String CreateUDB_0;
	public static String CreateUDB_1;
	public static String CreateUDB_2;
	public static String CreateUDB_3;
	public static String CreateUDB_4;
	public static String CreateUDB_5;
	public static String CreateUDB_6;
	public static String CreateUDB_7;
	public static String CreateUDB_8;
	public static String CreateUDB_9;
	public static String CreateUDB_10;
	public static String CreateUDB_11;
	public static String CreateUDB_12;
	public static String CreateUDB_13;
	public static String OpenEntityGraph_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated; all access goes through the static fields.
	 */
	private Messages() {
	}
}
