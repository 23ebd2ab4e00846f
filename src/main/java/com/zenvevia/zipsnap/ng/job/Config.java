/*
 * Holds one backup job's settings: parse reads a text file of "name = value" lines, passes each
 * pair to string2setting to fill the public fields, then checks the configured directories against
 * the current command. setting2string turns the same eight keys back into text, and generate
 * writes them, each after a '#' comment line that parse skips, into a file that parse can read
 * again. Building a Config sets the UTC zone on timestampFormatter, turns off pauseOnWarning in
 * the shared Main.settings and sets the per-thread initialized flag. The interactive setting also
 * writes overwrite and delete flags into Main.settings, so parsing changes state outside this
 * object.
 */
package com.zenvevia.zipsnap.ng.job;

import static com.zenvevia.zipsnap.ng.Main.lineSeparator;
import static com.zenvevia.zipsnap.ng.job.Job.exit;
import static com.zenvevia.zipsnap.ng.job.util.FileIO.checkDirectory;
import static com.zenvevia.zipsnap.ng.job.util.FileIO.getAbsolutePath;
import static com.zenvevia.zipsnap.ng.job.util.FileIO.nativeToNeutral;
import static com.zenvevia.zipsnap.ng.job.util.FileIO.neutralToNative;
import static com.zenvevia.zipsnap.ng.job.util.UserIO.getExceptionMessage;
import static com.zenvevia.zipsnap.ng.job.util.UserIO.print;
import static com.zenvevia.zipsnap.ng.job.util.UserIO.reportError;
import static com.zenvevia.zipsnap.ng.job.util.UserIO.reportWarning;
import static com.zenvevia.zipsnap.ng.job.util.UserIO.out;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.Settings;
import com.zenvevia.zipsnap.ng.job.unit.FileUnit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Config {
	
	/**
	 * Chosen by the restoreInto value: empty gives origin, a value containing "->" gives
	 * mergeDirectory, any other value gives extractInto.
	 */
	public static enum restoreType {origin,mergeDirectory,extractInto};
	
	public String propertiesFile="PropertiesCLI";
	public Settings properties;

	/**
	 * Per-thread flag, set to true by the constructor; on a thread where no Config was built,
	 * get() returns null.
	 */
	public static ThreadLocal<Boolean> initialized = new ThreadLocal<Boolean>();
	public FileUnit archive=null;
	public List<FileUnit> sources= new ArrayList<FileUnit>();
	public List<FileUnit> directories= new ArrayList<FileUnit>();
	/**
	 * Only timestampFormatter is switched to UTC by the constructor; dateFormatter and
	 * dateTimeFormatter keep the JVM default time zone.
	 */
	public SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss",Locale.ENGLISH);
	public SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd",Locale.ENGLISH);
	public SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.ENGLISH);
	public int snapshot=-1;
	public String jobName=null;
	public Pattern filter=null;
	public String password=null;
	public boolean interactive=true;
	public String hostname=null;
	public String runAfterBackup=null;
	/**
	 * -1 marks an unset value; setting2string writes it back as an empty string.
	 */
	public int purgeAfterDays=-1;
	
	public String shadowDevice=null;
	public String shadowVolume=null;
	
	/**
	 * Stays null until a restoreInto line is parsed; setting2string then returns an empty string
	 * for restoreInto.
	 */
	public restoreType restoreMode;
	public FileUnit extractInto=null;
	/**
	 * Keys are source paths in neutral form, values are the destination directories they are
	 * merged into.
	 */
	public HashMap<String, FileUnit> mergeDirectory=new HashMap<String, FileUnit>(); 

	
	// timestamps are in UTC and warnings do not pause the job
	public Config(){
		timestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Main.settings.pauseOnWarning=false;
		initialized.set(new Boolean(true));
	}

	public void parse(File configFile){
		BufferedReader br=null;
		jobName=configFile.getName();
		
		// remove the file extension from the name
		if (jobName.indexOf(".")>0){
			// indexOf>0 leaves names that only start with a dot untouched, and lastIndexOf strips
			// just the final extension, so "nightly.v2.cfg" becomes "nightly.v2".
			jobName=jobName.substring(0, jobName.lastIndexOf("."));
		}
		hostname=getHostname();
		
		
		// read the config file 
		try{
			// open the config file 
			br=new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));

		}catch (Exception e){
			reportError("Unable to open configuration file \""+configFile.getPath()+"\": "+getExceptionMessage(e));
		}
		
		// print the hostname
		print(out.DEBUG,"Hostname: "+hostname);

		// read the file line by line
		Pattern configLinePattern = Pattern.compile("\\s*([^\\s]+)\\s*=\\s*(.*)\\s*");
		Matcher m;
		// Counts every physical line, blank and comment lines included, so error messages name the
		// line as it appears in the file.
		int lineNum=1;
		String name;
		String value;
		while(true){
			String lineString=null;
			try{
				// ready() returning false ends the loop once the reader has no more input.
				if (!br.ready()) break;
				lineString=br.readLine().trim();
			} catch (Exception e){
				reportError("Unable to read line "+lineNum+" of the configuration file \""+configFile.getPath()+"\": "+getExceptionMessage(e));
			}
			
			// read the name and the value of the config variable
			if ((!lineString.isEmpty()) && (!lineString.startsWith("#"))){
				// The name is one run of non-whitespace and the value is everything after the '=';
				// for "key=a=b" written without spaces, the greedy name backtracks only to the
				// last '=', giving name "key=a" and value "b", which string2setting then skips as
				// unknown.
				m =  configLinePattern.matcher(lineString);
				if (!m.matches()) {
					reportError("Unable to read line "+lineNum+" of the configuration file \""+configFile.getPath()+"\": line is malformed");
				}
				name=m.group(1);
				value=m.group(2);
				print(out.VERBOSE,"[CONFIG-LINE] '"+name+"' = '"+value+"'");
				
				// process the setting 
				string2setting(name,value);
			}
			lineNum++;
		}
		try{
			br.close();
		}catch (Exception e){}


		// print the shadow copy device
		if (shadowDevice!=null) print(out.DEBUG,"Shadow copy device: "+shadowDevice);
		
		// check the buffer size
		if (Main.settings.bufferSize > Main.settings.sliceSize) {
			reportError("bufferSize ("+Main.settings.bufferSize+") cannot be bigger than sliceSize ("+Main.settings.sliceSize+")"); 
		}
		
		
		// Backup (backup command only)
		// - directoriesToBackup: must exist and cannot be empty if the command is "backup"
		// - backupDirectory: checked for all the commands
		
		// check the destination directory
		checkDirectory(archive);
		
		// if the command is backup, check it
		if (Job.command.get().equals("backup")){
			
			// check if the directoriesToBackup contains at least one element
			if (sources.isEmpty()) reportError("directoriesToBackup cannot be empty");
			
			// check the directoriesToBackup 
			Pattern drivePattern = Pattern.compile("^([A-Za-z]):");
			for (FileUnit directory : sources){
				// test if the directory exists
				checkDirectory(directory);
				
				// make sure all the directories are on the same drive
				if ((shadowDevice!=null) && (System.getProperty("os.name").toLowerCase().contains("windows"))){
					// The drive check runs only on Windows with a shadow device set; the first
					// source's letter becomes shadowVolume unless one is already set, and later
					// sources are compared without case, so "C:\a" and "c:\b" pass while "D:\x" is
					// reported.
					m =  drivePattern.matcher(directory.nativeName);
					if (m.find()){
						String drive=m.group(1);
						if (shadowVolume==null) shadowVolume=drive;
						if (!shadowVolume.equalsIgnoreCase(drive)) reportError("When shadow copy is enabled all the source directories must be in the same drive. "+directory.nativeName+" is not on drive "+shadowVolume+":\\");
					} else {
						reportError("Cannot determine the drive letter of "+directory.nativeName);
					}
				}
			}
			
		} else if (Job.command.get().equals("restore")) { 
			// if the command is restore, check the restore directories
			if (restoreMode==restoreType.extractInto) checkDirectory(extractInto);
			else if (restoreMode==restoreType.mergeDirectory){
				for (FileUnit directory : mergeDirectory.values()){
					checkDirectory(directory);
				}
			}
		}
		
		
	}
	
	/**
	 * Keys match exactly and with case; an unknown key only raises a warning. An empty value
	 * returns early and leaves the field as it was, except directoriesToBackup, which is cleared
	 * first, and restoreInto, where empty selects origin.
	 */
	public void string2setting(String what, String value){

		// parse the variable and assign the value to the right global variable 
		if (what.equals("directoriesToBackup")) {
			// directoriesToBackup
			sources.clear();
			if (value.equals("")) return;
			// Java's split drops trailing empty strings, so "c:\a;" yields one directory and
			// "c:\a;c:\b" yields two.
			String [] directories=value.split("\\;"); // could be only one, but the split wouldn't kill it
			for (String directory : directories){
				FileUnit u=new FileUnit(getAbsolutePath(directory),"",true);
				print(out.VERBOSE,"[CONFIG] source directory = "+u.nativeName);
				sources.add(u);
			}			
		} else if (what.equals("backupDirectory")){
			// backupDirectory
			if (value.equals("")) return;
			archive=new FileUnit(getAbsolutePath(value),"",true,false);
			print(out.VERBOSE,"[CONFIG] destination directory = "+archive.nativeName);
		} else if (what.equals("interactive")) {
			// interactive
			if (value.equals("yes")) return;
			interactive=false; // in case of a not interactive backup, also replace and delete directive should be given
			Main.settings.overwriteExisting="yes";
			Main.settings.deleteExisting="yes";
			print(out.VERBOSE,"[CONFIG] interactive = "+interactive);
			
		} else if (what.equals("runAfterBackup")) {
			// runAfterBackup
			if (value.equals("")) return;
			runAfterBackup=value;
			print(out.VERBOSE,"[CONFIG] runAfterBackup = "+runAfterBackup);
			
		} else if (what.equals("password")) {
			// password
			if (value.equals("")) return;
			password=value;
			// The password is masked in the log.
			print(out.VERBOSE,"[CONFIG] password = ********");

		} else if (what.equals("filter")) {
			// filter
			if (value.equals("")) return;
			try{
				// Compiled with default flags, so the filter is case-sensitive.
				filter=Pattern.compile(value);
			}catch (Exception e){
				reportError("Unable to compile the specified regex filter string \""+value+"\": "+getExceptionMessage(e));
			}
			print(out.VERBOSE,"[CONFIG] filter = "+filter.pattern());

		} else if (what.equals("purgeAfterDays")) {
			// purge
			if (value.equals("")) return;
			try{
				// A non-numeric value is turned into -1 so that the one negative check below
				// rejects both "abc" and "-3"; 0 is accepted.
				purgeAfterDays=Integer.parseInt(value);
			}catch (Exception e){
				purgeAfterDays=-1;
			}
			if (purgeAfterDays<0) {
				reportError("Invalid purgeAfterDays parameter \""+value+"\" specified: must be a nonnegative integer");
			}
			print(out.VERBOSE,"[CONFIG] purgeAfterDays = "+purgeAfterDays);
			
		} else if (what.equals("restoreInto")) {
			// restoreInto
			mergeDirectory.clear();
			extractInto=null;
			if (value.equals("")){
				restoreMode=restoreType.origin;
			} else if (value.contains("->")){
				restoreMode=restoreType.mergeDirectory;
				List<String> pairs = new ArrayList<String>();
				if (value.contains(";")){
					pairs=Arrays.asList(value.split(";"));
				} else {
					pairs.add(value);
				}
				for (String pair : pairs){
					// "c:\a->d:\b" splits into source "c:\a" and destination "d:\b"; in "a->b->c"
					// only the first two parts are used.
					String match[]=pair.split("->");
					String source=match[0];
					// a pair without destination yields a single element
					String destination=match.length>1?match[1]:"";
					// A pair with an empty side, such as "->d:\x" or "c:\x->", is skipped.
					if ((source.equals("")) || (destination.equals(""))) continue;
					print(out.VERBOSE,"[CONFIG] merge "+source+" with "+destination);
					FileUnit destinationFileUnit=new FileUnit(getAbsolutePath(neutralToNative(destination)),"",true);
					// The source key is stored in neutral form and the destination as an absolute
					// native path; a repeated source replaces the earlier mapping.
					mergeDirectory.put(nativeToNeutral(source), destinationFileUnit);
				}				
			} else {
				restoreMode=restoreType.extractInto;
				FileUnit u=new FileUnit(getAbsolutePath(value),"",true);
				extractInto=u;
				print(out.VERBOSE,"[CONFIG] extractInto directory = "+u.nativeName);
			}
			print(out.VERBOSE,"[CONFIG] restore mode = "+restoreMode);
		} else {
			reportWarning(out.INFO,"Skipping unknown configuration setting "+what);
		}
	}
	
	/**
	 * Returns the text form of a setting that string2setting accepts, and an empty string for any
	 * unset value.
	 */
	public String setting2string(String what){
		// return the string form of the requested setting
		if (what.equals("directoriesToBackup")) {
			// directoriesToBackup
			String directoriesToBackupString="";
			for (int i=0;i<sources.size();i++){
				directoriesToBackupString+=sources.get(i).nativeName;
				if (i!=sources.size()-1) directoriesToBackupString+=";";
			}
			if (sources.size()==0) directoriesToBackupString="";
			return directoriesToBackupString;
		} else if (what.equals("backupDirectory")){
			// backupDirectory
			return archive!=null?archive.nativeName:"";
		} else if (what.equals("password")){
			// password
			return password!=null?password:"";
		} else if (what.equals("runAfterBackup")){
			// runAfterBackup
			return runAfterBackup!=null?runAfterBackup:"";
		} else if (what.equals("purgeAfterDays")){
			// purgeAfterDays
			return purgeAfterDays!=-1?purgeAfterDays+"":"";
		} else if (what.equals("restoreInto")) {
			// restoreInto
			String restoreIntoString="";
			if (restoreMode==restoreType.extractInto){
				restoreIntoString=extractInto.nativeName;
			} else if (restoreMode==restoreType.mergeDirectory){
				int i=0;
				// HashMap order decides the pair order, so it may differ from the order in the
				// file; i puts ';' only between pairs, giving "a->x;b->y" for two entries.
				for (Map.Entry<String, FileUnit> entry : mergeDirectory.entrySet()){
					restoreIntoString+=neutralToNative(entry.getKey())+"->"+entry.getValue().nativeName;
					if (i!=mergeDirectory.size()-1) restoreIntoString+=";";
					i++;
				}
				return restoreIntoString;
			}
			return restoreIntoString;
		} else if (what.equals("interactive")){
			// interactive
			return interactive?"yes":"no";
		} else if (what.equals("filter")){
			// filter
			return filter!=null?filter.pattern():"";
		} else {
			// Only the eight keys handled above can be written.
			reportError("Invalid configuration setting requested for writing: "+what);
		}
		
		return "";
	}
	

	/**
	 * Keeps only the part before the first dot, so "host1.lan" becomes "host1"; a name such as
	 * ".x" splits to an empty first part, and like a null or empty name it becomes "N.A.".
	 */
	private String getHostname(){
		// retrieve the hostname and if it is a fqdn, strip the domain part
		String hostname=null;
		try {
			hostname=InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			reportError("Unable to determine the hostname: "+getExceptionMessage(e));
		}
		if ((hostname!=null) && hostname.contains(".")) hostname=hostname.split("\\.")[0];
		if ((hostname==null) || (hostname.equals(""))) hostname="N.A.";
		
		return hostname;
	}
	
	/**
	 * Unless overwrite is set, an existing file is reported as an error; each value comes from
	 * setting2string and is written in the "name = value" form that parse reads back.
	 */
	public void generate(File configFile, boolean overwrite){
		print(out.INFO, "Requested action: SAVE JOB CONFIG...",false);
		
		// bail out if it doesn't overwrite and the file exists
		if ((!overwrite) && (configFile.exists())){
			reportError("A configuration file with the same name already exists at given location");
		}
		
		// open the file
		BufferedWriter bos = null;
		try{
			bos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile)));
			bos.write("## ZipSnapNG Configuration file"+lineSeparator);
			bos.write(lineSeparator);
			bos.write("# directoriesToBackup: location on the filesystem to be included in the backup. Multiple sources can be added, separated by \";\" (e.g. c:\\dir1;c:\\dir2). Mandatory if command is \"backup\""+lineSeparator);
			bos.write("directoriesToBackup = "+setting2string("directoriesToBackup")+lineSeparator);
			bos.write("# backupDirectory: location on the filesystem where the backup will be stored. Mandatory for all the commands"+lineSeparator);
			bos.write("backupDirectory = "+setting2string("backupDirectory")+lineSeparator);
			bos.write(lineSeparator);
			bos.write("# password: set an optional password for the backup/restore proccess (default: empty)"+lineSeparator);
			bos.write("password = "+setting2string("password")+lineSeparator);
			bos.write("# runAfterBackup: optional command to run after the backup. The backup directory will passed as first parameter, the backup file as second parameter (default: empty)"+lineSeparator);
			bos.write("runAfterBackup = "+setting2string("runAfterBackup")+lineSeparator);
			bos.write("# purgeAfterDays: optional number of days after which snapshots older than the threshold will be deleted. Pruning happens just after the backup process (default: empty)"+lineSeparator);
			// The extra space after '=' does no harm, because the parse pattern allows any
			// whitespace around '='.
			bos.write("purgeAfterDays =  "+setting2string("purgeAfterDays")+lineSeparator);
			bos.write(lineSeparator);
			bos.write("# restoreInto: instruct how to restore the snapshot. Available options are:"+lineSeparator);
			bos.write("# - if empty, the files will be restored to the origin location"+lineSeparator);
			bos.write("# - if a directory is provided, the files will be extracted there with the origin location converted into a folder (e.g. c:\\dir\\subdir\\file.txt -> c:\\restoreInto\\c-dir-subdir\\file.txt)"+lineSeparator);
			bos.write("# - if source/destination mapping is provided separated by \"->\", the files will be restored by merging the original and destination directories configured in the mapping. Multiple pairs can be configured  separated by \";\" (e.g. c:\\original1,c:\\destination1;c:\\original2,c:\\destination2)"+lineSeparator);
			bos.write("restoreInto = "+setting2string("restoreInto")+lineSeparator);
			bos.write(lineSeparator);
			bos.write("# interactive: require the interaction of the user. Set to \"no\" when running in a batch job (default: yes)"+lineSeparator);
			bos.write("interactive = "+setting2string("interactive")+lineSeparator);
			bos.write("# filter: optional regex filter to be applied for all the commands (default: empty)"+lineSeparator);
			bos.write("filter = "+setting2string("filter")+lineSeparator);
			bos.close();
		}catch (Exception e){
			try{
				// The writer is closed before the error is reported, and any failure while closing
				// is ignored.
				if (bos!=null) bos.close();
			}catch (Exception e1){}
			reportError("Unable to generate job template file: "+getExceptionMessage(e));			
		}
		print(out.INFO, "done");
		exit(0);
	}
}
