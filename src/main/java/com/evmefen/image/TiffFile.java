/*
 * Reads a TIFF byte stream: it checks the header, walks the chain of image file directories to
 * pick the main full-resolution image, and reads tag values from it. getMetadata copies size,
 * resolution, colour and embedded-profile tags into an ImageMetadata, while toXMP turns the main,
 * Exif and GPS directories into an XMP packet through a SAX TransformerHandler. Ifd and IfdEntry
 * hold directories and their 12-byte entries and decode values on demand from one shared
 * SeekableInputStreamBuffer, whose byte order must be set from the header before any other
 * multi-byte read. Every value read repositions that shared buffer.
 */
package com.evmefen.image;

import com.evmefen.io.Bele;
import com.evmefen.io.MemorySeekableInputStream;
import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Each instance wraps one seekable buffer and caches the chosen main IFD when it is built; the
 * no-argument getters all start from that cached IFD.
 */
public class TiffFile implements ImageFileHandler {

	/**
	 * Byte-order marks from the first two header bytes; each mark repeats one byte, so reading it
	 * as an unsigned short gives the same number in either byte order, which is why it can be read
	 * before the order is known.
	 */
	public static final int _II = 0x4949;
	public static final int _MM = 0x4d4d;

	private static final byte LL_ERROR = 1;
	private static final byte LL_DEBUG = 2;
	private static final byte LL_TRACE = 3;

	/**
	 * Active log level; with LL_ERROR here, LOG_ERROR is true while LOG_DEBUG and LOG_TRACE are
	 * false, all fixed at compile time.
	 */
	private static final byte LL = LL_ERROR;

	private static final boolean LOG = true;
	private static final boolean LOG_ERROR = LOG && LL >= LL_ERROR;
	private static final boolean LOG_DEBUG = LOG && LL >= LL_DEBUG;
	private static final boolean LOG_TRACE = LOG && LL >= LL_TRACE;
	static final Logger log = Logger.getLogger("tiff");

	/**
	 * Eight-byte character-code prefix of an Exif coded-text value; processCodedTextValue writes a
	 * value only when its first eight bytes match this exactly.
	 */
	private static final byte[] EXIF_CC_ASCII = new byte[] {
		(byte)'A',(byte)'S',(byte)'C',(byte)'I',(byte)'I',(byte)0x00,(byte)0x00,(byte)0x00,
	};

	/**
	 * SimpleDateFormat pattern for TIFF date text of 19 characters; parseTiffDate and processDate
	 * expect 20 bytes, this text plus a trailing NUL.
	 */
	public static final String TIFF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

	/**
	 * Main-IFD tag numbers; several are declared again below under a second naming style with the
	 * same values, so either name matches, but two names for one number cannot both label cases of
	 * the same switch.
	 */
	public static final int TAG_NEW_SUBFILE_TYPE = 254;
	public static final int TAG_SUBFILE_TYPE = 255;
	public static final int TAG_IMAGE_WIDTH = 256;
	public static final int TAG_IMAGE_HEIGHT = 257;
	public static final int TAG_BITS_PER_SAMPLE = 258;
	public static final int TAG_PHOTOMETRIC_INTERPRETATION = 262;
	public static final int TAG_ORIENTATION = 274;	
	public static final int TAG_SAMPLES_PER_PIXEL = 277;
	public static final int TAG_XRESOLUTION = 282;
	public static final int TAG_YRESOLUTION = 283;
	public static final int TAG_RESOLUTION_UNIT = 296;
	public static final int TAG_TILE_OFFSETS = 324;
	public static final int TAG_TILE_BYTECOUNTS = 325;
	public static final int TAG_EXTRA_SAMPLES = 338;	
	public static final int TAG_PS_XMP = 700;
	public static final int TAG_PS_IPTC = 33723;
	public static final int TAG_PS_RESOURCE_BLOCK = 34377;	
	public static final int TAG_EXIF_IFD = 34665;
	public static final int TAG_ICC_PROFILE = 34675;
	public static final int TAG_GPS_INFO_IFD = 34853;
	public static final int TAG_EXIF_COLORSPACE = 40961;

	public static final int TAG_ImageWidth = 256;
	public static final int TAG_ImageLength = 257;
	public static final int TAG_BitsPerSample = 258;
	public static final int TAG_Compression = 259;
	public static final int TAG_PhotometricInterpretation = 262;
	public static final int TAG_Orientation = 274;	
	public static final int TAG_SamplesPerPixel = 277;
	public static final int TAG_PlanarConfiguration = 284;
	public static final int TAG_YCbCrSubSampling = 530;
	public static final int TAG_YCbCrPositioning = 531;
	public static final int TAG_XResolution = 282;
	public static final int TAG_YResolution = 283;
	public static final int TAG_ResolutionUnit = 296;
	public static final int TAG_StripOffsets = 273;
	public static final int TAG_RowsPerStrip = 278;
	public static final int TAG_StripByteCounts = 279;
	public static final int TAG_JPEGInterchangeFormat = 513;
	public static final int TAG_JPEGInterchangeFormatLength = 514;
	public static final int TAG_TransferFunction = 301;
	public static final int TAG_WhitePoint = 318;
	public static final int TAG_PrimaryChromaticities = 319;
	public static final int TAG_YCbCrCoefficients = 529;
	public static final int TAG_ReferenceBlackWhite = 532;
	public static final int TAG_DateTime = 306;
	public static final int TAG_ImageDescription = 270;
	public static final int TAG_Make = 271;
	public static final int TAG_Model = 272;
	public static final int TAG_Software = 305;
	public static final int TAG_Artist = 315;
	public static final int TAG_Copyright = 33432;

	//Metadati propri di Exif:
	public static final int TAG_EXIF_ExifVersion = 36864;
	public static final int TAG_EXIF_FlashpixVersion = 40960;
	public static final int TAG_EXIF_ColorSpace = 40961;
	public static final int TAG_EXIF_ComponentsConfiguration = 37121;
	public static final int TAG_EXIF_CompressedBitsPerPixel = 37122;
	public static final int TAG_EXIF_PixelXDimension = 40962;
	public static final int TAG_EXIF_PixelYDimension = 40963;
	public static final int TAG_EXIF_DateTimeOriginal = 36867;
	public static final int TAG_EXIF_DateTimeDigitized = 36868;
	public static final int TAG_EXIF_SubSecTime = 37520;
	public static final int TAG_EXIF_SubSecTimeOriginal = 37521;
	public static final int TAG_EXIF_SubSecTimeDigitized = 37522;
	public static final int TAG_EXIF_ImageUniqueID = 42016;

	/**
	 * Exif capture-setting tags, found in the IFD that the TAG_EXIF_IFD entry points to.
	 */
	public static final int TAG_EXIF_ExposureTime = 33434;
	public static final int TAG_EXIF_FNumber = 33437;
	public static final int TAG_EXIF_ExposureProgram = 34850;
	public static final int TAG_EXIF_SpectralSensitivity = 34852;
	public static final int TAG_EXIF_ISOSpeedRatings = 34855;
	public static final int TAG_EXIF_OECF = 34856;
	public static final int TAG_EXIF_ShutterSpeedValue = 37377;
	public static final int TAG_EXIF_ApertureValue = 37378;
	public static final int TAG_EXIF_BrightnessValue = 37379;
	public static final int TAG_EXIF_ExposureBiasValue = 37380;
	public static final int TAG_EXIF_MaxApertureValue = 37381;
	public static final int TAG_EXIF_SubjectDistance = 37382;
	public static final int TAG_EXIF_MeteringMode = 37383;
	public static final int TAG_EXIF_LightSource = 37384;
	public static final int TAG_EXIF_Flash = 37385;
	public static final int TAG_EXIF_FocalLength = 37386;
	public static final int TAG_EXIF_SubjectArea = 37396;
	public static final int TAG_EXIF_FlashEnergy = 41483;
	public static final int TAG_EXIF_SpatialFrequencyResponse = 41484;
	public static final int TAG_EXIF_FocalPlaneXResolution = 41486;
	public static final int TAG_EXIF_FocalPlaneYResolution = 41487;
	public static final int TAG_EXIF_FocalPlaneResolutionUnit = 41488;
	public static final int TAG_EXIF_SubjectLocation = 41492;
	public static final int TAG_EXIF_ExposureIndex = 41493;
	public static final int TAG_EXIF_SensingMethod = 41495;
	public static final int TAG_EXIF_FileSource = 41728;
	public static final int TAG_EXIF_SceneType = 41729;
	public static final int TAG_EXIF_CFAPattern = 41730;
	public static final int TAG_EXIF_CustomRendered = 41985;
	public static final int TAG_EXIF_ExposureMode = 41986;
	public static final int TAG_EXIF_WhiteBalance = 41987;
	public static final int TAG_EXIF_DigitalZoomRatio = 41988;
	public static final int TAG_EXIF_FocalLengthIn35mmFilm = 41989;
	public static final int TAG_EXIF_SceneCaptureType = 41990;
	public static final int TAG_EXIF_GainControl = 41991;
	public static final int TAG_EXIF_Contrast = 41992;
	public static final int TAG_EXIF_Saturation = 41993;
	public static final int TAG_EXIF_Sharpness = 41994;
	public static final int TAG_EXIF_DeviceSettingDescription = 41995;
	public static final int TAG_EXIF_SubjectDistanceRange = 41996;

