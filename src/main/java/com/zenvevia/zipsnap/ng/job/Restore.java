package com.zenvevia.zipsnap.ng.job;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.JobWrapper;
import com.zenvevia.zipsnap.ng.job.unit.FileUnit;
import com.zenvevia.zipsnap.ng.job.unit.SliceUnit;
import com.zenvevia.zipsnap.ng.job.util.FileIO;
import com.zenvevia.zipsnap.ng.job.util.ProgressBar;
import com.zenvevia.zipsnap.ng.job.util.UserIO;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

// Restore mode workflow
public class Restore {

	/**
	 * Runs a whole restore of the configured snapshot in phases: checks, listing of the
	 * destination, differential calculation, summary, optional confirmation, extraction, optional
	 * deletion, directory timestamps and optional verification. Snapshot numbers are 1-based in
	 * the configuration and the catalog entries, while snapshotsIndex and extractFiles are indexed
	 * from 0.
	 */
	public static void doRestore() {

		// Preliminary checks and initialization

		UserIO.print(UserIO.out.INFO, "Requested action: RESTORE");

		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[INITIALIZING]");
		
		UserIO.print(UserIO.out.INFO, "Restore mode: " + Job.config.get().restoreMode.toString());
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "INITIALIZING");

		// Make sure the catalog was found, or exit
		if (Job.catalog.get().catalogFile == null)
			UserIO.reportError("Unable to find a catalog in the specified archive directory " + Job.config.get().archive.nativeName);

		// Make sure the catalog has at least a snapshot, or exit
		if (Job.catalog.get().snapshotsIndex.isEmpty())
			UserIO.reportError("No snapshots found in the catalog " + Job.catalog.get().catalogFile.getName());

		// Show the snapshot number to restore
		UserIO.print(UserIO.out.INFO, "Snapshot number to restore: " + Job.config.get().snapshot);

		// Make sure the snapshot number in the catalog is valid
		// Note: the snapshotsIndex array starts from 0, but snapshot numbers start from 1
		if (!Job.catalog.get().hasSnapshot(Job.config.get().snapshot))
			UserIO.reportError("No snapshot number " + Job.config.get().snapshot + " has not been found in the catalog");

		// Make sure the snapshot has not been deleted
		if (Job.catalog.get().snapshotsIndex.get(Job.config.get().snapshot - 1).isDeleted)
			UserIO.reportError("The snapshot number " + Job.config.get().snapshot + " has been deleted and cannot be restored");

		// Make sure a password has been provided if the snapshot is encrypted
		if (Job.catalog.get().snapshotsIndex.get(Job.config.get().snapshot - 1).isEncrypted && Job.config.get().password == null)
			UserIO.reportError("The snapshot #" + Job.config.get().snapshot + " is encrypted but no password has been provided");

		// Show the computer name where the snapshot was taken from
		UserIO.print(UserIO.out.INFO, "Computer name: " + Job.catalog.get().snapshotsIndex.get(Job.config.get().snapshot - 1).hostname);

		// If the hostname is different from the one in the job configuration, show a warning
		if (!Job.catalog.get().snapshotsIndex.get(Job.config.get().snapshot - 1).hostname.equals(Job.config.get().hostname))
			UserIO.reportWarning(UserIO.out.INFO, "This computer name (" + Job.config.get().hostname + ") is different than the computer from which the snapshot was taken (" + Job.catalog.get().snapshotsIndex.get(Job.config.get().snapshot - 1).hostname + ")");

		// Show the destination directories to restore to
		for (FileUnit directory : Job.config.get().directories) {
			UserIO.print(UserIO.out.INFO, "Destination directory: " + directory.nativeName);
		}

		// Show the filtering regex, if any
		if (Job.config.get().filter != null)
			UserIO.print(UserIO.out.INFO, "Configured Regex filter: " + Job.config.get().filter.pattern());

		// Generate a list with the files to restore from the snapshot
		List<FileUnit> snapshotFiles = new ArrayList<FileUnit>();
		// Run through all the files in the catalog
		for (FileUnit unit : Job.catalog.get().files) {
			// If the file must be restored and it matches the filter...
			if (unit.snapshotsIndex.contains(Job.config.get().snapshot - 1) && unit.matchesFilter()) {
				// Add it to the list of files to include
				snapshotFiles.add(unit);
			}
		}
		
		Job.memoryUsage("snapshotFiles", snapshotFiles);

		// Show the total number of items
		UserIO.print(UserIO.out.INFO, "Total items: " + snapshotFiles.size());

