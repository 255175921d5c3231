/*
 * Identifies an image format from its leading signature bytes and maps each format to a file
 * extension and content type. Both lookup tables are indexed by ordinal, so their entries must
 * stay in the same order as the constants.
 */
package com.evmefen.image;

import java.io.File;
import java.io.FileInputStream;

public enum ImageFileFormat {

    JPEG, TIFF, GIF, PNG, PSD;

    private static final String[] EXTENSIONS = {".jpg", ".tif", ".gif", ".png", ".psd"};
    private static final String[] CONTENT_TYPES = {"image/jpeg", "image/tiff", "image/gif", "image/png", "image/vnd.adobe.photoshop"};

    private static final byte[] SIG_PSD = {'8', 'B', 'P', 'S', 0x0, 0x1};
    private static final byte[] SIG_PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /**
     * Tests JPEG, TIFF, GIF, PNG, then PSD at pos, checking each time that enough bytes remain for
     * that signature; returns null when none matches.
     */
    public static ImageFileFormat getImageFileFormat(byte[] buf, int pos) {
        int len = buf.length - pos;
        if (len > 1 && buf[pos] == (byte) 0xff && buf[pos + 1] == (byte) 0xd8) {
            return JPEG;
        }
        if (len > 1 && ((buf[pos] == 'I' && buf[pos + 1] == 'I') || (buf[pos] == 'M' && buf[pos + 1] == 'M'))) {
            return TIFF;
        }
        if (len > 2 && buf[pos] == 'G' && buf[pos + 1] == 'I' && buf[pos + 2] == 'F') {
            return GIF;
        }

        // len must be at least 8 so the whole PNG signature can be compared without running past
        // the array.
        if (len > SIG_PNG.length - 1) {
            int j;
            for (j = 0; j < SIG_PNG.length; j++) {
                if (buf[pos + j] != SIG_PNG[j]) {
                    break;
                }
            }
            if (j == SIG_PNG.length) {
                return PNG;
            }
        }
        if (len > SIG_PSD.length - 1) {
            int j;
            for (j = 0; j < SIG_PSD.length; j++) {
                if (buf[pos + j] != SIG_PSD[j]) {
                    break;
                }
            }
            if (j == SIG_PSD.length) {
                return PSD;
            }
        }
        return null;
    }
    
    public static ImageFileFormat getImageFileFormat(File file) throws Exception {
        // Sixteen bytes cover the longest signature; if the file is shorter, the rest of the array
        // stays zero and is compared as such.
        byte[] buf = new byte[16];
        FileInputStream is = new FileInputStream(file);
        try {
            is.read(buf);
            return getImageFileFormat(buf, 0);
        } finally {
            is.close();
        }
    }

    public String getExtension() {
        return EXTENSIONS[this.ordinal()];
    }

    public String getContentType() {
        return CONTENT_TYPES[this.ordinal()];
    }
}
