/*
 * Recognises a GIF stream by its three-byte signature and reports its width and height, with every
 * other image property set to fixed values. create checks the signature and moves the shared
 * buffer past it, so getMetadata can read the size fields as the next bytes; reset rewinds that
 * same buffer.
 */
package com.evmefen.image;

import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

import org.apache.log4j.Logger;

public class GifFile implements ImageFileHandler {

    static final boolean TRACE = false;
    static final Logger log = Logger.getLogger(GifFile.class);

    static final byte[] GIF = "GIF".getBytes();

    SeekableInputStreamBuffer sisb;

    public GifFile(SeekableInputStreamBuffer sisb) {
        this.sisb = sisb;
        sisb.setBele(false);
    }

    @Override
    public MetadataReplacer createMetadataReplacer(SeekableOutputStreamBuffer sosb) {
        // No metadata replacer exists for this format, so callers always get null here.
        return null;
    }

    @Override
    public ImageMetadata getMetadata() throws Exception {
        ImageMetadata meta = new ImageMetadata();

        meta.isRaster = true;
        meta.fileType = ImageMetadata.FT_GIF;
        meta.colorType = ImageMetadata.CT_PALETTE;
        meta.photometricInterpretation = TiffFile.PHOTOM_PALETTE;
        meta.bitsPerSample = 8;
        meta.samplesPerPixel = 1;
        meta.compression = TiffFile.COMPR_LZW;
        meta.xres = 150;
        meta.yres = 150;

        // Width then height, each an unsigned two-byte value read at the current position; a
        // second call without reset would read the bytes that follow instead.
        meta.width = sisb.bele.getint2u();
        meta.height = sisb.bele.getint2u();

        return meta;
    }

    @Override
    public void reset() throws Exception {
        sisb.reset();
    }

    public static GifFile create(SeekableInputStreamBuffer sisb) {
        try {
            sisb.fillSome(GIF.length);
            for (int j = 0; j < GIF.length; j++) {
                if (sisb.buf[sisb.pos + j] != GIF[j]) {
                    return null;
                }
            }

            // skip the signature and version to reach the logical screen size
            sisb.skip(GIF.length + 3);

            return new GifFile(sisb);
        } catch (Exception ex) {
            log.error("GifFile: " + ex);
        }
        return null;
    }

}