		// Assess the destination directory
		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[ASSESSING DESTINATION DIRECTORY]");
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "ASSESSING DESTINATION DIRECTORY");
		// Timer phases are keyed by their label, so the stop call below must pass exactly the same
		// string.
		Job.timer.get().start("ASSESSING DESTINATION DIRECTORY");

		// Generates a list of files (restoreDirContents) with the existing files in the destination directory
		List<FileUnit> restoreDirContents = new ArrayList<FileUnit>();
		// Fills restoreDirContents in place and returns the total size of the destination
		// directories, which is later used as the progress total of the matching pass.
		long dirSize = FileIO.listContents(Job.config.get().directories, restoreDirContents);
		
		Job.memoryUsage("restoreDirContents", restoreDirContents);
		
		Job.gui(JobWrapper.msg.TASK_LABEL, "Files in the destination directories: " + restoreDirContents.size() + " (" + FileIO.getSize(dirSize) + ")");

		// Show the elapsed time
		UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("ASSESSING DESTINATION DIRECTORY"));

		// Calculate the differential restore

		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[CALCULATING DIFFERENTIAL RESTORE]");
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "CALCULATING DIFFERENTIAL RESTORE");
		Job.timer.get().start("CALCULATING DIFFERENTIAL RESTORE");

		// Initialize the extractFiles data structure, containing the files to extract organized per snapshot and volume
		ArrayList<ArrayList<ArrayList<FileUnit>>> extractFiles = new ArrayList<ArrayList<ArrayList<FileUnit>>>(Job.config.get().snapshot);
		// One list per snapshot from 1 up to the requested one, because unchanged slices stay
		// stored in the snapshot that first held them. volumesIndex is the highest volume number,
		// so the inner loop is inclusive: a volumesIndex of 2 gives volumes 0, 1 and 2.
		for (int i = 0; i <= Job.config.get().snapshot - 1; i++) {
			extractFiles.add(i, new ArrayList<ArrayList<FileUnit>>());
			for (int j = 0; j <= Job.catalog.get().snapshotsIndex.get(i).volumesIndex; j++) {
				extractFiles.get(i).add(j, new ArrayList<FileUnit>(Job.catalog.get().snapshotsIndex.get(i).volumesIndex + 1));
			}
		}

		// Run through the snapshot files list (from the catalog)

		UserIO.print(UserIO.out.INFO, "Matching the catalog against the destination directories...", false);

		// Object used to show the completing percentage of the operation
		long partialSourceSize = 0;
		ProgressBar catalogMatchProgressBar = new ProgressBar();

		// Initialize the lists used to store the calculated restore items, as follows:

		// List with the items to create
		List<FileUnit> createFiles = new ArrayList<FileUnit>();
		// List with the items to update
		List<FileUnit> updateFiles = new ArrayList<FileUnit>();

		// Cycle through the restore items (from the catalog)
		for (FileUnit unit : snapshotFiles) {

			// binarySearch below only finds a match if restoreDirContents is sorted in the same
			// order FileUnit compares in. Otherwise an existing file would be reported as missing
			// and queued for creation.
			UserIO.print(UserIO.out.VERBOSE, "Evaluating " + unit.nativeName + "...", false);

			// Is the item to restore already in the restore directory?
			FileUnit actualFile = null;

			// The index of the found file (if any) in the restore directory
			int matchIndex = Collections.binarySearch(restoreDirContents, unit);

			// If the index is negative, the file has not been found in the restore directory
			if (matchIndex < 0) {
				UserIO.print(UserIO.out.VERBOSE, "will be created", false);
				// Add it to the list of items to be created
				createFiles.add(unit);
			} else {
				// Get the related file in the restore directory
				actualFile = restoreDirContents.get(matchIndex);
				// If running in deep analysis mode, use it to update the checksum of the file
				if (Main.settings.deepFileAnalysis)
					actualFile.updateChecksum();
				// If the size, the timestamp or the checksum don't correspond, add the item to the list of files to update
				if (unit.size != actualFile.size || Math.abs(unit.time - actualFile.time) > Main.settings.timeTolerance
						|| (!actualFile.checksum.equals("") && !unit.checksum.equals(actualFile.checksum))) {
					// A file is updated when size or time differ, with time allowed to drift by
					// timeTolerance. The checksum is compared only when one has been computed for
					// the file on disk, so an empty checksum never forces an update.
					UserIO.print(UserIO.out.ALL, " not matching (" + unit.size + "!=" + actualFile.size + " || "
							+ unit.time + " - " + actualFile.time + " > " + Main.settings.timeTolerance + " || " + unit.checksum + " != "
							+ actualFile.checksum + ") ", false);
					UserIO.print(UserIO.out.VERBOSE, "will be updated", false);
					// Without deep analysis the on-disk checksum is computed only here, for files
					// already known to differ, so matching files are never read.
					if (!Main.settings.deepFileAnalysis)
						actualFile.updateChecksum();
					updateFiles.add(unit);
				} else {
					// Did not match the conditions for update above
					UserIO.print(UserIO.out.VERBOSE, "will NOT be restored");
				}
			}

			// Only process files from the restore items list that will be created or updated
			if (createFiles.contains(unit) || updateFiles.contains(unit)) {

				// Process the current item slice by slice (previously calculated)

				if (!(unit.isDirectory)) {

					// Each slice is located through the catalog's slice map by checksum, so
					// identical content is restored from the snapshot and volume that first stored
					// it. Slice i is compared with the slice at the same position on disk. If the
					// catalog has 5 slices and the disk copy has 3, slices 4 and 5 are always new.
					for (int i = 0; i < unit.sliceList.size(); i++) {

						// Get the related slice in the restore items list
						SliceUnit sliceToRestore = unit.sliceList.get(i);

						// Get the snapshot and volume from which to restore the current slice from the catalog
						sliceToRestore.snapshot = Job.catalog.get().slices.get(unit.sliceList.get(i).checksum).snapshot;
						sliceToRestore.volume = Job.catalog.get().slices.get(unit.sliceList.get(i).checksum).volume;

						// Is the current slice already in the restore directory?
						if (actualFile != null && i + 1 <= actualFile.sliceList.size()) {
							// The item is already in the restore directory, but are the slices identical?
							SliceUnit sliceOnDisk = actualFile.sliceList.get(i);
							// Have the slices changed?
							if (!sliceOnDisk.checksum.equals(sliceToRestore.checksum))
								sliceToRestore.isNew = true;
							else
								sliceToRestore.isNew = false;
						} else
							sliceToRestore.isNew = true;

						// If the slice is new, add the slice and file to the extract items list
						if (sliceToRestore.isNew) {
							// newSlices and partialSize count only the slices that will actually
							// be written, so partialSize is the amount of data to extract, not the
							// file size.
							unit.newSlices++;
							unit.partialSize += Job.catalog.get().slices.get(sliceToRestore.checksum).size;
							// slice.snapshot is 1-based and slice.volume 0-based. The unit is
							// queued once per volume, however many of its new slices that volume
							// holds.
							if (!extractFiles.get(sliceToRestore.snapshot - 1).get(sliceToRestore.volume).contains(unit))
								extractFiles.get(sliceToRestore.snapshot - 1).get(sliceToRestore.volume).add(unit);
						}
					}
					// Directories carry no slices. They are queued under the first snapshot index
					// in their snapshotsIndex and their own volume.
					UserIO.print(UserIO.out.VERBOSE, " [" + unit.newSlices + "/" + unit.numSlices + "] (" + unit.percentageNew() + "%)");
				} else {
					// The item is a directory
					// Add the directory to the list of files to be restored from its related snapshot catalog and volume
					extractFiles.get(unit.snapshotsIndex.get(0)).get(unit.volume).add(unit);
				}
			}

			// Update the progress bar
			partialSourceSize += unit.size;
			catalogMatchProgressBar.display(partialSourceSize, dirSize);

		}
		
		Job.memoryUsage("extractFiles", extractFiles);

		UserIO.print(UserIO.out.INFO, "done");

		UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("CALCULATING DIFFERENTIAL RESTORE"));

		// Determining files to delete (if purging is enabled)

		List<FileUnit> deleteFiles = new ArrayList<FileUnit>();

		// Files to be deleted are the ones existing before the restore and that don't exist in the snapshot files
		if (Main.settings.deleteAfterRestore) {
			UserIO.print(UserIO.out.INFO, "Determining files to be deleted...", false);
			// Copy the contents of the restore directory to the delete files list
			deleteFiles = new ArrayList<FileUnit>(restoreDirContents);
			// deleteFiles now contains only the files not in the snapshot (but still in the restore dir)
			deleteFiles.removeAll(snapshotFiles);
			deleteFiles.removeAll(createFiles);
			// Reverse the order of the list, so that the most nested files are listed first
			Collections.reverse(deleteFiles);
			
			Job.memoryUsage("deleteFiles", deleteFiles);
			UserIO.print(UserIO.out.INFO, "done");
		}

		// Restore summary output

		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[RESTORE SUMMARY]");
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "RESTORE SUMMARY");

		// Summary statistics
		long createFilesSize = 0;
		long updateFilesSize = 0;
		long deleteFilesSize = 0;
		long restoreFilesSize = 0;

		// A counter to truncate long file lists
		int counter = 0;

		// List data only if explicitly requested to
		UserIO.out summaryLevel = (Main.settings.listFilesOnSummary) ? UserIO.out.INFO : UserIO.out.DEBUG;

		// Output a summary of files to be created
		if (createFiles.size() > 0) {
			// A summaryMaxFiles of zero or less lists every item. With 12 items and a limit of 10,
			// ten are listed followed by "...other 2 items", and all 12 add to the size total.
			counter = 0;
			UserIO.print(UserIO.out.INFO, "The following items will be CREATED: ", false);
			for (FileUnit unit : createFiles) {
				// If too many files are being listed, skip the rest (if instructed to)
				if (Main.settings.summaryMaxFiles > 0 && counter >= Main.settings.summaryMaxFiles) {
					UserIO.print(summaryLevel, "- ...other " + (createFiles.size() - counter) + " items");
					for (FileUnit other : createFiles.subList(counter, createFiles.size())) createFilesSize += other.partialSize;
					break;
				}
				// Get the size of the file to create
				String sizeString = (unit.size > 0) ? " (" + FileIO.getSize(unit.size) + ")" : "";
				UserIO.print(summaryLevel, "- " + unit.nativeName + sizeString);
				Job.gui(JobWrapper.msg.TASK_FILE, new String[]{ "The following items will be CREATED:", unit.nativeName, sizeString });
				// For created files every slice is new, so partialSize equals the bytes to
				// extract.
				createFilesSize += unit.partialSize;
				counter++;
			}
			UserIO.print(UserIO.out.INFO, createFiles.size() + " items (" + FileIO.getSize(createFilesSize) + ")");
		}

		// Output a summary of files to be updated
		if (updateFiles.size() > 0) {
			counter = 0;
			UserIO.print(UserIO.out.INFO, "The following items will be UPDATED: ", false);
			for (FileUnit unit : updateFiles) {
				// If too many files are being listed, skip the rest (if instructed to)
				if (Main.settings.summaryMaxFiles > 0 && counter >= Main.settings.summaryMaxFiles) {
					UserIO.print(summaryLevel, "- ...other " + (updateFiles.size() - counter) + " items");
					for (FileUnit other : updateFiles.subList(counter, updateFiles.size())) updateFilesSize += other.partialSize;
					break;
				}
				// Get the percentage of the file to update
				String sizeString = (unit.size > 0) ? ": " + unit.percentageNew() + "% (" + FileIO.getSize(unit.partialSize) + "/"
						+ FileIO.getSize(unit.size) + ")" : "";
				UserIO.print(summaryLevel, "- " + unit.nativeName + sizeString);
				Job.gui(JobWrapper.msg.TASK_FILE, new String[]{ "The following items will be UPDATE:", unit.nativeName, sizeString });
				updateFilesSize += unit.partialSize;
				counter++;
			}
			UserIO.print(UserIO.out.INFO, updateFiles.size() + " items (" + FileIO.getSize(updateFilesSize) + ")");
		}

		// Output a summary of files to be deleted
		if (deleteFiles.size() > 0) {
			counter = 0;
			UserIO.print(UserIO.out.INFO, "The following items will be DELETED:", false);
			for (FileUnit unit : deleteFiles) {
				// If too many files are being listed, skip the rest (if instructed to)
				if (Main.settings.summaryMaxFiles > 0 && counter >= Main.settings.summaryMaxFiles) {
					UserIO.print(summaryLevel, "- ...other " + (deleteFiles.size() - counter) + " items");
					for (FileUnit other : deleteFiles.subList(counter, deleteFiles.size())) deleteFilesSize += other.size;
					break;
				}
				// Get the size of the file to delete
				String sizeString = " (" + FileIO.getSize(unit.size) + ")";
				UserIO.print(summaryLevel, "- " + unit.nativeName + sizeString);
				Job.gui(JobWrapper.msg.TASK_FILE, new String[]{ "The following items will be DELETED:", unit.nativeName, sizeString });
				deleteFilesSize += unit.size;
				counter++;
			}
			UserIO.print(UserIO.out.INFO, deleteFiles.size() + " items (" + FileIO.getSize(deleteFilesSize) + ")");
		}

		// If there is nothing to restore, exit
		if (!(createFiles.size() > 0) && !(updateFiles.size() > 0) && !(deleteFiles.size() > 0)) {
			// The GUI is walked through the remaining phase tabs so that it still ends on DONE.
			UserIO.print(UserIO.out.INFO, "No items need to be restored");
			Job.gui(JobWrapper.msg.NO_NEW_ITEMS, "");
			// Update the sub-phase progress tabs on the GUI
			Job.gui(JobWrapper.msg.JOB_PROGRESS, "RESTORING SNAPSHOT");
			Job.gui(JobWrapper.msg.JOB_PROGRESS, "FINALIZING");
			Job.gui(JobWrapper.msg.JOB_PROGRESS, "VERIFYING RESTORED ITEMS");
			Job.gui(JobWrapper.msg.JOB_PROGRESS, "DONE");
			return;
		} else
			// There are items to be restored
			Job.gui(JobWrapper.msg.SUMMARY_READY, "");

		// Show the total size of items to be restored
		restoreFilesSize = createFilesSize + updateFilesSize;
		UserIO.print(UserIO.out.INFO, "Total items to restore: " + (updateFiles.size() + createFiles.size()) + " (" + FileIO.getSize(restoreFilesSize) + ")");
		UserIO.print(UserIO.out.INFO, "Total items to delete: " + deleteFiles.size() + " (" + FileIO.getSize(deleteFilesSize) + ")");
		Job.gui(JobWrapper.msg.TASK_LABEL, "Files to restore: " + (updateFiles.size() + createFiles.size()) + " (" + FileIO.getSize(restoreFilesSize)
				+ ")  - Files to delete: " + deleteFiles.size() + " (" + FileIO.getSize(deleteFilesSize) + ")");

		// If instructed to, ask for a confirmation to continue
		if (Job.config.get().interactive) {
			// The job timer is paused while waiting for the answer, so the user's reply time is
			// not counted. On 'N' the method returns with the timer still paused.
			Job.timer.get().pause("JOB");
			char answer = UserIO.userCharPrompt(UserIO.choice.YES_NO,
					"After reviewing the files which will be included in the snapshot, do you want to proceed with the restore?");
			if (answer == 'N')
				return;
			Job.timer.get().resume("JOB");
		}

		// Restore

		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[RESTORING SNAPSHOT]");
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "RESTORING SNAPSHOT");

		Job.timer.get().start("RESTORING SNAPSHOT");

		UserIO.print(UserIO.out.INFO, "Restore in progress...", false);

		// Object to store the list of extracted files
		List<FileUnit> extractedFiles = new ArrayList<FileUnit>();

		// Create the destination directory if it doesn't exist
		for (FileUnit directory : Job.config.get().directories) {
			// The result of mkdirs is not checked here. The isDirectory test below catches both a
			// failed creation and a path that already exists as a plain file.
			if (!directory.file.exists()) {
				UserIO.print(UserIO.out.DEBUG, "Creating destination directory " + directory.nativeName);
				directory.file.mkdirs();
			}
			// If the user-specified restore directory is not a directory but a file, stop the job
			if (!directory.file.isDirectory())
				UserIO.reportError("Unable to create destination directory " + directory.nativeName);
		}

		// Progress bar of the extraction
		long extractedFilesSize = 0;
		ProgressBar restoreProgressBar = new ProgressBar();

		// Process the extract items structure (previusly created) according to the snapshot/volume hierarchy
		for (int snapshotIndex = 0; snapshotIndex <= Job.config.get().snapshot - 1; snapshotIndex++) {

			// Process the snapshot
			ArrayList<ArrayList<FileUnit>> extractFilesSnapshot = extractFiles.get(snapshotIndex);

			for (int volume = 0; volume < extractFilesSnapshot.size(); volume++) {

				// Process the volume
				ArrayList<FileUnit> volumeFiles = extractFilesSnapshot.get(volume);

				// If there are items to be extracted
				if (!volumeFiles.isEmpty()) {

					// snapshotIndex + 1 turns the list index back into the 1-based snapshot
					// number.
					UserIO.print(UserIO.out.DEBUG, "Extracting from snapshot " + (snapshotIndex + 1) + ":" + volume + "...");

					// Calculate the ZIP volume path/filename
					String volumeName;
					// Volume 0 has no numeric suffix. Volume 2 of a snapshot becomes the same base
					// name followed by ".2.zip".
					volumeName = FileIO.getCustomFilename("archive", snapshotIndex + 1, Job.catalog.get().snapshotsIndex.get(snapshotIndex).time);
					if (volume > 0) {
						volumeName = volumeName + "." + volume;
					}

					// Full pathname of the volume file (path + name)
					File zipFile = new File(Job.config.get().archive.file, volumeName + ".zip");

					// Check if the ZIP volume file exists, or exit
					if (zipFile == null || !zipFile.exists()) {
						UserIO.reportError("Unable to locate volume " + zipFile.getPath());
					}

					// Open the ZIP volume for reading contents
					ZipFile zf = null;
					try {
						zf = new ZipFile(zipFile);
					} catch (Exception e) {
						UserIO.reportError("Unable to open ZIP volume " + zipFile.getPath() + ": " + UserIO.getExceptionMessage(e));
					}

					// If the volume is encrypted...
					try {
						// If the encryption check throws, only a warning is given and extraction
						// goes on without setting a password.
						if (zf.isEncrypted()) {
							// If no password has been provided, exit
							if (Job.config.get().password == null)
								UserIO.reportError("The ZIP volume " + zipFile.getPath() + " is encypted but now password is provided");
							// Else, set the password provided
							zf.setPassword(Job.config.get().password);
						}
					} catch (Exception e) {
						UserIO.reportWarning(UserIO.out.INFO,
								"Unable to determine if the ZIP volume " + zipFile.getPath() + " is password protected: " + UserIO.getExceptionMessage(e));
					}

					// Extract each item

					nextUnit:
					for (FileUnit unit : volumeFiles) {

						// Decided per item from its existence on disk and the overwriteExisting
						// setting, which holds "prompt", "yes" or "no". Any other value leaves
						// existing items unextracted.
						boolean extractFile = false;

						String restoreFrom = (unit.restoreFrom != null) ? " (origin " + unit.restoreFrom.nativeName + ")" : "";

						// If the file to be restored already exists in the destination directory...
						if (unit.file.exists()) {

							// If the type is different (file vs. directory), skip restoring
							if (unit.isDirectory != unit.file.isDirectory()) {
								UserIO.reportWarning(UserIO.out.INFO,
										"Unable to extract " + unit.nativeName + "\" from volume \"" + zipFile.getPath()
												+ ": An item with the same name already exists");
								continue;
							}

							// Ask the user for confirmation on overwriting (if instructed to)
							char answer = ' ';
							// The configured destination directories themselves are overwritten
							// without asking. An answer of 'A' or 'R' rewrites the setting, so
							// later items are no longer prompted.
							if (Main.settings.overwriteExisting.equals("prompt")) {
								if (Job.config.get().directories.contains(unit)) {
									answer = 'Y';
								} else
									answer = UserIO.userCharPrompt(UserIO.choice.YES_NO_ALWAYS_NEVER,
											"Do you want to overwrite \"" + unit.nativeName + "\"? ");
							}

							// If the user answer is either "always" or "never", update the options
							if (answer == 'A')
								Main.settings.overwriteExisting = "yes";
							if (answer == 'R')
								Main.settings.overwriteExisting = "no";
							// If the file has to be overwritten, enable file extraction, else leave it as is
							if (answer == 'Y' || Main.settings.overwriteExisting.equals("yes")) {
								UserIO.print(UserIO.out.DEBUG, "Overwriting " + unit.nativeName + restoreFrom, false);
								extractFile = true;
							}
							if (answer == 'N' || Main.settings.overwriteExisting.equals("no")) {
								UserIO.print(UserIO.out.DEBUG, "Skipping existing " + unit.nativeName + restoreFrom);
								extractFile = false;
							}
						} else {
							// The destination file does not exist, so it must be extracted
							UserIO.print(UserIO.out.DEBUG, "Creating " + unit.nativeName + restoreFrom, false);
							extractFile = true;
						}

						// If the file extraction shouldn't be processed, continue with the next file
						if (!extractFile) {
							continue;
						}

						// Restore the item

						if (unit.isDirectory) {

							// The item is a directory, so create it in the destination directory
							unit.file.mkdirs();

							// If the directory has been created, add it to the list of extracted items
							if (unit.file.exists() && unit.file.isDirectory()) {
								// The directory itself is the whole restore, since directories
								// have no slices.
								extractedFiles.add(unit);
								UserIO.print(UserIO.out.DEBUG, "");
							} else {
								UserIO.reportWarning(UserIO.out.INFO,
										"Unable to extract directory " + unit.nativeName + " from ZIP volume " + zipFile.getPath());
								continue;
							}

						} else {

							// The item is a file, so rebuild the file from its slices

							// Make sure the parent directory is a directory and exists (or create it)
							File parentDir = unit.file.getParentFile();
							// If the parent directory doesn't exist, try to create it
							if (parentDir != null && !parentDir.exists())
								parentDir.mkdirs();

							// The parent directory is not a directory or does not exist, skip the file
							if (parentDir == null || !parentDir.isDirectory()) {
								// getParentFile returns null for a path with no parent component,
								// and such a file is skipped as well.
								UserIO.reportWarning(UserIO.out.INFO, "Unable to extract file " + unit.nativeName + " from ZIP volume " + zipFile.getPath()
										+ ": The parent directory of the file does not exist and cannot be created");
								continue;
							}

							// Extract from ZIP volume and write the file to destination

							// An object referencing a disk file accessed in binary mode (read/writing)
							RandomAccessFile raf = null;

							UserIO.print(UserIO.out.DEBUG, " [", false);
							// Only the slices stored in the snapshot and volume being processed
							// are written in this pass. The file's other new slices are written
							// when their own volume is reached, since the unit was queued under
							// each of those volumes. Slices that are not new are left as they are
							// on disk.
							for (int i = 0; i < unit.sliceList.size(); i++) {

								// Get the snapshot and volume ID from which to restore the current slice
								SliceUnit slice = unit.sliceList.get(i);

								// Recomputes the same snapshot and volume the differential pass
								// assigned, from the catalog's slice map.
								slice.snapshot = Job.catalog.get().slices.get(unit.sliceList.get(i).checksum).snapshot;
								slice.volume = Job.catalog.get().slices.get(unit.sliceList.get(i).checksum).volume;

								// If the slice is not in the snapshot and volume which are being processed, continue to the next one
								if (!(slice.snapshot == snapshotIndex + 1 && slice.volume == volume)) {
									// The space keeps the per-slice markers aligned in the debug
									// line.
									UserIO.print(UserIO.out.DEBUG, " ", false);
									continue;
								}

								// Restore the slice

								UserIO.print(UserIO.out.ALL, "(" + slice.checksum + ")", false);

								// Slices marked as not new already match the disk content at that
								// position.
								if (!slice.isNew) {
									// The slice is not new or overwritable, so continue to the next
									UserIO.print(UserIO.out.DEBUG, ".", false);

								} else {
									// The slice is has to be restored
									UserIO.print(UserIO.out.DEBUG, "N", false);

									// Try to locate the file in zip file headers
									FileHeader fileHeader = null;
									try {
										// Entries inside a volume are named by the checksum of the
										// slice they hold.
										fileHeader = zf.getFileHeader(slice.checksum);
									} catch (Exception e) {
										UserIO.reportError("Unable to retrieve file header for " + slice.checksum + " in ZIP volume " + zipFile.getName()
												+ ": " + UserIO.getExceptionMessage(e));
									}
									if (fileHeader == null) {
										UserIO.reportWarning(UserIO.out.INFO, "Unable to extract slice " + slice.checksum + " belonging to the file "
												+ unit.nativeName + " from ZIP volume " + zipFile.getPath()
												+ ": Cannot find the corresponding entry in the ZIP volume");
										// Leaving through nextUnit abandons the rest of this file
										// for this volume. The file is then neither time-stamped
										// nor added to extractedFiles in this pass.
										continue nextUnit;
									}

									// Open the ZIP volume for reading a file
									InputStream zis = null;
									try {
										zis = zf.getInputStream(fileHeader);
									} catch (Exception e) {
										UserIO.reportWarning(UserIO.out.INFO, "Unable to read slice " + slice.checksum + " belonging to the file "
												+ unit.nativeName + " from ZIP volume " + zipFile.getPath()
												+ ": Cannot find the corresponding entry in the ZIP volume");
										continue nextUnit;
									}

									// Open the file for output
									try {
										// Mode "rw" creates the file if it is missing and does not
										// truncate it, so slices already on disk are preserved.
										// The file is reopened for every slice written.
										raf = new RandomAccessFile(unit.file, "rw");
									} catch (Exception e) {
										UserIO.reportWarning(UserIO.out.INFO,
												"Unable to open file " + unit.file.getPath() + " for writing: " + UserIO.getExceptionMessage(e));
										try { zis.close(); } catch (Exception closeException) {}
										continue nextUnit;
									}

									// The actual writing of the slice data contents
									int byteCount;
									byte[] byteBuffer = new byte[Main.settings.bufferSize];
									try {
										// Set the pointer to the beginning of the slice, moving it out the previous slice contents (if any)
										raf.seek(i * unit.sliceSize);
										while (true) {
											// Read a given block from the ZIP entry
											byteCount = zis.read(byteBuffer, 0, Main.settings.bufferSize);
											// If the end of stream is reached, break the writing loop
											if (byteCount == -1) {
												// If the file has to be truncated (in case the user deleted the tail of a modified file), do it
												if (i == unit.sliceList.size() - 1)
													raf.setLength(unit.size);
												break;
											}
											// Write the data to the file
											raf.write(byteBuffer, 0, byteCount);
										}
									} catch (Exception e) {
										UserIO.reportWarning(UserIO.out.INFO, "Unable to extract slice " + (i + 1) + " of " + unit.nativeName
												+ " from ZIP volume " + zipFile.getPath() + ": " + UserIO.getExceptionMessage(e));
										try { zis.close(); } catch (Exception closeException) {}
										try { raf.close(); } catch (Exception closeException) {}
										continue nextUnit;
									}

									try {
										zis.close();
									} catch (Exception e) {
										UserIO.reportWarning(UserIO.out.INFO, "Unable to close file ZIP file " + zipFile.getPath() + " after restoring: "
												+ UserIO.getExceptionMessage(e));
										try { raf.close(); } catch (Exception closeException) {}
										continue nextUnit;
									}

									try {
										raf.close();
									} catch (Exception e) {
										UserIO.reportWarning(UserIO.out.INFO,
												"Unable to close file " + unit.nativeName + " after restoring: " + UserIO.getExceptionMessage(e));
										continue nextUnit;
									}

									// Progress counts extracted slice sizes against
									// restoreFilesSize, the sum of partialSize over created and
									// updated files.
									extractedFilesSize += slice.size;
									restoreProgressBar.display(extractedFilesSize, restoreFilesSize);
								}
							}

							// Set file time
							FileIO.FileIOResult result = FileIO.setFileTime(unit.file, unit.time);
							if (!result.success)
								UserIO.reportWarning(UserIO.out.INFO, "Unable to set last-modified time of extracted item " + unit.nativeName);

							// A file with new slices in several volumes is listed once.
							if (!extractedFiles.contains(unit))
								extractedFiles.add(unit);
							UserIO.print(UserIO.out.DEBUG, "]", false);
							UserIO.print(UserIO.out.DEBUG, "");
						}
					}
				}
			}
		}

		UserIO.print(UserIO.out.INFO, "done");

		Job.memoryUsage("extractedFiles", extractedFiles);

		UserIO.print(UserIO.out.INFO, "Extracted " + extractedFiles.size() + " items (" + FileIO.getSize(extractedFilesSize) + ")");

		// List of files that will eventually deleted
		List<FileUnit> deletedFiles = new ArrayList<FileUnit>();

		// Delete files (if purging is enabled)
		if (deleteFiles.size() > 0) {

			UserIO.print(UserIO.out.INFO, "Deleting files...", false);

			long deletedFilesSize = 0;
			ProgressBar deleteProgressBar = new ProgressBar();
			for (FileUnit unit : deleteFiles) {

				// Items that vanished or changed between file and directory since the listing are
				// skipped.
				if (!unit.file.exists() || unit.isDirectory != unit.file.isDirectory()) {
					UserIO.reportWarning(UserIO.out.INFO, unit.nativeName + " does not exist anymore");
					continue;
				}

				String pathname = null;
				try {
					pathname = unit.file.getCanonicalPath();
				} catch (Exception e) {
					pathname = null;
				}
				// An item is deleted only if its canonical path equals its stored path. A path
				// reached through a symbolic link, or with relative segments, resolves differently
				// and is left in place.
				if (pathname == null || !pathname.equals(unit.file.getPath())) {
					UserIO.reportWarning(UserIO.out.INFO, unit.nativeName + " does not exist anymore");
					continue;
				}

				// Flag to determine whether the file must be deleted or not
				boolean deleteFile = false;

				// Evaluate whether the item should be deleted or not (depending on the settings chosen)
				if (Main.settings.deleteExisting.equals("yes")) {
					// The item should always be deleted
					UserIO.print(UserIO.out.DEBUG, "Deleting " + unit.nativeName);
					deleteFile = true;
				} else if (Main.settings.deleteExisting.equals("no")) {
					// Skip the item
					UserIO.print(UserIO.out.DEBUG, "Skipping " + unit.nativeName);
				} else if (Main.settings.deleteExisting.equals("prompt")) {
					// Ask the user on how to proceed
					char answer = UserIO.userCharPrompt(UserIO.choice.YES_NO_ALWAYS_NEVER, "Do you want to delete " + unit.nativeName + "? ");
					// 'N' leaves deleteFile false. 'R' switches the setting to "no" for all
					// remaining items.
					if (answer == 'Y')
						deleteFile = true;
					else if (answer == 'A') {
						Main.settings.deleteExisting = "yes";
						deleteFile = true;
					} else if (answer == 'R')
						Main.settings.deleteExisting = "no";
				}

				// If deleting has been confirmed, process it
				if (!deleteFile)
					continue;

				// Directories go through deleteDir and files through deleteFile. deleteFiles was
				// reversed, so nested entries come before their parents.
				FileIO.FileIOResult result = null;
				if (unit.isDirectory)
					result = FileIO.deleteDir(unit.file);
				else
					result = FileIO.deleteFile(unit.file);

				if (result.success == true) {
					deletedFiles.add(unit);
					deletedFilesSize += unit.size;
					deleteProgressBar.display(deletedFilesSize, deleteFilesSize);
				} else
					UserIO.reportWarning(UserIO.out.INFO, "Unable to delete " + unit.nativeName + ": " + result.errorMessage);

			}
			UserIO.print(UserIO.out.DEBUG, "Deleted " + deletedFiles.size() + " items (" + FileIO.getSize(deletedFilesSize) + ")");

			UserIO.print(UserIO.out.INFO, "done");
			
			Job.memoryUsage("deletedFiles", deletedFiles);
		}

		UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("RESTORING SNAPSHOT"));

		// Finalizing

		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[FINALIZING]");
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "FINALIZING");

		Job.timer.get().start("FINALIZING");

		// Restore modification timestamps of directories

		UserIO.print(UserIO.out.INFO, "Restore directory timestamps...", false);

		// Copy the previusly existing files of the restore dir to a new list
		List<FileUnit> updatedRestoreDirContents = new ArrayList<FileUnit>(restoreDirContents);
		// For all the files that have been extracted, ...
		for (FileUnit unit : extractedFiles) {
			// Find the extracted file in the restore dir contents list
			int i = Collections.binarySearch(restoreDirContents, unit);
			// If the files exists, replace it with the extracted file, otherwise add it to the list...
			// In order to cope with new directories added to the existing tree
			if (i >= 0)
				updatedRestoreDirContents.set(i, unit);
			else
				updatedRestoreDirContents.add(unit);
		}
		// The lookups above search restoreDirContents. Their indexes are valid in the copy because
		// new items are only appended after the original positions. Sorting afterwards puts newly
		// created directories in order, and removeAll then drops the items deleted above.
		Collections.sort(updatedRestoreDirContents);
		updatedRestoreDirContents.removeAll(deletedFiles);

		Job.memoryUsage("updatedRestoreDirContents", updatedRestoreDirContents);

		List<FileUnit> restoreDirs = new ArrayList<FileUnit>();
		List<FileUnit> restoredDirs = new ArrayList<FileUnit>();

		long restoreSize = 0;

		// Create a list of directories which needs to have the last change time restored
		for (FileUnit unit : updatedRestoreDirContents) {
			// restoreSize sums every item in the updated destination tree and serves as the
			// progress total of verification.
			restoreSize += unit.size;
			// Only deal with items that are existing directories
			if (!(unit.isDirectory && unit.file.isDirectory())) {
				continue;
			}
			// If the modification time is correct, skip the directory
			if (unit.file.lastModified() == unit.time) {
				continue;
			}

			String pathname = null;
			try {
				pathname = unit.file.getCanonicalPath();
			} catch (Exception e) {
				pathname = null;
			}
			// Same canonical-path rule as for deletion: directories reached through a link are not
			// touched.
			if (pathname == null || !pathname.equals(unit.file.getPath())) {
				continue;
			}

			// The directory has not the right last change time and needs to be restored
			restoreDirs.add(unit);
		}

		// Reverse the list, so that the most nested files are listed first
		Collections.reverse(restoreDirs);

		// Restore the last change time in the directories list
		if (!restoreDirs.isEmpty()) {

			// restoreDirs was reversed, so nested directories are stamped before their parents.
			for (FileUnit unit : restoreDirs) {
				UserIO.print(UserIO.out.VERBOSE, "Restoring timestamp of " + unit.nativeName);
				FileIO.FileIOResult result = FileIO.setDirTime(unit.file, unit.time);
				if (result.success == true) {
					restoredDirs.add(unit);
				} else
					UserIO.reportWarning(UserIO.out.INFO, "Unable to restore timestamp of directory " + unit.nativeName);
			}
		}

		UserIO.print(UserIO.out.INFO, "done");

		// Verifying (if instructed to)

		Job.gui(JobWrapper.msg.JOB_PROGRESS, "VERIFYING RESTORED ITEMS");

		if (Main.settings.verifyAfterRestore) {

			ProgressBar verifyProgressBar = new ProgressBar();
			UserIO.print(UserIO.out.INFO, "Verifying restored items...", false);

			long restoredSize = 0;
			for (FileUnit unit : extractedFiles) {
				// Verification reads each extracted item back from disk. Time is compared exactly,
				// and checksums are compared only for files.
				FileUnit restoredFile = new FileUnit(unit.nativeName, "", unit.isDirectory);
				restoredFile.update();
				restoredFile.updateChecksum();
				if (unit.time != restoredFile.time)
					UserIO.reportWarning(UserIO.out.INFO, "The item " + unit.nativeName
							+ " timestamp has not been restored correctly (expecting " + unit.time + " but found " + restoredFile.time + ")");
				if (!(unit.isDirectory) && !unit.checksum.equals(restoredFile.checksum))
					UserIO.reportWarning(UserIO.out.INFO,
							"The item " + unit.nativeName + " checksum does not match (expecting " + unit.checksum + " but found " + restoredFile.checksum
									+ "). The file may have not restored correctly");
				restoredSize += unit.size;
				verifyProgressBar.display(restoredSize, restoreSize);
			}

			UserIO.print(UserIO.out.INFO, "done");
		}

		// Finalizing

		Job.gui(JobWrapper.msg.JOB_PROGRESS, "DONE");

		UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("FINALIZING"));

	}
}
