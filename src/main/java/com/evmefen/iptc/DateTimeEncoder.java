/*
 * Gives the same length-prefixed output as DateEncoder, but toByteArray keeps any value whose
 * length is not 14 unchanged instead of rejecting it. A 14-character value is shortened to its
 * date only when maxChars is 8 and otherwise yields null, which encode writes as a zero length.
 */
package com.evmefen.iptc;

import java.io.OutputStream;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeEncoder implements Encoder {

    public static final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";
    
    static final String DATE8_FORMAT = "yyyyMMdd";
    
    @Override
    public void encode(String value, DataSetInfo dsi, EncodeContext ctx) throws Exception {
        OutputStream os = ctx.getOutputStream();
        byte[] buf = toByteArray(value, dsi, null);
        if( buf != null )
        {
            os.write( 0 );
            os.write( buf.length );
            os.write( buf );
        }
        else
        {
            os.write( 0 );
            os.write( 0 );
        }
    }

    @Override
    public byte[] toByteArray(String value, DataSetInfo dsi, CharsetEncoder charsetEncoder) throws Exception {
    	// With maxChars 8 a valid 14-character value yields its first eight characters; an
    	// 11-character value is returned as is, whatever maxChars is.
    	if( value.length() == 14 ) // YYYYMMDDHHMMSS
        {
            if( dsi.maxChars == 8 ) // YYYYMMDD
            {
                try {
                    SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
                    // Both parse and format use UTC, so no zone shift can move the date; any parse
                    // exception yields null.
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = df.parse(value);
                    df.applyPattern(DATE8_FORMAT); 
                    String s = df.format(date);
                    return s.getBytes();
                } catch( Exception ex ) {
                    return null;
                }
            } else {
            	return null;
            }
        } else {
        	// Bytes come from the platform default charset.
        	return value.getBytes();
        }
    }

}
