/*
 * Holds a pdf name whose text is interned.
 */
package com.evmefen.pdf;

public class PdfName extends PdfObject {
	String value;
	
	public PdfName( String name ) {
		// Interning lets dictionary keys and Parser constants be compared by identity.
		this.value = name.intern();
	}
	
	public int getType() {
		return OT_NAME;
	}

	public String getValue() {
		return value;
	}

}
