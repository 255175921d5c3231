/*
 * Parses an ICC color profile held in a byte array and extracts its text description. open() must
 * run first: it reads header fields from the start of the data, rejects data whose magic field is
 * not 'acsp', and then reads the tag table that follows the 128-byte header. getDescription()
 * finds the first tag with the 'desc' signature, seeks to it through getTagBase(), and decodes
 * either a 'desc' or an 'mluc' tag type. Every step moves the one shared seekableBuffer cursor, so
 * each read depends on where the previous step left it.
 */
package com.evmefen.color;

import com.evmefen.io.MemorySeekableInputStream;
import com.evmefen.io.SeekableInputStreamBuffer;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * ICC Profile
 *
 */
public class IccProfile
{
    private static final byte LL_ERROR = 1;
    private static final byte LL_DEBUG = 2;
    private static final byte LL_TRACE = 3;
    
    /**
     * Sets the active log level. With LL_ERROR only error logging runs, and because the derived
     * flags are compile-time constants, the debug and trace blocks do nothing until this is
     * raised.
     */
    private static final byte LL = LL_ERROR;
    
    private static final boolean LOG       = true;
    private static final boolean LOG_ERROR = LOG && LL >= LL_ERROR;
    private static final boolean LOG_DEBUG = LOG && LL >= LL_DEBUG;
    private static final boolean LOG_TRACE = LOG && LL >= LL_TRACE;
    
    static final Logger log = Logger.getLogger("iccprof");
                                                    
    /**
     * Single read cursor over the profile bytes, shared by open(), getDescription() and
     * getTagBase(); every read advances it.
     */
    SeekableInputStreamBuffer seekableBuffer;
    byte[] buf;
    
    Header header;
    /**
     * Tag table entries in file order. This stays null until open() has read the table, and
     * getDescription() then returns null.
     */
    Tag[] tags;
    
    static class XYZ
    {
        int X;
        int Y;
        int Z;
    }
    
    /**
     * One tag table entry: its signature, the byte offset of its data from the start of the
     * profile, and its size.
     */
    static class Tag
    {
        int sig;
        int offset;
        int size;
    }
    
    /**
     * The first eight bytes found at a tag's offset: the type signature and a reserved word.
     */
    static class TagBase
    {
        int sig;
        int reserved;
    }
    
    /**
     * open() assigns size through pcs, magic and platform; the other fields keep their default
     * values.
     */
    static class Header
    {
        int size;
        int cmmId;
        int version;
        int deviceClass;
        int colorSpace;
        int pcs;
        Date date;
        int magic;
        int platform;
        int flags;
        int manufacturer;
        int model;
        long attributes;
        int renderingIntent;
        XYZ illuminant;
        int creator;
    }
    
    public IccProfile(byte[] buf)
    {
        this.seekableBuffer = new SeekableInputStreamBuffer(new MemorySeekableInputStream(buf));
    }
    
    public void
    open() throws IccProfileException, IOException
    {
        if (LOG_DEBUG)
        {
            log.debug("IccColorProfile.open()");
        }
        
        // Must come before the header reads, which all go through bele.
        seekableBuffer.setBele(true);
        
        header = new Header();
        header.size = seekableBuffer.bele.getint4();
        header.cmmId = seekableBuffer.bele.getint4();
        header.version = seekableBuffer.bele.getint4();
        header.deviceClass = seekableBuffer.bele.getint4();
        header.colorSpace = seekableBuffer.bele.getint4();
        header.pcs = seekableBuffer.bele.getint4();
        
        // Six 2-byte date fields are read only to move the cursor past them; header.date is not
        // set.
        seekableBuffer.bele.getint2u(); // Y
        seekableBuffer.bele.getint2u(); // M
        seekableBuffer.bele.getint2u(); // D
        seekableBuffer.bele.getint2u(); // h
        seekableBuffer.bele.getint2u(); // m
        seekableBuffer.bele.getint2u(); // s
        
        header.magic = seekableBuffer.bele.getint4();
        if (header.magic != 0x61637370) // 'acsp'
        {
            // The reported position is getPosition() minus 4, which is the offset where the
            // rejected magic field starts.
            throw new IccProfileException(seekableBuffer.getPosition()-4, "invalid magic number");
        }
        
        header.platform = seekableBuffer.bele.getint4();
        
        // After size through pcs (24 bytes), the date (12), magic (4) and platform (4), the cursor
        // is at 44, so this skips 84 bytes and lands on the tag count at offset 128.
        seekableBuffer.skip(128 - (int)seekableBuffer.getPosition());
 
        int numTags = seekableBuffer.bele.getint4();
        if (LOG_DEBUG)
        {
            log.debug("numTags:"+numTags);
        }
        tags = new Tag[numTags];
        // Each entry takes 12 bytes, read in the order signature, offset, size.
        for (int j = 0; j < numTags; j++)
        {
            Tag tag = tags[j] = new Tag();
            tag.sig = seekableBuffer.bele.getint4();
            tag.offset = seekableBuffer.bele.getint4();
            tag.size = seekableBuffer.bele.getint4();
            
            if (LOG_TRACE)
            {
                log.debug("tag["+j+"]: sig:"+Integer.toHexString(tag.sig)+" offset:"+tag.offset+" size:"+tag.size);
            }
        }
    }
    
