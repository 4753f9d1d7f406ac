/*
 * Drives each user-facing feature of the plug-in inside the running workbench. Commands go through
 * UiTest.execute with a selection and parameters, and views are shown on the page. Private widgets
 * are reached by reflection with get and then sent hand-built SWT events, as a user's clicks would
 * send them. Most tests first open the demo database that UiTest's @Before writes, and UiTest's
 * @After closes it along with editors and plug-in views. Work the plug-in does later on the event
 * loop is awaited with waitUntil before asserting, and expected rows, lines and columns follow
 * from the records in UiTest.DB and the demo sources.
 */
package com.cyleto.understand.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyleto.understand.Database;
import com.cyleto.understand.Entity;
import com.cyleto.understand.Reference;
import com.cyleto.understand.Understand;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.ProjectPropertyPage;
import com.cyleto.understand.plugin.UnderstandProjectTester;
import com.cyleto.understand.plugin.views.EntityFilterView;
import com.cyleto.understand.plugin.views.GraphView;
import com.cyleto.understand.plugin.views.ImageViewer;
import com.cyleto.understand.plugin.views.InfoBrowserView;
import com.cyleto.understand.plugin.views.MetricTableView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Polyline;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/** One test for each thing a user does with the plug-in, through the plug-in as the workbench loads it. */
public class FeaturesTest extends UiTest {
	@Test
	public void start() {
		// isHandled answers true only while a handler is active for the command, so each of these
		// ids must have its handler in place as soon as the workbench is up.
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		for (String id : new String[] {"openDatabase", "openAssociatedDatabase", "closeDatabase", "createUDB", "analyze",
				"editDefinition", "viewInfo", "openEntityFilter", "openEntityGraph.Calls", "openEntityGraph.Called_By",
				"openMetricTableView", "openMetricTreemap"}) {
			assertTrue(id, commands.getCommand(CMD + id).isHandled());
		}
		// The view registry's find returns null for an id no view was contributed under.
		for (String id : new String[] {EntityFilterView.ID, InfoBrowserView.ID, GraphView.ID, ImageViewer.ID, MetricTableView.ID}) {
			assertNotNull(id, PlatformUI.getWorkbench().getViewRegistry().find(id));
		}
	}

	@Test
	public void openDatabase() throws Exception {
		EntityFilterView view = (EntityFilterView) page.showView(EntityFilterView.ID);
		assertEquals(db, open(db, view).name());
		// The status line message is looked for as a CLabel anywhere under the workbench shell,
		// matched on its exact text.
		assertNotNull("status line", find(shell(), CLabel.class, "Database " + db + " opened"));
		// The view fills its table after open returns, so the row count is polled through the
		// event loop rather than read once.
		waitUntil("the entity filter filled", () -> table(view).getItemCount() == 2);
	}

	@Test
	public void recentDatabases() throws Exception {
		String other = otherDatabase();
		open(db, null);
		// The submenu lists paths newest first: with only db opened it is at index 0, and once
		// other is opened db moves down to index 1.
		assertEquals(db, recentDatabasesMenu().getItem(0).getText());
		open(other, null);
		Menu menu = recentDatabasesMenu();
		assertEquals(other, menu.getItem(0).getText());
		assertEquals(db, menu.getItem(1).getText());
		menu.getItem(1).notifyListeners(SWT.Selection, new Event());
		assertEquals(db, current().name());
	}

	/** The Recent Databases submenu of the workbench's Understand menu, shown as a user opens it. */
	Menu recentDatabasesMenu() {
		return submenu(submenu(shell().getMenuBar(), "Understand"), "Recent Databases");
	}

