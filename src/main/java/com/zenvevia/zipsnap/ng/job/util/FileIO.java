package com.zenvevia.zipsnap.ng.job.util;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.job.Job;
import com.zenvevia.zipsnap.ng.job.unit.FileUnit;
import com.zenvevia.zipsnap.ng.job.unit.SliceUnit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Static file helpers; most operations report failure through a FileIOResult or ChecksumResult
 * message instead of throwing.
 */
@SuppressWarnings("javadoc")
public class FileIO {
	/**
	 * checksum is "" for directories and failures; sliceList holds slices in file order, each with
	 * its size, SHA-256 and CRC-32.
	 */
	public static class ChecksumResult {
		public boolean success = false;
		public String errorMessage = null;
		public String checksum;
		public ArrayList<SliceUnit> sliceList = new ArrayList<SliceUnit>();
		
    	public ChecksumResult(boolean success, String errorMessage, String checksum, ArrayList<SliceUnit> sliceList) {
			this.success = success;
			this.errorMessage = errorMessage;
			this.checksum = checksum;
			this.sliceList = sliceList;
		}
	}
	
	public static class FileIOResult {
		public boolean success = false;
		public String errorMessage = null;
		
    	FileIOResult(boolean success, String errorMessage) {
    		this.success = success;
    		this.errorMessage = errorMessage;
    	}
	}
	
	private static FileIOResult setFileDirTime(boolean isDir, File file, long time) {
    	// Existence and kind are checked first, so a wrong target is reported before anything is
    	// changed.
    	if(!file.exists()) {
    		return new FileIOResult(false, (isDir?"Directory":"File") + " does not exist.");
    	}
    	
    	if(isDir!=file.isDirectory()) {
    		return new FileIOResult(false, "Specified " + (isDir?"directory":"file") + " is not a " + (isDir?"directory.":"file."));
    	}
		
		boolean success = false;
		String exceptionMessage = null;
		
		try {
			// File.setLastModified reports failure by returning false; a negative time throws
			// IllegalArgumentException, which gets its own message below.
			success = file.setLastModified(time);
		}
		catch(Exception e) {
			exceptionMessage = UserIO.getExceptionMessage(e);
		}
    	
		if(success) {
			return new FileIOResult(true, null);
		}
		
		if (exceptionMessage==null) {
			return new FileIOResult(false, "Setting of last-modified time of " + (isDir?"directory":"file") + " was unsuccessful.");
        }
		
		return new FileIOResult(false, "Java exception encountered during setting of last-modified time of " + (isDir?"directory: ":"file: ") + exceptionMessage);
	}
	
	public static FileIOResult setFileTime(File file, long time) {
		return setFileDirTime(false, file, time);
	}
	
	public static FileIOResult setDirTime(File dir, long time) {
		return setFileDirTime(true, dir, time);
	}
	
	public static FileIOResult createDir(File dir) {
		boolean success = false;
		String exceptionMessage = null;
		
		try {
			// mkdirs returns false when the directory already exists, so an existing directory is
			// reported as unsuccessful.
			success = dir.mkdirs();
		}
		catch(Exception e) {
			exceptionMessage = UserIO.getExceptionMessage(e);
		}
		
		if(success) {
			return new FileIOResult(true, null);
		}
		
		if (exceptionMessage==null) {
			return new FileIOResult(false, "Directory creation was unsuccessful.");
        }
		
		return new FileIOResult(false, "Java exception encountered during directory creation: " + exceptionMessage);
	}
	
	private static FileIOResult deleteFileDir(boolean isDir, File file) {
    	if(!file.exists()) {
    		return new FileIOResult(false, (isDir?"Directory":"File") + " does not exist.");
    	}
    	
    	if(isDir!=file.isDirectory()) {
    		return new FileIOResult(false, "Specified " + (isDir?"directory":"file") + " is not a " + (isDir?"directory.":"file."));
    	}
		
		boolean success = false;
		String exceptionMessage = null;
		
		try {
			// File.delete removes a directory only when it is empty.
			success = file.delete();
		}
		catch(Exception e) {
			exceptionMessage = UserIO.getExceptionMessage(e);
		}
    	
		if(success) {
			return new FileIOResult(true, null);
		}
		
		if (exceptionMessage==null) {
			return new FileIOResult(false, "Deleting of " + (isDir?"directory":"file") + " was unsuccessful.");
        }
		
		return new FileIOResult(false, "Java exception encountered during deleting of " + (isDir?"directory: ":"file: ") + exceptionMessage);
	}
	
