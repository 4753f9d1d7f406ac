/*
 * Shows the entities of the current Understand database in a virtual table, one row per entity,
 * with a name column, a kind column and one column per metric. The view registers with the
 * Activator as a database listener, and each database event rebuilds the columns and header menu
 * through initTableForDatabase before setInput hands the database to the content provider, which
 * caches the rows. Header clicks re-sort through a shared comparator. A header right-click opens a
 * column-visibility menu, where a hidden column is one of width zero. Hidden titles, the sort
 * column and the sort direction carry over from one rebuild to the next.
 */
package com.cyleto.understand.plugin.views;

import com.cyleto.understand.Database;
import com.cyleto.understand.Entity;
import com.cyleto.understand.Understand;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.IUnderstandDatabaseListener;
import com.cyleto.understand.plugin.Messages;
import com.cyleto.understand.plugin.nativeutils.EclipseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

public class MetricTableView extends ViewPart implements IUnderstandDatabaseListener {

	public static final String ID = "com.cyleto.understand.plugin.views.MetricTableView"; //$NON-NLS-1$

	private TableViewer viewer = null;

	/**
	 * Row cache for the virtual table; getElements returns the array built in inputChanged instead
	 * of querying the database again.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		Database	 currentInput;
		Entity[]	 cached		= null;

		public ViewContentProvider() {}

		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			// The cached == null test forces the first call to build a cache even when both inputs
			// are null, giving an empty array instead of null.
			if ((newInput != oldInput) || (cached == null)) {
				currentInput = (Database)newInput;
				if (currentInput == null) cached = new Entity[0];
				else cached = EclipseUtil.metricEnts(currentInput);
				// Dropping every existing virtual item makes the table request rows again, so
				// items from the previous input are not shown for the new one.
				viewer.getTable().clearAll();
				viewer.getTable().setItemCount(0);
			}
		}

		@Override
		public void dispose() {}

		@Override
		public Object[] getElements(Object parent) {
			return cached;
		}
	}

	/**
	 * Maps column indexes to cell text: 0 is the name, 1 is the kind name, and index i >=
	 * NUM_NONMETRIC_COLS reads metricCols[i - 2], so index 3 shows metricCols[1].
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
		/**
		 * Allocated by this provider and released in dispose.
		 */
		private final Color grey = new Color(Display.getDefault(), 120, 120, 120);

		@Override
		public String getColumnText(Object obj, int index) {
			String s = ""; //$NON-NLS-1$
			if (index == 0) s = ((Entity)obj).name();
			else if (index == 1) s = ((Entity)obj).kind().name();
			else if (index - NUM_NONMETRIC_COLS < metricCols.length) {
				Number n = ((Entity)obj).metric(metricCols[index - NUM_NONMETRIC_COLS]);
				// Zero metric values are left blank rather than printed as 0.
				if (n.doubleValue() != 0) s = n.toString();
			}
			return s;
		}

		@Override
		public Image getColumnImage(Object obj, int index) {
			return null;
		}

		@Override
		public Color getForeground(Object obj, int index) {
			// Entities whose kind matches "unknown,unresolved" are greyed in every column.
			if (((Entity)obj).kind().check("unknown,unresolved")) { //$NON-NLS-1$
				return grey;
			}
			return null;
		}

		@Override
		public Color getBackground(Object obj, int index) {
			return null;
		}

