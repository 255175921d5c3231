/*
 * Turns a time string into fixed-form bytes and writes them after a two-byte length. encode calls
 * toByteArray with no charset encoder. A six-digit value gets +0000 appended, e.g. 123045 gives
 * 123045+0000. A 14-digit value is converted only when the data set allows exactly 11 characters;
 * otherwise no bytes are produced and encode writes a zero length.
 */
package com.evmefen.iptc;

import java.io.OutputStream;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p>
 * Encoder per il formato "time".
 * </p>
 *
 */
public class TimeEncoder implements Encoder {
	
    /** <em>Pattern</em> del formato dei metadati "datetime". */
    public static final String METADATA_DATETIME_FORMAT = "yyyyMMddHHmmss";
    
     /** <em>Pattern</em> del formato metadati "time11". */
    static final String TIME11_FORMAT = "HHmmssZ";



	/**
	 * @see com.evmefen.iptc.Encoder#encode(java.lang.String, com.evmefen.iptc.DataSetInfo, com.evmefen.iptc.EncodeContext)
	 */
	public void encode(String value, DataSetInfo dsi, EncodeContext ctx)  throws Exception {
		OutputStream os = ctx.getOutputStream();
		byte[] buf = toByteArray(value, dsi, null);
        if (buf != null)  {
        	// The length is a zero byte followed by buf.length, which is 11 in both cases that
        	// produce bytes.
        	os.write(0);
            os.write(buf.length);                
            os.write(buf);
        }
        else  {
        	os.write(0);
        	os.write(0);
        }

	}
	
	/** @see com.evmefen.iptc.Encoder#toByteArray(java.lang.String, com.evmefen.iptc.DataSetInfo, java.nio.charset.CharsetEncoder) */ 
	public byte[] toByteArray(String value, DataSetInfo dsi, CharsetEncoder cse) throws Exception {
        if (value.length() == 14 ) {  // "yyyyMMddHHmmss"
            if (dsi.maxChars == 11)  {   // "HHmmss+HHmm"
                // converte la data in formato IPTC
                try {
                    // Parsing and formatting both run in UTC, so Z prints +0000 and the result is
                    // HHmmss+0000, 11 characters. A value that cannot be parsed reaches the catch
                    // and yields null.
                    SimpleDateFormat df  = new SimpleDateFormat(METADATA_DATETIME_FORMAT);
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = df.parse(value);
                    
                    df.applyPattern(TIME11_FORMAT);
                    String s = df.format(date);
                    
                    return s.getBytes();
                }
                catch (Exception ex)  {
                    return null;
                }
                
            }
        }
        else if (value.length() == 6 )  { // "HHmmss"
            return (value + "+0000").getBytes();
        }

        return null;
	}

}
