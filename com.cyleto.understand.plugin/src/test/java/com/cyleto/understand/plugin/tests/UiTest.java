/*
 * Gives the tests a demo project and a small text database that are rewritten before each test,
 * along with ways to act in the workbench as a user does. Tests run on the UI thread, so each
 * helper that waits pumps the display's event loop itself. Timers both wake that loop and act
 * inside modal dialogs whose open call blocks. Widgets are found by walking the control tree or by
 * reading private fields by reflection, and @After closes the database, editors and plug-in views
 * so the next test starts without them.
 */
package com.cyleto.understand.plugin.tests;

import static org.junit.Assert.assertTrue;

import com.cyleto.understand.Database;
import com.cyleto.understand.Entity;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.commands.OpenDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;

/**
 * What the tests share: the demo project and its database (written anew before each test), and
 * ways to do what a user does in the workbench.
 */
public abstract class UiTest {
	/**
	 * The process id keeps concurrent runs apart; the files in this directory are rewritten for
	 * each test but not removed.
	 */
	static final File DIR = new File(System.getProperty("java.io.tmpdir"), "understand-tests-" + ProcessHandle.current().pid());
	static final String MAIN_C = "#include \"util.h\"\n\nint main(void)\n{\n    int total = add(1, 2);\n    printf(\"%d\\n\", total);\n    return total;\n}\n";
	static final String UTIL_C = "int add(int a, int b)\n{\n    return a + b;\n}\n";
	static final String DB = "# the demo project\nlanguage\tC++\n"
			+ "entity\t1\tC File\tmain.c\t@/lib/main.c\nentity\t2\tC File\tutil.c\t@/proj/util.c\n"
			+ "entity\t3\tC Function\tmain\tmain\nentity\t4\tC Function\tadd\tadd\n"
			+ "entity\t5\tC Unresolved Function\tprintf\tprintf\nentity\t6\tC Class\tpoint\tpoint\n"
			+ "entity\t7\tC Unknown Class\tmystery\tmystery\nentity\t8\tC Object\ttotal\ttotal\nentity\t9\tC Object\ttotal\tmain::total\n"
			+ "ref\t8\tDefinein\t2\t2\t1\t1\nref\t9\tDefinein\t3\t1\t5\t9\nref\t9\tUseby\t3\t1\t7\t12\n"
			+ "ref\t3\tDefinein\t1\t1\t3\t5\nref\t4\tDefinein\t2\t2\t1\t5\n"
			+ "ref\t3\tCall\t4\t1\t5\t17\nref\t4\tCallby\t3\t1\t5\t17\n"
			+ "ref\t3\tCall\t5\t1\t6\t5\nref\t5\tCallby\t3\t1\t6\t5\n"
			+ "metric\t1\tCountLine\t99\nmetric\t2\tCountLine\t4\nmetric\t3\tCyclomatic\t1\nmetric\t3\tCountLine\t6\n"
			+ "metric\t4\tCyclomatic\t2\nmetric\t4\tCountLine\t4\n";

	static final String CMD = "com.cyleto.understand.plugin.commands.";

	/**
	 * Display.getCurrent is non-null only on the UI thread, where TestApplication runs the tests,
	 * and each test instance reads these afresh.
	 */
	Display display = Display.getCurrent();
	IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
	String db = new File(DIR, "demo.udb").getPath();

	@Before
	public void writeDemo() throws Exception {
		write("lib/main.c", MAIN_C);
		write("proj/util.c", UTIL_C);
		write("demo.udb", DB.replace("@", DIR.getPath()));
		// The workspace keeps the project between tests, so it is created only once, located at
		// DIR/proj, which holds util.c but not lib/main.c.
		if (!project.exists()) {
			IProjectDescription description = project.getWorkspace().newProjectDescription("demo");
			description.setLocation(new Path(new File(DIR, "proj").getPath()));
			project.create(description, null);
			project.open(null);
		}
	}

	@After
	public void reset() {
		Activator.getDefault().closeCurrentDatabase();
		page.closeAllEditors(false);
		for (IViewReference view : page.getViewReferences()) {
			if (view.getId().startsWith("com.cyleto.understand")) page.hideView(view);
		}
	}

	static void write(String name, String text) throws Exception {
		File file = new File(DIR, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	Database current() {
		return Activator.getDefault().getCurrentDatabase();
	}

	/** Opens a database the way the Open Database dialog does, from the given view. */
	Database open(String path, IViewPart from) {
		OpenDatabase.OpenDB(path, shell(), from == null ? null : from.getSite());
		return current();
	}

	Entity entity(String name) {
		// Lookup is by short name and takes the first match, so total, which names two entities in
		// DB, is ambiguous here.
		for (Entity e : current().ents(null)) if (e.name().equals(name)) return e;
		throw new AssertionError("no entity " + name);
	}

	/** Runs the display's event loop until the condition holds. */
	void waitUntil(String what, BooleanSupplier condition) {
		// The 20 ms timer wakes display.sleep so the condition is checked again even when no event
		// arrives; after 20 seconds the assertion fails, naming what was awaited.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			display.timerExec(20, () -> {});
			if (!display.readAndDispatch()) display.sleep();
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	void settle(int millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil("time", () -> System.currentTimeMillis() >= end);
	}

	/** Executes a command through the handler service, with a selection and parameters (name, value...). */
	Object execute(String id, Object selection, String... parameters) throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		Map<String, String> values = new HashMap<String, String>();
		// Parameters come as name, value pairs; an odd count leaves the last name without a value
		// and throws.
		for (int i = 0; i < parameters.length; i += 2) values.put(parameters[i], parameters[i + 1]);
		// The snapshot copies the current evaluation state, and the shell and selection added here
		// are what the handler sees as the active ones.
		IEvaluationContext context = handlers.createContextSnapshot(true);
		context.addVariable(ISources.ACTIVE_SHELL_NAME, shell());
		if (selection != null) {
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selection));
		}
		return handlers.executeCommandInContext(ParameterizedCommand.generateCommand(commands.getCommand(id), values), null, context);
	}