		@Override
		public void dispose() {
			grey.dispose();
			super.dispose();
		}
	}

	/**
	 * Holds the sort column index and direction; initTableForDatabase also reads and writes these
	 * fields directly to save and restore the sort.
	 */
	class MetricViewComparator extends ViewerComparator {
		private int			column		= 0;
		private boolean		ascending	= true;

		public MetricViewComparator() {}

		public int getDirection() {
			return ascending ? SWT.DOWN : SWT.UP;
		}

		/**
		 * Clicking the current sort column flips the direction, and a different column always
		 * starts ascending.
		 */
		public void setColumn(int column) {
			if (column == this.column) {
				ascending = !ascending;
			} else {
				ascending = true;
				this.column = column;
			}
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			Entity leftEntity = (Entity)e1;
			Entity rightEntity = (Entity)e2;
			int result = 0;
			switch (column) {
				case 0:
					result = leftEntity.name().compareToIgnoreCase(rightEntity.name());
					break;
				case 1:
					result = leftEntity.kind().name().compareToIgnoreCase(rightEntity.kind().name());
					break;
				default:
					// Metric columns compare numerically via doubleValue; an index past metricCols
					// leaves the result at 0.
					if (column - NUM_NONMETRIC_COLS < metricCols.length) result = (Double.valueOf(leftEntity.metric(metricCols[column - NUM_NONMETRIC_COLS]).doubleValue()))
							.compareTo(Double.valueOf(rightEntity.metric(metricCols[column - NUM_NONMETRIC_COLS]).doubleValue()));

					break;
			}
			// Descending order is produced by negating the ascending result.
			if (!ascending) result = -result;
			return result;
		}
	}

	private MetricViewComparator	comparator;
	/**
	 * Replaced on each rebuild; table column i >= NUM_NONMETRIC_COLS shows metricCols[i -
	 * NUM_NONMETRIC_COLS].
	 */
	private String[]				metricCols;
	private static final int		NUM_NONMETRIC_COLS	= 2;

	public MetricTableView() {
		// Registered at construction and removed in dispose, so database events can arrive before
		// createPartControl has built the viewer.
		Activator.getDefault().addDatabaseListener(this);
	}

	@Override
	public void dispose() {
		Activator.getDefault().removeDatabaseListener(this);
		headercontextmenu.dispose();
		super.dispose();
	}

	private Menu headercontextmenu;

	public void createPartControl(Composite parent) {
		// The comparator and viewer must exist before initTableForDatabase, which reads both.
		comparator = new MetricViewComparator();

		// SWT.VIRTUAL creates table items on demand, and hash lookup speeds finding the item for
		// an element.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
		viewer.setUseHashlookup(true);
		Table table = viewer.getTable();
		// Columns are built before setInput so metricCols is filled by the time the label provider
		// is asked for cells.
		initTableForDatabase(Activator.getDefault().getCurrentDatabase(), table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setSorter(null);

		viewer.setInput(Activator.getDefault().getCurrentDatabase());
		viewer.setComparator(comparator);

		viewer.refresh();
		hookDoubleClickAction();

		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(new Separator("additions")); //$NON-NLS-1$
			}
		});
		cellcontextmenu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(cellcontextmenu);
		// Show the column menu when right-clicking the header, the cell menu otherwise
		viewer.getTable().addListener(SWT.MenuDetect, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Converts the display-relative click point into table coordinates; with
				// clientArea.y 0 and a 25-pixel header, a click at y 10 selects the header menu.
				Point pt = event.display.map(null, viewer.getTable(), new Point(event.x, event.y));
				Rectangle clientArea = viewer.getTable().getClientArea();
				boolean header = clientArea.y <= pt.y && pt.y < (clientArea.y + viewer.getTable().getHeaderHeight());
				// Swapping the control's menu before it opens picks which menu appears.
				viewer.getControl().setMenu(header ? headercontextmenu : cellcontextmenu);
			}
		});
		getSite().registerContextMenu(menuMgr, viewer);
		getSite().setSelectionProvider(viewer);
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Only the first selected entity is used when several rows are selected.
				Entity ent = (Entity)((IStructuredSelection)viewer.getSelection()).getFirstElement();
				Activator.getDefault().jumpToDefinition(ent);
			}
		});
	}

	/**
	 * Each column gets its own adapter bound to its fixed index, and refresh re-sorts with the
	 * updated comparator.
	 */
	private SelectionAdapter getSelectionAdapter(final TableColumn column, final int index) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumn(index);
				int dir = comparator.getDirection();
				viewer.getTable().setSortDirection(dir);
				viewer.getTable().setSortColumn(column);
				viewer.refresh();
			}
		};
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	private Menu	cellcontextmenu;
	/**
	 * Sort title, direction and hidden titles survive column rebuilds because they are keyed by
	 * column text, not index.
	 */
	String			sortCol		= null;
	boolean			sortDir		= true;
	List<String>	hiddenCols	= new ArrayList<String>();

	private void initTableForDatabase(Database db, Table t) {

		// Disposing the old menu also disposes its items, including the check items bound to the
		// columns disposed below.
		if (headercontextmenu != null) headercontextmenu.dispose();
		headercontextmenu = new Menu(t);

		// The sort state is captured only while a database is shown, so rebuilding after a close
		// keeps the values saved before it.
		if (viewer.getInput() != null && t.getColumnCount() > 0) {
			hiddenCols.clear();
			sortCol = t.getColumn(comparator.column).getText();
			sortDir = comparator.ascending;
		}

		// Zero-width columns are recorded as hidden by title before every column is disposed.
		for (TableColumn c : t.getColumns()) {
			if (c.getWidth() == 0) hiddenCols.add(c.getText());
		}
		for (TableColumn c : t.getColumns()) c.dispose();

		// With no database or no languages the table is left without columns, and metricCols keeps
		// its previous value.
		if (db == null) return;
		String langs[] = db.language();
		if (langs.length == 0) return;

		String langStr = ""; //$NON-NLS-1$

		// Languages are joined with commas and C++ is sent as "c", so {"C++", "Java"} becomes
		// "c,Java".
		for (int i = 0; i < langs.length; i++) {
			if (i != 0) langStr += ","; //$NON-NLS-1$
			if (langs[i].equals("C++")) langStr += "c"; //$NON-NLS-1$ //$NON-NLS-2$
			else langStr += langs[i];
		}
		metricCols = Understand.metriclist(langStr);

		// The show-all and hide-all items act on every sibling item whose data is a TableColumn;
		// these two items carry no data and are skipped.
		if (metricCols.length > 0) {
			MenuItem mi = new MenuItem(headercontextmenu, SWT.NONE);
			mi.setText(Messages.MetricTableView_0);
			mi.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					for (MenuItem i : ((MenuItem)e.widget).getParent().getItems()) {
						TableColumn c = (TableColumn)i.getData();
						if (c != null) {
							i.setSelection(true);
							c.setWidth(100);
							c.setResizable(true);
						}
					}
				}
			});
			mi = new MenuItem(headercontextmenu, SWT.NONE);
			mi.setText(Messages.MetricTableView_1);
			mi.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					for (MenuItem i : ((MenuItem)e.widget).getParent().getItems()) {
						TableColumn c = (TableColumn)i.getData();
						if (c != null) {
							i.setSelection(false);
							c.setWidth(0);
							c.setResizable(false);
						}
					}
				}
			});
		}

		// The name and kind columns always come first, at indexes 0 and 1, matching
		// NUM_NONMETRIC_COLS.
		TableColumn column = new TableColumn(t, SWT.LEFT);
		column.setText(Messages.MetricTableView_2);
		column.setWidth(hiddenCols.contains(Messages.MetricTableView_2) ? 0 : 100);
		column.addSelectionListener(getSelectionAdapter(column, 0));
		createMenuItem(column);

		column = new TableColumn(t, SWT.LEFT);
		column.setText(Messages.MetricTableView_3);
		column.setWidth(hiddenCols.contains(Messages.MetricTableView_3) ? 0 : 100);
		column.addSelectionListener(getSelectionAdapter(column, 1));
		createMenuItem(column);

		// Metric columns are right-aligned, and the one at position i gets sort index i +
		// NUM_NONMETRIC_COLS.
		for (int i = 0; i < metricCols.length; i++) {
			column = new TableColumn(t, SWT.RIGHT);
			column.setWidth(hiddenCols.contains(metricCols[i]) ? 0 : 100);
			column.setText(metricCols[i]);
			column.addSelectionListener(getSelectionAdapter(column, i + NUM_NONMETRIC_COLS));
			createMenuItem(column);
		}

		// Maps the saved title back to an index; a metric title missing from the new list falls
		// back to the name column, and a title at metric position 4 becomes column 6.
		if ((sortCol != null) && !sortCol.equals(Messages.MetricTableView_2)) {
			if (sortCol.equals(Messages.MetricTableView_3)) {
				comparator.column = 1;
			} else comparator.column = Arrays.asList(metricCols).contains(sortCol) ? Arrays.asList(metricCols).indexOf(sortCol) + NUM_NONMETRIC_COLS : 0;
		} else comparator.column = 0;

		comparator.ascending = sortDir;
		t.setSortDirection(comparator.getDirection());
		t.setSortColumn(t.getColumn(comparator.column));
	}

	/**
	 * Adds a check item per column; it is checked unless the title is hidden, and hidden columns
	 * are made non-resizable so they cannot be dragged open.
	 */
	private void createMenuItem(final TableColumn column) {
		final MenuItem menuItem = new MenuItem(headercontextmenu, SWT.CHECK);
		menuItem.setText(column.getText());
		column.setResizable(!hiddenCols.contains(column.getText()));
		menuItem.setSelection(column.getResizable());
		// The column stored as item data is what the show-all and hide-all items look up.
		menuItem.setData(column);
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (menuItem.getSelection()) {
					column.setWidth(100);
					column.setResizable(true);
				} else {
					column.setWidth(0);
					column.setResizable(false);
				}
			}
		});
	}

	@Override
	public void databaseAboutToClose() {
		// Rebuilding with null removes every column, and null input gives the content provider an
		// empty cache.
		if (viewer != null) {
			initTableForDatabase(null, viewer.getTable());
			viewer.setInput(null);
		}
	}

	@Override
	public void currentDatabaseChanged(Database db) {
		if (viewer != null) {
			// Columns are rebuilt before setInput so metricCols matches the new database when rows
			// are labelled.
			initTableForDatabase(db, viewer.getTable());
			viewer.setInput(db);
		}
	}
}
