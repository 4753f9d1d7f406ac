/*
 * Property page that lets the user pick a .udb file for a resource and stores its path as a
 * persistent property on that resource. createContents loads the stored path into a text field
 * next to a Browse button, and performOk writes the field back through setUdb.
 */
package com.cyleto.understand.plugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class ProjectPropertyPage  extends PropertyPage implements IWorkbenchPropertyPage {
	/**
	 * Key of the persistent property. UnderstandProjectTester reads the same key to decide whether
	 * a project has a database.
	 */
	public static QualifiedName UDB_FOR_PROJECT = new QualifiedName("Database", "Database"); //$NON-NLS-1$ //$NON-NLS-2$
	private Text textField;

	@Override
	protected Control createContents(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		// Three columns hold the label, the text field that takes the spare width, and the button.
		GridLayout layout = new GridLayout(3,false);
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		panel.setLayout(layout);

		Label label = new Label(panel, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText("Understand Project"); //$NON-NLS-1$
		textField = new Text(panel, SWT.BORDER);
		textField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textField.setText(getUdb());

		final Button button = new Button(panel, SWT.NONE);
		button.setText("Browse"); //$NON-NLS-1$
		button.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				final Shell shell = event.display.getActiveShell();
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				fd.setOverwrite(true);
				fd.setFilterExtensions(new String[] {"*.udb"}); //$NON-NLS-1$
				String selected = fd.open();
				// open() returns null when the dialog is cancelled
				if (selected != null) {
					textField.setText(selected);
				}
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		
		return panel;
	}

	@SuppressWarnings("nls")
	protected String getUdb() {
		// An unset property and a read failure both give an empty string; a failure also shows its
		// message on the page.
		IResource resource = getElement().getAdapter(IResource.class);
		String path;
		try {
			path = resource.getPersistentProperty(UDB_FOR_PROJECT);
			return ((path != null) ? path : "");
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
			return "";
		}
	}

	protected void setUdb(String udb) {
		// Get the adapted resource
		IResource resource = getElement().getAdapter(IResource.class);
		String path = udb;
		// An empty field clears the setting, since setting a persistent property to null removes
		// it.
		if (path.equals("")) {
			path = null;
		}
		// Store the database path on the resource
		setErrorMessage(null);
		try {
			resource.setPersistentProperty(UDB_FOR_PROJECT, path);
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
	}

	@Override
	public boolean performOk() {
		setUdb(textField.getText());
		// The page closes only if the write raised no error.
		return getErrorMessage() == null && super.performOk();
	}

}
