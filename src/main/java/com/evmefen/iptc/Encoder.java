/*
 * Contract for turning a string value into data set bytes: encode appends a length field and the
 * data to the context stream, and toByteArray returns only the data.
 */
package com.evmefen.iptc;

import java.nio.charset.CharsetEncoder;

public interface Encoder {
	
	public abstract void encode(String value, DataSetInfo dsi, EncodeContext ctx) throws Exception;
	
	public abstract byte[] toByteArray(String value, DataSetInfo dsi, CharsetEncoder charsetEncoder) throws Exception;

}
