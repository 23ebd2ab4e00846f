package com.zenvevia.zipsnap.ng.job;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.job.Config.restoreType;
import com.zenvevia.zipsnap.ng.job.unit.FileUnit;
import com.zenvevia.zipsnap.ng.job.unit.SliceUnit;
import com.zenvevia.zipsnap.ng.job.unit.SnapshotUnit;
import com.zenvevia.zipsnap.ng.job.util.FileIO;
import com.zenvevia.zipsnap.ng.job.util.UserIO;
import com.zenvevia.zipsnap.ng.job.util.UserIO.out;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Holds a job's parsed catalog: snapshots in 1-based number order, files sorted after loading, and
 * slices keyed by checksum and shared across files. Reads and writes the zipped text catalog and
 * checks its consistency.
 */
public class Catalog {
	// In-memory cache of all snapshot information from the catalog
	public final List<SnapshotUnit> snapshotsIndex = new ArrayList<>();
	public final List<FileUnit> files = new ArrayList<>();
	public final HashMap<String, SliceUnit> slices = new HashMap<>();

	// Variables used for loading and saving catalogs
	private Pattern catalogNamePattern = null;
	public File catalogFile = null;
	
	public void reload() {
		snapshotsIndex.clear();
		files.clear();
		// The directory list is rebuilt from the file lines during load, so it must be cleared
		// along with the cached entries.
		Job.config.get().directories.clear();
		slices.clear();
		load();
	}
	
