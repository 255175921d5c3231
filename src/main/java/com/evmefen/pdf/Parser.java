/*
 * Reads PDF syntax from an IOStream through a 4096-byte window, buf[start..end), which peekc, getc
 * and ungetc consume and fillbuf refills. A refill keeps one byte already read, so a single ungetc
 * still works afterwards. object dispatches on the first byte to str, hexstr, dict, array, name or
 * number, and dict and array turn "n g R" into a PdfIndirectObject. header checks the %PDF-1.x
 * start, trailer and loadXrefTable scan the last 1024 bytes backward from %%EOF, addXrefTable
 * follows Prev chains into pdf.xrefTable, and loadIndirectObject reads one "n g obj". All methods
 * share the window, so every seek must be followed by resetbuf.
 */
package com.evmefen.pdf;

import com.evmefen.io.IOStream;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Il parsatore degli oggetti PDF.
 *
 */
public class Parser  {

    
    // LOGGING ----------------------------------------------------------------

    /** Livello 1: solo errori. */
    private static final byte LL_ERROR = 1;

    /** Livello 2: debug. */
    private static final byte LL_DEBUG = 2;

    /** Livello 3: trace. */
    private static final byte LL_TRACE = 3;

    /** Livello di loggingcorrente. */
    private static final byte LL = LL_ERROR;

    private static final boolean LOG = true;
    /**
     * With LL at LL_ERROR, only LOG_ERROR is true here; LOG_DEBUG, LOG_TRACE and so TRACE are
     * false.
     */
    private static final boolean LOG_ERROR = LOG  &&  LL >= LL_ERROR;
    private static final boolean LOG_DEBUG = LOG  &&  LL >= LL_DEBUG ;
    private static final boolean LOG_TRACE = LOG  &&  LL >= LL_TRACE;

    /** Livello di logging trace. */
    static final boolean TRACE = LOG_TRACE;
    
    static final Logger log = Logger.getLogger("pdfparser");

    
    
    /** Valore attributo. */
    public static final String at_ArtBox = "ArtBox";
    /** Valore attributo. */
    public static final String at_BleedBox = "BleedBox";
    /** Valore attributo. */
    public static final String at_Count = "Count";
    /** Valore attributo. */
    public static final String at_CropBox = "CropBox";
    /** Valore attributo. */
    public static final String at_Encrypt = "Encrypt";
    /** Valore attributo. */
    public static final String at_Filter = "Filter";
    /** Valore attributo. */
    public static final String at_FlateDecode= "FlateDecode";
    /** Valore attributo. */
    public static final String at_Kids = "Kids";
    /** Valore attributo. */
    public static final String at_Length = "Length";
    /** Valore attributo. */
    public static final String at_MediaBox = "MediaBox";
    /** Valore attributo. */
    public static final String at_Page = "Page";
    /** Valore attributo. */
    public static final String at_Pages = "Pages";
    /** Valore attributo. */
    public static final String at_Parent = "Parent";
    /** Valore attributo. */
    public static final String at_Prev = "Prev";
    /** Valore attributo. */
    public static final String at_R = "R";
    /** Valore attributo. */
    public static final String at_Resources ="Resources";
    /** Valore attributo. */
    public static final String at_Root = "Root";
    /** Valore attributo. */
    public static final String at_Rotate = "Rotate";
    /** Valore attributo. */
    public static final String at_Size = "Size";
    /** Valore attributo. */
    public static final String at_TrimBox = "TrimBox";
    /** Valore attributo. */
    public static final String at_Type = "Type";

    
    /** Dimensione del buffer. */
    private static final int DEF_BUF_SIZE = 4096;
    
    /** L'intestazione del file PDF. */
    static final byte first4[] = { '%', 'P', 'D', 'F'};
    

    /** Tipo di carattere "delimitatore di token". */
    static final byte CC_DELIMITER = 1;
    /** Tipo di carattere "spazio bianco". */
    static final byte CC_WS = 2;
    /** Tipo di carattere "fine riga". */
    static final byte CC_EOL = 4;
    /** Tipo di carattere "cifra esadecimale". */
    static final byte CC_HEX = 8;

    /**
     * Token codes sit in the high four bits of a CH_CLASS entry and the CC_ flags in the low four,
     * so one byte holds both. ws tests for '%' by masking with PERCENT; e.g. '%' has
     * PERCENT|CC_DELIMITER, which is 0xa1.
     */
    static final byte L_PAR = 0x10, R_PAR = 0x20;
    static final byte LT = 0x30, GT = 0x40, L_SBRA = 0x50, R_SBRA = 0x60;
    static final byte L_CBRA = 0x70, R_CBRA = (byte)0x80;
    static final byte SLASH = (byte)0x90, PERCENT = (byte)0xa0;

