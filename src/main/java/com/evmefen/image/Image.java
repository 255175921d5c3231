/*
 * Opens an image from a seekable stream by letting the handler factory pick a format handler and
 * reading its metadata once at construction.
 */
package com.evmefen.image;

import com.evmefen.io.SeekableInputStream;

import java.io.IOException;

import org.apache.log4j.Logger;

public class Image {

    static final boolean TRACE = false;
    static final Logger log = Logger.getLogger(Image.class);
    
    public static class BBox {
        public float llx, lly, urx, ury;
    }

    ImageMetadata meta;
    SeekableInputStream sis;

    ImageFileHandler ifh;

    public Image(SeekableInputStream sis) {
        this.sis = sis;
        if (sis != null && (ifh = ImageFileHandlerFactory.create(sis)) != null) {
            try {
                // A failure here is logged and leaves meta null, as does an unrecognised format or
                // a null stream.
                this.meta = ifh.getMetadata();
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }

    public void close() throws IOException {
        if (this.sis != null) {
            this.sis.close();
        }
        this.sis = null;
        this.ifh = null;
    }

}
