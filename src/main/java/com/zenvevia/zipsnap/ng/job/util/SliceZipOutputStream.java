package com.zenvevia.zipsnap.ng.job.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

/**
 * ZIP volume stream whose entries each hold one slice: an entry is named by the parameters'
 * file name in ZIP and sized by the bytes written to it, not by the file they are read from.
 */
public class SliceZipOutputStream extends ZipOutputStream {

	public SliceZipOutputStream(OutputStream outputStream) {
		super(outputStream);
	}

	@Override
	public void putNextEntry(File file, ZipParameters parameters) throws ZipException {
		parameters.setSourceExternalStream(true);
		super.putNextEntry(file, parameters);
	}

	/**
	 * Closes the entry and returns its header with the compressed size and the CRC-32 of the bytes
	 * written, which Zip4j stores as 0 for AES entries.
	 */
	public FileHeader closeSlice() throws IOException, ZipException {
		long written = crc.getValue();
		super.closeEntry();
		FileHeader header = new FileHeader();
		header.setCrc32(written);
		header.setCompressedSize(fileHeader.getCompressedSize());
		return header;
	}
}
