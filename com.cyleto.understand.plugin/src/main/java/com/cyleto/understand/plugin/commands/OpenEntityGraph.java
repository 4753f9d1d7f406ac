/*
 * Handles a command that opens a graph of the entity behind the current selection. It reads the
 * graph name and options from command parameters and resolves the selected entity through the
 * plugin activator. It then opens or activates a graph view and hands it the entity, graph name
 * and options. A view that cannot be created is reported in an error box rather than raised as an
 * execution error.
 */
package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.Entity;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.Messages;
import com.cyleto.understand.plugin.views.GraphView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenEntityGraph extends AbstractHandler implements IHandler {

	/**
	 * The constructor.
	 */
	public OpenEntityGraph() {
	}

	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	@Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
		
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		final IWorkbenchPage page = window.getActivePage();
		
		// Underscores become spaces and outer whitespace is trimmed, so "Call_Tree " becomes "Call
		// Tree". This display form is used both in the view's secondary id and in setContent.
		String rawGraphName = event.getParameter("com.cyleto.understand.plugin.graphName").replaceAll("_", " ").trim();
		String graphOptions = event.getParameter("com.cyleto.understand.plugin.graphOptions");
		
		Entity ent = Activator.getDefault().entFromSelection(selection);
			
		// When the selection yields no entity, nothing opens and the handler just returns null.
		if(ent != null){
			try{
				// The secondary id is graph name, hyphen, entity id, so each graph/entity pair
				// gets its own view instance, while repeating the same command reactivates that
				// instance.
				GraphView view = (GraphView)page.showView("com.cyleto.understand.plugin.views.graphView",rawGraphName + "-" + ent.id(),IWorkbenchPage.VIEW_ACTIVATE);
				view.setContent(ent,rawGraphName,graphOptions);
			} catch (PartInitException e) {
				// The failure is shown to the user and printed, and execution still ends by
				// returning null.
				MessageBox msgbox = new MessageBox(HandlerUtil.getActiveShell(event),SWT.ICON_ERROR);
				msgbox.setMessage(Messages.OpenEntityGraph_1 + e.getMessage());
				msgbox.open();
				e.printStackTrace();
			}
		}
		
		return null;
	}
}
