/*
 * Reads PSD metadata: create checks the six-byte signature and version in place without consuming
 * them, and the constructor then reads the fixed 26-byte header into fields. getMetadata continues
 * reading from where the constructor stopped. It maps the color mode, skips the color mode data,
 * and reads the image resources into a fragment that feeds a PhotoshopResourceBlock. It then skips
 * the next section, reads the compression code and records where image data begins.
 * createMetadataReplacer hands the same input buffer to a PsdMetadataReplacer.
 */
package com.evmefen.image;

import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Classe per la gestione dei file PSD.<br>
 * Tramite l'oggetto {@link #sisb} e' possibile effettuare operazioni di lettura, come ad esempio
 * recuperare i metadati.
 */
public class PsdFile implements ImageFileHandler
	{
	// flags per log di errore
	private static final byte LL_ERROR = 1;
	private static final byte LL_DEBUG = 2;
	private static final byte LL_TRACE = 3;

	// Livello di log che si desidera
	private static final byte LL = LL_DEBUG;
	private static final boolean LOG = true;
	private static final boolean LOG_ERROR = LOG && (LL >= LL_ERROR);
	private static final boolean LOG_DEBUG = LOG && (LL >= LL_DEBUG);
	private static final boolean LOG_TRACE = LOG && (LL >= LL_TRACE);

	static final Logger log = Logger.getLogger("psd");

	static final byte[] sig = {'8', 'B', 'P', 'S', 0, 1};


	SeekableInputStreamBuffer sisb;

	int width, height, imageDataOffset, nChannels, bitsPerChannel, colorMode, compression;


	private PsdFile (SeekableInputStreamBuffer sisb)
		{
		this.sisb = sisb;
		try
			{
			// Skips 12 bytes: the 4-byte signature, 2-byte version and 6 reserved bytes; the 14
			// bytes read next complete the 26-byte header. A read failure is only logged, leaving
			// unread fields at zero.
			sisb.skip(sig.length + 6); // 6 = "reserved"
			nChannels = sisb.getint2u();
			height = sisb.getint4();
			width = sisb.getint4();
			bitsPerChannel = sisb.getint2u();
			colorMode = sisb.getint2u();
			}
		catch (Exception ex)
			{
			log.error(ex);
			}
		}


	public static PsdFile create (SeekableInputStreamBuffer sisb)
		{
		try
			{
			// Compares the signature at the current position without skipping it, so the
			// constructor can skip it together with the reserved bytes.
			sisb.fillSome(sig.length);
			for (int j = 0; j < sig.length; ++j)
				{
				if (sisb.buf[sisb.pos + j] != sig[j])
					{
					return null;
					}
				}
			}
		catch (Exception ex)
			{
			log.error(ex);
			return null;
			}
		return new PsdFile(sisb);
		}


	public void reset () throws IOException
		{
		sisb.reset();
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
		meta.fileType = ImageMetadata.FT_PSD;
		meta.height = height;
		meta.width = width;
		meta.bitsPerSample = (short)bitsPerChannel;
		meta.samplesPerPixel = (short)nChannels;

		// Extra samples are the channels beyond the mode's color channels, e.g. RGB with 4
		// channels gives 4 - 3 = 1; multichannel counts every channel as extra and sets no
		// photometric value.
		switch (colorMode)
			{
			case 0:
				meta.colorType = ImageMetadata.CT_BW;
				meta.photometricInterpretation = TiffFile.PHOTOM_BLACK_IS_ZERO;
				meta.tiffExtraSamples = 0;
				break;
			case 1:
				meta.colorType = ImageMetadata.CT_GS;
				meta.photometricInterpretation = TiffFile.PHOTOM_BLACK_IS_ZERO;
				meta.tiffExtraSamples = nChannels - 1;
				break;

			case 2:
				meta.colorType = ImageMetadata.CT_PALETTE;
				meta.photometricInterpretation = TiffFile.PHOTOM_PALETTE;
				meta.tiffExtraSamples = nChannels - 1;
				break;

			case 3:
				meta.colorType = ImageMetadata.CT_RGB;
				meta.photometricInterpretation = TiffFile.PHOTOM_RGB;
				meta.tiffExtraSamples = nChannels - 3;
				break;

			case 4:
				meta.colorType = ImageMetadata.CT_CMYK;
				meta.photometricInterpretation = TiffFile.PHOTOM_SEPARATED;
				meta.tiffExtraSamples = nChannels - 4;
				break;

			case 7:
				meta.colorType = ImageMetadata.CT_MULTICHANNEL;
				meta.tiffExtraSamples = nChannels;
				break;

			case 8:
				meta.colorType = ImageMetadata.CT_DUOTONE;
				meta.photometricInterpretation = TiffFile.PHOTOM_BLACK_IS_ZERO;
				meta.tiffExtraSamples = nChannels - 1;
				break;

			case 9:
				meta.colorType = ImageMetadata.CT_LAB;
				meta.photometricInterpretation = TiffFile.PHOTOM_CIE_LAB;
				meta.tiffExtraSamples = nChannels - 3;
				break;

			default:
				return null; // unknown colorMode
			}

		// Skip "Color Mode Data"
		meta.tiffAlphaPreMultiplied = false;
		// Each section is prefixed by a 4-byte length; sections are read in file order, so these
		// reads must follow the header exactly.
		int len = sisb.getint4();
		if (len > 0)
			{
			sisb.skip(len);
			}

		len = sisb.getint4();
		if (len <= 0)
			{
			return null; // no image resources, not supported
			}

		byte[] buf = new byte[len];
		// Position is taken before reading, so the fragment's offset is where the resource data
		// starts in the file.
		long pos = sisb.getPosition ();
		sisb.read(buf, 0, len);
		meta.addPsResourceFragment ( new PsResourceFragment (pos, buf) );

		PhotoshopResourceBlock prb = new PhotoshopResourceBlock (meta.getPsResourceFragments() );
		prb.updateImageMetadata (meta);

		// Skip Resource Sections
		len = sisb.getint4();
		if (len > 0)
			{
			sisb.skip(len);
			}

		compression = sisb.getint2u();
		// Codes 2 and 3 both map to ZIP; any other code leaves meta.compression as ImageMetadata
		// set it.
		switch (compression)
			{
			case 0:
				meta.compression = TiffFile.COMPR_NONE;
				break;
			case 1:
				meta.compression = TiffFile.COMPR_PACKBITS;
				break;
			case 2:
			case 3:
				meta.compression = TiffFile.COMPR_ZIP;
				break;
			}

		// PackBits data starts with a table of 2-byte row lengths
		if (meta.compression == TiffFile.COMPR_PACKBITS)
			{
			// One 2-byte count per row per channel, e.g. 100 rows and 3 channels skip 600 bytes.
			sisb.skip(height * nChannels * 2);
			}

		// The position after the compression code and any row table is where pixel data begins.
		imageDataOffset = (int) sisb.getPosition();

		return meta;
		}


	public MetadataReplacer createMetadataReplacer (SeekableOutputStreamBuffer sosb)
		{
		return new PsdMetadataReplacer(sisb, sosb);
		}
	}
