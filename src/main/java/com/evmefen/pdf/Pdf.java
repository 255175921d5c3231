package com.evmefen.pdf;

import com.evmefen.io.IOStream;

import java.io.IOException;
import java.util.IdentityHashMap;

import org.apache.log4j.Logger;

/**
 * Pdf document.  This represents an open pdf document and provides methods for
 * performing operations on it.
 */
public class Pdf {
	/**
	 * Log levels in increasing verbosity; a level is enabled when LL is at least its value.
	 */
	private static final byte LL_ERROR = 1;
	private static final byte LL_DEBUG = 2;
	private static final byte LL_TRACE = 3;
	
	/**
	 * Only error logging is on; raise LL to LL_DEBUG or LL_TRACE for more output.
	 */
	private static final byte LL = LL_ERROR;
	
	private static final boolean LOG = true;
	private static final boolean LOG_ERROR = LOG && LL >= LL_ERROR;
	private static final boolean LOG_DEBUG = LOG && LL >= LL_DEBUG;
	private static final boolean LOG_TRACE = LOG && LL >= LL_TRACE;
	
	static final boolean TRACE = true;

	static final Logger log = Logger.getLogger( "pdf" );
	
	Parser parser;
	IOStream iostream;
	String version;
	XrefTable xrefTable;
	PdfDict trailerDict;
	PdfObject root;
	PdfDict catalog;
	/**
	 * Root of the page tree; getPage returns null while it is unset.
	 */
	PdfDict pages;

	public Pdf() {
	}
	
	/**
	 * Opens the underlying pdf file, reads its header, its cross-reference table and its
	 * catalog.
	 * 
	 * @param iostream	input pdf document
	 * 
	 * @throws PdfException if the pdf document is not valid
	 * @throws IOException if an io error happens during parsing.
	 */
	public void open( IOStream iostream ) throws PdfException, IOException {
		this.iostream = iostream;
		parser = new Parser( this, iostream );
		
		parser.header();
		
		// A file with a valid header stays a pdf even when its cross-reference cannot be read
		// here (a cross-reference stream, for one); it then has no pages.
		try {
			parser.loadXrefTable();
			catalog = (PdfDict)root.getDirectObject();
			pages = (PdfDict)catalog.getDirect( Parser.at_Pages );
		} catch ( Exception ex ) {
			if ( LOG_ERROR )
				log.error( "xref: ", ex );
		}
	}
	
	/**
	 * Closes the pdf document and all the IO streams used to access the 
	 * physical document
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if ( iostream != null )
			iostream.close();
		
		// iostream is cleared, so calling close a second time does nothing to the stream.
		parser = null;
		xrefTable = null;
		iostream = null;
	}

	PdfObject getIndirectObject( int objNum, short genNum ) {
		// Object number 0 and numbers at or beyond used give null.
		if ( objNum > 0 && objNum < xrefTable.used ) {
			XrefEntry entry = xrefTable.entries[ objNum ];

			// Free entries are never loaded; a loaded object is cached in the entry and reused.
			if ( ! entry.freeEntry && entry.obj == null ) {
				try {
					// The mask widens the short generation number without sign, e.g. -1 becomes
					// 65535.
					entry.obj = parser.loadIndirectObject( entry.filePosition & 0xffffffff, objNum, entry.genNum & 0xffff );
					
					return entry.obj;
				} catch ( PdfException ex ) {
					if ( LOG_ERROR )
						log.error( "pdf exception: ", ex );
				} catch ( Exception ex ) {
					if ( LOG_ERROR )
						log.error( "exception: ", ex );
				}
				// It was not possibile to obtain the indirect object, that may
				// mean that the object should not be there, in that case use it
				// as a null object.
				entry.obj = new PdfNull();
			}
			
			return entry.obj;
		}

		return null;
	}
	
	/**
	 * Retrieve a page specified by page number.  The first page is 
	 * at pageNum=1.
	 * 
	 * @param pageNum	page number.
	 * 
	 * @return	pdf page, null if pageNum is out of page bounds.
	 */
	public PdfPage getPage( int pageNum ) {
		// A pageNum of 0 or below finds nothing, because the walk starts counting at 1.
		if ( pages != null ) {
			int count = pages.getDirect( Parser.at_Count ).getInteger();
			
			if ( count >= pageNum )
				return getPage( pages, 1, pageNum );
		}
		
		return null;
	}
	
	PdfPage getPage( PdfDict pages, int off, int pageNum ) {
		return getPage( pages, off, pageNum, new IdentityHashMap() );
	}
	
	private PdfPage getPage( PdfDict pages, int off, int pageNum, IdentityHashMap visited ) {
		// Nodes are identified by their map, so a cycle in Kids stops the walk with null.
		if ( visited.put( pages.map, pages ) != null )
			return null;
		
		PdfArray kids = (PdfArray)pages.getDirect( Parser.at_Kids );
		
		if ( kids != null ) {
			int len = kids.size();
			
			for ( int j = 0; j < len; j++ ) {
				PdfDict node = (PdfDict)kids.getDirect( j );
				
				if ( node != null ) {
					PdfName type = (PdfName)node.getDirect( Parser.at_Type );
					
					// Identity comparison works because PdfName interns its value and string
					// constants are interned.
					if ( type.value == Parser.at_Page ) {
						if ( off == pageNum )
							return new PdfPage( node );
						
						off++;
					} else if ( type.value == Parser.at_Pages ) {
						int count = node.getDirect( Parser.at_Count ).getInteger();
						
						// A subtree covers pages off to off+count-1, e.g. off=3, count=4 covers 3
						// to 6.
						if ( off <= pageNum && off + count > pageNum ) 
							return getPage( node, off, pageNum, visited );
						
						off += count;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Determine if the pdf is an encrypted pdf.
	 * 
	 * @return true if the read pdf is encrypted.
	 */
	public boolean isEncrypted() {
		// Only the presence of the Encrypt key is checked.
		return trailerDict != null && trailerDict.get( Parser.at_Encrypt ) != null;
	}
}