	/** Starts watching for the message box that the code opens; the returned array gets its text and the box is closed. */
	String[] answerMessageBox() {
		String[] message = {null};
		// Each call bumps watches, so a timer left by an earlier call stops at its next tick
		// instead of closing a later box.
		int watch = ++watches;
		display.timerExec(50, new Runnable() {
			public void run() {
				// SWT on GTK keeps its running modal dialog under this display data key, which the
				// watch polls every 50 ms until a MessageBox is there.
				Object dialog = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				if (watch != watches) return; // a later test watches now
				if (!(dialog instanceof MessageBox)) {
					display.timerExec(50, this);
					return;
				}
				message[0] = ((MessageBox) dialog).getMessage();
				// Emitting the GTK close signal on the native handle ends the box's blocking open,
				// as closing the window would.
				OS.g_signal_emit_by_name((Long) get(dialog, "handle"), Converter.wcsToMbcs("close", true));
			}
		});
		return message;
	}

	static int watches;

	/**
	 * Runs action, which opens a dialog, and does in that dialog what user does. A failure there
	 * closes the dialog and fails the test once action has returned.
	 */
	void inDialog(DialogAction user, Action action) throws Exception {
		Throwable[] failure = {null};
		Shell workbench = shell();
		Runnable watch = new Runnable() {
			public void run() {
				Shell dialog = display.getActiveShell();
				// While no shell other than the workbench window is active the dialog has not
				// opened yet, so the watch checks again in 50 ms.
				if (dialog == null || dialog == workbench) {
					display.timerExec(50, this);
					return;
				}
				try {
					user.run(dialog);
				} catch (Throwable e) {
					failure[0] = e;
					dialog.close();
				}
			}
		};
		display.timerExec(50, watch);
		action.run();
		// A timer of -1 cancels the watch if the dialog never appeared, so it cannot act during a
		// later test.
		display.timerExec(-1, watch);
		if (failure[0] != null) throw new AssertionError(failure[0].getMessage(), failure[0]);
	}

	interface DialogAction {
		void run(Shell dialog) throws Exception;
	}

	/** A copy of the demo database under another name. */
	String otherDatabase() throws Exception {
		String other = new File(DIR, "other.udb").getPath();
		// The copy has the same records under another path, so the plug-in treats it as a second
		// database.
		Files.copy(new File(db).toPath(), new File(other).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return other;
	}

	/** Runs the event loop until the control is laid out, as a user sees it. */
	<T extends Control> T shown(T control) {
		waitUntil("a laid out " + control, () -> control.getSize().y > 0);
		return control;
	}

	/** The message of the box that action opens, once it is closed. */
	String messageBoxOf(Runnable action) {
		// The watch is armed before action runs, because action may block inside the box's own
		// event loop until the watch closes it.
		String[] message = answerMessageBox();
		action.run();
		waitUntil("a message box", () -> message[0] != null);
		return message[0];
	}

	static Object get(Object target, String name) {
		// Fields are looked up from the runtime class up through its superclasses, so a private
		// field declared in a parent class is found too.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** The first control under parent of that type (and text, where text is given). */
	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		List<T> all = new ArrayList<T>();
		collect(parent, type, all);
		// The search is depth-first in child order; a control without a getText method has null
		// text and matches only when text is null.
		for (T control : all) if (text == null || text.equals(textOf(control))) return control;
		return null;
	}

	static String textOf(Control control) {
		try {
			return (String) control.getClass().getMethod("getText").invoke(control);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	static <T> void collect(Composite parent, Class<T> type, List<T> into) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) into.add(type.cast(child));
			if (child instanceof Composite c) collect(c, type, into);
		}
	}

	static Table table(IViewPart view) {
		// The view's private viewer field must hold a StructuredViewer whose control is a Table.
		return (Table) ((StructuredViewer) get(view, "viewer")).getControl();
	}

	static List<String> names(Table table) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < table.getItemCount(); i++) names.add(table.getItem(i).getText(0));
		return names;
	}

	interface Action {
		void run() throws Exception;
	}

	static void run(Action action) {
		try {
			action.run();
		} catch (Exception e) {
			// Checked exceptions become AssertionError so that code which throws them can run
			// where a Runnable is expected.
			throw new AssertionError(e);
		}
	}
}
