/*
 * Shows an Understand entity graph as a draw2d figure tree and acts as the view's selection
 * provider. setContent stores the entity, graph name and option string, and generate passes a new
 * EclipseDevice to EclipseUtil.graph. The device's Do* callbacks build figures under a root Panel
 * and cache colors and fonts, and generate then installs that panel on the canvas. Mouse listeners
 * on figures either select an entity or open a file location after a short delay. The popup menu
 * rebuilds the option string and regenerates.
 */
package com.cyleto.understand.plugin.views;

import com.cyleto.understand.Database;
import com.cyleto.understand.Entity;
import com.cyleto.understand.UnderstandException;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.IUnderstandDatabaseListener;
import com.cyleto.understand.plugin.Messages;
import com.cyleto.understand.plugin.nativeutils.EclipseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;

public class GraphView extends ViewPart implements ISelectionProvider, IUnderstandDatabaseListener {
	public static final String ID = "com.cyleto.understand.plugin.views.graphView"; //$NON-NLS-1$

	/**
	 * Kept free of duplicates by addSelectionChangedListener; each one is told about every
	 * setSelection call.
	 */
	List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();
	/**
	 * Starts empty, so the option menu is offered until a node is pressed.
	 */
	ISelection currentSelection = new StructuredSelection();
	Entity graphEnt;
	String graphName;
	/**
	 * Semicolon-separated key=value pairs; the option menu rebuilds it from mOptionValues.
	 */
	String graphOpts;

	FigureCanvas canvas;
	Menu popup;

	EclipseDevice mDevice;

	/**
	 * Option name to its allowed values, sorted by name; EclipseDevice.setOptions replaces both
	 * maps.
	 */
	Map<String, List<String>> mOptions = new TreeMap<String, List<String>>();
	Map<String, String> mOptionValues = new TreeMap<String, String>();

	/**
	 * A single job shared by all RefNodeListeners, so a later click replaces the pending location.
	 */
	DelaySyncJob delayJob = new DelaySyncJob();

	/**
	 * Drawing target for the graph: each Do* call adds one figure under mRoot using XYLayout
	 * constraints. Colors and fonts it creates stay owned by it until dispose.
	 */
	public class EclipseDevice {
		class SyncInfo {
			SyncInfo(String file, int line, int col) {
				this.file = file;
				this.line = line;
				this.col = col;
			}
			String file;
			int line;
			int col;
		}

		Panel mRoot;
		Map<RGB, Color> mColors = new HashMap<RGB, Color>();
		Map<FontData, Font> mFonts = new HashMap<FontData, Font>();

		EclipseDevice() {
		}

		/**
		 * Caches one Color per RGB value, so repeated requests share the same display resource.
		 */
		public Color getColor(int r, int g, int b) {
			RGB rgb = new RGB(r, g, b);
			if (!mColors.containsKey(rgb))
				mColors.put(rgb, new Color(canvas.getDisplay(), rgb));
			return mColors.get(rgb);
		}

		/**
		 * Returns null until DoBegin has created the root panel.
		 */
		public IFigure contents() {
			return mRoot;
		}

		/**
		 * Scans the cache by name, height and style and builds a new Font only on a miss.
		 */
		public Font getFont(String name, int height, int style) {
			for (FontData data : mFonts.keySet()) {
				if (data.getName().equals(name) && data.getHeight() == height && data.getStyle() == style) {
					return mFonts.get(data);
				}
			}
			FontData data = new FontData(name, height, style);
			mFonts.put(data, new Font(canvas.getDisplay(), data));
			return mFonts.get(data);
		}

		public EclipseDevice.SyncInfo getSyncData(String file, int line, int col) {
			return new SyncInfo(file, line, col);
		}

