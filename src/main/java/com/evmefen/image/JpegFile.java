/*
 * Reads a JPEG stream segment by segment up to the start of scan, collecting size, color type, ICC
 * profile, Exif, XMP, Photoshop resource fragments and comment-embedded IPTC data into an
 * ImageMetadata. create checks the start-of-image marker and leaves the shared buffer just past
 * it. getMetadata then repeatedly calls nextSegment, which sets currMarker and currSegDataLen, and
 * hands each segment to a process method that reads or skips its payload so the next marker search
 * starts beyond it. Resolutions from JFIF, Exif and Photoshop data are reconciled at the end, and
 * metadata replacement is delegated to JpegMetadataReplacer on the same input buffer.
 */
package com.evmefen.image;

import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

import java.io.IOException;

import org.apache.log4j.Logger;

public class JpegFile implements ImageFileHandler {
    /**
     * Signatures that open Photoshop APP13 and XMP APP1 payloads; JpegMetadataReplacer also uses
     * them to recognise and write those segments.
     */
    static final byte[] SIG_PS3       = "Photoshop 3.0".getBytes();
    static final byte[] SIG_XMP       = "http://ns.adobe.com/xap/1.0/".getBytes();
    @SuppressWarnings("unused")
    private static final byte LL_ERROR = 1;
    @SuppressWarnings("unused")
    private static final byte LL_DEBUG = 2;
    @SuppressWarnings("unused")
    private static final byte LL_TRACE = 3;
    @SuppressWarnings("unused")
    private static final byte LL       = LL_ERROR;
    @SuppressWarnings("unused")
    private static final boolean LOG       = true;
    @SuppressWarnings("unused")
    private static final boolean LOG_ERROR = LOG && LL >= LL_ERROR;
    @SuppressWarnings("unused")
    private static final boolean LOG_DEBUG = LOG && LL >= LL_DEBUG;
    @SuppressWarnings("unused")
    private static final boolean LOG_TRACE = LOG && LL >= LL_TRACE;
    static final Logger log = Logger.getLogger("jpeg");

    SeekableInputStreamBuffer sisb;

    /**
     * Marker code and payload length, excluding the two length bytes, of the segment last found by
     * nextSegment; the length is zero for standalone markers.
     */
    int       currMarker;
    int       currSegDataLen;

    /**
     * Dots-per-inch values taken from the JFIF APP0 and Exif APP1 segments, weighed against the
     * Photoshop values in getMetadata.
     */
    double jfifXres, jfifYres, exifXres, exifYres;
    private boolean jfifFound;

    private JpegFile(SeekableInputStreamBuffer sisb) {
        this.sisb = sisb;
    }

    /**
     * Returns null when the first two buffered bytes are not FF D8 or when any exception occurs
     * (logged); on success the buffer position is just after that marker.
     */
    public static JpegFile create(SeekableInputStreamBuffer sisb) {
        try {
            sisb.fillSome(10);
            if(sisb.buf[sisb.pos + 0] != (byte) 0xFF || sisb.buf[sisb.pos + 1] != (byte) 0xD8)
                return null;
            sisb.skip(2);
            return new JpegFile(sisb);
        } catch(Exception ex) {
            log.error(ex);
            return null;
        }
    }

    @Override
    public void reset() throws IOException {
        sisb.reset();
    }

    /**
     * Scans forward to an 0xFF, logging every other nonzero byte skipped, then passes over fill
     * 0xFF and 0x00 bytes; for example FF 00 FF D9 yields 0xD9.
     */
    int nextMarker() throws ImageFileException, IOException {
        int b;
        do {
            b = sisb.nextByte() & 0xFF;
            if(b != 0xFF && b != 0) {
                log.error("@=== expected 0xFF, found: " + Integer.toHexString(b) + " at: " + Long.toString(sisb.getPosition() - 1, 16));
            }

        } while(b != 0xFF);
        do {
            b = sisb.nextByte() & 0xFF;
        } while(b == 0 || b == 0xFF);
        return b;
    }