    /** Classe per ogni carattere. */
    static final byte CH_CLASS[] = {
        // 0-15
        CC_WS, 0, 0, 0, 0, 0, 0, 0, 0, CC_WS, CC_WS|CC_EOL, 0, CC_WS, CC_WS|CC_EOL, 0, 0,
        // 16-31
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // 32-47
        CC_WS, 0, 0, 0, 0, PERCENT | CC_DELIMITER, 0, 0,
        
        L_PAR | CC_DELIMITER, R_PAR | CC_DELIMITER, 0, 0, 0, 0, 0, SLASH | CC_DELIMITER,
        // 48-63
        CC_HEX, CC_HEX, CC_HEX, CC_HEX, CC_HEX, CC_HEX, CC_HEX, CC_HEX,
        CC_HEX, CC_HEX, 0, 0, LT | CC_DELIMITER, 0, GT | CC_DELIMITER, 0,
        // 64-79
        0, CC_HEX, CC_HEX, CC_HEX, CC_HEX, CC_HEX, CC_HEX, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        // 80-95
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, L_SBRA  | CC_DELIMITER, 0, R_SBRA | CC_DELIMITER, 0, 0,
        // 96-111
        0, CC_HEX, CC_HEX, CC_HEX, CC_HEX, CC_HEX, CC_HEX, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        // 112-127
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, L_CBRA  | CC_DELIMITER, 0, R_CBRA | CC_DELIMITER, 0, 0,
    };

    
    
    
    /**
     * Size from the first trailer whose Size is an integer in range. addXrefTable sets it once,
     * and later trailers leave it as it is.
     */
    PdfObject xrefSize;
    /**
     * Receives the results: version, trailerDict, root and xrefTable are stored into it.
     */
    Pdf pdf;
    IOStream iostream;
    /**
     * Read window of DEF_BUF_SIZE bytes; the unread bytes are buf[start] to buf[end-1], and start
     * is the next byte getc returns.
     */
    byte buf[];
    int start, end;

    /**
     * Set by fillbuf when a read leaves no unread byte. peekc and getc then return 0 and ungetc
     * does nothing, until resetbuf clears it.
     */
    boolean eof;
    
    /**
     * Set by ws0 when it meets a CR followed by LF while skipping the header line.
     */
    boolean newlineIsCrLf;
    
    /** Offsets of the cross-reference sections already read, so a Prev loop ends. */
    Set xrefOffsets = new HashSet();

    /**
     * Converte il codice ASCII di un carattere <em>esadecimale</em> nel corrispondente valore intero.
     * @param c <em>codepoint</em>.
     * @return numero.
     */
    static int hex2int(int c)  {
        // A character that is not a hex digit comes back unchanged, so callers test CC_HEX first;
        // e.g. 'b' gives 11 and 'F' gives 15.
        if (c >= '0'  &&  c <= '9')  c-= '0';
        else if (c >= 'a'  &&  c <= 'f')  c = (c - 'a' + 10);
        else if (c >= 'A'  &&  c <= 'F')  c = (c - 'A' + 10);
        
        return c;
    }
    
    /**
     * start, end and eof begin at their defaults, so the first peekc or getc triggers fillbuf.
     */
    Parser(Pdf pdf, IOStream iostream)  {
        this.pdf = pdf;
        this.iostream = iostream;
        buf = new byte[DEF_BUF_SIZE];        
    }

    /**
     * Determina il tipo di carattere.
     * @param c il codepoint.
     * @return il tipo di carattere.
     */
    byte chClass(int c)  {
        // Bytes 128-255, and negative signed bytes from buf, get class 0, so they count as
        // ordinary characters inside names and numbers.
        if (c < 0  || c >= 128)  return 0;
        return CH_CLASS[c];
    }
    
    /**
     * Salta gli spazi bianchi e i commenti.
     * Se lo spazio bianco e' CR/LF, registra che il PDF usa CR/LF come fine riga.
     * <br>Blocca alla prima sequenza di <em>token</em>.
     */
    void ws0()  {
        // Unlike ws, skips a comment inline. At the first CR followed by LF it sets newlineIsCrLf,
        // consumes the LF and leaves the rest to ws. header calls it right after the version.
        int c = peekc();
        byte cc;
        // at the end of the file peekc gives 0, a white space, for ever
    	while (!eof  &&  (((cc=chClass(c)) & CC_WS) != 0  ||  (cc & PERCENT)==PERCENT)) {
    		c = getc();
    		if (c == '%')  {
    			c = getc();
    			while (c != 0  && (chClass(c) & CC_EOL)==0)   {
    				c = getc();
    			}
    		}
    	    
    		// c is the last byte consumed: either a whitespace byte or the end-of-line that closed
    		// a comment. So a comment ending in CR LF also sets the flag.
    		if (c == '\r'  &&  peekc()=='\n')  {
    		    newlineIsCrLf = true;
    		    getc();
    		    ws();
    		    return;
    		}
    		
    		c = peekc();
    	}
    }
    
