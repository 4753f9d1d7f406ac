/*
 * Property tester for Entity receivers. kind checks the entity's kind against the expected string,
 * while hasgraph and hasgraphcontent look up args[0] in the entity's graph list.
 */
package com.cyleto.understand.plugin;

import com.cyleto.understand.Entity;
import com.cyleto.understand.plugin.nativeutils.EclipseUtil;

import java.util.Map;

import org.eclipse.core.expressions.PropertyTester;

public class EntityKindTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		boolean result = false;
		if (receiver instanceof Entity) {
			try {
				if (property.equals("kind") && expectedValue instanceof String) { //$NON-NLS-1$
					result = ((Entity)receiver).kind().check((String)expectedValue);
				} else if (property.equals("hasgraph")) { //$NON-NLS-1$
					result = EclipseUtil.graphList((Entity)receiver).containsKey(args[0]);
				} else if (property.equals("hasgraphcontent")) { //$NON-NLS-1$
					// Underscores become spaces, so A_B looks up A B; hasgraph uses args[0]
					// unchanged.
					String graphName = ((String)args[0]).replaceAll("_", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$
					Map<String, Boolean> entries = EclipseUtil.graphList((Entity)receiver);
					// containsKey is checked first, so a missing name gives false instead of
					// unboxing null.
					result = entries.containsKey(graphName) && entries.get(graphName);
				}
			} catch (IllegalStateException e) {
				result = false;
			}
		}
		return result;
	}
}
