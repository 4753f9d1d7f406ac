/*
 * Command handler that opens the Understand database recorded for the selected project. It takes
 * the first selected element that is a project, or adapts to one. It reads the UDB_FOR_PROJECT
 * persistent property, which CreateUDB sets, and passes that path to OpenDatabase.OpenDB with the
 * active shell and part site.
 */
package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.plugin.ProjectPropertyPage;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the Understand Database associated with the selected project.
 */
public class OpenAssociatedDatabase extends AbstractHandler implements IHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection select = HandlerUtil.getCurrentSelection(event);
		IProject proj = null;
		if (select != null && select instanceof IStructuredSelection) {
			IStructuredSelection str = (IStructuredSelection)select;
			Iterator<?> iter = str.iterator();
			while (iter.hasNext()) {
				Object element = iter.next();
				if (element instanceof IProject) {
					proj = (IProject)element;
					break;
				} else if (element instanceof IAdaptable) {
					proj = ((IAdaptable)element).getAdapter(IProject.class);
					// An adaptable element with no project adapter does not end the search, so
					// later elements are still tried.
					if (proj != null) {
						break;
					}
				}
			}
		}
		if (proj == null) {
			return null;
		}
		
		try {
			String dbPath = proj.getPersistentProperty(ProjectPropertyPage.UDB_FOR_PROJECT);
			// A missing or empty property means no database is associated, and nothing happens.
			if (dbPath != null && !dbPath.isEmpty()) {
				OpenDatabase.OpenDB(dbPath, HandlerUtil.getActiveShell(event), HandlerUtil.getActivePartChecked(event).getSite());
			}
		} catch (CoreException e) {
			// Wrapping the CoreException lets the command framework report a failed property read.
			throw new ExecutionException(e.getMessage(), e);
		}
		return null;
	}
}
