/*
 * Records where a stream's data lies: its dictionary, its length, its file offset and the source
 * to read from. The constructor only stores these and reads no bytes.
 */
package com.evmefen.pdf;

import com.evmefen.io.IOStream;

public class PdfStream extends PdfObject {
	PdfDict dict;
	int len;
	long fileOffset;
	IOStream iostream;
	
	PdfStream( PdfDict dict, int len, long fileOffset, IOStream iostream ) {
		this.dict = dict;
		this.len = len;
		this.fileOffset = fileOffset;
		this.iostream = iostream;
	}
	
	public int getType() {
		return OT_STREAM;
	}

}
