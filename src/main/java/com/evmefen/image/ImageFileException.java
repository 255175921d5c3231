/*
 * Pairs a message with the stream position at which an image file problem arose.
 */
package com.evmefen.image;

public class ImageFileException extends Exception {

    public long filePosition;
    public String message;

    ImageFileException(long filePos, String msg) {
        this.filePosition = filePos;
        this.message = msg;
    }

}
