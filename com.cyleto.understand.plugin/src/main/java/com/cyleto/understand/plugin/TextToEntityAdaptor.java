/*
 * Adapter factory that turns a non-empty text selection in the active editor into an Entity of the
 * current Database. It looks the entity up by the selected text, the file path and the line, and
 * every failure or unsupported input gives null.
 */
package com.cyleto.understand.plugin;

import com.cyleto.understand.Entity;
import com.cyleto.understand.plugin.nativeutils.EclipseUtil;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class TextToEntityAdaptor implements IAdapterFactory{

	@Override
	public Object getAdapter(Object adaptable, Class adapterType) {
		if (adaptable instanceof ITextSelection && adapterType.equals(Entity.class)) {
			ITextSelection textSelection = (ITextSelection)adaptable;
			if (textSelection.getText() != null && !textSelection.getText().isEmpty()) {
				if (Activator.getDefault().getCurrentDatabase() != null) {
					try {
						// A missing window, page or editor throws NullPointerException in this
						// chain, and the catch below turns it into null.
						IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						IEditorPart activeEditor = activePage.getActiveEditor();
						IEditorInput input = activeEditor.getEditorInput();
						String filepath = null;
						if (input instanceof FileEditorInput) {
							// Workspace files give their local path directly, and files opened
							// from the file system are converted to a local File first. Other
							// inputs leave filepath null.
							filepath = ((FileEditorInput) input).getPath().toOSString();
						} else if (input instanceof FileStoreEditorInput) {
							IFileStore store = EFS.getLocalFileSystem().getStore(((FileStoreEditorInput) input).getURI());
							File file = store.toLocalFile(EFS.NONE, null );
							filepath = file.getAbsolutePath();
						}
						String selectedText = textSelection.getText();
						int selectedLine = textSelection.getStartLine() + 1;
						if (filepath != null) {
							return EclipseUtil.getEntity(Activator.getDefault().getCurrentDatabase(), selectedText, filepath, selectedLine, 0/*todo:compute a column offset for the text*/);
						} else {
							return null;
						}
					} catch (NullPointerException e) {
						return null;
					} catch (ClassCastException e) {
						return null;
					} catch (IllegalStateException e) {
						return null;
					} catch (CoreException e) {
						return null;
					}
				}
			} else {
				return null;
			}
		}
		return null;
	}

	@Override
	public Class[] getAdapterList() {
		return null;
	}
}