	@SuppressWarnings("resource")
	public void load() {
		BufferedReader br = null;
		ZipFile zf = null;
		
		// Initialize variables
		int numSnapshots = 0;
		int numFiles = 0;
		int numSlices = 0;
		double versionNum = 0;

		// Prepare patterns for locating catalog files
		catalogNamePattern = Pattern.compile("zipsnap\\." + Pattern.quote(Job.config.get().jobName) + "\\.([0-9]+)\\.([0-9]{8}\\-[0-9]{6})\\.catalog\\.zip");
		
		// Find a catalog file in the chosen archive directory
		catalogFile = getLatestCatalog();
		if(catalogFile == null) {
			UserIO.print(out.DEBUG, "Latest catalog file: (none found)");
			return;
		} else {
			UserIO.print(out.DEBUG, "Latest catalog file: " + catalogFile.getName());
		}
		String catalogFileName = catalogFile.getName();

		// Check to see that the catalog file exists
		if(!catalogFile.exists()) {
			UserIO.reportError("Catalog \"" + catalogFileName + "\" does not exist.");
		}
		
		// Open catalog file for reading
		try {
			// NB: the resource is not closed by the method!
			zf = new ZipFile(catalogFile);
			// The entry inside the zip has the zip's base name with ".txt": "x.catalog.zip" holds
			// "x.catalog.txt". That is the name writeToFile adds.
			String zippedFilename = catalogFileName.substring(0, catalogFileName.lastIndexOf(".")) + ".txt";
			FileHeader fileHeader = zf.getFileHeader(zippedFilename);
			br = new BufferedReader(new InputStreamReader(zf.getInputStream(fileHeader)));
		} catch(Exception e) {
			UserIO.reportError("Unable to open the catalog \"" + catalogFileName + "\": " + UserIO.getExceptionMessage(e));
		}
		
		// Read in catalog information
		String lineString;
		// lineNum counts every physical line, comments and blanks included, so messages point at
		// the real line.
		int lineNum = 1;
		while(true) {
			lineString = null;
			// Read in one line
			try {
				if(br.ready()) {
					// Trimming cannot cut into a name, because file lines start with their prefix
					// and end with ';'.
					lineString = br.readLine().trim();
				} else {
					break;
				}
			} catch(Exception e) {
				UserIO.reportError("Unable to read line " + lineNum + " of catalog \"" + catalogFileName + "\": " + UserIO.getExceptionMessage(e));
			}
			// If line string is empty or starts with a '#', ignore this line and move to the next one
			if(!lineString.isEmpty() && !lineString.startsWith("#")) {
				// Parse catalog line
				try {
					// If catalog version number, parse it and remember versionNum
					if(lineString.startsWith("v:")) {
						Pattern patternZipSnapVersion = Pattern.compile(Pattern.quote("v:") + "([0-9]+\\.[0-9]+)");
						Matcher m = patternZipSnapVersion.matcher(lineString);
						if(!m.matches()) {
							throw new Exception("Malformed VERSION line.");
						}
						versionNum = Double.parseDouble(m.group(1));
						// If catalog is too recent, print warning
						if(versionNum > Main.version) {
							UserIO.reportWarning(out.INFO, "Catalog \"" + catalogFileName + "\" was created by a newer version of the program, and may not be read correctly.");
						}
						// If catalog is too old, report an error
						if(versionNum < 3) {
							UserIO.reportError("Catalog \"" + catalogFileName + "\" was created by an older version of the program, and may not be read correctly.");
						}
					// If number of snapshots, parse it and remember
					} else if(lineString.startsWith("ns:")) {
						Pattern patternNumberOfSnapshots = Pattern.compile(Pattern.quote("ns:") + "([0-9]+)");
						Matcher m = patternNumberOfSnapshots.matcher(lineString);
						if(!m.matches()) {
							throw new Exception("Malformed NUMBER_OF_SNAPSHOTS line.");
						}
						numSnapshots = Integer.parseInt(m.group(1));
					// If number of files, parse it and remember
					} else if(lineString.startsWith("nf:")) {
						Pattern patternNumberOfFiles = Pattern.compile(Pattern.quote("nf:") + "([0-9]+)");
						Matcher m = patternNumberOfFiles.matcher(lineString);
						if(!m.matches()) {
							throw new Exception("Malformed NUMBER_OF_FILES line.");
						}
						numFiles = Integer.parseInt(m.group(1));
					// If snapshot, parse it and remember in snapshotsIndex list
					} else if(lineString.startsWith("s:")) {
						Pattern patternSnapshot = Pattern.compile(Pattern.quote("s:") + "([0-9]+)" + Pattern.quote(";") + "(.+)" + Pattern.quote(";") + "([0-9\\-]+)" + Pattern.quote(";") + "([0-9]+)" + Pattern.quote(";") + "([0-1]+)" + Pattern.quote(";") + "([0-1]+)");
						Matcher m = patternSnapshot.matcher(lineString);
						if(!m.matches()) {
							throw new Exception("Malformed SNAPSHOT line.");
						}
						int number = Integer.parseInt(m.group(1));
						String hostname = m.group(2);
						String time = m.group(3);
						int volumes = Integer.parseInt(m.group(4));
						int encrypted = Integer.parseInt(m.group(5));
						boolean isEncrypted = encrypted == 1;
						int deleted = Integer.parseInt(m.group(6));
						boolean isDeleted = deleted == 1;
						// Sanity-check snapshots
						if(number != snapshotsIndex.size() + 1) {
							UserIO.reportWarning(out.INFO, "Malformed snapshot entry found on line " + lineNum + " of catalog \"" + catalogFileName + "\": \"" + lineString + "\" " + "Expected snapshot number " + (snapshotsIndex.size() + 1) + ", but found snapshot number " + number);
						} else {
							snapshotsIndex.add(new SnapshotUnit(number, hostname, time, volumes, isEncrypted, isDeleted));
						}
					// If file or directory, parse it and remember
					} else if(lineString.startsWith("f:") || lineString.startsWith("d:")) {
						// Ten groups: base directory, file path, size, compressed size, time,
						// checksum (may be empty), 1-based snapshot list, volume, slice size, and
						// slice checksums (may be empty). The line must end with ';'.
						Pattern patternFile = Pattern.compile("^[f|d]:(.*)" + Pattern.quote(";") + "(.*)" + Pattern.quote(";") + "([0-9]+)" + Pattern.quote(";") + "([0-9]+)" + Pattern.quote(";") + "([0-9]+)" + 
									Pattern.quote(";") + "([0-9a-fA-F]*)" + Pattern.quote(";") + "([0-9\\,]+)" + Pattern.quote(";") + "([0-9]+)" + Pattern.quote(";") + "([0-9]+)" + Pattern.quote(";") + "(.*)" + Pattern.quote(";"));
						Matcher m = patternFile.matcher(lineString);
						if(!m.matches()) {
							throw new Exception("Malformed FILE line.");
						}
						// Determine if item is a file or a directory
						boolean isDirectory = false;
						if(lineString.startsWith("d:")) {
							isDirectory = true;
						}
						// Parse the file line
						String directory = catalogToNeutral(m.group(1));
						String filePath = catalogToNeutral(m.group(2));
						if(filePath == null || directory == null) {
							throw new Exception("Malformed file/directory name \"" + m.group(1) + "\" \"" + m.group(2) + "\".");
						}
						FileUnit dirUnit = null;
						// Add directory information that's needed for processing, but that we don't remember directly
						// If we are just restoring files into the their own directories, then add them to the list of folders to be processed as usual
						if(  (Job.command.get().equals("restore") && Job.config.get().restoreMode == restoreType.origin) ||
								!Job.command.get().equals("restore")
								) {
							dirUnit = new FileUnit(FileIO.neutralToNative(directory), "", true);
						// If we are extracting everything into a single directory, then add it now to the list of folders to be processed as usual
						} else if (Job.command.get().equals("restore") && Job.config.get().restoreMode == restoreType.extractInto) {
							dirUnit = new FileUnit(Job.config.get().extractInto.nativeName + Main.fileSeparator + FileIO.getNormalizedPath(directory), "", true);
						// If directories are merged, use the mapped path when one is configured
						} else if (Job.command.get().equals("restore") && Job.config.get().restoreMode == restoreType.mergeDirectory) {
							if(Job.config.get().mergeDirectory.containsKey(directory)) {
								dirUnit = new FileUnit(Job.config.get().mergeDirectory.get(directory).nativeName, "", true);
							} else {
								dirUnit = new FileUnit(FileIO.neutralToNative(directory), "", true);
							}
						}
						// Each directory is listed once. The test relies on FileUnit equality.
						if(!Job.config.get().directories.contains(dirUnit)) {
							Job.config.get().directories.add(dirUnit);
						}
						// Create an object to store this file's information
						FileUnit u = null;
						if(  (Job.command.get().equals("restore") && Job.config.get().restoreMode == restoreType.origin) ||
								!Job.command.get().equals("restore")
							) {
							u = new FileUnit(FileIO.neutralToNative(directory), FileIO.neutralToNative(filePath), isDirectory);
						} else if (Job.command.get().equals("restore") && Job.config.get().restoreMode == restoreType.extractInto) {
							u = new FileUnit(Job.config.get().extractInto.nativeName + Main.fileSeparator + FileIO.getNormalizedPath(FileIO.neutralToNative(directory)), FileIO.neutralToNative(filePath), isDirectory);
							// u points at the restore destination, while restoreFrom keeps the
							// catalog location to read from.
							u.restoreFrom = new FileUnit(FileIO.neutralToNative(directory), FileIO.neutralToNative(filePath), isDirectory);
						} else if (Job.command.get().equals("restore") && Job.config.get().restoreMode == restoreType.mergeDirectory) {
							if(Job.config.get().mergeDirectory.containsKey(directory)) {
								u = new FileUnit(Job.config.get().mergeDirectory.get(directory).nativeName, FileIO.neutralToNative(filePath), isDirectory);
								u.restoreFrom = new FileUnit(FileIO.neutralToNative(directory), FileIO.neutralToNative(filePath), isDirectory);
							} else {
								u = new FileUnit(FileIO.neutralToNative(directory), FileIO.neutralToNative(filePath), isDirectory);
							}
						}
						u.size = Long.parseLong(m.group(3));
						u.compressedSize = Long.parseLong(m.group(4));
						u.time = Long.parseLong(m.group(5));
						u.checksum = m.group(6);
						List<Integer> snapshotsIndex = new ArrayList<Integer>();
						// For example "1,3" becomes indexes 0 and 2.
						for(String t: m.group(7).split("\\,")) {
							snapshotsIndex.add(Integer.parseInt(t) - 1);  // Snapshot numbers are stored 1-to-N in the catalog
						}
						u.snapshotsIndex.addAll(snapshotsIndex);
						u.volume = Integer.parseInt(m.group(8));
						u.sliceSize = Long.parseLong(m.group(9));
						int sliceIndex = 0;
						// The slice list may be empty: splitting "" yields one empty string, which
						// is skipped, so numSlices becomes 0. sliceIndex counts only non-empty
						// checksums, so positions stay contiguous.
						for(String checksum: m.group(10).split("\\,")) {
							if(!checksum.equals("")) {
								// Each file remembers the slices that belong to it
								SliceUnit slice = new SliceUnit(checksum);
								u.sliceList.add(sliceIndex, slice);
								sliceIndex++;
								// Each slice, however, belongs to multiple files...
								// Therefore, we create a new slice object only the first time, and otherwise we add the file to the list of files that contain the slice
								if(!slices.containsKey(checksum)) {
									slices.put(checksum, slice);
								}
								slices.get(checksum).files.add(u);
							}
						}
						u.numSlices = u.sliceList.size();
						files.add(u);
					// If slice, parse it and remember results in slices hashmap
					} else if(lineString.startsWith("p:")) {
						Pattern patternSlice = Pattern.compile(Pattern.quote("p:") + "([0-9a-fA-F]+)" + Pattern.quote(";") + "([0-9]+)" + Pattern.quote(";") + "([0-9]+)" + Pattern.quote(";") + "([0-9]+)");
						Matcher m = patternSlice.matcher(lineString);
						if(!m.matches()) {
							throw new Exception("Malformed SLICE line.");
						}
						String checksum = m.group(1);
						// p: lines are written after the file lines, so the slice usually exists
						// already. A slice that appears only in a p: line has an empty files list,
						// and check() reports it.
						SliceUnit slice = slices.get(checksum);
						if(slice == null) {  // Entry might already exist from "files" parsing above
							slice = new SliceUnit(checksum);
							slices.put(checksum, slice);
						}
						slice.snapshot = Integer.parseInt(m.group(2));
						slice.volume = Integer.parseInt(m.group(3));
						slice.size = Long.parseLong(m.group(4)); // NB, this size is the one expected from the catalog, but may not match the real size
					// If number of slices, parse it and remember
					} else if(lineString.startsWith("np:")) {
						Pattern patternNumberOfSlices = Pattern.compile(Pattern.quote("np:") + "([0-9]+)");
						Matcher m = patternNumberOfSlices.matcher(lineString);
						if(!m.matches()) {
							throw new Exception("Malformed NUMBER_OF_SLICES line.");
						}
						numSlices = Integer.parseInt(m.group(1));
					} else {
						throw new Exception("Unexpected line encountered.");
					}
				} catch(Exception e) {
					// A malformed line is dropped with a debug warning. The count checks after the
					// loop then show the gap.
					UserIO.reportWarning(out.DEBUG, "Unable to parse line " + lineNum + " of catalog \"" + catalogFileName + "\": \"" + lineString + "\" " + UserIO.getExceptionMessage(e) + " This line will be ignored.");
				}
			}
			// Increment the line number and continue with next catalog line
			lineNum++;
		}

		// Close catalog file
		try {
			br.close();
		} catch(Exception e) {
			UserIO.reportWarning(out.INFO, "Unable to close catalog \"" + catalogFileName + "\": " + UserIO.getExceptionMessage(e));
		}
		
		// Check to see that we have all the entries we expect from the catalog
		if(numSnapshots != snapshotsIndex.size()) {
			UserIO.reportWarning(out.INFO, "Inconsistent number of snapshots found in catalog: Expected " + numSnapshots + " snapshots, but parsed " + snapshotsIndex.size());
		}
		if(numFiles != files.size()) {
			UserIO.reportWarning(out.INFO, "Inconsistent number of files found in catalog: Expected " + numFiles + " files, but parsed " + files.size());
		}
		if(numSlices != slices.size()) {
			UserIO.reportWarning(out.INFO, "Inconsistent number of data slices found in catalog: Expected " + numSlices + " slices, but parsed " + slices.size());
		}

		// Sort file entries
		Collections.sort(files);

		// Double-check the catalog to make sure pieces hang together
		check();
	}
	
