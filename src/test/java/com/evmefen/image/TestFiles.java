/*
 * Builds in-memory test inputs: JPEG, PNG, PSD and TIFF files with chosen metadata blocks, plus
 * IPTC data sets, 8BIM resources and XMP packets to put in them. Every builder composes its result
 * from concat, ascii and be, so all multi-byte fields outside Tiff are big-endian. Tiff gathers
 * entries per IFD first, then bytes() lays out the whole file in two passes: first it computes
 * positions, then it writes entries and their out-of-line values.
 */
package com.evmefen.image;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Builds the small image files the tests read and write.
 */
public class TestFiles {

	/**
	 * The platform's sRGB ICC profile bytes, ready to embed as a colour profile.
	 */
	public static final byte[] SRGB = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (byte[] p : parts)
			os.writeBytes(p);
		return os.toByteArray();
	}

	/**
	 * ISO-8859-1 maps each char up to U+00FF to one byte, so an e acute becomes a single byte that
	 * is not valid UTF-8.
	 */
	public static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes the low-order byte last and drops any bits above the requested width; e.g. be(2,
	 * 258): b[1] = 2, v becomes 1, b[0] = 1, giving {1, 2}.
	 */
	static byte[] be(int bytes, long v) {
		byte[] b = new byte[bytes];
		for (int j = bytes - 1; j >= 0; j--, v >>= 8)
			b[j] = (byte)v;
		return b;
	}

	public static byte[] md5(byte[] b) throws Exception {
		return MessageDigest.getInstance("MD5").digest(b);
	}

	public static File write(File dir, String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	public static String xml(byte[] metadata) {
		return new String(metadata, StandardCharsets.UTF_8);
	}

	/** An image of w x h pixels written by ImageIO in the given format. */
	public static byte[] imageIO(String format, int w, int h) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image has all pixels zero, so the picture is black.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, os);
		return os.toByteArray();
	}

	/** IPTC record 2 data set. */
	public static byte[] iptc(int dataSet, String value) {
		byte[] v = ascii(value);
		// Tag marker 0x1c, record 2, data set number, two-byte length, then the value; e.g.
		// iptc(25, "one") gives 1c 02 19 00 03 'o' 'n' 'e'.
		return concat(new byte[] {0x1c, 2, (byte)dataSet}, be(2, v.length), v);
	}

	/** One 8BIM resource with an empty name. */
	public static byte[] psResource(int id, byte[] data) {
		// The two zero bytes form the empty, even-padded name; data of odd length gets one zero
		// pad byte (length & 1), so 5 bytes of data take 6.
		return concat(ascii("8BIM"), be(2, id), new byte[2], be(4, data.length), data, new byte[data.length & 1]);
	}

	/** Photoshop ResolutionInfo (1005) data for dpi in both directions. */
	public static byte[] resolutionInfo(int dpi) {
		// Each resolution is 16.16 fixed point, e.g. 300 dpi is 300 * 65536 = 19660800, followed
		// by two unit fields set to 1.
		return concat(be(4, dpi << 16), be(2, 1), be(2, 1), be(4, dpi << 16), be(2, 1), be(2, 1));
	}

	public static byte[] xmp(String properties) {
		// Properties go inside one rdf:Description that declares the dc, photoshop, xmpRights and
		// xmp prefixes, so callers may use only those prefixes unless they declare more.
		return ascii("<?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?><x:xmpmeta xmlns:x='adobe:ns:meta/'>"
			+ "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'><rdf:Description rdf:about=''"
			+ " xmlns:dc='http://purl.org/dc/elements/1.1/' xmlns:photoshop='http://ns.adobe.com/photoshop/1.0/'"
			+ " xmlns:xmpRights='http://ns.adobe.com/xap/1.0/rights/' xmlns:xmp='http://ns.adobe.com/xap/1.0/'>"
			+ properties + "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end='w'?>");
	}

	public static String caption(String text) {
		// The text is inserted unescaped, so callers pass markup characters already escaped, as in
		// "A &amp; B".
		return "<dc:description><rdf:Alt><rdf:li xml:lang='x-default'>" + text + "</rdf:li></rdf:Alt></dc:description>";
	}

	public static byte[] jpegSegment(int marker, byte[]... data) {
		byte[] d = concat(data);
		// The length counts its own two bytes but not the marker: 14 bytes of data give a length
		// of 16.
		return concat(new byte[] {(byte)0xff, (byte)marker}, be(2, d.length + 2), d);
	}

	/** An ImageIO JPEG of 40 x 30 pixels with the segments inserted right after SOI. */
	public static byte[] jpeg(byte[]... segments) throws Exception {
		byte[] j = imageIO("jpg", 40, 30);
		// Skipping the first two ImageIO bytes (its SOI) and writing SOI ahead places the given
		// segments before every segment ImageIO wrote.
		return concat(new byte[] {(byte)0xff, (byte)0xd8}, concat(segments), java.util.Arrays.copyOfRange(j, 2, j.length));
	}

	public static byte[] app13(byte[]... resources) {
		return jpegSegment(0xed, ascii("Photoshop 3.0\0"), concat(resources));
	}

	public static byte[] app1Xmp(byte[] xmp) {
		return jpegSegment(0xe1, ascii("http://ns.adobe.com/xap/1.0/\0"), xmp);
	}

	/** A PSD header for w x h RGB pixels, the image resources, and raw image data. */
	public static byte[] psd(int w, int h, byte[] resources) {
		// Signature, version 1, six reserved bytes, 3 channels, height before width, depth 8, mode
		// 3, empty colour mode data, length-prefixed resources, empty layer section, compression
		// 0, then zeroed pixel data.
		return concat(ascii("8BPS"), be(2, 1), new byte[6], be(2, 3), be(4, h), be(4, w), be(2, 8), be(2, 3),
			be(4, 0), be(4, resources.length), resources, be(4, 0), be(2, 0), new byte[w * h * 3]);
	}

	public static byte[] pngChunk(String type, byte[] data) {
		CRC32 crc = new CRC32();
		// PNG's CRC covers the type and data but not the length field.
		crc.update(ascii(type));
		crc.update(data);
		return concat(be(4, data.length), ascii(type), data, be(4, crc.getValue()));
	}

	/** A PNG of w x h RGB pixels with the chunks between IHDR and IDAT. */
	public static byte[] png(int w, int h, byte[]... chunks) {
		// IHDR sets bit depth 8 and colour type 2 with no interlace; the caller's chunks sit
		// between IHDR and IDAT, and IEND is empty.
		return concat(new byte[] {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
			pngChunk("IHDR", concat(be(4, w), be(4, h), new byte[] {8, 2, 0, 0, 0})), concat(chunks),
			pngChunk("IDAT", new byte[] {0x78, (byte)0x9c, 3, 0, 0, 0, 0, 1}), pngChunk("IEND", new byte[0]));
	}

	/**
	 * Lays out a TIFF: each IFD is followed by the values that do not fit in its entries.
	 */
	public static class Tiff {
		final ByteOrder order;
		/**
		 * A TreeMap per IFD keeps entries in ascending tag order when written; each value is
		 * {type, count, value}.
		 */
		final List<TreeMap<Integer, Object[]>> ifds = new ArrayList<TreeMap<Integer, Object[]>>();

		public Tiff(boolean bigEndian) {
			order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		}

		public int ifd() {
			ifds.add(new TreeMap<Integer, Object[]>());
			return ifds.size() - 1;
		}

		/** value is a byte[] in file order, an Integer IFD index, or a byte[][] blob to point at. */
		public Tiff put(int ifd, int tag, int type, int count, Object value) {
			// Putting a tag again replaces the earlier entry, which rationals relies on.
			ifds.get(ifd).put(tag, new Object[] {type, count, value});
			return this;
		}

		public Tiff shorts(int ifd, int tag, int... v) {
			ByteBuffer b = ByteBuffer.allocate(v.length * 2).order(order);
			for (int x : v)
				b.putShort((short)x);
			return put(ifd, tag, 3, v.length, b.array());
		}

		public Tiff longs(int ifd, int tag, int... v) {
			ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(order);
			for (int x : v)
				b.putInt(x);
			return put(ifd, tag, 4, v.length, b.array());
		}

		public Tiff rationals(int ifd, int tag, int... v) {
			longs(ifd, tag, v);
			// Reuses the LONG bytes under type 5 with the count halved, since each rational is a
			// pair; rationals(0, 282, 72, 1) gives count 1 and 8 bytes, stored after the IFD.
			return put(ifd, tag, 5, v.length / 2, ifds.get(ifd).get(tag)[2]);
		}

		public Tiff ascii(int ifd, int tag, String s) {
			// The count includes the trailing NUL: "abc" gives count 4, which still fits in the
			// entry.
			return put(ifd, tag, 2, s.length() + 1, TestFiles.ascii(s + "\0"));
		}

		public Tiff link(int ifd, int tag, int sub) {
			// An Integer value makes bytes() write the offset of that IFD.
			return put(ifd, tag, 4, 1, sub);
		}

		/** One strip of w x h RGB pixels. */
		public Tiff rgb(int ifd, int w, int h) {
			// Width, length, 8 bits per sample, photometric 2 and 3 samples per pixel; the strip
			// offset is a byte[][] so the pixels always go after the IFD and the entry points at
			// them.
			shorts(ifd, 256, w).shorts(ifd, 257, h).shorts(ifd, 258, 8, 8, 8).shorts(ifd, 262, 2).shorts(ifd, 277, 3);
			put(ifd, 273, 4, 1, new byte[][] {new byte[w * h * 3]});
			return longs(ifd, 279, w * h * 3);
		}

		static int external(Object v) {
			byte[] b = v instanceof byte[][] ? ((byte[][])v)[0] : v instanceof byte[] ? (byte[])v : null;
			// 0 for an IFD link or an inline value of up to 4 bytes; otherwise the length rounded
			// up to even, e.g. 5 bytes take 6, and a byte[][] is external even when short.
			return b == null || b.length <= 4 && !(v instanceof byte[][]) ? 0 : (b.length + 1) & ~1;
		}

		/** The TIFF bytes; the header points at chain[0], each IFD of the chain at the next. */
		public byte[] bytes(int... chain) {
			// First pass: after the 8-byte header each IFD takes 2 + 12 per entry + 4, then its
			// external values; one IFD with three inline entries spans 8 to 50.
			int[] pos = new int[ifds.size()];
			int p = 8;
			for (int i = 0; i < ifds.size(); i++) {
				pos[i] = p;
				p += 2 + 12 * ifds.get(i).size() + 4;
				for (Object[] e : ifds.get(i).values())
					p += external(e[2]);
			}
			ByteBuffer b = ByteBuffer.allocate(p).order(order);
			// chain must not be empty, as chain[0] is read here.
			b.put(TestFiles.ascii(order == ByteOrder.BIG_ENDIAN ? "MM" : "II")).putShort((short)42).putInt(pos[chain[0]]);
			for (int i = 0; i < ifds.size(); i++) {
				int next = 0;
				// IFDs missing from the chain, such as ones reached only by link, get a next
				// offset of 0.
				for (int c = 0; c < chain.length - 1; c++)
					if (chain[c] == i)
						next = pos[chain[c + 1]];
				b.position(pos[i]);
				// External values of this IFD are written from just after its entry table, in tag
				// order, matching the first pass.
				int data = pos[i] + 2 + 12 * ifds.get(i).size() + 4;
				b.putShort((short)ifds.get(i).size());
				for (java.util.Map.Entry<Integer, Object[]> en : ifds.get(i).entrySet()) {
					Object[] e = en.getValue();
					b.putShort((short)(int)en.getKey()).putShort((short)(int)(Integer)e[0]).putInt((Integer)e[1]);
					if (e[2] instanceof Integer)
						b.putInt(pos[(Integer)e[2]]);
					else if (external(e[2]) == 0)
						b.put(java.util.Arrays.copyOf((byte[])e[2], 4));
					else {
						byte[] v = e[2] instanceof byte[][] ? ((byte[][])e[2])[0] : (byte[])e[2];
						b.putInt(data);
						// Saves the table position, writes the value at the data cursor and
						// returns; the pad byte of an odd value stays zero from allocate.
						int here = b.position();
						b.position(data);
						b.put(v);
						b.position(here);
						data += external(e[2]);
					}
				}
				b.putInt(next);
			}
			return b.array();
		}
	}
}
