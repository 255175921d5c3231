/*
 * Holds a pdf boolean, read back through PdfObject.getBoolean.
 */
package com.evmefen.pdf;

public class PdfBoolean extends PdfObject {
	boolean value;
	
	public PdfBoolean( boolean v ) {
		value = v;
	}
	
	public int getType() {
		return OT_BOOLEAN;
	}
}
