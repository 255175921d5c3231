/*
 * Reports a pdf error as a numeric code plus the file offset where it was found. The message is
 * built by one private helper, so both getMessage and toString report the same fields.
 */
package com.evmefen.pdf;

public class PdfException extends Exception {
	private int code;
	private long filePosition;
	
	/**
	 * Error codes passed as errorCode and returned by getCode.
	 */
	public static final byte INTERNALERROR		 	= 0;
	public static final byte INVALIDHEADER       	= 1;
	public static final byte INVALIDTRAILER      	= 2;
	public static final byte SYNTAXERROR  			= 3;

	PdfException( int errorCode, long offset ) {
		this.code = errorCode;
		this.filePosition = offset;
	}

	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		
		getMessage( sb );
		
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	public String toString() {
		// The class name is written first, then the same code and file position text as
		// getMessage.
		StringBuffer sb = new StringBuffer();
		
		sb.append( getClass().getName() );
		
		getMessage( sb );
		
		return sb.toString();
	}
	
	public int getCode() {
		return code;
	}
	
	private void getMessage( StringBuffer sb ) {
		sb.append( "code: " );
		sb.append( code );
		sb.append( "file pos: " );
		sb.append( filePosition );
	}
}
