/*
 * Lets the user pick an entity category plus a size metric and a color metric in a modal dialog.
 * It asks the current database to render a treemap image for that choice and shows the image in an
 * image viewer view. The dialog fills both metric combos from the metrics available for the chosen
 * category and refreshes them whenever the category changes. It copies the chosen texts into
 * fields only when OK is pressed, and execute reads them through getters after open returns OK.
 * The command is enabled only while a database is open.
 */
package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.Understand;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.Messages;
import com.cyleto.understand.plugin.views.ImageViewer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler that opens a metric treemap; extends AbstractHandler, an IHandler base class.
 * @see org.eclipse.core.commands.IHandler
 * @see org.eclipse.core.commands.AbstractHandler
 */
public class OpenMetricTreemap extends AbstractHandler implements IHandler {

	/**
	 * The constructor.
	 */
	public OpenMetricTreemap() {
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
			// Cancelling or closing the dialog returns null before any database call, so no view
			// is opened.
			MetricTreemapDialog dialog = new MetricTreemapDialog(HandlerUtil.getActiveShell(event));
			if(dialog.open() != Window.OK)
				return null;
			
			// metrics_treemap returns the image bytes, which are wrapped in a stream for SWT's
			// Image constructor. The kinds argument passed here is the category label shown in the
			// combo, such as "Class".
			ByteArrayInputStream in = new ByteArrayInputStream(Activator.getDefault().getCurrentDatabase().metrics_treemap(dialog.getSizeMetric(), dialog.getColorMetric(), dialog.getEntKinds()));
			
			// The secondary id joins size metric, color metric and category, e.g. "A-B-File", so
			// each combination gets its own viewer and repeating one reuses it.
			ImageViewer imageViewer = (ImageViewer)page.showView("com.cyleto.understand.plugin.views.imageViewer",dialog.getSizeMetric() + "-" +dialog.getColorMetric() + "-" + dialog.getEntKinds(),IWorkbenchPage.VIEW_ACTIVATE);

			// The view title carries only the two metric names after the message prefix, not the
			// category.
			imageViewer.setImage(new Image(imageViewer.getDisplay(),in), Messages.OpenMetricTreemap_4 + dialog.getSizeMetric() + "-" + dialog.getColorMetric());
		} catch (PartInitException e) {
			// Wrapping PartInitException in ExecutionException hands the failure to the command
			// framework instead of handling it here.
			throw new ExecutionException(e.getMessage(), e);
		}
		
