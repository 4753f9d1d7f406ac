/*
 * Shows the entities of the current database in a virtual table, narrowed by a read-only kind
 * combo and a name text field. The content provider applies the kind filter by fetching entities,
 * and EntityNameFilter applies the name filter to what was fetched. Each edit to either field
 * cancels and reschedules a RefreshJob half a second ahead, so a burst of edits leads to one
 * refresh on the UI thread. The view registers as a database listener in its constructor and
 * unregisters in dispose; every database change or close runs loadDatabase, which rebuilds the
 * combo, tries to keep the previous kind and resets the viewer input.
 */
package com.cyleto.understand.plugin.views;

import com.cyleto.understand.Database;
import com.cyleto.understand.Entity;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.IUnderstandDatabaseListener;
import com.cyleto.understand.plugin.Messages;
import com.cyleto.understand.plugin.nativeutils.EclipseUtil;

import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;

public class EntityFilterView extends ViewPart implements IUnderstandDatabaseListener {

	/**
	 * The ID of the view.
	 */
	public static final String ID = "com.cyleto.understand.plugin.views.EntityFilterView"; //$NON-NLS-1$

	/**
	 * Stays null until createPartControl; loadDatabase checks it because listener callbacks can
	 * arrive earlier.
	 */
	private TableViewer viewer = null;
	private EntityNameFilter namefilter ;
	/**
	 * The empty string means no kind restriction; getElements reads it on each refresh.
	 */
	private String kindFilter = "";
	private Combo kindCombo ;
	private RefreshJob refresh;
	private Action doubleClickAction;
	/**
	 * Last non-empty kind, kept across a close so a later database can reselect it.
	 */
	private String restoreKindFilter = "";