    void nextSegment() throws ImageFileException, IOException {
        currMarker = nextMarker();
        // Restart markers, SOI, EOI and TEM carry no length field.
        if((currMarker >= 0xD0 && currMarker <= 0xD7) || currMarker == 0xD8 || currMarker == 0xD9 || currMarker == 0x01) {
            currSegDataLen = 0;
            return;
        }
        // The stored length counts its own two bytes, so a value of 16 leaves 14 payload bytes;
        // anything under 2 cannot be valid and throws with the position of the length field.
        currSegDataLen = sisb.getint2u();
        if(currSegDataLen < 2)
            throw new ImageFileException(sisb.getPosition() - 2, "wrong segment length");
        currSegDataLen -= 2;
    }

    @Override
    public ImageMetadata getMetadata() throws Exception {
        ImageMetadata meta = new ImageMetadata();
        meta.isRaster = true;
        meta.fileType = ImageMetadata.FT_JPEG;

        boolean skipTheRest = false;
        do {
            nextSegment();
            // The SOF cases exclude C4, C8 and CC, which share the range but are not frame
            // headers; SOS ends the loop without reading the scan, so nothing after it is
            // examined.
            switch(currMarker){
                case 0xC0:
                case 0xC1:
                case 0xC2:
                case 0xC3:
                case 0xC5:
                case 0xC6:
                case 0xC7:
                case 0xC9:
                case 0xCA:
                case 0xCB:
                case 0xCD:
                case 0xCE:
                case 0xCF:
                    processSOFn(meta);
                    break;
                case 0xE0:
                    processAPP0(meta);
                    break;
                case 0xE1:
                    processAPP1(meta);
                    break;
                case 0xE2:
                    processAPP2(meta);
                    break;
                case 0xED:
                    processAPP13(meta);
                    break;
                case 0xFE:
                    processCOM(meta);
                    break;
                case 0xDA:
                    skipTheRest = true;
                    break;
                default:
                    sisb.skip(currSegDataLen);
            }
        } while(!skipTheRest);

        // Parsing the combined Photoshop fragments may set meta.xres and meta.yres.
        if(meta.getPsResourceFragments() != null)
            new PhotoshopResourceBlock(meta.getPsResourceFragments()).updateImageMetadata(meta);
        if(jfifXres > 0 || jfifYres > 0)
            log.debug("JFIF resolutions: " + jfifXres + ", " + jfifYres);
        if(exifXres > 0 || exifYres > 0)
            log.debug("EXIF resolutions: " + exifXres + ", " + exifYres);
        if(meta.xres != 0 || meta.yres != 0)
            log.debug("Photoshop resolutions: " + meta.xres + ", " + meta.yres);

        // Exif wins when either of its values exceeds the Photoshop one; for example Photoshop
        // 72/72 against Exif 300/300 gives 300/300.
        if(meta.xres < exifXres || meta.yres < exifYres) {
            meta.xres = exifXres;
            meta.yres = exifYres;
            log.debug("using Exif resolution");
        }
        else if(meta.xres != 0 || meta.yres != 0)
            log.debug("using Photoshop resolution");
        // JFIF density is a fallback used only when neither Photoshop nor Exif supplied a value.
        if(meta.xres == 0 && meta.yres == 0 && (jfifXres > 0 || jfifYres > 0)) {
            meta.xres = jfifXres;
            meta.yres = jfifYres;
            log.debug("using Jfif resolution");
        }
        else if(meta.xres == 0 && meta.yres == 0)
            log.debug("no resolution found");
        // A single missing axis copies the other, so 0/96 becomes 96/96.
        if(meta.xres == 0)
            meta.xres = meta.yres;
        else if(meta.yres == 0)
            meta.yres = meta.xres;
        log.debug("xres, yres: " + meta.xres + ", " + meta.yres);

        return meta;
    }

    @Override
    public MetadataReplacer createMetadataReplacer(SeekableOutputStreamBuffer sosb) {
        return new JpegMetadataReplacer(sisb, sosb);
    }

