/*
 * Contract for writing an image copy with its metadata replaced.
 */
package com.evmefen.image;

public interface MetadataReplacer {
    public void replace(ImageMetadata meta) throws Exception;
}
