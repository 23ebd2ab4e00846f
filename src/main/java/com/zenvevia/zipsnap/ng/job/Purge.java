package com.zenvevia.zipsnap.ng.job;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.JobWrapper.msg;
import com.zenvevia.zipsnap.ng.job.unit.FileUnit;
import com.zenvevia.zipsnap.ng.job.unit.SliceUnit;
import com.zenvevia.zipsnap.ng.job.unit.SnapshotUnit;
import com.zenvevia.zipsnap.ng.job.util.FileIO;
import com.zenvevia.zipsnap.ng.job.util.ProgressBar;
import com.zenvevia.zipsnap.ng.job.util.UserIO;
import com.zenvevia.zipsnap.ng.job.util.UserIO.choice;
import com.zenvevia.zipsnap.ng.job.util.UserIO.out;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;

import net.lingala.zip4j.core.ZipFile;

public class Purge{
	private static ThreadLocal<String> purgedString = ThreadLocal.withInitial(() -> "");
	
	/**
	 * directCall is true when purge runs as its own job. It then drives the GUI progress steps and
	 * checks that purging is configured. When false, no progress is sent, the snapshot list goes
	 * into the prompt text, and purgeAfterDays is not checked, so a value of 0 selects every
	 * snapshot.
	 */
	public static void doPurge(boolean directCall){
		if (directCall){
			UserIO.print(out.INFO, "Requested action: PURGE ARCHIVE");
			UserIO.print(out.INFO, Main.lineSeparator + "[INITIALIZING]");
			
			// advance progress bar
			if (directCall) Job.gui(msg.JOB_PROGRESS, "INITIALIZING");
				
			// verify the catalog
			Job.catalog.get().isValid();
	
			// check to see if purge is configured
			boolean purgeConfigured = isPurgeConfigured();
			if (!purgeConfigured){
				UserIO.print(out.INFO, "No purging options configured");
	
				// advance progress bar
				if (directCall){
					// Sends the remaining stage names so the GUI progress reaches DONE even though
					// no work is done.
					Job.gui(msg.NO_NEW_ITEMS,"");
					Job.gui(msg.JOB_PROGRESS, "PURGE SUMMARY");
					Job.gui(msg.JOB_PROGRESS, "PURGING THE ARCHIVE");
					Job.gui(msg.JOB_PROGRESS, "FINALIZING");
					Job.gui(msg.JOB_PROGRESS, "DONE");
				}
	
				return;
			}
		}
		
		// verify if snapshots needs to be purged
		UserIO.print(out.INFO, "Identifying snapshots to purge...", false);
		long snapDiffInSeconds;
		long snapDiffInHours;
		long snapDiffInDays;
		List<Integer> deleteSnapshotsIndex = new ArrayList<Integer>();
		for (SnapshotUnit snapshot : Job.catalog.get().snapshotsIndex){
			// skip snapshots marked as deleted
			if (snapshot.isDeleted) continue;
			
			// compute if snapshot should be deleted based on purge setting
			snapDiffInSeconds = (Job.currentTime.get().getTime() - snapshot.date.getTime()) / 1000;
	   	    snapDiffInHours = snapDiffInSeconds / 60 / 60;
	        snapDiffInDays = snapDiffInHours / 24 ;
	        UserIO.print(out.VERBOSE, "Snapshot " + snapshot.number + " is " + snapDiffInDays + " days old ");
	        // A snapshot exactly purgeAfterDays old is purged.
	        if (snapDiffInDays >= Job.config.get().purgeAfterDays){
	        	UserIO.print(out.DEBUG, "#" + snapshot.number + " (" + snapDiffInDays + " days old)...", false);
	        	// snapshot.number is 1-based, while the snapshot list and each file's
	        	// snapshotsIndex are 0-based, so snapshot #5 is stored here as 4.
	        	deleteSnapshotsIndex.add(snapshot.number - 1);
	        	Job.catalog.get().snapshotsIndex.get(snapshot.number - 1).isDeleted = true;
	        } 
		}
		UserIO.print(out.INFO, "done");
		UserIO.print(out.INFO, Main.lineSeparator + "[PURGE SUMMARY]");
		
		// advance progress bar
		if (directCall) Job.gui(msg.JOB_PROGRESS, "PURGE SUMMARY");
	
		// proceed to next step if no new items
		if (deleteSnapshotsIndex.size() == 0){
			UserIO.print(out.INFO, "No snapshots needs to be purged from the archive");

			// advance progress bar
			if (directCall){
				Job.gui(msg.NO_NEW_ITEMS,"");
				Job.gui(msg.JOB_PROGRESS, "PURGING THE ARCHIVE");
				Job.gui(msg.JOB_PROGRESS, "FINALIZING");
				Job.gui(msg.JOB_PROGRESS, "DONE");
			}

			return;
		}
		
		// display a summary of snapshot to delete
		String purgeSummaryText = "";
		UserIO.print(out.INFO, "The following snapshots and associated files will purged from the archive:");
		for (Integer snapshotIndex : deleteSnapshotsIndex){
			SnapshotUnit snapshot = Job.catalog.get().snapshotsIndex.get(snapshotIndex);
			UserIO.print(out.INFO, "- #" + snapshot.number + " (" + snapshot.date.toString() + ")");
			if (directCall){
				String[] snapshotStrings = {"The following snapshots and associated files will purged from the archive:",
						"#" + snapshot.number + " (" + snapshot.date.toString() + ")",""};
				Job.gui(msg.TASK_FILE, snapshotStrings);
			}else{
				purgeSummaryText += Main.lineSeparator + "- #" + snapshot.number + " (" + snapshot.date.toString() + ")";
			}
		}
		
		// give the user the chance to abort
		char userChoice;
		
		// advance progress bar and inform the interface that the summary is ready
		if (directCall) Job.gui(msg.SUMMARY_READY,"");
		
		if (Job.config.get().interactive){
			// Pausing keeps the time spent waiting for the user out of the JOB timer.
			Job.timer.get().pause("JOB");
			// In GUI mode the snapshots were already sent as TASK_FILE messages, so the question
			// only lists them in console mode.
			String purgeSummaryQuestion = (directCall) ? "Do you want to proceed by deleting the snapshots below?" : 
				"Do you want to proceed by deleting the following snapshots?" + purgeSummaryText;
			userChoice = UserIO.userCharPrompt(choice.YES_NO, purgeSummaryQuestion);
			Job.timer.get().resume("JOB");
			// Only 'N' aborts, and then the snapshots marked above are no longer deleted. Any other
			// answer proceeds. A non-interactive run never asks.
			if (userChoice == 'N') {
				for (Integer snapshotIndex : deleteSnapshotsIndex) Job.catalog.get().snapshotsIndex.get(snapshotIndex).isDeleted = false;
				return;
			}
		}
		
		// remove old snapshots and mark orphaned slices for removal
		UserIO.print(out.INFO, Main.lineSeparator + "[PURGING THE ARCHIVE]");

		// advance progress bar
		if (directCall) Job.gui(msg.JOB_PROGRESS, "PURGING THE ARCHIVE");
		
		UserIO.print(out.INFO, "Removing expired files from the catalog...", false);
		FileUnit fileUnit;
		int deletedFiles = 0;
		for (int i=0; i < Job.catalog.get().files.size(); i++){
			fileUnit = Job.catalog.get().files.get(i);
			String snapshots = "";
			for (int snapshotIndex : fileUnit.snapshotsIndex) snapshots += (snapshotIndex + 1) + " ";
			// Drops the purged 0-based snapshot indices from this file. A file left with no
			// snapshots is flagged as deleted rather than removed from the list, so the loop
			// indices stay stable.
			fileUnit.snapshotsIndex.removeAll(deleteSnapshotsIndex);
			UserIO.print(out.ALL, "Evaluating " + fileUnit.nativeName + " snapshot " + snapshots);
			if (fileUnit.snapshotsIndex.size() == 0){
				UserIO.print(out.DEBUG, "Deleting " + fileUnit.nativeName + " snapshot " + snapshots);
				fileUnit.isDeleted = true;
				deletedFiles++;
				for (SliceUnit slice : fileUnit.sliceList){
					UserIO.print(out.VERBOSE, "Unreferencing slice " + slice.checksum);
					// Removing this file from each of its slices leaves slices with no files, and
					// purgeInvalidSlices treats those as orphans.
					Job.catalog.get().slices.get(slice.checksum).files.remove(fileUnit);
				}
			}
		}
		UserIO.print(out.INFO, deletedFiles + " items");
		// purgeInvalidSlices appends the slice count to this job's text before it is shown as the
		// task label.
		purgedString.set("Purged " + deletedFiles + " items");

		// delete orphaned slices
		purgeInvalidSlices();
		Job.gui(msg.TASK_LABEL, purgedString.get());

		// finalize
		UserIO.print(out.INFO, Main.lineSeparator + "[FINALIZING]");

		// advance progress bar
		if (directCall) Job.gui(msg.JOB_PROGRESS, "FINALIZING");

		// sort the catalog 
		Collections.sort(Job.catalog.get().files);

		// save catalog to disk
		UserIO.print(out.INFO, "Writing the updated catalog to file...", false);
		String outputFile = FileIO.getCustomFilename("catalog");
		Job.catalog.get().writeToFile(outputFile);
		UserIO.print(out.INFO, "done");

		// purge old catalog files
		if (Main.settings.purgeOldCatalogFiles){
			UserIO.print(out.INFO, "Purging old catalog files...", false);
			Job.catalog.get().purgeCatalogFiles();
			UserIO.print(out.INFO, "done");
		}

		// reload the catalog
		UserIO.print(out.INFO, "Reloading the catalog...", false);
		Job.catalog.get().reload();
		UserIO.print(out.INFO, "done");

		// display archive summary
		if (directCall && Main.settings.infoAfterBackup){
			Job.config.get().filter = null;
			Job.gui(msg.JOB_INFO, "");
			UserIO.print(out.INFO, Main.lineSeparator + "[ARCHIVE SUMMARY]");
			Job.timer.get().start("ARCHIVE SUMMARY");
			Info.archiveSummary(false);
			UserIO.print(out.DEBUG, "Elapsed: " + Job.timer.get().stop("ARCHIVE SUMMARY"));
		}

		if (directCall) Job.gui(msg.JOB_PROGRESS, "DONE");
	}