	public static FileIOResult deleteFile(File file) {
		return deleteFileDir(false, file);
	}
	
	public static FileIOResult deleteDir(File dir) {
		return deleteFileDir(true, dir);
	}

	public static FileIOResult copyFile(File sourceFile, File targetFile) {
		BufferedInputStream bis = null;
	    BufferedOutputStream bos = null;

	    try {
	        StringBuilder errorMessages = new StringBuilder(); 
	        
	        // Open source file
	        try {
	            bis = new BufferedInputStream(new FileInputStream(sourceFile));
			}
	        catch (Exception e) {
	        	errorMessages.append("Unable to open source file for reading: " + UserIO.getExceptionMessage(e));
	            return new FileIOResult(false, errorMessages.toString());
	        }
	        
	        // Check if target parent directory exists 
	        File targetParentDir = targetFile.getParentFile();
	        // The result of createDir is not used; the isDirectory check below decides, so it also
	        // passes if the directory came into being by other means.
	        if(!targetParentDir.exists()) {
	        	createDir(targetParentDir);
	        }
			if(!targetParentDir.isDirectory()) {
				errorMessages.append("Unable to create parent directory of target file.");
	            return new FileIOResult(false, errorMessages.toString());
			}
			
	        // Open target file
	        try {
	            bos = new BufferedOutputStream(new FileOutputStream(targetFile));
			}
	        catch (Exception e) {
	        	errorMessages.append("Unable to open target file for writing: " + UserIO.getExceptionMessage(e));
	            return new FileIOResult(false, errorMessages.toString());
	        }
	        
	        // Copy
	        byte[] byteBuffer = new byte[Main.settings.bufferSize];
	        while (true) {
	            int byteCount = 0;
	        	try {
	        		byteCount = bis.read(byteBuffer, 0, byteBuffer.length);
	        		if(byteCount == -1) {
	        			break;
	        		}
	        		bos.write(byteBuffer, 0, byteCount);
	        	}
	        	catch (Exception e) {
	        		errorMessages.append("Unable to copy data from source file to target file: " + UserIO.getExceptionMessage(e));
	                return new FileIOResult(false, errorMessages.toString());
	        	}
	        }
			
	        // Close source file
			try {
				bis.close();
				bis = null;
			}
			catch(Exception e) {
				errorMessages.append("Unable to close source file after reading: ");
				errorMessages.append(UserIO.getExceptionMessage(e));
			}
			
	        // Close target file
			try {
				// Setting to null keeps the finally block from closing it again. The close must
				// come before the time is set below, since flushing buffered data on close would
				// change the last-modified time after it was set.
				bos.close();
				bos = null;
			}
			catch(Exception e) {
				errorMessages.append("Unable to close target file after writing: ");
				errorMessages.append(UserIO.getExceptionMessage(e));
				// Data still buffered may not have reached the target, so the copy has failed.
				return new FileIOResult(false, errorMessages.toString());
			}
	        
			// Set last-modified timestamp
			FileIOResult setFileTimeResult = setFileTime(targetFile, sourceFile.lastModified());
			// A source close failure is only added to the message; success then depends on setting
			// the time.
			if(!setFileTimeResult.success) {
				errorMessages.append("Unable to set last-modified time of target file:");
				errorMessages.append(setFileTimeResult.errorMessage);
			}
			
			return new FileIOResult(setFileTimeResult.success, errorMessages.toString());
	    } 
		finally {
	        // Runs on every early return; streams already closed were set to null and are skipped.
	        if (bis != null) {
	        	try {
	        		bis.close();
	        	}
	        	catch(Exception e) {}
	        }
	        
	        if (bos != null) {
	        	try {
	        		bos.close();
	        	}
	        	catch (Exception e) {}
	        }
	    }
	}

