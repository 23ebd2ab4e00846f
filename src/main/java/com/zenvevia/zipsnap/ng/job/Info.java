/*
 * Reports on the archive catalog held in the calling thread's Job state, reading Job.catalog and
 * Job.config, which Job.run must have set and loaded first. archiveSummary walks every file
 * revision once, adds per-snapshot counts and sizes into arrays indexed by snapshot position, and
 * counts distinct hostnames. It then prints a table to the console and sends each row to the GUI
 * through Job.gui. snapshotInfo lists the revisions that belong to the configured snapshot number,
 * printing and forwarding one line per file and ending with a ready notice.
 */
package com.zenvevia.zipsnap.ng.job;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.JobWrapper;
import com.zenvevia.zipsnap.ng.job.unit.FileUnit;
import com.zenvevia.zipsnap.ng.job.util.FileIO;
import com.zenvevia.zipsnap.ng.job.util.UserIO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Info {
	
	/**
	 * When directCall is true this method is the info command itself, so it announces the action
	 * and runs the catalog validity check; when false both steps are skipped and only the
	 * statistics are produced.
	 */
	public static void archiveSummary(boolean directCall) {
		if (directCall) {
			UserIO.print(UserIO.out.INFO, "Requested action: BACKUP INFO");
			Job.catalog.get().isValid();
			
		}
		
		if (Job.config.get().filter != null) {
			UserIO.print(UserIO.out.INFO, "Configured Regex filter: " + Job.config.get().filter.pattern());
		}
		
		// We track some statistics for each snapshot of the archive
		UserIO.print(UserIO.out.DEBUG, "Indexing the archive...", false);
		// Six parallel arrays each hold one slot per snapshot position in snapshotsIndex, so slot
		// i always describes snapshot number i+1.
		int[] numSnapshotFiles = new int[Job.catalog.get().snapshotsIndex.size()];
			Arrays.fill(numSnapshotFiles, 0);
		
		int[] numSnapshotFilesAdded = new int[Job.catalog.get().snapshotsIndex.size()];
			Arrays.fill(numSnapshotFilesAdded, 0);
		
		long[] sizeSnapshotFiles = new long[Job.catalog.get().snapshotsIndex.size()];
			Arrays.fill(sizeSnapshotFiles, 0);
		
		long[] sizeSnapshotFilesAdded = new long[Job.catalog.get().snapshotsIndex.size()];
			Arrays.fill(sizeSnapshotFilesAdded, 0);
		
		long[] sizeCompressedSnapshotFiles = new long[Job.catalog.get().snapshotsIndex.size()];
			Arrays.fill(sizeCompressedSnapshotFiles, 0);
		
		long[] sizeCompressedSnapshotFilesAdded = new long[Job.catalog.get().snapshotsIndex.size()];
			Arrays.fill(sizeCompressedSnapshotFilesAdded, 0);
		
		long sizeTotal = 0;
		
		// sizeTotal sums the compressed size of every live revision regardless of the filter,
		// while the per-snapshot figures count only revisions passing matchesFilter. The first
		// entry of a revision's snapshotsIndex is taken as the snapshot that added it. For
		// example, a revision with snapshotsIndex [0, 2] and size 10 adds 1 and 10 to the added
		// slot 0, and to the full slots 0 and 2.
		for (FileUnit u : Job.catalog.get().files) {
			if (!u.isDeleted && !u.isInvalid) {
				sizeTotal += u.compressedSize;
				if (u.matchesFilter()) {
					numSnapshotFilesAdded[u.snapshotsIndex.get(0)]++;
					sizeSnapshotFilesAdded[u.snapshotsIndex.get(0)] += u.size;
					sizeCompressedSnapshotFilesAdded[u.snapshotsIndex.get(0)] += u.compressedSize;
					for (int i : u.snapshotsIndex) {
						numSnapshotFiles[i]++;
						sizeSnapshotFiles[i] += u.size;
						sizeCompressedSnapshotFiles[i] += u.compressedSize;
					}
				}
			}
		}
		
		// Let's find how many computers we have
		HashMap<String, Integer> computers = new HashMap<String, Integer>();
		// Each hostname maps to the first snapshot position where it appears; only the map's size
		// is used, as the computer count.
		for (int i=0;i<Job.catalog.get().snapshotsIndex.size();i++) {
			if (!computers.containsKey(Job.catalog.get().snapshotsIndex.get(i).hostname)) {
				computers.put(Job.catalog.get().snapshotsIndex.get(i).hostname, new Integer(i));
			}
		}
		Job.memoryUsage("numSnapshotFilesAdded", numSnapshotFilesAdded);
		Job.memoryUsage("sizeCompressedSnapshotFilesAdded", sizeCompressedSnapshotFilesAdded);
		Job.memoryUsage("numSnapshotFiles", numSnapshotFiles);
		Job.memoryUsage("numSnapshotFilesAdded", numSnapshotFilesAdded);
		Job.memoryUsage("sizeSnapshotFiles", sizeSnapshotFiles);
		UserIO.print(UserIO.out.DEBUG, "done");
		
		// Print general statistics
		UserIO.print(UserIO.out.INFO, "Snapshots: " + Job.catalog.get().snapshotsIndex.size());
		UserIO.print(UserIO.out.INFO, "Computers: " + computers.size());
		UserIO.print(UserIO.out.INFO, "File revisions: " + Job.catalog.get().files.size());
		UserIO.print(UserIO.out.INFO, "Size: " + FileIO.getSize(sizeTotal));
		// The GUI receives the same revision count and total size as one combined line.
		Job.gui(JobWrapper.msg.ARCHIVE_INFO, "File revisions: " + Job.catalog.get().files.size() + " - Size: " + FileIO.getSize(sizeTotal));
		
		// Print the list of snapshots
		UserIO.print(UserIO.out.INFO, Main.lineSeparator + " #        Computer        Timestamp          Snapshot             Total "+Main.lineSeparator+"----  ---------------  ---------------  ------------------  ------------------");
		for (int i=0;i<Job.catalog.get().snapshotsIndex.size();i++) {
			String encrypted = Job.catalog.get().snapshotsIndex.get(i).isEncrypted?"(E)":"";
			String deleted = Job.catalog.get().snapshotsIndex.get(i).isDeleted?"(D)":"";
			// Addition binds before concatenation here, so i = 0 yields "1": snapshot numbers are
			// shown 1-based.
			String number = i+1 + "";
			String computer = Job.catalog.get().snapshotsIndex.get(i).hostname;
			String timestamp = Job.catalog.get().snapshotsIndex.get(i).time;
			// The incremental column reports compressed bytes added by this snapshot, while the
			// full column reports uncompressed bytes of everything the snapshot contains.
			String incremental = numSnapshotFilesAdded[i] + " (" + FileIO.getSize(sizeCompressedSnapshotFilesAdded[i]) + ")";
			String full = numSnapshotFiles[i] + " (" + FileIO.getSize(sizeSnapshotFiles[i]) + ")";
			
			UserIO.print(UserIO.out.INFO, UserIO.centerJustify(number + encrypted + deleted, 4)+"  "+UserIO.centerJustify(computer, 15)+"  "+UserIO.centerJustify(timestamp, 15)+"  "+UserIO.centerJustify(incremental, 18)+"  "+UserIO.centerJustify(full, 18));
			
			// The GUI row carries the encrypted and deleted flags as separate booleans instead of
			// the (E)/(D) markers, and shows the snapshot's Date in locale form rather than its
			// time string.
			Object[] row = new Object[] { number, computer, new Boolean(Job.catalog.get().snapshotsIndex.get(i).isEncrypted), new Boolean(Job.catalog.get().snapshotsIndex.get(i).isDeleted), Job.catalog.get().snapshotsIndex.get(i).date.toLocaleString(), incremental, full };
			Job.gui(JobWrapper.msg.SNAPSHOT, row);
		}
		UserIO.print(UserIO.out.INFO, "");
		UserIO.print(UserIO.out.INFO, "(E): encrypted snapshot   (D): deleted snapshot");
		UserIO.print(UserIO.out.INFO, "");
	}
	
	/**
	 * Lists the files of the snapshot selected in Job.config, whose number is 1-based, so snapshot
	 * 3 is read from index 2 of snapshotsIndex.
	 */
	public static void snapshotInfo() {
		UserIO.print(UserIO.out.INFO, "Requested action: SNAPSHOT INFO");
		Job.catalog.get().isValid();
		if (Job.config.get().filter != null) {
			UserIO.print(UserIO.out.INFO, "Configured Regex filter: " + Job.config.get().filter.pattern());
		}
		if (!Job.catalog.get().hasSnapshot(Job.config.get().snapshot)) {
			UserIO.reportError("No snapshot #" + Job.config.get().snapshot + " has not been found in the catalog");
		}
		// The deleted flag is read from position snapshot-1, the same position the existence check
		// just tested.
		if (Job.catalog.get().snapshotsIndex.get(Job.config.get().snapshot-1).isDeleted) {
			UserIO.reportError("The snapshot #" + Job.config.get().snapshot + " has been deleted");
		}
		UserIO.print(UserIO.out.INFO, "Snapshot: " + Job.config.get().snapshot);
		// Make the list of files in this snapshot
		List<FileUnit> snapshotFiles = new ArrayList<FileUnit>();
		for (FileUnit u : Job.catalog.get().files) {
			// The int argument is boxed to Integer, so contains compares it by value against the
			// revision's snapshot positions.
			if (u.snapshotsIndex.contains(Job.config.get().snapshot-1) && u.matchesFilter()) {
				snapshotFiles.add(u);
			}
		}
		Job.memoryUsage("snapshotFiles", snapshotFiles);
		UserIO.print(UserIO.out.INFO, "Total items: " + snapshotFiles.size());
		
		for (FileUnit u : snapshotFiles) {
			// u.time is treated as epoch milliseconds when building the Date.
			Date date = new Date(u.time);
			String dateString = Job.config.get().dateTimeFormatter.format(date);
			String sizeString = FileIO.getSize(u.size);
			// The GUI text shows only the date for directories and "size - date" for files.
			String infoString = u.isDirectory?dateString:sizeString+" - "+dateString;
			// Parts printed with the false flag stay on one console line, and the print of an
			// empty string after them ends that line.
			UserIO.print(UserIO.out.INFO, " " + dateString + " ", false);
			if (u.isDirectory) {
				// "<DIR>  " and the seven spaces have the same width, so file names line up in one
				// column.
				UserIO.print(UserIO.out.INFO, "<DIR>  ", false);
			} else {
				UserIO.print(UserIO.out.INFO, "       ", false);
			}
			UserIO.print(UserIO.out.INFO, u.nativeName, false);
			if (!u.isDirectory) {
				UserIO.print(UserIO.out.INFO, " (" + sizeString + ")", false);
			}
			UserIO.print(UserIO.out.INFO,"");
			Job.gui(JobWrapper.msg.SNAPSHOT_FILE,  new String[] { "Snapshot #" + Job.config.get().snapshot, u.nativeName, " ("+infoString+")" } );
		}
		// We notify the GUI a snapshot listing is completed
		Job.gui(JobWrapper.msg.SNAPSHOT_FILE_READY, "");
	}

}
