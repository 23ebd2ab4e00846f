/*
 * Holds the program's options as public fields with defaults and maps them to and from a
 * java.util.Properties file whose path comes from the propertiesFile system property. load reads
 * the file, parse copies each recognised, non-empty key into its field after checking it, and save
 * turns the fields back into strings before storing the file. Sizes are kept in bytes in the
 * fields but in Kb or Mb in the file, so parse multiplies and save divides. With no propertiesFile
 * property nothing is read or written, and every field keeps its default.
 */
package com.zenvevia.zipsnap.ng;

import com.zenvevia.zipsnap.ng.job.util.UserIO;

import static com.zenvevia.zipsnap.ng.job.util.UserIO.out;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The Settings class is used to hold most of the settings provided via the properties file or GUI
 */
public class Settings
{
	/**
	 * Path taken from the propertiesFile system property, or null; while it is null, load() reads
	 * nothing and saveFile() writes nothing.
	 */
	private String						propertiesFile			= null;

	/**
	 * Raw key/value pairs. parse() reads from it, save() and set() write into it, and saveFile()
	 * stores every key it holds, including keys that no field maps to.
	 */
	public Properties					properties				= new Properties();						// Will hold the properties

	public int							defaultExitCode			= 1;									// Default exit code

	/**
	 * Kb and Mb convert between the file's units and the byte counts kept in the size fields.
	 * parse multiplies by them and save divides by them, so changing either one changes how stored
	 * numbers are read back.
	 */
	public int							Kb						= 1024;									// Simpler way to write buffer and volume sizes
	public int							Mb						= 1024 * Kb;
	public boolean						guiDebug				= false;
	public boolean						confirmExit				= true;
	public boolean						restoreOpenedTabs		= true;
	public ArrayList<String>			openedTabs				= new ArrayList<String>();
	public String						lastOpenedPath			= null;
	public int							openedTabsSelectedIndex	= 0;
	public int							fileTreeMaxItems		= 10000;
	public int							textAreaMaxItems		= 10000;
	
	// Directives which can be set in the properties file
	public int							timeTolerance			= 10;
	public boolean						pauseOnWarning			= false;
	public int							progressBarStep			= 10;
	public String						overwriteExisting		= "prompt";
	public String						deleteExisting			= "prompt";
	public int							debug					= 0;
	public boolean						purgeOldCatalogFiles	= true;
	public boolean						purgeAfterBackup		= true;
	public boolean						logDebugAlways			= true;
	public boolean						logFlushAlways			= true;
	public boolean						verifyAfterRestore		= true;
	public boolean						listFilesOnSummary		= true;
	public int							summaryMaxFiles			= 0;
	public boolean						deleteAfterRestore		= true;
	public boolean						hideProgressDuringBatch	= true;
	public boolean						catalogDeepCheck		= true;
	public boolean						printWarningsSummary	= true;
	public boolean						infoAfterBackup			= true;
	public boolean						outputActionWhenBackupEmpty	= true;
	public boolean						removeInvalidSlicesAfterBackup = true;
	public boolean						deepFileAnalysis		= false;
	public boolean						memoryStats				= false;								// (requires classmexer.jar as a java agent:
	// http://www.javamex.com/classmexer/)

	// Default volume, slice and buffer sizes
	public int							maxSlicesPerVolume		= 25000;
	/**
	 * 1024 Mb is 1073741824 bytes; a long holds sizes past the int limit of 2147483647.
	 */
	public long							maxVolumeSize			= 1024 * Mb;
	/**
	 * Default 1048576 bytes, which save stores in the file as 1, in Mb.
	 */
	public int							sliceSize				= 1 * Mb;
	/**
	 * Default 65536 bytes, which save stores in the file as 64, in Kb.
	 */
	public int							bufferSize				= 64 * Kb;

	/**
	 * Constructor. The object is empty, data must be retrieved from the properties file via the load() method.
	 */
	public Settings()
	{
		// Set by a JVM option such as -DpropertiesFile=path; the property is read twice, once for
		// the test and once for the value.
		if (System.getProperty("propertiesFile") != null) propertiesFile = System.getProperty("propertiesFile");
	}

