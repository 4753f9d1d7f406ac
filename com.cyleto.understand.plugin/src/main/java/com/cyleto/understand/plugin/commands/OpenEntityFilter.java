/*
 * Command handler that shows the view with id com.cyleto.understand.plugin.views.EntityFilterView
 * in the active workbench page.
 */
package com.cyleto.understand.plugin.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Open the Entity Filter window.
 * 
 * This opens the associated View window.
 */
public class OpenEntityFilter extends AbstractHandler implements IHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		IWorkbenchPage page = window.getActivePage();  
		try {
			page.showView("com.cyleto.understand.plugin.views.EntityFilterView");
		} catch (PartInitException e) {
			// The view's init failure is wrapped so the command framework reports it as a failed
			// execution.
			throw new ExecutionException(e.getMessage(), e);
		}
		return null;
	}
}
