/*
 * Runs one backup job from start to end: Job.run reads the command-line arguments, builds a Config
 * and Catalog, parses the configuration file, loads the catalog, and dispatches to Backup,
 * Restore, Purge or Info. Job state is kept in ThreadLocal fields, so each thread running a job
 * has its own config, catalog, timer, logger and tab, and the static helpers here and in Info read
 * those copies. run must set the timer, logger and tab before exit, gui or memoryUsage are called.
 * In GUI mode standard input is replaced by a pipe whose writer is handed to the tab, and exit
 * returns instead of ending the JVM.
 */
package com.zenvevia.zipsnap.ng.job;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.JobWrapper;
import com.zenvevia.zipsnap.ng.gui.Tab;
import com.zenvevia.zipsnap.ng.job.util.FileIO;
import com.zenvevia.zipsnap.ng.job.util.Logger;
import com.zenvevia.zipsnap.ng.job.util.Timer;
import com.zenvevia.zipsnap.ng.job.util.UserIO;
import com.javamex.classmexer.MemoryUtil;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;

public class Job {
	
	// ThreadLocal: each thread has its own copy of the same variable
	public static ThreadLocal<File> configFile = new ThreadLocal<File>();
	public static ThreadLocal<Config> config = new ThreadLocal<Config>();
	public static ThreadLocal<Catalog> catalog = new ThreadLocal<Catalog>();
	public static ThreadLocal<String> timestamp = new ThreadLocal<String>();
	public static ThreadLocal<Date> currentTime = new ThreadLocal<Date>();
	public static ThreadLocal<Timer> timer = new ThreadLocal<Timer>();
	public static ThreadLocal<Logger> logger = new ThreadLocal<Logger>();
	public static ThreadLocal<String> command = new ThreadLocal<String>();
	/**
	 * When no tab is set, gui forwards nothing, so the job runs without GUI events.
	 */
	public static ThreadLocal<Tab> thisTab = new ThreadLocal<Tab>();
	
	/**
	 * This flag is static, so it is shared by all threads rather than held per job, and the
	 * constructor overwrites it.
	 */
	public static boolean isInGUI = false;
	
	public Job(boolean isInGUI) {
		this.isInGUI = isInGUI;
	}
	
