package com.evmefen.pdf;

public class PdfString extends PdfObject {
	String value;
	
	/**
	 * The string is kept exactly as given.
	 */
	public PdfString( String s ) {
		this.value = s;
	}
	
	public int getType() {
		return OT_STRING;
	}

	public String getValue() {
		return value;
	}

}