	/**
	 * Opens, reads and parses the properties file.
	 */
	public void load()
	{
		if (propertiesFile != null)
		{
			UserIO.print(out.VERBOSE, "Loading properties file " + propertiesFile);
			boolean loaded = loadFile();
			// parse runs even when reading failed, so any keys that did load are still applied,
			// and fields whose keys are missing keep their defaults.
			parse();
			// Writing back straight after parsing fills the file with every known key at its
			// current value, including defaults for keys that were absent. A file that opened but
			// could not be read whole is left as it is.
			if (loaded) save();
		}
	}

	/**
	 * Reads the properties file from disk, false when it opened but could not be read whole
	 */
	private boolean loadFile()
	{
		FileInputStream fis = null;
		// Stays true unless properties.load throws while a stream is open.
		boolean loaded = true;

		try
		{
			// If opening fails, fis stays null and the error is only reported; the steps below
			// still run.
			fis = new FileInputStream(new File(propertiesFile));
		}
		catch (Exception ex)
		{
			UserIO.reportError("Unable to open the properties file  \"" + propertiesFile + "\": " + UserIO.getExceptionMessage(ex));
		}

		try
		{
			// With fis null, this call throws and control goes to the catch below.
			properties.load(fis);
		}
		catch (Exception ex)
		{
			UserIO.reportError("Unable to load the properties file  \"" + propertiesFile + "\": " + UserIO.getExceptionMessage(ex));
			// A failed read on an open stream gives false, so load() skips the write-back that
			// would overwrite a partly read file. When the file never opened, fis is null and the
			// result is true, so load() goes on to save and create it.
			loaded = (fis == null);
		}

		try
		{
			// Reached in every case; with fis null the call throws, and that is reported as a
			// close error.
			fis.close();
		}
		catch (Exception ex)
		{
			UserIO.reportError("Unable to close the properties file  \"" + propertiesFile + "\": " + UserIO.getExceptionMessage(ex));
		}
		return loaded;
	}