	public static ChecksumResult calculateChecksum(FileUnit u) {
		int bytesRead;
		ArrayList<SliceUnit> sliceList = new ArrayList<SliceUnit>();
		StringBuilder errorMessages = new StringBuilder();
        
		// Ignore directories
        if(u.file.isDirectory()) {
    		// Directories count as success with an empty checksum and no slices.
    		return new ChecksumResult(true, null, "", sliceList);
        }
        
        // Open file
        RandomAccessFile ptr = null;
        try {
            ptr = new RandomAccessFile(u.file, "r");
        }
        catch (Exception e) {
            errorMessages.append("cannot open " + UserIO.getExceptionMessage(e));
            return new ChecksumResult(false, errorMessages.toString(), "", sliceList);
        }
        
        // Create message digests for the complete file and for each slice 
        String algorithm = "SHA-256";
        MessageDigest md = null;
        MessageDigest mdSlice = null;
        CRC32 crc32Slice = new CRC32();
        try {
            md = MessageDigest.getInstance(algorithm);
            mdSlice = MessageDigest.getInstance(algorithm);
        }
        catch (Exception e) {
			UserIO.reportError("Hashing algorithm " + algorithm + " not supported");
		}
        
        // Reset slice data
        int sliceIndex = 0;
        int sliceSize = 0;
        
        // Read until EOF is reached
        while (true) {
            byte[] byteBuffer = new byte[Main.settings.bufferSize];

            // Read the file into the buffer, quit if EOF is reached
            bytesRead = fillBuffer(u, ptr, byteBuffer);
            if(bytesRead == -1) {
                // Unable to read file
                errorMessages.append("cannot read " + u.nativeName);
                // When a read throws, the slices collected so far are returned with success false.
                try { ptr.close(); } catch (Exception e) {}
                return new ChecksumResult(false, errorMessages.toString(), "", sliceList);
            }
            sliceSize+=bytesRead;
            
            // Update the file-wide digest and the current slice digest
            if(bytesRead>0) {
				md.update(byteBuffer, 0, bytesRead);
				mdSlice.update(byteBuffer, 0, bytesRead);
				crc32Slice.update(byteBuffer, 0, bytesRead);
            }
            
			// If the slice size limit has been reached or EOF has been reached, write slice data
			if(sliceSize==u.sliceSize || bytesRead==0) {
				SliceUnit slice = new SliceUnit(bytesToHex(mdSlice.digest()));
				slice.size = sliceSize;
				slice.crc = crc32Slice.getValue();
				
				// sliceIndex always equals the list size, so this appends.
				sliceList.add(sliceIndex, slice);
				sliceIndex++;
				sliceSize = 0;
				crc32Slice.reset();
				// digest() already resets mdSlice; both slice accumulators restart for the next
				// slice.
				mdSlice.reset();
			}
			
            // Always break at EOF
            if (bytesRead == 0) {
                break;
            }
        }
        
        // Close file
        try {
            ptr.close();
            ptr = null;
        }
        catch (Exception e) {
            errorMessages.append("cannot close " + UserIO.getExceptionMessage(e));
            return new ChecksumResult(false, errorMessages.toString(), "", sliceList);
        }
        
        // Return checksum
        return new ChecksumResult(true, errorMessages.toString(), bytesToHex(md.digest()), sliceList);
	}
	
	// Convert bytes to hexadecimal string
	public static String bytesToHex(byte[] bytes) {
		StringBuffer result = new StringBuffer();
		for (byte byt : bytes) {
	    	// Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with a
	    	// leading zero: byte 0x0A gives 266, "10a", "0a"; byte -1 gives 511, "1ff", "ff".
	    	result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
	    }
		return result.toString();
	}
	
	// Fill buffer, return number of bytes read, or "-1" if a read error occurred
	public static int fillBuffer(FileUnit u, RandomAccessFile ptr, byte[] result) {
	    int size = result.length;
	    byte[] byteBuffer = new byte[size];
	    int byteRead = 0;
	    
	    while(byteRead < size) {
	        try {
	    		// Each read lands at offset 0 of the scratch buffer and is copied to position
	    		// byteRead of the result, limited to the space still free.
	    		int byteCount = ptr.read(byteBuffer, 0, size - byteRead);
	    		if(byteCount == -1) {
	    			return byteRead;
	    		}
	    		int length = byteCount;
	    		if((byteRead + byteCount) > size) {
	    			length = size - byteRead; 
	    		}
	    		System.arraycopy(byteBuffer, 0, result, byteRead, length);
	    		byteRead += byteCount;
	        }
	        catch(Exception e) {
				UserIO.reportWarning(UserIO.out.DEBUG, "An unexpected error has occurred while reading " + u.nativeName + ": " + UserIO.getExceptionMessage(e));
				return -1;
	        }
	    }
	    
	    return byteRead;
	}
	
