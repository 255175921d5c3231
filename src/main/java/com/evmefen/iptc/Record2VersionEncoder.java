/*
 * Writes record_version as a fixed value, whatever arguments it is given: toByteArray returns the
 * two bytes 00 04, and encode writes them after a two-byte length of 2.
 */
package com.evmefen.iptc;

import java.io.OutputStream;
import java.nio.charset.CharsetEncoder;

public class Record2VersionEncoder implements Encoder {

    @Override
    public void encode(String value, DataSetInfo dsi, EncodeContext ctx) throws Exception {
        OutputStream os = ctx.getOutputStream();
        // SIZE (H)
        os.write( 0 );
        byte[] buf = toByteArray(null, null, null);
        // SIZE (L)
        os.write( buf.length);
        os.write(buf);
        
    }

    @Override
    public byte[] toByteArray(String value, DataSetInfo dsi, CharsetEncoder charsetEncoder) throws Exception {
        byte[] bytes = new byte[2]; 
        bytes[0] = 0; 
        bytes[1] = 4;
        return bytes;
        
    }

}
