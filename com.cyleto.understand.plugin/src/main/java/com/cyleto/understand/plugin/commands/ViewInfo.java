package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.Entity;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.views.InfoBrowserView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler that opens the info browser view; extends AbstractHandler, an IHandler base class.
 * @see org.eclipse.core.commands.IHandler
 * @see org.eclipse.core.commands.AbstractHandler
 */
public class ViewInfo extends AbstractHandler implements IHandler {

	/**
	 * The constructor.
	 */
	public ViewInfo() {
	}

	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	@Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
		
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		final IWorkbenchPage page = window.getActivePage();
		
		
		try {
			// The view is shown even when no entity is selected. setEntity is called only if the
			// selection resolves to an entity.
			ISelection selection = HandlerUtil.getCurrentSelection(event);
			
			// A fixed view id with no secondary id, so every call uses the same info browser
			// instance.
			InfoBrowserView infoBrowserView = (InfoBrowserView)page.showView("com.cyleto.understand.plugin.views.infoBrowserView");
			
			Entity ent = Activator.getDefault().entFromSelection(selection);
			if(ent != null)
				infoBrowserView.setEntity(ent);
			
		} catch (PartInitException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
		
		return null;
	}
}