    void processAPP0(ImageMetadata meta) throws ImageFileException, IOException {
        // A payload that does not begin with JFIF is skipped whole.
        if(!sisb.match("JFIF")) {
            sisb.skip(currSegDataLen);
            return;
        }
        // Skips the zero that terminates the identifier.
        sisb.skip(1);
        byte majrev = sisb.nextByte();
        if(majrev != 1) {
            log.warn("expected 1 as major revision, found: " + majrev);
        }
        byte minrev;
        if((minrev = sisb.nextByte()) < 0 || minrev > 2) {
            log.warn("minor revision: " + minrev);
        }
        // Records where the density unit byte sits in the stream.
        meta.densityUnitPos = sisb.getPosition();
        byte densityUnit;
        // Unit 0 gives only an aspect ratio, so its two densities are skipped; unit 2 is dots per
        // centimetre, scaled by 2.54 (118 becomes 299.72 dpi); any other unit is read but not
        // stored.
        if((densityUnit = sisb.nextByte()) != 0) {
            double xdens = sisb.getint2u();
            double ydens = sisb.getint2u();
            if(densityUnit != 1) {
                if(densityUnit == 2) {
                    // cm
                    xdens *= 2.54;
                    ydens *= 2.54;
                }
                else {
                    log.warn("unknown density unit: " + densityUnit);
                }
            }
            if(densityUnit == 1 || densityUnit == 2) {
                jfifXres = xdens;
                jfifYres = ydens;
            }
        }
        else
            sisb.skip(4);
        // The thumbnail holds width times height RGB triplets, so 10 by 10 skips 300 bytes.
        int w = sisb.getint1u();
        int h = sisb.getint1u();
        sisb.skip(w * h * 3);
        jfifFound = true;
    }

    void processAPP1(ImageMetadata meta) throws Exception {
        int restlen = currSegDataLen;
        // The Exif header is the four letters plus two pad bytes, hence the 6 subtracted; the
        // remainder is a TIFF structure whose start position is recorded.
        if(sisb.match("Exif")) {
            sisb.skip(2);
            restlen -= 6;
            if(restlen < 0)
                throw new ImageFileException(sisb.getPosition(), "wrong segment length");
            byte[] buf = new byte[restlen];
            meta.exifPos = sisb.getPosition();
            sisb.read(buf, 0, restlen);
            meta.setExifBuf(buf);
            meta.exifInPsBlock = false;
            // A failure while parsing the Exif TIFF data is logged only, and the raw buffer stays
            // stored.
            try {
                TiffFile tiff = new TiffFile(buf);
                ImageMetadata exifMeta = tiff.getMetadata();
                if(exifMeta != null) {
                    exifXres = exifMeta.xres;
                    exifYres = exifMeta.yres;
                    meta.orientation = exifMeta.orientation;
                    meta.colorSpace = exifMeta.colorSpace;
                }
            } catch(Exception ex) {
                log.error("reading exif metadata: " + ex);
            }
        }
        else if(sisb.match(SIG_XMP)) {
            sisb.skip(1);
            // The XMP signature is followed by a zero terminator, hence the extra byte.
            restlen -= SIG_XMP.length + 1;
            if(restlen < 0)
                throw new ImageFileException(sisb.getPosition(), "wrong segment length");
            byte[] buf = new byte[restlen];
            sisb.read(buf, 0, restlen);
            meta.setXmpBuf(buf);
        }
        else {
            sisb.skip(restlen);
        }
    }

    void processAPP2(ImageMetadata meta) throws Exception {
        int restlen = currSegDataLen;
        // The header is the 11-character name, a zero, a sequence number and a chunk count, 14
        // bytes in all; both counts are read but not used, so chunks are concatenated in file
        // order.
        if(sisb.match("ICC_PROFILE")) {
            sisb.skip(1); // skip final 0 byte
            sisb.getint1u();
            sisb.getint1u();
            restlen -= 14;
            if(restlen < 0)
                throw new ImageFileException(sisb.getPosition(), "wrong segment length");
            int off = 0;
            if(meta.iccProfile == null) {
                meta.iccProfile = new byte[restlen];
            }
            else { // append data
                off = meta.iccProfile.length;
                byte[] b = new byte[off + restlen];
                System.arraycopy(meta.iccProfile, 0, b, 0, off);
                meta.iccProfile = b;
            }
            sisb.read(meta.iccProfile, off, restlen);
        }
        else {
            sisb.skip(restlen);
        }

    }