	public static void checkDirectory(FileUnit directory) {
		// 1) Does the folder exist?
		if (!directory.file.exists()) {
			// The folder does not exist, failed
			UserIO.reportError("The specified directory " + directory.nativeName + " does not exist.");
		}
		
		// 2) Is the file a directory?
		if (!directory.file.isDirectory()) {
			// The file is not a directory, failed
			UserIO.reportError("The specified directory " + directory.nativeName + " is not a directory; could it be a file?");
		}

		// 3) Are the contents of the directory accessible?
		if (!directory.file.canRead()) {
			UserIO.reportError("The specified directory " + directory.nativeName + " cannot be read.");
		}
	}
	
	// Check if the specified path refers to a valid filename 
	public static void checkFile(File file) {
		// Get parent directory
		File parentDir = file.getParentFile();
		
		// Create parent directory as necessary
		if(parentDir != null && !parentDir.exists()) {
			// The mkdirs result is not used; the isDirectory check below tells whether the parent
			// is there.
			parentDir.mkdirs();
		}
		
		// Check if the parent directory exists
		if(parentDir != null && !parentDir.isDirectory()) {
			UserIO.reportError("Unable to create the parent directory " + parentDir.getPath());
		}
		
		// An existing file is reported as an error.
		if(file.exists()) {
			UserIO.reportError("Unable to create file " + file.getName() + ": A file of the same name already exists");
		}
	}

	/** Get the absolute (canonical) path of a directory
	 * @param file The directory
	 * @return The absolute path of the directory, or "" in case of error
	 */
	public static String getAbsolutePath(File file) {
		String fullPath = "";
		try {
			// The canonical path resolves "." and ".." and symbolic links.
			fullPath = file.getCanonicalPath();
		}
		catch(Exception e) {
			UserIO.reportError("Unable to get absolute path of " + file.getPath() + ": " + UserIO.getExceptionMessage(e));
		}
		return fullPath;
	}
	
	/** Get the absolute (canonical) path of a file or directory 
	 * @param filename The file or directory
	 * @return The absolute path of the file or directory, or "" in case of error
	 */
	public static String getAbsolutePath(String filename) {
		File file = new File(filename);
		return getAbsolutePath(file);
	}
	
	/** Returns a neutral path with all native separators replaced by neutral separators
	 * @param path The native path
	 * @return A neutral path with all native separators replaced by neutral separators
	 */
	public static String nativeToNeutral(String path) {
		// String.replace is literal, not a regex.
		return path.replace(Main.fileSeparator, Main.neutralSeparator);
	}
	
	/** Returns a native path with all neutral separators replaced by native separators
	 * @param path The neutral path
	 * @return A native path with all neutral separators replaced by native separators
	 */
	public static String neutralToNative(String path) {
		return path.replace(Main.neutralSeparator, Main.fileSeparator);
	}
	
	/** Strip a trailing native separator
	 * @param path The path
	 * @return The path without trailing separator
	 */
	public static String trimTrailingSeparator(String path) {
		// Only one separator is removed, so with "/" as separator "a//" becomes "a/". This uses
		// java.io.File.separator, not Main.fileSeparator.
		if(path.endsWith(java.io.File.separator)) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}
	
	/** Strip a leading native separator
	 * @param path The path
	 * @return The path without leading separator
	 */
	public static String trimLeadingSeparator(String path) {
		if(path.startsWith(java.io.File.separator)) {
			return path.substring(1, path.length());
		}
		return path;
	}
	
	/** Returns a table-friendly normalized path 
	 * @param path The path to be normalized
	 * @return The normalized path
	 */
	public static String getNormalizedPath(String path) {
		if(path == null) {
			return ""; 
		}
		
		// Initialize constants
		final String separator = "-";

		// Normalize path
		String res = path;
		// replaceAll takes a regex, so each literal is quoted. With a backslash separator,
		// "C:\a\b" becomes "C-a-b".
		res = res.replaceAll(Pattern.quote(":"),  "");
		res = res.replaceAll(Pattern.quote(Main.fileSeparator),  separator);
		res = res.replaceAll(Pattern.quote(Main.neutralSeparator),  separator);
		return res;
	}

