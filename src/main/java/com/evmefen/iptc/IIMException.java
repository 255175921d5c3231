/*
 * Parse error carrying a code and the byte offset where it was found; IptcUtil throws it with EOF
 * or BAD_MARKER.
 */
package com.evmefen.iptc;

public class IIMException extends Exception {

    public static final byte EOF = 1;
    public static final byte BAD_MARKER = 2;

    int errorCode;
    long fileOffset;


    public IIMException(int error, long fileOffset) {
        errorCode = error;
        this.fileOffset = fileOffset;
    }


    /**
     * Code 2 at offset 7 gives "iptc.IIMException: code: 2 (0x1c expected at offset 7)"; unknown
     * codes get no detail text.
     */
    public String toString() {
        String msg;
        switch (errorCode) {
        case EOF:
            msg = "(premature end of file)";
            break;
        case BAD_MARKER:
            msg = "(0x1c expected at offset " + fileOffset + ")";
            break;
        default:
            msg = "";
            break;
        }
        return "iptc.IIMException: code: " + errorCode + " " + msg;
    }
}
