/*
 * Holds a pdf array as a list of objects, read by index. Reading by index yields null rather than
 * throwing, and indirect elements can be resolved through the owning document.
 */
package com.evmefen.pdf;

import java.util.ArrayList;

public class PdfArray extends PdfObject {
	ArrayList a = new ArrayList();
	
	PdfArray() {
	}
	
	public int getType() {
		return OT_ARRAY;
	}
	
	int size() {
		return a.size();
	}
	
	/**
	 * Any failure, such as an index below zero or past the end, yields null instead of an
	 * exception.
	 */
	public PdfObject get( int index ) {
		try {
			return (PdfObject)a.get( index );
		} catch ( Exception ex ) {
			return null;
		}
	}
	
	/**
	 * A reference element is replaced by the object it points to, which may be null or a PdfNull
	 * if it cannot be loaded.
	 */
	public PdfObject getDirect( int index ) {
		PdfObject o = get( index );
		
		if ( o != null && o.getType() == OT_INDIRECT_OBJ )
			return ((PdfIndirectObject)o).getDirectObject();
		
		return o;
	}
	
	public void add( PdfObject o ) {
		a.add( o );
	}
}