	static Menu submenu(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(text)) {
				// Menus built by show listeners have no items until SWT.Show arrives, so the event
				// is sent before the caller reads the items, as opening the menu would.
				item.getMenu().notifyListeners(SWT.Show, new Event());
				return item.getMenu();
			}
		}
		throw new AssertionError("no menu " + text);
	}

	@Test
	public void closeDatabase() throws Exception {
		EntityFilterView view = (EntityFilterView) page.showView(EntityFilterView.ID);
		open(db, view);
		// Waiting for rows first makes the later wait for an empty table prove that the close
		// cleared it, not that it was never filled.
		waitUntil("entities", () -> table(view).getItemCount() > 0);
		execute(CMD + "closeDatabase", null);
		// The command leaves no current database by the time execute returns, while the view's
		// table empties later on the event loop.
		assertNull(current());
		waitUntil("an empty table", () -> table(view).getItemCount() == 0);
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		for (String id : new String[] {"closeDatabase", "analyze", "openMetricTreemap"}) {
			assertFalse(id, commands.getCommand(CMD + id).isEnabled());
		}
	}

	@Test
	public void projectDatabase() throws Exception {
		ProjectPropertyPage page = new ProjectPropertyPage();
		page.setElement(project);
		// The page needs a parent composite, so it is built in a throwaway child shell of the
		// workbench window that is disposed after use.
		Shell shell = new Shell(shell());
		page.createControl(shell);
		// With null text, find takes the first Text in the page, which the test relies on being
		// the database path field.
		find(shell, Text.class, null).setText(db);
		page.performOk();
		shell.dispose();
		assertEquals(db, project.getPersistentProperty(ProjectPropertyPage.UDB_FOR_PROJECT));
		ProjectPropertyPage again = new ProjectPropertyPage();
		again.setElement(project);
		shell = new Shell(shell());
		again.createControl(shell);
		assertNotNull(find(shell, Text.class, db));
		shell.dispose();
	}

	@Test
	public void openAssociatedDatabase() throws Exception {
		// The property lives on the workspace project, which @After does not reset, so it is
		// cleared first in case another test stored a path.
		project.setPersistentProperty(ProjectPropertyPage.UDB_FOR_PROJECT, null);
		assertFalse(new UnderstandProjectTester().test(project, "hasUdb", null, null));
		project.setPersistentProperty(ProjectPropertyPage.UDB_FOR_PROJECT, db);
		assertTrue(new UnderstandProjectTester().test(project, "hasUdb", null, null));
		page.showView(EntityFilterView.ID);
		execute(CMD + "openAssociatedDatabase", project);
		assertEquals(db, current().name());
	}

	@Test
	public void createDatabase() throws Exception {
		// Without a licence the command shows a message box instead of its dialog. messageBoxOf
		// records and closes that box, and run turns execute's checked exception into an
		// AssertionError so it fits a Runnable.
		String refusal = messageBoxOf(() -> run(() -> execute(CMD + "createUDB", project)));
		assertEquals("Creating a database needs a valid Understand licence.", refusal);
		assertNull(current());
		// behind the licence check: the dialog the check guards
		Class<?> dialogClass = Class.forName("com.cyleto.understand.plugin.commands.CreateUDB$BeforeCreateUdbDialog");
		Constructor<?> constructor = dialogClass.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		Object dialog = constructor.newInstance(new com.cyleto.understand.plugin.commands.CreateUDB(), project, shell());
		// The result box appears only after OK starts the creation, so the watch for it is armed
		// before the dialog opens.
		String[] result = answerMessageBox();
		// open blocks in the dialog's own event loop, so the filling-in runs from inDialog's timer
		// once the dialog shell is active.
		inDialog(shell -> {
			Table files = find(shell, Table.class, null);
			// The project's location is DIR/proj, where writeDemo writes only util.c, so that file
			// heads the list.
			assertEquals(new File(DIR, "proj/util.c").getPath(), files.getItem(0).getText());
			// The first empty Text takes the database name; with DIR as directory this yields
			// DIR/created.udb.
			find(shell, Text.class, "").setText("created");
			((Text) get(dialog, "directory")).setText(DIR.getPath());
			find(shell, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
		}, () -> ((org.eclipse.jface.window.Window) dialog).open());
		waitUntil("the result box", () -> result[0] != null);
		assertTrue(result[0], result[0].contains("Files added: 1"));
		String created = new File(DIR, "created.udb").getPath();
		// Creating also associates the new database with the project and makes it current.
		assertEquals(created, project.getPersistentProperty(ProjectPropertyPage.UDB_FOR_PROJECT));
		assertEquals(created, current().name());
		// CountLine 4 is util.c's real line count: UTIL_C has four newline-ended lines.
		assertEquals(4, entity("util.c").metric("CountLine"));
	}

	@Test
	public void analyze() throws Exception {
		// Analysis replaces the open Database object, so the old one is kept to tell the reopened
		// one apart.
		Database before = open(db, null);
		execute(CMD + "analyze", null, "com.cyleto.understand.plugin.analyzeParam", "-all");
		// Waiting for a different non-null object skips both the moment with no database open and
		// the old object still being current.
		waitUntil("the database reopened", () -> current() != null && current() != before);
		assertEquals(db, current().name());
		// DB records CountLine 99 for main.c, so 8, the line count of MAIN_C, shows that the
		// analysis rewrote the metrics from the source.
		assertEquals(8, entity("main.c").metric("CountLine"));
	}

	@Test
	public void entityFilter() throws Exception {
		EntityFilterView view = (EntityFilterView) page.showView(EntityFilterView.ID);
		open(db, view);
		// select changes the private kind combo without sending any event, so Selection is sent to
		// run the view's listener.
		Combo kinds = (Combo) get(view, "kindCombo");
		kinds.select(kinds.indexOf("C Function"));
		kinds.notifyListeners(SWT.Selection, new Event());
		// C Function here also yields printf, a C Unresolved Function in DB, while the class and
		// object entities drop out.
		waitUntil("functions", () -> names(table(view)).equals(List.of("main", "add", "printf")));
		find(kinds.getParent(), Text.class, "").setText("ma");
		waitUntil("main alone", () -> names(table(view)).equals(List.of("main")));
		table(view).setSelection(0);
		table(view).notifyListeners(SWT.DefaultSelection, new Event());
		assertEditor("main.c", 3, "main");
	}

	@Test
	public void infoBrowser() throws Exception {
		open(db, null);
		execute(CMD + "viewInfo", entity("add"));
		InfoBrowserView view = (InfoBrowserView) page.findView(InfoBrowserView.ID);
		TreeViewer viewer = (TreeViewer) get(view, "viewer");
		TreeItem root = viewer.getTree().getItem(0);
		assertEquals("add", root.getText());
		List<String> lines = new ArrayList<String>();
		for (TreeItem item : root.getItems()) lines.add(item.getText());
		// The children are the kind, the place from add's Definein record, the metrics node and a
		// node for each reference kind add has.
		assertEquals(List.of("Kind: C Function", "Defined in util.c, line 1", "Metrics", "Definein", "Callby"), lines);
		// Item bounds mean something only once the tree is laid out and the row is scrolled into
		// view, hence shown, showItem and a short settle.
		shown(viewer.getTree());
		viewer.expandAll();
		TreeItem callby = root.getItem(4).getItem(0);
		assertEquals("main   main.c, line 5", callby.getText());
		viewer.getTree().showItem(callby);
		settle(300);
		Rectangle caller = callby.getBounds();
		Event click = new Event();
		click.x = caller.x + caller.width - 5;
		click.y = caller.y + caller.height / 2;
		viewer.getTree().notifyListeners(SWT.MouseDown, click);
		assertEditor("main.c", 5, "add");
		// Reopening the same path must bring back the entity the browser showed before.
		String reopened = current().name();
		open(reopened, null);
		waitUntil("the entity restored", () -> viewer.getTree().getItemCount() == 1 && viewer.getTree().getItem(0).getText().equals("add"));
	}

	@Test
	public void graph() throws Exception {
		open(db, null);
		execute(CMD + "openEntityGraph.Calls", entity("main"), "com.cyleto.understand.plugin.graphName", "Calls");
		// getView(false) returns the part only if it already exists, so the command itself must
		// have opened the view under this secondary id.
		GraphView view = (GraphView) page.findViewReference(GraphView.ID, "Calls-3").getView(false);
		FigureCanvas canvas = shown((FigureCanvas) get(view, "canvas"));
		// main calls add and printf in DB, so the content figure's direct children are three
		// labels and two call lines.
		assertEquals(List.of("main", "add", "printf"), labels(canvas.getContents()));
		assertEquals(2, count(canvas.getContents(), Polyline.class));
		Rectangle mainBox = box(canvas, "main"), addBox = box(canvas, "add");
		// The default layout places the callee to the right of the caller.
		assertTrue("horizontal", addBox.x > mainBox.x + mainBox.width);

		// The popup and its Layout submenu each get a Show event before their items are read, as
		// opening them would send.
		Menu popup = (Menu) get(view, "popup");
		popup.notifyListeners(SWT.Show, new Event());
		Menu layouts = popup.getItem(0).getMenu();
		assertEquals("Layout", popup.getItem(0).getText());
		layouts.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : layouts.getItems()) {
			if (item.getText().equals("Vertical")) item.notifyListeners(SWT.Selection, new Event());
		}
		// box validates the figure again, so these bounds reflect the vertical layout.
		mainBox = box(canvas, "main");
		addBox = box(canvas, "add");
		assertTrue("vertical", addBox.y > mainBox.y + mainBox.height);

		canvas.notifyListeners(SWT.MouseDown, mouse(addBox));
		assertEquals(entity("add"), ((IStructuredSelection) view.getSelection()).getFirstElement());
		canvas.notifyListeners(SWT.MouseDoubleClick, mouse(addBox));
		assertEditor("util.c", 1, "add");
		for (Object child : canvas.getContents().getChildren()) {
			if (child instanceof Polyline call) {
				org.eclipse.draw2d.geometry.Point middle = call.getPoints().getMidpoint();
				canvas.notifyListeners(SWT.MouseDown, mouse(new Rectangle(middle.x, middle.y, 0, 0)));
				break;
			}
		}
		assertEditor("main.c", 5, "    int total = add(1, 2);");
	}

	@Test
	public void metricTable() throws Exception {
		open(db, null);
		MetricTableView view = (MetricTableView) page.showView(MetricTableView.ID);
		Table table = table(view);
		List<String> columns = new ArrayList<String>();
		for (TableColumn column : table.getColumns()) columns.add(column.getText());
		assertEquals(List.of("Name", "Kind", "CountLine", "Cyclomatic"), columns);
		// A header click sorts by CountLine ascending: the values 4, 4, 6 and 99 give util.c, add,
		// main and main.c.
		table.getColumn(2).notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("util.c", "add", "main", "main.c"), names(table));
		// A second click on the same column reverses the order, putting main.c, with 99, first.
		table.getColumn(2).notifyListeners(SWT.Selection, new Event());
		assertEquals("main.c", table.getItem(0).getText(0));
		Event header = new Event();
		// MenuDetect carries display coordinates, so a point 5 pixels in from the left and 2 below
		// the top of the client area is converted before the event is sent.
		org.eclipse.swt.graphics.Point corner = table.toDisplay(5, table.getClientArea().y + 2);
		header.x = corner.x;
		header.y = corner.y;
		table.notifyListeners(SWT.MenuDetect, header);
		Menu menu = table.getMenu();
		for (MenuItem item : menu.getItems()) {
			if ("Cyclomatic".equals(item.getText())) {
				// A synthetic Selection does not toggle a check item, so the item is unchecked
				// first, as the user's click would do.
				item.setSelection(false);
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		// Hiding keeps the column in place with width 0, so column 3 is still Cyclomatic.
		assertEquals(0, table.getColumn(3).getWidth());
		// Opening another database must keep Cyclomatic hidden and its menu item unchecked.
		open(otherDatabase(), null);
		List<Boolean> shown = new ArrayList<Boolean>();
		for (TableColumn column : table.getColumns()) shown.add(column.getWidth() > 0);
		assertEquals("Cyclomatic stays hidden, the rest shown", List.of(true, true, true, false), shown);
		table.notifyListeners(SWT.MenuDetect, header);
		for (MenuItem item : table.getMenu().getItems()) {
			if ("Cyclomatic".equals(item.getText())) assertFalse("hidden Cyclomatic unchecked", item.getSelection());
		}
		// The pattern drops every CountLine record (single-digit ids are enough for DB), so the
		// remembered sort column is absent and the table falls back to Name.
		write("nocount.udb", DB.replace("@", DIR.getPath()).replaceAll("metric\t\\d\tCountLine\t\\d+\n", ""));
		open(new File(DIR, "nocount.udb").getPath(), null);
		assertEquals("sorted by CountLine, which it lacks: by name", "Name", table.getSortColumn().getText());
		// After a database without a language line is opened, reopening the demo must show all
		// four columns again.
		write("nolanguage.udb", DB.replace("@", DIR.getPath()).replace("language\tC++\n", ""));
		open(new File(DIR, "nolanguage.udb").getPath(), null);
		open(db, null);
		assertEquals(4, table.getColumnCount());
	}

	@Test
	public void metricTreemap() throws Exception {
		open(db, null);
		inDialog(dialog -> {
			assertEquals("Metric Treemap", dialog.getText());
			List<Combo> combos = new ArrayList<Combo>();
			collect(dialog, Combo.class, combos);
			// The combos' choices feed the view title, which must name CountLine and Cyclomatic
			// after OK.
			combos.get(0).select(2);
			combos.get(0).notifyListeners(SWT.Selection, new Event());
			combos.get(2).select(combos.get(2).indexOf("Cyclomatic"));
			find(dialog, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
		}, () -> execute(CMD + "openMetricTreemap", null));
		ImageViewer view = (ImageViewer) page.getActivePart();
		assertEquals("Treemap CountLine-Cyclomatic", view.getPartName());
		Image image = (Image) get(view, "img");
		Rectangle bounds = image.getBounds();
		// palette.getPixel maps white into this image's pixel value, so a different centre pixel
		// shows the treemap painted there.
		assertFalse("filled", image.getImageData().getPixel(bounds.width / 2, bounds.height / 2) == image.getImageData().palette.getPixel(new org.eclipse.swt.graphics.RGB(255, 255, 255)));
	}

	@Test
	public void editDefinition() throws Exception {
		open(db, null);
		execute(CMD + "editDefinition", entity("main"));
		assertEditor("main.c", 3, "main");
		execute(CMD + "editDefinition", entity("add"));
		assertEditor("util.c", 1, "add");
	}

	@Test
	public void entityFromEditorText() throws Exception {
		open(db, null);
		// lib/main.c lies outside the project, so it is opened through the local file store rather
		// than as a workspace file.
		ITextEditor editor = (ITextEditor) IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(new File(DIR, "lib/main.c").toURI()));
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		editor.selectAndReveal(document.get().indexOf("add("), 3);
		ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
		assertEquals(entity("add"), Activator.getDefault().entFromSelection(selection));
		// With no selection given, the command takes the entity from the active editor's text
		// selection.
		execute(CMD + "editDefinition", null);
		assertEditor("util.c", 1, "add");
		// Opening util.c made another editor active, so main.c's editor is brought back before it
		// is selected in again.
		page.activate(editor);
		editor.selectAndReveal(document.get().indexOf("total;"), 5);
		selection = (ITextSelection) editor.getSelectionProvider().getSelection();
		assertEquals("the total of that line", "main::total", Activator.getDefault().entFromSelection(selection).longname(false));
	}

	@Test
	public void binding() throws Exception {
		// The library is used directly, apart from the plug-in's current database, so this
		// database is closed in finally.
		Database database = Understand.open(db);
		try {
			Entity main = null;
			for (Entity e : database.ents("function")) if (e.name().equals("main")) main = e;
			assertEquals("C Function", main.kind().name());
			assertEquals(6, main.metric("CountLine"));
			Reference definition = main.refs(null, "definein", true)[0];
			assertEquals(new File(DIR, "lib/main.c").getPath(), definition.file().longname(false));
			assertEquals(3, definition.line());
			assertEquals(5, definition.column());
			Reference[] resolvedCalls = main.refs("~unresolved", "call", false);
			assertEquals(1, resolvedCalls.length);
			assertEquals(5, resolvedCalls[0].line());
			assertTrue(main.kind().check("c function"));
		} finally {
			database.close();
		}
	}

	/* ---- helpers ---- */

	static List<String> labels(IFigure figure) {
		List<String> labels = new ArrayList<String>();
		// Only direct children are read, so labels nested inside other figures are not seen.
		for (Object child : figure.getChildren()) if (child instanceof Label label) labels.add(label.getText());
		return labels;
	}

	static int count(IFigure figure, Class<?> type) {
		int n = 0;
		for (Object child : figure.getChildren()) n += type.isInstance(child) ? 1 : 0;
		return n;
	}

	static Rectangle box(FigureCanvas canvas, String name) {
		// validate runs any pending layout so the bounds are current, and the draw2d rectangle is
		// then copied into an SWT one for mouse.
		canvas.getContents().validate();
		for (Object child : canvas.getContents().getChildren()) {
			if (child instanceof Label label && label.getText().equals(name)) {
				org.eclipse.draw2d.geometry.Rectangle b = label.getBounds();
				return new Rectangle(b.x, b.y, b.width, b.height);
			}
		}
		throw new AssertionError("no box " + name);
	}

	static Event mouse(Rectangle at) {
		Event event = new Event();
		// The event goes to the centre of the box with the first button; a zero-size box gives its
		// own corner point.
		event.x = at.x + at.width / 2;
		event.y = at.y + at.height / 2;
		event.button = 1;
		return event;
	}

	/** The active editor shows the file with the text selected on the line. */
	void assertEditor(String file, int line, String text) {
		// Editors open on later events, so the title, the file's short name, is polled for.
		waitUntil(file + " in an editor", () -> page.getActiveEditor() != null && page.getActiveEditor().getTitle().equals(file));
		IEditorPart editor = page.getActiveEditor();
		ITextSelection selection = (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
		// The selection counts lines from 0 and callers count them from 1, hence line - 1.
		assertEquals(line - 1, selection.getStartLine());
		assertEquals(text, selection.getText());
	}
}
