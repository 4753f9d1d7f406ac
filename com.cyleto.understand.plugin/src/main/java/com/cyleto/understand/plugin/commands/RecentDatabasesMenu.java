/*
 * Builds a dynamic menu with one item per name from EclipseUtil.recentDatabases, inserted from the
 * given index onward. Since isDynamic returns true, fill runs again whenever the menu is shown.
 * Selecting an item opens that database through OpenDatabase.OpenDB.
 */
package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.plugin.nativeutils.EclipseUtil;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;

public class RecentDatabasesMenu extends ContributionItem {
    public RecentDatabasesMenu() {}

    public RecentDatabasesMenu(String id) {
        super(id);
    }

    @Override
    public boolean isDynamic() {
        return true;
    }
 
    @Override
    public void fill(Menu menu, int index) {
	    
    	String []dbNames = EclipseUtil.recentDatabases();
    
	    for (int i = 0; i < dbNames.length; i++) {
	    	MenuItem menuItem = new MenuItem(menu, SWT.NONE, index + i);
	    	final String text = dbNames[i];
	    	menuItem.setText(text);
	    	menuItem.addSelectionListener(new SelectionAdapter() {
	    		public void widgetSelected(SelectionEvent event) {
	    			IWorkbenchPartSite site = null;
	    			// If no window, page or part is active, the chain throws NullPointerException.
	    			// It is caught, site stays null and OpenDB still runs.
	    			try{ site = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart().getSite(); }
	    			catch(NullPointerException ex) {}
	    			OpenDatabase.OpenDB(text,event.display.getActiveShell(),site);
	    		}
	    	});
	    }
    }
}
