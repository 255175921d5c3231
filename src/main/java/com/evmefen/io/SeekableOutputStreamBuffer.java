/*
 * Collects writes to an IOStream in a 4096-byte buffer, where buf[0..pos) holds bytes not yet
 * passed to the stream. write and the putint methods of bele fill buf and share pos, and they push
 * the buffer to the stream when it runs out of room, as flush does on demand. getPosition adds pos
 * to the stream position. setPosition and reset drop unflushed bytes, so flush has to come first
 * to keep them.
 */
package com.evmefen.io;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SeekableOutputStreamBuffer
{
  static final boolean TRACE = false;
  static final Logger  log   = Logger.getLogger("sosb");
  
  private final static int BUFLEN = 4096;
  
  public int                  buflen;
  public int                  pos;
  public int                  end;
  public byte[]               buf;
  public IOStream             ios;

  public Bele                 bele;
  public boolean              bigEndian = true;

  public SeekableOutputStreamBuffer(IOStream ios)
  {
    this.ios = ios;
    buflen = BUFLEN;
    buf = new byte[buflen];
  }
  public void reset()
    throws IOException
  {
    pos = 0;
    end = 0;
    ios.seek(0);
  }
  public void write(byte b[], int off, int len)
    throws IOException
  {
    int n;
    n = len;
    if(n > buflen-pos)
      n = buflen-pos;
    if(n> 0)
    {
      System.arraycopy(b,off,buf,pos,n);
      pos+=n;
      off+=n;
      len-=n;
    }
    // Reaching here means the buffer is full; with pos 4000 and len 10000 it copies 96, writes the
    // 4096 buffered bytes, writes 4096 directly twice and buffers the last 1712.
    if (len>0)
    {
      ios.write(buf,0,pos);
      pos = 0;
      // full-buffer chunks go straight to the stream, the tail is buffered
      while (len >= buflen)
      {
        ios.write(b,off,buflen);
        off+=buflen;
        len-=buflen;
      }
      if (len>0)
      {
        System.arraycopy(b,off,buf,pos,len);
        pos+=len;
      }
    }
  }
  public void flush()
    throws IOException
  {
    if (pos>0)
    {
      ios.write(buf,0,pos);
      pos = 0;
    }
  }
  public long getPosition()
    throws IOException
  {
    // Unflushed bytes count as written; a stream at 4096 with 10 bytes buffered gives 4106.
    return ios.getPosition()+pos;
  }
  public void setPosition(long filePos)
    throws IOException
  {
    // Buffered bytes are discarded here, not written.
    pos = 0;
    end = 0;
    ios.seek(filePos);
  }
  /**
   * Each call builds a new writer that works on this buffer; bele is null until then.
   */
  public void setBele( boolean bigEndian)
  {
    this.bigEndian = bigEndian;
    if (bigEndian)
      bele = new BeleBE();
    else
      bele = new BeleLE();
  }
  class BeleBE extends BeleBEImpl
  {
    @Override
    public void putint1( int v)
      throws IOException
    {
      // Stores at pos and advances pos, flushing first when the value does not fit.
      if (pos+1 > buflen)
        flush();
      buf[pos] = (byte)v;
      pos+=1;
    }
    @Override
    public void putint2( int v)
      throws IOException
    {
      if (pos+2 > buflen)
        flush();
      // High byte first; 0x1234 is stored as 0x12 0x34.
      buf[pos+0] = (byte)(v>>8);
      buf[pos+1] = (byte)v;
      pos+=2;
    }
    @Override
    public void putint4( int v)
      throws IOException
    {
      if (pos+4 > buflen)
        flush();
      buf[pos+0] = (byte)(v>>24);
      buf[pos+1] = (byte)(v>>16);
      buf[pos+2] = (byte)(v>>8);
      buf[pos+3] = (byte)v;
      pos+=4;
    }
  }
  class BeleLE extends BeleLEImpl
  {
    @Override
    public void putint1( int v)
      throws IOException
    {
      if (pos+1 > buflen)
        flush();
      buf[pos] = (byte)v;
      pos+=1;
    }
    @Override
    public void putint2( int v)
      throws IOException
    {
      if (pos+2 > buflen)
        flush();
      // Low byte first; 0x1234 is stored as 0x34 0x12.
      buf[pos+1] = (byte)(v>>8);
      buf[pos+0] = (byte)v;
      pos+=2;
    }
    @Override
    public void putint4( int v)
      throws IOException
    {
      if (pos+4 > buflen)
        flush();
      buf[pos+3] = (byte)(v>>24);
      buf[pos+2] = (byte)(v>>16);
      buf[pos+1] = (byte)(v>>8);
      buf[pos+0] = (byte)v;
      pos+=4;
    }
  }
}