    /**
     * Salta gli spazi bianchi e i commenti.
     * <br>Blocca alla prima sequenza di <em>token</em>.
     */
    void ws()  {
        // Stops at end of file or at the first byte that is neither whitespace nor '%', and leaves
        // that byte unread for the caller.
        int c = peekc();
        byte cc;
        
    	while (!eof  &&  (((cc=chClass(c)) & CC_WS) != 0  ||  (cc & PERCENT)==PERCENT))  {
    	    getc();
    		if (c == '%')
    			comment();
    		c = peekc();
    	}
    }
    
    
    /**
     * Salta il commento.
     */
    void comment()  {
        // Called with '%' already consumed. Reads through the end-of-line byte, which is consumed
        // too, and also stops at a 0 byte, which is what getc returns at end of file.
        int c = getc();
        while (c != 0  &&  (chClass(c) & CC_EOL)==0)
        	c = getc();
    }
    
    
    /**
     * Legge il carattere corrente senza avanzare (<em>peek character</em>).
     * @return il carattere.
     */
    int peekc()  {
        // Refills only when the window is empty. At end of file it returns 0, which chClass
        // classes as whitespace.
        if (end <= start) {
            if (!eof) {
                fillbuf(DEF_BUF_SIZE);
            }
            if (eof) {
                return 0;
            }
        }
        
        // The mask gives 0-255 instead of a negative value for bytes above 127.
        return buf[start] & 0xff;
    }
    
    
    /**
     * Legge il carattere corrente.
     * @return il carattere.
     */
    int getc()  {
        if (end <= start) {
            if (!eof) {
                fillbuf(DEF_BUF_SIZE);
            }
            if (eof) {
                return 0;
            }
        }

        return buf[start++] & 0xff;
    }

    /**
     * Inserisce nel <em>buffer</em> il carattere letto.
     */
    void ungetc()  {
        // At end of file getc returned 0 without advancing, so there is nothing to push back; at
        // start 0 there is no earlier byte.
        if (start <= 0  ||  eof) {
            return;
        }

        --start;
    }
    


    /**
     * Tries to make minlen unread bytes available. The unread bytes move to the front with the
     * byte before them at buf[0], so ungetc still works after a refill, and the read asks for what
     * is missing, capped by the free space. E.g. start 4000, end 4096, minlen 4096: 96 unread
     * bytes plus the kept one give end 97 and start 1, then up to 3999 bytes are read.
     */
    void fillbuf(int minlen)   {
        if (start + minlen <= end)  {
             return;
        }

        if (start < end  &&  start > 0) {
            // Counts the unread bytes plus the kept one. When start is already 1, the kept byte is
            // already at buf[0] and no copy is needed.
            end = end - start + 1;
            if (start > 1)  {
                System.arraycopy(buf, start-1, buf, 0, end);
                start = 1;
            }
        }
        else if (start >= end  &&  start > 0)  {
            // Everything was consumed, so only the last byte read is kept, for ungetc.
            buf[0] = buf[start-1];
            start = 1;
            end = 1;
        }
        else  {
            start = end = 0;
        }
        
        minlen -= end - start;
        if (minlen > DEF_BUF_SIZE - end)  {
            minlen = DEF_BUF_SIZE - end;
        }

        try  {
            // A failed read is ignored and leaves end unchanged. With nothing unread, the window
            // is then marked as at end of file below.
            end += iostream.read(buf, end, minlen);
        }
        catch  (Exception ex)  {
        }
        
        if (start >= end) {
            eof = true; 
        }
    }
    
    /** Reimposta il <em>buffer</em>. */
    void resetbuf()  {
        // Drops the window after a seek. The bytes stay in buf but no longer count, and eof is
        // cleared so reading resumes at the new position.
        start = end = 0;
        eof = false;
    }
    
    long getFileOffset()  {
    	try  {
    		// The stream position minus the unread bytes gives the offset of the next byte getc
    		// would return; e.g. position 5000 with end 1024 and start 10 gives 3986.
    		return iostream.getPosition() - end + start;
    	}
    	catch  (Exception ex)  {
    	}
    	
    	return 0;
    }
    
    long getErrorOffset()  {
    	// One before the next byte, that is, the byte just read that caused the error.
    	return getFileOffset() - 1;
    }
    

    
    /**
     * Starts from a byte already read and parses an optional sign, integer digits and an optional
     * '.' fraction, then pushes back the first byte that does not belong. A '.' makes a PdfFloat,
     * e.g. -3.25 or .5; otherwise the result is a PdfInteger, e.g. 12.
     */
    PdfObject number(int startc)  {
        double v=0, fpart=0;    
        boolean neg = false;
        
        int c = startc;
        if (c == '+'  || c=='-')  {
            if (c == '-')  neg = true;
            c = getc();
        }
        
        if (c >= '0'  &&  c <= '9')  {
            v = c - '0';
            c = getc();
            while (c >= '0'  &&  c <= '9')  {
                v = v*10 + c - '0';
                c = getc();
            }
        }
        
        boolean isFloat;
        if (isFloat = (c == '.'))  {
            double fdiv = 10;
            c = getc();
                while (c >= '0'  &&  c <= '9')  {
                    // Each fraction digit is scaled by the next power of ten: .25 adds 0.2 and
                    // then 0.05.
                    fpart += (c - '0')/fdiv;
                    fdiv *= 10;
                c = getc();
            }
        }
        
        ungetc();
        
        v += fpart;
        
        if (neg)  {
            v = -v;
        }
        
        return isFloat ? 
            new PdfFloat((float)v)
            : new PdfInteger((int)v);
    }
    
    
    /**
     * Same as number without the fraction, in int arithmetic. With no digit the result is 0 and
     * the non-digit itself is pushed back; e.g. on 0000012345 it gives 12345.
     */
    int integer(int startc)  {
        int v=0;    
        boolean neg = false;

        int c = startc;
        if (c == '+'  || c=='-')  {
            if (c == '-')  neg = true;
            c = getc();
        }
        
        if (c >= '0'  &&  c <= '9')  {
            v = c - '0';
            c = getc();
            while (c >= '0'  &&  c <= '9')  {
                v = v*10 + c - '0';
                c = getc();
            }
        }
        
        ungetc();
        
        if (neg)  {
            v = -v;
        }
        
        return v;
    }


