/*
 * Signals a malformed profile and carries the byte offset where parsing stopped.
 */
package com.evmefen.color;

public class IccProfileException extends Exception
{
    public long filePosition;
        
    IccProfileException(long filePos, String msg)
    {
        super(msg);
        this.filePosition = filePos;
    }
}