	/**
	 * Parses the properties file and put each properties in the right variable
	 */
	public void parse()
	{
		// Each block below is skipped when its key is missing or empty, leaving the field at its
		// current value. The blocks do not depend on one another, since each reads only its own
		// key.
		if (isValid("debug"))
		{
			String value = properties.getProperty("debug");

			// Invalid values are reported and the current value is kept
			if (value.equals("no")) debug = 0;
			else if (value.equals("yes")) debug = 1;
			else if (value.equals("verbose")) debug = 2;
			else if (value.equals("all")) debug = 3;
			else UserIO.reportError("Invalid debug property provided (" + value + "): valid values are no,yes,verbose,all");
			// Printed whether or not the value was accepted, so the log shows the level actually
			// in effect.
			UserIO.print(out.VERBOSE, "[PROPERTIES] debug = " + debug);

		}

		if (isValid("overwriteExisting"))
		{
			String value = properties.getProperty("overwriteExisting");

			// Invalid values are reported and the current value is kept
			if ((value.equals("yes")) || (value.equals("no")) || (value.equals("prompt"))) overwriteExisting = value;
			else UserIO.reportError("Invalid overwriteExisting property provided (" + value + "): valid values are yes,no,prompt");
			UserIO.print(out.VERBOSE, "[PROPERTIES] overwriteExisting = " + overwriteExisting);
		}

		if (isValid("deleteExisting"))
		{
			String value = properties.getProperty("deleteExisting");

			// Invalid values are reported and the current value is kept
			if ((value.equals("yes")) || (value.equals("no")) || (value.equals("prompt"))) deleteExisting = value;
			else UserIO.reportError("Invalid deleteExisting property provided (" + value + "): valid values are yes,no,prompt");
			UserIO.print(out.VERBOSE, "[PROPERTIES] deleteExisting = " + deleteExisting);
		}

		// Integer keys go through getInt, which yields 0 for text that is not an integer. A bad
		// value therefore replaces the field with 0 instead of keeping it, unlike the debug and
		// *Existing checks above.
		if (isValid("timeTolerance"))
		{
			timeTolerance = getInt("timeTolerance");
			UserIO.print(out.VERBOSE, "[PROPERTIES] timeTolerance = " + timeTolerance);
		}

		if (isValid("progressBarStep"))
		{
			progressBarStep = getInt("progressBarStep");
			UserIO.print(out.VERBOSE, "[PROPERTIES] progressBarStep = " + progressBarStep);
		}

		// Boolean keys accept only the exact lowercase strings true and false. Anything else, such
		// as True or yes, is reported and sets the field to false.
		if (isValid("pauseOnWarning"))
		{
			pauseOnWarning = getBoolean("pauseOnWarning");
			UserIO.print(out.VERBOSE, "[PROPERTIES] pauseOnWarning = " + pauseOnWarning);
		}

		if (isValid("bufferSize"))
		{
			// The file value is in Kb: 64 gives 64 * 1024 = 65536 bytes.
			bufferSize = getInt("bufferSize") * Kb;
			UserIO.print(out.VERBOSE, "[PROPERTIES] bufferSize = " + bufferSize);
		}

		if (isValid("sliceSize"))
		{
			// The file value is in Mb: 2 gives 2 * 1048576 = 2097152 bytes.
			sliceSize = getInt("sliceSize") * Mb;
			UserIO.print(out.VERBOSE, "[PROPERTIES] sliceSize = " + sliceSize);
		}

		if (isValid("purgeOldCatalogFiles"))
		{
			purgeOldCatalogFiles = getBoolean("purgeOldCatalogFiles");
			UserIO.print(out.VERBOSE, "[PROPERTIES] purgeOldCatalogFiles = " + purgeOldCatalogFiles);
		}

		if (isValid("purgeAfterBackup"))
		{
			purgeAfterBackup = getBoolean("purgeAfterBackup");
			UserIO.print(out.VERBOSE, "[PROPERTIES] purgeAfterBackup = " + purgeAfterBackup);
		}

		if (isValid("logDebugAlways"))
		{
			logDebugAlways = getBoolean("logDebugAlways");
			UserIO.print(out.VERBOSE, "[PROPERTIES] logDebugAlways = " + logDebugAlways);
		}

		if (isValid("logFlushAlways"))
		{
			logFlushAlways = getBoolean("logFlushAlways");
			UserIO.print(out.VERBOSE, "[PROPERTIES] logFlushAlways = " + logFlushAlways);
		}

		if (isValid("verifyAfterRestore"))
		{
			verifyAfterRestore = getBoolean("verifyAfterRestore");
			UserIO.print(out.VERBOSE, "[PROPERTIES] verifyAfterRestore = " + verifyAfterRestore);
		}

		if (isValid("listFilesOnSummary"))
		{
			listFilesOnSummary = getBoolean("listFilesOnSummary");
			UserIO.print(out.VERBOSE, "[PROPERTIES] listFilesOnSummary = " + listFilesOnSummary);
		}

		if (isValid("deleteAfterRestore"))
		{
			deleteAfterRestore = getBoolean("deleteAfterRestore");
			UserIO.print(out.VERBOSE, "[PROPERTIES] deleteAfterRestore = " + deleteAfterRestore);
		}

		if (isValid("hideProgressDuringBatch"))
		{
			hideProgressDuringBatch = getBoolean("hideProgressDuringBatch");
			UserIO.print(out.VERBOSE, "[PROPERTIES] hideProgressDuringBatch = " + hideProgressDuringBatch);
		}

		if (isValid("catalogDeepCheck"))
		{
			catalogDeepCheck = getBoolean("catalogDeepCheck");
			UserIO.print(out.VERBOSE, "[PROPERTIES] catalogDeepCheck = " + catalogDeepCheck);
		}

		if (isValid("printWarningsSummary"))
		{
			printWarningsSummary = getBoolean("printWarningsSummary");
			UserIO.print(out.VERBOSE, "[PROPERTIES] printWarningsSummary = " + printWarningsSummary);
		}

		if (isValid("infoAfterBackup"))
		{
			infoAfterBackup = getBoolean("infoAfterBackup");
			UserIO.print(out.VERBOSE, "[PROPERTIES] infoAfterBackup = " + infoAfterBackup);
		}

		if (isValid("outputActionWhenBackupEmpty"))
		{
			outputActionWhenBackupEmpty = getBoolean("outputActionWhenBackupEmpty");
			UserIO.print(out.VERBOSE, "[PROPERTIES] outputActionWhenBackupEmpty = " + outputActionWhenBackupEmpty);
		}

		if (isValid("removeInvalidSlicesAfterBackup"))
		{
			removeInvalidSlicesAfterBackup = getBoolean("removeInvalidSlicesAfterBackup");
			UserIO.print(out.VERBOSE, "[PROPERTIES] removeInvalidSlicesAfterBackup = " + removeInvalidSlicesAfterBackup);
		}

		// A true value can be set here, but Main.checkMemoryUtil runs after load and sets it back
		// to false when the classmexer classes or its -javaagent argument are missing.
		if (isValid("memoryStats"))
		{
			memoryStats = getBoolean("memoryStats");
			UserIO.print(out.VERBOSE, "[PROPERTIES] memoryStats = " + memoryStats);
		}

		if (isValid("summaryMaxFiles"))
		{
			summaryMaxFiles = getInt("summaryMaxFiles");
			UserIO.print(out.VERBOSE, "[PROPERTIES] summaryMaxFiles = " + summaryMaxFiles);
		}

		if (isValid("deepFileAnalysis"))
		{
			deepFileAnalysis = getBoolean("deepFileAnalysis");
			UserIO.print(out.VERBOSE, "[PROPERTIES] deepFileAnalysis = " + deepFileAnalysis);
		}

		if (isValid("maxSlicesPerVolume"))
		{
			maxSlicesPerVolume = getInt("maxSlicesPerVolume");
			UserIO.print(out.VERBOSE, "[PROPERTIES] maxSlicesPerVolume = " + maxSlicesPerVolume);
		}

		if (isValid("maxVolumeSize"))
		{
			// The file value is in Mb, so 1024 becomes 1073741824 bytes. The product is a long, so
			// 2048 or more does not wrap past Integer.MAX_VALUE.
			maxVolumeSize = getInt("maxVolumeSize") * (long) Mb;
			UserIO.print(out.VERBOSE, "[PROPERTIES] maxVolumeSize = " + maxVolumeSize);
		}
                
                if (isValid("guiDebug"))
		{
                    guiDebug = getBoolean("guiDebug");
                    UserIO.print(out.VERBOSE, "[PROPERTIES] guiDebug = " + guiDebug);
		}

                if (isValid("restoreOpenedTabs"))
		{
                    restoreOpenedTabs= getBoolean("restoreOpenedTabs");
                    UserIO.print(out.VERBOSE, "[PROPERTIES] restoreOpenedTabs = " + restoreOpenedTabs);
		}

                // Add openedTabs from properties file
                if ( isValid("openedTabs")){
                    // Clearing first makes the file's list replace the current entries instead of
                    // adding to them.
                    openedTabs.clear();
                    // The value is split on semicolons, so a;b;c gives three tabs. split drops
                    // trailing empty pieces, so a;b; gives two, while an empty piece in the
                    // middle, as in a;;b, is kept as an empty entry.
                    for(String openedTab : properties.getProperty("openedTabs").split("\\;")){
                        UserIO.print(out.VERBOSE, "[PROPERTIES] openedTabs = " + openedTab);
                        openedTabs.add(openedTab);
                    }
		}


                if (isValid("confirmExit"))
		{
                    confirmExit = getBoolean("confirmExit");
                    UserIO.print(out.VERBOSE, "[PROPERTIES] confirmExit = " + confirmExit);
		}

                // The index is taken as given and is not compared with the size of openedTabs
                // here.
                if (isValid("openedTabsSelectedIndex"))
		{
                    openedTabsSelectedIndex = getInt("openedTabsSelectedIndex");
                    UserIO.print(out.VERBOSE, "[PROPERTIES] openedTabsSelectedIndex = " + openedTabsSelectedIndex);
		}

                if (isValid("fileTreeMaxItems"))
		{
                    fileTreeMaxItems = getInt("fileTreeMaxItems");
                    UserIO.print(out.VERBOSE, "[PROPERTIES] fileTreeMaxItems = " + fileTreeMaxItems);
		}
                if (isValid("textAreaMaxItems"))
		{
                    textAreaMaxItems = getInt("textAreaMaxItems");
                    UserIO.print(out.VERBOSE, "[PROPERTIES] textAreaMaxItems = " + textAreaMaxItems);
		}
	}

