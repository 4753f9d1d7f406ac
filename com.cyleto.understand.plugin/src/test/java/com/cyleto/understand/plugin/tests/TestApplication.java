package com.cyleto.understand.plugin.tests;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the IDE workbench as org.eclipse.ui.ide.workbench does, runs the tests in its UI thread once
 * it is up, closes it and exits with 1 when a test failed.
 */
public class TestApplication implements IApplication {
	private Result result;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new IDEWorkbenchAdvisor() {
			@Override
			public void postStartup() {
				super.postStartup();
				// Tests run from the UI event loop after startup has finished, because UiTest
				// reads Display.getCurrent() and the active page.
				display.asyncExec(() -> {
					JUnitCore junit = new JUnitCore();
					junit.addListener(new TextListener(System.out));
					result = junit.run(FeaturesTest.class, RulesTest.class);
					// Closing the workbench makes createAndRunWorkbench return, so start can
					// report.
					PlatformUI.getWorkbench().close();
				});
			}
		});
		// A null result means the tests never ran; counting that as one failure keeps the exit
		// code non-zero.
		int failed = result == null ? 1 : result.getFailureCount();
		int passed = result == null ? 0 : result.getRunCount() - failed;
		System.out.println(passed + " passed, " + failed + " failed");
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}
}