    /**
     * Get profile description.
     */
    public String
    getDescription() throws IccProfileException, IOException
    {
        if (LOG_DEBUG)
        {
            log.debug("IccProfile.getDescription()");
        }
        // Without a prior open(), tags is null and null is returned; otherwise only the first tag
        // with the 'desc' signature is used.
        if (tags != null)
        {
            Tag t = null;
            for (int j = 0; j < tags.length; j++)
            {
                Tag tag = tags[j];
                if (tag.sig == 0x64657363)
                {
                    t = tag;
                    break;
                }
            }
            
            if (t != null)
            {
                String description = null;
                // getTagBase() leaves the cursor just past the 8-byte type header, so the reads
                // below start at the type's own data.
                TagBase tb = getTagBase(t.offset);
                // Type signatures other than these two leave description null, and that null is
                // returned.
                switch (tb.sig)
                {
                case 0x64657363: // 'desc'
                {
                    // The count includes one trailing byte that is not read, so only count - 1
                    // bytes are taken.
                    int count = seekableBuffer.bele.getint4();
                    byte[] b = new byte[count - 1];
                    seekableBuffer.read(b, 0, count - 1);
                    try
                    {
                        // For the 'APPL' platform, bytes 0-127 map straight to chars and bytes
                        // 128-255 are looked up in mrToUnicode at index c - 128. Other platforms
                        // decode as ISO-8859-1.
                        if (header.platform == 0x4150504c) // 'APPL'
                        {
                            // Special-case Mac problem:
                            char[] ca = new char[count - 1];
                            for (int j = 0; j < count - 1; j++)
                            {
                                // Masking with 0xff turns the signed byte into the range 0-255
                                // before the range test.
                                int c = b[j] & 0xff;
                                if (c <= 127)
                                {
                                    ca[j] = (char)c;
                                }
                                else
                                {
                                    ca[j] = mrToUnicode[c - 128];
                                }
                            }
                            description = new String(ca);
                        }
                        else
                        {
                            description = new String(b, "ISO-8859-1");
                        }
                    }
                    catch (Exception ex)
                    {
                        // A decoding failure is only logged, leaving description null.
                        if (LOG_ERROR)
                        {
                            log.error("get descrition('desc'): "+ex);
                        }
                    }
                    break;
                }
                
                case 0x6d6c7563: // 'mluc'
                {
                    int startoff = (int)seekableBuffer.getPosition() - 8; // tag start, before its sig and reserved bytes
                    int count = seekableBuffer.bele.getint4();
                    seekableBuffer.bele.getint4(); // recordsize
                    // Each record is 12 bytes: language, country, length in bytes, and an offset
                    // counted from the tag start.
                    search: for (int j = 0; j < count; j++)
                    {
                        int langcode = seekableBuffer.bele.getint2u();
                        seekableBuffer.bele.getint2u(); // country_code
                        int namelen = seekableBuffer.bele.getint4();
                        int offset = seekableBuffer.bele.getint4();
                        
                        // Clearing bit 0x20 in both bytes folds lower-case ASCII letters to upper
                        // case, so 'en' and 'EN' both match. Only the first matching record is
                        // used; if none matches, description stays null.
                        if ((langcode & 0xdfdf) == 0x454e) // 'EN' or 'en'
                        {
                            int curroff = (int)seekableBuffer.getPosition();
                            // Moves to startoff + offset. For example, a tag at 1000 whose first
                            // record has offset 28 is read at 1028; the cursor is already at 1028
                            // after that record, so this skips 0 bytes.
                            seekableBuffer.skip(offset - curroff + startoff);
                            byte[] b = new byte[namelen];
                            seekableBuffer.read(b, 0, namelen);
                            try
                            {
                                // The record text is decoded as UTF-16BE, with namelen as its
                                // length in bytes.
                                description = new String(b, "UTF-16BE");
                            }
                            catch (Exception ex)
                            {
                                if (LOG_ERROR)
                                {
                                    log.error("get descrition('mluc'): "+ex);
                                }
                            }
                            break search;
                        }
                    }
                    break;
                }
                } // switch
                
                if (LOG_DEBUG)
                {
                    log.debug("description:"+description);
                }
                return description;
            }
            else
            {
                if (LOG_DEBUG)
                {
                    log.debug("no description found");
                }
            }
        }
        return null;
    }
    