		/**
		 * Must run before any Do*Draw call, because they all add to mRoot. Pressing the bare
		 * background clears the selection.
		 */
		public void DoBegin(int width, int height, Color color) {
			mRoot = new Panel();
			XYLayout layout = new XYLayout();
			mRoot.setLayoutManager(layout);
			mRoot.setBackgroundColor(color);
			mRoot.setSize(width, height);
			mRoot.addMouseListener(new MouseListener() {
				@Override
				public void mouseDoubleClicked(MouseEvent arg0) {
				}
				@Override
				public void mousePressed(MouseEvent arg0) {
					GraphView.this.setSelection(new StructuredSelection());
				}
				@Override
				public void mouseReleased(MouseEvent arg0) {
				}
			});
		}
        
        /**
         * The figure's bounds must already be set, because they are copied as its XYLayout
         * constraint. A null background turns fill off, which is how lines stay unfilled.
         */
        public void addShape(Shape figure, int lineWidth, int lineStyle, Color foregroundColor, Color backgroundColor,
                Object syncInfo) {
            figure.setLineWidth(lineWidth);
            figure.setLineStyle(lineStyle);
            figure.setForegroundColor(foregroundColor);
            figure.setFill(backgroundColor != null);
            figure.setBackgroundColor(backgroundColor);
    
            attachListeners(figure, syncInfo);

            mRoot.add(figure, new Rectangle(figure.getBounds()));
        }
		
		/**
		 * Entity sync data makes the figure selectable and opens its definition on double-click;
		 * SyncInfo makes it open a file location; anything else gets no listener.
		 */
		private void attachListeners(IFigure figure, Object syncInfo) {
			if (syncInfo != null && syncInfo instanceof Entity) {
				figure.addMouseListener(new EntNodeListener((Entity)syncInfo));
			} else if (syncInfo != null && syncInfo instanceof EclipseDevice.SyncInfo) {
				SyncInfo info = (SyncInfo)syncInfo;
				figure.addMouseListener(new RefNodeListener(info.file, info.line, info.col));
			} 
		}

		/**
		 * Does no work; the tree built since DoBegin is installed by generate.
		 */
		public void DoEnd() {
		}

		public void DoDrawEllipse(Point center, int radiusX, int radiusY, int lineWidth, int lineStyle,
				Color foregroundColor, Color backgroundColor, Object syncInfo) {
			Ellipse figure = new Ellipse();
			// The corners are given bottom-left and top-right, and the draw2d constructor turns
			// them into the box that spans both. For example, center (50,40) with radii 20 and 10
			// gives corners (30,50) and (70,30), which is the box from x 30..70 and y 30..50.
			figure.setBounds(new Rectangle(new Point(center.x - radiusX, center.y + radiusY), 
					new Point(center.x + radiusX, center.y - radiusY)));

			addShape(figure, lineWidth, lineStyle, foregroundColor, backgroundColor, syncInfo);
		}

		public void DoDrawLine(int[] points, int lineWidth, int lineStyle, Color color, Object syncInfo) {

			Polyline figure = new Polyline();
			// Setting the points also sets the figure's bounds, which addShape then uses as the
			// constraint.
			figure.setPoints(new PointList(points));

            addShape(figure, lineWidth, lineStyle, color, null, syncInfo);
		}

		public void DoDrawPolygon(int[] points, int lineWidth, int lineStyle, Color foregroundColor,
				Color backgroundColor, Object syncInfo) {
			Polygon figure = new Polygon();
			figure.setPoints(new PointList(points));

            addShape(figure, lineWidth, lineStyle, foregroundColor, backgroundColor, syncInfo);
		}

		public void DoDrawRectangle(Point p1, Point p2, int rad, int lineWidth, int lineStyle, Color foregroundColor,
				Color backgroundColor, Object syncInfo) {

			// A zero radius gives a sharp-cornered rectangle; any other value gives equal
			// horizontal and vertical corner arcs.
			Shape figure = (rad == 0) ? new RectangleFigure() : new RoundedRectangle();
			if (rad != 0)
				((RoundedRectangle)figure).setCornerDimensions(new Dimension(rad, rad));
			figure.setBounds(new Rectangle(p1, p2));

            addShape(figure, lineWidth, lineStyle, foregroundColor, backgroundColor, syncInfo);
		}

