/*
 * Base of all pdf values, each tagged by a type code from getType. Callers test the tag, then
 * cast. The typed accessors never throw: when the tag does not match, they return 0 or false, so a
 * missing or wrongly typed value reads as zero.
 */
package com.evmefen.pdf;

public abstract class PdfObject {
	public static final byte OT_NULL = 0;
	public static final byte OT_BOOLEAN = 1;
	public static final byte OT_INTEGER = 2;
	public static final byte OT_FLOAT = 3;
	public static final byte OT_NAME = 4;
	public static final byte OT_STRING = 5;
	public static final byte OT_ARRAY = 6;
	public static final byte OT_DICT = 7;
	public static final byte OT_STREAM = 8;
	public static final byte OT_INDIRECT_OBJ = 9;
	
	abstract public int getType();
	
	public boolean isNumeric() {
		int t;
		return ( t = getType()) == OT_INTEGER || t == OT_FLOAT;
	}
	
	/**
	 * An integer is widened to float; for example, a PdfInteger of 3 gives 3.0.
	 */
	public float getNumber() {
		int t;
		if ( (t = getType()) == OT_INTEGER )
			return ((PdfInteger)this).value;
		if ( t == OT_FLOAT )
			return ((PdfFloat)this).value;
		
		return 0;
	}
	
	/**
	 * A float is not truncated here; a PdfFloat of 2.5 gives 0, not 2.
	 */
	public int getInteger() {
		if ( getType() == OT_INTEGER )
			return ((PdfInteger)this).value;
		
		return 0;
	}
	
	public boolean getBoolean() {
		if ( getType() == OT_BOOLEAN )
			return ((PdfBoolean)this).value;
		
		return false;
	}
	
	public float getFloat() {
		if ( getType() == OT_FLOAT )
			return ((PdfFloat)this).value;
		
		return 0;
	}
	
	public boolean isIndirectObject() {
		return getType() == OT_INDIRECT_OBJ;
	}
	
	/**
	 * Objects that are not references are already direct and return themselves.
	 */
	public PdfObject getDirectObject() {
		if ( getType() != OT_INDIRECT_OBJ )
			return this;
		
		return ((PdfIndirectObject)this).getDirectObject();
	}
}