    /**
     * Reads exactly two hex digits into one value, high digit first; e.g. '2','0' give 0x20. Any
     * other byte, including 0 at end of file, throws.
     */
    int hh() throws PdfException  {
        int h = getc();
        if ((chClass(h) & CC_HEX) != 0)  {
            h = hex2int(h);
        }
        else  {
        	// errore
        	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
        }
        int c = h << 4;
        
        h = getc();
        if ((chClass(h) & CC_HEX) != 0)  {
            h = hex2int(h);
        }
        else  {
        	// errore
        	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
        }
        c |= h;
    
        return c;
    }
   
    /**
     * Called after '/' is consumed. Collects bytes up to whitespace, a delimiter or a 0 byte,
     * decodes each #xx through hh, and pushes back the byte that ended the name; e.g. /A#20B gives
     * the name "A B".
     */
    PdfName name() throws PdfException  {
        StringBuffer sb = new StringBuffer();
        
        int c = getc();
        while (c != 0  &&  (chClass(c) & (CC_WS | CC_DELIMITER)) == 0)  {
        	if (c == '#')  {
        		c = hh();
        	}
            sb.append((char)c);
        	c = getc();
        }
        
        ungetc();
        return new PdfName(sb.toString());
    }

    /**
     * Skips whitespace and picks the parser from the first byte: '(' string, '<<' dictionary, '<'
     * hex string, '[' array, '/' name, a sign, '.' or digit for a number, and the keywords true,
     * false and null. Anything else, such as ']' or the 0 of end of file, throws. Indirect
     * references are built by dict and array, not here.
     */
    PdfObject object() throws PdfException  {
        ws();
        int c;
        PdfObject o;
        
        switch ((c=getc()))  {
        case '('  :
            o = str();
            break;
        case '<' :
            // A second '<' tells a dictionary from a hex string. It is only peeked, so hexstr
            // still sees the first digit.
            if ((c=peekc())=='<')   {
                c = getc();
                o = dict();
            }
            else  {
                o = hexstr();            
            }
            break;
        case '['  :
            o = array();
            break;
        case '/'  :
            o = name();
            break;
        case '+' :
        case '-' : 
        case '.'  :
            o = number(c);
            break;
        case 't'  :
            if (getc() == 'r'  &&
            getc() == 'u'  &&
            getc() == 'e'
        )  {
                o = new PdfBoolean(true);
            }
            else  {
            	// errore
            	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
            }
            
            break;
        case 'f'  :
            if (getc() == 'a'  &&
            getc() == 'l'  &&
            getc() == 's'  &&
            getc() == 'e'
        )  {
                o = new PdfBoolean(false);
            }
            else  {
            	// errore
            	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
            }
            
            break;
        case 'n'  :
            if (getc() == 'u'  &&
                getc() == 'l'  &&
                getc() == 'l'
            )  {
                o = new PdfNull();
            }
            else  {
            	// errore
            	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
            }
            break;
        default  :
            if (c >= '0'  &&  c <= '9')
                o = number(c);
            else {
            	// errore
            	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
            }
            break;
        }
    
        return o;
    }
    
    
    /**
     * Called after '<<' is consumed; reads /key value pairs until a byte other than '/', then
     * requires '>>'. After a value, a digit can only start a generation number, since the next key
     * would start with '/'; so "/Parent 3 0 R" becomes PdfIndirectObject(pdf, 3, 0).
     */
    PdfDict dict() throws PdfException  {
        PdfDict d = new PdfDict();

        int c;
        for (;;)  {
            ws();
            if ((c=getc()) != '/')
                break;
            
            PdfName key = name();

            ws();

            PdfObject value = object();

            ws();
            
            // riferimento indiretto "n gn R"
            if ((c=peekc()) >= '0'  &&  c <= '9') {
                PdfObject gn = object();
                ws();
                
                // The generation must be followed by R, and both the object number and the
                // generation must be integers.
                if ((c=getc()) != 'R'  ||  value.getType()!=PdfObject.OT_INTEGER  ||  gn.getType()!=PdfObject.OT_INTEGER)  {
                	// errore
                	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
                }
                
                value = new PdfIndirectObject(pdf, value.getInteger(), gn.getInteger());
            }
            
            d.put(key, value);
        }
        
        // c holds the byte that ended the loop; it and the next byte must both be '>'. At end of
        // file c is 0, so this throws.
        if (c != '>'  ||  getc() != c)  {
        	// errore
        	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
        }

        return d;
    }

    
    /**
     * Called after '[' is consumed; reads values up to ']'. An integer followed by digits may be a
     * reference or plain numbers, so values are held back until an R settles it. E.g. in [1 2 3 0
     * R], 1 and 2 are added as integers when no R follows them, then 3 and 0 followed by R become
     * one reference.
     */
    PdfArray array() throws PdfException  {
        PdfArray result = new PdfArray();
        int c;
        for (;;)  {
            ws();
            if ((c=peekc())==']')
                break;
            
            PdfObject value = object();
            
            ws();
            if (value.getType()==PdfObject.OT_INTEGER  &&  (c=peekc()) >= '0'  &&  c <= '9')  {
                PdfObject gn = object();
                ws();
                if (gn.getType()==PdfObject.OT_INTEGER  &&  peekc()=='R')  {
                    c = getc();
                    value = new PdfIndirectObject(pdf, value.getInteger(), gn.getInteger());
                }
                else {
                    result.add(value);
                    value = gn;
                    // Moves along a run of integers, adding each one, until a pair is followed by
                    // R or the run ends.
                    while (value.getType()==PdfObject.OT_INTEGER  &&  (c=peekc()) >= '0'  &&  c <= '9')  {
                        gn = object();
                        ws();
                        if (gn.getType()==PdfObject.OT_INTEGER  &&  peekc()=='R')  {
                            c = getc();
                            value = new PdfIndirectObject(pdf, value.getInteger(), gn.getInteger());
                            break;
                        }
                        result.add(value);
                        value = gn;
                    }
                }
            }
            
            result.add(value);
        }
        
        // Consumes the ']' found by peekc. An array that is never closed ends at end of file,
        // where object() throws on the 0 byte.
        getc();
        
        return result;
    }

    
    /**
     * Called after '(' is consumed. bal counts open parentheses, so balanced inner pairs stay in
     * the text, and the string ends at the ')' that brings bal to 0. Escapes: \n \r \t \b \f map
     * to control characters, up to three octal digits give one code (\101 gives 'A'), and any
     * other escaped byte, such as \( or \\, is kept as it is without changing bal.
     */
    PdfString str() throws PdfException  {
        StringBuffer sb = new StringBuffer();
        
        int bal = 1;
        for (;;)  {
            int c = getc();
            
            // at the end of the file getc gives 0 for ever: the string is not closed
            if (c == 0  &&  eof)  {
            	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
            }
            
            switch (c)  {
            case '\r' :
                if (peekc()=='\n')
                    c = getc();
                // A lone CR and a CR LF pair both give a single '\n'.
                c = '\n';
                break;
            case '(' :
                ++bal;
                break;
            case ')' :
                if (--bal==0)
                    return new PdfString(sb.toString());
                break;
            case '\\'  :
                c = peekc();
                switch (c)  {
                case '\r' :
                    c = getc();
                    if (peekc()=='\n')  c = getc();
                    // A backslash before a line end continues the string: both are dropped and
                    // nothing is appended.
                    continue;
                case '\n' :
                    c = getc();
                    continue;
                default :
                    c = getc();
                    switch (c)  {
                    case 'n' :
                        c = '\n';
                        break;
                    case 'r' :
                        c = '\r';
                        break;
                    case 't' :
                        c = '\t';
                        break;
                    case 'b' :
                        c = '\b';
                        break;
                    case 'f' :
                        c = '\f';
                        break;
                    default  :
                        if (c >= '0'  &&  c <= '7')  {
                        	int c1, c2;
                            
                            c = c - '0';
                            if ((c1=peekc()) >= '0'  &&  c1 <= '7')  {
                                getc();
                                c = (c<<3) + c1 - '0';
                                if ((c2=peekc()) >= '0'  &&  c2 <= '7')  {
                                    c2 = getc();
                                    c = (c<<3) + c2 - '0';
                                }
                            }
                        }
                            
                        break;
                    }
                }
            }

            sb.append((char)c);
        }
    }