	/** Get a nice size representation for a given amount of bytes
	 * @param bytes The amount in bytes
	 * @return A nice size representation
	 */
	public static String getSize(long bytes) {
		// Lie as necessary
	    if (bytes < 0) {
	    	// Negative sizes are shown as "0 B".
	    	bytes = 0;
	    }
		
		// Convert to nice string
	    boolean si = false; // 4 Mbytes (4 x 1024 x 1024 bytes) := 4 MiB (4 mebibytes) := 4.194 Mbytes (4 x 1000 x 1000 bytes)
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) {
	    	return bytes + " B";
	    }
	    // exp is the power of 1024 at or below bytes: 1536 gives exp 1 and "1.5 KB"; 5242880 gives
	    // exp 2 and "5.0 MB". The decimal mark follows the default locale.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/** Generate a custom filename for the current job
	 * @param type The filename suffix, or "" for none
	 * @return The custom filename
	 */
	public static String getCustomFilename(String type) {
		// Job "docs", snapshot 3 and type "log" give "zipsnap.docs.3.<timestamp>.log"; an empty
		// type leaves no trailing dot.
		String prefix = "zipsnap." + Job.config.get().jobName + "." + Job.config.get().snapshot + "." + Job.timestamp.get();
		if(type.equals("")) {
			return prefix;
		}
		else {
			return "zipsnap." + Job.config.get().jobName + "." + Job.config.get().snapshot + "." + Job.timestamp.get() + "." + type;
		}
	}

	/** Generate a custom filename
	 * @param type The filename suffix
	 * @param snapshot The snapshot number
	 * @param timestamp The timestamp
	 * @return The custom filename
	 */
	public static String getCustomFilename(String type, int snapshot, String timestamp) {
		// Same pattern, but snapshot and timestamp are given rather than taken from the current
		// job, and type is always appended.
		return "zipsnap." + Job.config.get().jobName + "." + snapshot + "." + timestamp + "." + type;
	}
	
	/** Calculate a percentage, avoiding potential "divide by zero" and out of bounds problems
	 * @param current The current amount
	 * @param total The total amount
	 * @return The percentage
	 */
	public static int percentage(long current, long total) {
		long percentage = 0;
		if (total == 0) {
			return 0;
		}
		// Example: 50 of 200 gives 25. current * 100 overflows for current above Long.MAX_VALUE /
		// 100; a wrap to a negative value is clamped to 0. A current above total yields more than
		// 100.
		percentage = (current * 100) / total;
		if (percentage < 0) { // huge values can make the percentage wrap around
			percentage = 0;
		}
        return (int) percentage;
	}
	
	/** Calculate compression ratio, avoiding potential "divide by zero" and out of bounds problems
	 * @param uncompressSize The uncompressed size
	 * @param compressSize The compressed size
	 * @return The compression ratio in percent
	 */
	public static int compressionRatio(long uncompressSize, long compressSize) {
		long ratio = 0;
		if (uncompressSize <= 0) {
			return 0;
		}
		// Example: 1000 bytes compressed to 250 gives 75. A compressed size larger than the
		// original gives 0, as does an uncompressed size of 0 or less.
		ratio = ((uncompressSize - compressSize) * 100) / uncompressSize;
		if (ratio < 0) { // the compressed size exceeds the uncompressed size
			return 0;
		}
        return (int) ratio;
	}
	
	/** Convert CRC value to hexadecimal notation using uppercase letters; no padding is applied 
	 * @param crc The CRC value
	 * @return The uppercase hexadecimal string
	 */
	public static String crc2string(Long crc) {
		// Return uppercase string
		return Long.toHexString(crc).toUpperCase(Locale.ENGLISH);
	}
	
	/** Convert an uppercase hexadecimal string to a CRC value; padding is not necessary
	 * @param crc The uppercase hexadecimal string
	 * @return The CRC value
	 */
	public static Long string2crc(String crc) {
		// Accepts either letter case; "ABCD" parses the same as "0000ABCD".
		return Long.parseLong(crc, 16);
	}
	
