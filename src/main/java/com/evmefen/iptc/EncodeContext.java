/*
 * Carries the output stream and charset encoder that an Encoder needs while IIMBuffer.toRecord2
 * writes a record, so one object can be handed to each encoder in turn.
 */
package com.evmefen.iptc;

import java.io.OutputStream;
import java.nio.charset.CharsetEncoder;

public class EncodeContext {

	protected OutputStream outputStream;
	protected CharsetEncoder charsetEncoder;
	
	public EncodeContext(OutputStream outputStream, CharsetEncoder charsetEncoder) {
		this.outputStream = outputStream;
		this.charsetEncoder = charsetEncoder;
	}
		
	public CharsetEncoder getCharsetEncoder() {
		return charsetEncoder;
	}
	
	public OutputStream getOutputStream() {
		return outputStream;
	}
	
}