	/**
	 * GPS tags, numbered from zero inside the IFD that TAG_GPS_INFO_IFD points to; they only carry
	 * this meaning there, which is why processGpsInfo handles them in a switch of its own.
	 */
	public static final int TAG_EXIF_GPSVersionID = 0;
	public static final int TAG_EXIF_GPSLatitudeRef = 1;
	public static final int TAG_EXIF_GPSLatitude = 2;
	public static final int TAG_EXIF_GPSLongitudeRef = 3;
	public static final int TAG_EXIF_GPSLongitude = 4;
	public static final int TAG_EXIF_GPSAltitudeRef = 5;
	public static final int TAG_EXIF_GPSAltitude = 6;
	public static final int TAG_EXIF_GPSTimeStamp = 7;
	public static final int TAG_EXIF_GPSSatellites = 8;
	public static final int TAG_EXIF_GPSStatus = 9;
	public static final int TAG_EXIF_GPSMeasureMode = 10;
	public static final int TAG_EXIF_GPSDOP = 11;
	public static final int TAG_EXIF_GPSSpeedRef = 12;
	public static final int TAG_EXIF_GPSSpeed = 13;
	public static final int TAG_EXIF_GPSTrackRef = 14;
	public static final int TAG_EXIF_GPSTrack = 15;
	public static final int TAG_EXIF_GPSImgDirectionRef = 16;
	public static final int TAG_EXIF_GPSImgDirection = 17;
	public static final int TAG_EXIF_GPSMapDatum = 18;
	public static final int TAG_EXIF_GPSDestLatitudeRef = 19;
	public static final int TAG_EXIF_GPSDestLatitude = 20;
	public static final int TAG_EXIF_GPSDestLongitudeRef = 21;
	public static final int TAG_EXIF_GPSDestLongitude = 22;
	public static final int TAG_EXIF_GPSDestBearingRef = 23;
	public static final int TAG_EXIF_GPSDestBearing = 24;
	public static final int TAG_EXIF_GPSDestDistanceRef = 25;
	public static final int TAG_EXIF_GPSDestDistance = 26;
	public static final int TAG_EXIF_GPSProcessingMethod = 27;
	public static final int TAG_EXIF_GPSAreaInformation = 28;
	public static final int TAG_EXIF_GPSDateStamp = 29;
	public static final int TAG_EXIF_GPSDifferential = 30;

	/**
	 * TIFF field value types as stored in each entry's type field; readIfd rejects any type above
	 * VT_DOUBLE, which keeps VT_LENGTHS[valueType] lookups in range.
	 */
	public static final byte VT_BYTE = (byte)1;
	public static final byte VT_ASCII = (byte)2;
	public static final byte VT_SHORT = (byte)3;
	public static final byte VT_LONG = (byte)4;
	public static final byte VT_RATIONAL = (byte)5;
	public static final byte VT_SBYTE = (byte)6;
	public static final byte VT_UNDEFINED = (byte)7;
	public static final byte VT_SSHORT = (byte)8;
	public static final byte VT_SLONG = (byte)9;
	public static final byte VT_SRATIONAL = (byte)10;
	public static final byte VT_FLOAT = (byte)11;
	public static final byte VT_DOUBLE = (byte)12;

	public static final int COMPR_NONE = 1;
	public static final int COMPR_CCITT_1D = 2;
	public static final int COMPR_CCITT_G3 = 3;
	public static final int COMPR_CCITT_G4 = 4;
	public static final int COMPR_LZW = 5;
	public static final int COMPR_JPEG_OLD = 6;
	public static final int COMPR_JPEG = 7;
	public static final int COMPR_ZIP = 8;
	public static final int COMPR_PACKBITS = 32773;

	//lens of the various value types:
	static final byte[] VT_LENGTHS = new byte[] { 0,1,1,2,4,8,1,1,2,4,8,4,8 };

	//Photometric interpretations:
	public static final byte PHOTOM_WHITE_IS_ZERO = 0;
	public static final byte PHOTOM_BLACK_IS_ZERO = 1;
	public static final byte PHOTOM_RGB = 2;
	public static final byte PHOTOM_PALETTE = 3;
	public static final byte PHOTOM_TRANSPARENCY_MASK = 4;
	public static final byte PHOTOM_SEPARATED = 5;
	public static final byte PHOTOM_Y_CB_CR = 6;
	public static final byte PHOTOM_CIE_LAB = 8;

	/**
	 * Shared read cursor over the file; every read method repositions it, so no caller may rely on
	 * its position after calling any of them.
	 */
	SeekableInputStreamBuffer sisb;
	/**
	 * Offset of the first IFD taken from the header; it stays 0 when the header is not valid TIFF,
	 * which makes getFullResolutionIfd return null at once.
	 */
	long firstIfd;
	/**
	 * Main image IFD chosen once at construction; getMetadata, the position getters and the
	 * no-argument Exif and GPS lookups start from it, and it is null when none was found.
	 */
	Ifd fullResolutionIfd;
	/**
	 * Raw bytes given to the public constructor; the private constructor leaves this null.
	 */
	byte[] buf;

