/*
 * Holds an integer, read through getInteger or getNumber.
 */
package com.evmefen.pdf;

public class PdfInteger extends PdfObject {
	int value;
	
	public PdfInteger( int v ) {
		value = v;
	}
	
	public int getType() {
		return OT_INTEGER;
	}
}
