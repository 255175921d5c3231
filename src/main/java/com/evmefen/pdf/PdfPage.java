package com.evmefen.pdf;

public class PdfPage extends PdfDict {
	public PdfPage( PdfDict dict ) {
		// Shares the dict's map, so changes show in both and cycle checks treat them as one node.
		map = dict.map;
	}
	
	public PdfDict getResources() {
		return (PdfDict)getInheritableObject( "Resources" );
	}
	
	/**
	 * ArtBox is read only from this page, not from its parents.
	 */
	public PdfArray getArtBox() {
		return (PdfArray)getDirect( "ArtBox" );
	}

	public PdfArray getBleedBox() {
		return (PdfArray)getInheritableObject( "BleedBox" );
	}
	
	public PdfArray getCropBox() {
		return (PdfArray)getInheritableObject( "CropBox" );
	}
	
	public PdfArray getMediaBox() {
		return (PdfArray)getInheritableObject( "MediaBox" );
	}
	
	public PdfArray getTrimBox() {
		return (PdfArray)getInheritableObject( "TrimBox" );
	}
	
	/**
	 * A missing Rotate gives 0.
	 */
	public int getRotate() {
		PdfObject o = getInheritableObject( "Rotate" );
		
		if ( o != null )
			return o.getInteger();
		
		return 0;
	}
}