    void processSOFn(ImageMetadata meta) throws ImageFileException, IOException {
        // An SOF payload starts with sample precision, height, width and component count (six
        // bytes); the per-component specifications after them are skipped.
        meta.bitsPerSample = (short) (byte) sisb.getint1u();
        meta.height = sisb.getint2u();
        meta.width = sisb.getint2u();
        meta.samplesPerPixel = (short) (byte) sisb.getint1u();
        sisb.skip(currSegDataLen - 6);
        // Component counts other than 1, 3 or 4 leave colorType unchanged.
        if(meta.samplesPerPixel == 3)
            meta.colorType = ImageMetadata.CT_RGB;
        else if(meta.samplesPerPixel == 4)
            meta.colorType = ImageMetadata.CT_CMYK;
        else if(meta.samplesPerPixel == 1)
            meta.colorType = ImageMetadata.CT_GS;
    }

    private void processAPP13(ImageMetadata meta) throws ImageFileException, IOException {
        int restlen = currSegDataLen;
        final String ps = "Photoshop ";
        if(!sisb.match(ps)) {
            log.warn("APP13 not Photoshop, skipped");
            sisb.skip(restlen);
            return;
        }
        // Consumes the version text through its zero terminator; for "Photoshop 3.0" followed by a
        // zero, 10 plus 4 bytes are subtracted.
        int count = sisb.skipAfter((byte) 0);
        restlen -= (ps.length() + count);
        if(restlen < 0)
            throw new ImageFileException(sisb.getPosition(), "wrong segment length");
        byte[] buf = new byte[restlen];
        long pos = sisb.getPosition();
        sisb.read(buf, 0, restlen);
        // Each APP13 payload is kept with its stream position so several segments can be joined
        // into one resource block in getMetadata.
        meta.addPsResourceFragment(new PsResourceFragment(pos, buf));
    }

    void processCOM(ImageMetadata meta) throws Exception {
        int restlen = currSegDataLen;
        // Peeks at the first payload byte without consuming it; 28 is the IPTC record tag.
        sisb.fillSome(1);
        if(sisb.buf[sisb.pos] == 28) {
            log.debug("@== found NAA/IPTC records inside a COM segment");
            // Only the first IPTC comment is stored; later ones, like ordinary comments, are
            // skipped.
            if(meta.getIptcBuffer() == null) {
                byte[] data = new byte[restlen];
                sisb.read(data, 0, restlen);
                meta.setIptcBuffer(data);
                return;
            }
        }
        sisb.skip(restlen);
    }

    /**
     * True only once getMetadata has passed a JFIF APP0 segment.
     */
    public boolean hasJfif() {
        return jfifFound;
    }

    /**
     * Writes an 18-byte APP0 segment at offset: marker, length 16, the JFIF identifier with its
     * zero, version 1.1, unit 1 (dots per inch), both densities as big-endian 16-bit values (300
     * becomes 0x01 0x2C), and a zero-size thumbnail.
     */
    public static void buildJFIFSegment(byte[] buf, int offset, int xdpi, int ydpi) {
        buf[offset++] = (byte) 0xFF;
        buf[offset++] = (byte) 0xE0;
        buf[offset++] = 0;
        buf[offset++] = 16;
        buf[offset++] = (byte) 'J';
        buf[offset++] = (byte) 'F';
        buf[offset++] = (byte) 'I';
        buf[offset++] = (byte) 'F';
        buf[offset++] = 0;
        buf[offset++] = 1; // major version
        buf[offset++] = 1; // minor version
        buf[offset++] = 1; // dpi
        buf[offset++] = (byte) (xdpi >> 8);
        buf[offset++] = (byte) (xdpi & 0xFF);
        buf[offset++] = (byte) (ydpi >> 8);
        buf[offset++] = (byte) (ydpi & 0xFF);
        buf[offset++] = 0;
        buf[offset] = 0;
    }

}
