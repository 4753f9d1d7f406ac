/*
 * Command handler that runs the und command-line analysis again on the plugin's current database
 * in a background job, then reopens the database. execute stores the database name and the shell's
 * Display in fields, closes the database so und can work on the file, and schedules the job with
 * this handler listening to it. The job leaves any failure text in the shared error field. done
 * then passes control to reopenDB, which runs on the UI thread to reopen the database and show
 * that error.
 */
package com.cyleto.understand.plugin.commands;

import com.cyleto.understand.Database;
import com.cyleto.understand.Understand;
import com.cyleto.understand.UnderstandException;
import com.cyleto.understand.plugin.Activator;
import com.cyleto.understand.plugin.Messages;

import java.io.IOException;
import java.util.Scanner;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Analysis initiated by the user
*/
public class Analyze extends AbstractHandler implements IHandler, IJobChangeListener {
	private String dbname;
	private String error;
	private Display disp;

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Database db = Activator.getDefault().getCurrentDatabase();
		if (db == null) {
			return null;
		}
		dbname = db.name();
		error = null;
		disp = HandlerUtil.getActiveShell(event).getDisplay();
		// The optional analyzeParam command parameter is placed right after "analyze" in the und
		// arguments.
		final String param = event.getParameter("com.cyleto.understand.plugin.analyzeParam");
		Activator.getDefault().closeCurrentDatabase();
		Job job = new Job(Messages.Analyze_0) {

			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(Messages.Analyze_1, IProgressMonitor.UNKNOWN);
				Process p;
				String[] command = { "und", "-db", dbname, "analyze", param };

				try {
					ProcessBuilder pb = new ProcessBuilder(command);
					// Standard output goes to the IDE's own output. Only standard error is
					// captured, by processError.
					pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
					p = pb.start();
					// Standard error is read to its end before waitFor. After this call the error
					// field always holds that text, until a zero exit code clears it below.
					processError(p, dbname);
					if (p.waitFor() == 0) {
						error = null;
					}
				} catch (InterruptedException | IOException e) {
					// A launch failure or an interruption replaces the error text with the
					// exception message. The job still returns OK, so done still reopens the
					// database.
					error = Messages.Analyze_2 + dbname + Messages.Analyze_3 + e.getMessage();
				} 
				monitor.done();
				return Status.OK_STATUS;
			}

		};
		job.addJobChangeListener(this);
		job.schedule();
		return null;
	}

	public boolean isEnabled() {
		return Activator.getDefault().getCurrentDatabase() != null;
	}

	private void processError(final Process p, final String dbname) {
		// The \A delimiter makes next return the whole stream as one token. An empty stream gives
		// an empty string, so the stored message then ends with nothing after the database name.
		final Scanner s = new Scanner(p.getErrorStream()).useDelimiter("\\A");
		String error = s.hasNext() ? s.next() : ""; 
		s.close();
		this.error = Messages.Analyze_2 + this.dbname + Messages.Analyze_3 + error;
	}
	
	private void reopenDB() {
		// syncExec is used because done runs off the UI thread, and the SWT message box must be
		// created on it.
		disp.syncExec(new Runnable() {
			@Override
			public void run() {
				Database db=null;
				try {
					db = Understand.open(dbname);
				} catch (UnderstandException e) {
					db = null;
					// An open failure overwrites any analysis error, so only the open failure is
					// shown.
					error = Messages.Analyze_2 + dbname + Messages.Analyze_3 + e.getMessage();
				}
				if (db != null) {
					Activator.getDefault().setCurrentDatabase(db);
				}
				if (error != null) {
					MessageBox msgbox = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR);
					msgbox.setMessage(Messages.Analyze_4 + dbname + Messages.Analyze_5 + error);
					msgbox.open();
				}
			}
		});
	}
	
	
	public void aboutToRun(IJobChangeEvent event) {}
	public void awake(IJobChangeEvent event) {}
	/**
	 * Called when the job finishes, whatever run returned, so the database is reopened after every
	 * run, failed or not.
	 */
	public void done(IJobChangeEvent event) {
		if (error != null)
			System.out.println(error);
		reopenDB();
	}
	public void running(IJobChangeEvent event) {}
	public void scheduled(IJobChangeEvent event) {}
	public void sleeping(IJobChangeEvent event) {}

}
