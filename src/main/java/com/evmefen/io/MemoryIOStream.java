/*
 * Writable memory stream: writes past the end extend it, growing the backing array when the data
 * no longer fits.
 */
package com.evmefen.io;

import java.io.IOException;

public class MemoryIOStream extends MemorySeekableInputStream implements IOStream {
	
	public MemoryIOStream(byte[] buf) {
		super(buf);
	}

	public MemoryIOStream(byte[] buf, int start, int size) {
		super(buf, start, size);
	}

	@Override public void setLength(long newSize) throws IOException {
		if (newSize < 0)
			throw new IOException("setLength arg < 0");
		// Growth copies the whole old array into a new one sized start plus newSize; shrinking
		// only moves end.
		if (this.start + (int)newSize > this.buf.length) {
			byte[] newBuf = new byte[this.start + (int)newSize];
			System.arraycopy(this.buf, 0, newBuf, 0, this.buf.length);
			this.buf = newBuf;
		}
		this.end = this.start + (int)newSize;
		if (this.pos > this.end)
			this.pos = this.end;
	}
	
	@Override public void write(byte[] data, int offset, int length) throws IOException {
		if (this.pos + length > this.end)
			setLength(this.pos - this.start + length);
		System.arraycopy(data, offset, this.buf, this.pos, length);
		this.pos += length;
	}
}
