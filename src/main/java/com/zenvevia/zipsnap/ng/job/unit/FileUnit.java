package com.zenvevia.zipsnap.ng.job.unit;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.job.Job;
import com.zenvevia.zipsnap.ng.job.util.FileIO;
import com.zenvevia.zipsnap.ng.job.util.UserIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Generic file (or directory) object, stores information such as time, size, checksum, etc.
 */
public class FileUnit implements Comparable<FileUnit> {
	public boolean isDirectory;
	public String name;			// neutral path to the file
	public String checksum = "";
	public long time = 0;		// last modified time as reported by the file system
	public long size = 0;
	public long compressedSize = 0;
	public long partialSize = 0;
	public List<Integer> snapshotsIndex = new ArrayList<>();
	public int volume = 0;
	public String nativeName;	// native path to the file
	public String directory;	// base directory where the file is stored
	public String filePath;		// relative path of the file (without directory)
	public File file;
	public ArrayList<SliceUnit> sliceList = new ArrayList<>();
	public int numSlices = 0;
	public int newSlices = 0;
	public long sliceSize = Main.settings.sliceSize;
	public int line = -1;
	public FileUnit restoreFrom;
	public boolean isDeleted = false;
	public boolean isInvalid = false;
	
	/** Generate a FileUnit for the corresponding file using its base directory and its path (relative to directory itself)
	 * @param nativeDirectory a string containing the base directory in native format
	 * @param nativeFilePath a string containing the path of the file relative to the directory in native format
	 * @param isDirectory whether the file is actually a directory
	 * @param shadowAllow whether to use the shadow device as source (only used during backup)
	 */
	public FileUnit(String nativeDirectory, String nativeFilePath, boolean isDirectory, boolean shadowAllow) {
		// Trimming the separators here lets the join below insert exactly one separator between
		// the directory and the relative path.
		directory = FileIO.trimTrailingSeparator(nativeDirectory);
		filePath = FileIO.trimLeadingSeparator(nativeFilePath);
		this.isDirectory = isDirectory;
		// An empty relative path means the unit is the base directory itself, so no trailing
		// separator is appended.
		if (filePath.equals("")) {
			nativeName = directory;
		} else {
			nativeName = directory + Main.fileSeparator + filePath;
		}
		// The shadow device is used only for backup and only when one is configured; in every
		// other case the native path is read directly.
		if (shadowAllow && Job.command.get().equals("backup") && Job.config.get().shadowDevice != null) {
			// Only a leading drive letter plus colon is replaced, so "C:\dir\a.txt" becomes the
			// shadow device followed by "\dir\a.txt"; quoteReplacement keeps backslashes and
			// dollar signs in the device path literal.
			String shadowName = nativeName.replaceFirst("^\\w:", Matcher.quoteReplacement(Job.config.get().shadowDevice));
			file = new File(shadowName);
		} else {
			file = new File(nativeName);
		}
		// The neutral name comes from the native path, not the shadow path, so identity and
		// ordering do not depend on where the file is read from.
		name = FileIO.nativeToNeutral(nativeName);
	}
	
	/** Generate a FileUnit for the corresponding file using its base directory and its path (relative to directory itself).
	 * This constructor has shadowAllow as true by default
	 * @param nativeDirectory a string containing the base directory in native format
	 * @param nativeFilePath a string containing the path of the file relative to the directory in native format
	 * @param isDirectory whether the file is actually a directory
	 */
	public FileUnit(String nativeDirectory, String nativeFilePath, boolean isDirectory) {
		this(nativeDirectory, nativeFilePath, isDirectory, true);
	}
	
	/** Implement the compareTo function for a FileUnit, based just on the file path */
	public int compareTo(FileUnit fu) {
		// Ordering, equals and hashCode all use only the neutral name, so they stay consistent in
		// sorted and hashed collections.
		return this.name.compareTo(fu.name);
	}
	
