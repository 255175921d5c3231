package com.evmefen.image;

import com.evmefen.io.Bele;
import com.evmefen.io.BeleBEImpl;
import com.evmefen.io.IOStream;
import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The JpegMetadataReplacer class is used to substitute the Photoshop (IPTC) and XMP blocks within an existing JPEG image.
 */
public class JpegMetadataReplacer implements MetadataReplacer {
    static final Logger log = Logger.getLogger(JpegMetadataReplacer.class);
    protected SeekableInputStreamBuffer sisb;
    protected SeekableOutputStreamBuffer sosb;
    protected IOStream ios;
    protected Bele bele = new BeleBEImpl();

    protected int currMarker;
    protected int currSegDataLen;
    /**
     * Holds one whole segment: a 4-byte marker and length header plus up to 65533 data bytes,
     * 65537 in all.
     */
    protected byte[] buf = new byte[0x10001];
    /**
     * The meaning of each state: 1 means the first existing segment was replaced and later ones
     * are dropped. 2 means there is no new data, so every original is copied.
     */
    protected int psState; // 0 (initial) -> 1 (already given) or 2 (no replacement, original segment kept)
    protected int xmpState;

    /**
     * Constructor
     *
     * @param sisb
     *            SeekableInputStreamBuffer instance to read from
     * @param sosb
     *            SeekableOutputStreamBuffer instance to write to
     */
    public JpegMetadataReplacer(SeekableInputStreamBuffer sisb, SeekableOutputStreamBuffer sosb) {
        this.sisb = sisb;
        this.sosb = sosb;
        this.ios = sosb.ios;
    }