		public void DoDrawText(String text, Point pos, int width, int height, Font font, Color textColor,
				Color bkgndColor, Object syncInfo) {
			Label figure = new Label(text);
			figure.setLocation(pos);
			figure.setFont(font);
			figure.setForegroundColor(textColor);
			figure.setBackgroundColor(bkgndColor);

			attachListeners(figure, syncInfo);
			
			// The constraint uses the caller's width and height, not the label's preferred size.
			mRoot.add(figure, new Rectangle(pos.x, pos.y, width, height));
		}

		/**
		 * Assigns the enclosing view's option maps, which the context menu reads.
		 */
		public void setOptions(Map<String, List<String>> options, Map<String, String> selected) {
			mOptions = options;
			mOptionValues = selected;
		}

		/**
		 * Clears the caches after disposing, so the device does not hold disposed resources.
		 */
		public void dispose() {
			for (Color c : mColors.values()) {
				c.dispose();
			}
			mColors.clear();
			for (Font f : mFonts.values()) {
				f.dispose();
			}
			mFonts.clear();
		}
	}

	/**
	 * The title changes only when both entity and graph name are non-null; clearing with nulls
	 * keeps the old title.
	 */
	public void setContent(Entity ent, String graphName, String graphOpts) {
		graphEnt = ent;
		this.graphName = graphName;
		this.graphOpts = graphOpts;
		if (graphEnt != null && this.graphName != null)
			setPartName(graphEnt.name() + " - " + this.graphName); //$NON-NLS-1$
		generate();
	}

