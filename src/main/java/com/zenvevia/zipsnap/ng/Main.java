package com.zenvevia.zipsnap.ng;

import com.zenvevia.zipsnap.ng.gui.GUI;
import com.zenvevia.zipsnap.ng.job.Config;
import com.zenvevia.zipsnap.ng.job.Job;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * The Main class
 */
public class Main
{
	/**
	 * Version parts are combined in init() into versionString, which is shown in programTitle.
	 */
	private static int						versionMajor		= 3;
	private static int						versionMinor		= 1;
	private static int						versionPatch		= 0;
	private static String					versionRelease		= "";
	private static String					build				= "20150518";
	public static String					website				= "http://www.project-site.example";

	public static double					version;
	public static String					programTitle;

	public static String					lineSeparator		= null;
	public static String					fileSeparator		= null;
	public static String					neutralSeparator	= "/";

	public static Settings					settings			= null;					// All the settings collected in a single class

	private static boolean					isGUI				= false;				// GUI or not

	private static String					versionString;

	/**
	 * Initializes the version information and the system separators
	 */
	private static void init()
	{
		version = versionMajor + versionMinor / 10.0 + versionPatch / 100.0;
		// With 3, 1 and 0 this gives "3.1.0", and a non-empty versionRelease appends "-" plus the
		// release.
		versionString = versionMajor + "." + versionMinor + "." + versionPatch;
		if (!versionRelease.equals("")) versionString += "-" + versionRelease;
		programTitle = "ZipSnapNG v" + versionString;
		if (!build.equals("")) programTitle += " (build " + build + ")";

		// Read once at startup. Code that needs the platform separators depends on init() running
		// before anything else.
		fileSeparator = System.getProperty("file.separator");
		lineSeparator = System.getProperty("line.separator");

		// Marks the one-time initialization as not yet done
		Config.initialized.set(new Boolean(false));
	}

	/**
	 * Checks if the required jar file is imported (only when memoryStats=true)
	 */
	private static void checkMemoryUtil()
	{
		// Stats stay enabled only if both classmexer classes load and the JVM was started with
		// classmexer.jar as a -javaagent. Otherwise the flag is switched off for this run.
		if (settings.memoryStats)
		{
			try
			{
				Class.forName("com.javamex.classmexer.MemoryUtil");
				Class.forName("com.javamex.classmexer.Agent");
			}
			catch (Exception ex)
			{
				GUI.print(new Boolean(settings.memoryStats).toString());
				settings.memoryStats = false;
			}

			// Check if classmexer is under the javaagent command
			boolean found = false;
			RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
			for (String argument : runtimeMxBean.getInputArguments())
			{
				// Both parts must appear in the same argument, for example
				// "-javaagent:/lib/classmexer.jar".
				if (argument.startsWith("-javaagent:") && argument.contains("classmexer.jar")) found = true;
			}
			if (found == false) settings.memoryStats = false;
		}
	}

	/**
	 * MAIN !!!
	 * 
	 * @param args
	 *            [archives...]
	 */
	public static void main(String[] args)
	{
		// Must run first: it fills the title and separators and resets the one-time Config
		// initialization flag.
		init();

		// Settings must be assigned to Main.settings before load(), because save() reads through
		// Main.settings.
		settings = new Settings();
		settings.load();
		// Runs after load() because memoryStats can come from the properties file.
		checkMemoryUtil();

		// Only an exact "gui" as the first argument selects GUI mode. Anything else, including no
		// arguments, runs a console job with all arguments.
		if (args.length > 0 && args[0].equals("gui")) isGUI = true;

		// Create the GUI object (necessary even in console mode)
		GUI gui = new GUI(isGUI);

		if (isGUI)
		{
			// Graphical user interface
			gui.show();
		}
		else
		{
			// Create the Job object and run it
			Job job = new Job(isGUI);
			job.run(null, args);
		}
	}
}
