/*
 * Picks a format handler by asking each format's create method in turn and returning the first
 * non-null one.
 */
package com.evmefen.image;

import com.evmefen.io.IOStream;
import com.evmefen.io.SeekableInputStream;
import com.evmefen.io.SeekableInputStreamBuffer;

public class ImageFileHandlerFactory {

    public static ImageFileHandler create(SeekableInputStream sis) {
        SeekableInputStreamBuffer sisb = new SeekableInputStreamBuffer(sis);
        return create(sisb);
    }

    public static ImageFileHandler create(IOStream ios) {
        ImageFileHandler ifh = null;
        // The stream is first offered to the PDF handler; only if that declines is it wrapped in a
        // buffer for the raster formats.
        if ((ifh = PdfFile.create(ios)) != null) {
            return ifh;
        }
        SeekableInputStreamBuffer sisb = new SeekableInputStreamBuffer(ios);
        return create(sisb);
    }

    /**
     * All detectors share this one buffer, so the fixed order decides which format claims an
     * input; null means none matched.
     */
    public static ImageFileHandler create(SeekableInputStreamBuffer sisb) {
        ImageFileHandler ifh = null;
        if ((ifh = JpegFile.create(sisb)) != null) {
            return ifh;
        }
        if ((ifh = TiffFile.create(sisb)) != null) {
            return ifh;
        }
        if ((ifh = PngFile.create(sisb)) != null) {
            return ifh;
        }
        if ((ifh = PsdFile.create(sisb)) != null) {
            return ifh;
        }
        if ((ifh = GifFile.create(sisb)) != null) {
            return ifh;
        }
        return null;
    }

}