	/** Implement the equals function for a FileUnit, based just on the file path
	 * @param that the object to be compared to
	 * @return a boolean telling whether the two objects are equal (based only on the file path)
	 */
	public boolean equals(Object that) {
		if (that instanceof FileUnit) {
			return this.name.equals(((FileUnit) that).name);
		} else {
			return false;
		}
	}
	
	/** Implement the hashCode function for a FileUnit, based just on the file path
	 * @return the hash code for the fileUnit, based only on its path
	 */
	public int hashCode() {
		return this.name.hashCode();
	}
	
	/** Checks whether the file matches the configured filter
	 * @return a boolean telling whether the file matches the filter or not (also true if no filter is set)
	 */
	public boolean matchesFilter() {
		if (Job.config.get().filter == null) {
			return true;
		}
		// The whole native path must match the pattern, not just part of it.
		return Job.config.get().filter.matcher(nativeName).matches();
	}
	
	/** Computes the checksum of the file corresponding to the current file unit */
	public void updateChecksum() {
		// Reset to the current setting before checksumming, so any change made since construction
		// is picked up.
		sliceSize = Main.settings.sliceSize;
		if (file.exists()) {
			FileIO.ChecksumResult checksumResult = FileIO.calculateChecksum(this);
			if (checksumResult.success) {
				this.checksum = checksumResult.checksum;
				for (int i = 0; i < checksumResult.sliceList.size(); i++) {
					// Each slice is inserted at index i, so new slices go ahead of any already in
					// the list, in their own order.
					sliceList.add(i, checksumResult.sliceList.get(i));
					numSlices++;
				}
			} else {
				UserIO.reportWarning(UserIO.out.DEBUG, "Unable to compute the checksum: " + checksumResult.errorMessage);
				UserIO.reportWarning(UserIO.out.INFO,  "Skipping " + file.getPath());
				isInvalid = true;
				// Returning here skips the size check, since no slices were recorded.
				return;
			}
			// The file is flagged invalid, but its checksum and slices are kept.
			if (partialSize > size) {
				UserIO.reportWarning(UserIO.out.INFO, "Inconsistent size for the file " + nativeName + " which may result corrupted");
				UserIO.reportWarning(UserIO.out.DEBUG, "The file " + nativeName + " has a partialSize greater than its size " + 
						"(" + partialSize + " > " + size + ")");
				isInvalid = true;
			}
		} else {
			UserIO.reportWarning(UserIO.out.DEBUG, "Unable to compute the checksum: the file does not exist anymore");
			UserIO.reportWarning(UserIO.out.INFO,  "Skipping " + file.getPath());
			isInvalid = true;
		}
	}
	
	/** Returns the percentage of a file which is new, that is the ratio between the partial size and the size of the file
	 * @return the percentage of the partial size on the whole file
	 */
	public long percentageNew() {
		return FileIO.percentage(partialSize, size);
	}
	
	/** Updates the file unit with information from disk, like the last modified time and the size */
	public void update() {
		// For a missing file both lastModified and length return 0.
		this.time = file.lastModified();
		if (isDirectory) {
			// Directories always get size 0, because File.length is not defined for them.
			size = 0;
		} else {
			size = file.length();
		}
	}
	
	/** Marks the file as not valid and removes it from its slices, marking its new slices as invalid */
	public void setInvalid() {
		UserIO.print(UserIO.out.VERBOSE, "Marking " + nativeName + " as invalid");
		isInvalid = true;
		for (SliceUnit slice: sliceList) {
			// Removal relies on equals, so any unit with the same name is removed.
			if (slice.files.contains(this)) {
				slice.files.remove(this);
			}
			// Only slices new in this run are invalidated; slices stored earlier stay valid.
			if (slice.isNew) {
				// The flag is set on the catalog's entry looked up by checksum, not on this list's
				// object.
				Job.catalog.get().slices.get(slice.checksum).isInvalid = true;
				UserIO.print(UserIO.out.VERBOSE, "Marking slice " + slice.checksum + " as invalid");
			}
		}
	}
}