	/**
	 * catalogFilename is given without an extension. For load() to find the result later, it must
	 * match catalogNamePattern once ".zip" is added. The text file is written, compressed into the
	 * zip, then deleted.
	 */
	public void writeToFile(String catalogFilename) {
		// File variables
		File catalogFileTxt = new File(Job.config.get().archive.file, catalogFilename + ".txt");
		File catalogFileZip = new File(Job.config.get().archive.file, catalogFilename + ".zip");
		UserIO.print(out.DEBUG, "Creating new catalog " + catalogFileZip.getName());
		FileIO.checkFile(catalogFileTxt);
		FileIO.checkFile(catalogFileZip);

		// Write catalog to a text file
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(catalogFileTxt);
		} catch(Exception e) {
			UserIO.reportError("Unable to create catalog \"" + catalogFileTxt.getName() + "\": " + UserIO.getExceptionMessage(e));
		}
		pw.println("# " + Main.programTitle);
		pw.println("# COMMENT: Lines beginning with a '#' character are ignored by the program");
		pw.println();
		pw.println("# ZipSnapNG version");
		pw.println("v:" + Main.version);
		pw.println();
		pw.println("# SNAPSHOT:number;hostname;time;volumes;isEncrypted;isDeleted");
		// Snapshots are renumbered from 1 by their position in the list, which is what the
		// consecutive-number check in load expects.
		for(int i = 0; i < snapshotsIndex.size(); i++) {
			String encrypted = snapshotsIndex.get(i).isEncrypted ? "1" : "0";
			String deleted = snapshotsIndex.get(i).isDeleted ? "1" : "0";
			pw.println("s:" + (i + 1) + ";" + snapshotsIndex.get(i).hostname + ";" + snapshotsIndex.get(i).time + ";" + snapshotsIndex.get(i).volumesIndex + ";" + encrypted + ";" + deleted);
		}
		pw.println("# Number of snapshots");
		pw.println("ns:" + snapshotsIndex.size());
		pw.println();
		pw.println("# FILE:baseDirectory;filePath;uncompressedSize;compressedSize;time;checksum;snapshots;volumes;sliceSize;slices");
		int skippedFiles = 0;
		for(FileUnit u: files) {
			// Deleted and invalid files are not written, and nf counts only the written ones.
			if(u.isDeleted || u.isInvalid) {
				skippedFiles++;
			} else {
				String fileType = "";
				if(u.isDirectory) {
					fileType = "d:";
				} else {
					fileType = "f:";
				}
				pw.print(fileType + neutralToCatalog(FileIO.nativeToNeutral(u.directory)) + ";" + neutralToCatalog(FileIO.nativeToNeutral(u.filePath)) + ";" + u.size + ";" + u.compressedSize + ";" + u.time + ";" + u.checksum + ";");
				// Snapshots are written 1-based and comma-separated, so indexes 0 and 2 become
				// "1,3". The last element is written separately without a comma, so every saved
				// file must belong to at least one snapshot.
				for(int i = 0; i < u.snapshotsIndex.size() - 1; i++) {
					pw.print(u.snapshotsIndex.get(i) + 1 + ",");
				}
				pw.print(u.snapshotsIndex.get(u.snapshotsIndex.size() - 1) + 1); // Store snapshots from 1 to N, not from 0 to (N - 1)
				pw.print(";" + u.volume + ";");
				pw.print(u.sliceSize + ";");
				for(int i = 0; i < u.sliceList.size(); i++) {
					pw.print(u.sliceList.get(i).checksum);
					if(i != u.sliceList.size() - 1) {
						pw.print(",");
					}
				}
				pw.println(";");
			}
		}
		pw.println("# Number of files/directories");
		pw.println("nf:" + (files.size() - skippedFiles));
		pw.println();
		int skippedSlices = 0;
		pw.println("# SLICE:checksum;snapshot;volume;size");
		for(String checksum: slices.keySet()) {
			SliceUnit slice = slices.get(checksum);
			if(slice.isInvalid) {
				skippedSlices++;
			} else if(slice.snapshot == -1 || slice.volume == -1) {
				UserIO.reportWarning(out.INFO, "The slice " + slice.checksum + " is invalid and will not be saved");
				skippedSlices++;
			} else {
				pw.println("p:" + slice.checksum + ";" + slice.snapshot + ";" + slice.volume + ";" + slice.size);
			}
		}
		pw.println("# Number of data slices");
		pw.println("np:" + (slices.size() - skippedSlices));
		pw.println();
		pw.println("# End-of-Catalog");
		pw.flush();
		pw.close();
		// PrintWriter does not throw on write failures, so checkError is the only way to see them.
		if(pw.checkError()) {
			UserIO.reportError("An error was encountered while creating catalog \"" + catalogFileTxt.getName());
		}

