/*
 * Holds a reference to another object by object and generation number. It is resolved on demand
 * through the owning Pdf, which caches loaded objects in its cross-reference entries.
 */
package com.evmefen.pdf;

public class PdfIndirectObject extends PdfObject {
	Pdf pdf;
	int objNum;
	short genNum;
	
	public PdfIndirectObject( Pdf pdf, int objNum, int genNum ) {
		this.pdf = pdf;
		this.objNum = objNum;
		this.genNum = (short)genNum;
	}
	
	public int getType() {
		return OT_INDIRECT_OBJ;
	}

	/**
	 * Returns null when objNum is outside the table, or a PdfNull when loading failed.
	 */
	public PdfObject getDirectObject() {
		return pdf.getIndirectObject(objNum,genNum);
	}
}