	/**
	 * Zero or a negative number of days means purging is off.
	 */
	public static boolean isPurgeConfigured(){
		// verify if purging is configured
		if (Job.config.get().purgeAfterDays > 0){
			return true;
		}else{
			return false;
		}
	}

	public static void purgeInvalidSlices(){
		Job.timer.get().start("purgeInvalidSlices");
		
		// display an information message
		UserIO.print(out.INFO, "Optimizing ZIP archives...", false);

		// initialize trackers and counters
		int deleteSlicesCount = 0;
		long deleteSlicesSize = 0;
		SliceUnit slice;

		// slices to be removed, grouped by snapshot and volume
		ArrayList<ArrayList<ArrayList<SliceUnit>>> deleteSlices = new ArrayList<ArrayList<ArrayList<SliceUnit>>>(Job.catalog.get().snapshotsIndex.size());
		for (int i=0; i < Job.catalog.get().snapshotsIndex.size(); i++){
			deleteSlices.add(i, new ArrayList<ArrayList<SliceUnit>>());
			for (int j=0; j <= Job.catalog.get().snapshotsIndex.get(i).volumesIndex; j++){
				deleteSlices.get(i).add(j, new ArrayList<SliceUnit>(Job.catalog.get().snapshotsIndex.get(i).volumesIndex + 1));
			}
		}
	
		// walk through the slices table to locate orphaned slices
		for (Entry<String, SliceUnit> entry : Job.catalog.get().slices.entrySet()){
			slice = entry.getValue();
			// Only slices with no files, a known snapshot and a known volume are removed. A value
			// of -1 excludes the slice.
			if (slice.files.size() == 0 && slice.snapshot != -1 && slice.volume != -1){
				UserIO.print(out.ALL, "Marking " + slice.checksum + " to delete from " + slice.snapshot + ":" + slice.volume);
				// slice.snapshot is 1-based and slice.volume is 0-based, matching the table built
				// above.
				deleteSlices.get(slice.snapshot - 1).get(slice.volume).add(slice);
				deleteSlicesCount++;
				deleteSlicesSize += slice.size;
			}
		}
		
		// walk through the deleteSlices table and remove the slices
		ZipFile zf;
		ProgressBar progressBar = new ProgressBar();
		long progressDeletedSize = 0;
		for (int snapshotIndex=0; snapshotIndex < Job.catalog.get().snapshotsIndex.size(); snapshotIndex++){
			ArrayList<ArrayList<SliceUnit>> deleteSlicesSnapshot = deleteSlices.get(snapshotIndex);
			for (int volume=0; volume < deleteSlicesSnapshot.size(); volume++){
				ArrayList<SliceUnit> volumeSlices = deleteSlicesSnapshot.get(volume);
				if (volumeSlices.isEmpty()) continue;

				// volume 0 has no volume suffix in its name
				String volumeName = FileIO.getCustomFilename("archive", snapshotIndex+1, Job.catalog.get().snapshotsIndex.get(snapshotIndex).time);
				// For example, volume 2 opens "<name>.2.zip" and volume 0 opens "<name>.zip".
				if (volume > 0) volumeName += "." + volume;
				File zipFile = new File(Job.config.get().archive.file, volumeName + ".zip");
				if (zipFile == null || !zipFile.exists()){ 
					UserIO.reportError("Unable to locate volume " + zipFile.getPath());
					continue;
				}

				// open the ZIP volume for modification
				zf = null;
				try{
					zf = new ZipFile(zipFile);
				}catch(Exception e){
					UserIO.reportError("Unable to open ZIP volume " + zipFile.getPath() + ": " + UserIO.getExceptionMessage(e));
				}

				// set password if ZIP volume is encrypted
				try{
					if (zf.isEncrypted()){
						if (Job.config.get().password == null) UserIO.reportError("The ZIP volume " + zipFile.getPath() + " is encypted but no password is provided");
						zf.setPassword(Job.config.get().password);
					}
				}catch(Exception e){
					UserIO.reportWarning(out.INFO, "Unable to determine if the ZIP volume " + zipFile.getPath() + " is password protected: " + UserIO.getExceptionMessage(e));						
				}

				// remove the slices one by one from the current ZIP volume
				UserIO.print(out.DEBUG, "Purging " + zipFile.getName() + "...", false);
				for (SliceUnit slice_ : volumeSlices){
					try{
						UserIO.print(out.VERBOSE, slice_.checksum + "...", false);
						zf.removeFile(slice_.checksum);
						// The slice leaves the catalog only after its ZIP entry was removed. If
						// removal throws, the slice stays catalogued.
						Job.catalog.get().slices.remove(slice_.checksum);
						progressDeletedSize += slice_.size;
						// Progress is measured in bytes of deleted slices against the total marked
						// size.
						progressBar.display(progressDeletedSize, deleteSlicesSize);
					}catch(Exception e){
						UserIO.reportWarning(out.INFO, "Unable to delete slice " + slice_.checksum + " from ZIP volume " + zipFile.getPath() + 
								": " + UserIO.getExceptionMessage(e));		
					}
				}
				UserIO.print(out.DEBUG, "done");
			}
		}

		// informational message
		UserIO.print(out.INFO, "deleted " + deleteSlicesCount + " data slices (" + FileIO.getSize(deleteSlicesSize) + ")");
		// The count and size cover all slices marked for deletion, including any whose removal
		// failed.
		purgedString.set(purgedString.get() + " " + deleteSlicesCount + " data slices (" + FileIO.getSize(deleteSlicesSize) + ")");
		
		UserIO.print(out.DEBUG, "Elapsed: " + Job.timer.get().stop("purgeInvalidSlices"));
	}
}
