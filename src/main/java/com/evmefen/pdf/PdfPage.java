/*
 * Views a page dictionary with typed getters for its boxes, resources and rotation. Most of them
 * search the Parent chain through getInheritableObject. Each getter casts its result, so an entry
 * of another type raises ClassCastException.
 */
package com.evmefen.pdf;

public class PdfPage extends PdfDict {
	public PdfPage( PdfDict dict ) {
		// The map is shared, not copied, so a change made through the page or the dictionary shows
		// in both.
		map = dict.map;
	}
	
	public PdfDict getResources() {
		return (PdfDict)getInheritableObject( Parser.at_Resources );
	}
	
	/**
	 * Unlike the other boxes, ArtBox is read from the page alone, without looking at parents.
	 */
	public PdfArray getArtBox() {
		return (PdfArray)getDirect( Parser.at_ArtBox );
	}

	public PdfArray getBleedBox() {
		return (PdfArray)getInheritableObject( Parser.at_BleedBox );
	}
	
	public PdfArray getCropBox() {
		return (PdfArray)getInheritableObject( Parser.at_CropBox );
	}
	
	public PdfArray getMediaBox() {
		return (PdfArray)getInheritableObject( Parser.at_MediaBox );
	}
	
	public PdfArray getTrimBox() {
		return (PdfArray)getInheritableObject( Parser.at_TrimBox );
	}
	
	/**
	 * Gives 0 when no Rotate entry is found, and also when it is not an integer.
	 */
	public int getRotate() {
		PdfObject o = getInheritableObject( Parser.at_Rotate );
		
		if ( o != null )
			return o.getInteger();
		
		return 0;
	}
}
