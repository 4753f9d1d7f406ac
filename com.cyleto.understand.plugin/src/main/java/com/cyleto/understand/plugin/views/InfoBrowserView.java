/*
 * Shows a tree of details for one Entity in an Eclipse view, built from InfoBrowserField nodes
 * that EclipseUtil.detailedIb returns. ViewContentProvider wraps each field in an
 * InfoBrowserElement and caches it by field, so the viewer, the expansion code and the mouse
 * handlers all see the same objects. While painting rows with several links, the label provider
 * records each link's pixel rectangle, and the mouse handlers use those rectangles to find the
 * entity under the pointer. A click on a row that has a filename schedules JumpToReference to open
 * an editor, while a double click on a row with exactly one link jumps to that link's definition.
 * Expanded rows are remembered by text across entity changes, and the database callbacks store
 * names before a close so the same entity can be looked up again.
 */
package com.cyleto.understand.plugin.views;

import com.cyleto.understand.Database;
import com.cyleto.understand.Entity;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.IUnderstandDatabaseListener;
import com.cyleto.understand.plugin.Messages;
import com.cyleto.understand.plugin.nativeutils.EclipseUtil;
import com.cyleto.understand.plugin.nativeutils.InfoBrowserField;
import com.cyleto.understand.plugin.nativeutils.InfoBrowserField.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * The Info Browser view.
 */
public class InfoBrowserView extends ViewPart implements IUnderstandDatabaseListener {

	/**
	 * The view the displays the selected Entities info.
	 */
	TreeViewer viewer;

	/**
	 * The Entity selected in the entities view.
	 */
	Entity currentEnt = null;

	/**
	 * A job that jumps to the reference for the element that was selected.
	 */
	JumpToReference jumpjob;

	/** Used to restore the view after the database is reopened.  */
	String restoreDbName;	
	/**
	 * Unique name of the entity shown when the database closed; currentDatabaseChanged looks it up
	 * again if restoreDbName matches.
	 */
	String restoreEntUniqueName;
	
	/** Stores the texts of the expanded elements, it is saved when the viewed entity changes.  */
	List <String> expansionState = new ArrayList<String>();
	
	/**
	 * The name of the view.
	 */
	public static final String ID = "com.cyleto.understand.plugin.views.infoBrowserView";

	/**
	 * Create a new InfoBrowserView.
	 */
	public InfoBrowserView() {
		jumpjob = new JumpToReference();
		// The listener registered here is removed again in dispose.
		Activator.getDefault().addDatabaseListener(this);
	}

	@Override
	public void dispose() {
		Activator.getDefault().removeDatabaseListener(this);
		super.dispose();
	}

	/**
	 * Rows are remembered by their text, not by identity, so after the input changes, every row in
	 * the new tree whose text equals a saved text counts as expanded, including duplicates.
	 */
	public void saveExpansionState() {
		//Get current state
		List <Object> savedState = Arrays.asList(viewer.getExpandedElements());

		//Clear state
		expansionState.clear();

		//Save state
		for (Object element: savedState) {
			expansionState.add(((InfoBrowserElement)element).text);
		}
	}

	/**
	 * Walks the tree breadth first from the root and expands the root and each row whose text was
	 * saved.
	 */
	public void restoreExpansionState() {
		viewer.expandToLevel(2);
		ArrayList<InfoBrowserElement> localQueue = new ArrayList<InfoBrowserElement>();
		ViewContentProvider vcp = (ViewContentProvider)viewer.getContentProvider();
		localQueue.add(vcp.root);
		// Only children of expanded rows are queued, so a saved row whose parent was not saved is
		// never reached and stays collapsed.
		while (localQueue.size() > 0) {
			InfoBrowserElement e = localQueue.remove(0);
			if (e == vcp.root || expansionState.contains(e.text)) {
				viewer.setExpandedState(e, true);
				// getChildren returns the cached element objects, so setExpandedState receives the
				// same instances the viewer already holds.
				if (vcp.hasChildren(e))
					localQueue.addAll(Arrays.asList((InfoBrowserElement[])vcp.getChildren(e)));
			}
		}
	}

	/**
	 * Sets the Entity to view in the view.
	 * @param ent The Entity to view.
	 */
	public void setEntity (Entity ent) {

		// Check to see if the entity changed.
		// Entities can be equal, even if references aren't.
		if ((currentEnt == null) || (!currentEnt.equals(ent))) {

			//If the entity is changing (but not starting up)
			if (currentEnt != null)
				saveExpansionState();
			
			//Set the new entity to be viewed.
			viewer.setInput(ent);
			// Assigned after setInput so the equals check above compares against the entity
			// actually displayed; passing an equal entity again does nothing, and passing null
			// saves the state and clears the tree.
			currentEnt = ent;

			//Try to expand the tree
			if (currentEnt != null)
				restoreExpansionState();
		}
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());

