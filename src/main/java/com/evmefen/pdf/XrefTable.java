package com.evmefen.pdf;

/**
 * Holds the cross-reference entries, indexed by object number.
 */
class XrefTable {
	/**
	 * Only object numbers from 1 up to used - 1 are looked up by Pdf.getIndirectObject.
	 */
	int used;
	XrefEntry[] entries;
	
	XrefTable( int size ) {
		entries = new XrefEntry[ size ];
	}

	/**
	 * Grows only; a newsize no larger than the current length is ignored. Existing entries are
	 * copied, new slots are null, and used is left unchanged.
	 */
	void reallocate( int newsize ) {
		if ( newsize > entries.length ) {
			XrefEntry[] newEntries = new XrefEntry[ newsize ];
			System.arraycopy( this.entries, 0, newEntries, 0, entries.length );
			entries = newEntries;
		}
	}
}