	/** Convert a real (X:\) path to a shadow device path
	 * @param real The real (X:\) path
	 * @return The shadow device path
	 */
	public static String real2shadow(String real) {
		// Without a shadow device, paths pass through unchanged.
		if(Job.config.get().shadowDevice==null) {
			return real;
		}
		// Only a drive prefix at the very start is replaced, so "C:\data" becomes the shadow
		// device followed by "\data"; \w also matches a digit or underscore.
		return real.replaceFirst("^\\w:", Matcher.quoteReplacement(Job.config.get().shadowDevice));
	}
	
	/** Convert a shadow device path to a real (X:\) path
	 * @param shadow The shadow device path
	 * @return The real (X:\) path
	 */
	public static String shadow2real(String shadow) {
		if(Job.config.get().shadowDevice==null) {
			return shadow;
		}
		// The device is quoted so its characters match literally; the volume letter and a colon
		// take its place, reversing real2shadow.
		return shadow.replaceFirst("^" + Pattern.quote(Job.config.get().shadowDevice), Job.config.get().shadowVolume + ":");
	}
	
	/** Convert a string to Unicode normalization form NFD
	 * @param str The string
	 * @return The normalized string
	 */
	public static String normalizeUnicode(String str) {
		// NFD splits composed letters, e.g. "é" into "e" plus a combining acute accent; an already
		// normalized string is returned as is.
		Normalizer.Form form = Normalizer.Form.NFD;
		if (!Normalizer.isNormalized(str, form)) {
		    return Normalizer.normalize(str, form);
		}
		else {
			return str;
		}
	}
	
	/** Reinterpret the UTF-8 bytes of a string as ISO-8859-1
	 * @param str The string
	 * @return The reinterpreted string, or null in case of error
	 */
	public static String normalizeEncoding(String str) {
		String normalized = null;
		String charset = "ISO-8859-1";
		try {
			// Each non-ASCII character turns into several, e.g. "é" (UTF-8 bytes C3 A9) becomes
			// "Ã©". Null is returned on error.
			normalized = new String(str.getBytes("UTF-8"), charset);
		}
		catch(Exception e) {
			UserIO.reportWarning(UserIO.out.INFO, "Encoding " + charset + " not supported: " + UserIO.getExceptionMessage(e));
		}
		return normalized;
	}
	
	public static boolean isSymlink(File file) {
		boolean isSymlink = false;
		try {
			File canon;
			// An entry without a parent is compared as given.
			if (file.getParent() == null) {
				canon = file;
			} else {
				File canonDir = file.getParentFile().getCanonicalFile();
				canon = new File(canonDir, file.getName());
			}
			// The parent was canonicalized first, so a link higher up the path does not mark this
			// entry; only resolving the last name component can make the canonical and absolute
			// forms differ.
			isSymlink = !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
			if(isSymlink) {
				UserIO.print(UserIO.out.DEBUG, "Symlink detected for " + file.getPath() + " (" + canon.getAbsoluteFile() + " -> " + canon.getCanonicalFile() + ")");
			}
		}
		catch(Exception e) {
			// On error the entry counts as not a symlink and is listed normally.
			UserIO.reportWarning(UserIO.out.INFO, "Error while determining if " + file.getPath() + " is a symlink: " + UserIO.getExceptionMessage(e));
		}
		
		return isSymlink;
	}
	
	/** Scan the directory and place the results in dirContents, dirSize will contain the sum of all file sizes
	 * @param directories The directories to be scanned
	 * @param dirContents The contents of the directory
	 * @return The total size of all files in the directory
	 */
	public static long listContents(List<FileUnit> directories, List<FileUnit> dirContents) {
		int dirCount = 0;
		long dirSize = 0;
		long size;

		// Scan files
		for(FileUnit directory:directories) {
			UserIO.print(UserIO.out.INFO, "Scanning directory " + directory.nativeName + "...", false);
			// A skipped directory (-1) adds nothing to the size.
			size = Math.max(browseDirectory(directory, directory, dirContents), 0);
			dirSize += size;
			// dirCount holds the list size before this directory, so the difference is this
			// directory's item count: 10 before and 25 after prints 15. It then takes the new size
			// for the next round.
			dirCount = dirContents.size() - dirCount;
			UserIO.print(UserIO.out.INFO, dirCount + " items (" + getSize(size) + ")");
			dirCount = dirContents.size();
		}
		
		// Sort scan results
		Collections.sort(dirContents);
		UserIO.print(UserIO.out.INFO, "Total items: " + dirContents.size() + " (" + getSize(dirSize) + ")");
		
		// Return dirSize
		return dirSize;
	}

