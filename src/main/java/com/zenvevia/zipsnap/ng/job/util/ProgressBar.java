/*
 * Reports progress of a sized operation as a percentage and, at coarser steps, a console line with
 * an estimated time left. Each display call sends the GUI any change in percentage. A console line
 * appears only when the percentage enters a new step bucket. After that line, the timer and size
 * baseline restart, so each estimate uses only the latest interval.
 */
package com.zenvevia.zipsnap.ng.job.util;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.JobWrapper;
import com.zenvevia.zipsnap.ng.job.Job;

public class ProgressBar {
	private int progress = 0;
	private int previousProgress = 0;
	private int previousPercentage = 0;
	private long previousSize = 0;
	private Timer timer = new Timer();
	private boolean firstRun = true;
	private String thisProgressBar = "progressBar";
	
	public void display( long currentSize, long totalSize ){
		if( Main.settings.hideProgressDuringBatch && !Job.config.get().interactive ) return;
		if( firstRun ){
			timer.start( thisProgressBar );
			previousSize = currentSize;
			firstRun = false;
		}
		progress = FileIO.percentage( currentSize, totalSize );
		if( progress != previousPercentage ) Job.gui(JobWrapper.msg.TASK_PROGRESS, progress);
		previousPercentage = progress;
		// With a step of 10, moving from 19% to 21% gives bucket 2 over the stored 1, so a line
		// prints; moving from 21% to 29% prints nothing.
		if( progress/Main.settings.progressBarStep > previousProgress ){
			long milliSeconds = timer.stopInMilliseconds( thisProgressBar );
			double seconds = milliSeconds/1000.0;
			double MBps = 0d;
			double MB = 0d;
			long ETA = 0;
			// The integer division happens before the double assignment and drops any fraction, so
			// less than 1 MB since the last line counts as 0 and prints without an estimate.
			MB = (currentSize - previousSize)/1000000L;
			if( seconds > 0d ){
				MBps = MB/seconds;
				if( MBps > 0d ){
					ETA = (long) (((totalSize - currentSize)/1000000L)/ MBps);
				}
			}
			if( MB == 0d || ETA == 0 ){
				UserIO.print( UserIO.out.INFO, ""+progress+"%...", false );
			} else {
				UserIO.print( UserIO.out.INFO, ""+progress+"% ("+Timer.seconds2string( ETA )+" left)...", false );
				Job.gui(JobWrapper.msg.TASK_ETA, Timer.seconds2string( ETA ));
			}
			previousProgress = progress/Main.settings.progressBarStep;
			previousSize = currentSize;
			timer.start( thisProgressBar );
		}
	}
}
