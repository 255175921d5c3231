/*
 * Holds one raw data set of an application record and renders its bytes as text that can sit
 * inside XML element content. dataToXMLString decodes the bytes through convertToChars, then
 * escapes markup characters and blanks out control characters.
 */
package com.evmefen.iptc;

import com.evmefen.wa.util.Utf8;

import java.io.UnsupportedEncodingException;

public class DataSet
{
    public int recordNumber;
    public int dataSetNumber;
    /**
     * Raw value bytes as read or as produced by an Encoder; Record.encode leaves the data set out
     * when this is null.
     */
    public byte[] data;

    public DataSet( int recordNumber, int dataSetNumber, byte[] data )
    {
        this.recordNumber = recordNumber;
        this.dataSetNumber = dataSetNumber;
        this.data = data;
    }

    /**
     * Returns an empty string when data is null. Each '<', '>' and '&' becomes an entity, and any
     * other character below 0x20 except tab, line feed and carriage return is written as a space,
     * so bytes 41 01 26 give "A &amp;".
     */
    public String dataToXMLString(IIMBuffer buffer) {
        if( data != null ) {
        	char[] charbuf = convertToChars(buffer.useUtf8);
            StringBuilder sb = new StringBuilder(  );
            for( int j = 0; j < charbuf.length; j++ ) {
            	char c = charbuf[j];
                switch( c ) {
                case 0x09:    // horizontal tabulation
                case 0x0a:    // line feed (Unix newline)
                case 0x0d:    // carriage return
                case 0x20:    // space
								// TODO: other valid XML chars ?
                    break;
                case '<':
                    sb.append( "&lt;" );
                    // continue skips the append below, because the entity replaces the character.
                    continue;
                case '>':
                    sb.append( "&gt;" );
                    continue;
                case '&':
                    sb.append( "&amp;" );
                    continue;
                default:
                	if (c < 0x20) {
                		c = 0x20;
                	}
                }
                sb.append( c );
            }
            return sb.toString();
        }
        return "";
    }
    
    /**
     * Tries UTF-8 decoding first, falls back to Windows-1252 when Utf8 reports a bad encoding,
     * then to ISO-8859-1; an empty array results only if neither charset name is supported by the
     * runtime.
     */
    private char[] convertToChars(boolean useUtf8) {
    	try {
    		return Utf8.utf8ToUnicode(data);
    	} catch (Utf8.BadEncoding ex) {
    		// ignore
    	}
    	try {
	    	return new String(data, "Cp1252").toCharArray();
        } catch (UnsupportedEncodingException ex) {
        	// ignore
   		}
    	try {
			return new String(data, "ISO8859_1").toCharArray();
       } catch (UnsupportedEncodingException ex) {
       		// ignore
  		}
 		return new char[0];
   }
}