    /**
     * Called after '<' is consumed. Whitespace between digits is skipped, each pair of hex digits
     * becomes one char, and an odd last digit is padded with 0; e.g. <41 4> gives 0x41 then 0x40.
     * Any byte other than a hex digit or '>' throws.
     */
    PdfString hexstr() throws PdfException  {
        StringBuffer sb = new StringBuffer();

        int c1, c2;
        for (;;)  {
            ws();
            if ((chClass(c1=getc()) & CC_HEX ) == 0)  {
                break;
            }
            
            ws();
            c2 = getc();
            // numero dispari di cifre: l'ultima cifra mancante vale 0
            if ((chClass(c2) & CC_HEX) == 0)  {
                // The '>' is pushed back so the next pass reads it as c1 and ends the string.
                ungetc();
                if (c2 != '>')  {
                	// errore
                	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
                }
                c2 = '0';
            }
            
            c1 = hex2int(c1);
            c2 = hex2int(c2);

            int c = (c1 << 4) | c2;
    
            sb.append((char)c);
        }

        if (c1 == '>')  {
            return new PdfString(sb.toString());
        }

        ungetc();
        // errore
    	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
    }


    /**
     * Rende il contesto della <em>header</em> del file PDF.
     * <p>Nella prima riga del <em>buffer</em> e' contenuta la
     * versione del file PDF e viene salta per render il puntatore al
     * <em>buffer</em> all'inizio dei dati.</p>
     * @exception PdfException 1.
     */
    void header()  throws PdfException {
        // Must run on a fresh window at the start of the stream. The first eight bytes must read
        // %PDF-1. followed by a digit, and bytes 5 to 7, e.g. 1.4, become pdf.version.
        fillbuf(1024);
        
        if (end<8
            ||  buf[0]!=first4[0]
            ||  buf[1]!=first4[1]
            ||  buf[2]!=first4[2]
            ||  buf[3]!=first4[3]
            ||  buf[4]!='-'
            ||  buf[5]!='1'
            ||  buf[6]!='.'
            ||  buf[7]<'0'  ||  buf[7]>'9'
        )  {
            // not a PDF file
        	throw new PdfException(PdfException.INVALIDHEADER, getErrorOffset());
        }
        
        try  {
            pdf.version = new String(buf, 5, 3, "ISO-8859-1").intern();
        }
        catch (Exception ex)  {
        	// questa non puo' succedere
        }
        
        // Parsing continues after the version; ws0 then skips the rest of that line and any
        // comment lines after it.
        start = 8;

        ws0();
    }



