/*
 * Reads a SeekableInputStream through a 4096-byte buffer, where buf[pos..end) holds bytes already
 * read from the stream but not yet consumed. Each reader calls fillSome or fillAll, which slide
 * the unread bytes to the front and top the buffer up, then consumes from buf by advancing pos.
 * getPosition subtracts the unread count from the stream position, and reset, setPosition and skip
 * keep that relation true by emptying the buffer or moving within it before they seek. setBele
 * picks a big- or little-endian reader as bele, which stays null until setBele is called.
 */
package com.evmefen.io;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SeekableInputStreamBuffer
{
  static final boolean TRACE = false;
  static final Logger  log   = null;
  
  private final static int BUFLEN = 4096;
  
  public int                 buflen;
  /**
   * Index in buf of the next unread byte.
   */
  public int                 pos;
  /**
   * Count of valid bytes in buf; bytes from end onward are stale.
   */
  public int                 end;
  public byte[]              buf;
  public SeekableInputStream sis;

  public Bele                bele;
  public boolean             bigEndian = true;

  public SeekableInputStreamBuffer(SeekableInputStream sis)
  {
    this.sis = sis;
    buflen = BUFLEN;
    buf = new byte[buflen];
  }
  public void reset()
    throws IOException
  {
    // Emptying the buffer before seeking keeps getPosition equal to the stream position.
    pos = 0;
    end = 0;
    sis.seek(0);
  }
  public void read(byte[] b, int off, int len)
    throws IOException
  {
    int n = len;
    if(n > end-pos)
      n = end-pos;
    if(n> 0)
    {
      System.arraycopy(buf,pos,b,off,n);
      pos+=n;
      off+=n;
      len-=n;
    }
    // Once the buffer is drained it refills in a loop; fillSome throws when the stream yields
    // nothing, so a short stream ends in an exception rather than a partial read.
    while( len > 0)
    {
      try
      {
        fillSome(len);
      }
      catch (IOException ex)
      {
        // On failure the unfilled tail of b is zeroed before the exception propagates.
        for ( int j = off; j < off+len; j++)
          b[j] = (byte)0;
        throw ex;
      }
      if(pos < end)
      {
        n = len;
        if(n > end-pos)
          n = end-pos;
        System.arraycopy(buf,pos,b,off,n);
        pos+=n;
        off+=n;
        len-=n;
      }
    }
  }
  public void skip(int len)
    throws IOException
  {
    int n = len;
    if(n > end-pos)
      n = end-pos;
    pos+=n;
    len-=n;
    // Bytes beyond the buffer are skipped by seeking, and the buffer is left empty with pos equal
    // to end.
    if ( len > 0)
      sis.seek(sis.getPosition()+len);
  }
  public long getPosition()
    throws IOException
  {
    // The stream sits past the buffered bytes; for example, a stream at 8192 with end 4096 and pos
    // 1000 gives 5096.
    return sis.getPosition()-(end-pos);
  }
  public void setPosition(long filePos)
    throws IOException
  {
    pos = 0;
    end = 0;
    sis.seek(filePos);
  }
  public void fillSome( int minlen)
    throws IOException
  {
    int len;

    // It may return with fewer than minlen bytes when the stream runs dry or the buffer fills, and
    // it throws only when none are left.
    if ( pos+minlen <= end )
      return;
    try
    {
      // move the unread bytes to the start of the buffer, then read more behind them
      if ( pos < end && pos > 0)
      {
        end -= pos; 
        System.arraycopy(buf,pos,buf,0,end);
      }
      else if ( pos >= end )
        end = 0;
      pos = 0;
      // With pos now 0, minlen counts only the missing bytes; pos 4000, end 4096 and minlen 200
      // leave 96 unread and ask for 104 more.
      minlen -= end-pos;
      if (minlen > buflen-pos)
        minlen = buflen-pos;      
      while( minlen > 0 && buflen-end > 0)
      {
        len = sis.read(buf,end,buflen-end);
        // A read result of zero or less is treated as end of stream.
        if (len <= 0)
          break;
        end += len;
        minlen -= len;
      }
      if( pos >= end)
        throw new IOException("eof");
    }
    catch ( IOException ex)
    {
      throw ex;
    }
  }
  /**
   * Like fillSome, but fails with "eof" unless len bytes are buffered, so a value is never read
   * from stale bytes past end.
   */
  void fillAll( int len)
    throws IOException
  {
    fillSome(len);
    if( pos+len > end)
      throw new IOException("eof");
  }
  public byte nextByte()
    throws IOException
  {
    if(pos<end)
      return buf[pos++];
    // Asks for a full buffer so that later calls can be served without stream reads.
    fillSome(buflen);
    if( pos<end)
      return buf[pos++];
    throw new IOException("eof");
  }
  public int getint2u()
    throws IOException
  {
    fillAll(2);
    // Big-endian whatever bigEndian says; bytes 0x12 0x34 give 0x1234.
    return  (buf[pos++]&0xFF)<<8 |
    (buf[pos++]&0xFF)   ;
  }
  public int getint1u()
    throws IOException
  {
    fillSome(1);
    return  (buf[pos++]&0xFF);
  }
  public int getint4()
    throws IOException
  {
    fillAll(4);
    return (buf[pos++]&0xFF)<<24 |
    (buf[pos++]&0xFF)<<16 |
    (buf[pos++]&0xFF)<<8  |
    (buf[pos++]&0xFF)       ;
  }
  /**
   * Compares chars with raw bytes and consumes them only on a full match, so a mismatch leaves pos
   * unchanged.
   */
  public boolean match(String s)
    throws IOException
  {
    int n = s.length();
    fillSome(n);
    for ( int j = 0; j < n; j++)
      if (buf[pos+j] != s.charAt(j))
        return false;
    pos+=n;
    return true;
  }
  public boolean match(byte[] b)
    throws IOException
  {
    int n = b.length;
    fillSome(n);
    for ( int j = 0; j < n; j++)
      if (buf[pos+j] != b[j])
        return false;
    pos+=n;
    return true;
  }
  /**
   * Consumes bytes up to and including the first b and returns how many; with "ab\n" ahead and b
   * '\n' it returns 3.
   */
  public int skipAfter(byte b)
    throws IOException
  {
    int count = 1;
    while (true)
    {
      fillSome(1);
      if (buf[pos++] == b)
        break;
      count++;
    }
    return count;
  }
  /**
   * Each call makes a new reader that works on this buffer's pos and buf.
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
    public short getint2()
      throws IOException
    {
      fillAll(2);
      // The short cast keeps the sign; bytes 0xFF 0xFE give -2.
      return (short)(((buf[pos++]&0xFF)<<8) |
        (buf[pos++]&0xFF));
    }
    @Override
    public int   getint2u()
      throws IOException
    {
      fillAll(2);
      return  ((buf[pos++]&0xFF)<<8) |
        (buf[pos++]&0xFF);
    }
    @Override
    public int   getint4()
      throws IOException
    {
      fillAll(4);
      return   (buf[pos++]&0xFF)<<24 |
        (buf[pos++]&0xFF)<<16 | (buf[pos++]&0xFF)<<8  | (buf[pos++]&0xFF);
    }
    @Override
    public long  getint4u()
      throws IOException
    {
      fillAll(4);
      // Masking into a long gives the unsigned value; bytes 0xFF 0xFF 0xFF 0xFE give 4294967294,
      // not -2.
      return ((  (buf[pos++]&0xFF)<<24 |
        (buf[pos++]&0xFF)<<16 | (buf[pos++]&0xFF)<<8  | (buf[pos++]&0xFF))
        &0xFFFFFFFFL);
    }
  }
  class BeleLE extends BeleLEImpl
  {
    @Override
    public short getint2()
      throws IOException
    {
      fillAll(2);
      // Low byte first; bytes 0x34 0x12 give 0x1234.
      return (short)(((buf[pos++]&0xFF)) |
        ((buf[pos++]&0xFF)<<8));
    }
    @Override
    public int   getint2u()
      throws IOException
    {
      fillAll(2);
      return  (buf[pos++]&0xFF) | ((buf[pos++]&0xFF)<<8) ;
    }
    @Override
    public int   getint4()
      throws IOException
    {
      fillAll(4);
      return (buf[pos++]&0xFF) | ((buf[pos++]&0xFF)<<8) | 
        ((buf[pos++]&0xFF)<<16) | ((buf[pos++]&0xFF)<<24);
    }
    @Override
    public long  getint4u()
      throws IOException
    {
      fillAll(4);
      return ((  (buf[pos++]&0xFF) | ((buf[pos++]&0xFF)<<8) | 
        ((buf[pos++]&0xFF)<<16) | ((buf[pos++]&0xFF)<<24))
        &0xFFFFFFFFL);
    }
      
  }

}
