/*
 * Writable stream over a Format. Reads use the inherited ReadFormat path on the same object,
 * writes and resizing call the Format directly, and any exception it throws is rethrown as
 * IOException.
 */
package com.evmefen.io;

import EOM.Format;

import java.io.IOException;

public class EomIOStream extends EomSeekableInputStream implements IOStream {

	Format format;
	
	public EomIOStream(Format format, long dbsize) {
		super(format, dbsize);
		this.format = format;
	}
	
	@Override public void setLength(long newSize) throws IOException {
		if (newSize < 0)
			throw new IOException("setLength arg < 0");
		if (newSize != this.dbsize) {
			try {
				this.format.set_size((int)newSize);
			} catch (Exception ex) {
				throw new IOException(ex.toString());
			}
			this.dbsize = newSize;
		}
		if (this.dbpos > this.dbsize)
			this.dbpos = this.dbsize;
	}
	
	@Override public void write(byte[] data, int offset, int length) throws IOException {
		// Writing past the end first grows the size to cover the new bytes.
		if (this.dbpos + length > this.dbsize)
			setLength(this.dbpos + length);
		// format.write gets only a position and an array, so a slice is first copied into an array
		// of exact size.
		if (offset != 0 || data.length != length) {
			byte[] wb = new byte[length];
			System.arraycopy(data, offset, wb, 0, length);
			data = wb;
		}
		try {
			this.format.write((int)this.dbpos, data);
		} catch (Exception ex){
			throw new IOException(ex.toString());
		}
		this.dbpos += length;
	}
}