		// setEntity and both expansion-state methods dereference viewer, so they need this method
		// to have run first.
		viewer.setInput(currentEnt);
		viewer.getControl().addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) { 
				Point pt = new Point(e.x,e.y);
				// MouseDown coordinates are already relative to the tree, so they are used
				// directly.
				if (viewer.getTree().getItem(pt) != null) {
					InfoBrowserElement item = (InfoBrowserElement)viewer.getTree().getItem(pt).getData();
					// Records the entity under the pointer, which getAdapter later returns for
					// this row.
					item.setCurrentEnt(pt);
					if (item.field.getFilename() != null) {
						jumpjob.setItem(item);
						// The 250 ms delay gives the MenuDetect handler time to cancel the jump
						// when the click opens the context menu instead.
						jumpjob.schedule(250);
					} else {
						// A double click jumps only when the row has exactly one link, so this
						// loop runs once.
						if (e.count == 2 && item.getLinks().size() == 1) {
							for (InfoBrowserElement.Link link : item.getLinks()) {
								Activator.getDefault().jumpToDefinition(link.ent);
							}
						} 
					}
				}
			}
		});
		
		//Create and hook the pop-up menu
		MenuManager mgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time it is shown, so the listener adds the additions separator
		// again on every showing for contributions registered below.
		mgr.setRemoveAllWhenShown(true);
		mgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
			}
		});
		Menu menu = mgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(mgr, viewer);
		getSite().setSelectionProvider(viewer);
		
		viewer.getControl().addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event e) { 

				// MenuDetect reports display coordinates, so they are converted to tree
				// coordinates before the hit test.
				Point pt = viewer.getTree().toControl(e.x,e.y);
				if (viewer.getTree().getItem(pt) != null) {
					
					InfoBrowserElement item = (InfoBrowserElement)viewer.getTree().getItem(pt).getData();
					// Setting doit to false vetoes the menu when no entity lies under the pointer.
					e.doit = item.setCurrentEnt(pt) != null;
					jumpjob.cancel();
				}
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
	 * Provide labeling support for the view.
	 *
	 */
	class ViewLabelProvider extends StyledCellLabelProvider {
		private Color blue;
		private Color grey;
		private FontRegistry registry;

		public ViewLabelProvider() {
			// COLORS_ON_SELECTION keeps the token colors on selected rows.
			super(COLORS_ON_SELECTION);
			registry = new FontRegistry();
			// Both colors are released in dispose.
			blue = new Color(Display.getDefault(), 0,0,255);
			grey = new Color(Display.getDefault(), 120, 120,120);
		}

		@Override
		public void update(ViewerCell cell) {
			InfoBrowserElement element = (InfoBrowserElement) cell.getElement();
			cell.setText(element.text);
			Token[] tokens = element.field.getTokens();

			int position = 0;
			//Highlight the Entity
			ArrayList<StyleRange> ranges = new ArrayList<StyleRange>();
			// Each token adds exactly one range, so ranges.get(i) is this token's range, and
			// position is the token's offset in element.text, which is the concatenation of the
			// token texts; tokens "int " and "foo" give ranges (0,4) and (4,3).
			for (int i = 0; i < tokens.length; i++) {
				Color color = null;
				// Only tokens with an entity and no default-color flag are colored: grey for
				// unknown or unresolved kinds, blue otherwise; a null color keeps the default.
				if ((tokens[i].getEnt() != null) && (!tokens[i].isDefaultFontColor())) {
					if (tokens[i].getEnt().kind().check("unknown, unresolved"))
						color = grey;
					else  
						color = blue;
				}
				ranges.add(new StyleRange(position,tokens[i].getText().length(),color,null));

				if (tokens[i].isBold())
					ranges.get(i).font = registry.getBold(Display.getCurrent().getSystemFont().getFontData()[0].getName());

				// Set after bold, so a token flagged both bold and italic ends up with the italic
				// font.
				if (tokens[i].isItalic())
					ranges.get(i).font = registry.getItalic(Display.getCurrent().getSystemFont().getFontData()[0].getName());
				position += tokens[i].getText().length();
			}
			cell.setStyleRanges(ranges.toArray(new StyleRange[0]));

			super.update(cell);
		}

		@Override
		public void dispose() {
			blue.dispose();
			grey.dispose();
			super.dispose();
		}

		/**
		 * Link rectangles are computed at paint time from measured text widths, so they follow the
		 * row's current position; single-link rows are skipped because getEntityAtPoint does not
		 * need an area for them.
		 */
		@Override
		protected void paint(Event event, Object element) {
			InfoBrowserElement ib = (InfoBrowserElement) element;

			if (ib.hasMultipleLinks()) {
				for (InfoBrowserElement.Link link : ib.getLinks()) {
					// ep is the size of the link text and sp the size of the text before it, so
					// the area starts sp.x pixels right of the cell's x.
					Point ep = event.gc.stringExtent(ib.text.substring(link.start,link.start + link.length));
					Point sp = event.gc.stringExtent(ib.text.substring(0,link.start));
					ib.setLinkArea(link, new Rectangle(event.x + sp.x, event.y, ep.x, ep.y));
				}
			}

			super.paint(event, element);
		}

	}

	public class InfoBrowserElement implements IAdaptable {

		InfoBrowserField field;
		String text;
		/**
		 * Entity last picked by setCurrentEnt; it may be null when the point hit no link.
		 */
		Entity current;
		/**
		 * Keys are the entity runs in text; each value stays null until the row is painted with
		 * more than one link.
		 */
		Map <InfoBrowserElement.Link, Rectangle> linkAreas;

		class Link {
			int start;
			int length;
			Entity ent;
			public Link(int start, int length, Entity ent) {
				this.start = start;
				this.length = length;
				this.ent = ent;
			}

			/**
			 * Links are equal by owning element, start and length, ignoring ent, so setLinkArea
			 * replaces the value of an existing key instead of adding one.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime * result + length;
				result = prime * result + start;
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				Link other = (Link) obj;
				if (!getOuterType().equals(other.getOuterType()))
					return false;
				if (length != other.length)
					return false;
				if (start != other.start)
					return false;
				return true;
			}

			private InfoBrowserElement getOuterType() {
				return InfoBrowserElement.this;
			}


		}

		public InfoBrowserElement(InfoBrowserField ibf) {
			field = ibf;

			text = ""; //$NON-NLS-1$
			for(Token t : ibf.getTokens())
				text += t.getText();

			linkAreas = new HashMap<InfoBrowserElement.Link, Rectangle>();
			Token[] tokens = ibf.getTokens();

			int startIndex = 0;
			int linkLength = 0;
			Entity current = null;
			// Joins consecutive tokens with an equal entity into one link, and a token without an
			// entity ends the run; tokens "a"(E1), "b"(E1), " "(none), "c"(E2) give links (0,2,E1)
			// and (3,1,E2).
			for (int i = 0; i < tokens.length; i++) {
				Entity e = tokens[i].getEnt();
				if ((e == null) || (current == null) || (!current.equals(e))) {
					if (current != null)
						addLink(startIndex, linkLength, current);

					startIndex += linkLength;
					linkLength = tokens[i].getText().length();
					current = e;
				}
				else
					linkLength += tokens[i].getText().length();			
			}

			// Closes the last run, which the loop leaves open.
			if (current != null)
				addLink(startIndex, linkLength, current);
		}

		public Entity getEntitySelection() {
			return current;
		}

		public Entity setCurrentEnt(Point pt) {
			current = getEntityAtPoint(pt);
			return current;
		}

		public boolean hasMultipleLinks() {
			return linkAreas.size() > 1;
		}

		public Set<InfoBrowserElement.Link> getLinks() {
			return linkAreas.keySet();
		}

		public void setLinkArea(Link link, Rectangle area) {
			linkAreas.put(link, area);
		}

		/**
		 * With several links, returns the first link whose painted area contains pt, in hash map
		 * order; with one link that link; with none, null.
		 */
		public Entity getEntityAtPoint(Point pt) {

			// With a single link, that link is returned regardless of the point
			for(Entry<Link, Rectangle> e: linkAreas.entrySet()) 
				if (((e.getValue() != null) && (e.getValue().contains(pt))) || !hasMultipleLinks())
					return e.getKey().ent;

			return null;
		}		

		/**
		 * Returns the whole text unless several links exist and pt hits one; for text "foo(bar)"
		 * with a link at start 4, length 3, it returns "bar", a tab and the entity's name.
		 */
		public String getLinkFromPoint(Point pt) {
			String link = text;

			if (hasMultipleLinks()) {
				Iterator<Entry<InfoBrowserElement.Link, Rectangle>> i = linkAreas.entrySet().iterator();
				while(i.hasNext()) {
					Entry<InfoBrowserElement.Link, Rectangle> e = i.next();
					if ((e.getValue() != null) && (e.getValue().contains(pt))) {
						link = text.substring(e.getKey().start, e.getKey().start + e.getKey().length);
						link += "\t" + e.getKey().ent.name(); //$NON-NLS-1$
						return link;
					}
				}
			}

			return link;
		}

		public void addLink (int start, int length, Entity ent) {
			linkAreas.put(new Link(start,length,ent), null);
		}

		/**
		 * Lets holders of the viewer selection adapt this row to the Entity chosen by the last
		 * click.
		 */
		@SuppressWarnings("rawtypes")
		public Object getAdapter(Class adapter) {
			if (adapter.equals(Entity.class))
				return current;

			return null;
		}

	}

	/**
	 * Provide content support for the tree view.
	 */
	class ViewContentProvider implements ITreeContentProvider {

		InfoBrowserElement root;
		/**
		 * Cache of elements by field, rebuilt on each input change, so repeated getChildren calls
		 * yield the same objects.
		 */
		Map <InfoBrowserField, InfoBrowserElement> elements = null;

		public ViewContentProvider() {
		}

		public void dispose() {}

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {

			if (elements != null)
				elements.clear();

			elements = new HashMap<InfoBrowserField, InfoBrowserElement>();
			if (newInput != null) {
				// The new root comes from EclipseUtil.detailedIb with the option string passed as
				// it stands.
				root = new InfoBrowserElement(EclipseUtil.detailedIb(
						((Entity)newInput), 
						"{calls}levels=-1;{callbys}levels=-1;{includes}levels=-1;")); //$NON-NLS-1$
				elements.put(root.field, root);
			}
			else {
				root = null;
			}
		}

		public Object[] getElements(Object parent) {
			if (root != null)
				return new InfoBrowserElement[] {root};

			// With no input, null is returned instead of an empty array.
			return null;
		}

		public Object[] getChildren(Object parent) {
			InfoBrowserField[] children = ((InfoBrowserElement)parent).field.getChildren();

			if (children != null) {
				InfoBrowserElement[] result = new InfoBrowserElement[children.length];
				for (int i=0; i<children.length; i++) {

					//See if an element object already exists
					result[i] = elements.containsKey(children[i]) ?
							elements.get(children[i]) : new InfoBrowserElement(children[i]);

					elements.put(result[i].field, result[i]);
				}
				return result;
			}
			else 
				return null;
		}

		public Object getParent(Object child) {
			InfoBrowserField parent = ((InfoBrowserElement)child).field.getParent();
			// Only parents already created through this cache are found; any other parent yields
			// null.
			if (elements.containsKey(parent))
				return elements.get(parent);
			return null;
		}

		public boolean hasChildren(Object parent) {
			if (((InfoBrowserElement)parent).field.getChildren() != null)
				return true;
			return false;
		}
	}

	/**
	 * A job to jump to an object in a window.
	 *
	 */
	public class JumpToReference extends WorkbenchJob {

		/**
		 * Read when the job runs, so a setItem call before then changes which item is opened.
		 */
		private InfoBrowserElement item;	

		/**
		 * Creates a new JumpToReference job.
		 */
		public JumpToReference() {
			super(Messages.InfoBrowserView_0);
		}

		/**
		 * Sets the item to jump to.
		 * @param item The item that was clicked.
		 */
		public void setItem(InfoBrowserElement item) {
			this.item = item;
		}

		/**
		 * Opens the editor at the location of the item.
		 */
		public IStatus runInUIThread(IProgressMonitor monitor) {
			monitor.beginTask(Messages.InfoBrowserView_1, IProgressMonitor.UNKNOWN);

			// Opens an editor at the file, line and column stored in the clicked field, passing
			// its highlight string.
			if (item != null) {
				Activator.getDefault().openEditor(
						item.field.getFilename(),
						item.field.getLine(),
						item.field.getColumn(),
						item.field.getHighlightString());
			}

			monitor.done();

			return Status.OK_STATUS;
		}

	}

	public void databaseAboutToClose() {
		// Names are only recorded when a database is open; if no entity is shown, an earlier
		// restoreEntUniqueName is kept.
		if (Activator.getDefault().getCurrentDatabase() != null){
			restoreDbName = Activator.getDefault().getCurrentDatabase().name();

			if (currentEnt != null) {
				restoreEntUniqueName = currentEnt.uniquename();
			}
		}
		// Clearing through setEntity saves the expansion state before the tree empties.
		setEntity(null);
	}

	public void currentDatabaseChanged(Database db) {
		// Restores only for a database with the same name, and only while the view is empty.
		if (db != null && db.name().equals(restoreDbName)){
			if (currentEnt == null && restoreEntUniqueName != null){
				setEntity(db.lookup_uniquename(restoreEntUniqueName));
			}
		}
	}
}
