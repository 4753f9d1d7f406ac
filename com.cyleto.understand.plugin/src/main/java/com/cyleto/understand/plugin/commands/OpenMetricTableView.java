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
 * Handler that opens the metric table view; extends AbstractHandler, an IHandler base class.
 * @see org.eclipse.core.commands.IHandler
 * @see org.eclipse.core.commands.AbstractHandler
 */
public class OpenMetricTableView extends AbstractHandler implements IHandler {

	/**
	 * The constructor.
	 */
	public OpenMetricTableView() {
	}

	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	@Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
		
		// Opens the metric table view or brings it forward. No secondary id is given, so repeated
		// runs share one instance. An open failure is rethrown as an ExecutionException.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		final IWorkbenchPage page = window.getActivePage();
		
		try {
			page.showView("com.cyleto.understand.plugin.views.MetricTableView");
		} catch (PartInitException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
		
		return null;
	}
}
