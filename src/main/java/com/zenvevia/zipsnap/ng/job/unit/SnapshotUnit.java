package com.zenvevia.zipsnap.ng.job.unit;

import com.zenvevia.zipsnap.ng.job.Job;
import com.zenvevia.zipsnap.ng.job.util.UserIO;

import java.util.Date;

/**
 * Storage for a simple data structure containing the whole information about a snapshot
 */
public class SnapshotUnit {
	public int number;
	public String hostname = null;
	public String time = null;
	public int volumesIndex;
	public boolean isEncrypted;
	public boolean isDeleted;
	public Date date = null;
	
	/** Fill a new snapshot with data; an unparsable timestamp is reported and leaves the date null
	 * @param number the number of this snapshot inside the current catalog
	 * @param hostname the hostname of the machine from which the snapshot was generated
	 * @param time the formatted timestamp of the snapshot creation
	 * @param volumesIndex index of the volume for the current backup
	 * @param isEncrypted tells whether this snapshot has been encrypted
	 * @param isDeleted whether this snapshot has been deleted (so it is present just for placeholder)
	 */
	public SnapshotUnit(int number, String hostname, String time, int volumesIndex, boolean isEncrypted, boolean isDeleted) {
		this.number      = number;
		this.hostname    = hostname;
		// The raw timestamp is kept even when it cannot be parsed.
		this.time        = time;
		this.volumesIndex = volumesIndex;
		this.isEncrypted = isEncrypted;
		this.isDeleted   = isDeleted;
		// Any parse failure, including a null timestamp, is reported rather than thrown.
		// Construction still completes and date stays null, so readers of date must handle null.
		try {
			date = Job.config.get().timestampFormatter.parse(time);
		} catch (Exception e) {
			UserIO.reportError("Unable to generate a date from the timestamp " + time + ": " + UserIO.getExceptionMessage(e));
		}
	}
}