	/**
	 * Steps must keep this order: per-thread helpers first, then Config before the timestamp,
	 * because the timestamp is formatted with the config's timestampFormatter.
	 */
	public void run(Tab tab, String[] args) {
		currentTime.set(new Date());
		timer.set(new Timer());
		logger.set(new Logger());
		thisTab.set(tab);
		// Warnings are keyed by message, so a repeated warning is listed once, with the level
		// stored last.
		UserIO.warnings.set(new HashMap<String,UserIO.out>());
		Job.gui(JobWrapper.msg.STATUS, "started");
		
		config.set(new Config());
		catalog.set(new Catalog());
		timestamp.set(config.get().timestampFormatter.format(currentTime.get()));
		
		// Check for the required library
		try {
			// Loads a Zip4j class by name so a missing library is reported before any archive work
			// starts.
			Class.forName("net.lingala.zip4j.core.ZipFile");
		} catch (Exception e) {
			UserIO.reportError("Unable to load the required Zip4j library");
		}
		
		if (isInGUI) {
			// Setup STDIN
			PipedOutputStream inwriter = new PipedOutputStream();
			PipedInputStream input = null;
			try {
				input = new PipedInputStream(inwriter);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.setIn(input);
			Job.gui(JobWrapper.msg.STDIN, inwriter);
		}
		
		timer.get().start("JOB");
		UserIO.print(UserIO.out.INFO, Main.programTitle + Main.lineSeparator + "=================================");
		try {
			
			// With no arguments the usage text is printed and the JVM ends directly, bypassing
			// exit, so no "Completed in" line appears.
			if (args.length == 0) {
				printUsage();
				System.exit(0);
			}
			// ZipSnapNG needs at least 2 arguments
			if (args.length < 2) {
				UserIO.reportError("Wrong number of arguments: at least a configuration file and a command must be provided");
			}

			UserIO.print(UserIO.out.VERBOSE, "Configuration file: " + args[0]+", Command: "+args[1]);
			configFile.set(new File(args[0]));

			// Second parameter is the command
			String cmd = args[1];
			// Only these five exact lower-case words are accepted as commands.
			if ("backup".equals(cmd)) {
				command.set("backup");
			} else if ("restore".equals(cmd)) {
				command.set("restore");
			} else if ("info".equals(cmd)) {
				command.set("info");
			} else if ("purge".equals(cmd)) {
				command.set("purge");
			} else if ("config".equals(cmd)) {
				command.set("config");
			} else {
				UserIO.reportError("Invalid command ("+cmd+")");
			}
			Job.gui(JobWrapper.msg.CONFIG, config.get());
			
			// Optional third parameter: snapshot number or shadow copy device
			if ( (command.get().equals("restore") || command.get().equals("info")) && args.length == 3 ) {
				try {
					// parseInt accepts zero and negative numbers; for info such a value selects
					// the whole-archive summary below.
					config.get().snapshot = Integer.parseInt(args[2]);
				} catch (Exception e) {
					UserIO.reportError("Invalid snapshot provided \"" + args[2] + "\": snapshot number must be a positive integer");
				}
			}
			if ( command.get().equals("backup") && args.length == 3 ) {
				config.get().shadowDevice = args[2];
			}
			if ( command.get().equals("config") ) {
				// After generating a sample file the run continues, so the new file then passes
				// the existence check and is parsed like any other.
				config.get().generate(configFile.get(), true);
			}
			if (!configFile.get().exists()) {
				UserIO.reportError("The configuration file provided ("+configFile.get().getPath()+") does not exist");
			}
			
			// The archive directory comes from the parsed configuration, so parsing has to happen
			// before checkDirectory.
			config.get().parse(configFile.get());
			memoryUsage("Config", config.get());
			Job.gui(JobWrapper.msg.JOB_CONFIG, config.get());
			
			// Some system information in debug mode
			UserIO.print(UserIO.out.DEBUG, "Operating System: "+System.getProperty("os.name")+" ("+System.getProperty("os.version")+" on "+System.getProperty("os.arch")+")");
			UserIO.print(UserIO.out.DEBUG, "Java version: "+System.getProperty("java.version")+" ("+System.getProperty("java.vendor")+")");
			UserIO.print(UserIO.out.DEBUG, "Charset Encoding: "+Charset.defaultCharset().displayName());
			
			FileIO.checkDirectory(config.get().archive);
			UserIO.print(UserIO.out.INFO, "Archive directory: " + config.get().archive.nativeName);
			
			// Load the catalog
			UserIO.print(UserIO.out.INFO, "Loading the catalog...", false);
			timer.get().start("LOADING CATALOG");
			catalog.get().load();
			UserIO.print(UserIO.out.INFO, "done");
			UserIO.print(UserIO.out.DEBUG, "Elapsed: "+timer.get().stop("LOADING CATALOG"));
			
			memoryUsage("Catalog", catalog.get());	
			
			// It's time to handle the different actions
			// BACKUP
			if (command.get().equals("backup")) {
				// A backup takes the next 1-based number: with 4 snapshots in the catalog the new
				// one becomes snapshot 5.
				config.get().snapshot = catalog.get().snapshotsIndex.size() + 1;
				logger.get().openLog(new File( config.get().archive.file, FileIO.getCustomFilename("log-backup")+".txt"));
				Backup.doBackup();
			}
			// RESTORE
			else if (command.get().equals("restore")) {
				// A restore with no snapshot option uses the latest one, whose number equals the
				// snapshot count.
				if (config.get().snapshot == -1) {
					config.get().snapshot = catalog.get().snapshotsIndex.size();
				}
				logger.get().openLog(new File( config.get().archive.file, FileIO.getCustomFilename("log-restore")+".txt"));
				Restore.doRestore();
			}
			// PURGE
			else if (command.get().equals("purge")) {
				config.get().snapshot = catalog.get().snapshotsIndex.size();
				logger.get().openLog(new File( config.get().archive.file, FileIO.getCustomFilename("log-purge")+".txt"));
				Purge.doPurge( true );
			}
			// INFO
			else if (command.get().equals("info")) {
				// INFO for a specific snapshot:
				if (config.get().snapshot > 0) {
					logger.get().openLog(new File( config.get().archive.file, FileIO.getCustomFilename("log-info-snapshot")+".txt"));
					Info.snapshotInfo();
				}
				// INFO for the whole archive:
				else {
					config.get().snapshot = catalog.get().snapshotsIndex.size();
					logger.get().openLog(new File( config.get().archive.file, FileIO.getCustomFilename("log-info-archive")+".txt"));
					Info.archiveSummary(true);
				}
			}
			// Each stored warning is printed again at the level it was recorded with.
			if (Main.settings.printWarningsSummary && UserIO.warnings.get().size() > 0) {
				UserIO.print(UserIO.out.INFO, Main.lineSeparator+"[WARNINGS]"+Main.lineSeparator+"The following warnings have been reported:");
				for (String message : UserIO.warnings.get().keySet()) {
					UserIO.print(UserIO.warnings.get().get(message), "- "+message);
				}
			}
		} catch (Exception e) {
			// Any exception thrown during parsing, loading or the action itself ends up here as
			// one error message.
			UserIO.reportError("An unexpected error has occurred:" + Main.lineSeparator + UserIO.getExceptionMessage(e));
		}
		exit(0);
	}
	
	public static void printUsage() {
		UserIO.print(UserIO.out.INFO, "ZipSnapNG is an enhanced incremental backup tool"+Main.lineSeparator+Main.lineSeparator+"GUI USAGE:  ZipSnapNG gui"+Main.lineSeparator+"CLI USAGE:  ZipSnapNG <config_file> <command> [option]"+Main.lineSeparator+Main.lineSeparator+"<config_file>: the location of the configuration file"+Main.lineSeparator + Main.lineSeparator + "<command>:" + Main.lineSeparator + " backup      Add a snapshot of the directories defined in the configuration"+Main.lineSeparator+"             file into the archive. Only new or modified files are added to"+Main.lineSeparator+"             the catalog and only the portion that has changed is saved."+Main.lineSeparator+" restore     Restore the last snapshot from the archive to the original"+Main.lineSeparator+"             location or into a different directory, as specified in the"+Main.lineSeparator+"             configuration file. For updated items, only the portion of the"+Main.lineSeparator+"             files that needs to be restored is extracted from the archive."+Main.lineSeparator+" info        Show information regarding the archive pointed by the"+Main.lineSeparator+"             configuration file, including number of files and size."+Main.lineSeparator+" purge       Apply the retention policies set in the configuration file to the"+Main.lineSeparator+"             catalog."+Main.lineSeparator+" config      Generate a sample configuration file at the location specified by"+Main.lineSeparator+"             <config_file>"+Main.lineSeparator+Main.lineSeparator+"[option]:"+Main.lineSeparator+" For \"backup\" is the path of the shadow copy device"+Main.lineSeparator+" For \"restore\" is the snapshot number to restore"+Main.lineSeparator+" For \"info\" is the snapshot you want to list all the items"+Main.lineSeparator);
	}
	
	/**
	 * Prints the deep memory footprint of an object, measured with classmexer's MemoryUtil, only
	 * when memoryStats is enabled in the settings.
	 */
	public static void memoryUsage(String name, Object o) {
		if (Main.settings.memoryStats) {
			UserIO.print(UserIO.out.DEBUG, "(MEMORY-STATS) "+name+": " + FileIO.getSize(MemoryUtil.deepMemoryUsageOf(o, MemoryUtil.VisibilityFilter.ALL)) );
		}
	}
	
	/**
	 * Stops the "JOB" timer started in run, reports the elapsed time to console and GUI, closes
	 * the log and marks Config as uninitialized for this thread.
	 */
	public static void exit(int exitCode) {
		String completedIn = timer.get().stop("JOB");
		UserIO.print(UserIO.out.INFO, "Completed in " + completedIn);
		Job.gui(JobWrapper.msg.FINISHED, completedIn);
		Job.memoryUsage("Timer", timer.get());
		Job.memoryUsage("Logger", logger.get());
		logger.get().closeLog();
		Config.initialized.set(new Boolean(false));
		// does not unset values from the ThreadLocal objects
		if (isInGUI) {
			Job.gui(JobWrapper.msg.STATUS, "finished");
			// In the GUI a zero code simply returns to the caller; any other code stops only the
			// job's own thread, leaving the GUI running.
			if (exitCode == 0) {
				return;
			}
			else {
				Thread.currentThread().stop();
			}
		} else {
			System.exit(exitCode);
		}
	}
	
	/**
	 * Forwards an event and its payload to the jobEngine of this thread's tab.
	 */
	public static void gui(JobWrapper.msg what, Object obj) {
		if (thisTab.get() != null) {
			thisTab.get().jobEngine.callback(what, obj); // forward the event to the GUI
		}
	}
}
