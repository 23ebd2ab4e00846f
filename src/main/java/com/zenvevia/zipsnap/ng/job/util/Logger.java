package com.zenvevia.zipsnap.ng.job.util;

import com.zenvevia.zipsnap.ng.Main;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Entries logged before openLog are kept in memory and written out, in order, once a file is
 * opened.
 */
public class Logger {
	private PrintWriter pw = null;
	private boolean noLog = false;
	private final ArrayList<String> buffer;
	
	public Logger() {
		buffer = new ArrayList<String>();
	}
	
	public void openLog(File logFile) {
		// Get filename without full path
		String logFileName = logFile.getName();
		
		// No log file is opened for names containing ".0.", and entries are then no longer kept
		if(logFileName.contains(".0.")) {
			noLog = true;
			buffer.clear();
			return;
		}
		UserIO.print(UserIO.out.DEBUG, "Creating new log file " + logFileName);

		// Check if the log file is valid
		FileIO.checkFile(logFile);

		// Open log file for writing
		try {
			pw = new PrintWriter(new PrintStream(logFile));
		}
		catch (Exception e) {
			UserIO.reportError("Unable to create log file \"" + logFileName + "\": " + UserIO.getExceptionMessage(e));
		}
		
		// Write buffered log entries, if any
		if(buffer.size()>0) {
			for(String s:buffer) {
				pw.print(s);
			}
			buffer.clear();
			pw.flush();
		}
	}
	
	public void log(String entry) {
		if(noLog) {
			return;
		}
		if(pw == null) {
			buffer.add(entry);
		}
		else {
			pw.print(entry);
			// Without logFlushAlways, entries may stay in the writer until closeLog.
			if(Main.settings.logFlushAlways) {
				pw.flush();
			}
		}
	}
	
	public void closeLog() {
		// Close log file
		UserIO.print(UserIO.out.DEBUG, "Closing the log file");
		if(pw != null) {
			pw.flush();
			pw.close();
		}
	}
}