	/** Scan a list of files and directories to a list of files or directories, return total file size
	 * @param rootDir The root directory of the scan
	 * @param dir The current directory to be scanned
	 * @param dirContents The list of contents as it is being built
	 * @return The total size for all files passed along to this method, or -1 if the directory was skipped
	 */
	public static long browseDirectory(FileUnit rootDir, FileUnit dir, List<FileUnit> dirContents) {
		List<File> files = new ArrayList<File>();
		List<File> dirs = new ArrayList<File>();
		long size = 0;
		FileUnit u;

		// Scan file
		UserIO.print(UserIO.out.VERBOSE, "Listed directory " + dir.nativeName);
		// Check if the directory is already in the list
		if(dirContents.contains(dir)) {
			UserIO.reportWarning(UserIO.out.INFO, "Skipping directory " + dir.file.getPath() + ": loop detected");
			return -1;
		}
		FileIOResult result = listAllFiles(dir.file, files, dirs);
		if(!result.success) {
			UserIO.reportWarning(UserIO.out.INFO, "Unable to read contents from directory " + dir.file.getPath() + ": " + result.errorMessage);
			return -1;
		}
		
		// Add current directory to list
		// The path below the root is what follows the root's own path at the start.
		u = new FileUnit(shadow2real(rootDir.file.getPath()), shadow2real(dir.file.getPath().substring(rootDir.file.getPath().length())), true);
		if(u.matchesFilter()) {
			u.size = 0;
			u.time = dir.file.lastModified();
			dirContents.add(u);
		}

		// Add files to list
		for(File f:files) {
			u = new FileUnit(shadow2real(rootDir.file.getPath()), shadow2real(f.getPath().substring(rootDir.file.getPath().length())), false);
			if(u.matchesFilter()) {
				u.size = f.length();
				size += u.size;
				u.time = f.lastModified();
				dirContents.add(u);
				UserIO.print(UserIO.out.VERBOSE, "Listed " + u.nativeName + " (" + getSize(u.size) + ")");
			}
			else {
				UserIO.print(UserIO.out.VERBOSE, "Skipped file " + u.nativeName + " (" + getSize(u.size) + ")");
			}
		}
		
		// Add subdirectories to the list
		for(File directoryFile:dirs) {
			// Subdirectories are filtered only inside the recursive call, so a directory excluded
			// by the filter still has its contents scanned.
			u = new FileUnit(shadow2real(rootDir.file.getPath()), shadow2real(directoryFile.getPath().substring(rootDir.file.getPath().length())), true);
			size += Math.max(browseDirectory(rootDir, u, dirContents), 0);
		}
		
		// Return summary size
		return size;
	}
	
	// Scan a directory for all files and subdirectories, store results in files and dirs 
	public static FileIOResult listAllFiles(File dir, List<File> files, List<File> dirs) {
		if(!dir.exists()) {
			return new FileIOResult(false, "Directory does not exist.");
		}
		
		if(!dir.isDirectory()) {
			return new FileIOResult(false, "Specified directory is not a directory.");
		}

		// Get all file objects from the directory (accepting all files)
		File[] listFiles = dir.listFiles();
		if(listFiles == null) {
			return new FileIOResult(false, "Failed to list contents of directory.");
		}
		
		for(File f:listFiles) {
			// Detect symlink
			if(isSymlink(f)) {
				// Skip this "file"
				UserIO.reportWarning(UserIO.out.INFO, "Skipping symlink " + f.getPath());
			}
			else {
				// Add as file or directory as necessary 
				if (f.isDirectory()) {
					dirs.add(f);
				}
				else {
					files.add(f);
				}
			}
		}
		// Sorting makes the scan order independent of the order listFiles returns.
		Collections.sort(files);
		Collections.sort(dirs);
		return new FileIOResult(true, null);
	}
}
