/*
 * Holds one cross-reference slot. obj starts null and is filled on the first lookup with the
 * loaded object, or a PdfNull if loading fails.
 */
package com.evmefen.pdf;

class XrefEntry {
	int filePosition;
	PdfObject obj;
	short genNum;
	boolean freeEntry;
	
	XrefEntry( int filePosition, int genNum, boolean freeEntry ) {
		this.filePosition = filePosition;
		this.genNum = (short)genNum;
		this.freeEntry = freeEntry;
	}
}