    /**
     * Rende il contesto della <em>trailer</em> del file PDF.
     * 
     * @exception PdfException 2.
     * @throws IOException in caso di errore.
     */
    void trailer()  throws PdfException, IOException  {
        // Loads the last 1024 bytes, or the whole file if it is shorter, and scans backward:
        // trailing whitespace, %%EOF, the startxref number, the keyword startxref, then back to
        // the word trailer, whose dictionary becomes pdf.trailerDict. E.g. for a tail
        // "startxref\n1234\n%%EOF\n", j ends on the 'f' of startxref and jstart on the '1'.
        long size = iostream.length();
        
        if (size > 1024)  {
            size -= 1024;
        }
        else  {
            size = 0;
        }
        
        iostream.seek(size);
        resetbuf();
        
        fillbuf(1024);
        
        int j = end-1;
        
        while (j >= start  &&  (chClass(buf[j]) & CC_WS)!=0)  {
            --j;
        }
        if (start+5 < j  &&   buf[j]=='F'  &&  buf[j-1]=='O'  &&  buf[j-2]=='E'  &&  buf[j-3]=='%'  &&  buf[j-4]=='%')  {
            j -= 5;
        }
        else  {
        	// errore
        	throw new PdfException(PdfException.INVALIDTRAILER, getErrorOffset());
        }
        
        
        while (j >= start  &&  (chClass(buf[j]) & CC_WS)!=0)  {
            --j;
        }
        // After the whitespace skip, j is on the last digit. Stepping back once more and then over
        // the non-whitespace leaves j just before the number, so jstart is its first digit.
        --j;
        
        while (j >= start  &&  (chClass(buf[j]) & CC_WS)==0)  {
            --j;
        }
        int jstart = j+1;

        --j;
        while (j >= start  &&  (chClass(buf[j]) & CC_WS)!=0) {
            --j;
        }       
        
        if (start+9 < j  &&  buf[j]=='f'  &&  buf[j-1]=='e'  &&  buf[j-2]=='r'  &&  buf[j-3]=='x'  &&  buf[j-4]=='t'  &&  buf[j-5]=='r'  &&  buf[j-6]=='a'  &&  buf[j-7]=='t'  &&  buf[j-8]=='s')  {
            // integer reads through getc, so start is pointed at the number and restored
            // afterwards for the backward scan.
            int oldstart = start;
            start = jstart;
            long startxref = integer(getc());
            start = oldstart;
        }
        else {
        	// xref fallito
        	throw new PdfException(PdfException.INVALIDTRAILER, getErrorOffset());
        }

        // j moves to the byte before startxref, and the search for trailer goes backward from
        // there; the start+7 bound keeps j-6 inside the window.
        j -= 9;
        
        while (j > start+7  &&  !(buf[j]=='r'  &&  buf[j-1]=='e'  &&  buf[j-2]=='l'  &&  buf[j-3]=='i'  &&  buf[j-4]=='a'  &&  buf[j-5]=='r'  &&  buf[j-6]=='t'))  {
            --j;
        }
        
        // Parsing resumes after the word trailer, and the dictionary must follow after whitespace.
        start = j+1;
        
        ws();
                
        int c = getc();
        if (c == '<'  &&  (c=getc()) == '<')  {
        	pdf.trailerDict = dict();
        	pdf.trailerDict.get(at_Size);
        }
        else  {
        	// non trovato o fallito oggetto dict. della trailer 
        	throw new PdfException(PdfException.INVALIDTRAILER, getErrorOffset());
        }
    }
    
    
    
