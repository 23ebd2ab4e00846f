/*
 * Runs a Job on a background thread for one Tab and routes the job's callback messages to the GUI.
 * run first waits for any earlier job thread, renames GUI-only commands to names the job accepts,
 * then starts a thread that calls job.run(tab, args). callback sorts each message by kind and
 * passes its data to the JobPanel, the status bar or a dialog. A STDIN message hands over the
 * piped stream that JobPanel's dialog listeners write answers into. Observers are notified only
 * when the running flag actually changes.
 */
package com.zenvevia.zipsnap.ng.gui;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.util.DialogFrame;
import com.zenvevia.zipsnap.ng.job.Config;
import com.zenvevia.zipsnap.ng.job.Job;

import java.io.PipedOutputStream;
import java.util.Observable;

// all callbacks from job.java is handled by this wrapper

public class JobWrapper extends Observable {

	/**
	 * A new Job is created for every run.
	 */
	private Job job;
	private GUI gui;
	private Tab tab;

	/**
	 * Every kind the job reports through callback. Each kind carries its own data type, cast in
	 * callback.
	 */
	public enum msg {		
		STATUS,
		CONFIG,
		STDIN,
		MSG_WARNING,
		MSG_ERROR,
		MSG_INFO,
		SNAPSHOT,
		FINISHED,
		JOB_PROGRESS,
		TASK_PROGRESS,
		TASK_FILE,
		SUMMARY_READY,
		CONFIRM_SUMMARY,
		JOB_CONFIG,
		JOB_INFO,
		NO_NEW_ITEMS,
		TASK_ETA,
		CONFIRM_OVERWRITE_DELETE,
		TASK_LABEL,
		ARCHIVE_INFO,
		CONFIRM_OK,
		SNAPSHOT_FILE,
		SNAPSHOT_FILE_READY
	}

	/**
	 * Starts as an unstarted Thread, so isAlive() is false before the first run.
	 */
	public Thread thread;
	private JobPanel panel;
	/**
	 * Keeps the command word as given, before renaming, so callback can still tell "updateConfig"
	 * apart from "config".
	 */
	public String command;
	/**
	 * When false, FINISHED does not show the "completed successfully" dialog.
	 */
	private boolean showJobCompleted;
	public boolean isRunning = false;
	/**
	 * Null until the job sends its STDIN message.
	 */
	public PipedOutputStream inwriter; // for writing the user's answers to the job's standard input
	
	public JobWrapper(final GUI gui, final Tab tab) {
		thread = new Thread();
		this.gui = gui;
		this.tab = tab;
		// Read once at construction, so tab.jobPanel must exist before the wrapper is built.
		panel = tab.jobPanel;
	}

