/*
 * Seekable input over a ReadFormat of known size, with the position tracked here; reads are
 * clamped to the remaining bytes and return 0 at the end.
 */
package com.evmefen.io;

import EOM.ReadFormat;

import java.io.IOException;

public class EomSeekableInputStream implements SeekableInputStream {

	ReadFormat readFormat;
	long dbsize, dbpos;
	
	public EomSeekableInputStream(ReadFormat readFormat, long dbsize) {
		this.readFormat = readFormat;
		this.dbsize = dbsize;
	}

	@Override public long length() throws IOException {		
		return dbsize;
	}

	/**
	 * With size and position both 0, later reads return 0 without touching readFormat.
	 */
	@Override public void close() throws IOException {
		readFormat = null;
		dbsize = dbpos = 0;

	}

	@Override public int read(byte[] data, int offset, int length) throws IOException {
		if (dbsize < dbpos)
			throw new IOException("read past eof");
		// E.g. size 10, position 8 and a request for 5 bytes: only 2 are read.
		if (length > dbsize - dbpos)
			length = (int)(dbsize - dbpos);
		if (length > 0) {
			try {
				byte[] buf = readFormat.read((int)dbpos, length);
				// The returned array's length sets both how many bytes are copied and how far the
				// position moves.
				System.arraycopy(buf, 0, data, offset, buf.length);
				dbpos += buf.length;
				return buf.length;
			} catch (Exception ex) {
				throw new IOException(ex.toString());
			}
		}
		return 0;
	}

	/**
	 * No upper bound: seeking past dbsize is allowed, and the next read then throws.
	 */
	@Override public void seek(long offset) throws IOException {
		if (offset < 0)
			throw new IOException("seek arg < 0");
		dbpos = offset;
	}

	@Override public long getPosition() throws IOException {
		return dbpos;
	}
	
	public ReadFormat getReadFormat() {
		return this.readFormat;
	}
}
