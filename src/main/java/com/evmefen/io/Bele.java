package com.evmefen.io;

import java.io.IOException;

/**
 * Interfaccia di accesso ai tipi lineari e binari supportati da Java.
 * Consente di leggere e scrivere su stream e di codificare/decodificare su array di bytes.
 */
public interface Bele {

	short   getint2()  throws IOException;
	int   	getint2u() throws IOException;
	int   	getint4()  throws IOException;
	long  	getint4u() throws IOException;

	void putint1(int value) throws IOException;
	void putint2(int value) throws IOException;
	void putint4(int value) throws IOException;

	byte  getint1(byte[] buf, int pos);
	short getint1u(byte[] buf, int pos);
	short getint2(byte[] buf, int pos);
	int   getint2u(byte[] buf, int pos);
	int   getint4(byte[] buf, int pos);
	long  getint4u(byte[] buf, int pos);

	void  setint1(int value, byte[] buf, int pos);
	void  setint2(int value, byte[] buf, int pos);
	void  setint4(int value, byte[] buf, int pos);
}
