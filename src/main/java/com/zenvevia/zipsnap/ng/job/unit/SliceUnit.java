package com.zenvevia.zipsnap.ng.job.unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for one slice, identified by its checksum; -1 is the unset default for snapshot,
 * volume and crc.
 */
public class SliceUnit {
	public String checksum;
	public int snapshot = -1;
	public int volume = -1;
	public boolean isNew = false;
	public long size = 0;
	public List<FileUnit> files = new ArrayList<>();
	public long crc = -1;
	public boolean isInvalid = false;
	public boolean isInZip = false;
	
	/** Generate a new slice unit, simple container for slices of files
	 * @param checksum the checksum for the slice
	 */
	public SliceUnit(String checksum) {
		this.checksum = checksum;
	}
}