	/**
	 * Parses the header in order: byte-order mark, magic number, then the first-IFD offset. Any
	 * mismatch or exception leaves firstIfd at 0 and fullResolutionIfd null, so failure shows up
	 * later as getMetadata returning null instead of as an exception here.
	 */
	public TiffFile(byte[] buf) {
		this.buf = buf;
		this.sisb = new SeekableInputStreamBuffer(new MemorySeekableInputStream(buf));
		try {
			int byteOrder = sisb.getint2u();
			if(byteOrder == _II || byteOrder == _MM) {
				// All later multi-byte reads go through sisb.bele, so this must precede the magic
				// and offset reads; it receives true only for the MM mark.
				sisb.setBele(byteOrder == _MM);
				int tiffMagic = sisb.bele.getint2u();
				// 42 is the TIFF magic number; any other value leaves the object without an IFD.
				if(tiffMagic == 42) {
					this.firstIfd = sisb.bele.getint4u();
					// Walks the IFD chain now, so the result is cached for all later getters.
					this.fullResolutionIfd = getFullResolutionIfd();
				}
			}
		}
		catch(Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * Used by create after the header has been checked; the buffer is already past the header and
	 * set to the right byte order.
	 */
	private TiffFile(SeekableInputStreamBuffer sisb, long firstIfd) {
		this.sisb = sisb;
		this.firstIfd = firstIfd;
		this.fullResolutionIfd = getFullResolutionIfd();
	}

	/**
	 * Returns a TiffFile only when the header is valid and a main IFD exists; otherwise rewinds
	 * the buffer to 0 and returns null, so another format can be tried on the same buffer. An
	 * exception is logged and also yields null, without that rewind.
	 */
	public static TiffFile create(SeekableInputStreamBuffer sisb) {
		try {
			int byteOrder = sisb.getint2u();
			if(byteOrder == _II || byteOrder == _MM) {
				sisb.setBele(byteOrder == _MM);
				int tiffMagic = sisb.bele.getint2u();
				if(tiffMagic == 42) {
					TiffFile tif = new TiffFile(sisb, sisb.bele.getint4u());
					// Walks the chain again here; the constructor already stored the same result
					// in fullResolutionIfd.
					if(tif.getFullResolutionIfd() != null)
						return tif;
				}
			}
			sisb.pos = 0;
			return null;
		}
		catch(Exception ex) {
			log.error(ex);
			return null;
		}
	}
	
	@Override
	public void reset() throws IOException {
		sisb.reset();		
	}

	/**
	 * Position getters for the main IFD; each returns 0 when the tag is missing or has an
	 * unexpected type.
	 */
	public long getResolutionUnitPos() {
		return getResolutionUnitPos(fullResolutionIfd);
	}

	public long getXResPos() {
		return getXResPos(fullResolutionIfd);
	}

	public long getYResPos() {
		return getYResPos(fullResolutionIfd);
	}

	/**
	 * Computes the file position of the ResolutionUnit value field: IFD start, plus 2 for the
	 * entry count, plus 12 bytes per preceding entry, plus 8 for tag, type and count. For an IFD
	 * at 8 and entry index 5 that is 8 + 2 + 60 + 8 = 78. Only a SHORT entry gets a position; any
	 * other type gives 0.
	 */
	public long getResolutionUnitPos(Ifd ifd) {
		IfdEntry e;
		if((e = ifd.get(TAG_RESOLUTION_UNIT)) != null && e.valueType == VT_SHORT)
			return ifd.fileOffset + 2 + 12 * e.index + 8;
		return 0;
	}

	/**
	 * Returns the offset stored in the XResolution entry, which for a RATIONAL points at the eight
	 * bytes holding numerator and denominator, not at the entry itself.
	 */
	public long getXResPos(Ifd ifd) {
		IfdEntry e;
		if((e = ifd.get(TAG_XRESOLUTION)) != null && e.valueType == VT_RATIONAL)
			return sisb.bele.getint4u(e.offsetBuf,0);
		return 0;
	}

	/**
	 * Same as getXResPos, for the YResolution tag.
	 */
	public long getYResPos(Ifd ifd) {
		IfdEntry e;
		if((e = ifd.get(TAG_YRESOLUTION)) != null && e.valueType == VT_RATIONAL)
			return sisb.bele.getint4u(e.offsetBuf,0);
		return 0;
	}

	/**
	 * Walks the IFD chain from firstIfd and returns the first IFD that is not flagged as a
	 * subfile, either by NewSubfileType with a bit of mask 1|4 set or by SubfileType equal to 2.
	 * Returns null when the chain ends without a match, when firstIfd is 0, or when a read throws,
	 * which is logged.
	 */
	public Ifd getFullResolutionIfd() {
		try {
			for(long pos = firstIfd; pos != 0;) {
				Ifd ifd = readIfd(sisb,pos);
				int j;
				// j is declared outside the loop so the check after it can tell whether the scan
				// reached the end without a break.
				for(j = 0; j < ifd.entries.length; j++) {
					IfdEntry e = ifd.entries[j];
					// A flagged entry breaks out and the IFD is passed over; for example
					// NewSubfileType 1 gives 1 & 5 = 1, so that IFD is skipped.
					if(e.tag == TAG_NEW_SUBFILE_TYPE && ((e.getOffsetSLONG(sisb.bele) & (1 | 4))) != 0
							|| e.tag == TAG_SUBFILE_TYPE && e.getOffsetSHORT(sisb.bele) == 2)//thumbnail
						break;
					// In a sorted IFD both subfile tags (254, 255) come first, so reaching a
					// larger tag proves neither flag is present and the IFD is returned without
					// scanning the rest.
					if(ifd.sorted && e.tag > TAG_SUBFILE_TYPE)
						return ifd;
				}
				// Every entry was scanned without a flag, which also covers an IFD with no
				// entries.
				if(j == ifd.entries.length)
					return ifd;
				// Stops on an IFD that names itself as next, which would otherwise loop forever.
				if(pos == ifd.nextIfdOffset)
					break;
				pos = ifd.nextIfdOffset;
			}
		}
		catch(Exception ex) {
			log.error("getFullResolutionIfd: ", ex);
		}
		return null;
	}

	/**
	 * Both delegate with the cached main IFD and return null when it is null.
	 */
	public Ifd getExifIfd() throws Exception {
		return getExifIfd(fullResolutionIfd);
	}

	public Ifd getGpsInfoIfd() throws Exception {
		return getGpsInfoIfd(fullResolutionIfd);
	}

	/**
	 * Reads the IFD whose offset is stored in the Exif pointer entry; getIntValue decodes that
	 * offset according to the entry's type. Null when the parent is null or has no pointer.
	 */
	public Ifd getExifIfd(Ifd ifd) throws Exception {
		if(ifd == null)
			return null;
		IfdEntry e;
		if((e = ifd.get(TAG_EXIF_IFD)) != null) {
			int offset = e.getIntValue(sisb.bele);
			return readIfd(sisb,offset);
		}
		return null;
	}

	/**
	 * Same lookup as getExifIfd, for the GPS pointer.
	 */
	public Ifd getGpsInfoIfd(Ifd ifd) throws Exception {
		if(ifd == null)
			return null;
		IfdEntry e;
		if((e = ifd.get(TAG_GPS_INFO_IFD)) != null) {
			int offset = e.getIntValue(sisb.bele);
			return readIfd(sisb,offset);
		}
		return null;
	}

	@Override
	public ImageMetadata getMetadata() throws Exception {
		Ifd ifd = fullResolutionIfd;
		if(ifd != null) {
			ImageMetadata meta = new ImageMetadata();
			meta.isRaster = true;
			meta.fileType = ImageMetadata.FT_TIFF;
			meta.tiffIsBigEndian = this.sisb.bigEndian;
			meta.tiffFile = this;
			// Fills the fields first; the colour-type switch below needs photometricInterpretation
			// and bitsPerSample from this pass.
			getMetadata(ifd, meta);

			//guess colortype:
			switch(meta.photometricInterpretation) {
			// Grey photometric values map to black-and-white only at one bit per sample; 8 bits
			// per sample, for example, gives grayscale.
			case PHOTOM_WHITE_IS_ZERO: case PHOTOM_BLACK_IS_ZERO:
				if(meta.bitsPerSample == 1)
					meta.colorType = ImageMetadata.CT_BW;
				else
					meta.colorType = ImageMetadata.CT_GS;
				break;
			// YCbCr is reported as RGB; values with no case here, such as the transparency mask or
			// CIE Lab, leave colorType unchanged.
			case PHOTOM_Y_CB_CR: case PHOTOM_RGB:
				meta.colorType = ImageMetadata.CT_RGB;
				break;
			case PHOTOM_PALETTE:
				meta.colorType = ImageMetadata.CT_PALETTE;
				break;
			case PHOTOM_SEPARATED:
				meta.colorType = ImageMetadata.CT_CMYK;
				break;
			}

			// Runs after the tag pass, so every fragment added for TAG_PS_RESOURCE_BLOCK has
			// already been collected.
			if(meta.getPsResourceFragments() != null)
				meta.getPhotoshopResourceBlock().updateImageMetadata(meta);

			return meta;
		}
		return null;
	}

	@Override
	public MetadataReplacer createMetadataReplacer(SeekableOutputStreamBuffer sosb) {
		return new TiffMetadataReplacer(sisb, sosb);
	}

	/**
	 * Copies selected tags of one IFD into meta in entry order, so where one case uses another's
	 * result the order of tags in the array matters. Failures in the byte-array tags and the Exif
	 * IFD are logged and skipped so other tags still load; errors in the remaining cases propagate
	 * to the caller.
	 */
	public void getMetadata(Ifd ifd, ImageMetadata meta) throws Exception {
		if(ifd == null || ifd.entries == null)
			return;
		for(int j = 0; j < ifd.entries.length; j++) {
			IfdEntry e = ifd.entries[j];
			byte[] data;
			switch(e.tag) {
			case TAG_IMAGE_WIDTH:
				meta.width = e.getIntValue(sisb.bele);
				break;
			case TAG_IMAGE_HEIGHT:
				meta.height = e.getIntValue(sisb.bele);
				break;
			// Only the first sample's bit count is kept; an 8,8,8 entry gives 8.
			case TAG_BITS_PER_SAMPLE:
				short[] bps = e.getShortArray(sisb);
				meta.bitsPerSample = bps[0];
				break;
			case TAG_PHOTOMETRIC_INTERPRETATION:
				meta.photometricInterpretation = e.getIntValue(sisb.bele);
				break;
			case TAG_ORIENTATION:
				meta.orientation = e.getIntValue(sisb.bele);
				break;
			case TAG_SAMPLES_PER_PIXEL:
				meta.samplesPerPixel = (short)e.getIntValue(sisb.bele);
				break;
			case TAG_XRESOLUTION:
				meta.xres = e.getRationalValue(sisb);
				// Also records where the rational lives in the file, the same value getXResPos
				// returns.
				meta.tiffXResPos = sisb.bele.getint4u(e.offsetBuf,0);
				break;
			case TAG_YRESOLUTION:
				meta.yres = e.getRationalValue(sisb);
				meta.tiffYResPos = sisb.bele.getint4u(e.offsetBuf,0);
				break;
			case TAG_RESOLUTION_UNIT:
				// Converts per-centimetre to per-inch by multiplying by 2.54, so 118.11 becomes
				// about 300. It only affects xres and yres already read, which in a sorted IFD
				// holds because 282 and 283 come before 296.
				if(e.getIntValue(sisb.bele) == 3) {//3:centimetro
					meta.xres *= 2.54;
					meta.yres *= 2.54;
				}
				// Position of this entry's inline value, computed as in getResolutionUnitPos but
				// from the loop index j.
				meta.tiffResUnitPos = ifd.fileOffset + 2 + 12 * j + 8;
				break;
			case TAG_EXTRA_SAMPLES:
				short[] es = e.getShortArray(sisb);
				// Alpha counts as premultiplied only for exactly one extra sample whose value is
				// 1.
				meta.tiffExtraSamples = es.length;
				meta.tiffAlphaPreMultiplied = es.length == 1 && es[0] == 1;
				break;
			case TAG_PS_XMP:
				try {
					data = e.getByteArray(sisb);
					meta.setXmpBuf(data);
				}
				catch(Exception ex) {
					log.error("xmp: " + ex);
				}
				break;
			case TAG_PS_IPTC:
				try {
					data = e.getByteArray(sisb);
					meta.setIptcBuffer(data);
				}
				catch(Exception ex) {
					log.error("iptc: " + ex);
				}
				break;
			case TAG_PS_RESOURCE_BLOCK:
				try {
					// Keeps the fragment's file offset together with its bytes.
					meta.addPsResourceFragment(new PsResourceFragment(sisb.bele.getint4u(e.offsetBuf,0),e.getByteArray(sisb)));
				}
				catch(Exception ex) {
					log.error("ps resources: " + ex);
				}
				break;
			case TAG_EXIF_IFD:
				int offset = e.getIntValue(sisb.bele);
				// Skips an Exif pointer that names this same IFD, which would reread it; a pointer
				// to any other IFD is followed.
				if(offset == ifd.fileOffset) {
					log.warn("recursive exif ifd");
					break;
				}
				try {
					// Only ColorSpace and the resolution positions are taken from the Exif IFD
					// here; its other tags are read by processExif for XMP.
					Ifd exififd = readIfd(sisb,offset);
					IfdEntry ee;
					if((ee = exififd.get(TAG_EXIF_COLORSPACE)) != null)
						meta.colorSpace = (short)ee.getIntValue(sisb.bele);
					// These getters return 0 when the Exif IFD lacks the tag, so 0 in these fields
					// means absent.
					meta.tiffExifXResPos = getXResPos(exififd);
					meta.tiffExifYResPos = getYResPos(exififd);
					meta.tiffExifResUnitPos = getResolutionUnitPos(exififd);					
				}
				catch(Exception ex) {
					log.error("exif ifd: " + ex);
				}
				break;
			case TAG_ICC_PROFILE:
				try {
					meta.iccProfile = e.getByteArray(sisb);
				}
				catch(Exception ex) {
					log.error("icc profile: " + ex);
				}
				break;
			// A ColorSpace tag in this IFD and one in the Exif IFD both write colorSpace, and the
			// later in entry order wins; 40961 sorts after 34665, so in a sorted IFD this one
			// wins.
			case TAG_EXIF_COLORSPACE:
				meta.colorSpace = (short)e.getIntValue(sisb.bele);
				break;
			}
		}
	}

	/**
	 * Instance shortcut that reads with this object's buffer and byte order.
	 */
	public Ifd readIfd(long filePos) throws Exception {
		return readIfd(sisb, filePos);
	}

	/**
	 * Reads one IFD at filePos: a two-byte entry count, 12 bytes per entry, then a four-byte
	 * next-IFD offset. Each entry keeps its last four bytes raw in offsetBuf, since whether they
	 * hold the value or an offset to it depends on type and count and is decided later by the
	 * IfdEntry getters.
	 */
	public static Ifd readIfd(SeekableInputStreamBuffer sisb, long filePos) throws Exception {
		sisb.setPosition(filePos);
		int count = sisb.bele.getint2u();
		// The entries array is sized from the count before any entry is read; a count that runs
		// past the data fails partway with an exception and no Ifd is returned.
		Ifd ifd = new Ifd(filePos,count);
		int prevTag = 0;
		for(int j = 0; j < count; j++) {
			IfdEntry e = new IfdEntry();
			e.index = j;
			e.tag = sisb.bele.getint2u();
			e.valueType = sisb.bele.getint2u();
			// Rejecting types above VT_DOUBLE keeps every later VT_LENGTHS[valueType] lookup in
			// bounds.
			if(e.valueType < 0 || e.valueType > VT_DOUBLE)
				throw new Exception("invalid ifd entry(" + j + "), value type: " + e.valueType);
			// Signed read; a count with the top bit set becomes negative and is caught later by
			// checkedLength or by the count guards in the array getters.
			e.valuesCount = sisb.bele.getint4();
			sisb.read(e.offsetBuf,0,4);
			ifd.entries[j] = e;
			// Any descending pair clears sorted, switching get to a linear scan; equal
			// neighbouring tags keep it set.
			if(e.tag < prevTag)
				ifd.sorted = false;
			prevTag = e.tag;
		}
		try {
			// A failure reading the next offset ends the chain instead of failing the whole IFD,
			// since 0 stops the walk in getFullResolutionIfd.
			ifd.nextIfdOffset = sisb.bele.getint4u();
		}
		catch(Exception ex) {//non ci sono piu immagini
			ifd.nextIfdOffset = 0;
			log.error("readIfd: " + ex);
		}
		return ifd;
	}

	/**
	 * Builds an XMP packet from the main, Exif and GPS IFDs through SAX events and returns it as
	 * UTF-8 bytes. The tree is x:xmpmeta, rdf:RDF, then one rdf:Description for the tiff namespace
	 * and another for the exif namespace holding both Exif and GPS properties. One ExifCtx is
	 * shared by all three passes so values collected in one pass can be written later.
	 */
	byte[] toXMP() throws Exception {
		ExifCtx ctx = new ExifCtx();
		// tiffdf parses stored TIFF text and xmpdf writes ISO-style text; neither has its time
		// zone set, so both use the JVM default zone.
		DateFormat tiffdf = new SimpleDateFormat(TIFF_DATE_FORMAT);
		DateFormat xmpdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
		TransformerHandler th = tf.newTransformerHandler();
		Transformer t = th.getTransformer();
		t.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
		t.setOutputProperty(OutputKeys.METHOD, "xml");
		// Indented XML without a declaration, as the body of an XMP packet.
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		th.setResult(new StreamResult(bos));
		// One attribute list is reused for every element; each pass clears it before use so
		// leftover attributes never reach the next element.
		AttributesImpl atts = new AttributesImpl();
		//inizio root:
		th.startDocument();
		th.startPrefixMapping("x","adobe:ns:meta/");
		th.startElement("adobe:ns:meta/", "xmpmeta","x:xmpmeta",atts);
		th.startPrefixMapping("rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF", "rdf:RDF",atts);
		// The finally blocks close every opened element even when a tag handler throws, keeping
		// the SAX events balanced before the exception propagates.
		try {
			Ifd mainifd;
			// Walks the chain again instead of using the cached field; when no main IFD is found
			// the tiff description is skipped, and so is the exif one, because getExifIfd(null)
			// returns null.
			if((mainifd = getFullResolutionIfd()) != null) {
				th.startPrefixMapping("tiff","http://ns.adobe.com/tiff/1.0/");
				atts.clear();
				// Empty rdf:about, so the description applies to the current resource.
				atts.addAttribute("http://www.w3.org/1999/02/22-rdf-syntax-ns#","about","rdf:about","CDATA","");
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description", "rdf:Description",atts);//starts main attributes
				try {
					toXMP(mainifd, tiffdf, xmpdf, th, atts, ctx);
				}
				finally {
					th.endPrefixMapping("tiff");
					th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description", "rdf:Description");//ends main attributes
				}
			}
			Ifd exififd;
			if((exififd = getExifIfd(mainifd)) != null) {
				th.startPrefixMapping("exif","http://ns.adobe.com/exif/1.0/");
				atts.clear();
				atts.addAttribute("http://www.w3.org/1999/02/22-rdf-syntax-ns#","about","rdf:about","CDATA","");
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description", "rdf:Description",atts);//starts main attributes
				try {
					processExif(exififd, tiffdf, xmpdf, th, atts, ctx);
					Ifd gpsifd;
					// GPS properties are only written when the Exif IFD exists, and they go into
					// the exif description with the exif prefix.
					if((gpsifd = getGpsInfoIfd(mainifd)) != null)
						processGpsInfo(gpsifd, tiffdf, xmpdf, th, atts, ctx);
				}
				finally {
					th.endPrefixMapping("exif");
					th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description", "rdf:Description");//ends main attributes				
				}
			}
		}
		finally {
			//fine: 
			th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF", "rdf:RDF");
			th.endPrefixMapping("rdf");
			th.endElement("adobe:ns:meta/", "xmpmeta","x:xmpmeta");
			th.endPrefixMapping("x");    
			th.endDocument();
		}
		// Read only after endDocument, once the transformer has written everything to bos.
		return bos.toByteArray();    
	}

	/**
	 * Writes main-IFD tags as tiff: properties in entry order. Single numbers become plain
	 * elements, multi-valued tags become an rdf:Seq of rdf:li items, and text tags go through
	 * processAsciiStringArrayValue; tags with no case are ignored.
	 */
	public void toXMP(Ifd ifd, DateFormat tiffdf, DateFormat xmpdf, TransformerHandler th, AttributesImpl atts, ExifCtx ctx)
	throws Exception {
		atts.clear();
		for(int j = 0; j < ifd.entries.length; j++) {
			IfdEntry e = ifd.entries[j];
			switch(e.tag) {
			case TAG_IMAGE_WIDTH:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/tiff/1.0/", "ImageWidth", "tiff:ImageWidth"}, th, atts);
				break;
			case TAG_IMAGE_HEIGHT:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/tiff/1.0/", "ImageLength", "tiff:ImageLength"}, th, atts);
				break;
			case TAG_BITS_PER_SAMPLE:
				th.startElement("http://ns.adobe.com/tiff/1.0/", "BitsPerSample", "tiff:BitsPerSample", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processShortArrayValues(e.getShortArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/tiff/1.0/", "BitsPerSample", "tiff:BitsPerSample");
				break;
			// The cases mix both constant naming styles; each number appears only once among the
			// labels, as Java requires.
			case TAG_Compression:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/tiff/1.0/", "Compression", "tiff:Compression"}, th, atts);
				break;
			case TAG_PHOTOMETRIC_INTERPRETATION:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/tiff/1.0/", "PhotometricInterpretation", "tiff:PhotometricInterpretation"}, th, atts);
				break;    
			case TAG_ImageDescription:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/tiff/1.0/", "ImageDescription", "tiff:ImageDescription"}, th, atts);
				break;
			case TAG_Make:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/tiff/1.0/", "Make", "tiff:Make"}, th, atts);
				break;
			case TAG_Model:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/tiff/1.0/", "Model", "tiff:Model"}, th, atts);
				break; 
			case TAG_ORIENTATION:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/tiff/1.0/", "Orientation", "tiff:Orientation"}, th, atts);
				break;
			case TAG_SAMPLES_PER_PIXEL:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/tiff/1.0/", "SamplesPerPixel", "tiff:SamplesPerPixel"}, th, atts);
				break;
			// Resolution is written as the stored fraction, for example 72/1, not as a divided
			// value.
			case TAG_XRESOLUTION://tag da ifd entry
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/tiff/1.0/", "XResolution", "tiff:XResolution"}, th, atts);
				break;
			case TAG_YRESOLUTION://tag da ifd entry
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/tiff/1.0/", "YResolution", "tiff:YResolution"}, th, atts);
				break;
			case TAG_PlanarConfiguration:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/tiff/1.0/", "PlanarConfiguration", "tiff:PlanarConfiguration"}, th, atts);
				break;    
			case TAG_RESOLUTION_UNIT:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/tiff/1.0/", "ResolutionUnit", "tiff:ResolutionUnit"}, th, atts);
				break;
			case TAG_TransferFunction:
				th.startElement("http://ns.adobe.com/tiff/1.0/", "TransferFunction", "tiff:TransferFunction", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processShortArrayValues(e.getShortArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/tiff/1.0/", "TransferFunction", "tiff:TransferFunction");
				break;
			case TAG_Software:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/tiff/1.0/", "Software", "tiff:Software"}, th, atts);
				break;
			case TAG_DateTime:
				// The parsed date is stored in ctx first and written from ctx.dateTime, so an
				// unparsable date yields no element.
				ctx.setDateTime(parseTiffDate(e.getByteArray(sisb),tiffdf));
				if(ctx.dateTime != null)
					outputDate(ctx.dateTime, xmpdf, new String[] {"http://ns.adobe.com/tiff/1.0/", "DateTime", "tiff:DateTime"}, th, atts);
				break;
			case TAG_Artist:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/tiff/1.0/", "Artist", "tiff:Artist"}, th, atts);
				break;
			case TAG_WhitePoint:
				th.startElement("http://ns.adobe.com/tiff/1.0/", "WhitePoint", "tiff:WhitePoint", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processRationalArrayValues(e.getRationalArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/tiff/1.0/", "WhitePoint", "tiff:WhitePoint");
				break;
			case TAG_PrimaryChromaticities:
				th.startElement("http://ns.adobe.com/tiff/1.0/", "PrimaryChromaticities", "tiff:PrimaryChromaticities", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processRationalArrayValues(e.getRationalArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/tiff/1.0/", "PrimaryChromaticities", "tiff:PrimaryChromaticities");    	
				break;
			case TAG_YCbCrCoefficients:
				th.startElement("http://ns.adobe.com/tiff/1.0/", "YCbCrCoefficients", "tiff:YCbCrCoefficients", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processRationalArrayValues(e.getRationalArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/tiff/1.0/", "YCbCrCoefficients", "tiff:YCbCrCoefficients");    	
				break;
			case TAG_YCbCrSubSampling:
				th.startElement("http://ns.adobe.com/tiff/1.0/", "YCbCrSubSampling", "tiff:YCbCrSubSampling", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processShortArrayValues(e.getShortArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/tiff/1.0/", "YCbCrSubSampling", "tiff:YCbCrSubSampling");    	        	
				break;
			case TAG_YCbCrPositioning:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/tiff/1.0/", "YCbCrPositioning", "tiff:YCbCrPositioning"}, th, atts);
				break;      
			case TAG_ReferenceBlackWhite:
				th.startElement("http://ns.adobe.com/tiff/1.0/", "ReferenceBlackWhite", "tiff:ReferenceBlackWhite", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processRationalArrayValues(e.getRationalArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/tiff/1.0/", "ReferenceBlackWhite", "tiff:ReferenceBlackWhite");
				break;
			case TAG_Copyright:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/tiff/1.0/", "Copyright", "tiff:Copyright"}, th, atts);
				break;
			}//end switch
		}//end for
	}

	/**
	 * Writes Exif IFD tags as exif: properties in entry order. The two dates are collected into
	 * ctx during the loop and written after it, so every sub-second tag, which sorts after the
	 * date tags, has also been stored in ctx by then.
	 */
	protected void processExif(Ifd ifd, DateFormat tiffdf, DateFormat xmpdf, TransformerHandler th, AttributesImpl atts, ExifCtx ctx)
	throws Exception {
		atts.clear();
		for(int j = 0; j < ifd.entries.length; j++) {
			IfdEntry e = ifd.entries[j];
			switch(e.tag) {
			case TAG_EXIF_ExposureTime:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "ExposureTime", "exif:ExposureTime"}, th, atts);
				break;
			case TAG_EXIF_FNumber:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "FNumber", "exif:FNumber"}, th, atts);
				break;
			case TAG_EXIF_ExposureProgram:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "ExposureProgram", "exif:ExposureProgram"}, th, atts);
				break;
			case TAG_EXIF_SpectralSensitivity:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "SpectralSensitivity", "exif:SpectralSensitivity"}, th, atts);
				break;
			case TAG_EXIF_ISOSpeedRatings:
				th.startElement("http://ns.adobe.com/exif/1.0/", "ISOSpeedRatings", "exif:ISOSpeedRatings", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processShortArrayValues(e.getShortArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/exif/1.0/", "ISOSpeedRatings", "exif:ISOSpeedRatings");        
				break;
			case TAG_EXIF_ExifVersion:
				// The raw bytes are decoded as US-ASCII and written as one string.
				processByteArrayValue(e.getByteArray(sisb), "US-ASCII", new String[] {"http://ns.adobe.com/exif/1.0/", "ExifVersion", "exif:ExifVersion"}, th, atts);
				break;
			case TAG_EXIF_DateTimeOriginal:
				ctx.setDateTimeOriginal(parseTiffDate(e.getByteArray(sisb),tiffdf));
				break;
			case TAG_EXIF_DateTimeDigitized:
				ctx.setDateTimeDigitized(parseTiffDate(e.getByteArray(sisb),tiffdf));
				break;
			case TAG_EXIF_ComponentsConfiguration:
				th.startElement("http://ns.adobe.com/exif/1.0/", "ComponentsConfiguration", "exif:ComponentsConfiguration", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				// Each component byte becomes its own rdf:li, written as an unsigned decimal.
				processByteArrayValues(e.getByteArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/exif/1.0/", "ComponentsConfiguration", "exif:ComponentsConfiguration");        
				break;
			case TAG_EXIF_CompressedBitsPerPixel:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "CompressedBitsPerPixel", "exif:CompressedBitsPerPixel"}, th, atts);
				break;
			case TAG_EXIF_ShutterSpeedValue:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "ShutterSpeedValue", "exif:ShutterSpeedValue"}, th, atts);
				break;
			case TAG_EXIF_ApertureValue:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "ApertureValue", "exif:ApertureValue"}, th, atts);
				break;
			case TAG_EXIF_BrightnessValue:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "BrightnessValue", "exif:BrightnessValue"}, th, atts);
				break;
			case TAG_EXIF_ExposureBiasValue:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "ExposureBiasValue", "exif:ExposureBiasValue"}, th, atts);
				break;
			case TAG_EXIF_MaxApertureValue:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "MaxApertureValue", "exif:MaxApertureValue"}, th, atts);
				break;
			case TAG_EXIF_SubjectDistance:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "SubjectDistance", "exif:SubjectDistance"}, th, atts);
				break;
			case TAG_EXIF_MeteringMode:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "MeteringMode", "exif:MeteringMode"}, th, atts);
				break;
			case TAG_EXIF_LightSource:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "LightSource", "exif:LightSource"}, th, atts);
				break;
			case TAG_EXIF_Flash:
				// Splits the Flash bit field: bit 0 Fired, bits 1-2 Return, bits 3-4 Mode, bit 5
				// Function, bit 6 RedEyeMode. For v = 25 (binary 11001) this gives Fired True,
				// Return 0, Mode 3, Function False, RedEyeMode False.
				final int v = e.getIntValue(sisb.bele);
				// parseType Resource lets Flash hold child properties; the attribute is added only
				// for this start tag.
				atts.addAttribute("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","rdf:parseType","CDATA","Resource");
				th.startElement("http://ns.adobe.com/exif/1.0/", "Flash", "exif:Flash", atts);
				// Cleared right after so the child elements do not inherit the parseType
				// attribute.
				atts.clear();
				processBooleanValue((v & 0x01) !=0 , new String[] {"http://ns.adobe.com/exif/1.0/", "Fired", "exif:Fired"}, th, atts);
				processIntValue((v >> 1) & 0x03, new String[] {"http://ns.adobe.com/exif/1.0/", "Return", "exif:Return"}, th, atts);
				processIntValue((v >> 3) & 0x03, new String[] {"http://ns.adobe.com/exif/1.0/", "Mode", "exif:Mode"}, th, atts);
				processBooleanValue((v & 0x20) !=0 , new String[] {"http://ns.adobe.com/exif/1.0/", "Function", "exif:Function"}, th, atts);
				processBooleanValue((v & 0x40) !=0 , new String[] {"http://ns.adobe.com/exif/1.0/", "RedEyeMode", "exif:RedEyeMode"}, th, atts);
				th.endElement("http://ns.adobe.com/exif/1.0/", "Flash", "exif:Flash");
				break;
			case TAG_EXIF_FocalLength:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "FocalLength", "exif:FocalLength"}, th, atts);
				break;
			case TAG_EXIF_SubjectArea:
				th.startElement("http://ns.adobe.com/exif/1.0/", "SubjectArea", "exif:SubjectArea", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processShortArrayValues(e.getShortArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/exif/1.0/", "SubjectArea", "exif:SubjectArea");        
				break;
			case TAG_EXIF_SubSecTime:
				ctx.setSubsecTime(e.getByteArray(sisb));
				break;
			case TAG_EXIF_SubSecTimeOriginal:
				ctx.setSubsecTimeOriginal(e.getByteArray(sisb));
				break;
			case TAG_EXIF_SubSecTimeDigitized:
				ctx.setSubsecTimeDigitized(e.getByteArray(sisb));
				break;
			case TAG_EXIF_FlashpixVersion:
				processByteArrayValue(e.getByteArray(sisb), "US-ASCII", new String[] {"http://ns.adobe.com/exif/1.0/", "FlashpixVersion", "exif:FlashpixVersion"}, th, atts);
				break;
			case TAG_EXIF_ColorSpace:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "ColorSpace", "exif:ColorSpace"}, th, atts);
				break;
			case TAG_EXIF_PixelXDimension:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "PixelXDimension", "exif:PixelXDimension"}, th, atts);
				break;
			case TAG_EXIF_PixelYDimension:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "PixelYDimension", "exif:PixelYDimension"}, th, atts);
				break;
			case TAG_EXIF_FlashEnergy:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "FlashEnergy", "exif:FlashEnergy"}, th, atts);
				break;
			case TAG_EXIF_FocalPlaneXResolution:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "FocalPlaneXResolution", "exif:FocalPlaneXResolution"}, th, atts);
				break;
			case TAG_EXIF_FocalPlaneYResolution:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "FocalPlaneYResolution", "exif:FocalPlaneYResolution"}, th, atts);
				break;
			case TAG_EXIF_FocalPlaneResolutionUnit:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "FocalPlaneResolutionUnit", "exif:FocalPlaneResolutionUnit"}, th, atts);
				break;
			case TAG_EXIF_SubjectLocation:
				th.startElement("http://ns.adobe.com/exif/1.0/", "SubjectLocation", "exif:SubjectLocation", atts);
				th.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq",atts);
				processShortArrayValues(e.getShortArray(sisb), new String[] {"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "li", "rdf:li"}, th, atts);
				th.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Seq", "rdf:Seq");
				th.endElement("http://ns.adobe.com/exif/1.0/", "SubjectLocation", "exif:SubjectLocation");        
				break;
			case TAG_EXIF_ExposureIndex:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "ExposureIndex", "exif:ExposureIndex"}, th, atts);
				break;
			case TAG_EXIF_SensingMethod:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "SensingMethod", "exif:SensingMethod"}, th, atts);
				break;
			case TAG_EXIF_FileSource:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "FileSource", "exif:FileSource"}, th, atts);
				break;
			case TAG_EXIF_SceneType:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "SceneType", "exif:SceneType"}, th, atts);
				break;
			case TAG_EXIF_CustomRendered:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "CustomRendered", "exif:CustomRendered"}, th, atts);
				break;
			case TAG_EXIF_ExposureMode:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "ExposureMode", "exif:ExposureMode"}, th, atts);
				break;
			case TAG_EXIF_WhiteBalance:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "WhiteBalance", "exif:WhiteBalance"}, th, atts);
				break;
			case TAG_EXIF_DigitalZoomRatio:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "DigitalZoomRatio", "exif:DigitalZoomRatio"}, th, atts);
				break;
			case TAG_EXIF_FocalLengthIn35mmFilm :
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "FocalLengthIn35mmFilm", "exif:FocalLengthIn35mmFilm"}, th, atts);
				break;
			case TAG_EXIF_SceneCaptureType:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "SceneCaptureType", "exif:SceneCaptureType"}, th, atts);
				break;
			case TAG_EXIF_GainControl:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "GainControl", "exif:GainControl"}, th, atts);
				break;
			case TAG_EXIF_Contrast:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "Contrast", "exif:Contrast"}, th, atts);
				break;
			case TAG_EXIF_Saturation:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "Saturation", "exif:Saturation"}, th, atts);
				break;
			case TAG_EXIF_Sharpness:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "Sharpness", "exif:Sharpness"}, th, atts);
				break;
			case TAG_EXIF_SubjectDistanceRange :
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "SubjectDistanceRange", "exif:SubjectDistanceRange"}, th, atts);
				break;
			case TAG_EXIF_ImageUniqueID:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "ImageUniqueID", "exif:ImageUniqueID"}, th, atts);
				break; 
			}//end switch
		}//end for
		// Runs after the loop and only for dates that parsed.
		if(ctx.dateTimeOriginal != null)
			outputDate(ctx.dateTimeOriginal, xmpdf, new String[] {"http://ns.adobe.com/exif/1.0/", "DateTimeOriginal", "exif:DateTimeOriginal"}, th, atts);
		if(ctx.dateTimeDigitized != null)
			outputDate(ctx.dateTimeDigitized, xmpdf, new String[] {"http://ns.adobe.com/exif/1.0/", "DateTimeDigitized", "exif:DateTimeDigitized"}, th, atts);
	}

	/**
	 * Writes GPS IFD tags into the exif description. Coordinates, destinations and the time stamp
	 * arrive split over several tags (reference and values, date and time), so those are stored in
	 * ctx during the loop and written once after it; the rest are written as they are met.
	 */
	protected void processGpsInfo(Ifd ifd, DateFormat tiffdf, DateFormat xmpdf, TransformerHandler th, AttributesImpl atts, ExifCtx ctx) throws Exception {
		atts.clear();
		for(int j = 0; j < ifd.entries.length; j++) {
			IfdEntry e = ifd.entries[j];
			switch(e.tag) {
			case TAG_EXIF_GPSVersionID:
				byte[] b = e.getByteArray(sisb);
				th.startElement("http://ns.adobe.com/exif/1.0/", "GPSVersionID", "exif:GPSVersionID", atts);
				char[] ca = new char[7];
				ca[0] = (char)(b[0] + '0');
				ca[1] = '.';
				ca[2] = (char)(b[1] + '0');
				ca[3] = '.';
				ca[4] = (char)(b[2] + '0');
				ca[5] = '.';
				ca[6] = (char)(b[3] + '0');				
				th.characters(ca,0,ca.length);
				th.endElement("http://ns.adobe.com/exif/1.0/", "GPSVersionID", "exif:GPSVersionID");
				break;
			case TAG_EXIF_GPSLatitudeRef:
				ctx.setLatitudeDirection(e.getByteArray(sisb));
				break;
			case TAG_EXIF_GPSLatitude:
				ctx.setLatitude(e.getRationalArray(sisb));
				break;
			case TAG_EXIF_GPSLongitudeRef:
				ctx.setLongitudeDirection(e.getByteArray(sisb));
				break;
			case TAG_EXIF_GPSLongitude:
				ctx.setLongitude(e.getRationalArray(sisb));
				break;
			case TAG_EXIF_GPSAltitudeRef:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSAltitudeRef", "exif:GPSAltitudeRef"}, th, atts);
				break;
			case TAG_EXIF_GPSAltitude:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSAltitude", "exif:GPSAltitude"}, th, atts);
				break; 
			case TAG_EXIF_GPSTimeStamp:
				ctx.setGpsTime(e.getRationalArray(sisb));
				break;
			case TAG_EXIF_GPSSatellites:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSSatellites", "exif:GPSSatellites"}, th, atts);
				break;
			case TAG_EXIF_GPSStatus:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSStatus", "exif:GPSStatus"}, th, atts);
				break; 
			case TAG_EXIF_GPSMeasureMode:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSMeasureMode", "exif:GPSMeasureMode"}, th, atts);
				break;
			case TAG_EXIF_GPSDOP:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSDOP", "exif:GPSDOP"}, th, atts);
				break;
			case TAG_EXIF_GPSSpeedRef:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSSpeedRef", "exif:GPSSpeedRef"}, th, atts);
				break; 
			case TAG_EXIF_GPSSpeed:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSSpeed", "exif:GPSSpeed"}, th, atts);
				break;
			case TAG_EXIF_GPSTrackRef:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSTrackRef", "exif:GPSTrackRef"}, th, atts);
				break; 
			case TAG_EXIF_GPSTrack:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSTrack", "exif:GPSTrack"}, th, atts);
				break;
			case TAG_EXIF_GPSImgDirectionRef:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSImgDirectionRef", "exif:GPSImgDirectionRef"}, th, atts);
				break; 
			case TAG_EXIF_GPSImgDirection:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSImgDirection", "exif:GPSImgDirection"}, th, atts);
				break;
			case TAG_EXIF_GPSMapDatum:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSMapDatum", "exif:GPSMapDatum"}, th, atts);
				break;
			case TAG_EXIF_GPSDestLatitudeRef:
				ctx.setDestLatitudeDirection(e.getByteArray(sisb));
				break;
			case TAG_EXIF_GPSDestLatitude:
				ctx.setDestLatitude(e.getRationalArray(sisb));
				break;
			case TAG_EXIF_GPSDestLongitudeRef:
				ctx.setDestLongitudeDirection(e.getByteArray(sisb));
				break;
			case TAG_EXIF_GPSDestLongitude:
				ctx.setDestLongitude(e.getRationalArray(sisb));
				break;
			case TAG_EXIF_GPSDestBearingRef:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSDestBearingRef", "exif:GPSDestBearingRef"}, th, atts);
				break; 
			case TAG_EXIF_GPSDestBearing:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSDestBearing", "exif:GPSDestBearing"}, th, atts);
				break;
			case TAG_EXIF_GPSDestDistanceRef:
				processAsciiStringArrayValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSDestDistanceRef", "exif:GPSDestDistanceRef"}, th, atts);
				break; 
			case TAG_EXIF_GPSDestDistance:
				processRationalRawValue(e.getRationalRawValue(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSDestDistance", "exif:GPSDestDistance"}, th, atts);
				break;
			case TAG_EXIF_GPSProcessingMethod:
				processCodedTextValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSProcessingMethod", "exif:GPSProcessingMethod"}, th, atts);
				break;
			case TAG_EXIF_GPSAreaInformation:
				processCodedTextValue(e.getByteArray(sisb), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSAreaInformation", "exif:GPSAreaInformation"}, th, atts);
				break; 
			case TAG_EXIF_GPSDateStamp:
				ctx.setGpsDate(e.getByteArray(sisb));
				break;
			case TAG_EXIF_GPSDifferential:
				processIntValue(e.getIntValue(sisb.bele), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSDifferential", "exif:GPSDifferential"}, th, atts);
				break;
			}//end switch
		}//end for
		// Written through toString after all reference and value tags are read, whichever order
		// they came in.
		if(ctx.latitude != null)
			processStringValue(ctx.latitude.toString(), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSLatitude", "exif:GPSLatitude"}, th, atts);    		
		if(ctx.longitude != null)
			processStringValue(ctx.longitude.toString(), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSLongitude", "exif:GPSLongitude"}, th, atts);    		
		if(ctx.destLatitude != null)
			processStringValue(ctx.destLatitude.toString(), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSDestLatitude", "exif:GPSDestLatitude"}, th, atts);    		
		if(ctx.destLongitude != null)
			processStringValue(ctx.destLongitude.toString(), new String[] {"http://ns.adobe.com/exif/1.0/", "GPSDestLongitude", "exif:GPSDestLongitude"}, th, atts);    
		Calendar cal;
		// outputDate gets no xmpdf here, so unless only a date is set the text is formatted in UTC
		// and ends with Z.
		if((cal = ctx.getGpsTimeStamp()) != null)
			outputDate(cal, null, new String[] {"http://ns.adobe.com/exif/1.0/", "GPSTimeStamp", "exif:GPSTimeStamp"}, th, atts);
	}

	/**
	 * One 12-byte directory entry. Its getters decide per type and count whether the four raw
	 * bytes are the value itself or a file offset to it, and read them in the file's byte order.
	 */
	static class IfdEntry {

		int index;//index nell'array di entries
		int tag;
		int valueType;
		/**
		 * Kept signed as read; negative counts are refused by checkedLength or make the short and
		 * int array getters return null.
		 */
		int valuesCount;
		/**
		 * Always four bytes, kept in file order and decoded only when a getter reads them.
		 */
		byte[] offsetBuf = new byte[4];

		/**
		 * Reads the raw field as unsigned short, unsigned int or signed int from its first bytes;
		 * a single inline SHORT sits in the first two.
		 */
		int getOffsetSHORT(Bele bele) {
			return bele.getint2u(offsetBuf,0);
		}
		long getOffsetLONG(Bele bele) {
			return bele.getint4u(offsetBuf,0);
		}
		int getOffsetSLONG(Bele bele) {
			return bele.getint4(offsetBuf,0);
		}

		/**
		 * Decodes only the first value stored inline, by type; ASCII, RATIONAL, FLOAT, DOUBLE and
		 * other types give 0.
		 */
		int getIntValue(Bele bele) {
			switch(valueType) {
			case VT_BYTE:case VT_UNDEFINED://value: offset primo byte
				return bele.getint1u(offsetBuf,0);
			case VT_SHORT://value: offset primo short
				return bele.getint2u(offsetBuf,0);
			case VT_LONG://value: offset primo long
				return bele.getint4(offsetBuf,0);
			case VT_SBYTE://value: offset primo sbyte
				return bele.getint1(offsetBuf,0);
			case VT_SSHORT://value: offset primo sshort
				return bele.getint2(offsetBuf,0);
			case VT_SLONG://value: offset
				return bele.getint4(offsetBuf,0);
			default:
				return 0;
			}
		}

		/**
		 * Same raw unsigned offset as getOffsetLONG.
		 */
		long getOffsetField(Bele bele) {
			return bele.getint4u(offsetBuf,0);
		}

		/**
		 * Follows the offset to the eight-byte numerator and denominator and divides them as
		 * doubles, so 300/1 gives 300.0. A zero denominator follows Java double division and gives
		 * Infinity or NaN rather than an exception. Non-rational types give 0.
		 */
		double getRationalValue(SeekableInputStreamBuffer sisb) throws IOException {
			if(valueType != VT_RATIONAL && valueType != VT_SRATIONAL)
				return 0;
			sisb.setPosition(sisb.bele.getint4u(offsetBuf,0));
			long n, dn;
			if(valueType == VT_RATIONAL) {
				n = sisb.bele.getint4u();
				dn = sisb.bele.getint4u();
			}
			else {
				n = sisb.bele.getint4();
				dn = sisb.bele.getint4();
			}
			return (double)n / dn;
		}

		/**
		 * Same read as getRationalValue but returns {numerator, denominator} undivided, or null
		 * for non-rational types; signed types keep their sign.
		 */
		long[] getRationalRawValue(SeekableInputStreamBuffer sisb) throws IOException {
			if(valueType != VT_RATIONAL && valueType != VT_SRATIONAL)
				return null;
			sisb.setPosition(sisb.bele.getint4u(offsetBuf,0));
			long[] nd = new long[2];
			if(valueType == VT_RATIONAL) {
				nd[0] = sisb.bele.getint4u();
				nd[1] = sisb.bele.getint4u();
			}
			else {
				nd[0] = sisb.bele.getint4();
				nd[1] = sisb.bele.getint4();
			}
			return nd;
		}

		/**
		 * Byte length elemSize * valuesCount in long arithmetic so it cannot overflow; a negative
		 * result or one above Integer.MAX_VALUE throws. For example 0x40000000 LONG values need
		 * 2^32 bytes and are refused.
		 */
		private int checkedLength(int elemSize) throws IOException {
			long len = (long)elemSize * valuesCount;
			if(len < 0 || len > Integer.MAX_VALUE)
				throw new IOException("invalid values count: " + valuesCount);
			return (int)len;
		}

		/**
		 * Reads the last byte of the range before seeking back to its start, so the far end of the
		 * range is reached before the caller allocates an array of that length; a zero length only
		 * repositions.
		 */
		private static void seekData(SeekableInputStreamBuffer sisb, long pos, long len) throws IOException {
			if(len > 0) {
				sisb.setPosition(pos + len - 1);
				sisb.read(new byte[1], 0, 1);
			}
			sisb.setPosition(pos);
		}

		/**
		 * Returns the raw bytes of the value, copied from offsetBuf when they fit in four bytes
		 * and read from the offset otherwise: 3 ASCII bytes are copied inline, 6 are read at the
		 * offset. On a read error the array is still returned after logging, with unfilled bytes
		 * left zero.
		 */
		byte[] getByteArray(SeekableInputStreamBuffer sisb) throws IOException {
			// Element size times count; type 0 has size 0 and so yields an empty array.
			int buflen = checkedLength(VT_LENGTHS[valueType]);//byte da estrarre
			if(buflen <= 4) {//gli elementi stanno nei bytes di valore
				byte[] buf = new byte[buflen];
				System.arraycopy(offsetBuf, 0, buf, 0, buflen);
				return buf;
			}
			long pos = sisb.bele.getint4u(offsetBuf,0);
			seekData(sisb, pos, buflen);
			byte[] buf = new byte[buflen];
			try {
				sisb.read(buf, 0, buflen);
			}
			catch(IOException ex) {
				log.error("getByteArray: len: " + buflen + " pos: 0x" + Long.toString(pos, 16) + " : " + ex);
			}
			return buf;
		}

		/**
		 * Reads values as signed shorts: up to two inline from offsetBuf, more from the offset;
		 * returns null for a zero or negative count. Callers that need unsigned values mask with
		 * 0xffff.
		 */
		short[] getShortArray(SeekableInputStreamBuffer sisb) throws IOException {
			if(valuesCount > 0) {
				// Probes the whole 2 * valuesCount byte range before allocating the array.
				if(valuesCount > 2)
					seekData(sisb, sisb.bele.getint4u(offsetBuf,0), checkedLength(2));
				short[] buf = new short[valuesCount];
				if(valuesCount > 2) {
					long pos = sisb.bele.getint4u(offsetBuf,0);
					sisb.setPosition(pos);
					for(int j = 0; j < valuesCount; j++)
						buf[j] = sisb.bele.getint2();
				}
				else {
					buf[0] = sisb.bele.getint2(offsetBuf,0);
					if(valuesCount == 2)
						buf[1] = sisb.bele.getint2(offsetBuf,2);
				}
				return buf;
			}
			return null;
		}

		/**
		 * Like getShortArray but unsigned for SHORT and signed for LONG, where only a single value
		 * fits inline. Null for other types or a non-positive count.
		 */
		int[] getIntArray(SeekableInputStreamBuffer sisb) throws IOException {
			if(valuesCount > 0 && (valueType == VT_SHORT || valueType == VT_LONG)) {
				if(valueType == VT_SHORT ? valuesCount > 2 : valuesCount > 1)
					seekData(sisb, sisb.bele.getint4u(offsetBuf,0), checkedLength(VT_LENGTHS[valueType]));
				int[] buf = new int[valuesCount];
				switch(valueType) {
				case VT_SHORT:
					if(valuesCount > 2) {
						long pos = sisb.bele.getint4u(offsetBuf,0);
						sisb.setPosition(pos);
						for(int j = 0; j < valuesCount; j++)
							buf[j] = sisb.bele.getint2u();
					}
					else {
						buf[0] = sisb.bele.getint2u(offsetBuf,0);
						if(valuesCount == 2)
							buf[1] = sisb.bele.getint2u(offsetBuf,2);
					}
					break;
				case VT_LONG:
					if(valuesCount > 1) {
						long pos = sisb.bele.getint4u(offsetBuf,0);
						sisb.setPosition(pos);
						for(int j = 0; j < valuesCount; j++)
							buf[j] = sisb.bele.getint4();
					}
					else {
						buf[0] = sisb.bele.getint4(offsetBuf,0);
					}
					break;				
				}
				return buf;
			}
			return null;
		}

		/**
		 * Reads valuesCount rationals as 2 * valuesCount signed ints in numerator, denominator
		 * order, always from the offset since one rational already exceeds four bytes. For 3
		 * values, checkedLength(8) is 24, giving 6 ints.
		 */
		int[] getRationalArray(SeekableInputStreamBuffer sisb) throws IOException {
			long pos = sisb.bele.getint4u(offsetBuf,0);
			int n = checkedLength(8) / 4;
			seekData(sisb, pos, n * 4L);
			int[] buf = new int[n];
			for(int j = 0; j < n; j++)
				buf[j] = sisb.bele.getint4();
			return buf;
		}
	}

	/**
	 * One directory: its entries in file order, the flag that chooses how get searches them, and
	 * the offset of the next directory.
	 */
	static class Ifd {

		/**
		 * Start of the directory in the file; the position getters add to it to locate entry
		 * fields.
		 */
		long fileOffset;
		IfdEntry[] entries;
		long nextIfdOffset;
		Ifd next;
		/**
		 * True until readIfd sees a tag lower than the one before it.
		 */
		boolean sorted = true;

		Ifd(long fileOffset, int count) {
			this.fileOffset = fileOffset;
			entries = new IfdEntry[count];
		}

		/**
		 * Binary search when sorted, linear scan otherwise; with duplicate tags the binary search
		 * may return any of them and the linear scan returns the first. Null when the tag is
		 * absent.
		 */
		IfdEntry get(int tag) {
			if(sorted) {//ricerca binaria
				// The midpoint (j1 + j2) / 2 cannot overflow because the entry count comes from a
				// two-byte field.
				for(int j1 = 0, j2 = entries.length - 1; j1 <= j2;) {
					int j = (j2 + j1) / 2;
					if(entries[j].tag == tag)
						return entries[j];
					if(entries[j].tag < tag)
						j1 = j + 1;
					else
						j2 = j - 1;
				}
			}
			else {//ricerca lineare
				for(int j = 0; j < entries.length; j++)
					if(entries[j].tag == tag)
						return entries[j];
			}
			return null;
		}

		/**
		 * Returns the existing entry for tag, or adds a new one with only index and tag set,
		 * growing the array by one slot. In a sorted IFD the new entry goes where tag order is
		 * kept, otherwise at the end.
		 */
		IfdEntry insert(int tag) {
			IfdEntry e;
			if((e = get(tag)) != null)
				return e;
			int count = entries.length;
			IfdEntry[] na = new IfdEntry[count + 1];
			System.arraycopy(entries, 0, na, 0, count);
			entries = na;
			// pos stays 0 when every existing tag is larger, so the new entry goes first.
			int pos = 0;
			if(sorted && count > 0) {
				for(int j1 = 0, j2 = count - 1; j1 <= j2;) {
					int j = (j2 + j1) / 2;
					if(entries[j].tag < tag) {
						// Found the last entry smaller than tag, since the next is larger or there
						// is none. For tags 256, 257, 300 and a new 280, j = 1 qualifies and pos
						// becomes 2.
						if(j == count - 1 || entries[j + 1].tag > tag) {
							pos = j + 1;
							break;
						}
						else
							j1 = j + 1;
					}
					else
						j2 = j - 1;
				}
				// Shifts the tail right by one into the new last slot, freeing pos.
				if(pos < count)
					System.arraycopy(entries,pos,entries,pos+1,count-pos);
			}
			else
				pos = count;
			entries[pos] = e = new IfdEntry();
			e.index = pos;
			e.tag = tag;
			return e;
		}
	}

	/**
	 * Writes one element whose text is True or False.
	 */
	public static void processBooleanValue(boolean value, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {
		th.startElement(params[0], params[1], params[2], atts);
		char[] ca = value ? new char[] { 'T', 'r', 'u', 'e'} : new char[] { 'F', 'a', 'l', 's', 'e'};
		th.characters(ca,0,ca.length);
		th.endElement(params[0], params[1], params[2]);
	}

	/**
	 * Writes one element holding the decimal value.
	 */
	public static void processIntValue(int value, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {
		th.startElement(params[0], params[1], params[2], atts);
		final char[] ca = Integer.toString(value).toCharArray();
		th.characters(ca,0,ca.length);
		th.endElement(params[0], params[1], params[2]);
	}

	/**
	 * Writes numerator/denominator as stored, unreduced, so {1, 250} gives 1/250; value must be
	 * non-null with two elements.
	 */
	public static void processRationalRawValue(long[] value, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {
		th.startElement(params[0], params[1], params[2], atts);
		StringBuffer sb = new StringBuffer();
		sb.append(Long.toString(value[0]));
		sb.append('/');
		sb.append(Long.toString(value[1]));
		char[] ca = sb.toString().toCharArray();
		th.characters(ca,0,ca.length);
		th.endElement(params[0], params[1], params[2]);
	}

	/**
	 * Decodes all bytes with the named charset, NULs included, and writes them as one text node.
	 */
	public static void processByteArrayValue(byte[] value, String charset, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {
		th.startElement(params[0], params[1], params[2], atts);    	
		char[] ca = new String(value,charset).toCharArray();
		th.characters(ca,0,ca.length);
		th.endElement(params[0], params[1], params[2]);
	}

	/**
	 * Writes a TIFF ASCII value, which may hold several NUL-terminated strings, as one element.
	 * Printable bytes 0x20 to 0x7e are copied, other non-NUL bytes become '?', and each NUL
	 * flushes the text so far; if more text follows, the next chunk starts with ' - '. For bytes A
	 * b NUL C d NUL the text is 'Ab - Cd'. An empty array writes an empty element.
	 */
	public static void processAsciiStringArrayValue(byte[] value, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {
		th.startElement(params[0], params[1], params[2], atts);    	
		// Three extra slots leave room for the ' - ' separator at the start of a later chunk.
		char[] ca = new char[value.length+3];
		int pos = 0;
		for(int j = 0; j < value.length; j++) {
			if(value[j] >= 0x20 && value[j] < 0x7f) {
				ca[pos++] = (char)value[j];
			}
			else if(value[j] != 0x00)
				ca[pos++] = '?';
			else {
				if(pos > 0)
					th.characters(ca,0,pos);
				// A trailing NUL or a double NUL stops the scan, and anything after it is dropped.
				if(j == value.length - 1 || value[j + 1] == 0x00) {
					pos = 0;
					break;
				}
				ca[0] = ' ';
				ca[1] = '-';
				ca[2] = ' ';
				pos = 3;
			}
		}
		// Flushes text that was not NUL-terminated.
		if(pos > 0)
			th.characters(ca,0,pos);
		th.endElement(params[0], params[1], params[2]);
	}

	/**
	 * Writes coded text only when the value is longer than eight bytes and starts with the ASCII
	 * code prefix; any other character code, a null or a too-short value writes no element at all.
	 */
	public static void processCodedTextValue(byte[] value, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {    	
		if(value == null || value.length <= 8)
			return;
		for(int i = 0; i < EXIF_CC_ASCII.length; i++) {
			if(value[i] != EXIF_CC_ASCII[i])
				return;
		}
		th.startElement(params[0], params[1], params[2], atts);    	    	
		// Output can never be longer than the bytes after the eight-byte prefix.
		char[] ca = new char[value.length-8];
		int pos = 0;
		// NUL bytes, such as the padding at the end, are left out.
		for(int i = 8; i < value.length; i++) {
			if(value[i] >= 0x20 && value[i] < 0x7f)
				ca[pos++] = (char)value[i];
			else if(value[i] != 0x00)
				ca[pos++] = '?';
		}
		th.characters(ca,0,pos);
		th.endElement(params[0], params[1], params[2]);
	}

	/**
	 * One element per byte, unsigned, so 0xFF gives 255.
	 */
	public static void processByteArrayValues(byte[] values, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {
		for(int j = 0; j < values.length; j++) {
			th.startElement(params[0], params[1], params[2], atts);
			char[] ca = Integer.toString(values[j]&0xff).toCharArray();
			th.characters(ca,0,ca.length);
			th.endElement(params[0], params[1], params[2]);
		}    	
	}

	/**
	 * Masks the signed shorts from getShortArray back to unsigned, so -1 is written as 65535.
	 */
	public static void processShortArrayValues(short[] values, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {
		for(int j = 0; j < values.length; j++) {
			th.startElement(params[0], params[1], params[2], atts);
			char[] ca = Integer.toString(values[j]&0xffff).toCharArray();
			th.characters(ca,0,ca.length);
			th.endElement(params[0], params[1], params[2]);
		}    	
	}

	/**
	 * Pairs values as numerator/denominator, one element per pair, so the array needs an even
	 * length, as getRationalArray returns. Each int is masked to its unsigned 32-bit value, so
	 * {72, 1} gives 72/1 and -1 gives 4294967295.
	 */
	public static void processRationalArrayValues(int[] values, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {
		StringBuffer sb = new StringBuffer();
		for(int j = 0; j < values.length; j += 2) {
			th.startElement(params[0], params[1], params[2], atts);
			sb.append(Long.toString(values[j]&0xffffffffL));
			sb.append('/');
			sb.append(Long.toString(values[j+1]&0xffffffffL));
			char[] ca = sb.toString().toCharArray();
			th.characters(ca,0,ca.length);
			th.endElement(params[0], params[1], params[2]);
			// Cleared so the next pair does not append to this pair's text.
			sb.setLength(0);
		}    	    	
	}

	/**
	 * Writes the string as one text node.
	 */
	public static void processStringValue(String value, String[] params, TransformerHandler th, AttributesImpl atts)
	throws Exception {
		th.startElement(params[0], params[1], params[2], atts);
		char[] ca = value.toCharArray();
		th.characters(ca,0,ca.length);
		th.endElement(params[0], params[1], params[2]);
	}

	/**
	 * Parses a 20-byte TIFF date and writes it in xmpdf's format followed by that formatter's zone
	 * offset as +HH:MM or -HH:MM; a zone 90 minutes ahead gives +01:30. A wrong length, a leading
	 * space, a time at or before the epoch, or a parse error writes nothing, and errors are
	 * logged.
	 */
	public static void processDate(byte[] buf, DateFormat tiffdf, DateFormat xmpdf, String[] params, TransformerHandler th, AttributesImpl atts) {
		if(buf != null && buf.length == 20 && buf[0] != ' ') {
			try {
				Date d = tiffdf.parse(new String(buf,"US-ASCII"));
				if(d.getTime() > 0) {
					StringBuffer sb = new StringBuffer();
					sb.append(xmpdf.format(d));
					// Offset in minutes at that instant, so daylight saving is included.
					int off = xmpdf.getTimeZone().getOffset(d.getTime()) / 60000;
					if(off >= 0) sb.append('+');
					else {
						sb.append('-');
						off = -off;
					}
					int h = off / 60;
					if(h < 10) sb.append('0');
					sb.append(h);
					sb.append(':');
					int m = off - h * 60;
					if(m < 10) sb.append('0');
					sb.append(m);
					th.startElement(params[0], params[1], params[2], atts);
					char[] ca = sb.toString().toCharArray();
					th.characters(ca,0,ca.length);
					th.endElement(params[0], params[1], params[2]);
				}
			}
			catch(Exception ex) {
				log.error("convertDate(" + new String(buf) + "): " + ex);
			}    			
		}
	}

	/**
	 * Same validity checks as processDate; returns the parsed Date or null.
	 * DateFormat.parse(String) need not consume the whole text, so the trailing NUL does not stop
	 * the parse.
	 */
	public static Date parseTiffDate(byte[] buf, DateFormat df) {
		Date d = null;
		if(buf != null && buf.length == 20 && buf[0] != ' ') {
			try {
				return d = df.parse(new String(buf,"US-ASCII"));
			}
			catch(Exception ex) {
				log.error("parseTiffDate(" + new String(buf) + "): " + ex);
			}    			
		}
		return d;
	}

	/**
	 * Writes a Calendar as XMP date text, choosing the form from the fields set: a date alone when
	 * neither seconds nor milliseconds are set, otherwise time with seconds or milliseconds. The
	 * zone suffix is Z at zero offset and +HH:MM or -HH:MM otherwise, so a UTC+2 formatter gives
	 * +02:00. Calendars without a year write nothing; those at or before the epoch write nothing
	 * and are logged.
	 */
	public static void outputDate(Calendar cal, DateFormat xmpdf, String[] params, TransformerHandler th, AttributesImpl atts) {
		if(cal != null && cal.getTimeInMillis() > 0) {//2000-02-09T13:53:31 (Only Year, Month, Day, Hour, Minutes & Seconds
			try {
				StringBuilder sb = new StringBuilder();
				Date d = cal.getTime();
				if(cal.isSet(Calendar.YEAR)) {
					DateFormat df = xmpdf;
					// The date-only form uses the Calendar's own zone and adds no suffix.
					if(!(cal.isSet(Calendar.SECOND) || cal.isSet(Calendar.MILLISECOND))) {
						df = new SimpleDateFormat("yyyy-MM-dd");
						df.setTimeZone(cal.getTimeZone());
						sb.append(df.format(d));
					}
					else {
						// Milliseconds use the S pattern in xmpdf's zone, or in UTC when xmpdf is
						// null.
						if(cal.get(Calendar.MILLISECOND) != 0) {
							df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
							if(xmpdf != null)
								df.setTimeZone(xmpdf.getTimeZone());
							else
								df.setTimeZone(TimeZone.getTimeZone("UTC"));
						}
						else if(df == null) {
							// With no formatter given, seconds are written in UTC.
							df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							df.setTimeZone(TimeZone.getTimeZone("UTC"));
						}
						sb.append(df.format(d));
						// The offset comes from the formatter's zone at this instant, matching the
						// text just formatted.
						int off = df.getTimeZone().getOffset(cal.getTimeInMillis()) / 60000;
						if(off != 0) {
							if(off > 0) sb.append('+');
							else {
								sb.append('-');
								off = -off;
							}
							int h = off / 60;
							if(h < 10) sb.append('0');
							sb.append(h);
							sb.append(':');
							int m = off - h * 60;
							if(m < 10) sb.append('0');
							sb.append(m);
						}
						else
							sb.append("Z");
					}
					th.startElement(params[0], params[1], params[2], atts);
					char[] ca = sb.toString().toCharArray();
					th.characters(ca,0,ca.length);
					th.endElement(params[0], params[1], params[2]);
				}
			}
			catch(Exception ex) {
				log.error("outputDate: ", ex);
			}    			
		}
		else if(cal != null) {
			//log invalid dates (non-positive time values):
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			log.warn("invalid date value for: " + params[2] + " : " + df.format(cal.getTime()));
		}
	}
}
