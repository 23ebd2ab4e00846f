/*
 * Runs one differential backup job from start to finish, using the shared job state in Job
 * (config, catalog, timer, timestamp) and the global Main.settings. Each source item is looked up
 * in the sorted catalog, and new or changed files are split into checksummed slices. Slices whose
 * checksum the catalog's slice map lacks are registered there and marked new. Items are grouped as
 * new, updated or copies, summarized and optionally confirmed. Only the new slices are then
 * deflated into ZIP volumes that roll over on size or count limits. Finally the written files join
 * the catalog under the new snapshot, the catalog is saved and reloaded, and the optional command,
 * purge and summary run.
 */
package com.zenvevia.zipsnap.ng.job;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.JobWrapper;
import com.zenvevia.zipsnap.ng.job.unit.FileUnit;
import com.zenvevia.zipsnap.ng.job.unit.SliceUnit;
import com.zenvevia.zipsnap.ng.job.unit.SnapshotUnit;
import com.zenvevia.zipsnap.ng.job.util.FileIO;
import com.zenvevia.zipsnap.ng.job.util.ProgressBar;
import com.zenvevia.zipsnap.ng.job.util.SliceZipOutputStream;
import com.zenvevia.zipsnap.ng.job.util.UserIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Backup {

	/**
	 * Expects Job.config, Job.configFile, Job.catalog, Job.timer, Job.timestamp and
	 * Job.currentTime to be set beforehand. Job.catalog().files must already be sorted by
	 * FileUnit's natural order because the lookup uses binary search. The config snapshot number
	 * is treated as 1-based: snapshot N is stored at index N - 1.
	 */
	public static void doBackup(){

		// Differential backup: every source file is matched against the catalog, the slices which are not
		// archived yet are compressed into one or more ZIP volumes and the new snapshot is added to the catalog.

		String encrypted = (Job.config.get().password != null) ? " (encrypted)" : "";
		// The suffix reflects only whether a password is configured; that same null test later
		// decides whether every ZIP entry is AES-encrypted.
		UserIO.print(UserIO.out.INFO, "Requested action: BACKUP" + encrypted);

		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[INITIALIZING]");
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "INITIALIZING");

		// Validate backup directory
		for (FileUnit directory : Job.config.get().sources) {
			UserIO.print(UserIO.out.INFO, "Source directory: " + directory.nativeName);
			FileIO.checkDirectory(directory);
			// The archive directory can't be inside a source directory
			if (Job.config.get().archive.name.startsWith(directory.name)) {
				String errorMessage = "The backup directory " + Job.config.get().archive.nativeName + " cannot be a subdirectory of the source directory " + directory.nativeName;
				UserIO.reportError(errorMessage);
				// Dropping the source from the shared list keeps FileIO.listContents from scanning
				// it later in this run.
				Job.config.get().sources.remove(directory);
			}
		}
		UserIO.print(UserIO.out.INFO, "Creating snapshot #" + Job.config.get().snapshot);

		// Showing configured regular expression filter
		if(Job.config.get().filter != null) {
			UserIO.print(UserIO.out.INFO, "Configured Regex filter: " + Job.config.get().filter.pattern());
		}

		// Writing config file to the archive directory
		FileIO.FileIOResult namedCopyResult = FileIO.copyFile(Job.configFile.get(), new File(Job.config.get().archive.file, FileIO.getCustomFilename("config") + ".txt"));
		if (!namedCopyResult.success) {
			UserIO.reportWarning(UserIO.out.INFO, "Unable to create the configuration file from " + Job.configFile.get().getPath() + " into the archive directory: " + namedCopyResult.errorMessage);
		}

		// Copying config file to the archive directory
		FileIO.FileIOResult copyResult = FileIO.copyFile(Job.configFile.get(), new File(Job.config.get().archive.file, Job.configFile.get().getName()));
		if (!copyResult.success) {
			UserIO.reportWarning(UserIO.out.INFO, "Unable to create a copy of the configuration file from " + Job.configFile.get().getPath() + " into the archive directory: " + copyResult.errorMessage);
		}

		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[ASSESSING SOURCE DIRECTORIES]");
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "ASSESSING SOURCE DIRECTORIES");
		Job.timer.get().start("ASSESSING SOURCE DIRECTORIES");

		// Listing all files in the backup directory
		List<FileUnit> backupDirContents = new ArrayList<FileUnit>();
		// listContents fills the list with every item under all sources and returns their total
		// byte size, which becomes the denominator of the matching progress bar.
		long sourceSize = FileIO.listContents(Job.config.get().sources, backupDirContents);
		Job.memoryUsage("backupDirContents", backupDirContents);
		Job.gui(JobWrapper.msg.TASK_LABEL, "Files in the source directories: " + backupDirContents.size() + " (" + FileIO.getSize(sourceSize) + ")");
		UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("ASSESSING SOURCE DIRECTORIES"));

		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[CALCULATING DIFFERENTIAL BACKUP]");
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "CALCULATING DIFFERENTIAL BACKUP");
		Job.timer.get().start("CALCULATING DIFFERENTIAL BACKUP");

		// List of files which still have to be added to the snapshot
		List<FileUnit> addFiles = new ArrayList<FileUnit>();
		List<FileUnit> newFiles = new ArrayList<FileUnit>();
		List<FileUnit> updateFiles = new ArrayList<FileUnit>();
		List<FileUnit> copyFiles = new ArrayList<FileUnit>();

		// Matching source directory contents against the catalog
		UserIO.print(UserIO.out.INFO, "Matching source directory contents against the catalog...", false);
		long progressSourceSize = 0;
		ProgressBar catalogMatchProgressBar = new ProgressBar();

		for (FileUnit u : backupDirContents) {

			UserIO.print(UserIO.out.VERBOSE, "Evaluating " + u.nativeName + "...", false);
			boolean isOld = false;
			boolean isNew = false;
			boolean isUpdated = false;
			String stats = null;
			FileUnit match = null;

			// If we have enabled deep file analysis, the checksum will be read each time here
			if (Main.settings.deepFileAnalysis) {
				// With deep analysis every file is read and its checksum computed before the
				// lookup, not just the files that turn out to be new or changed.
				u.updateChecksum();
			}

			// A non-negative index means an entry equal under compareTo exists in the sorted list.
			// find() then looks for an exact match from that index, and a null result marks the
			// item as updated rather than unchanged. A negative index marks the item as new.
			int matchIndex = Collections.binarySearch(Job.catalog.get().files, u);
			if (matchIndex >= 0) {
				// File already in the catalog, looking for an exact match
				match = Job.catalog.get().find(u, matchIndex);
				if (match != null) {
					isOld = true;
				} else {
					isUpdated = true;
				}
			} else {
				isNew = true;
			}

			if (!isOld) {
				// If the file is new we'll have to split it into slices.
				// If we did the deep file analysis we don't need to perform this calculation again.
				if (!Main.settings.deepFileAnalysis) {
					// This fills u.sliceList for the loop below; unchanged files skip it entirely
					// unless deep analysis already did it.
					u.updateChecksum();
				}
				// We are looking for each file slice in the catalog...
				for (int i = 0; i < u.sliceList.size(); i++) {
					SliceUnit slice = u.sliceList.get(i);
					// If it is not there, we'll have to include it in the snapshot
					if (!Job.catalog.get().slices.containsKey(slice.checksum)) {
						slice.isNew = true;
						u.newSlices++;
						u.partialSize += slice.size;
						slice.files.add(u);
						Job.catalog.get().slices.put(slice.checksum, slice);
						UserIO.print(UserIO.out.ALL, "(N:" + slice.checksum + ")", false);
					} else {
						UserIO.print(UserIO.out.ALL, "(.:" + slice.checksum + ")", false);
					}
				}
				// For a file with 2 new slices out of 5 this yields " [2/5]" followed by the
				// percentage from percentageNew(); files with no new slices get an empty string.
				stats = (u.newSlices > 0) ? " [" + u.newSlices + "/" + u.numSlices + "] (" + u.percentageNew() + "%)" : "";
			}

			if (isOld) {
				UserIO.print(UserIO.out.VERBOSE, "already in the catalog");
				// The file was already in the catalog, we add this snapshot number to the list of snapshots which contain the file
				match.snapshotsIndex.add(Job.config.get().snapshot - 1);
			}

			if (isNew) {
				// New directories are always new items. A new file whose slices all already exist
				// is stored only as a catalog entry and is listed as a copy. Updated files go to
				// updateFiles whether or not they have new slices.
				if (u.isDirectory || u.newSlices > 0) {
					UserIO.print(UserIO.out.VERBOSE, "is a new item" + stats);
					newFiles.add(u);
				} else {
					UserIO.print(UserIO.out.VERBOSE, "is a copy of an existing item");
					copyFiles.add(u);
				}
			}

			if (isUpdated) {
				UserIO.print(UserIO.out.VERBOSE, "is an updated item" + stats);
				updateFiles.add(u);
			}

			// Progress counts the bytes of every item evaluated, unchanged ones included, so it
			// reaches sourceSize at the end of the loop.
			progressSourceSize += u.size;
			catalogMatchProgressBar.display(progressSourceSize, sourceSize);
		}

		addFiles.addAll(newFiles);
		addFiles.addAll(updateFiles);
		addFiles.addAll(copyFiles);

		Job.memoryUsage("addFiles", addFiles);
		Job.memoryUsage("Catalog", Job.catalog.get());

		UserIO.print(UserIO.out.INFO, "done");
		UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("CALCULATING DIFFERENTIAL BACKUP"));

		// Preparing the backup summary
		UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[BACKUP SUMMARY]");
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "BACKUP SUMMARY");
		long newFilesSize = 0;
		long updateFilesSize = 0;
		long copyFilesSize = 0;
		long addFilesSize = 0;
		int counter = 0;
		// Per-item lines appear at INFO only when listFilesOnSummary is set and otherwise at
		// DEBUG, while headers and totals always print at INFO.
		UserIO.out summaryLevel = Main.settings.listFilesOnSummary ? UserIO.out.INFO : UserIO.out.DEBUG;

		if (addFiles.size() > 0) {
			if (newFiles.size() > 0) {
				counter = 0;
				UserIO.print(UserIO.out.INFO, "The following NEW items will be added to the snapshot: ", false);
				for (FileUnit u : newFiles) {
					// A summaryMaxFiles of zero or less means no limit. With a limit of 10 and 25
					// new items, 10 are listed, then "- ...other 15 items" prints and the new
					// bytes of those 15 are still added to the total.
					if ((Main.settings.summaryMaxFiles > 0) && (counter >= Main.settings.summaryMaxFiles)) {
						UserIO.print(summaryLevel, "- ...other " + (newFiles.size() - counter) + " items");
						// Items left out of the listing still count in the total.
						for (FileUnit other : newFiles.subList(counter, newFiles.size())) newFilesSize += other.partialSize;
						break;
					}
					String sizeString = (u.size > 0) ? ": " + u.percentageNew() + "% (" + FileIO.getSize(u.partialSize) + "/" + FileIO.getSize(u.size) + ")" : "";
					UserIO.print(summaryLevel, "- " + u.nativeName + sizeString);
					Job.gui(JobWrapper.msg.TASK_FILE, new String[]{"The following NEW items will be added to the snapshot:", u.nativeName, sizeString});
					newFilesSize += u.partialSize;
					counter++;
				}
				UserIO.print(UserIO.out.INFO, newFiles.size() + " items (" + FileIO.getSize(newFilesSize) + ")");
			}

			if (updateFiles.size() > 0) {
				counter = 0;
				UserIO.print(UserIO.out.INFO, "The following UPDATED items will be added to the snapshot: ", false);
				for (FileUnit u : updateFiles) {
					if ((Main.settings.summaryMaxFiles > 0) && (counter >= Main.settings.summaryMaxFiles)) {
						UserIO.print(summaryLevel, "- ...other " + (updateFiles.size() - counter) + " items");
						for (FileUnit other : updateFiles.subList(counter, updateFiles.size())) updateFilesSize += other.partialSize;
						break;
					}
					String sizeString = (u.size > 0) ? ": " + u.percentageNew() + "% (" + FileIO.getSize(u.partialSize) + "/" + FileIO.getSize(u.size) + ")" : "";
					UserIO.print(summaryLevel, "- " + u.nativeName + sizeString);
					Job.gui(JobWrapper.msg.TASK_FILE, new String[]{"The following UPDATED items will be added to the snapshot:", u.nativeName, sizeString});
					updateFilesSize += u.partialSize;
					counter++;
				}
				UserIO.print(UserIO.out.INFO, updateFiles.size() + " items (" + FileIO.getSize(updateFilesSize) + ")");
			}

			if (copyFiles.size() > 0) {
				counter = 0;
				UserIO.print(UserIO.out.INFO, "The following COPIES of existing files will be added to the snapshot: ", false);
				for (FileUnit u : copyFiles) {
					if ((Main.settings.summaryMaxFiles > 0) && (counter >= Main.settings.summaryMaxFiles)) {
						UserIO.print(summaryLevel, "- ...other " + (copyFiles.size() - counter) + " items");
						break;
					}
					// Copies carry no new slices, so no percentage or size is shown for them.
					String sizeString = "";
					UserIO.print(summaryLevel, "- " + u.nativeName + sizeString);
					Job.gui(JobWrapper.msg.TASK_FILE, new String[]{"The following COPIES of existing files will be added to the snapshot:", u.nativeName, sizeString});
					copyFilesSize += u.partialSize;
					counter++;
				}
				UserIO.print(UserIO.out.INFO, copyFiles.size() + " items (" + FileIO.getSize(copyFilesSize) + ")");
			}
		} else {
			UserIO.print(UserIO.out.INFO, "No items need to be added to the snapshot");

			// Update GUI
			Job.gui(JobWrapper.msg.NO_NEW_ITEMS, "");
			// With nothing to add, the GUI is still stepped through the remaining phases. No
			// volume or catalog file is written in this case, but the reload, command, purge and
			// summary steps below still run.
			Job.gui(JobWrapper.msg.JOB_PROGRESS, "BACKING UP THE FILES");
			Job.gui(JobWrapper.msg.JOB_PROGRESS, "FINALIZING");
		}

		// GUI update
		Job.gui(JobWrapper.msg.SUMMARY_READY, "");

		// User confirmation
		if (addFiles.size() > 0) {
			// addFilesSize is the number of new, not yet archived bytes, and it serves as the
			// denominator of the backup progress bar, which counts new slice sizes.
			addFilesSize = newFilesSize + updateFilesSize + copyFilesSize;
			UserIO.print(UserIO.out.INFO, "Total items: " + addFiles.size() + " (" + FileIO.getSize(addFilesSize) + ")");
			Job.gui(JobWrapper.msg.TASK_LABEL, "Files to backup: " + addFiles.size() + " (" + FileIO.getSize(addFilesSize) + ")");

			// The job timer is paused while waiting for the answer. Answering N returns at once,
			// so nothing is written and the reload, command, purge and summary steps are skipped.
			if(Job.config.get().interactive) {
				Job.timer.get().pause("JOB");
				char answer = UserIO.userCharPrompt(UserIO.choice.YES_NO, "After reviewing the files which will be included in the snapshot, do you want to proceed with the backup?");
				if(answer == 'N') {
					return;
				}
				Job.timer.get().resume("JOB");
			}

			UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[BACKING UP THE FILES]");
			Job.gui(JobWrapper.msg.JOB_PROGRESS, "BACKING UP THE FILES");
			Job.timer.get().start("BACKING UP THE FILES");
			UserIO.print(UserIO.out.INFO, "Backup in progress...", false);

			List<FileUnit> addedFiles = new ArrayList<FileUnit>();

			// Opening the first volume output stream
			String zipBaseName = FileIO.getCustomFilename("archive");
			// The first volume is <base>.zip and later ones are <base>.1.zip, <base>.2.zip and so
			// on, numbered by volumeNum.
			File zipFile = new File(Job.config.get().archive.file, zipBaseName + ".zip");
			SliceZipOutputStream zos = null;
			FileIO.checkFile(zipFile);
			try {
				zos = new SliceZipOutputStream(new FileOutputStream(zipFile));
			} catch (Exception e) {
				// Unable to create the ZIP volume
				UserIO.reportError("Unable to create ZIP volume " + zipFile.getName() + ": " + UserIO.getExceptionMessage(e));
			}
			UserIO.print(UserIO.out.DEBUG, "Adding " + addFiles.size() + " items to the volume " + zipFile.getName());

			// Backup loop
			long snapshotCompressedSize = 0;
			long snapshotUncompressedSize = 0;
			long volumeCompressedSize = 0;
			// volumeNum is the zero-based index of the volume being written; each new slice
			// records it, and its final value goes into the snapshot entry.
			int volumeNum = 0;
			int volumeSlices = 0;
			ProgressBar backupProgressBar = new ProgressBar();

			SliceUnit currentSlice, slice;
			RandomAccessFile reader;
			ZipParameters parameters;
			FileHeader fileHeader;
			byte[] byteBuffer;

			// The label lets any failure inside the slice loops abandon the current file and move
			// on to the next one.
			nextFile: for (FileUnit u : addFiles) { // For each file to back up...
				int i;

				if (u.isDirectory) {
					// Directories have no content to compress, they only go to the catalog
					addedFiles.add(u);
					UserIO.print(UserIO.out.VERBOSE, "Skipping directory " + u.nativeName);
					continue;
				}

				// The test reads the catalog's slice for each checksum, which for an already
				// archived slice is the stored one, not u's own object. Any invalid referenced
				// slice keeps the whole file out of the catalog.
				for (i = 0; i < u.sliceList.size(); i++) { // For each block in the file...
					slice = u.sliceList.get(i);
					if (Job.catalog.get().slices.get(slice.checksum).isInvalid) {
						UserIO.reportWarning(UserIO.out.DEBUG, "File " + u.nativeName + " references an invalid slice");
						UserIO.reportWarning(UserIO.out.INFO, "Skipping " + u.nativeName);
						u.setInvalid();
						continue nextFile;
					}
				}
				// partialSize counts only the bytes of new slices, so for a consistent file it can
				// never exceed the file size.
				if (u.partialSize > u.size) {
					UserIO.reportWarning(UserIO.out.DEBUG, "File " + u.nativeName + " has an inconsistent size (size: " + u.size + " to save: " + u.partialSize + ")");
					UserIO.reportWarning(UserIO.out.INFO, "Skipping " + u.nativeName);
					u.setInvalid();
					continue;
				}
				// Copies, and updated files whose slices all already exist, reach this point and
				// need only a catalog entry.
				if (u.newSlices == 0) {
					// All slices are already archived, only the catalog entry is needed
					addedFiles.add(u);
					UserIO.print(UserIO.out.VERBOSE, "Skipping file without new content " + u.nativeName);
					continue;
				}

				UserIO.print(UserIO.out.DEBUG, "Compressing " + u.nativeName, false);

				currentSlice = null;
				parameters = null;
				fileHeader = null;

				try {
					reader = new RandomAccessFile(u.file, "r");
				} catch (Exception e) {
					// Unable to open the file
					UserIO.reportWarning(UserIO.out.DEBUG, "Unable to open file " + u.file.getPath() + " for reading: " + UserIO.getExceptionMessage(e));
					UserIO.reportWarning(UserIO.out.INFO, "Skipping " + u.nativeName);
					u.setInvalid();
					continue;
				}

				UserIO.print(UserIO.out.DEBUG, " [", false);

				// Every slice of the file is counted in volumeSlices, including ones that are not
				// written. The limits are checked before a slice is handled, and the size test
				// uses strict greater-than on compressed bytes written so far, so a volume can
				// exceed maxVolumeSize by up to one slice. With maxSlicesPerVolume 100, the 100th
				// counted slice triggers the rollover and goes into the new volume with the
				// counter reset to 0.
				for (i = 0; i < u.sliceList.size(); i++) {
					// For each block in the file...
					volumeSlices++;
					if (
						((Main.settings.maxVolumeSize > 0) && (volumeCompressedSize > Main.settings.maxVolumeSize)) ||
						((Main.settings.maxSlicesPerVolume > 0) && (volumeSlices >= Main.settings.maxSlicesPerVolume))
					) {
						// If the current volume is full, we finish it and open a new one.
						try {
							zos.finish();
							zos.close();
						} catch (Exception e) {
							//Unable to close the ZIP volume
							UserIO.reportError("Unable to close ZIP volume " + zipFile.getName() + " (ZIP volume may not be written successfully): " + UserIO.getExceptionMessage(e));
						}

						// The length of the closed file on disk adds the actual volume size, ZIP
						// structures included, to the snapshot's compressed total.
						snapshotCompressedSize += zipFile.length();
						volumeNum++;

						zipFile = new File(Job.config.get().archive.file, zipBaseName + "." + volumeNum + ".zip");

						UserIO.print(UserIO.out.DEBUG, "Current volume is full (" + FileIO.getSize(volumeCompressedSize) + " - " + volumeSlices + " items), opening a new volume: " + zipFile.getName());
						FileIO.checkFile(zipFile);

						try {
							zos = new SliceZipOutputStream(new FileOutputStream(zipFile));
						} catch (Exception e) {
							// Unable to create the ZIP volume
							UserIO.reportError("Unable to create ZIP volume " + zipFile.getName() + ": " + UserIO.getExceptionMessage(e));
						}
						volumeCompressedSize = 0;
						volumeSlices = 0;
					}

					currentSlice = u.sliceList.get(i);
					UserIO.print(UserIO.out.ALL, "(" + currentSlice.checksum + ")", false);

					// Old slices are ones stored in an earlier snapshot or registered earlier in
					// this run by another file; they are skipped but still advance the offset
					// index i.
					if (!currentSlice.isNew) {
						// Only adds a dot if it's an avoided slice
						UserIO.print(UserIO.out.DEBUG, ".", false);
						continue;
					} else {
						UserIO.print(UserIO.out.DEBUG, "N", false);
					}

					// These fields are set on the object that was placed in the catalog map, so
					// the catalog records in which volume and snapshot each new slice lives.
					currentSlice.volume = volumeNum;
					currentSlice.snapshot = Job.config.get().snapshot;

					// Parameters to compress block in a ZIP entry
					parameters = new ZipParameters();
					// Entries are named by checksum, and a checksum is marked new only once per
					// run, so no two entries written in this run share a name.
					parameters.setFileNameInZip(currentSlice.checksum);
					parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
					parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

					// Without a password the entry is only deflated; with one, each entry is
					// AES-256 encrypted with the configured password.
					if (Job.config.get().password != null) {
						// If the use of encrypted ZIP files is set, we encrypt the block
						parameters.setEncryptFiles(true);
						parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
						parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
						parameters.setPassword(Job.config.get().password);
					}

					// Making the backup
					try {
						zos.putNextEntry(u.file, parameters);

						byteBuffer = new byte[Main.settings.bufferSize];
						// Slice i starts at byte offset i * sliceSize; for example, with 1 MiB
						// slices, slice 3 starts at offset 3 MiB.
						reader.seek(i * u.sliceSize);
						int sliceSize = 0;

						// fillBuffer returning -1 means a read error and abandons the file.
						// Returning 0 means end of data, which ends the last and shorter slice.
						// Otherwise reading stops once exactly sliceSize bytes have been written.
						while (true) {
							int read = FileIO.fillBuffer(u, reader, byteBuffer);
							if (read == -1) {
								// Error while reading the file
								UserIO.reportWarning(UserIO.out.INFO, "Error while reading " + u.nativeName);
								u.setInvalid();
								try { reader.close(); } catch (Exception closeException) {}
								continue nextFile;
							}

							if (read > 0) {
								zos.write(byteBuffer, 0, read);
							}

							sliceSize += read;
							if ((read == 0) || (sliceSize == u.sliceSize)) {
								break;
							}
						}

						// closeSlice ends the entry and returns its header, whose CRC and
						// compressed size are used below.
						fileHeader = zos.closeSlice();

					} catch (Exception e) {
						// Skip file adding and continue with the next
						UserIO.reportWarning(UserIO.out.INFO, "Unable to add slice " + (i + 1) + " of " + u.nativeName + ": " + UserIO.getExceptionMessage(e));
						u.setInvalid();
						try { reader.close(); } catch (Exception closeException) {}
						continue nextFile;
					}

					// Checking CRC32 of slice file added to ZIP in order to avoid a backup file which doesn't match the real file
					if (fileHeader.getCrc32() != currentSlice.crc) {
						// Slice file changed during backup, skip this file and go with the next
						u.setInvalid();
						UserIO.print(UserIO.out.DEBUG, "(W)", false);
						UserIO.reportWarning(UserIO.out.DEBUG, "Unable to add file " + u.nativeName + " since changed during the backup");
						UserIO.reportWarning(UserIO.out.INFO, "Skipping " + u.nativeName);
						try { reader.close(); } catch (Exception closeException) {}
						continue nextFile;
					}

					// Compressed sizes feed the volume rollover test and the per-file ratio, while
					// uncompressed slice sizes drive the progress bar.
					volumeCompressedSize += fileHeader.getCompressedSize();
					u.compressedSize += fileHeader.getCompressedSize();
					snapshotUncompressedSize += currentSlice.size;
					backupProgressBar.display(snapshotUncompressedSize, addFilesSize);
				}

				// End of file
				try {
					reader.close();
				} catch (Exception e) {
					// Unable to close the file
					UserIO.reportWarning(UserIO.out.INFO, "Unable to close file " + u.nativeName + " after reading: " + UserIO.getExceptionMessage(e));
				}

				UserIO.print(UserIO.out.DEBUG, "]", false);
				UserIO.print(UserIO.out.DEBUG, " (" + FileIO.compressionRatio(u.partialSize, u.compressedSize) + "%)");

				// This is the volume in use after the file's last slice; a file whose slices span
				// a rollover keeps the exact volume on each of its slices.
				u.volume = volumeNum;

				long calculatedSize = 0;

				// The sizes are summed from the catalog's slice objects for each checksum,
				// covering both newly written and already archived slices. A sum of 0, for example
				// for a file without slices, skips the comparison.
				for (SliceUnit s : u.sliceList) {
					calculatedSize += Job.catalog.get().slices.get(s.checksum).size;
				}

				if (calculatedSize > 0 && u.size != calculatedSize) {
					UserIO.reportWarning(UserIO.out.INFO, "The file " + u.nativeName + " has an inconsisted size (size: " + u.size + " calculated: " + calculatedSize + ")");
					u.setInvalid();
				}

				// Files marked invalid are left out of addedFiles, so they never enter the
				// catalog, although their slices already written stay in the volume.
				if (u.isInvalid) {
					UserIO.reportWarning(UserIO.out.INFO, "Skipping invalid file " + u.nativeName);
					continue;
				}

				addedFiles.add(u);
			}

			// Closing the last volume and setting its last-modified time
			try {
				// This runs even when no slice was written, for example when every item was a
				// directory or a copy, so an empty first volume is still produced.
				zos.finish();
				zos.close();
			} catch (Exception e) {
				//Unable to close the ZIP volume
				UserIO.reportError("Unable to close ZIP volume " + zipFile.getName() + ": " + UserIO.getExceptionMessage(e));
			}

			snapshotCompressedSize += zipFile.length();
			UserIO.print(UserIO.out.INFO, "done");
			UserIO.print(UserIO.out.INFO, "Total items: " + addedFiles.size() + " (uncompressed " + FileIO.getSize(snapshotUncompressedSize) + ", compressed " + FileIO.getSize(snapshotCompressedSize) + ", ratio " + FileIO.compressionRatio(snapshotUncompressedSize, snapshotCompressedSize) + "%)");
			FileIO.FileIOResult setTimeResult = FileIO.setFileTime(zipFile, Job.currentTime.get().getTime());
			if (!setTimeResult.success) {
				UserIO.reportWarning(UserIO.out.INFO, "Unable to set last-modified time of ZIP volume \"" + zipFile.getName() + "\".");
			}

			Job.memoryUsage("addedFiles", addedFiles);
			UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("BACKING UP THE FILES"));
			UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[FINALIZING]");

			Job.gui(JobWrapper.msg.JOB_PROGRESS, "FINALIZING");

			Job.timer.get().start("FINALIZING");

			// Updating snapshots catalog
			UserIO.print(UserIO.out.INFO, "Updating the catalog...", false);
			boolean isEncrypted = (Job.config.get().password != null);
			// The volume argument is the index of the last volume written, not incremented
			// further.
			SnapshotUnit s = new SnapshotUnit(Job.config.get().snapshot, Job.config.get().hostname, Job.timestamp.get(), volumeNum, isEncrypted, false);
			// Inserting at snapshot - 1 keeps each snapshot at the list index used by the files'
			// snapshotsIndex entries; the list must already hold at least that many entries.
			Job.catalog.get().snapshotsIndex.add(Job.config.get().snapshot - 1, s);

			for (FileUnit u : addedFiles) {
				u.snapshotsIndex.add(Job.config.get().snapshot - 1);
				UserIO.print(UserIO.out.ALL, "Adding to the catalog " + u.nativeName);
				// New entries are appended and then sorted, restoring the order that the next
				// run's binary search relies on.
				Job.catalog.get().files.add(u);
			}

			UserIO.print(UserIO.out.DEBUG, "Sorting the catalog");
			Collections.sort(Job.catalog.get().files);
			UserIO.print(UserIO.out.INFO, "done");
			Job.memoryUsage("Catalog", Job.catalog.get());

			if(Main.settings.removeInvalidSlicesAfterBackup) {
				// Invalid slices are purged before the catalog is written, so the saved file
				// already reflects the purge.
				Purge.purgeInvalidSlices();
			}

			Job.catalog.get().writeToFile(FileIO.getCustomFilename("catalog"));

			UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("FINALIZING"));
		}

		UserIO.print(UserIO.out.INFO, "Reloading the catalog...", false);
		// The reload happens whether or not anything was added.
		Job.catalog.get().reload();
		UserIO.print(UserIO.out.INFO, "done");

		//Executing post-backup action configured
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "RUNNING CUSTOM COMMAND");
		// The condition reduces to: a command is configured, and either something was added or
		// outputActionWhenBackupEmpty is set.
		if((Job.config.get().runAfterBackup != null) && ((addFiles.size() > 0) || ((addFiles.size() == 0) && Main.settings.outputActionWhenBackupEmpty))) {
			UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[RUNNING CUSTOM COMMAND]");
			Job.timer.get().start("RUNNING CUSTOM COMMAND");
			// The command line is split on whitespace, while the archive directory and the file prefix
			// are passed as one argument each, spaces included.
			String archiveDirectory = FileIO.getAbsolutePath(Job.config.get().archive.file);
			String filePrefix = FileIO.getCustomFilename("");
			String command = Job.config.get().runAfterBackup + " " + archiveDirectory + " " + filePrefix;
			// For example, "sync.sh --fast" with archive directory "/mnt/My Backups" becomes the
			// arguments sync.sh, --fast, /mnt/My Backups and the prefix.
			List<String> arguments = new ArrayList<String>(Arrays.asList(Job.config.get().runAfterBackup.trim().split("\\s+")));
			arguments.add(archiveDirectory);
			arguments.add(filePrefix);
			UserIO.print(UserIO.out.INFO, "Executing command \"" + command + "\"...", false);
			try {
				// The command's output goes where this program's goes, so a full pipe cannot block it.
				Process process = new ProcessBuilder(arguments).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
				process.waitFor();
			} catch (Exception e) {
				UserIO.reportWarning(UserIO.out.INFO, "There was an error executing the commmand " + command + ": " + UserIO.getExceptionMessage(e));
			}
			UserIO.print(UserIO.out.INFO, "done");

			UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("RUNNING CUSTOM COMMAND"));
		}

		// We check if it is necessary to purge older backup snapshots
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "PURGING ARCHIVE");
		if(Main.settings.purgeAfterBackup) {
			UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[PURGING ARCHIVE]");
			Job.timer.get().start("PURGING ARCHIVE");
			UserIO.print(UserIO.out.INFO, "Checking purging settings...", false);
			if(Purge.isPurgeConfigured()) {
				UserIO.print(UserIO.out.INFO, "done");
				// The shared timestamp is refreshed to the current time, using the config's
				// formatter, before the purge runs; the snapshot entry above has already taken the
				// earlier value.
				Job.timestamp.set(Job.config.get().timestampFormatter.format(new Date()));
				Purge.doPurge(false);
			} else {
				UserIO.print(UserIO.out.INFO, "no purging options configured");
			}
			UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("PURGING ARCHIVE"));
		}

		// We print the archive summary if it's configured
		if(Main.settings.infoAfterBackup) {
			Job.config.get().filter = null;
			Job.gui(JobWrapper.msg.JOB_INFO, "");
			UserIO.print(UserIO.out.INFO, Main.lineSeparator + "[ARCHIVE SUMMARY]");
			Job.timer.get().start("ARCHIVE SUMMARY");
			Info.archiveSummary(false);
			UserIO.print(UserIO.out.DEBUG, "Elapsed: " + Job.timer.get().stop("ARCHIVE SUMMARY"));
		}

		// This is reached on every path except declining the interactive confirmation.
		Job.gui(JobWrapper.msg.JOB_PROGRESS, "DONE");
	}

}