	/**
	 * Checks if a property exists and is valid
	 */
	private boolean isValid(String property)
	{
		// A key written as key= with no value counts as absent, so its field keeps its current
		// value.
		if (properties.getProperty(property) == null || properties.getProperty(property).equals("")) return false;
		else return true;
	}

	/**
	 * Returns an integer property from the properties file
	 */
	private int getInt(String property)
	{
		// Returned unchanged when parsing fails, so callers get 0 for bad input. parseInt also
		// rejects values outside the int range and text with a trailing space.
		int result = 0;

		try
		{
			result = Integer.parseInt(properties.getProperty(property));
		}
		catch (Exception ex)
		{
			UserIO.reportError("Invalid " + property + " property provided (" + properties.getProperty(property) + "): it must be an integer");
		}
		return result;
	}

	/**
	 * Returns a boolean property from the properties file
	 */
	private boolean getBoolean(String property)
	{
		// The comparison is case-sensitive. Callers only reach this after isValid, so the property
		// is never null here.
		if (properties.getProperty(property).equals("true")) return true;
		else if (properties.getProperty(property).equals("false")) return false;
		else
		{
			UserIO.reportError("Invalid " + property + " property provided (" + properties.getProperty(property) + "): it must be true or false");
			return false;
		}
	}

	/**
	 * Sets a property value
	 * 
	 * @param name
	 *            Option name
	 * @param value
	 *            Option value
	 */
	public void set(String name, String value)
	{
		// Changes only the raw properties. Fields pick up the value on the next parse(), and it
		// reaches disk on the next save().
		properties.setProperty(name, value);
	}

