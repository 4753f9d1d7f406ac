/*
 * Checks the rules the features rest on: kind filter strings, the kind tester once the database is
 * closed, the messages for a malformed database and a failed analysis, and how the metric table
 * prints missing and fractional values. Each test starts from the demo files that UiTest writes.
 */
package com.cyleto.understand.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyleto.understand.Entity;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.EntityKindTester;
import com.cyleto.understand.plugin.nativeutils.EclipseUtil;
import com.cyleto.understand.plugin.views.MetricTableView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.junit.Test;

/** The rules and error paths that the plug-in's features rest on. */
public class RulesTest extends UiTest {

	@Test
	public void kindFilter() {
		open(db, null);
		// Space-separated terms must all hold and ~ excludes a kind; mystery is a C Unknown Class,
		// which leaves point.
		assertEquals(List.of("point"), names(EclipseUtil.filteredEnts(current(), "c class ~unknown ~unresolved")));
		// A comma joins alternatives: printf is unresolved and mystery is unknown.
		assertEquals(List.of("printf", "mystery"), names(EclipseUtil.filteredEnts(current(), "unknown,unresolved")));
		EntityKindTester tester = new EntityKindTester();
		assertTrue(tester.test(entity("main"), "kind", null, "c function ~unresolved"));
		assertFalse(tester.test(entity("printf"), "kind", null, "c function ~unresolved"));
	}

	@Test
	public void testerOnClosedDatabase() {
		open(db, null);
		Entity main = entity("main");
		EntityKindTester tester = new EntityKindTester();
		assertTrue(tester.test(main, "hasgraphcontent", new Object[] {"Calls"}, null));
		assertFalse(tester.test(main, "hasgraphcontent", new Object[] {"Called_By"}, null));
		// After the close the tester answers false for the old entity instead of throwing, while
		// the entity itself throws IllegalStateException.
		Activator.getDefault().closeCurrentDatabase();
		assertFalse(tester.test(main, "hasgraph", new Object[] {"Calls"}, null));
		assertFalse(tester.test(main, "kind", null, "function"));
		try {
			main.name();
			fail("an entity of a closed database answered");
		} catch (IllegalStateException expected) {
			// as EntityKindTester and TextToEntityAdaptor expect
		}
	}

	@Test
	public void openBadDatabase() throws Exception {
		write("bad.udb", "language\tC++\nentity\t1\tC File\n");
		String bad = new File(DIR, "bad.udb").getPath();
		String message = messageBoxOf(() -> open(bad, null));
		assertEquals("The database " + bad + " could not be opened:\n" + bad + ":2: malformed record", message);
		assertNull(current());
	}

	@Test
	public void analyzeFailure() throws Exception {
		open(db, null);
		// Deleting a source the database lists makes analysis fail; the error names the file, and
		// the database stays open.
		new File(DIR, "proj/util.c").delete();
		String[] message = answerMessageBox();
		run(() -> execute(CMD + "analyze", null, "com.cyleto.understand.plugin.analyzeParam", "-all"));
		waitUntil("the error", () -> message[0] != null);
		assertTrue(message[0], message[0].startsWith("Analysis of the database " + db + " failed:\nCould not analyze " + db + ":\nError: "));
		assertTrue(message[0], message[0].contains("util.c"));
		assertEquals(db, current().name());
	}

	@Test
	public void metricMissing() throws Exception {
		// The appended CountLine of 0.5 gives point a row. main.c has no Cyclomatic record, so
		// that cell is empty, and 99 prints without a decimal part.
		write("demo.udb", DB.replace("@", DIR.getPath()) + "metric\t6\tCountLine\t0.5\n");
		open(db, null);
		Table table = table((MetricTableView) page.showView(MetricTableView.ID));
		int row = names(table).indexOf("main.c");
		assertEquals("99", table.getItem(row).getText(2));
		assertEquals("", table.getItem(row).getText(3));
		assertEquals("a fraction", "0.5", table.getItem(names(table).indexOf("point")).getText(2));
	}

	static List<String> names(Entity[] entities) {
		List<String> names = new ArrayList<String>();
		for (Entity e : entities) names.add(e.name());
		return names;
	}
}