		return null;
	}
	
    /**
     * The dialog for selecting the entity kinds and the size and color metrics of the treemap.
     * 
     */
    public class MetricTreemapDialog extends Dialog{

    	/**
    	 * These combos exist only while the dialog is open, which is why okPressed copies their
    	 * selections into the string fields below before the dialog closes.
    	 */
    	private Combo sizeMetricCombo;
    	private Combo colorMetricCombo;
    	private Combo entKindsCombo;
    	
    	/**
    	 * These stay null until OK is pressed, so the getters return null after a cancel.
    	 */
    	private String sizeMet;
    	private String colorMet;
    	private String kinds;
    	
    	/**
    	 * Maps the category combo index (0 File, 1 Class, 2 Function) to metric names. For File it
    	 * filters the fixed file metric list. For Class and Function it builds a comma-separated
    	 * kind filter from the languages in the open database and asks Understand.metriclist for
    	 * the metrics of those kinds.
    	 */
    	private String[] getAvailableMetrics(int kinds)
    	{
    		// file metrics
    		if(kinds == 0)
    		{
    			String[] fMetrics = Understand.metriclist("file");
            	ArrayList<String> ret = new ArrayList<String>();
            	// These six names are dropped from the file metric list; every other name passes
            	// through in its original order.
            	ArrayList<String> excludedMetrics = new ArrayList<String>(Arrays.asList(new String[]{"Cyclomatic","CountPath","CyclomaticModified","CyclomaticStrict","Essential","MaxNesting"}));
            	
            	for(String met: fMetrics)
            	{
            		if(!excludedMetrics.contains(met))
            			ret.add(met);
            	}
            	
            	return ret.toArray(new String[0]);
    		}
    		// class metrics
    		else if(kinds == 1)
    		{
    			// Each filter is prefixed with a comma only when the string is already non-empty.
    			// For a database reporting Java then C++ this gives "java class ~unknown
    			// ~unresolved,java interface ~unknown ~unresolved,c class ~unknown ~unresolved".
    			String metkinds = "";

    			// The language list is read from the current database on each call, so the filter
    			// follows whatever database is open when the category changes.
    			for(String lang : Activator.getDefault().getCurrentDatabase().language())
    			{
    				// ada
    				if(lang.equals("Ada"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "ada package ~unknown ~unresolved"; 
    				}
    				
    				// c++
    				if(lang.equals("C++"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "c class ~unknown ~unresolved"; 
    				}
    				
    				// c#
    				if(lang.equals("C#"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "c# class ~unknown ~unresolved"; 
    					metkinds += (metkinds.isEmpty() ?"":",") + "c# interface ~unknown ~unresolved"; 
    				}
    				
    				// java
    				if(lang.equals("Java"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "java class ~unknown ~unresolved"; 
    					metkinds += (metkinds.isEmpty() ?"":",") + "java interface ~unknown ~unresolved"; 
    				}
    				
    				if(lang.equals("Web"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "php class ~unknown ~unresolved"; 
    					metkinds += (metkinds.isEmpty() ?"":",") + "php interface ~unknown ~unresolved"; 
    				}
    			}
    			return Understand.metriclist(metkinds);
    		}
    		else if(kinds == 2)
    		{
    			String metkinds = "";

    			// Here the tests form an else-if chain; since a language name equals at most one
    			// of them, each language adds just its own group of filters.
    			for(String lang : Activator.getDefault().getCurrentDatabase().language())
    			{
    				// ada
    				if(lang.equals("Ada"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "ada procedure ~unknown ~unresolved"; 
    					metkinds += (metkinds.isEmpty() ?"":",") + "ada function ~unknown ~unresolved"; 
    					metkinds += (metkinds.isEmpty() ?"":",") + "ada task ~unknown ~unresolved"; 
    				}
    				
    				// c++
    				else if(lang.equals("C++"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "c function ~unknown ~unresolved"; 
    				}
    				
    				// c#
    				else if(lang.equals("C#"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "c# method ~unknown ~unresolved"; 
    				}
    				
    				// fortran
    				else if(lang.equals("Fortran"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "fortran method ~unknown ~unresolved"; 
    					metkinds += (metkinds.isEmpty() ?"":",") + "fortran subroutine ~unknown ~unresolved"; 
    				}
    				
    				// java
    				else if(lang.equals("Java"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "java method ~unknown ~unresolved"; 
    				}
    				
    				// jovial
    				else if(lang.equals("Jovial"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "jovial subroutine ~unknown ~unresolved"; 
    				}
    				
    				// pascal
    				else if(lang.equals("Pascal"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "pascal method ~unknown ~unresolved"; 
    					metkinds += (metkinds.isEmpty() ?"":",") + "pascal routine ~unknown ~unresolved"; 
    				}
    				
    				// plm
    				else if(lang.equals("Plm"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "plm procedure ~unknown ~unresolved"; 
    				}
    				
    				// web
    				else if(lang.equals("Web"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "php function ~unknown ~unresolved"; 
    					metkinds += (metkinds.isEmpty() ?"":",") + "javascript function ~unknown ~unresolved"; 
    				}
    				
    				// vhdl
    				else if(lang.equals("Vhdl"))
    				{
    					metkinds += (metkinds.isEmpty() ?"":",") + "vhdl function ~unknown ~unresolved"; 
    					metkinds += (metkinds.isEmpty() ?"":",") + "vhdl procedure ~unknown ~unresolved"; 
    				}
    			}
    			return Understand.metriclist(metkinds);
    		}
    		
    		// Any index other than 0, 1 or 2, e.g. -1 for no selection, yields null.
    		return null;
    	}
    	
    	public MetricTreemapDialog(Shell parentShell) 
    	{
    		super(parentShell);
    		// Adds SWT.RESIZE to the default shell style so the dialog can be resized beyond its
    		// initial size.
    		setShellStyle(getShellStyle() | SWT.RESIZE);
    	}
    	
    	@Override
        protected Control createDialogArea(Composite parent) 
    	{
    		Composite dialogAreaComposite = (Composite) super.createDialogArea(parent);
    		
    		GridLayout layout = new GridLayout();
            layout.marginHeight = 10;
            layout.marginWidth = 10;
            // With two columns, each label sits left of its combo, since the grid is filled row by
            // row in creation order.
            layout.numColumns = 2;
            dialogAreaComposite.setLayout(layout);
            
            Label entKindslabel = new Label(dialogAreaComposite, SWT.NONE);
            GridData data = new GridData();
            entKindslabel.setLayoutData(data);
            entKindslabel.setText(Messages.OpenMetricTreemap_0);
            
            entKindsCombo = new Combo(dialogAreaComposite, SWT.READ_ONLY);
            data = new GridData(GridData.FILL_HORIZONTAL);
            entKindsCombo.setLayoutData(data);
            
            entKindsCombo.setItems(new String[]{"File","Class","Function"});
            // Choosing a category reloads both metric combos and selects their first entries,
            // discarding any earlier metric choice.
            entKindsCombo.addSelectionListener(new SelectionListener()
            {
				public void widgetDefaultSelected(SelectionEvent e) {}

				public void widgetSelected(SelectionEvent e) {
					// The combos named here are created after this listener is registered. That
					// works because the listener runs only on a later user selection, after
					// createDialogArea has finished.
					sizeMetricCombo.setItems(getAvailableMetrics(((Combo)e.widget).getSelectionIndex()));sizeMetricCombo.select(0);
					colorMetricCombo.setItems(getAvailableMetrics(((Combo)e.widget).getSelectionIndex()));colorMetricCombo.select(0);
				}
            });
            
            Label sizeMetriclabel = new Label(dialogAreaComposite, SWT.NONE);
            data = new GridData();
            sizeMetriclabel.setLayoutData(data);
            sizeMetriclabel.setText(Messages.OpenMetricTreemap_1);

            sizeMetricCombo = new Combo(dialogAreaComposite, SWT.READ_ONLY);
            data = new GridData(GridData.FILL_HORIZONTAL);
            sizeMetricCombo.setLayoutData(data);

            Label colorMetriclabel = new Label(dialogAreaComposite, SWT.NONE);
            data = new GridData();
            colorMetriclabel.setLayoutData(data);
            colorMetriclabel.setText(Messages.OpenMetricTreemap_2);
            
            colorMetricCombo = new Combo(dialogAreaComposite, SWT.READ_ONLY);
            data = new GridData(GridData.FILL_HORIZONTAL);
            colorMetricCombo.setLayoutData(data);
            
            // A programmatic select does not fire the selection listener, so the metric combos are
            // filled directly below for index 0, the File category.
            entKindsCombo.select(0);
            
            sizeMetricCombo.setItems(getAvailableMetrics(0));
            sizeMetricCombo.select(0);
            
            colorMetricCombo.setItems(getAvailableMetrics(0));
            colorMetricCombo.select(0);
            
            return dialogAreaComposite;
    	}
        
    	/**
    	 * Provides the text for the dialog title.
    	 */
    	@Override
        protected void configureShell(Shell shell) 
    	{
    		super.configureShell(shell);
    		shell.setText(Messages.OpenMetricTreemap_3);
    	}

    	/**
    	 * Defines how large the dialog will start out.
    	 */
    	@Override
        protected Point getInitialSize() 
    	{
    		// Fixed start size in pixels, width 300 by height 200; the user can enlarge it because
    		// the shell is resizable.
    		return new Point(300, 200);
    	}
    	
    	/**
    	 * Remember the chosen entity kinds and metrics.
    	 */
    	@Override
        protected void okPressed() 
    	{
    		// Reads each combo's selected item text while the widgets are still alive.
    		// super.okPressed then sets the OK return code and closes the dialog.
    		kinds = entKindsCombo.getItem(entKindsCombo.getSelectionIndex());
    		sizeMet = sizeMetricCombo.getItem(sizeMetricCombo.getSelectionIndex());
    		colorMet = colorMetricCombo.getItem(colorMetricCombo.getSelectionIndex());
    		super.okPressed();
    	}
    	
    	public String getEntKinds()
    	{
    		return kinds;
    	}
    	
    	public String getSizeMetric() 
    	{
    		return sizeMet;
    	}
	
    	public String getColorMetric() 
    	{
    		return colorMet;
    	}
    }
    
	@Override
    public boolean isEnabled()
	{
		// The command is enabled only while the activator reports a current database, which both
		// execute and getAvailableMetrics read.
		return Activator.getDefault().getCurrentDatabase() != null;
	}
}
