/*
 * Reads color information from the comment lines of a byte buffer holding PostScript-style text.
 * parse() first moves past the "%!PS-Adobe" marker. It then repeatedly asks nextCommentKeyword()
 * for the keyword of the next comment line and hands it to the matching Proc in procmap; unknown
 * keywords are ignored. Each Proc reads values with ws(), text() and number() until
 * commentTerminated() reports the end of the comment, including any "%%+" continuation lines, and
 * stores the results in the public fields. All of these share one cursor, start, over buf, and a
 * creator version read earlier changes the encoding text() uses for later strings.
 */
package com.evmefen.image;

import com.evmefen.wa.util.Xml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AIMetadataParser
{
    static final byte[] PS_ADOBE = "%!PS-Adobe".getBytes();
    
    /**
     * Bits ORed into processColors, one for each process ink named in a DocumentProcessColors
     * comment.
     */
    public final static byte PC_CYAN    = 0x08;
    public final static byte PC_MAGENTA = 0x04;
    public final static byte PC_YELLOW  = 0x02;
    public final static byte PC_BLACK   = 0x01;
    
    /**
     * These are set by parse(); the three arrays stay null when no entry of their kind is found.
     */
    public byte             processColors    = 0;
    public String[]         customColors;
    public NamedCmykColor[] definedProcessColors;
    public NamedCmykColor[] definedCustomColors;
    
    /**
     * Collectors filled by the Proc handlers during parsing and copied into the public arrays at
     * the end of parse().
     */
    List customColorsList         = new ArrayList();
    List definedProcessColorsList = new ArrayList();
    List definedCustomColorsList  = new ArrayList();
    
    byte[] buf;
    /**
     * Cursor and limit over buf. start may run past end because getc() still advances there, and
     * ungetc() steps it back.
     */
    int start;
    int end;
    /**
     * Charset for strings returned by text(). AI8_CreatorVersion may switch it to ISO-8859-1 for
     * the rest of the parse.
     */
    String encoding = "UTF-8";
    
    /**
     * Color name to bit lookup, shared by all instances.
     */
    static final Map processColorsMap = new HashMap();
    
    /**
     * Maps each keyword, with its trailing colon, to a handler. It is per instance because the
     * handlers are inner classes that write this parser's fields.
     */
    final Map procmap = new HashMap();
    
    static
    {
        processColorsMap.put("Cyan",    new Byte(PC_CYAN));
        processColorsMap.put("Magenta", new Byte(PC_MAGENTA));
        processColorsMap.put("Yellow",  new Byte(PC_YELLOW));
        processColorsMap.put("Black",   new Byte(PC_BLACK));
    }
    
    public AIMetadataParser(byte[] buf)
    {
        procmap.put("AI8_CreatorVersion:",  new AI8_CreatorVersion());
        procmap.put("DocumentProcessColors:",  new DocumentProcessColors());
        procmap.put("DocumentCustomColors:",  new DocumentCustomColors());
        procmap.put("CMYKCustomColor:",  new CMYKCustomColor());
        procmap.put("CMYKProcessColor:",  new CMYKProcessColor());
        
        this.buf = buf;
        this.start = 0;
        this.end = buf.length;
    }
    
    public boolean
    parse()
    {
        // Without the marker, nothing is parsed and the public fields are left as they were.
        if (!skipAfter(PS_ADOBE))
        {
            return false;
        }
        
        // Ends when nextCommentKeyword() runs out of buffer; each keyword search resumes wherever
        // the previous handler stopped.
        for (;;)
        {
            String key = nextCommentKeyword();
            if (key == null)
            {
                break;
            }
            
            Proc proc = (Proc)procmap.get(key);
            if (proc != null)
            {
                proc.process();
            }
        }
        int n;
        if ((n = customColorsList.size()) > 0)
        {
            customColors = (String[])customColorsList.toArray(new String[n]);
        }
        if ((n = definedProcessColorsList.size()) > 0)
        {
            definedProcessColors = (NamedCmykColor[])definedProcessColorsList.toArray(new NamedCmykColor[n]);
        }
        if ((n = definedCustomColorsList.size()) > 0)
        {
            definedCustomColors = (NamedCmykColor[])definedCustomColorsList.toArray(new NamedCmykColor[n]);
        }
        
        return true;
    }
    
    /**
     * Scans forward for the byte sequence tag and leaves start just past it; returns false if the
     * buffer ends first.
     */
    boolean
    skipAfter(byte[] tag)
    {
        int n = tag.length;
        int j = 0;
        while (start < end)
        {
            int c = getc();
            // For "%%!PS-Adobe", the first '%' matches tag[0] and the second fails against '!'.
            // start is then stepped back one to the second '%', and the match succeeds from there.
            if (c == tag[j])
            {
                if (j == n - 1)
                {
                    return true;
                }
                else
                {
                    j++;
                }
            }
            else
            {
                // the search goes on from the byte after the one that started this partial match
                start -= j;
                j = 0;
            }
        }
        return false;
    }
    
    /**
     * Returns the keyword of the next comment line, or null once the buffer is used up. A '%'
     * counts only when the byte before it is a line break; one or two '%' are accepted, and lines
     * starting "%%+" are passed over as continuations.
     */
    String
    nextCommentKeyword()
    {
        int     c = 0;
        
        for (;;)
        {
            while (start < end && ((c = getc()) != '%'))
            {
            }
            // start has already moved past the '%', so buf[start - 2] is the byte before it.
            if (start < end && (buf[start - 2] == '\r' || buf[start - 2] == '\n'))
            {
                // A second '%' is consumed if present; otherwise the byte is pushed back so it
                // starts the keyword.
                if (getc() != '%')
                {
                    ungetc();
                }
                if (peekc() != '+')
                {
                    break;
                }
            }
            else if (start >= end)
            {
                return null;
            }
        }
        
        // The keyword ends at a colon or whitespace, and that byte is consumed. The colon is kept,
        // so "%%DocumentCustomColors: (Spot A)" yields "DocumentCustomColors:", while a keyword
        // with no colon matches no procmap entry.
        StringBuffer sb = new StringBuffer();
        
        while (start < end &&
                (c = getc()) != ':' &&
                c != ' ' &&
                c != '\r' &&
                c != '\n' &&
                c != '\t')
        {
            sb.append((char)c);
        }
        if (c == ':')
        {
            sb.append((char)c);
        }
        return sb.toString();
    }
    
    /**
     * Handler for one comment keyword. It starts with the cursor just past the keyword and reads
     * to the end of that comment.
     */
    interface Proc
    {
        void
        process();
    }
    
    /**
     * ORs in the bit for each known ink name, so "Cyan Black" gives 0x08 | 0x01 = 0x09; other
     * names are skipped.
     */
    class DocumentProcessColors implements Proc
    {
        public void
        process()
        {
            for (;;)
            {
                ws();
                if (commentTerminated())
                {
                    break;
                }
                String text = text();
                Byte b = (Byte)processColorsMap.get(text);
                if (b != null)
                {
                    processColors |= b.byteValue();
                }
            }
        }
    }
    
    /**
     * Keeps every name as read, in order, duplicates included.
     */
    class DocumentCustomColors implements Proc
    {
        public void
        process()
        {
            for (;;)
            {
                ws();
                if (commentTerminated())
                {
                    break;
                }
                String text = text();
                customColorsList.add(text);
            }
        }
    }
    
    /**
     * Each entry is four numbers followed by a name, parsed by namedcmykcolor().
     */
    class CMYKProcessColor implements Proc
    {
        public void
        process()
        {
            for (;;)
            {
                ws();
                if (commentTerminated())
                {
                    break;
                }
                NamedCmykColor c = namedcmykcolor();
                if (c != null)
                {
                    definedProcessColorsList.add(c);
                }
            }
        }
    }
    
    /**
     * Same entry format as CMYKProcessColor, collected into the custom list.
     */
    class CMYKCustomColor implements Proc
    {
        public void
        process()
        {
            for (;;)
            {
                ws();
                if (commentTerminated())
                {
                    break;
                }
                NamedCmykColor c = namedcmykcolor();
                if (c != null)
                {
                    definedCustomColorsList.add(c);
                }
            }
        }
    }
    
    /**
     * Reads the leading digits of each value: "11.0" gives 11 and switches to ISO-8859-1, while
     * "12.0" keeps UTF-8. A value with no leading digit counts as 0 and also switches. Only
     * strings read after this comment are affected.
     */
    class AI8_CreatorVersion implements Proc
    {
        public void
        process()
        {
            for (;;)
            {
                ws();
                if (commentTerminated())
                {
                    break;
                }
                
                String text = text();
                
                char[] ca = text.toCharArray();
                
                int v = 0;
                
                for (int j = 0; j < ca.length; j++)
                {
                    char c = ca[j];
                    if (c < '0' || c > '9')
                    {
                        break;
                    }
                    v = v*10 + (c - '0');
                }
                
                if (v < 12)
                {
                    encoding = "ISO-8859-1";
                }
            }
        }
    }
    
    /**
     * Expects "c m y k name"; for example, "0 0.5 1 0 (Spot A)" gives c 0, m 0.5, y 1, k 0 and
     * name "Spot A". A field that is not numeric reads as 0.
     */
    NamedCmykColor
    namedcmykcolor()
    {
        float c    = (float)number();
        ws();
        float m    = (float)number();
        ws();
        float y    = (float)number();
        ws();
        float k    = (float)number();
        ws();
        String name = text();
        if (name != null)
        {
            return new NamedCmykColor(c, m, y, k, name);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Process or custom color definition, with components as read from the file.
     */
    public static class NamedCmykColor
    {
        public float c;
        public float m;
        public float y;
        public float k;
        public String name;
        
        public NamedCmykColor(float c, float m, float y, float k, String name)
        {
            this.c = c;
            this.m = m;
            this.y = y;
            this.k = k;
            this.name = name;
        }
        
        public StringBuffer
        toXsmileXml(StringBuffer sb, String type)
        {
            sb.append("\n<color");
            sb.append(" name='");
            Xml.appendXmlAttributeValue(sb, name, '\'');
            sb.append('\'');
            sb.append(" type='");
            sb.append(type);
            sb.append("' mode='cmyk' value='");
            // Scales each component by 255 and rounds half up, so 0.5 becomes (int)(127.5 + 0.5) =
            // 128.
            sb.append((int)(c * 255.f + 0.5));
            sb.append(',');
            sb.append((int)(m * 255.f + 0.5));
            sb.append(',');
            sb.append((int)(y * 255.f + 0.5));
            sb.append(',');
            sb.append((int)(k * 255.f + 0.5));
            sb.append("'>");
            Xml.appendXmlText(sb, name);
            sb.append("</color>");
            return sb;
        }
        
        
    }
    
    /**
     * Reads one string token: either a parenthesized string, which keeps balanced inner
     * parentheses, or a bare word ending at whitespace. The closing parenthesis or terminating
     * whitespace is consumed, and commentTerminated() relies on that. Returns an empty string at
     * the end of the buffer.
     */
    String
    text()
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        if (start < end)
        {
            int c = getc();
            // b marks a parenthesized string; depth counts open parentheses, so "(a(b)c)" gives
            // "a(b)c".
            boolean b = c == '(';
            int depth;
            if (b)
            {
                depth = 1;
            }
            else
            {
                depth = 0;
                os.write(c);
            }
            
            boolean terminated = false;
            
            while (!terminated && start < end)
            {
                c = getc();
                switch (c)
                {
                case '(':
                    if (b)
                    {
                        depth++;
                    }
                    break;
                case ')':
                    if (b)
                    {
                        depth--;
                        if (depth == 0)
                        {
                            terminated = true;
                        }
                    }
                    break;
                case ' ':
                case '\r':
                case '\n':
                case '\t':
                    // Whitespace ends only a bare word; inside parentheses it is kept.
                    if (!b)
                    {
                        terminated = true;
                    }
                    break;
                case '\\':
                {
                    int next;
                    // A backslash before a line break (CR, LF or CR LF) joins the lines and adds
                    // nothing to the value.
                    if ((next = peekc()) == '\r')
                    {
                        getc();
                        if ((next = peekc()) == '\n')
                        {
                            getc();
                        }
                        continue;
                    }
                    else if (next == '\n')
                    {
                        getc();
                        continue;
                    }
                    // Named escapes map to their control characters. Any other escaped byte that
                    // is not an octal digit, such as '(' or ')', is written as itself.
                    c = getc();
                    switch (c)
                    {
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'b':
                        c = 0x08;
                        break;
                    case 'f':
                        c = 0xC;
                        break;
                    case '\\':
                        break;
                    default:
                    {
                        int c1;
                        int c2;
                        
                        // Up to three octal digits form one byte; for example, "\101" gives 1*64 +
                        // 0*8 + 1 = 65.
                        if (c >= '0' && c <= '7')
                        {
                            c -= '0';
                            if ((c1 = peekc()) >= '0' && c1 <= '7')
                            {
                                getc();
                                c = (c << 3) + c1 - '0';
                                if ((c2 = peekc()) >= '0' && c2 <= '7')
                                {
                                    getc();
                                    c = (c << 3) + c2 - '0';
                                }
                            }
                        }
                        break;
                    }
                    }
                    
                    break;
                }
                default:
                }
                
                if (terminated)
                {
                    break;
                }
                
                // getc() returns sign-extended bytes, but write() keeps only the low 8 bits, so
                // bytes 0x80-0xFF are stored unchanged.
                os.write(c);
            }
        }
        try
        {
            // If encoding is not supported, the bytes are decoded with the platform default
            // charset instead.
            return os.toString(encoding);
        }
        catch (Exception e)
        {
        }
        return os.toString();
    }
    
    /**
     * Scan number of format:
     *      [+-]?[0-9]*(\.[0-9]*)?([eE][+-]?[0-9]+)?
     */
    double
    number()
    {
        // Skips no leading whitespace. Input starting with a byte that is not a sign, digit, '.',
        // 'e' or 'E' returns 0.0 with the cursor unchanged. The byte after a number is pushed
        // back.
        int     startc = getc();
        double  v      = 0.0;
        double  fpart  = 0.0;
        boolean neg    = false;
        int     exp    = 0;
        boolean negExp = false;
        
        int c = startc;
        if (c == '+' || c == '-')
        {
            if (c == '-')
            {
                neg = true;
            }
            c = getc();
        }
        if (c >= '0' && c <= '9')
        {
            v = c - '0';
            c = getc();
            while (c >= '0' && c <= '9')
            {
                v = v * 10.0 + c - '0';
                c = getc();
            }
        }
        if (c == '.')
        {
            double fdiv = 10.0;
            c = getc();
            while (c >= '0' && c <= '9')
            {
                // Each fractional digit is divided by a growing power of ten, so "1.25" adds 0.2
                // and then 0.05.
                fpart = fpart + (c - '0') / fdiv;
                fdiv *= 10.0;
                c = getc();
            }
        }
        if (c == 'e' || c == 'E')
        {
            c = getc();
            if (c == '+' || c == '-')
            {
                if (c == '-')
                {
                    negExp = true;
                }
                c = getc();
            }
            if (c >= '0' && c <= '9')
            {
                exp = c - '0';
                c = getc();
                while (c >= '0' && c <= '9')
                {
                    exp = exp * 10 + c - '0';
                    c = getc();
                }
                ungetc();
            }
            else
            {
                ungetc();
            }
        }
        else
        {
            ungetc();
        }
        // The sign is applied last: "-1.5e2" gives (1 + 0.5) * 100 = 150, then -150.
        v += fpart;
        if (negExp)
        {
            exp = -exp;
        }
        if (exp != 0)
        {
            v *= Math.pow(10.0, exp);
        }
        if (neg)
        {
            v = -v;
        }
        
        return v;
    }
    
    /**
     * Once ws() has stopped on the next value, the comment has ended if the last byte consumed is
     * a line break (ws() crossed a line that was not a "%%+" continuation) or if the buffer is
     * used up.
     */
    boolean
    commentTerminated()
    {
        return start >= end ||
               buf[start - 1] == '\r' ||
               buf[start - 1] == '\n';
    }
    
    /**
     * Skips whitespace, including "%%+" comment continuation lines.
     */
    void
    ws()
    {
        while (start < end)
        {
            int c, c1;
            if ((c = getc()) != ' ' &&
                c != '\r' &&
                c != '\n' &&
                c != '\t')
            {
                // A '%' counts only at line start, checked through buf[start - 2] since start is
                // past it. "%%+" is consumed and skipping continues; anything else is pushed back
                // so the cursor rests on the '%' and the line break before it stays the last
                // consumed byte.
                if (c == '%' &&
                    (buf[start - 2] == '\r' ||
                    buf[start - 2] == '\n'))
                {
                    if ((c = getc()) == '%')
                    {
                        c1 = getc();
                        if (c1 == '+')
                        {
                            continue;
                        }
                        else
                        {
                            ungetc();
                            ungetc();
                            ungetc();
                            break;
                        }
                    }
                    else
                    {
                        ungetc();
                        ungetc();
                        break;
                    }
                }
                else
                {
                    // A non-space byte is pushed back so the next reader sees it.
                    ungetc();
                }
                break;
            }
        }
    }
    
    /**
     * Looks at the next byte without moving. Returns 0 at the end, which matches none of the bytes
     * its callers test for.
     */
    int peekc()
    {
                    if (start < end)
                    {
                    return buf[start];
                    }
                    else
                    {
                    return 0;
                    }
    }
    
    /**
     * Returns the next byte sign-extended. At the end it returns 0 but still advances start, so a
     * following ungetc() brings the cursor back to end.
     */
    int
    getc()
    {
        if (start < end)
        {
            return buf[start++];
        }
        start++;
        return 0;
    }
    
    /**
     * Steps the cursor back one byte, never below 0.
     */
    void
    ungetc()
    {
        if (start > 0)
        {
            start--;
        }
    }
}