	public void run(final String[] args) {
		
		// no more than one job can be running, in theory this should all
		// be handled in the gui
		if (thread.isAlive()) {
			try {
				// Blocks the calling thread until the earlier job ends.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}

		job = new Job(true);
		showJobCompleted = true;
		// args[1] is the command word and args[0] the config path. The array is changed in place
		// below.
		command = args[1];

		// dirty hack to fool job.java
		if (command.equals("updateConfig")) {
			args[1] = "config";
		}
		// {path, "infoSnapshot", "3"} becomes {path, "info", "3"}.
		if (command.equals("infoSnapshot")) {
			args[1] = "info";
		}

		// These commands only read or show data, so they never get the success dialog.
		if (command.equals("info") || command.equals("config") || command.equals("updateConfig") || command.equals("infoSnapshot")) {
			showJobCompleted = false;
		}
		
		thread = new Thread () {
			public void run () {
				
				// Each argument gets a leading space, e.g. " /jobs/a.cfg backup", used only for
				// the log line.
				String arguments = "";
				for (int i = 0; i < args.length; i++) {
					arguments = arguments + " " + args[i];					
				}
				GUI.print("Running job with arguments: " + arguments);
				job.run(tab, args);
			}
		};	
		thread.start();
	}

	public void stop() {
		// Sends the "finished" status itself, so the panel buttons come back even though the job
		// never reports its end.
		thread.stop();
		callback(msg.STATUS, "finished");
		tab.statusBar.setStatus(StatusBar.status.READY);
	}
	
	public void setRunning(boolean running) {
		// Notifies only when the value flips; setting the same value again does nothing.
		if ((isRunning == false && running == true) || (isRunning == true && running == false)) {
			isRunning = running;
			setChanged();
			notifyObservers();
		}
	}

	public void callback(msg kind, Object data) {
		// When not in the GUI, every message is dropped.
		if (gui.isInGUI == false) {
			return;
		}
		
		if (kind == msg.STATUS) {
			String status = (String)data;
			// Only "started" and "finished" are handled; any other status text is ignored.
			if (status.equals("started")) {
				setRunning(true);
				tab.statusBar.setStatus(StatusBar.status.RUNNING);
				panel.setStatus(JobPanel.status.RUNNING);
			}
			if (status.equals("finished")) {
				setRunning(false);
				panel.setStatus(JobPanel.status.READY);
			}
		} else if (kind == msg.CONFIG) {		
			tab.config = (Config)data;

			// override these settings for GUI usage
			Main.settings.progressBarStep = 1;
			Main.settings.logDebugAlways = true;
			Main.settings.listFilesOnSummary = true;
			Main.settings.summaryMaxFiles = 0;
			Main.settings.hideProgressDuringBatch = false;
			Main.settings.printWarningsSummary = false;
			Main.settings.infoAfterBackup = true;
			
			// Only an updateConfig run pushes the loaded config into the config frame.
			if (command.equals("updateConfig")) {
				tab.configFrame.applyConfig();
			}
			
		} else if (kind == msg.STDIN) {
			inwriter = (PipedOutputStream)data;			
		} else if (kind == msg.MSG_INFO) {			
			tab.statusBar.setMessage("info", (String)data);			
		} else if (kind == msg.MSG_WARNING) {			
			// Warnings get a line separator appended; info and error text is passed unchanged.
			tab.statusBar.setMessage("warning", data + Main.lineSeparator);			
		} else if (kind == msg.MSG_ERROR) {			
			tab.statusBar.setMessage("error", (String)data);			
		} else if (kind == msg.SNAPSHOT) {
			panel.setSnapshot((Object[])data);		
		} else if (kind == msg.FINISHED) {			
			tab.statusBar.setLabel("Completed in " + data);
			
			// Any error message suppresses both completion dialogs.
			if (tab.statusBar.getMessageCount("error") > 0) {
				return;
			}
			
			// show summary if needed
			if (tab.statusBar.getMessageCount("warning") > 0) {
				gui.windowsManager.show(new DialogFrame(DialogFrame.type.WARNING, "Job completed with warnings"));						
			} else if (tab.statusBar.getMessageCount("info") > 0) {
				if (showJobCompleted) {
					gui.windowsManager.show(new DialogFrame(DialogFrame.type.INFO, "Job completed succesfully"));						
				}
			}							
		} else if (kind == msg.JOB_PROGRESS) {
			panel.setJobProgress((String)data);			
		} else if (kind == msg.TASK_PROGRESS) {
			panel.setTaskProgress((Integer)data);
		} else if (kind == msg.TASK_ETA) {
			panel.setTaskEta((String)data);			
		} else if (kind == msg.TASK_FILE) {
			panel.setTaskFile((String[])data);			
		} else if (kind == msg.SUMMARY_READY) {
			panel.setSummaryReady();
		} else if (kind == msg.JOB_INFO) {
			// Empties the snapshot table; rows come back only through SNAPSHOT messages.
			panel.clearSnapshotTable();
		} else if (kind == msg.JOB_CONFIG) {
			panel.loadConfig((Config)data);
		} else if (kind == msg.NO_NEW_ITEMS) {
			gui.windowsManager.show(new DialogFrame(DialogFrame.type.INFO, "No items need to be added/restored/deleted from the archive"));
			// Also suppresses the success dialog, since this message has already told the user.
			showJobCompleted = false;
			panel.setNoFile();
		} else if (kind == msg.CONFIRM_OVERWRITE_DELETE) {										
			// show returns the dialog, and the panel attaches the listener that writes the answer
			// to inwriter.
			panel.setConfirmOverwriteDelete((DialogFrame)gui.windowsManager.show(new DialogFrame(DialogFrame.type.YES_NO_ALWAYS_NEVER, (String)data)));						
		} else if (kind == msg.CONFIRM_SUMMARY) {
			panel.setConfirmSummary((DialogFrame)gui.windowsManager.show(new DialogFrame(DialogFrame.type.YES_NO, (String)data)));
		} else if (kind == msg.CONFIRM_OK) {
			panel.setConfirmWarning((DialogFrame)gui.windowsManager.show(new DialogFrame(DialogFrame.type.OK, (String)data)));
		} else if (kind == msg.TASK_LABEL) {
			panel.setTaskPanelLabel((String)data);
		} else if (kind == msg.ARCHIVE_INFO) {
			panel.setArchiveInfo((String)data);			
		} else if (kind == msg.SNAPSHOT_FILE) {
			panel.setSnapshotFile((String[])data);
		} else if (kind == msg.SNAPSHOT_FILE_READY) {
			panel.setSnapshotFileReady();
		} 
	}	

}
