/*
 * Command handler that builds a new Understand database for the selected Eclipse project. execute
 * checks the license, takes the project from the selection and opens BeforeCreateUdbDialog. That
 * dialog asks for a database name and directory and lists the project's source files as
 * checkboxes. On OK it writes the checked paths to a list file, records the new path in the
 * project's UDB_FOR_PROJECT property and closes the current database. It then runs "und create ...
 * analyze -all" in a background job. Back on the UI thread, a failed build restores the previous
 * property, and a successful one opens the database through OpenDatabase.OpenDB.
 */
package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.Messages;
import com.cyleto.understand.plugin.ProjectPropertyPage;
import com.cyleto.understand.plugin.nativeutils.EclipseUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * 
 * Database creation initiated by the user
 */
public class CreateUDB extends AbstractHandler implements IHandler {
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// A failed license test shows an error and stops before any selection is read.
		if (!EclipseUtil.licenseTest()) {
			MessageBox msgbox = new MessageBox(HandlerUtil.getActiveShell(event), SWT.ICON_ERROR);
			msgbox.setMessage(Messages.CreateUDB_0);
			msgbox.open();
			return null;
		}
		ISelection select = HandlerUtil.getCurrentSelection(event);
		IProject proj = null;
		if (select != null && select instanceof IStructuredSelection) {
			IStructuredSelection str = (IStructuredSelection) select;
			Iterator<?> iter = str.iterator();
			// The first element that is a project, or can be adapted to one, ends the search.
			while (iter.hasNext()) {
				Object element = iter.next();
				if (element instanceof IProject) {
					proj = (IProject) element;
					break;
				} else if (element instanceof IAdaptable) {
					proj = ((IAdaptable) element).getAdapter(IProject.class);
					break;
				}
			}
		}
		// With no project in the selection the command does nothing.
		if (proj != null) {
			// BeforeCreateUdbDialog displays options and starts udb build
			BeforeCreateUdbDialog dialog = new BeforeCreateUdbDialog(proj, HandlerUtil.getActiveShell(event));
			dialog.open();
		}
		return null;
	}

	/**
	 * Queries user for the database filename, directory, and which files to be
	 * added
	 */
	private class BeforeCreateUdbDialog extends TitleAreaDialog {
		/**
		 * The project the database is built for. Its path is stored in this project's property,
		 * and the project is also the viewer's input.
		 */
		private IProject mProject;
		private Text dbName;
		private Text directory;
		private CheckboxTableViewer viewer;

		public BeforeCreateUdbDialog(IProject p, Shell parent) {
			super(parent);
			mProject = p;
		}

		@Override
		public void create() {
			// The OK button exists only after super.create, so it is disabled here. It stays
			// disabled until a name is typed.
			super.create();
			setTitle(Messages.CreateUDB_1 + mProject.getName());
			setMessage(Messages.CreateUDB_2);
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			// Parent dialog for the database filename, directory, and which files
			// to be added
			Composite area = (Composite) super.createDialogArea(parent);

			Composite container = new Composite(area, SWT.NONE);
			// Three columns: a label with a text field spanning two columns, then a label, text
			// field and Browse button. The file table spans all three.
			GridLayout gl_container = new GridLayout(3, false);
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			container.setLayout(gl_container);

			Label nameLabel = new Label(container, SWT.NONE);
			nameLabel.setText(Messages.CreateUDB_3);
			GridData txtData = new GridData();
			txtData.grabExcessHorizontalSpace = true;
			txtData.horizontalAlignment = GridData.FILL;
			txtData.horizontalSpan = 2;
			dbName = new Text(container, SWT.BORDER);
			dbName.setLayoutData(txtData);
			dbName.addModifyListener(new ModifyListener() {
				// disable okay button until there is a db name
				public void modifyText(ModifyEvent e) {
					// OK is enabled exactly when the name field is not empty. The empty case also
					// shows a prompt message.
					getButton(IDialogConstants.OK_ID).setEnabled(!dbName.getText().isEmpty());
					if (dbName.getText().isEmpty())
						setMessage(Messages.CreateUDB_4);
					else
						setMessage("");
				}
			});
			Label directoryLabel = new Label(container, SWT.NONE);
			directoryLabel.setText(Messages.CreateUDB_5);
			GridData txtData2 = new GridData();
			txtData2.grabExcessHorizontalSpace = true;
			txtData2.horizontalAlignment = GridData.FILL;
			directory = new Text(container, SWT.BORDER);
			// The default directory is the absolute form of the JVM's current working directory.
			Path cwd = Paths.get("");
			directory.setText(cwd.toAbsolutePath().toString());
			directory.setLayoutData(txtData2);
			Button browseButton = new Button(container, SWT.NONE);
			browseButton.setText(Messages.CreateUDB_6);
			browseButton.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent event) {
					DirectoryDialog dialog = new DirectoryDialog(event.display.getActiveShell());
					String selected = dialog.open();
					// null when the dialog was cancelled
					if (selected != null)
						directory.setText(selected);

				}

				public void widgetDefaultSelected(SelectionEvent event) {
				}
			});
			Label addFiles = new Label(container, SWT.NONE);
			addFiles.setText(Messages.CreateUDB_7);
			GridData tableData = new GridData(GridData.FILL_BOTH);
			tableData.horizontalSpan = 3;
			Table t = new Table(container, SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL);
			viewer = new CheckboxTableViewer(t);
			viewer.getControl().setLayoutData(tableData);
			viewer.setContentProvider(new ViewContentProvider());
			viewer.setLabelProvider(new ViewLabelProvider());
			// Setting the project as input makes ViewContentProvider.inputChanged walk the
			// project. Every listed file then starts checked.
			viewer.setInput(mProject);
			viewer.setAllChecked(true);
			return area;
		}

		protected boolean isResizable() {
			return true;
		}

		@Override
		protected void okPressed() {
			// after okay is pressed, run the following commands:
			// Determine a list of files to add from the checked table entries
			// Write the list of files to a text file (from Table Selections)
			// Run the command line: und create -db dbName -languages all add projectFilesTXT analyze -all
			// at the end, if there is an error, report it and restore the previous project database
			final File dbFile = new File(directory.getText(), dbName.getText()
					+ (dbName.getText().endsWith(".udb") ? "" : ".udb"));
			// The file name gets ".udb" unless it already ends with it, so "proj" becomes
			// "proj.udb" and "proj.udb" stays the same. If the file exists and the user answers
			// anything but Yes, the dialog stays open, because of the return before
			// super.okPressed.
			if (dbFile.exists()) {
				MessageBox msgbox = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				msgbox.setMessage(Messages.CreateUDB_8);
				if (msgbox.open() != SWT.YES)
					return;
			}
			final String dbname = dbFile.getAbsolutePath();
			// The checked elements are the OS path strings supplied by ViewContentProvider.
			Object[] fileArray = viewer.getCheckedElements();
			String prevValue = "";
			try {
				// The old property value is kept so a failed build can restore it. The new path is
				// stored before the build starts. If a CoreException is thrown, prevValue stays ""
				// and the code continues.
				prevValue = mProject.getPersistentProperty(ProjectPropertyPage.UDB_FOR_PROJECT);
				mProject.setPersistentProperty(ProjectPropertyPage.UDB_FOR_PROJECT, dbname);
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
			final String previousProj = prevValue;
			// The current database is closed before und starts writing.
			Activator.getDefault().closeCurrentDatabase();
			// The list file uses the raw name text, not the ".udb" form. For example, "proj" gives
			// "projprojectList.txt" and "proj.udb" gives "proj.udbprojectList.txt".
			File projectListFile = new File(directory.getText(), dbName.getText() + "projectList.txt");

			// The list file's absolute path, with an "@" in front, is the argument given to und's
			// add step.
			String projectFilesTXT = "@" + projectListFile.getAbsolutePath();

			try {
				// Any old list file is deleted and a fresh one created. Each checked path is then
				// written on its own line, ended by CRLF.
				Files.deleteIfExists(FileSystems.getDefault().getPath(projectListFile.getAbsolutePath()));

				if (!projectListFile.exists()) {
					projectListFile.createNewFile();
				}
				try (BufferedWriter outFile = new BufferedWriter(new FileWriter(projectListFile))) {
					for (Object s : fileArray) {
						// The cast holds because the content provider only supplies String paths.
						outFile.append((String) s).write("\r\n");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// und then fails on the missing list: the error is shown and the previous database kept
				projectListFile.delete();
			}

			Job job = new Job(Messages.CreateUDB_9) {
				protected IStatus run(IProgressMonitor monitor) {
					monitor.beginTask(Messages.CreateUDB_10, IProgressMonitor.UNKNOWN);

					Process p;
					ArrayList<String> command = new ArrayList<String>();
					command.add("und");
					command.add("create");
					command.add("-db");
					command.add(dbname);
					command.add("-languages");
					command.add("all");
					command.add("add");
					command.add(projectFilesTXT);
					command.add("analyze");
					command.add("-all");							
					int exitcode;
					// A one-element array, so the loop can append to it while the Runnable below
					// captures it as a final variable.
					final String[] messages = new String[] { "" };
					String line;
					// The timestamp is taken before the build, or 0 when there is no file yet. It
					// is compared afterwards to tell whether und wrote the database.
					long lastModified = dbFile.exists() ? dbFile.lastModified() : 0;
					try {
						ProcessBuilder pb = new ProcessBuilder(command);
						// Standard error is merged into standard output, so the one reader below
						// sees both and drains the pipe until the process ends.
						pb.redirectErrorStream(true);
						p = pb.start();
						BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
						while ((line = input.readLine()) != null) {
							// The test groups as (Files and (not ": 0" or nothing collected yet))
							// or Analyze or Error:. So a "Files ...: 0" line is kept only when it
							// is the first line collected. Kept lines are tab-indented and
							// newline-ended.
							if (line.startsWith("Files") && (!line.endsWith(": 0") || messages[0].isEmpty())
									|| line.startsWith("Analyze") || line.startsWith("Error:")) {
								messages[0] += "\t" + line + "\n";
							}
						}				
						exitcode = p.waitFor();
					} catch (InterruptedException | IOException e) {
						// A launch failure or an interruption counts as exit code 1.
						exitcode = 1;
					} 					
					final int finalExitCode = exitcode;
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							// This is the failure branch: a nonzero exit with no database file, or
							// with its timestamp unchanged. It shows the collected output and
							// restores the previous property. A nonzero exit that did rewrite the
							// file goes to the else branch, which shows the error icon and returns
							// without opening.
							if (finalExitCode != 0 && (!dbFile.exists() || dbFile.lastModified() == lastModified)) {
								MessageBox msgbox2 = new MessageBox(PlatformUI.getWorkbench().
										getActiveWorkbenchWindow().getShell(), finalExitCode == 0 ? SWT.ICON_INFORMATION : SWT.ICON_ERROR);
								msgbox2.setMessage(Messages.CreateUDB_11 + messages[0]);
								msgbox2.open();
								try {
									mProject.setPersistentProperty(ProjectPropertyPage.UDB_FOR_PROJECT, previousProj);
								} catch (CoreException e) {
									e.printStackTrace();
								}
							} else {
								MessageBox msgbox2 = new MessageBox(PlatformUI.getWorkbench().
										getActiveWorkbenchWindow().getShell(), finalExitCode == 0 ? SWT.ICON_INFORMATION : SWT.ICON_ERROR);
								msgbox2.setMessage(Messages.CreateUDB_12 + Messages.CreateUDB_13 + messages[0]);
								msgbox2.open();
								if (finalExitCode != 0)
									return;
								IWorkbenchPartSite site = null;
								// Any null along this chain leaves site null. OpenDB then opens
								// the database but sets no status-line message.
								try {
									site = PlatformUI.getWorkbench().
											getActiveWorkbenchWindow().getActivePage().getActivePart().getSite();
								} catch (NullPointerException ex) {}
								OpenDatabase.OpenDB(dbname, PlatformUI.getWorkbench().
										getActiveWorkbenchWindow().getShell(), site);
							}
						}
					});
					monitor.done();
					return Status.OK_STATUS;
				}
			};

			// The job is only scheduled, so the dialog closes right away while the build runs in
			// the background.
			job.schedule();
			super.okPressed();
		}

		/**
		 * This class provides the content for the table
		 * The file list is generated here
		 */
		private class ViewContentProvider implements IStructuredContentProvider {
			/**
			 * Rebuilt from scratch each time a project is set as input. Holds absolute OS paths in
			 * traversal order.
			 */
			ArrayList<String> files;

			// extensions of the project files offered for the database
			private final List<String> fileExtensions = Arrays.asList(
					"c", "h", "txt", "a", "ada", "adb", "ads", "bas", "bat", "cbl", ".c", "cgi", "cob", 
					"cpl", "cpp", "cpy", "cs", "css", "cxx", "dfm", "dpr", "f", "fo3", "f77", "f90", 
					"f95", "for", "ftn", "gpr", "h", "hh", "hpp", "htm", "html", "hxx", "inl", "java",
					"jov", "js", "m", "mm", "pas", "php", "pl", "plm", "pm", "py", "s", "sp", "sql", 
					"tcl", "txt", "v", "vh", "vhd", "vhdl", "xml");

			public void dispose() {
			}

			/**
			 * Only an IProject input fills the list. Other inputs leave the previous list in
			 * place.
			 */
			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
				if (newInput != null && newInput instanceof IProject) {
					files = new ArrayList<String>();
					recurseAddPaths((IContainer) newInput);
				}
			}

			public Object[] getElements(Object parent) {
				return files.toArray();
			}

			// Recursively collects the paths of files with a listed extension
			private void recurseAddPaths(IContainer container) {
				// A file is listed when its extension, without the dot and compared
				// case-sensitively, is in fileExtensions. Files with no extension give null and
				// are not listed. Every other container is searched recursively. A CoreException
				// skips the rest of that container's members.
				try {
					for (IResource rs : container.members()) {
						if (rs.getType() == IResource.FILE && fileExtensions.contains(rs.getFileExtension())) {
							files.add(((IFile) rs).getLocation().toOSString());
						} else if (rs instanceof IContainer) {
							recurseAddPaths((IContainer) rs);
						}
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}

		private class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
			// no images are shown in the table
			public Image getColumnImage(Object obj, int index) {
				return null;
			}

			// display text in the table
			public String getColumnText(Object obj, int index) {
				// The column text is the element itself, which is the file's full OS path.
				return (String) obj;
			}

		}

	}

}
