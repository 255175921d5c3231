/*
 * Feeds ImageUtil.getMetadata a JPEG, TIFF, PNG, PSD, GIF and PDFs built in memory, plus an image
 * wrapped in an EOM Format, and checks fragments of the XML it returns. The asserts search for
 * exact tag sequences, so line breaks and element order in the output are part of what is tested.
 * Fixtures come from TestFiles helpers and PDFBox, and the EXIF block built here is also used by
 * ImageApiTest.
 */
package com.evmefen.image;

import static com.evmefen.image.TestFiles.*;
import static org.junit.Assert.*;

import EOM.Format;

import com.evmefen.io.EomIOStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ImageUtil.getMetadata on each file format it reads.
 */
public class ImageUtilReadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two IPTC datasets; richJpeg stores their MD5 as the digest resource when XMP is meant to
	 * take precedence.
	 */
	static final byte[] IPTC = concat(iptc(120, "IPTC caption"), iptc(90, "Roma"));

	static byte[] exif() {
		Tiff t = new Tiff(false);
		int ifd0 = t.ifd(), exif = t.ifd(), gps = t.ifd();
		// IFD0 carries Make, Orientation 6, a 300 by 300 resolution and ResolutionUnit 2 (inch)
		// under their standard TIFF tag numbers. Tags 34665 and 34853 link the Exif and GPS
		// sub-IFDs, which hold ColorSpace and DateTimeOriginal, and the GPS latitude reference and
		// its degrees, minutes and seconds.
		t.ascii(ifd0, 271, "Cam").shorts(ifd0, 274, 6).rationals(ifd0, 282, 300, 1).rationals(ifd0, 283, 300, 1).shorts(ifd0, 296, 2);
		t.link(ifd0, 34665, exif).link(ifd0, 34853, gps);
		t.shorts(exif, 40961, 1).ascii(exif, 36867, "2024:01:02 03:04:05");
		// The rationals 45/1, 30/1 and 0/1 read back as 45,30,0 with the reference N appended.
		t.ascii(gps, 1, "N").rationals(gps, 2, 45, 1, 30, 1, 0, 1);
		// an unknown time (zero denominators) and a processing method padded with NULs
		t.rationals(gps, 7, 0, 0, 0, 0, 0, 0).put(gps, 27, 7, 16, ascii("ASCII\0\0\0GPS\0\0\0\0\0\0\0"));
		// The six-byte Exif header comes before the TIFF data, as it does in a JPEG APP1 segment.
		return concat(ascii("Exif\0\0"), t.bytes(ifd0));
	}

	/** A JPEG with EXIF, an ICC profile, Photoshop resources and XMP; digest null leaves it out. */
	static byte[] richJpeg(byte[] digest) throws Exception {
		byte[] resources = concat(psResource(1005, resolutionInfo(300)), psResource(1028, IPTC),
			psResource(1035, ascii("http://example.com/a?b&c")), psResource(1034, new byte[] {1}),
			digest == null ? new byte[0] : psResource(1061, digest));
		// The APP2 payload is the ICC_PROFILE marker, then chunk 1 of 1, then the whole sRGB
		// profile.
		return jpeg(jpegSegment(0xe1, exif()), jpegSegment(0xe2, ascii("ICC_PROFILE\0"), new byte[] {1, 1}, SRGB),
			app13(resources), app1Xmp(xmp(caption("XMP caption"))));
	}

	@Test
	public void jpegGivesImageInfoIptcAndXmpWithExif() throws Exception {
		// With the digest matching the IPTC bytes, the XMP caption replaces the IPTC caption,
		// while the city still comes from IPTC.
		String x = xml(ImageUtil.getMetadata(richJpeg(md5(IPTC))));
		// 40 pixels at 300 dpi is 40/300 × 72 = 9.6 points wide; the same width is 40/300 × 25.4 ≈
		// 3.39 mm, the xDim checked next.
		assertTrue(x, x.startsWith("<imageMetadata>\n<imageInfo>\n<width>40</width>\n<height>30</height>\n<ptWidth>9.6</ptWidth>"));
		assertTrue(x, x.contains("<xDim>3.39</xDim>"));
		assertTrue(x, x.contains("<xres>300.0</xres>"));
		assertTrue(x, x.contains("<colorType>RGB</colorType>\n<fileType>JPEG</fileType>"));
		assertTrue(x, x.contains("<url>http://example.com/a?b&amp;c</url>\n<copyrightFlag>1</copyrightFlag>"));
		assertTrue(x, x.contains("<iccProfile>sRGB built-in</iccProfile>"));
		assertTrue(x, x.contains("<iptc>\n<caption>XMP caption</caption>\n<city>Roma</city>\n</iptc>"));
		assertTrue(x, x.contains("<description arrayType='Alt' xml:lang='x-default'>XMP caption</description>"));
		assertTrue(x, x.contains("<Orientation>6</Orientation>"));
		assertTrue(x, x.contains("<Make>Cam</Make>"));
		assertTrue(x, x.contains("<ColorSpace>1</ColorSpace>"));
		// The colon-separated EXIF date is output both as an ISO-style _rawval attribute and as
		// digits only.
		assertTrue(x, x.contains("<DateTimeOriginal _rawval='2024-01-02T03:04:05Z'>20240102030405</DateTimeOriginal>"));
		assertTrue(x, x.contains("<GPSLatitude>45,30,0N</GPSLatitude>"));
		assertTrue(x, x.contains("<GPSProcessingMethod>GPS</GPSProcessingMethod>"));
		// The GPS time with zero denominators has no value, so the whole tag is left out.
		assertFalse(x, x.contains("GPSTimeStamp"));
	}

	@Test
	public void iptcTakesPrecedenceWithoutMatchingDigestOrWhenOverridden() throws Exception {
		// Without a digest, or with a digest of other bytes, the IPTC caption wins. With a
		// matching digest the boolean argument decides: true keeps IPTC and false takes XMP.
		assertTrue(xml(ImageUtil.getMetadata(richJpeg(null))).contains("<caption>IPTC caption</caption>"));
		assertTrue(xml(ImageUtil.getMetadata(richJpeg(md5(ascii("other"))))).contains("<caption>IPTC caption</caption>"));
		assertTrue(xml(ImageUtil.getMetadata(richJpeg(md5(IPTC)), true)).contains("<caption>IPTC caption</caption>"));
		assertTrue(xml(ImageUtil.getMetadata(richJpeg(md5(IPTC)), false)).contains("<caption>XMP caption</caption>"));
	}

	@Test
	public void tiffSkipsThumbnailIfdAndTurnsCentimetresIntoDpi() throws Exception {
		Tiff t = new Tiff(true);
		// Tag 254 set to 1 marks the first IFD as a reduced-resolution subfile, so the 40×30 full
		// IFD must be the one reported.
		int thumb = t.ifd(), full = t.ifd();
		t.longs(thumb, 254, 1).rgb(thumb, 4, 3);
		// ResolutionUnit 3 means centimetres, so 120 px/cm × 2.54 = 304.8 dpi, the xres expected
		// below.
		t.longs(full, 254, 0).rgb(full, 40, 30).rationals(full, 282, 120, 1).rationals(full, 283, 120, 1).shorts(full, 296, 3);
		String x = xml(ImageUtil.getMetadata(write(tmp.getRoot(), "a.tif", t.bytes(thumb, full)).getPath()));
		assertTrue(x, x.contains("<width>40</width>\n<height>30</height>"));
		assertTrue(x, x.contains("<xres>304.8</xres>\n<yres>304.8</yres>\n<colorType>RGB</colorType>\n<fileType>TIFF</fileType>"));
		assertTrue(x, x.contains("<ImageWidth>40</ImageWidth>"));
	}

	@Test
	public void pngGivesHeaderResolutionProfileAndXmp() throws Exception {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// DeflaterOutputStream writes the zlib stream that iCCP needs, and the try block closes it
		// so the stream is finished before z is read.
		try (DeflaterOutputStream os = new DeflaterOutputStream(z)) {
			os.write(SRGB);
		}
		// 11811 pixels per metre × 0.0254 = 299.9994 dpi, and the expected 300.0 shows the value
		// is rounded.
		byte[] png = png(40, 30, pngChunk("pHYs", concat(be(4, 11811), be(4, 11811), new byte[] {1})),
			pngChunk("iCCP", concat(ascii("icc\0\0"), z.toByteArray())),
			pngChunk("iTXt", concat(ascii("XML:com.adobe.xmp\0\0\0\0\0"), xmp(caption("png")))));
		String x = xml(ImageUtil.getMetadata(png));
		assertTrue(x, x.contains("<width>40</width>\n<height>30</height>"));
		assertTrue(x, x.contains("<xres>300.0</xres>\n<yres>300.0</yres>\n<colorType>RGB</colorType>\n<fileType>PNG</fileType>"));
		assertTrue(x, x.contains("<iccProfile>sRGB built-in</iccProfile>"));
		assertTrue(x, x.contains(">png</description>"));

		// An sRGB chunk with no embedded profile still reports the standard sRGB description.
		x = xml(ImageUtil.getMetadata(png(4, 3, pngChunk("sRGB", new byte[] {0}))));
		assertTrue(x, x.contains("<iccProfile>sRGB IEC61966-2.1</iccProfile>"));
	}

	@Test
	public void psdGivesHeaderAndImageResources() throws Exception {
		byte[] psd = psd(40, 30, concat(psResource(1005, resolutionInfo(200)), psResource(1028, IPTC),
			psResource(1035, ascii("http://example.com/")), psResource(1034, new byte[] {0})));
		String x = xml(ImageUtil.getMetadata(psd));
		assertTrue(x, x.contains("<width>40</width>\n<height>30</height>"));
		assertTrue(x, x.contains("<xres>200.0</xres>"));
		assertTrue(x, x.contains("<colorType>RGB</colorType>\n<fileType>PSD</fileType>\n<url>http://example.com/</url>\n<copyrightFlag>0</copyrightFlag>"));
		assertTrue(x, x.contains("<iptc>\n<caption>IPTC caption</caption>\n<city>Roma</city>\n</iptc>"));
	}

	@Test
	public void gifGivesLogicalScreenSize() throws Exception {
		String x = xml(ImageUtil.getMetadata(imageIO("gif", 40, 30)));
		assertTrue(x, x.contains("<width>40</width>\n<height>30</height>"));
		assertTrue(x, x.contains("<fileType>GIF</fileType>"));
	}

	static COSArray array(float... v) {
		COSArray a = new COSArray();
		for (float f : v)
			a.add(new COSFloat(f));
		return a;
	}

	/**
	 * Builds [/Separation name /DeviceCMYK f], where f is a type 2 function that goes from C0 at
	 * tint 0 to C1 at tint 1 with exponent 1.
	 */
	static COSArray separation(String name) {
		COSDictionary f = new COSDictionary();
		f.setInt(COSName.FUNCTION_TYPE, 2);
		f.setItem(COSName.DOMAIN, array(0, 1));
		f.setItem(COSName.C0, array(0, 0, 0, 0));
		f.setItem(COSName.C1, array(0, 1, 1, 0));
		f.setItem(COSName.N, COSInteger.ONE);
		COSArray a = new COSArray();
		a.add(COSName.SEPARATION);
		a.add(COSName.getPDFName(name));
		a.add(COSName.DEVICECMYK);
		a.add(f);
		return a;
	}

	/** A PDF page with the given AIMetaData stream, or with colour spaces, info and XMP. */
	static byte[] pdf(String aiMetaData) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(612, 792));
			// The media box is 612×792 and the crop box 600×780 from the origin. The art box
			// starts at (10,20) and spans 290×380, which the output shows as corners 10 20 300
			// 400.
			page.setCropBox(new PDRectangle(0, 0, 600, 780));
			page.setArtBox(new PDRectangle(10, 20, 290, 380));
			doc.addPage(page);
			if (aiMetaData != null) {
				COSStream s = doc.getDocument().createCOSStream();
				try (java.io.OutputStream os = s.createOutputStream()) {
					os.write(ascii(aiMetaData));
				}
				COSDictionary priv = new COSDictionary(), ill = new COSDictionary(), pi = new COSDictionary();
				// Nests the stream as PieceInfo, Illustrator, Private, AIMetaData on the page,
				// where the Illustrator colour test expects it to be read from.
				priv.setItem("AIMetaData", s);
				ill.setItem("Private", priv);
				pi.setItem("Illustrator", ill);
				page.getCOSObject().setItem("PieceInfo", pi);
			} else {
				COSDictionary cs = new COSDictionary();
				// Magenta is a process ink and is reported as the letter m, the PANTONE separation
				// is a spot colour, and DeviceRGB adds neither.
				cs.setItem("CS0", separation("Magenta"));
				cs.setItem("CS1", separation("PANTONE 185 C"));
				cs.setItem("CS2", COSName.DEVICERGB);
				PDResources res = new PDResources();
				res.getCOSObject().setItem(COSName.COLORSPACE, cs);
				page.setResources(res);
				doc.getDocumentInformation().setTitle("A <title>");
				// The +01'00' offset is converted to UTC, so the output hour is one less than the
				// hour stored.
				doc.getDocumentInformation().getCOSObject().setString(COSName.CREATION_DATE, "D:20240102030405+01'00'");
				PDMetadata m = new PDMetadata(doc);
				m.importXMPMetadata(xmp(caption("pdf")));
				doc.getDocumentCatalog().setMetadata(m);
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			doc.save(os);
			return os.toByteArray();
		}
	}

	@Test
	public void pdfGivesBoxesColoursDocumentInfoAndXmp() throws Exception {
		// An art box of 290×380 points gives 290/72 × 2.54 ≈ 10.231 cm by 380/72 × 2.54 ≈ 13.406
		// cm, the dim expected below.
		String x = xml(ImageUtil.getMetadata(write(tmp.getRoot(), "a.pdf", pdf(null)).getPath()));
		assertTrue(x, x.contains("<imageInfo>\n<ptWidth>612.0</ptWidth>\n<ptHeight>792.0</ptHeight>\n<artBox box='ArtBox'>10.0 20.0 300.0 400.0</artBox>"));
		assertTrue(x, x.contains("<dim>10.231cm x 13.406cm</dim>\n<fileType>PDF</fileType>"));
		assertTrue(x, x.contains("<pageBoxes>\n<MediaBox>0.0 0.0 612.0 792.0</MediaBox>\n<CropBox>0.0 0.0 600.0 780.0</CropBox>\n<ArtBox>10.0 20.0 300.0 400.0</ArtBox>\n</pageBoxes>"));
		assertTrue(x, x.contains("<processColors>m</processColors>\n<spotColors>\n<color>PANTONE 185 C</color>\n</spotColors>"));
		assertTrue(x, x.contains("<Title>A &lt;title&gt;</Title>"));
		assertTrue(x, x.contains("<CreationDate>20240102020405</CreationDate>"));
		assertTrue(x, x.contains(">pdf</description>"));
	}

	@Test
	public void pdfPageInheritsBoxesAndResourcesFromThePageTree() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			// Removing the page's own MediaBox means the box, like the crop box and resources, can
			// only come from the Pages root.
			page.getCOSObject().removeItem(COSName.MEDIA_BOX);
			doc.addPage(page);
			COSDictionary root = doc.getPages().getCOSObject();
			root.setItem(COSName.MEDIA_BOX, array(0, 0, 500, 400));
			root.setItem(COSName.CROP_BOX, array(0, 0, 450, 350));
			// Reuses the separation array as a DeviceN array by replacing its type and single name
			// with an array of two colorant names, Cyan and a PANTONE spot.
			COSArray deviceN = separation("");
			deviceN.set(0, COSName.DEVICEN);
			deviceN.set(1, new COSArray(java.util.List.of(COSName.getPDFName("Cyan"), COSName.getPDFName("PANTONE 300 C"))));
			COSDictionary cs = new COSDictionary(), res = new COSDictionary();
			cs.setItem("CS0", deviceN);
			res.setItem(COSName.COLORSPACE, cs);
			root.setItem(COSName.RESOURCES, res);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			doc.save(os);
			String x = xml(ImageUtil.getMetadata(write(tmp.getRoot(), "tree.pdf", os.toByteArray()).getPath()));
			assertTrue(x, x.contains("<ptWidth>500.0</ptWidth>\n<ptHeight>400.0</ptHeight>"));
			assertTrue(x, x.contains("<pageBoxes>\n<MediaBox>0.0 0.0 500.0 400.0</MediaBox>\n<CropBox>0.0 0.0 450.0 350.0</CropBox>\n</pageBoxes>"));
			assertTrue(x, x.contains("<processColors>c</processColors>\n<spotColors>\n<color>PANTONE 300 C</color>\n</spotColors>"));
		}
	}

	@Test
	public void illustratorColoursComeFromAIMetaData() throws Exception {
		// Process colours are listed by initial, so Cyan Black gives ck, and custom colours become
		// spots.
		String x = xml(ImageUtil.getMetadata(pdf("%!PS-Adobe-3.0\n%%AI8_CreatorVersion: 24.0.0\n"
			+ "%%DocumentProcessColors: Cyan Black\n%%DocumentCustomColors: (PANTONE 185 C)\n"
			+ "%%CMYKCustomColor: 0 0.91 0.76 0 (PANTONE 185 C)\n%%CMYKProcessColor: 1 0 0 0 (Cyan)\n%%EOF\n")));
		assertTrue(x, x.contains("<processColors>ck</processColors>\n<spotColors>\n<color>PANTONE 185 C</color>\n</spotColors>"));
		// Tints are scaled to 0..255 and rounded: 0.91 becomes 232, 0.76 becomes 194 and 1 becomes
		// 255. Black has no CMYKProcessColor line, so it is not among the defined colours.
		assertTrue(x, x.contains("<definedColors>\n<color name='Cyan' type='process' mode='cmyk' value='255,0,0,0'>Cyan</color>"
			+ "\n<color name='PANTONE 185 C' type='spot' mode='cmyk' value='0,232,194,0'>PANTONE 185 C</color>\n</definedColors>"));
	}

	@Test
	public void imageHeldByTheContentStore() throws Exception {
		byte[] jpeg = richJpeg(md5(IPTC));
		String x = xml(ImageUtil.getMetadata(new EomIOStream(new Format(jpeg), jpeg.length)));
		assertTrue(x, x.contains("<width>40</width>"));
		assertTrue(x, x.contains("<caption>XMP caption</caption>"));
	}

	@Test
	public void unknownMissingAndCorruptInput() throws Exception {
		// Unrecognised input gives an empty imageMetadata element, not null, while a missing path
		// raises IOException.
		assertEquals("<imageMetadata>\n</imageMetadata>\n", xml(ImageUtil.getMetadata(ascii("plain text, no image"))));
		try {
			ImageUtil.getMetadata(tmp.getRoot() + "/missing.jpg");
			fail();
		} catch (IOException expected) {
		}
		// A JPEG start marker is followed by an APP0 whose length field is 1, smaller than the two
		// length bytes it counts, so null is expected.
		assertNull(ImageUtil.getMetadata(new byte[] {(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0, 0, 1, 0, 0, 0, 0}));
		// a GIF that ends inside its logical screen height
		assertNull(ImageUtil.getMetadata(concat(ascii("GIF89a"), new byte[] {40, 0, 30})));
	}
}
