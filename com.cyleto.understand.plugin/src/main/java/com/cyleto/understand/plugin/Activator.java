/*
 * Plug-in activator that keeps the shared instance, the currently open Database and the listeners
 * told when that database changes or is about to close. Other code reaches it through the static
 * getDefault. To show a definition, jumpToDefinition takes an entity's first definein reference
 * and hands its file, line and the entity name to openEditor. openEditor opens the file and
 * selects that name on the line, or else the whole line. entFromSelection turns a structured or
 * text selection into an Entity, and stop closes any open database before the shared instance is
 * cleared.
 */
package com.cyleto.understand.plugin;

import com.cyleto.understand.Database;
import com.cyleto.understand.Entity;
import com.cyleto.understand.Reference;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.cyleto.understand.plugin"; //$NON-NLS-1$
	
	// The shared instance
	private static Activator plugin;
	
	public void addDatabaseListener(IUnderstandDatabaseListener listener) {
		dbListeners.add(listener);
	}
	
	public void removeDatabaseListener(IUnderstandDatabaseListener listener) {
		dbListeners.remove(listener);
	}
	
	public Database getCurrentDatabase() {
		return currentDb;
	}
	
	/**
	 * Swaps the reference, then notifies every registered listener with the new value, which may
	 * be null. The previous database is not closed here; closing happens only in
	 * closeCurrentDatabase.
	 */
	public void setCurrentDatabase(Database currentDb) {
		this.currentDb = currentDb;
		for (IUnderstandDatabaseListener listener : dbListeners) {
			listener.currentDatabaseChanged(this.currentDb);
		}
	}
	
	/**
	 * Does nothing when no database is open. Listeners hear databaseAboutToClose before close()
	 * runs, so they can still read from the database, and the field is nulled afterward; no
	 * currentDatabaseChanged call follows.
	 */
	public void closeCurrentDatabase() {
		if (currentDb != null) {
			for (IUnderstandDatabaseListener listener : dbListeners) {
				listener.databaseAboutToClose();
			}
			currentDb.close();
			currentDb = null;
		}
	}
	
	/**
	 * Shows filePath in an editor and selects hlString on the 1-based line. The whole line is
	 * selected instead when the string is empty, is not found, or is found only further down.
	 * Workspace files open with their registered default editor, and other existing local files
	 * open through the file-store route. A path that is neither opens nothing.
	 */
	public void openEditor(String filePath, int line, int column, String hlString) {
		final Path path = new Path(filePath);
		// Null when the location lies outside every workspace project, which sends control to the
		// external-file branch.
		IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
		if (ifile != null) {	//this is a file that's a part of the active workspace
			IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(ifile.getName());

			UIJob job = new UIJob("OpenEditorForEntity") { //$NON-NLS-1$
				public IStatus runInUIThread(IProgressMonitor monitor) {
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					if (window != null) {
						IWorkbenchPage page = window.getActivePage();
						if (page != null) {
							try {
								IEditorPart ep = (desc == null) ? IDE.openEditor(page, ifile) : page.openEditor(new FileEditorInput(ifile), desc.getId());
								if (ep instanceof ITextEditor) {
									ITextEditor te = (ITextEditor)ep;
									IDocument doc = te.getDocumentProvider().getDocument(te.getEditorInput());
									FindReplaceDocumentAdapter frf = new FindReplaceDocumentAdapter(doc);
									if (doc != null) {
										IRegion linereg = null;
										try {
											linereg = doc.getLineInformation(line - 1);
											if (hlString != null && !hlString.isEmpty()) {
												// Searches forward from the start of the line,
												// case-sensitive, whole word and not as a regular
												// expression, so the first match may lie on a later
												// line.
												linereg = frf.find(linereg.getOffset(), hlString, true, true, true, false);
											}
											if (linereg != null && doc.getLineOfOffset(linereg.getOffset()) != (line - 1)) {
												linereg = doc.getLineInformation(line - 1);
											} else if (linereg == null) {
												linereg = doc.getLineInformation(line - 1);
											}
										} catch (BadLocationException e) {}
										if (linereg != null) {
											te.selectAndReveal(linereg.getOffset(), linereg.getLength());
										}
									}
								}
							} catch (PartInitException e) {
								getLog().log(e.getStatus());
							}
						}
					}
					return null;
				}
			};
			// runInUIThread is called directly, so the body runs at once on the calling thread
			// rather than being scheduled by the job manager.
			job.runInUIThread(null);
		} else {
			final File external = new File(filePath);
			if (external.exists() && external.isFile()) {
				UIJob job = new UIJob("OpenEditorForEntity") { //$NON-NLS-1$
					public IStatus runInUIThread(IProgressMonitor monitor) {
						IFileStore store = EFS.getLocalFileSystem().getStore(external.toURI());
						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						if (window != null) {
							IWorkbenchPage page = window.getActivePage();
							if (page != null) {
								try {
									IEditorPart ep = IDE.openEditorOnFileStore(page, store);
									if (ep instanceof ITextEditor) {
										ITextEditor te = (ITextEditor)ep;
										IDocument doc = te.getDocumentProvider().getDocument(te.getEditorInput());
										FindReplaceDocumentAdapter frf = new FindReplaceDocumentAdapter(doc);
										if (doc != null) {
											IRegion linereg = null;
											try {
												linereg = doc.getLineInformation(line - 1);
												linereg = frf.find(linereg.getOffset(), hlString, true, true, true, false);
												if (linereg != null && doc.getLineOfOffset(linereg.getOffset()) != (line - 1)) {
													linereg = doc.getLineInformation(line - 1);
												} else if (linereg == null) {
													linereg = doc.getLineInformation(line - 1);
												}
											} catch (BadLocationException e) {
											}
											if (linereg != null) {
												te.selectAndReveal(linereg.getOffset(), linereg.getLength());
											}
										}
									}
								} catch (PartInitException e) {
									getLog().log(e.getStatus());
								}
							}
						}
						return null;
					}
				};
				job.runInUIThread(null);
			}
		}
	}
	
	public void jumpToDefinition(Entity entity) {
		// Only the first definein reference is used, and an entity with none opens nothing. The
		// entity's name is passed as the text to highlight, so the selection lands on the name
		// within the definition line.
		Reference[] refs = entity.refs(null, "definein", true); //$NON-NLS-1$
		if (refs.length == 0) {
			return;
		}
		Reference refchosen = refs[0];
		this.openEditor(refchosen.file().longname(false), refchosen.line(), refchosen.column(), entity.name());
	}
	
	/**
	 * For a structured selection, returns the first element, in selection order, that is an Entity
	 * or adapts to one. A text selection is resolved through TextToEntityAdaptor, and anything
	 * else, including null, yields null.
	 */
	public Entity entFromSelection(ISelection selection) {
		if (selection != null && selection instanceof IStructuredSelection) {
			Entity selectedEntity = null;
			for (Object o : ((IStructuredSelection) selection)) {
				if (o instanceof Entity) {
					selectedEntity = (Entity) o;
				} else if (o instanceof IAdaptable) {
					selectedEntity = ((IAdaptable) o).getAdapter(Entity.class);
				}
				if (selectedEntity != null) {
					return selectedEntity;
				}
			}
		} else if (selection instanceof ITextSelection){
			return (Entity) new TextToEntityAdaptor().getAdapter(selection, Entity.class);
		}
		return null;
	}
	
	/**
	 * Null whenever no database is open; set by setCurrentDatabase and cleared by
	 * closeCurrentDatabase.
	 */
	private Database currentDb = null;
	/**
	 * Copy-on-write, so each notification loop iterates a snapshot. A listener may add or remove
	 * listeners from inside a callback without a ConcurrentModificationException.
	 */
	private List<IUnderstandDatabaseListener> dbListeners = new CopyOnWriteArrayList<IUnderstandDatabaseListener>();
		
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Closing first, while the instance is still published, lets listeners run their close
		// callbacks before getDefault starts returning null.
		this.closeCurrentDatabase();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
