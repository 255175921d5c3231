/*
 * Reads PNG metadata by checking the eight-byte signature, then walking chunks in stream order and
 * filling an ImageMetadata from the header, physical-resolution, ICC-profile, sRGB, XMP text and
 * transparency chunks. create checks the signature and leaves the shared input buffer just past
 * it, so the first nextChunk call in getMetadata lands on the first chunk header. nextChunk stores
 * the current chunk's length and type in fields that getMetadata reads while dispatching. Each
 * branch tracks the data bytes it consumed, so the rest of the chunk plus its CRC can be skipped.
 * The walk stops at the first image-data or end chunk.
 */
package com.evmefen.image;

import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

import java.io.IOException;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

public class PngFile implements ImageFileHandler
	{
	// flags per log di errore
	private static final byte LL_ERROR = 1;
	private static final byte LL_DEBUG = 2;
	private static final byte LL_TRACE = 3;

	// Livello di log che si desidera
	private static final byte LL = LL_DEBUG;
	private static final boolean LOG = true;
	/**
	 * With LL set to LL_DEBUG (2), these flags work out to LOG_ERROR and LOG_DEBUG true and
	 * LOG_TRACE false.
	 */
	private static final boolean LOG_ERROR = LOG && (LL >= LL_ERROR);
	private static final boolean LOG_DEBUG = LOG && (LL >= LL_DEBUG);
	private static final boolean LOG_TRACE = LOG && (LL >= LL_TRACE);

	static final Logger log = Logger.getLogger("png");

	static final byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

	static final int CT_IDAT = 0x49444154;

	static final int CT_IEND = 0x49454E44;

	static final int CT_IHDR = 0x49484452;

	static final int CT_iCCP = 0x69434350;

	static final int CT_iTXt = 0x69545874;

	static final int CT_pHYs = 0x70485973;

	static final int CT_sRGB = 0x73524742;

	static final int CT_tEXt = 0x74455874;

	static final int CT_tRNS = 0x74524E53;


	static final byte BIT_PALETTE = 1;

	static final byte BIT_COLOR = 2;

	static final byte BIT_ALPHA = 4;

	static final byte COLOR_TYPE_GRAY = 0;

	static final byte COLOR_TYPE_PALETTE = BIT_COLOR | BIT_PALETTE;

	static final byte COLOR_TYPE_RGB = BIT_COLOR;

	static final byte COLOR_TYPE_RGB_ALPHA = BIT_COLOR | BIT_ALPHA;

	static final byte COLOR_TYPE_GRAY_ALPHA = BIT_ALPHA;

	static final byte[] XMP_KEY = "XML:com.adobe.xmp".getBytes();


	SeekableInputStreamBuffer sisb;

	int chunkDataLen, chunkType, chunkCrc;

	byte[] psResourceBlock;

	/**
	 * Linked-list node for one full inflate output segment; next points to the segment produced
	 * before it, so the list runs newest first.
	 */
	class Seg
		{
		Seg next;

		byte[] buf;

		Seg ()
			{
			}


		Seg (Seg next, byte[] buf)
			{
			this.next = next;
			this.buf = buf;
			}
		}


	private PngFile (SeekableInputStreamBuffer sisb)
		{
		this.sisb = sisb;
		}


	public static PngFile create (SeekableInputStreamBuffer sisb)
		{
		try
			{
			// Buffers at least the signature bytes so they can be compared in place at sisb.pos;
			// any mismatch or read failure yields null instead of a handler.
			sisb.fillSome(sig.length);
			for (int j = 0; j < sig.length; ++j)
				{
				if (sisb.buf[sisb.pos + j] != sig[j])
					{
					return null;
					}
				}
			// Consumes the signature only on a match, so chunk parsing starts at the first chunk's
			// length field.
			sisb.skip(sig.length);
			}
		catch (Exception ex)
			{
			log.error(ex);
			return null;
			}
		return new PngFile(sisb);
		}


	public void reset () throws IOException
		{
		sisb.reset();
		}


	void nextChunk () throws ImageFileException, IOException
		{
		// A chunk starts with a 4-byte data length and a 4-byte type; the length is checked
		// against the bytes left after these eight, so a negative or overlong value fails here
		// rather than in a later read or skip.
		chunkDataLen = sisb.getint4();
		chunkType = sisb.getint4();
		if (chunkDataLen < 0 || chunkDataLen > sisb.sis.length() - sisb.getPosition())
			{
			throw new IOException("Invalid PNG chunk length: " + chunkDataLen);
			}
		}


	/**
	 * E' qui che tali informazioni vengono estratte
	 * @throws Exception
	 * @return Oggetto con le informazioni sui metadati del file, come larghezza, altezza, profondita' in bits, ecc.
	 */
	public ImageMetadata getMetadata () throws Exception
		{
		ImageMetadata meta = new ImageMetadata();

		meta.isRaster = true;
		meta.fileType = ImageMetadata.FT_PNG;
		meta.samplesPerPixel = 1;

		boolean skipTheRest = false;

		do
			{
			nextChunk ();
			// restlen counts the data bytes not yet read; each case subtracts what it consumed so
			// the skip after the switch lands on the next chunk.
			int restlen = chunkDataLen;

			switch (chunkType)
				{
				case CT_IDAT:
					// Image data ends the header scan; its data and CRC are still skipped below
					// before the loop exits.
					skipTheRest = true;
					break;
				case CT_IHDR:
				{
				meta.width = sisb.getint4();
				meta.height = sisb.getint4();
				meta.bitsPerSample = (short) sisb.getint1u();
				int colortype = sisb.getint1u();
				sisb.getint1u(); // compression
				sisb.getint1u(); // filter
				sisb.getint1u(); // interlace
				// The header data is 13 bytes: width 4, height 4, then five single bytes.
				restlen -= 13;
				switch (colortype)
					{
					case COLOR_TYPE_GRAY:
						meta.photometricInterpretation = TiffFile.PHOTOM_BLACK_IS_ZERO;
						break;
					// Falls through to the RGB case so RGBA gets RGB's settings plus one extra
					// sample, giving 3 + 1 = 4 samples after the loop.
					case COLOR_TYPE_RGB_ALPHA:
						meta.tiffExtraSamples = 1;
					case COLOR_TYPE_RGB:
						meta.photometricInterpretation = TiffFile.PHOTOM_RGB;
						meta.samplesPerPixel = 3;
						break;
					case COLOR_TYPE_PALETTE:
						meta.photometricInterpretation = TiffFile.PHOTOM_PALETTE;
						break;
					case COLOR_TYPE_GRAY_ALPHA:
						meta.tiffExtraSamples = 1;
						meta.photometricInterpretation = TiffFile.PHOTOM_BLACK_IS_ZERO;
						break;
					}
				break;
				}

				case CT_pHYs:
				{
				// Records where the resolution data starts in the stream, before it is read.
				meta.pngResolutionPos = sisb.getPosition();
				int xpixelsperunit = sisb.getint4();
				int ypixelsperunit = sisb.getint4();
				int unit = sisb.getint1u();
				restlen -= 9;
				// Unit 1 means pixels per metre; the value is converted to per inch and rounded to
				// one decimal, e.g. 11811 gives 299.9994, times 10 plus 0.5 truncates to 3000, so
				// 300.0. Other units leave the resolution unset.
				if (unit == 1)
					{
					meta.xres = ((int) (xpixelsperunit * 0.0254 * 10 + 0.5)) / 10.0;
					meta.yres = ((int) (ypixelsperunit * 0.0254 * 10 + 0.5)) / 10.0;
					}
				break;
				}

				case CT_iCCP:
				{
				byte[] buf = new byte[chunkDataLen];
				sisb.read(buf, 0, chunkDataLen);
				restlen -= chunkDataLen;
				// The chunk holds a NUL-terminated profile name, a compression-method byte that
				// must be 0, then the zlib stream; j ends on the NUL, and data that is too short
				// or names another method leaves the profile unset.
				int j = 0;
				for (; j < chunkDataLen && buf[j] != 0; ++j)
					{
					;
					}
				if (j + 2 >= chunkDataLen || buf[j + 1] != 0)
					{
					break;
					}
				Inflater infl = new Inflater();
				infl.setInput(buf, j + 2, chunkDataLen - j - 2);
				Seg seg = null;
				int count = 0;
				// Output is inflated into 32000-byte segments: each full segment is pushed onto
				// the list and a fresh buffer taken, and the first short result or finished stream
				// ends the loop with ac bytes left in obuf.
				int segsize = 32000;
				byte[] obuf = new byte[segsize];

				int ac = 0;
				try
					{
					while (true)
						{
						ac = infl.inflate(obuf);

						if (ac != segsize || infl.finished())
							{
							break;
							}
						count += segsize;
						seg = new Seg(seg, obuf);
						obuf = new byte[segsize];
						}
					}
				finally
					{
					// Releases the inflater's native resources even when inflate throws on bad
					// data.
					infl.end();
					}
				count += ac;
				if (count > 0)
					{
					// Assembles back to front: the last buffer's ac bytes go at the end, then each
					// listed segment just before the previous one; e.g. 70000 bytes gives the
					// 6000-byte tail at 64000 and two 32000-byte segments at 32000 and 0.
					byte[] pout = new byte[count];
					int off = count - ac;

					if (ac > 0)
						{
						System.arraycopy(obuf, 0, pout, off, ac);
						}
					for (; seg != null; seg = seg.next)
						{
						off -= seg.buf.length;
						System.arraycopy(seg.buf, 0, pout, off, seg.buf.length);
						}
					meta.iccProfile = pout;
					}
				break;
				}

				case CT_sRGB:
					meta.colorSpace = 1; // sRGB
					sisb.getint1u(); // rendering intent
					--restlen;
					break;

				case CT_iTXt:
					{
					byte[] buf = new byte[chunkDataLen];
					sisb.read(buf, 0, chunkDataLen);
					restlen -= chunkDataLen;
					int j = 0;
					// Matches the keyword against XMP_KEY byte by byte; j equals the key length
					// only when the whole key matched.
					for (; j < buf.length && j < XMP_KEY.length && buf[j] == XMP_KEY[j]; ++j)
						{
						;
						}
					if (j == XMP_KEY.length && j + 5 <= chunkDataLen)
						{
						// The five bytes are the keyword NUL, compression flag, compression method
						// and the NULs of an empty language tag and translated keyword, so the
						// packet starts right after them.
						j += 5; // + compression (1 byte) + NUL
						byte[] xmppacket = new byte[chunkDataLen - j];
						System.arraycopy(buf, j, xmppacket, 0, chunkDataLen - j);
						meta.setXmpBuf(xmppacket);
						}
					break;
					}
				case CT_tRNS:
					// Transparency data is not read; it only adds one extra sample, and its whole
					// length is skipped below.
					meta.tiffExtraSamples = 1;
					break;
				}
			sisb.skip(restlen + 4); // 4 for CRC
			}
		while (!skipTheRest && chunkType != CT_IEND); // loop until IDAT or IEND

		// Extra samples from the header or transparency chunk are added here, e.g. gray with alpha
		// ends at 1 + 1 = 2.
		meta.samplesPerPixel += meta.tiffExtraSamples;

		// Colour type follows the photometric interpretation; gray at bit depth 1 is reported as
		// black and white.
		switch (meta.photometricInterpretation)
			{
			case TiffFile.PHOTOM_BLACK_IS_ZERO:
				if (meta.bitsPerSample == 1)
					{
					meta.colorType = ImageMetadata.CT_BW;
					}
				else
					{
					meta.colorType = ImageMetadata.CT_GS;
					}
				break;
			case TiffFile.PHOTOM_RGB:
				meta.colorType = ImageMetadata.CT_RGB;
				break;
			case TiffFile.PHOTOM_PALETTE:
				meta.colorType = ImageMetadata.CT_PALETTE;
				break;
			}

		if (psResourceBlock != null)
			{
			PhotoshopResourceBlock prb = new PhotoshopResourceBlock(psResourceBlock);
			prb.updateImageMetadata(meta);
			}

		return meta;
		}


	public MetadataReplacer createMetadataReplacer (SeekableOutputStreamBuffer sosb)
		{
		return null;
		}
	}