    /**
     * Replaces or adds the Photoshop and XMP metadata in the current JPEG image
     *
     * @param meta
     *            ImageMetadata instance containing the new metadata
     * @throws Exception
     */
    @Override
    public void replace(ImageMetadata meta) throws Exception {
        psState = 0;
        xmpState = 0;
        PhotoshopResourceBlock prb = meta.getPhotoshopResourceBlock();
        prb.loadMap();
        byte[] rec2buf = meta.getIptcBuffer();
        byte[] xmpbuf = meta.getXmpBuf();
        // Embedded XMP is removed from the Photoshop block because XMP is written as its own APP1
        // segment. A packet that writePsBlock would split over several segments is kept whole in
        // the Photoshop block instead, which may span segments, and the old XMP segments are
        // dropped. The caption digest is recomputed from the new IPTC data.
        prb.setResource(PhotoshopResource.IDO_IPTC, null, rec2buf);
        if(xmpbuf != null && xmpbuf.length > 0xfdec - 5 - JpegFile.SIG_XMP.length) {
            prb.setResource(PhotoshopResource.IDO_XMP, null, xmpbuf);
            xmpbuf = null;
            xmpState = 1;
        }
        else
            prb.removeResource(PhotoshopResource.IDO_XMP);
        byte[] digest = PhotoshopResourceBlock.computeCaptionDigest(rec2buf);
        prb.setResource(PhotoshopResource.IDO_425DIGEST, null, digest);
        byte[] psbuf = prb.toByteArray();
        // rescan the file, copying all segments except for the photoshop one(s)
        sisb.reset(); // reset input buffer (back to start position)
        sosb.reset(); // reset output buffer (back to start position)
        boolean done = false;
        while(!done) {
            nextSegment();
            switch(currMarker){
                case 0xD9:
                    done = true;
                    // fall through: the end marker is written too
                case 0xD8:
                    buf[0] = (byte) 0xFF;
                    buf[1] = (byte) currMarker;
                    ios.write(buf, 0, 2);
                    break;
                case 0xFE: // COM segment
                    // buf[4] is the first data byte of the segment just read. A leading 28 marks
                    // IPTC data, which is dropped from the output.
                    if(buf[4] == 28) {
                        log.debug("found IPTC buffer inside a COM segment, skipped");
                        break;
                    }
                    writeSegment();
                    break;
                case 0xDA: // start of scan data
                    // Blocks not yet written because the source had no such segment are inserted
                    // just before SOS.
                    if(psState == 0 && psbuf != null)
                        writePsBlock(0xED, psbuf, JpegFile.SIG_PS3);
                    if(xmpState == 0 && xmpbuf != null)
                        writePsBlock(0xE1, xmpbuf, JpegFile.SIG_XMP);
                    writeSegment();
                    done = true;
                    break;
                case 0xED: // APP13 (Photoshop's) segment
                    int j;
                    // only "Photoshop" is compared, not the version
                    for(j = 0; j < 9; j++) {
                        if(buf[4 + j] != JpegFile.SIG_PS3[j]) {
                            writeSegment();
                            break;
                        }
                    }
                    if(j < 9)
                        break;
                    // Photoshop segment found
                    switch(psState){
                        case 0:
                            if(psbuf != null) {
                                psState = 1;
                                writePsBlock(currMarker, psbuf, JpegFile.SIG_PS3);
                            }
                            else {
                                psState = 2; // keep the original segment
                                writeSegment();
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            writeSegment();
                            break;
                    }
                    break;
                case 0xE1: // APP1 (XMP data) segment
                    for(j = 0; j < JpegFile.SIG_XMP.length; j++) {
                        if(buf[4 + j] != JpegFile.SIG_XMP[j]) {
                            writeSegment();
                            break;
                        }
                    }
                    if(j < JpegFile.SIG_XMP.length)
                        break;
                    // XMP segment found
                    switch(xmpState){
                        case 0:
                            if(xmpbuf != null) {
                                xmpState = 1;
                                writePsBlock(currMarker, xmpbuf, JpegFile.SIG_XMP);
                            }
                            else {
                                xmpState = 2; // keep the original segment
                                writeSegment();
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            writeSegment();
                            break;
                    }
                    break;
                case 0xE0:
                default:
                    writeSegment();
            }
        }
        // copy the rest of the original file to the output
        long rest = sisb.sis.length() - sisb.getPosition();
        while(rest > 0) {
            int n;
            if(rest > buf.length)
                n = buf.length;
            else
                n = (int) rest;
            sisb.read(buf, 0, n);
            sosb.ios.write(buf, 0, n);
            rest -= n;
        }
    }

    /**
     * Data longer than one segment is split across several segments, and each one repeats the
     * signature and zero terminator. With a 13-byte signature (header 18 bytes), 100000 bytes
     * become chunks of 64986 and 35014 bytes.
     */
    protected void writePsBlock(int marker, byte[] psbuf, byte[] sig) throws IOException {
        final int len = psbuf.length;
        final int maxseglen = 0xfdec;
        byte[] b = new byte[maxseglen];
        b[0] = (byte) 0xFF;
        b[1] = (byte) marker;
        int ipos = 0;
        int opos = 4;
        // write signature
        System.arraycopy(sig, 0, b, opos, sig.length);
        opos += sig.length;
        b[opos++] = 0;
        // write data
        int i = len;
        while(i > 0) {
            int n; // copy n bytes
            if(i > maxseglen - opos)
                n = maxseglen - opos;
            else
                n = i;
            System.arraycopy(psbuf, ipos, b, opos, n);
            int seglen = n + opos - 4;
            i -= n;
            ipos += n;
            // The length field counts itself but not the 2 marker bytes.
            bele.setint2(seglen + 2, b, 2);
            ios.write(b, 0, seglen + 4);
        }
    }

    int nextMarker() throws ImageFileException, IOException {
        int b;
        do {
            b = sisb.nextByte() & 0xFF;
        } while(b != 0xFF);
        do {
            b = sisb.nextByte() & 0xFF;
        } while(b == 0 || b == 0xFF);
        return b;
    }

    void nextSegment() throws ImageFileException, IOException {
        // RSTn and TEM markers are consumed and never copied.
        do{
            currMarker = nextMarker();
        } while((currMarker >= 0xD0 && currMarker <= 0xD7) || currMarker == 0x01);
        if(currMarker == 0xD8 || currMarker == 0xD9) {
            currSegDataLen = 0;
        }
        else {
            currSegDataLen = sisb.getint2u();
            if(currSegDataLen < 2)
                throw new ImageFileException(sisb.getPosition() - 2, "wrong segment length");
            currSegDataLen -= 2;
            if(currSegDataLen > 0)
                sisb.read(buf, 4, currSegDataLen);
        }
    }

    protected void writeSegment() throws IOException {
        buf[0] = (byte) 0xFF;
        buf[1] = (byte) currMarker;
        bele.setint2(currSegDataLen + 2, buf, 2);
        ios.write(buf, 0, currSegDataLen + 4);
    }

}
