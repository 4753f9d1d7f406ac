/*
 * Command handler that closes the plugin's current database. It reports itself enabled only while
 * a current database exists.
 */
package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.plugin.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class CloseDatabase extends AbstractHandler implements IHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Activator.getDefault().closeCurrentDatabase();
		return null;
	}

	public boolean isEnabled() {
		return Activator.getDefault().getCurrentDatabase() != null;
	}
}