	/*
	 * Provides the entities of the current database, restricted to the
	 * selected kind filter. The result is cached until the kind filter
	 * or the input changes.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		

		Database currentInput;
		Entity[] cached;
		String prevKindFilter;
		

		/**
		 * Setting prevKindFilter to null forces the next getElements to fetch again even when the
		 * kind is unchanged.
		 */
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			currentInput = (Database) newInput;
			prevKindFilter= null;
			viewer.getTable().clearAll();
			viewer.getTable().setItemCount(0);
			
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			// Returns the cached array when only the name changed, since name filtering happens in
			// the viewer filter; typing "foo" refilters the same array without a native call.
			if ((prevKindFilter != null) && prevKindFilter.equals(kindFilter)){
				return cached;
			}
			else {
				prevKindFilter = kindFilter;
			}
			if (currentInput == null) {
				cached = new Entity[0];
			} else if (kindFilter.equals("")) {
				// An empty kind asks the database for all entities instead of calling the native
				// kind filter.
				cached = currentInput.ents(null);
			} else {
				cached = EclipseUtil.filteredEnts(currentInput, kindFilter);
			}
			return cached;
		}
	}
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider,ITableColorProvider {
		/**
		 * Each provider creates its own colour, which its dispose releases.
		 */
		private final Color grey = new Color(Display.getDefault(),120,120,120);
		public String getColumnText(Object obj, int index) {
			return ((Entity) obj).name();
		}
		public Image getColumnImage(Object obj, int index) {
			return null;
		}
		public Color getForeground(Object element, int columnIndex) {
			// Entities whose kind matches "unknown,unresolved" are drawn grey; the rest use the
			// table's default colour.
			if (((Entity)element).kind().check("unknown,unresolved")) {
				return grey;
			}
			return null;
		}
		public Color getBackground(Object element, int columnIndex) {
			return null;
		}
		public void dispose() {
			grey.dispose();
			super.dispose();
		}
	}
	
	class EntityNameFilter extends ViewerFilter {
		private String searchstring;

		
		public EntityNameFilter(String searchstring) {
			this.searchstring = searchstring;
		
		}
		public void setSearchString(String s) {
			this.searchstring = s;
		}
		public String getSearchString() {
			return this.searchstring;
		}

		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// String.contains is case-sensitive, and an empty search string keeps every entity.
			if (((Entity)element).name().contains(searchstring)) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * A Job which gets scheduled whenever either the name or kind filter fields are modified.
	 * It refreshes the viewer in the UI Thread.
	 */
	class RefreshJob extends WorkbenchJob {

		public RefreshJob() {
			super(Messages.EntityFilterView_0);
			// A system job is kept out of the user-facing progress display.
			this.setSystem(true);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {

			monitor.beginTask(Messages.EntityFilterView_1, IProgressMonitor.UNKNOWN);

			// Turning redraw off while refreshing avoids repainting the table for each changed
			// row.
			viewer.getControl().setRedraw(false);
			viewer.refresh();
			viewer.getControl().setRedraw(true);
			
			monitor.done();
			return Status.OK_STATUS;
		}

	}
	
	public EntityFilterView() {
		super();
		// Created before the listener registration and the UI, so any handler that schedules it
		// finds it ready.
		refresh = new RefreshJob();
		Activator.getDefault().addDatabaseListener(this);
	}

	@Override
	public void dispose() {
		Activator.getDefault().removeDatabaseListener(this);
		super.dispose();
	}
	
	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		GridLayout layout;
		GridData data;
		Label label;

		layout = new GridLayout();
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		layout.numColumns = 2;
		parent.setLayout(layout);

		label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(Messages.EntityFilterView_2);

		kindCombo = new Combo(parent, SWT.READ_ONLY);
		kindCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		kindCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Changing kindFilter makes the next getElements miss its cache and fetch again.
				kindFilter = ((Combo) e.widget).getItem(((Combo) e.widget).getSelectionIndex());

				refresh.cancel();
				// Cancelling first keeps at most one refresh pending.
				refresh.schedule(500); // Delay of 1/2 second to give time for more input
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {				
			}
			
		});
		
		label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(Messages.EntityFilterView_3);

		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Called before the modify listener is added, so it fires no event while namefilter is
		// still null.
		text.setText("");
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// namefilter is set further down in this method, before the user can type.
				namefilter.setSearchString(((Text) event.widget).getText());

				refresh.cancel();
				refresh.schedule(500); // Delay of 1/2 second to give time for more input
				
			}
		});

		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;

		// SWT.VIRTUAL creates table rows only as they scroll into view.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.VIRTUAL);
		viewer.getControl().setLayoutData(data);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setUseHashlookup(true);
		viewer.setLabelProvider(new ViewLabelProvider());
		// With no sorter, rows keep the order the database returned.
		viewer.setSorter(null);
		namefilter = new EntityNameFilter("");
		viewer.addFilter(namefilter);

		// Runs after the viewer and combo exist, so both the combo items and the viewer input are
		// set.
		loadDatabase(Activator.getDefault().getCurrentDatabase());
		
		// Provide the help
		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "com.cyleto.understand.plugin.viewer");

		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing and rebuilt by fillContextMenu.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
		getSite().setSelectionProvider(viewer);
	}

	private void fillContextMenu(IMenuManager manager) {		
		// The "additions" group gives contributions registered through registerContextMenu a place
		// to appear.
		manager.add(new Separator("additions"));
	}


	private void makeActions() {
		doubleClickAction = new Action() {
			@Override
			public void run() {
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				// Only the first of a multiple selection is used.
				Entity ent = (Entity) selection.getFirstElement();
				Activator.getDefault().jumpToDefinition(ent);
			}
		};
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Either widget can still be null if a database event arrives before createPartControl.
	 */
	private void loadDatabase(Database db) {
		if (kindCombo != null) {
			//setup kind filter
			if (kindFilter != null && !kindFilter.equals("")){
				// Saves the current kind before it is overwritten, so closing a database, which
				// sets kindFilter to "", does not erase it.
				restoreKindFilter = kindFilter;
			}
			String[] filters = new String[0];

			int selectionIndex = 0;
			if (db != null) {
				filters = EclipseUtil.filters(db);
			
				// If the saved kind is at index 3 it is reselected; if it is absent, indexOf gives
				// -1 and the first item is chosen.
				selectionIndex = Arrays.asList(filters).indexOf(restoreKindFilter);
				
				// If the last item is gone, select the first item
				if (selectionIndex == -1)
				{
					selectionIndex = 0;
				}
				// With no filters the combo is empty, and the kind falls back to no restriction.
				kindFilter = (filters.length == 0) ? "" : filters[selectionIndex];
			}
			else
			{
				kindFilter = "";
			}
			
			// Items and selection set in code raise no selection event, so kindFilter is assigned
			// directly above.
			kindCombo.setItems(filters);	
			kindCombo.select(selectionIndex);
		}
		
		if (viewer != null) {
			// setInput calls inputChanged, which clears the table and resets the kind cache.
			viewer.setInput(db);
		}
	}

	@Override
	public void databaseAboutToClose() {
		// Clears the view but keeps restoreKindFilter for the next database.
		loadDatabase(null);
		
	}

	@Override
	public void currentDatabaseChanged(Database db) {
		loadDatabase(db);
	}
}