    /**
     * Rende la tabella di <em>cross reference</em>.
     * @throws PdfException 2.
     * @throws IOException in caso di errore.
     *
     */
    void loadXrefTable()  throws PdfException, IOException  {
        // Repeats the backward scan of trailer to find the startxref number. It then creates a new
        // pdf.xrefTable and loads the section at that offset with addXrefTable, which also follows
        // older sections through Prev.
        long size = iostream.length();
        
        if (size > 1024)  {
            size -= 1024;
        }
        else  {
            size = 0;
        }
        
        iostream.seek(size);
        resetbuf();
        
        fillbuf(1024);
        
        int j = end-1;
        
        while (j >= start  &&  (chClass(buf[j]) & CC_WS)!=0)  {
            --j;
        }
        if (start+5 < j  &&   buf[j]=='F'  &&  buf[j-1]=='O'  &&  buf[j-2]=='E'  &&  buf[j-3]=='%'  &&  buf[j-4]=='%')  {
            j -= 5;
        }
        else  {
        	// errore
        	throw new PdfException(PdfException.INVALIDTRAILER, getErrorOffset());
        }
        
        while (j >= start  &&  (chClass(buf[j]) & CC_WS)!=0)  {
            --j;
        }
        --j;
        
        while (j >= start  &&  (chClass(buf[j]) & CC_WS)==0)  {
            --j;
        }
        int jstart = j+1;

        --j;
        while (j >= start  &&  (chClass(buf[j]) & CC_WS)!=0)  {
            --j;
        }       
        
        if (start+9 < j  &&  buf[j]=='f'  &&  buf[j-1]=='e'  &&  buf[j-2]=='r'  &&  buf[j-3]=='x'  &&  buf[j-4]=='t'  &&  buf[j-5]=='r'  &&  buf[j-6]=='a'  &&  buf[j-7]=='t'  &&  buf[j-8]=='s')  {
            start = jstart;
            long startxref = integer(getc());
            
            pdf.xrefTable = new XrefTable(512);
            addXrefTable(startxref);
            
        }
        else {
        	// xref fallito
        	throw new PdfException(PdfException.INVALIDTRAILER, getErrorOffset());
        }
    }
    
    

