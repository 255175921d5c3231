/*
 * Operations each format handler offers: rewind input, read metadata, and create a metadata
 * replacer.
 */
package com.evmefen.image;

import com.evmefen.io.SeekableOutputStreamBuffer;

public interface ImageFileHandler {

    void reset() throws Exception;
    public ImageMetadata getMetadata() throws Exception;
    public MetadataReplacer createMetadataReplacer(SeekableOutputStreamBuffer sosb);

}
