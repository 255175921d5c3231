package com.evmefen.io;

import java.io.IOException;

/**
 * A readable stream with random access. read returns the count of bytes read, 0 at the end of
 * the stream (never -1).
 */
public interface SeekableInputStream {

	public long length() throws IOException;

	public void close() throws IOException;

	public int read(byte[] data, int offset, int length) throws IOException;

	public void seek(long offset) throws IOException;

	public long getPosition() throws IOException;
}
