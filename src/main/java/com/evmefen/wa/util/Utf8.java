package com.evmefen.wa.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

public class Utf8 {

	/**
	 * Thrown when bytes are not valid UTF-8.
	 */
	public static class BadEncoding extends Exception {
		public BadEncoding(String msg) {
			super(msg);
		}
	}

	public static char[] utf8ToUnicode(byte[] buf) throws BadEncoding {
		try {
			CharBuffer cb = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buf));
			char[] ca = new char[cb.remaining()];
			cb.get(ca);
			return ca;
		} catch (CharacterCodingException ex) {
			throw new BadEncoding(ex.toString());
		}
	}

	/**
	 * Returns valid UTF-8: valid sequences are kept, and each stray byte is taken as the
	 * ISO-8859-1 character of the same value.
	 */
	public static byte[] repair(byte[] buf) {
		CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder();
		ByteBuffer in = ByteBuffer.wrap(buf);
		// a sequence of n bytes gives at most n chars, a stray byte one
		CharBuffer out = CharBuffer.allocate(buf.length);
		while (dec.decode(in, out, true).isError())
			out.put((char)(in.get() & 0xff));
		dec.flush(out);
		out.flip();
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}
}
