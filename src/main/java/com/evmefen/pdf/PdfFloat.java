/*
 * Holds a real number, read through getFloat or getNumber.
 */
package com.evmefen.pdf;

public class PdfFloat extends PdfObject {
	float value;
	
	public PdfFloat( float v ) {
		value = v;
	}
	
	public int getType() {
		return OT_FLOAT;
	}
}
