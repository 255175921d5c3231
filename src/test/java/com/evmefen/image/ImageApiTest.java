/*
 * Exercises the image package's public calls other than ImageUtil: metadata extraction from a
 * file, resolution update lists, format detection from signature bytes, the Image wrapper and the
 * JFIF segment builder. Images are built in memory by TestFiles helpers or ImageIO. The read
 * helper parses them through ImageFileHandlerFactory over a MemoryIOStream, so most checks need no
 * file on disk.
 */
package com.evmefen.image;

import static com.evmefen.image.TestFiles.*;
import static org.junit.Assert.*;

import com.evmefen.io.MemoryIOStream;
import com.evmefen.io.MemorySeekableInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The public calls of the image package beside ImageUtil.
 */
public class ImageApiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ImageMetadata read(byte[] image) throws Exception {
		return ImageFileHandlerFactory.create(new MemoryIOStream(image)).getMetadata();
	}

	@Test
	public void extractMetadataOfAFile() throws Exception {
		byte[] iptc = iptc(120, "IPTC caption");
		ImageMetadata m = ImageMetadata.extractMetadata(write(tmp.getRoot(), "a.jpg",
			jpeg(app13(psResource(1005, resolutionInfo(300)), psResource(1028, iptc)), app1Xmp(xmp(caption("c"))))));
		assertEquals(40, m.getWidth());
		assertEquals(30, m.getHeight());
		assertEquals(300.0, m.getXRes(), 0);
		assertEquals("RGB", m.getColorTypeString());
		assertEquals("JPEG", m.getFileTypeString());
		assertArrayEquals(iptc, m.getIptcBuffer());
		assertEquals("c", m.getXmp().getProperty("http://purl.org/dc/elements/1.1/", "description").getFirstStringValue());

		// A file with no recognised image signature gives null rather than an exception.
		assertNull(ImageMetadata.extractMetadata(write(tmp.getRoot(), "a.txt", ascii("no image"))));
	}

	/**
	 * The update list alternates a Long file offset and the bytes to put there. Each pair is
	 * copied over a clone of the image, so the image length never changes; the Long is unboxed to
	 * long before being narrowed to int.
	 */
	static byte[] applyResolution(byte[] image, int res) throws Exception {
		List updates = new ArrayList();
		read(image).prepareResolutionUpdateList(updates, res);
		assertFalse(updates.isEmpty());
		byte[] b = image.clone();
		for (int j = 0; j < updates.size(); j += 2) {
			byte[] data = (byte[])updates.get(j + 1);
			System.arraycopy(data, 0, b, (int)(long)(Long)updates.get(j), data.length);
		}
		return b;
	}

	@Test
	public void resolutionUpdatesSetTheNewResolution() throws Exception {
		byte[] exif = ImageUtilReadTest.exif();
		byte[] jpeg = jpeg(jpegSegment(0xe1, exif), app13(psResource(1005, resolutionInfo(300))));
		Tiff t = new Tiff(true);
		int ifd = t.ifd();
		t.rgb(ifd, 4, 3).rationals(ifd, 282, 72, 1).rationals(ifd, 283, 72, 1).shorts(ifd, 296, 3);
		// pHYs holds pixels per unit for x and y and then a unit byte, where 1 means metre; 2835
		// pixels per metre is about 72 dpi.
		byte[] png = png(4, 3, pngChunk("pHYs", concat(be(4, 2835), be(4, 2835), new byte[] {1})));

		// Each image is patched to 150 and must read back 150 on both axes, so for every format
		// the update list and the reader must agree on where the resolution is stored.
		for (byte[] image : new byte[][] {jpeg, imageIO("jpg", 4, 3), t.bytes(ifd), png}) {
			ImageMetadata m = read(applyResolution(image, 150));
			assertEquals(150.0, m.getXRes(), 0);
			assertEquals(150.0, m.getYRes(), 0);
		}
	}

	@Test
	public void fileFormatFromSignature() throws Exception {
		// The second argument is the offset where the signature starts: three leading zero bytes
		// put the JPEG at 3, and the TIFF header MM\0* sits at 1.
		assertEquals(ImageFileFormat.JPEG, ImageFileFormat.getImageFileFormat(concat(new byte[3], imageIO("jpg", 4, 3)), 3));
		assertEquals(ImageFileFormat.TIFF, ImageFileFormat.getImageFileFormat(ascii("xMM\0*"), 1));
		assertEquals(ImageFileFormat.GIF, ImageFileFormat.getImageFileFormat(imageIO("gif", 4, 3), 0));
		assertEquals(ImageFileFormat.PNG, ImageFileFormat.getImageFileFormat(write(tmp.getRoot(), "a", imageIO("png", 4, 3))));
		assertEquals(ImageFileFormat.PSD, ImageFileFormat.getImageFileFormat(psd(1, 1, new byte[0]), 0));
		assertNull(ImageFileFormat.getImageFileFormat(ascii("no image"), 0));
		assertNull(ImageFileFormat.getImageFileFormat(write(tmp.getRoot(), "b", new byte[0])));
		assertEquals(".psd", ImageFileFormat.PSD.getExtension());
		assertEquals("image/tiff", ImageFileFormat.TIFF.getContentType());
	}

	@Test
	public void imageParsesOnConstructionAndCloses() throws Exception {
		MemorySeekableInputStream sis = new MemorySeekableInputStream(imageIO("png", 40, 30));
		Image image = new Image(sis);
		assertEquals(40, image.meta.getWidth());
		assertEquals("PNG", image.meta.getFileTypeString());
		// close also closes the stream that was passed in, so a later read on that stream throws
		// IOException.
		image.close();
		try {
			sis.read(new byte[1], 0, 1);
			fail();
		} catch (IOException expected) {
		}
		// Unrecognised bytes leave meta null instead of making the constructor fail.
		assertNull(new Image(new MemorySeekableInputStream(ascii("no image"))).meta);
	}

	@Test
	public void jfifSegmentIsReadBackAsResolution() throws Exception {
		byte[] app0 = new byte[18];
		// Fills an 18-byte buffer from offset 0 with x and y resolutions of 300 and 150, which the
		// reader must return unchanged.
		JpegFile.buildJFIFSegment(app0, 0, 300, 150);
		ImageMetadata m = read(jpeg(app0));
		assertEquals(300.0, m.getXRes(), 0);
		assertEquals(150.0, m.getYRes(), 0);
	}
}
