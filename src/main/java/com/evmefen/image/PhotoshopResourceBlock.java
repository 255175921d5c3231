package com.evmefen.image;

import com.evmefen.io.MemorySeekableInputStream;
import com.evmefen.io.SeekableInputStreamBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** "Photoshop Resource Block" class
 */
public class PhotoshopResourceBlock
{
    private static final byte LL_ERROR = 0x01;
    private static final byte LL_DEBUG = 0x02;
    private static final byte LL_TRACE = 0x03;
    private static final byte LL = LL_ERROR;
    private static final boolean LOG = true;
    private static final boolean LOG_ERROR = LOG && LL >= LL_ERROR;
    private static final boolean LOG_DEBUG = LOG && LL >= LL_DEBUG;
    private static final boolean LOG_TRACE = LOG && LL >= LL_TRACE;
    static final Logger log = Logger.getLogger("psres");

    /**
     * _8BIM and _8BIMa hold the same four signature bytes, as a big-endian int and as an array.
     */
    static final int _8BIM  = 0x3842494d;
    static final byte[] _8BIMa = new byte[] {(byte) 0x38, (byte) 0x42, (byte) 0x49, (byte) 0x4d};

    // buffer
    byte[] buf;
    // offset
    int start;
    // length of resource block
    int size;

    SeekableInputStreamBuffer sisb;

    /** map of photoshop resources */
    private Map map;

    public PhotoshopResourceBlock(byte[] buf)
    {
        init(buf, 0, buf != null? buf.length : 0);
    }

    PhotoshopResourceBlock(byte[] buf, int start, int size)
    {
        init(buf, start, size);
    }

    // construct resource block from fragments
    public PhotoshopResourceBlock(List<PsResourceFragment> psResourceFragments)
    {
        // A null or empty list leaves buf null, so loadMap does nothing and the other methods find
        // no stream. A single fragment is used without copying.
        if (psResourceFragments != null && psResourceFragments.size() == 1) {
            PsResourceFragment f = psResourceFragments.get(0);
            init(f.buf, 0, f.buf.length);
        } else if (psResourceFragments != null && psResourceFragments.size() > 1) {
            // concatenate the fragments into a single buffer
            int tot = 0;
            for (PsResourceFragment f : psResourceFragments) {
                tot += f.buf.length;
            }
            byte[] buf = new byte[tot];
            tot = 0;
            for (PsResourceFragment f : psResourceFragments) {
                System.arraycopy(f.buf, 0, buf, tot, f.buf.length);
                tot += f.buf.length;
            }
            init(buf, 0, buf.length);
        }
    }

    private void init(byte[] buf, int start, int size)
    {
        this.buf = buf;
        this.start = start;
        this.size = size;
        if (buf != null) sisb = new SeekableInputStreamBuffer(new MemorySeekableInputStream(buf, start, size));
    }

    /**
     * Inverse of the fragment constructor: copies buf back into the fragments in list order. The
     * fragment lengths must not add up to more than buf.length.
     */
    public void toFragments(List<PsResourceFragment> psResourceFragments)
    {
        int tot = 0;
        for (PsResourceFragment f : psResourceFragments) {
            System.arraycopy(buf, tot, f.buf, 0, f.buf.length);
            tot += f.buf.length;
        }
    }

    /** convert back map of photoshop resources into an array of bytes and return it */
    public byte[] toByteArray()
    {
        // Entries come out in HashMap order, so the original resource order is not kept.
        if (map != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream(64*1000);
            try {
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    PhotoshopResource r = (PhotoshopResource) e.getValue();
                    int n = r.id;

                    // 8BIM
                    os.write(_8BIMa);

                    // ID
                    os.write(n >> 8);
                    os.write(n & 0xff);

                    // name
                    String name = r.getName();
                    if (name != null && (n = name.length()) != 0) {
                        // A name is cut to 255 characters because its length is stored in one
                        // byte.
                        if (n > 255) n = 255;
                        os.write(n);
                        byte b[] = name.getBytes("ISO-8859-1");
                        os.write(b, 0, n);
                        // The length byte plus the name must be even: "ab" takes 3 bytes plus a
                        // pad, "abc" takes 4. An absent name is written as two zero bytes.
                        if ((n & 0x01) == 0) os.write(0x00); // pad to even
                    } else {
                        os.write(0);
                        os.write(0); // pad to even
                    }

                    // data len
                    byte b[] = r.getData();
                    if (b != null) n = b.length;
                    else n = 0;
                    // The data length is written as 4 bytes big-endian; odd data is padded to
                    // even.
                    os.write((n>>24) & 0xff);
                    os.write((n>>16) & 0xff);
                    os.write((n>>8) & 0xff);
                    os.write(n & 0xff);

                    // data
                    if (n > 0) {
                        os.write(b);
                        if ((n & 0x01) != 0) os.write(0x00); // pad to even
                    }
                }

            } catch (IOException ex) {
                // Returns null if writing fails, the same as when the map was never loaded.
                return null;
            }
            return os.toByteArray();
        }

