/*
 * Stands for the pdf null object, and also for objects that failed to load.
 */
package com.evmefen.pdf;

public class PdfNull extends PdfObject {
	public int getType() {
		return OT_NULL;
	}
}