	/**
	 * Collects information into the properties file
	 */
	public void save()
	{
                // Reads and writes through Main.settings rather than this, so it acts on this
                // object only while it is the instance Main stored. Main assigns that before
                // calling load, so load's write-back works on the same object.
                Main.settings.properties.setProperty("confirmExit", "" + Main.settings.confirmExit);
                Main.settings.properties.setProperty("restoreOpenedTabs", "" + Main.settings.restoreOpenedTabs);
                Main.settings.properties.setProperty("guiDebug", "" + Main.settings.guiDebug);
                Main.settings.properties.setProperty("fileTreeMaxItems", "" + Main.settings.fileTreeMaxItems);
                Main.settings.properties.setProperty("textAreaMaxItems", "" + Main.settings.textAreaMaxItems);
		// A debug level outside 0 to 3 leaves the empty string. isValid treats that as absent on
		// the next parse, so debug then keeps its default of 0.
		String debugString = "";
		if (Main.settings.debug == 0) debugString = "no";
		if (Main.settings.debug == 1) debugString = "yes";
		if (Main.settings.debug == 2) debugString = "verbose";
		if (Main.settings.debug == 3) debugString = "all";
                Main.settings.properties.setProperty("debug", debugString);
		Main.settings.properties.setProperty("memoryStats", "" + Main.settings.memoryStats);
		Main.settings.properties.setProperty("timeTolerance", "" + Main.settings.timeTolerance);
		Main.settings.properties.setProperty("pauseOnWarning", "" + Main.settings.pauseOnWarning);
		Main.settings.properties.setProperty("overwriteExisting", "" + Main.settings.overwriteExisting);
		Main.settings.properties.setProperty("deleteExisting", "" + Main.settings.deleteExisting);
		Main.settings.properties.setProperty("progressBarStep", "" + Main.settings.progressBarStep);
		// Sizes are divided back into file units: 65536 / 1024 = 64, and maxVolumeSize 1073741824
		// / 1048576 = 1024. Integer division drops any remainder smaller than one unit.
		Main.settings.properties.setProperty("bufferSize", "" + Main.settings.bufferSize / Main.settings.Kb);
		Main.settings.properties.setProperty("sliceSize", "" + Main.settings.sliceSize / Main.settings.Mb);
		Main.settings.properties.setProperty("maxSlicesPerVolume", "" + Main.settings.maxSlicesPerVolume);
		Main.settings.properties.setProperty("maxVolumeSize", "" + Main.settings.maxVolumeSize / Main.settings.Mb);
		Main.settings.properties.setProperty("purgeOldCatalogFiles", "" + Main.settings.purgeOldCatalogFiles);
		Main.settings.properties.setProperty("purgeAfterBackup", "" + Main.settings.purgeAfterBackup);
		Main.settings.properties.setProperty("logDebugAlways", "" + Main.settings.logDebugAlways);
		Main.settings.properties.setProperty("logFlushAlways", "" + Main.settings.logFlushAlways);
		Main.settings.properties.setProperty("verifyAfterRestore", "" + Main.settings.verifyAfterRestore);
		Main.settings.properties.setProperty("listFilesOnSummary", "" + Main.settings.listFilesOnSummary);
		Main.settings.properties.setProperty("summaryMaxFiles", "" + Main.settings.summaryMaxFiles);
		Main.settings.properties.setProperty("deleteAfterRestore", "" + Main.settings.deleteAfterRestore);
		Main.settings.properties.setProperty("hideProgressDuringBatch", "" + Main.settings.hideProgressDuringBatch);
		Main.settings.properties.setProperty("catalogDeepCheck", "" + Main.settings.catalogDeepCheck);
		Main.settings.properties.setProperty("printWarningsSummary", "" + Main.settings.printWarningsSummary);
		Main.settings.properties.setProperty("infoAfterBackup", "" + Main.settings.infoAfterBackup);
		Main.settings.properties.setProperty("outputActionWhenBackupEmpty", "" + Main.settings.outputActionWhenBackupEmpty);
		Main.settings.properties.setProperty("removeInvalidSlicesAfterBackup", "" + Main.settings.removeInvalidSlicesAfterBackup);
		Main.settings.properties.setProperty("deepFileAnalysis", "" + Main.settings.deepFileAnalysis);

		// Keys not set above, such as openedTabs and openedTabsSelectedIndex, are stored with
		// whatever value properties already holds.
		saveFile();
	}

	/**
	 * Saves the properties file to be reloaded on next startup
	 */
	private void saveFile()
	{
		// Without a path, save() only updates the in-memory properties.
		if (propertiesFile != null)
		{
			FileOutputStream fos = null;

			try
			{
				// Opening for output truncates the file at once, before store writes anything.
				fos = new FileOutputStream(new File(propertiesFile));
			}
			catch (Exception ex)
			{
				UserIO.reportError("Unable to open for writing the properties file  \"" + propertiesFile + "\": " + UserIO.getExceptionMessage(ex));
			}

			try
			{
				// The null comment argument means no header comment is written; Properties.store
				// still adds its own timestamp comment line.
				properties.store(fos, null);
			}
			catch (Exception ex)
			{
				UserIO.reportError("Unable to save the properties file  \"" + propertiesFile + "\": " + UserIO.getExceptionMessage(ex));
			}

			try
			{
				// As in loadFile, a null fos makes this call throw, and the error is reported
				// instead of being passed up.
				fos.close();
			}
			catch (Exception ex)
			{
				UserIO.reportError("Unable to close the properties file  \"" + propertiesFile + "\": " + UserIO.getExceptionMessage(ex));
			}
		}
	}
}
