/*
 * Property tester whose hasUdb property is true only for a project with a non-empty database path
 * stored by ProjectPropertyPage.
 */
package com.cyleto.understand.plugin;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class UnderstandProjectTester extends PropertyTester{

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof IProject) {
			if (property.equals("hasUdb")) { //$NON-NLS-1$
				String filePath = null;
				try {
					filePath = ((IProject)receiver).getPersistentProperty(ProjectPropertyPage.UDB_FOR_PROJECT);
					return filePath != null && !filePath.isEmpty();
				} catch (CoreException e) {
					// A failed property read counts as having no database.
					return false;
				}
			}
		}
		return false;
	}
}