    /**
     * Aggiunge un blocco di voci a quelle gia' esistenti nella tabella di <em>cross reference</em>.
     * @param offset la posizione della <em>cross reference table</em>. 
     * @throws PdfException 3.
     * @throws IOException in caso di errore.
     *
     */
    void addXrefTable(long offset)  throws PdfException, IOException  {
        // Reads one cross-reference section: the word xref, then subsections of "first count" each
        // followed by count entries, up to the trailer dictionary. The first offset comes from
        // startxref, the newest section, and Prev leads to older ones. An entry already filled is
        // never overwritten, so newer sections win.
        if (!xrefOffsets.add(Long.valueOf(offset)))  {
            return;
        }
        long fileLength = iostream.length();
        iostream.seek(offset);
        resetbuf();
        // Only 64 bytes are requested; the first four must spell xref exactly at the offset, with
        // no whitespace before it.
        fillbuf(64);
        
        int j = start;
        
        if (!(buf[j]=='x'  &&  buf[j+1]=='r'  &&  buf[j+2]=='e'  &&  buf[j+3]=='f')) {
        	// errore
        	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
        }
        
        start = j+4;
        ws();
        
        for (;;)  {
            // legge un blocco
            int c = getc();
            if (!(c >= '0'  &&  c <= '9'))  {
                if (c != 't')  {
                	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
                }

                // After 't', the next six bytes are checked directly in buf for railer.
                fillbuf(6);
                if (buf[start]=='r'  &&  buf[start+1]=='a'  &&  buf[start+2]=='i'  &&  buf[start+3]=='l'  &&  buf[start+4]=='e'  &&  buf[start+5]=='r')  {
                    start+=6;
                    ws();
                    if ((c=getc())=='<'  &&  getc()=='<')  {
                        PdfDict d = dict();
                        if (xrefSize == null)  {
                            PdfObject sizeObj = d.get(at_Size);
                            if (sizeObj.getType()==PdfObject.OT_INTEGER)  {
                                // Only the first trailer with an integer Size sets xrefSize; a
                                // Size below 0 or above the file length throws.
                                if (((PdfInteger)sizeObj).value < 0  ||  ((PdfInteger)sizeObj).value > fileLength)  {
                                	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
                                }
                                xrefSize = sizeObj;
                                
                                pdf.xrefTable.reallocate(((PdfInteger)xrefSize).value);
                            }
                        }
                        
                        // The first trailer read, which belongs to the newest section, supplies
                        // trailerDict and root, unless trailer() has already set trailerDict.
                        if (pdf.trailerDict == null)  {
                            pdf.trailerDict = d;

                            pdf.root = d.get(at_Root);
                        }
                        
                        PdfObject prevObj = d.get(at_Prev);
                        if (prevObj != null  &&  prevObj.getType()==PdfObject.OT_INTEGER)  {
                            // The recursive call seeks and resets the shared window, so this
                            // section cannot be read any further and the method returns right
                            // after.
                            addXrefTable(((PdfInteger)prevObj).value);
                        }
                        return;
                    }
                }
                continue;
            }
            int index = integer(c);

            // The first number of a subsection header must be followed by exactly one space,
            // checked in buf without a refill.
            if (buf[start] != ' ')  {
            	// errore;
            	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
            }
            ++start;
            c = getc();
            if (!(c >= '0'  &&  c <= '9'))  {
            	continue;
            }
            
            int count = integer(c);
            
            // ogni voce occupa spazio nel file: indici oltre la sua lunghezza non sono validi
            if (index < 0  ||  count < 0  ||  (long)index + count > fileLength)  {
            	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
            }
            
            // endindex is one past the last entry of this subsection, and used keeps the largest
            // such value across all sections.
            int endindex = index + count;
            if (pdf.xrefTable.used < endindex)  pdf.xrefTable.used = endindex;

            pdf.xrefTable.reallocate(endindex);
            
            ws();
            
            while (index < endindex)  {
                // Each entry is an offset, one space, a generation, one space, then a type byte
                // where 'f' marks a free entry; e.g. 0000012345 00000 n gives offset 12345,
                // generation 0, in use.
                long off = integer(getc());
                c = getc();
                if (c != ' ')  {
                	// errore;
                	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
                }

                int gen = integer(getc());
                c = getc();
                if (c != ' ')  {
                	// errore;
                	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
                }

                c = getc();
                
                // An entry already filled by a newer section is kept.
                if (pdf.xrefTable.entries[index] == null)  {
                    pdf.xrefTable.entries[index] = new XrefEntry((int)off, gen, c=='f');
                }
                
                // Drops the two bytes after the type byte, which end a fixed-width entry line.
                c = getc();
                c = getc();
                
                ++index;
            }
        }
    }


    
    /**
     * Seeks to an offset taken from the cross-reference table and expects "objNumber genNumber
     * obj", throwing if either number differs, then reads the object. The object must be followed
     * by endobj, or by stream plus LF, CR LF or a lone CR; in that case the dictionary becomes a
     * PdfStream built with the data offset and the Length value.
     */
    PdfObject loadIndirectObject(long offset, int objNumber, int genNumber)  throws PdfException, IOException  {
        
        iostream.seek(offset);
        
        resetbuf();
        
        fillbuf(1024);
        
        ws();
        
        PdfObject n = object();
        if (!(n.getType() == PdfObject.OT_INTEGER  &&  ((PdfInteger)n).value == objNumber))  {
        	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
        }
        
        ws();
        
        PdfObject gn = object();
        
        if (!(gn.getType() == PdfObject.OT_INTEGER  &&  ((PdfInteger)gn).value == genNumber))  {
        	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
        }
        
        ws();
        
        int c;
        if (!((c=getc())=='o'  &&  getc()=='b'  &&  getc()=='j'))  {
        	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
        }
        
        PdfObject o = object();
        
        ws();
        
        // When endobj fails at its first byte, c keeps that byte, so only a word starting with 's'
        // goes on to be checked as stream.
        if (!((c=getc())=='e'  &&  getc()=='n'  &&  getc()=='d'  &&  getc()=='o'  &&  getc()=='b'  &&  getc()=='j'))  {
            if (c=='s'  &&  getc()=='t'  &&  getc()=='r'  &&  getc()=='e'  &&  getc()=='a'  &&  getc()=='m'  &&  ((c=getc())=='\n'  ||  c=='\r'))  {
                if (c=='\r'  &&  peekc()=='\n')  {
                    getc();
                }

                if (o.getType() == PdfObject.OT_DICT) {
                    // Offset of the first data byte, taken right after the end-of-line and before
                    // the Length lookup.
                    long off = getFileOffset ();
                    // apre lo stream
                    PdfDict dict = (PdfDict) o;

                    PdfObject lengthObj = dict.getDirect(at_Length);
                    if (lengthObj==null)  {
                    	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
                    }

                    // Length is removed from the dictionary and passed to PdfStream on its own.
                    dict.remove(at_Length);
                    o = new PdfStream(dict, lengthObj.getInteger(), off, iostream);
                }
                else  {
                	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
                }

            }
            else  {
            	// errore
            	throw new PdfException(PdfException.SYNTAXERROR, getErrorOffset());
            }
        }
        
        return o;
    }
}
