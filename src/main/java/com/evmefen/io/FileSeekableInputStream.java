/*
 * Adapts a RandomAccessFile to SeekableInputStream, passing length, close, seek and position
 * through to the file pointer it holds.
 */
package com.evmefen.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSeekableInputStream implements SeekableInputStream {

	RandomAccessFile raf;
	
	public FileSeekableInputStream(RandomAccessFile raf) {
		this.raf = raf;
	}

	@Override public long length() throws IOException {
		return this.raf.length();
	}

	@Override public void close() throws IOException {
		this.raf.close();
	}

	@Override public int read(byte[] data, int offset, int length) throws IOException {
		long pos = this.raf.getFilePointer();
		// A pointer exactly at the end is allowed and reads 0 bytes; only a pointer that seek left
		// beyond the end, such as 12 in a 10-byte file, throws.
		if (this.raf.length() < pos)
			throw new IOException("read past eof");
		int n = this.raf.read(data, offset, length);
		// RandomAccessFile.read returns -1 at end of file, and that is mapped to the 0 that
		// SeekableInputStream promises.
		return n > 0 ? n : 0;
	}

	@Override public void seek(long offset) throws IOException {
		if (offset < 0)
			throw new IOException("seek arg < 0");
		this.raf.seek(offset);
	}

	@Override public long getPosition() throws IOException {
		return this.raf.getFilePointer();
	}
}
