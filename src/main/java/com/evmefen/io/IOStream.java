/*
 * Seekable stream that can also be written and have its length set.
 */
package com.evmefen.io;

import java.io.IOException;

public interface IOStream extends SeekableInputStream {

	public void setLength(long newSize) throws IOException;
	
	public void write(byte[] data, int offset, int length) throws IOException;
}
