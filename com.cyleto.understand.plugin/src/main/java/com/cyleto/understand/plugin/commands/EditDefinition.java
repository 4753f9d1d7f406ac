package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.Entity;
import com.cyleto.understand.plugin.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Open a file containing the definition of an Understand Entity 
 * and place the cursor at that definition.
 */
public class EditDefinition extends AbstractHandler implements IHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection select = HandlerUtil.getCurrentSelection(event);
		// A selection that yields no entity is ignored silently: no error is shown, nothing is
		// opened, and the handler still returns null.
		Entity ent = Activator.getDefault().entFromSelection(select);
		if (ent != null) {
			Activator.getDefault().jumpToDefinition(ent);
		}
		return null;
	}

}
