/*
 * Tests Pdf against a hand-built PDF with a classic cross-reference table, a PDFBox-written file,
 * two damaged files and a non-PDF file, covering page boxes, inherited rotation, page strings, the
 * encryption flag and the error code.
 */
package com.evmefen.pdf;

import static com.evmefen.image.TestFiles.*;
import static org.junit.Assert.*;

import com.evmefen.image.ImageUtil;
import com.evmefen.io.MemoryIOStream;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

public class PdfTest {

	/** A PDF with a classic cross-reference table; page and trailer are added to those dictionaries. */
	static byte[] pdf(String page, String trailer) {
		// The pages node carries MediaBox and Rotate for the page to inherit; the page has its own
		// CropBox and ArtBox.
		String[] objects = {
			"<</Type/Catalog/Version /1.4/Pages 2 0 R>>",
			"<</Type/Pages/Kids[3 0 R]/Count 1/MediaBox[0 0 612 792]/Rotate 90>>",
			"<</Type/Page/Parent 2 0 R/ArtBox[10 20 300.5 400]/CropBox [0 0 600 780]/Resources<</ProcSet[/PDF]>>" + page + ">>"};
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f\r\n");
		for (int j = 0; j < objects.length; j++) {
			// ascii writes one byte per char, so the builder length is the object's byte offset;
			// each entry is 20 bytes ending in \r\n.
			xref.append(String.format("%010d 00000 n\r\n", sb.length()));
			sb.append(j + 1).append(" 0 obj\n").append(objects[j]).append("\nendobj\n");
		}
		int start = sb.length();
		// startxref points at the xref keyword, and Size 4 counts object 0.
		sb.append(xref).append("trailer\n<</Size 4/Root 1 0 R").append(trailer).append(">>\nstartxref\n").append(start).append("\n%%EOF\n");
		return ascii(sb.toString());
	}

	static String box(PdfArray a) {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < a.size(); j++)
			sb.append(j > 0 ? " " : "").append(a.get(j).getNumber());
		return sb.toString();
	}

	@Test
	public void pagesBoxesRotationAndEncryption() throws Exception {
		Pdf pdf = new Pdf();
		pdf.open(new MemoryIOStream(pdf("/Title(caf\u00e9)", "")));
		PdfPage page = pdf.getPage(1);
		// MediaBox and Rotate come from the pages node; no TrimBox or BleedBox exists, so both are
		// null.
		assertEquals("0.0 0.0 612.0 792.0", box(page.getMediaBox()));
		assertEquals("0.0 0.0 600.0 780.0", box(page.getCropBox()));
		assertEquals("10.0 20.0 300.5 400.0", box(page.getArtBox()));
		assertNull(page.getTrimBox());
		assertNull(page.getBleedBox());
		assertNotNull(page.getResources());
		assertEquals(90, page.getRotate());
		// The Title holds one Latin-1 byte for the e acute, which reads back as é.
		assertEquals("caf\u00e9", ((PdfString)page.get("Title")).getValue());
		assertNull(pdf.getPage(2));
		assertFalse(pdf.isEncrypted());
		pdf.close();

		pdf = new Pdf();
		pdf.open(new MemoryIOStream(pdf("", "/Encrypt<</Filter/Standard>>")));
		assertTrue(pdf.isEncrypted());
	}

	/**
	 * The timeout fails the test if parsing the damaged files does not finish.
	 */
	@Test(timeout = 20000)
	public void crossReferenceStreamDamagedFilesAndNotAPdf() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(200, 100)));
			doc.save(os);
		}
		Pdf pdf = new Pdf();
		pdf.open(new MemoryIOStream(os.toByteArray()));
		// Pdf returns no page for this file, yet ImageUtil.getMetadata still reports its MediaBox.
		assertNull(pdf.getPage(1));
		String x = xml(ImageUtil.getMetadata(os.toByteArray()));
		assertTrue(x, x.contains("<MediaBox>0.0 0.0 200.0 100.0</MediaBox>"));

		// a string left open up to the end, and a file that ends after its header
		for (byte[] damaged : new byte[][] {pdf("", "/Info(open"), ascii("%PDF-1.4\n%\u00e2\u00e3\n")}) {
			pdf = new Pdf();
			// Each damaged file must open without throwing and have no page 1.
			pdf.open(new MemoryIOStream(damaged));
			assertNull(pdf.getPage(1));
		}

		try {
			new Pdf().open(new MemoryIOStream(ascii("%!PS-Adobe-3.0\n")));
			fail();
		} catch (PdfException ex) {
			// A PostScript header is refused with PdfException code 1.
			assertEquals(1, ex.getCode());
		}
	}
}
