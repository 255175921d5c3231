/*
 * Read-only view over the bytes from start to end of an array. pos is an index into the array,
 * while seek, getPosition and length work relative to start.
 */
package com.evmefen.io;

import java.io.IOException;

public class MemorySeekableInputStream implements SeekableInputStream {

	byte[] buf;
	int start, end, pos;
	
	/**
	 * Covers the whole array, with start and pos left at 0.
	 */
	public MemorySeekableInputStream(byte[] buf) {
		this.buf = buf;
		this.end = buf.length;
	}

	public MemorySeekableInputStream(byte[] buf, int start, int size) {
		this.buf = buf;
		this.start = start;
		this.end = start + size;
		this.pos = start;
	}
	
	@Override public long length() throws IOException {		
		return this.end - this.start;
	}

	@Override public void close() throws IOException {
		// Only buf is cleared, so later reads throw.
		this.buf = null;
	}

	@Override public int read(byte[] data, int offset, int length) throws IOException {
		if (this.buf == null)
			throw new IOException("file closed");
		if (this.end < this.pos)
			throw new IOException("read past eof");
		// E.g. start 4, end 10, pos 8: a request for 5 bytes reads 2.
		if (length > this.end - this.pos)
			length = this.end - this.pos;
		if (length > 0) {
			System.arraycopy(this.buf, this.pos, data, offset, length);
			this.pos += length;
			return length;
		}
		return 0;
	}

	@Override public void seek(long offset) throws IOException {
		if (offset < 0)
			throw new IOException("seek arg < 0");
		// Seeking past end is allowed; a later read then throws.
		this.pos = this.start + (int)offset;
	}

	@Override public long getPosition() throws IOException {
		return this.pos - this.start;
	}
}
