// Stand-in for the native PDF info library (com.evmefen.glibjni.Pdf) that PdfFile calls. It hands
// the work on to PDFBox: the page boxes, the XMP, the document info, the Illustrator metadata
// stream and the colours of one page go into an ImageMetadata.
package com.evmefen.glibjni;

import com.evmefen.image.ImageMetadata;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceN;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDSeparation;
import org.apache.pdfbox.util.Version;

public class Pdf {

	static final COSName[] BOXES = { COSName.MEDIA_BOX, COSName.CROP_BOX, COSName.ART_BOX, COSName.TRIM_BOX, COSName.BLEED_BOX };
	static final String[] PROCESS = { "Cyan", "Magenta", "Yellow", "Black" };

	public static String getSoftwareVersion() {
		return "pdfbox " + Version.getVersion();
	}

	/**
	 * @param path the file path in ISO-8859-1
	 * @param page the page number, counted from 1
	 */
	public static void extractInfo(ImageMetadata meta, byte[] path, int page) throws Exception {
		try (PDDocument doc = Loader.loadPDF(new File(new String(path, "ISO-8859-1")))) {
			PDPage p = doc.getPage(page - 1);
			COSDictionary pd = p.getCOSObject();
			for (int j = 0; j < BOXES.length; j++) {
				// as com.evmefen.pdf.PdfPage reads them: the ArtBox from the page alone, the others inherited
				COSBase a = BOXES[j] == COSName.ART_BOX ? pd.getDictionaryObject(BOXES[j]) : PDPageTree.getInheritableAttribute(pd, BOXES[j]);
				if (a instanceof COSArray) {
					PDRectangle r = new PDRectangle((COSArray)a);
					meta.setBox(j, new double[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() });
				}
			}

			PDMetadata xmp = doc.getDocumentCatalog().getMetadata();
			if (xmp != null)
				meta.setXmpMetadata(xmp.toByteArray());

			COSDictionary info = doc.getDocument().getTrailer().getCOSDictionary(COSName.INFO);
			if (info != null) {
				List<String> kv = new ArrayList<String>();
				for (COSName key : info.keySet()) {
					COSBase v = info.getDictionaryObject(key);
					if (v instanceof COSString) {
						kv.add(key.getName());
						kv.add(((COSString)v).getString());
					}
				}
				meta.setPdfDocumentInfo(kv.toArray(new String[kv.size()]));
			}

			COSStream ai = getAIMetaData(pd);
			if (ai != null) {
				try (InputStream is = ai.createInputStream()) {
					meta.setAIMetadata(is.readAllBytes());
				}
			}

			meta.setPdfColorInfo(getColorInfo(p.getResources()));
		}
	}

	static COSStream getAIMetaData(COSDictionary pd) {
		COSDictionary d = pd.getCOSDictionary(COSName.getPDFName("PieceInfo"));
		d = d == null ? null : d.getCOSDictionary(COSName.getPDFName("Illustrator"));
		d = d == null ? null : d.getCOSDictionary(COSName.getPDFName("Private"));
		return d == null ? null : d.getCOSStream(COSName.getPDFName("AIMetaData"));
	}

	/**
	 * "1" or "0" for cyan, magenta, yellow and black, then the spot colour names.
	 */
	static String[] getColorInfo(PDResources res) throws Exception {
		boolean[] process = new boolean[4];
		Set<String> spots = new LinkedHashSet<String>();
		if (res != null) {
			for (COSName name : res.getColorSpaceNames()) {
				PDColorSpace cs = res.getColorSpace(name);
				List<String> colorants = cs instanceof PDSeparation ? Arrays.asList(((PDSeparation)cs).getColorantName())
					: cs instanceof PDDeviceN ? ((PDDeviceN)cs).getColorantNames() : null;
				if (colorants != null) {
					for (String colorant : colorants) {
						int j = Arrays.asList(PROCESS).indexOf(colorant);
						if (j >= 0)
							process[j] = true;
						else
							spots.add(colorant);
					}
				}
				// a pattern space has no components of its own
				else if (!(cs instanceof PDPattern) && cs.getNumberOfComponents() == 4)
					process[0] = process[1] = process[2] = process[3] = true;
			}
		}
		List<String> ci = new ArrayList<String>();
		for (int j = 0; j < 4; j++)
			ci.add(process[j] ? "1" : "0");
		ci.addAll(spots);
		return ci.toArray(new String[ci.size()]);
	}
}