	private void generate() {
		// Before createPartControl there is no canvas, and the stored content is not drawn until
		// generate runs again.
		if (canvas == null)
			return;

		// Frees the previous device's colors and fonts before a new device replaces it.
		if (mDevice != null) 
			mDevice.dispose();
		mDevice = new EclipseDevice();

		if (graphEnt != null) {
			try {
				EclipseUtil.graph(mDevice, graphEnt, graphName, graphOpts);
			} catch (UnderstandException e) {
				// On failure the error is shown, and the panel the device holds is still installed
				// below, which may be partly built or null.
				MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_ERROR);
				mb.setMessage(Messages.OpenEntityGraph_1 + e.getMessage());
				mb.open();
				e.printStackTrace();
			}
		}
		canvas.setContents(mDevice.contents());
	}

	public class EntNodeListener implements MouseListener {
		Entity ent;

		public EntNodeListener(Entity ent) {
			this.ent = ent;
		}

		@Override
		public void mouseDoubleClicked(MouseEvent arg0) {
			Activator.getDefault().jumpToDefinition(ent);
		}

		@Override
		public void mousePressed(MouseEvent arg0) {
			// Publishes the entity as a single-element selection to the workbench.
			GraphView.this.setSelection(new StructuredSelection(ent));
		}

		@Override
		public void mouseReleased(MouseEvent arg0) {
		}
	}

	public class RefNodeListener implements MouseListener {
	    public RefNodeListener(String file, int line, int col) {
            this.file = file;
            this.line = line;
            this.column = col;
        }
        String file;
		int line, column;

		@Override
		public void mouseDoubleClicked(MouseEvent arg0) {
		}

		@Override
		public void mousePressed(MouseEvent arg0) {
		    // The 250 ms delay lets a right-click cancel the open through the menu-detect listener
		    // before it happens.
		    delayJob.setItem(this);
		    delayJob.schedule(250);
		}

		@Override
		public void mouseReleased(MouseEvent arg0) {
		}
	}

	public class DelaySyncJob extends WorkbenchJob {

	    RefNodeListener clicked;
	    
        public DelaySyncJob() {
            super(Messages.GraphView_0);
        }
        
		public void setItem(RefNodeListener node) {
		    clicked = node;
		}

        @Override
        public IStatus runInUIThread(IProgressMonitor monitor) {
            monitor.beginTask(Messages.GraphView_1, IProgressMonitor.UNKNOWN);
            if (clicked != null)
                Activator.getDefault().openEditor(clicked.file, clicked.line, clicked.column, null);
            monitor.done();
            return Status.OK_STATUS;
        }
		
	}
	
	public void createPartControl(Composite parent) {
		canvas = new FigureCanvas(parent);

		MenuManager popupMenuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// Items are removed on each show, so the menu is rebuilt from current state each time.
		popupMenuManager.setRemoveAllWhenShown(true);
		popupMenuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// With no node selected, builds one submenu per option, and the current value is
				// checked.
				if (currentSelection.isEmpty()) {
					for (final String opt : mOptions.keySet()) {
						MenuManager menu = new MenuManager(opt);

						for (final String val : mOptions.get(opt)) {
							Action action = new Action(val) {
								@Override
								public void run() {
									mOptionValues.put(opt, val);

									// Rebuilds from every stored value in sorted key order. For
									// example, {Layout=Vertical, Level=2} becomes
									// "Layout=Vertical;Level=2".
									graphOpts = ""; //$NON-NLS-1$
									for (String o : mOptionValues.keySet()) {
										if (!graphOpts.isEmpty())
											graphOpts += ";"; //$NON-NLS-1$
										graphOpts += o + "=" + mOptionValues.get(o); //$NON-NLS-1$
									}
									generate();
								}
							};
							action.setChecked(val.equals(mOptionValues.get(opt)));
							menu.add(action);
						}

						manager.add(menu);
					}
				} else {
					// With a node selected, leaves only the standard contribution slot, filled
					// through registerContextMenu.
					manager.add(new Separator("additions")); //$NON-NLS-1$
				}
			}
		});
		popup = popupMenuManager.createContextMenu(canvas);
		canvas.setMenu(popup);
		canvas.addMenuDetectListener(new MenuDetectListener() {
            @Override
            public void menuDetected(MenuDetectEvent e) {
                // stop the job sync of location if pop up menu
                delayJob.cancel();        
            }});

		getSite().registerContextMenu(popupMenuManager, this);

		// initialize the selection provider by setting ourselves to be it
		getSite().setSelectionProvider(this);
	}

	public void setFocus() {
		canvas.setFocus();
	}

	public GraphView() {
		// Registered for the whole life of the view and removed in dispose.
		Activator.getDefault().addDatabaseListener(this);
	}

	public void dispose() {
		Activator.getDefault().removeDatabaseListener(this);
	    if (mDevice != null)
	        mDevice.dispose();
		super.dispose();
	}

	/**
	 * Adds a listener for selection changes in this selection provider. Has no
	 * effect if an identical listener is already registered.
	 *
	 * @param listener a selection changed listener
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Returns the current selection for this provider.
	 *
	 * @return the current structured selection for this provider
	 */
	public ISelection getSelection() {
		return currentSelection;
	}

	/**
	 * Removes the given selection change listener from this selection provider.
	 * Has no affect if an identical listener is not registered.
	 *
	 * @param listener a selection changed listener
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sets the current selection and notifies all registered listeners.
	 *
	 * @param selection the new selection
	 */
	public void setSelection(ISelection selection) {
		currentSelection = selection;
		for (ISelectionChangedListener listener : listeners) {
			// A new event is made for each listener, all carrying the same selection.
			listener.selectionChanged(new SelectionChangedEvent(this, selection));
		}
	}

    @Override
    public void databaseAboutToClose() {
        // Drops the graph and closes the view, since its entities belong to the old database.
        setContent(null, null, null);
        getViewSite().getPage().hideView(this);
    }

    @Override
    public void currentDatabaseChanged(Database currentDb) {
        // Same handling as a close: the current graph is cleared and the view hidden.
        setContent(null, null, null);
        getViewSite().getPage().hideView(this);
    }
}
