/*
 * Makes the file-backed seekable stream writable. write and setLength act on the same
 * RandomAccessFile as the inherited read and seek, so a write lands at whatever file pointer the
 * last seek, read or write left.
 */
package com.evmefen.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileIOStream extends FileSeekableInputStream implements IOStream {

	/**
	 * Stays null when the one-argument constructor is used.
	 */
	String filePath;
	
	public FileIOStream(RandomAccessFile raf) {
		super(raf);
	}

	public FileIOStream(RandomAccessFile raf, String filePath) {
		super(raf);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return this.filePath;
	}

	@Override public void setLength(long newSize) throws IOException {
		if (newSize < 0)
			throw new IOException("setLength arg < 0");
		this.raf.setLength(newSize);
	}
	
	@Override public void write(byte[] data, int offset, int length) throws IOException {
		this.raf.write(data, offset, length);
	}
}