		// Compress catalog .TXT file into catalog .ZIP file
		try {
			FileIO.checkFile(catalogFileZip);
			ZipFile zipFile = new ZipFile(catalogFileZip.getPath());
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			ArrayList<File> filesToAdd = new ArrayList<File>();
			filesToAdd.add(catalogFileTxt);
			zipFile.addFiles(filesToAdd, parameters);
		} catch(Exception e) {
			UserIO.reportError("Unable to create the catalog ZIP file: " + UserIO.getExceptionMessage(e));
		}

		// Set modification time of catalog .ZIP file
		FileIO.FileIOResult result = FileIO.setFileTime(catalogFileZip, Job.currentTime.get().getTime());
		if(!result.success) {
			UserIO.reportWarning(out.INFO, "Unable to set last-modified time of catalog \"" + catalogFileZip.getName() + "\".");
		}

		// Delete catalog .TXT file
		FileIO.FileIOResult resultDelete = FileIO.deleteFile(catalogFileTxt);
		if(!resultDelete.success) {
			UserIO.reportWarning(out.INFO, "Unable to delete catalog temporary file " + catalogFileTxt.getPath() + ": " + resultDelete.errorMessage);
		}
	}

	// Escape certain characters in filenames when writing the catalog
	private static String neutralToCatalog(String path) {
		// Only newline, carriage return and backslash are escaped. A name "a\b" is written as
		// "a\\b" and a newline as "\n", so each entry stays on one line.
		StringBuilder t = new StringBuilder();
		for(int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if(c == '\n') {
				t.append("\\n");
			} else if(c == '\r') {
				t.append("\\r");
			} else if(c == '\\') {
				t.append("\\\\");
			} else {
				t.append(c);
			}
		}
		return t.toString();
	}
	
	// Unescape characters in filenames when reading the catalog
	private static String catalogToNeutral(String path) {
		// Inverse of neutralToCatalog. Returns null on a trailing backslash or an unknown escape
		// such as "\t", which load() turns into a malformed-line error.
		StringBuilder t = new StringBuilder();
		for(int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if(c == '\\') {
				if(i + 1 >= path.length()) {
					return null;
				}
				i++;
				char d = path.charAt(i);
				if(d == 'n') {
					t.append('\n');
				} else if(d == 'r') {
					t.append('\r');
				} else if(d == '\\') {
					t.append('\\');
				} else {
					return null;
				}
			} else {
				t.append(c);
			}
		}
		return t.toString();
	}

	/**
	 * Collects the run of entries around position i whose name equals u's and returns the best
	 * match, or null. It relies on files being sorted so equal names sit together, and i must lie
	 * between 0 and files.size() inclusive. Each candidate's line field is overwritten with its
	 * position in the list.
	 */
	public FileUnit find(FileUnit u, int i) {
		int bestMatch = -1;
		int bestMatchLatestSnapshot = -1;
		List<FileUnit> candidates = new ArrayList<FileUnit>();
		for(int j = i - 1; j >= 0; j--) {
			FileUnit c = Job.catalog.get().files.get(j);
			if(!u.name.equals(c.name)) {
				break;
			}
			c.line = j;
			candidates.add(c);
		}
		for(int j = i; j < Job.catalog.get().files.size(); j++) {
			FileUnit c = Job.catalog.get().files.get(j);
			if(!u.name.equals(c.name)) {
				break;
			}
			c.line = j;
			candidates.add(c);
		}
		for(FileUnit c: candidates) {
			// A candidate matches when sizes are equal, times differ by no more than the
			// tolerance, and checksums agree. An empty checksum on u skips the checksum test, so
			// an unhashed file can match on size and time alone.
			if( u.size != c.size ||
				Math.abs(u.time - c.time) > Main.settings.timeTolerance ||
				!u.checksum.equals("") && !u.checksum.equals(c.checksum)
			) {
				UserIO.print(out.ALL, " not matching (" + u.size + "!=" + c.size + " || " + u.time + " - " + c.time + " > " + Main.settings.timeTolerance + " || " + u.checksum + " != " + c.checksum + ") ", false);
			} else {
				int latestSnapshot = Collections.max(c.snapshotsIndex) + 1;  // Snapshot numbers are stored from 1 to N, not from 0 to (N - 1)
				UserIO.print(out.VERBOSE, " matching snaphot " + latestSnapshot + " ", false);
				// The newest snapshot wins. On a tie the earlier candidate stays, and the
				// candidates before i were collected first, nearest first.
				if(bestMatch < 0 || latestSnapshot > bestMatchLatestSnapshot) {
					bestMatch = c.line;
					bestMatchLatestSnapshot = latestSnapshot;
				}
			}
		}
		if(bestMatch >= 0) {
			return Job.catalog.get().files.get(bestMatch);
		} else {
			return null;
		}
	}

	/**
	 * Compares the 1-based number from the s: lines, not a list index.
	 */
	public boolean hasSnapshot(int snapshot) {
		for(SnapshotUnit s: snapshotsIndex) {
			if(s.number == snapshot) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * catalogNamePattern is set in load(), so this method and getLatestCatalog need load() to have
	 * run first. find() accepts names that merely contain a catalog name, while getLatestCatalog
	 * accepts only exact names.
	 */
	public List<File> getCatalogFiles() {
		List<File> catalogFiles = new ArrayList<File>();
		File[] dirContents = Job.config.get().archive.file.listFiles(); // Might return null if an I/O error occurs
		if(dirContents == null) {
			UserIO.reportError("Unable to get contents of the specified archive directory \"" + Job.config.get().archive.nativeName);
		}
		for(File f: dirContents) {
			if(f.isFile()) {
				Matcher m = catalogNamePattern.matcher(f.getName());
				if(m.find()) {
					catalogFiles.add(f);
				}
			}
		}
		return catalogFiles;
	}
	/**
	 * Picks the catalog with the highest snapshot number in its name. Numbers are compared as
	 * integers, so 12 beats 5 whatever the listing order. Among catalogs with the same number the
	 * most recently modified one wins, and equal times go to the one listed later.
	 */
	public File getLatestCatalog() {
		NavigableMap<Integer, File> candidateCatalogs = new TreeMap<Integer, File>();
		for(File u: getCatalogFiles()) {
			Matcher m = catalogNamePattern.matcher(u.getName());
			if(m.matches()) {
				int snapshot = Integer.parseInt(m.group(1));
				File c = candidateCatalogs.get(snapshot);
				if(c == null || u.lastModified() >= c.lastModified()) {
					candidateCatalogs.put(snapshot, u);
				}
			}
		}
		if(candidateCatalogs.isEmpty()) {
			return null;
		}
		return candidateCatalogs.get(candidateCatalogs.lastKey());
	}

	/**
	 * Keeps only the latest catalog and deletes every other file that getCatalogFiles lists.
	 */
	public void purgeCatalogFiles() {
		List<File> catalogFiles = getCatalogFiles();
		File latestCatalog = getLatestCatalog();
		catalogFiles.remove(latestCatalog);
		if(catalogFiles.size() > 0) {
			for(File catalogFile: catalogFiles) {
				UserIO.print(out.DEBUG, "Deleting catalog file " + catalogFile.getName());
				FileIO.FileIOResult result = FileIO.deleteFile(catalogFile);
				if(!result.success) {
					UserIO.reportWarning(out.INFO, "Unable to delete catalog file " + catalogFile.getPath() + ": " + result.errorMessage);
				}
			}
		}
	}

	/**
	 * Exits the program with status 0 when there is no catalog or the catalog lists no snapshots.
	 * Otherwise it returns normally.
	 */
	public void isValid() {
		// Check to see if a catalog exists and contains some snapshot information
		String msg = "";
		if(catalogFile == null) {
			msg = "Unable to find a catalog in the specified archive directory " + Job.config.get().archive.nativeName;
		}
		if(catalogFile != null && snapshotsIndex.isEmpty()) {
			msg = "No snapshots found in the catalog \"" + catalogFile.getName() + "\" for this archive";
		}
		// Print message and exit program
		if(!msg.equals("")) {
			UserIO.print(out.INFO, msg);
			Job.exit(0);
		}
	}

	/**
	 * Reports problems through warnings and errors only. Nothing is changed except isInZip, which
	 * the deep check sets.
	 */
	public void check() {
		// Check internal structure of catalog
		UserIO.print(out.DEBUG, "Checking catalog integrity...", false);
		for(FileUnit u: files) {
			long calculatedSize = 0;
			for(final SliceUnit slice: u.sliceList) {
				if(!slices.containsKey(slice.checksum)) {
					UserIO.reportWarning(out.INFO, "The file " + u.nativeName + " is referencing an invalid slice " + slice.checksum);
				} else {
					calculatedSize += slices.get(slice.checksum).size;
				}
			}
			// A file with no known slices sums to 0 and is not compared.
			if(calculatedSize > 0 && u.size != calculatedSize) {
				UserIO.reportWarning(out.INFO, "The file " + u.nativeName + " has an inconsisted size (size: " + u.size + " calculated: " + calculatedSize + ")");
			}
		}

		/*
		 * Next, read data from each zip archive to check they were all parsed
		 * into the catalog
		 */
		if(Main.settings.catalogDeepCheck) {
			UserIO.print(out.DEBUG, "files...", false);
			for(int snapshotIndex = 0; snapshotIndex < snapshotsIndex.size(); snapshotIndex++) {
				// volumesIndex is inclusive. A value of 2 means "name.zip", "name.1.zip" and
				// "name.2.zip".
				for(int volume = 0; volume <= snapshotsIndex.get(snapshotIndex).volumesIndex; volume++) {
					// Find zip file for this volume
					String volumeName = FileIO.getCustomFilename("archive", snapshotIndex + 1, Job.catalog.get().snapshotsIndex.get(snapshotIndex).time);
					if(volume > 0) {
						volumeName = volumeName + "." + volume;
					}
					File zipFile = new File(Job.config.get().archive.file, volumeName + ".zip");
					if(zipFile == null || !zipFile.exists()) {
						UserIO.reportError("Unable to locate volume " + zipFile.getPath());
						continue;
					}
					// Open zip file to check it
					ZipFile zf = null;
					try {
						zf = new ZipFile(zipFile);
					} catch(Exception e) {
						UserIO.reportError("Unable to open ZIP volume " + zipFile.getPath() + ": " + UserIO.getExceptionMessage(e));
						continue;
					}
					// Get list of filenames (that is, the slices)
					List< FileHeader> fileHeaderList = new ArrayList<FileHeader>();
					try {
						fileHeaderList = zf.getFileHeaders();
					} catch(Exception e) {
						// This message is taken to mean an empty volume, not a broken one.
						if(UserIO.getExceptionMessage(e).contains("Negative seek offset")) {
							UserIO.reportWarning(out.DEBUG, "Skipping ZIP volume " + zipFile.getPath() + " which may be empty (" + UserIO.getExceptionMessage(e) + ")");
						} else {
							UserIO.reportError("Unable to retrieve the list of files of the ZIP volume " + zipFile.getPath() + ": " + UserIO.getExceptionMessage(e));
						}
						continue;
					}
					for(int i = 0; i < fileHeaderList.size(); i++) {
						FileHeader fileHeader = fileHeaderList.get(i);
						String name = fileHeader.getFileName();
						if(!slices.containsKey(name)) {
							UserIO.reportWarning(out.INFO, "The slice " + name + " contained in " + zipFile.getName() + " is not available in the catalog");
						} else {
							final SliceUnit slice = slices.get(name);
							slice.isInZip = true;
							long size = fileHeader.getUncompressedSize();
							if(slice.size != size) {
								UserIO.reportWarning(out.INFO, "The slice " + name + " contained in " + zipFile.getName() + " has an inconsitent size (catalog: " + slice.size + ", archive: " + size + ")");
							}
						}
					}
				}
			}
		}

		/*
		 * Last, report slices that are not referenced by any file or not
		 * stored in any ZIP archive
		 */
		UserIO.print(out.DEBUG, "archives...", false);
		for(final SliceUnit slice : slices.values()) {
			if(slice.files.size() == 0) {
				UserIO.reportWarning(out.INFO, "The slice " + slice.checksum + " is not referenced by any file");
			}
			// isInZip is set only by the deep check, so this warning depends on it.
			if(Main.settings.catalogDeepCheck && !slice.isInZip) {
				UserIO.reportWarning(out.INFO, "The slice " + slice.checksum + " is not stored in any ZIP archive");
			}
		}
		UserIO.print(out.DEBUG, "slices...", false);
	}
}