        return null;
    }

    /** speed up re-synchronization if inconsistencies found */
    private int resync(int restlen) throws Exception
    {
        while (restlen >= 4) {
            if (sisb.match(_8BIMa)) return restlen;
            sisb.skip(1);
            restlen--;
        }

        return restlen;
    }

    /** load the map of photoshop resources */
    public void loadMap()
    {
        // Parses only once; later calls keep the existing map, including changes made through
        // setResource. A repeated ID replaces the earlier entry.
        if (map == null && buf != null) {
            map = new HashMap();
            int restlen = size;
            try {
                while (restlen > 4) {
                    int sig = sisb.getint4(); // 8BIM, 4 bytes
                    if (sig != _8BIM) {
                        log.error("expected 8BIM, not found");
                        // speed up re-synchronization if inconsistencies found
                        sisb.pos -= 3;
                        restlen = resync(restlen-1);
                        // 12 bytes is the smallest resource: signature 4, ID 2, empty name plus
                        // pad 2, length 4.
                        if (restlen  < 12) {
                            log.error("cannot resync");
                            break;
                        }
                    }
                    restlen -= 4;

                    int id = sisb.getint2u(); // ID, 2 bytes
                    restlen -= 2;

                    // Pascal-style resource string name (if null--> the name is absent, but a pad is needed anyway)
                    int namelen = sisb.getint1u(); // resource string length, 1 byte
                    // Pad is 1 when namelen is even, so that length byte plus name is even:
                    // namelen 0 skips 1 byte, namelen 3 skips 3.
                    int namepad = ~namelen & 0x01; // add pad byte if resource is odd-aligned
                    int curpos = (int) sisb.getPosition();
                    sisb.skip(namelen + namepad); // pad byte if needed
                    restlen -= namelen + namepad + 1;
                    String name = null;
                    if (namelen > 0) {
                        name = new String(buf, curpos, namelen, "ISO-8859-1");
                    }

                    int datalen = sisb.getint4(); // 4 bytes
                    // At this point restlen still counts the 4-byte length field, so the data must
                    // fit in what follows it.
                    if (datalen < 0 || datalen > restlen - 4) {
                        log.error("resource data length out of range: " + datalen);
                        break;
                    }
                    int pad = datalen & 0x01; // pad if datalen is odd
                    restlen -= datalen + 4 + pad;

                    curpos = (int) sisb.getPosition();
                    if (datalen > 0) sisb.skip(datalen);
                    byte resbuf[] = new byte[datalen];
                    System.arraycopy(buf, curpos, resbuf, 0, datalen);
                    if (pad > 0) sisb.skip(pad);
                    map.put(new Integer(id), new PhotoshopResource(id, name, resbuf));
                }

            } catch (Exception ex) {
                log.error("", ex);
            }
        }
    }

    /** return the specified resource if present in the map or null if not present*/
    public PhotoshopResource getResource(Integer id)
    {
        if (map != null) return (PhotoshopResource) map.get(id);
        return null;
    }

    /** add/replace the specified resource */
    public void setResource(Integer id, String name, byte[] data)
    {
        if (map == null) map = new HashMap();
        if (id != null) {
            PhotoshopResource psr = (PhotoshopResource) map.get(id);
            if (psr != null) {
                psr.setName(name);
                psr.setData(data);
            } else {
                psr = new PhotoshopResource(id, name, data);
                map.put(id, psr);
            }
        }
    }

    /** remove the specified resource; return the resource (if found) or null */
    public PhotoshopResource removeResource(Integer id)
    {
        if (map != null) {
            PhotoshopResource psr = (PhotoshopResource) map.get(id);
            if (psr != null) map.remove(id);
            return psr;
        }
        return null;
    }

    /** Compute IPTC Caption Digest */
    public static byte[] computeCaptionDigest(byte[] b)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /** get image data and metadata from the Photoshop resource block */
    void updateImageMetadata(ImageMetadata meta)
    {
        // Scanning starts at the current position of sisb and advances it; a second scan on the
        // same instance starts where the first one stopped.
        int restlen = size;
        int id = 0;
        try {
            byte iptcData[] = null;
            byte storedDigest[] = null;
            byte caption[] = null;

            while (restlen > 4) {
                int sig = sisb.getint4(); // 8BIM, 4 bytes
                if (sig != _8BIM) {
                    log.error("expected 8BIM, not found");
                    // speed up re-synchronization if inconsistencies found
                    sisb.pos -= 3;
                    restlen = resync(restlen-1);
                    if (restlen  < 12) {
                        log.error("cannot resync");
                        return;
                    }
                }
                restlen -= 4;

                id = sisb.getint2u(); // ID, 2 bytes
                restlen -= 2;

                // Pascal-style resource string name (if null--> the name is absent, but a pad is needed anyway)
                int resnamelen = sisb.getint1u(); // resource string length, 1 byte
                // Same skip as ~namelen & 1 plus namelen: 0 becomes 1, 4 becomes 5, 3 stays 3.
                resnamelen |= 0x01; // add pad byte (if absent) if resource is odd-aligned
                sisb.skip(resnamelen);

                restlen -= resnamelen + 1;

                int datalen = sisb.getint4(); // 4 bytes
                if (datalen < 0 || datalen > restlen - 4) {
                    log.error("resource data length out of range: " + datalen);
                    break;
                }
                int pad = datalen & 0x01; // pad if datalen is odd

                restlen -= datalen + 4 + pad;

                byte data[];
                switch (id) {
                    case 1008: // caption
                        data = new byte[datalen];
                        sisb.read(data, 0, datalen);
                        caption = data;
                        // Setting datalen to 0 after a full read leaves only the pad to skip
                        // below; 1005 and 1034 subtract just the bytes they read.
                        datalen = 0;
                        break;
                    case 1028: // IPTC-NAA record
                        data = new byte[datalen];
                        sisb.read(data, 0, datalen);
                        iptcData = data;
                        // The first IPTC record is kept in meta, while iptcData, used for the
                        // digest check, holds the last one.
                        if (meta.getIptcBuffer() == null) meta.setIptcBuffer(data); // preserve first record (default)
                        datalen = 0;
                        break;
                    case 1060: // XMP metadata
                        data = new byte[datalen];
                        sisb.read(data, 0, datalen);
                        meta.setXmpBuf(data);
                        datalen = 0;
                        break;
                    case 1058: // EXIF data
                        data = new byte[datalen];
                        // exifPos is taken before the read, so it points at the first EXIF byte in
                        // the stream.
                        meta.exifPos = sisb.getPosition(); // relative to the seekable input stream
                        sisb.read(data, 0, datalen);
                        meta.setExifBuf(data);
                        meta.exifInPsBlock = true;
                        datalen = 0;
                        break;
                    case 1005: // resolution info
                        // 16.16 fixed point: 0x00480000 gives 72.0. Rounding turns 72.126 into
                        // 72.13.
                        int n = sisb.getint4();
                        // 16.16 fixed point value
                        double xres = (n >> 16) + (n & 0x0000ffff)/65536.0;
                        // round to 2 decimal digits
                        xres = ((int)(xres * 100 + 0.5)) / 100.0;
                        // Skips the 4 bytes between the horizontal and vertical values; datalen
                        // then drops by the 12 bytes consumed.
                        sisb.skip(4);
                        n = sisb.getint4();
                        // 16.16 fixed point value
                        double yres = (n >> 16) + (n & 0x0000ffff)/65536.0;
                        // round to 2 decimal digits
                        yres = ((int)(yres * 100 + 0.5)) / 100.0;
                        datalen -= 12;

                        if (meta.xres != 0.0  && meta.xres != xres) {
                            double av;
                            if ((av = meta.xres - xres) > 1 || av < -1) {
                                log.warn("curr density: " + meta.xres + " different from resolution info: " + xres + " using resolution info values");
                            }
                        }
                        // keep the higher resolution values
                        if (meta.xres < xres || meta.yres < yres) {
                            meta.xres = xres;
                            meta.yres = yres;
                        }
                        break;
                    case 1061: // IPTC-NAA digest
                        data = new byte[datalen];
                        sisb.read(data, 0, datalen);
                        storedDigest = data;
                        datalen = 0;
                        break;
                    case 1034: // copyright flag
                        int cf = sisb.nextByte();
                        // Stores the flag byte as a digit character: 0 gives '0', 1 gives '1'.
                        meta.copyrightFlag = (char) (cf + '0');
                        datalen -= 1;
                        break;
                    case 1035: // URL
                        data = new byte[datalen];
                        sisb.read(data, 0, datalen);
                        meta.url = new String(data, 0, data.length, "ISO-8859-1");
                        datalen = 0;
                        break;
                    case 2999: // clipping path name
                        // Pascal-style string
                        data = new byte[datalen];
                        sisb.read(data, 0, datalen);
                        // The first data byte is the string length; the text follows it.
                        int strlen = data[0] & 0xff;
                        meta.clippingPathName = new String(data, 1, strlen, "ISO-8859-1");
                        datalen = 0;
                        break;
                    case 1039: // ICC profile
                        meta.iccProfile = new byte[datalen];
                        sisb.read(meta.iccProfile, 0, datalen);
                        datalen = 0;
                        break;
                    default:
                        break;
                }

                if (datalen + pad > 0) sisb.skip(datalen + pad);
            }

            // When both IPTC and XMP are present, a missing digest or one that differs from the
            // MD5 of the IPTC record gives IPTC precedence.
            if (iptcData != null && meta.xmpXml != null) {
                // exists IptcData and XmpXml: in some particular circumstances (digest mismatch) use IptcData instead of XmpXml
                if (storedDigest != null) {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(iptcData);
                    byte digest[] = md.digest();
                    if (! Arrays.equals(storedDigest, digest)) {
                        log.info("digest mismatch: IPTC/NAA record takes precedence over XMP record");
                        meta.setIptcTakesPrecedence(true);
                    }
                } else {
                    log.info("digest not found: IPTC/NAA record takes precedence over XMP record");
                    meta.setIptcTakesPrecedence(true);
                }
            }

        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    // get resolution info data position
    long getResolutionInfoPos()
    {
        int restlen = size;
        try {
            while (restlen > 4) {
                int sig = sisb.getint4(); // 8BIM, 4 bytes
                restlen -= 4;
                if (sig != _8BIM) {
                    log.error("expected 8BIM, not found");
                    break;
                }
                int id = sisb.getint2u(); // ID, 2 bytes
                restlen -= 2;
                // Pascal-style resource string name (if null--> the name is absent, but a pad is needed anyway)
                int resnamelen = sisb.getint1u(); // resource string length, 1 byte
                resnamelen |= 0x01; // add pad byte (if absent) if resource is odd-aligned
                sisb.skip(resnamelen);
                restlen -= resnamelen + 1;
                int datalen = sisb.getint4(); // 4 bytes
                int pad = datalen & 0x01; // pad if datalen is odd
                restlen -= datalen + 4 + pad;
                if (id == 1005) return sisb.getPosition();
                if (datalen + pad > 0) sisb.skip(datalen + pad);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return 0;
    }

    private static void setint4(int value, byte[] buf, int pos)
    {
        buf[pos + 0] = (byte) (value >> 24);
        buf[pos + 1] = (byte) (value >> 16);
        buf[pos + 2] = (byte) (value >> 8);
        buf[pos + 3] = (byte) value;
    }

    /** set the resolution values -- CAUTION: do not use if photoshop resource block is mapped */
    public void setResolution(int res)
    {
        int restlen = size;
        try {
            while (restlen > 4) {
                int sig = sisb.getint4(); // 8BIM, 4 bytes
                restlen -= 4;
                if (sig != _8BIM) {
                    log.error("expected 8BIM, not found");
                    break;
                }
                int id = sisb.getint2u(); // ID, 2 bytes
                restlen -= 2;
                // Pascal-style resource string name (if null--> the name is absent, but a pad is needed anyway)
                int resnamelen = sisb.getint1u(); // resource string length, 1 byte
                resnamelen |= 0x01; // add pad byte (if absent) if resource is odd-aligned
                sisb.skip(resnamelen);
                restlen -= resnamelen + 1;
                int datalen = sisb.getint4(); // 4 bytes
                int pad = datalen & 0x01; // pad if datalen is odd
                restlen -= datalen + 4 + pad;
                if (id == 1005) {
                    int pos = (int) sisb.getPosition();
                    // 16.16 fixed point value
                    int r = res << 16;
                    setint4(r, buf, pos); // image resolution
                    setint4(r, buf, pos + 4 + 4); // display resolution
                }
                if (datalen + pad > 0) sisb.skip(datalen + pad);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }
}
