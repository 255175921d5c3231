/*
 * Writes XMP into JPEG, TIFF and PSD copies with ImageUtil.updateIptcXmp, then reads each result
 * back with getMetadata to check the IPTC, XMP and Photoshop resources derived from it. Each
 * update writes its input to the temporary file in and its result to out, and later calls in the
 * same test reuse both, so one result can be fed back as the next input. Formats that cannot be
 * updated return false.
 */
package com.evmefen.image;

import static com.evmefen.image.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ImageUtil.updateIptcXmp, read back with ImageUtil.getMetadata.
 */
public class ImageUtilWriteTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] NEW_XMP = xmp(caption("New caption") + "<photoshop:City>Milano</photoshop:City>"
		+ "<xmpRights:Marked>True</xmpRights:Marked><xmpRights:WebStatement>http://example.com/r</xmpRights:WebStatement>");

	String update(byte[] image, byte[] xmp, boolean replace) throws Exception {
		File out = new File(tmp.getRoot(), "out");
		// The third argument is replace; the fourth is false in every call here.
		assertTrue(ImageUtil.updateIptcXmp(write(tmp.getRoot(), "in", image), xmp, replace, false, out));
		return xml(ImageUtil.getMetadata(out.getPath()));
	}

	static void assertNewMetadata(String x) {
		assertTrue(x, x.contains("<url>http://example.com/r</url>\n<copyrightFlag>1</copyrightFlag>"));
		assertTrue(x, x.contains("<caption>New caption</caption>"));
		assertTrue(x, x.contains("<city>Milano</city>"));
		assertTrue(x, x.contains("<City>Milano</City>"));
	}

	@Test
	public void jpegGetsNewIptcXmpAndResources() throws Exception {
		String x = update(imageIO("jpg", 40, 30), NEW_XMP, false);
		assertNewMetadata(x);
		assertTrue(x, x.contains("<width>40</width>"));

		// a packet too big for one JPEG segment
		String label = "x".repeat(70000);
		// 70000 characters exceed what one JPEG segment's 16-bit length can hold, yet the whole
		// label must read back intact.
		x = update(imageIO("jpg", 40, 30), xmp(caption("New caption") + "<xmp:Label>" + label + "</xmp:Label>"), false);
		assertTrue(x, x.contains("<description arrayType='Alt' xml:lang='x-default'>New caption</description>"));
		assertTrue(x, x.contains("<Label>" + label + "</Label>"));
	}

	@Test
	public void tiffGetsNewIptcXmpAndResources() throws Exception {
		Tiff t = new Tiff(false);
		int ifd = t.ifd();
		t.longs(ifd, 254, 0).rgb(ifd, 40, 30);
		String x = update(t.bytes(ifd), NEW_XMP, false);
		assertNewMetadata(x);
		assertTrue(x, x.contains("<width>40</width>"));
	}

	@Test
	public void tiffWithoutSubfileTagsGetsMetadataInItsMainIfd() throws Exception {
		String x = update(imageIO("tiff", 40, 30), NEW_XMP, false);
		assertNewMetadata(x);
		// Feeds the previous output back with replace true, so the new caption takes over and the
		// merged Milano values disappear.
		x = update(Files.readAllBytes(new File(tmp.getRoot(), "out").toPath()), xmp(caption("Other")), true);
		assertTrue(x, x.contains("<iptc>\n<caption>Other</caption>\n</iptc>"));
		assertFalse(x, x.contains("Milano"));

		// a thumbnail IFD first, then the main IFD with Exif and GPS sub-IFDs
		Tiff t = new Tiff(true);
		int thumb = t.ifd(), main = t.ifd(), exif = t.ifd(), gps = t.ifd();
		t.longs(thumb, 254, 1).rgb(thumb, 4, 3);
		t.rgb(main, 40, 30).link(main, 34665, exif).link(main, 34853, gps);
		t.shorts(exif, 40961, 1);
		t.ascii(gps, 1, "N").rationals(gps, 2, 44, 1, 24, 1, 30, 1);
		x = update(t.bytes(thumb, main), NEW_XMP, false);
		assertNewMetadata(x);
		assertTrue(x, x.contains("<width>40</width>"));
		assertTrue(x, x.contains("<ColorSpace>1</ColorSpace>"));
		assertTrue(x, x.contains("<GPSLatitude>44,24,30N</GPSLatitude>"));
		TiffFile out = new TiffFile(Files.readAllBytes(new File(tmp.getRoot(), "out").toPath()));
		// Tag 700 holds XMP in TIFF, so finding none in the first IFD, the thumbnail, shows the
		// XMP was not written there.
		assertNull(out.readIfd(out.firstIfd).get(700));
	}

	@Test
	public void psdGetsNewIptcXmpAndResources() throws Exception {
		String x = update(psd(40, 30, psResource(1005, resolutionInfo(300))), NEW_XMP, false);
		assertNewMetadata(x);
		assertTrue(x, x.contains("<width>40</width>"));
		assertTrue(x, x.contains("<xres>300.0</xres>"));
	}

	@Test
	public void mergeKeepsOldValuesAndReplaceDropsThem() throws Exception {
		byte[] iptc = iptc(120, "Old caption");
		// Old IPTC with a matching digest, a URL resource and XMP with a headline; the new packet
		// sets only the caption.
		byte[] old = jpeg(app13(psResource(1028, iptc), psResource(1061, md5(iptc)), psResource(1035, ascii("http://old/"))),
			app1Xmp(xmp(caption("Old caption") + "<photoshop:Headline>Old headline</photoshop:Headline>")));
		byte[] xmp = xmp(caption("New caption"));

		// Merging keeps the URL and the headline in both IPTC and XMP, while replacing drops them;
		// the search for eadline matches either case.
		String x = update(old, xmp, false);
		assertTrue(x, x.contains("<url>http://old/</url>"));
		assertTrue(x, x.contains("<caption>New caption</caption>"));
		assertTrue(x, x.contains("<headline>Old headline</headline>"));
		assertTrue(x, x.contains("<Headline>Old headline</Headline>"));

		x = update(old, xmp, true);
		assertFalse(x, x.contains("<url>"));
		assertTrue(x, x.contains("<caption>New caption</caption>"));
		assertFalse(x, x.contains("eadline"));
	}

	@Test
	public void otherFormatsAreNotUpdated() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		// PNG, GIF and non-image input all make updateIptcXmp return false.
		for (byte[] image : new byte[][] {imageIO("png", 4, 3), imageIO("gif", 4, 3), ascii("no image")})
			assertFalse(ImageUtil.updateIptcXmp(write(tmp.getRoot(), "in", image), NEW_XMP, false, false, out));
	}
}
