/*
 * Callbacks Activator fires before closing, and after replacing, the current Database.
 */
package com.cyleto.understand.plugin;

import com.cyleto.understand.Database;

public interface IUnderstandDatabaseListener {
	public void databaseAboutToClose();
	public void currentDatabaseChanged(Database currentDatabase);
}
