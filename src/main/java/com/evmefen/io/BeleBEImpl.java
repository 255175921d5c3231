/*
 * Reads and writes big-endian integers of one, two and four bytes in a byte array. Two styles
 * share the class. The stream-style getint/putint methods work on the buf given to the constructor
 * and advance pos past each value. The getint/setint methods that take (buf, pos) use only their
 * arguments and leave the fields alone. Signed getters sign-extend, while the u variants widen the
 * result so the top bit counts as magnitude.
 */
package com.evmefen.io;

import java.io.IOException;

public class BeleBEImpl implements Bele {

	private int pos;
	private byte[] buf;
	
	/**
	 * Leaves buf null, so the stream-style getters throw IOException and only the methods taking
	 * their own array are usable.
	 */
	public BeleBEImpl() {
	}
	
	/**
	 * The stream-style getters and putters read and write buf from pos on, advancing pos.
	 */
	public BeleBEImpl(byte[] buf, int pos) {
		this.buf = buf;
		this.pos = pos;
	}
	
	@Override public short getint2() throws IOException {
		// Accepts pos up to length - 2 so that both bytes exist; a null buffer or too few bytes
		// gives an IOException without a message and leaves pos unchanged.
		if (this.buf == null || this.pos > (this.buf.length - 2))
			throw new IOException();
		
		// Bytes 0xFF 0xFE give -2 here, while getint2u returns 65534 for the same bytes.
		return (short)(
			((this.buf[this.pos++]) & 0xff) << 8 |
			(this.buf[this.pos++]) & 0xff);
	}
	
	@Override public int getint2u() throws IOException {
		if (this.buf == null || this.pos > (this.buf.length - 2))
			throw new IOException();
		
		return (
			((this.buf[this.pos++]) & 0xff) << 8 |
			(this.buf[this.pos++]) & 0xff);
	}
	
	@Override public int getint4() throws IOException {
		if (this.buf == null || this.pos > (this.buf.length - 4))
			throw new IOException();
		
		return
			((this.buf[this.pos++]) & 0xff) << 24 |
			((this.buf[this.pos++]) & 0xff) << 16 |
			((this.buf[this.pos++]) & 0xff) << 8 |
			(this.buf[this.pos++]) & 0xff;
	}
	
	@Override public long getint4u() throws IOException {
		if (this.buf == null || this.pos > (this.buf.length - 4))
			throw new IOException();
		
		// The int built first is signed; masking it into a long turns bytes FF FF FF FF from -1
		// into 4294967295.
		return 0xffffffffL & (
			((this.buf[this.pos++]) & 0xff) << 24 |
			((this.buf[this.pos++]) & 0xff) << 16 |
			((this.buf[this.pos++]) & 0xff) << 8 |
			(this.buf[this.pos++]) & 0xff);
	}
	
	/**
	 * The putters check no bounds, so writing past the end raises ArrayIndexOutOfBoundsException,
	 * and pos advances only after the writes succeed.
	 */
	@Override public void putint1(int value) throws IOException {
	    this.buf[this.pos + 0] = (byte)value;
	    this.pos += 1;
	}
	@Override public void putint2(int value) throws IOException {
	    this.buf[this.pos + 0] = (byte)(value >> 8);
	    this.buf[this.pos + 1] = (byte)value;
	    this.pos += 2;
	}
	@Override public void putint4(int value) throws IOException {
	    this.buf[this.pos + 0] = (byte)(value >> 24);
	    this.buf[this.pos + 1] = (byte)(value >> 16);
	    this.buf[this.pos + 2] = (byte)(value >> 8);
	    this.buf[this.pos + 3] = (byte)value;
	    this.pos += 4;
	}
	
	@Override public byte getint1(byte[] buf, int pos) {
		return buf[pos];
	}
	
	@Override public short getint1u(byte[] buf, int pos) {
		return (short)(buf[pos] & 0xff);
	}
	
	/**
	 * pos++ changes only the parameter copy, so nothing outside this call moves.
	 */
	@Override public short getint2(byte[] buf, int pos) {
		return (short)(
			((buf[pos++]) & 0xff) << 8 |
			(buf[pos++]) & 0xff);
	}
	
	@Override public int getint2u(byte[] buf, int pos) {
		return (
				((buf[pos++]) & 0xff) << 8 |
				(buf[pos++]) & 0xff);
	}
	
	@Override public int getint4(byte[] buf, int pos) {
		return (
			((buf[pos++]) & 0xff) << 24 |
			((buf[pos++]) & 0xff) << 16 |
			((buf[pos++]) & 0xff) << 8 |
			(buf[pos++]) & 0xff);
	}
	
	@Override public long getint4u(byte[] buf, int pos) {
		return 0xffffffffL & (
			((buf[pos++]) & 0xff) << 24 |
			((buf[pos++]) & 0xff) << 16 |
			((buf[pos++]) & 0xff) << 8 |
			(buf[pos++]) & 0xff);
	}
	
	@Override public void setint1(int value, byte[] buf, int pos) {
	    buf[pos + 0] = (byte)value;
	}
	/**
	 * Only the low 16 bits of value are stored, so 0x12345 writes 0x23 0x45.
	 */
	@Override public void setint2(int value, byte[] buf, int pos) {
	    buf[pos + 0] = (byte)(value >> 8);
	    buf[pos + 1] = (byte)value;
	}
	@Override public void setint4(int value, byte[] buf, int pos) {
	    buf[pos + 0] = (byte)(value >> 24);
	    buf[pos + 1] = (byte)(value >> 16);
	    buf[pos + 2] = (byte)(value >> 8);
	    buf[pos + 3] = (byte)value;
	}
}
