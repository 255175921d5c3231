/*
 * Holds a pdf dictionary keyed by the interned name strings. Lookups use identity, so they only
 * match a key when given the very same String instance. PdfName interns its value, and the Parser
 * name constants are interned literals.
 */
package com.evmefen.pdf;

import java.util.IdentityHashMap;
import java.util.Iterator;

public class PdfDict extends PdfObject {
	IdentityHashMap map = new IdentityHashMap();

	public int getType() {
		return OT_DICT;
	}
	
	public void put( PdfName key, PdfObject value ) {
		map.put( key.value, value );
	}
	
	public PdfObject get( PdfName key ) {
		return get( key.value );
	}
	
	PdfObject get( String key ) {
		return (PdfObject)map.get( key );
	}
	
	public PdfObject getDirect( PdfName key ) {
		return getDirect( key.value );
	}
	
	PdfObject getDirect( String key ) {
		PdfObject o = get( key );
		
		if ( o != null && o.getType() == OT_INDIRECT_OBJ )
			return ((PdfIndirectObject)o).getDirectObject();
		
		return o;
	}
	
	public PdfObject remove( PdfName key ) {
		return remove( key.value );
	}
	
	public PdfObject remove( String key ) {
		return (PdfObject)map.remove( key );
	}
	
	public Iterator iterator() {
		return map.entrySet().iterator();
	}

	/**
	 * Looks for key on this dictionary, then on each Parent in turn, and returns the first value
	 * found, or null. Visited maps are remembered by identity, so a Parent chain that loops back
	 * stops instead of running forever.
	 */
	public PdfObject getInheritableObject( String key ) {
		IdentityHashMap visited = new IdentityHashMap();
		PdfDict d = this;
		
		while ( d != null && visited.put( d.map, d ) == null ) {
			PdfObject r = d.getDirect( key );
			
			if ( r != null ) return r;
			
			d = (PdfDict)d.getDirect( Parser.at_Parent );
		}
		
		return null;
	}
	
}
