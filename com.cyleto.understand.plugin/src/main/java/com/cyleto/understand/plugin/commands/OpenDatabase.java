/*
 * Command handler that asks for a .udb file and opens it as the plugin's current database. The
 * static OpenDB holds the shared opening logic, which CreateUDB and OpenAssociatedDatabase also
 * call. It closes the current database, opens the new one, reports failures in a message box, and
 * posts a status-line message when the site is a view or editor.
 */
package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.Database;
import com.cyleto.understand.Understand;
import com.cyleto.understand.UnderstandException;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.Messages;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Displays the Open Database dialog box and opens the selected database
 */
public class OpenDatabase extends AbstractHandler implements IHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		FileDialog fd = new FileDialog(HandlerUtil.getActiveShell(event), SWT.OPEN);
		fd.setFilterExtensions(new String[]{"*.udb"});
		// The file dialog returns null on cancel, which OpenDB treats as doing nothing.
		OpenDB(fd.open(), HandlerUtil.getActiveShell(event), HandlerUtil.getActivePartChecked(event).getSite());
		return null;
	}

	public static void OpenDB(String path, Shell parent, IWorkbenchPartSite site) {
		if (path == null) {
			// no error, just silent fall thru when user pressed "cancel"
			return;
		}
		Database db = null;
		// The current database is closed before the open is tried. If the open then fails, no
		// database is current.
		Activator.getDefault().closeCurrentDatabase();
		try {
			db = Understand.open(path);
		} catch (UnderstandException e) {
			db = null;
			MessageBox msgbox = new MessageBox(parent, SWT.ICON_ERROR);
			msgbox.setMessage(Messages.OpenDatabase_0 + path + Messages.OpenDatabase_1 + e.getMessage());
			msgbox.open();
		}
		if (db != null) {
			Activator.getDefault().setCurrentDatabase(db);
			// Only view and editor sites have action bars. For any other site, or a null site, no
			// status message is shown.
			if (site instanceof IViewSite) {
				IActionBars actBars = ((IViewSite)(site)).getActionBars();
				if (actBars != null && actBars.getStatusLineManager() != null) {
					actBars.getStatusLineManager().setMessage(Messages.OpenDatabase_2 + path + Messages.OpenDatabase_3);
				}
			} else if (site instanceof IEditorSite) {
				IActionBars actBars = ((IEditorSite)(site)).getActionBars();
				if (actBars != null && actBars.getStatusLineManager() != null) {
					actBars.getStatusLineManager().setMessage(Messages.OpenDatabase_2 + path + Messages.OpenDatabase_3);
				}
			}
		}
	}

}