    /**
     * Sets the cursor to a tag's offset, reads its type signature and skips the reserved word,
     * leaving the cursor on the type's data.
     */
    protected TagBase
    getTagBase(int profileOffset) throws IccProfileException, IOException
    {
        seekableBuffer.setPosition(profileOffset);
        if (LOG_DEBUG)
        {
            log.debug("getTagBase: "+profileOffset);
        }
        TagBase tb = new TagBase();
        tb.sig = seekableBuffer.bele.getint4();
        seekableBuffer.skip(4); // reserved bytes
        return tb;
    }
    
    /**
     * Chars for bytes 0x80-0xFF in 'APPL' platform descriptions, indexed by byte value minus 128.
     */
    static final char[] mrToUnicode =
    {
        '\u00c4', '\u00c5', '\u00c7', '\u00c9', '\u00d1', '\u00d6', '\u00dc', '\u00e1', // 80-87
        '\u00e0', '\u00e2', '\u00e4', '\u00e3', '\u00e5', '\u00e7', '\u00e9', '\u00e8', // 88-8f
        '\u00ea', '\u00eb', '\u00ed', '\u00ec', '\u00ee', '\u00ef', '\u00f1', '\u00f3', // 90-97
        '\u00f2', '\u00f4', '\u00f6', '\u00f5', '\u00fa', '\u00f9', '\u00fb', '\u00fc', // 98-9f
        '\u2020', '\u00b0', '\u00a2', '\u00a3', '\u00a7', '\u2022', '\u00b6', '\u00df', // a0-a7
        '\u00ae', '\u00a9', '\u2122', '\u00b4', '\u00a8', '\u2260', '\u00c6', '\u00d8', // a8-af
        '\u221e', '\u00b1', '\u2264', '\u2265', '\u00a5', '\u00b5', '\u2202', '\u2211', // b0-b7
        '\u220f', '\u03c0', '\u222b', '\u00aa', '\u00ba', '\u03a9', '\u00e6', '\u00f8', // b8-bf
        '\u00bf', '\u00a1', '\u00ac', '\u221a', '\u0192', '\u2248', '\u2206', '\u00ab', // c0-c7
        '\u00bb', '\u2026', '\u00a0', '\u00c0', '\u00c3', '\u00d5', '\u0152', '\u0153', // c8-cf
        '\u2013', '\u2014', '\u201c', '\u201d', '\u2018', '\u2019', '\u00f7', '\u25ca', // d0-d7
        '\u00ff', '\u0178', '\u2044', '\u20ac', '\u2039', '\u203a', '\ufb01', '\ufb02', // d8-df
        '\u2021', '\u00b7', '\u201a', '\u201e', '\u2030', '\u00c2', '\u00ca', '\u00c1', // e0-e7
        '\u00cb', '\u00c8', '\u00cd', '\u00ce', '\u00cf', '\u00cc', '\u00d3', '\u00d4', // e8-ef
        '\uf8ff', '\u00d2', '\u00da', '\u00db', '\u00d9', '\u0131', '\u02c6', '\u02dc', // f0-f7
        '\u00af', '\u02d8', '\u02d9', '\u02da', '\u00b8', '\u02dd', '\u02db', '\u02c7'  // f8-ff
    };
    
}
