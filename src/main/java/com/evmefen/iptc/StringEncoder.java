/*
 * Encodes a string with the caller's charset encoder, cuts the bytes to the data set's maxChars
 * when that is positive, and writes them after a length header. encode gets the bytes from
 * toByteArray and picks a header of 2, 5 or 6 bytes by their count.
 */
package com.evmefen.iptc;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;

public class StringEncoder implements Encoder {

	/**
	 * @see com.evmefen.iptc.Encoder#toByteArray(java.lang.String, com.evmefen.iptc.DataSetInfo, java.nio.charset.CharsetEncoder)
	 */
	public byte[] toByteArray(String value, DataSetInfo dsi, CharsetEncoder cse) throws Exception {
	    ByteBuffer bb = cse.encode(CharBuffer.wrap(value));
	    int n = bb.limit();
	    // maxChars limits encoded bytes here, not characters: with a two-byte charset and maxChars
	    // 10, a 6-character value (12 bytes) keeps only its first 10 bytes.
	    if (dsi.maxChars > 0 && n > dsi.maxChars) n = dsi.maxChars;
	    byte[] buf = new byte[n];
	    bb.get(buf);
	    
	    return buf;
	}

	/**
	 * Scrive la lunghezza del valore codificato seguita dai suoi byte.
	 *  
	 * @see com.evmefen.iptc.Encoder#encode(java.lang.String, com.evmefen.iptc.DataSetInfo, com.evmefen.iptc.EncodeContext)
	 */
	public void encode(String value, DataSetInfo dsi, EncodeContext ctx)  throws Exception {
        byte[] buf = toByteArray(value, dsi, ctx.getCharsetEncoder());
        int n = buf.length;
        
        OutputStream os = ctx.getOutputStream(); 
        // Below 65536 the length is two bytes, high byte first; e.g. 300 gives 0x01 0x2C.
        if (n < 65536) {
            os.write(n >> 8); 
            os.write(n & 0xff);
        }
        else if (n < 16777216) {
            // Larger lengths get 0x80, then the count of length bytes that follow (3 or 4), then
            // the length high byte first.
            os.write(0x80);
            os.write(3);
            os.write(n >> 16);
            os.write((n >> 8) & 0xff);
            os.write(n & 0xff);
        }
        else {
            os.write(0x80);
            os.write(4);
            os.write((n >> 24) & 0xff);
            os.write((n >> 16) & 0xff);
            os.write((n >> 8) & 0xff);
            os.write(n & 0xff);
        }
        
        os.write(buf);
	}

}
