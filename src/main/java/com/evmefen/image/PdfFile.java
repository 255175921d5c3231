/*
 * Wraps a PDF stream as an ImageFileHandler. create parses the stream into a PDF object and keeps
 * both; if parsing fails, it rewinds the stream and returns null. getMetadata marks the result as
 * a non-raster PDF and, when the library version lookup succeeded at class load, hands a file path
 * to Pdf.extractInfo, copying a non-file stream to a temporary file first and deleting it
 * afterwards. The static helpers normalize page boxes and rotate them about the media box centre
 * to build a map of named boxes.
 */
package com.evmefen.image;

import com.evmefen.glibjni.Pdf;
import com.evmefen.io.FileIOStream;
import com.evmefen.io.IOStream;
import com.evmefen.io.SeekableOutputStreamBuffer;
import com.evmefen.pdf.PdfArray;
import com.evmefen.pdf.PdfException;
import com.evmefen.pdf.PdfPage;

import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/** PDF format class
  *
  */
public class PdfFile implements ImageFileHandler
{
    private static final byte LL_ERROR = 0x01;
    private static final byte LL_DEBUG = 0x02;
    private static final byte LL_TRACE = 0x03;
    /**
     * With LL set to LL_ERROR, only LOG_ERROR evaluates to true; LOG_DEBUG and LOG_TRACE are
     * false.
     */
    private static final byte LL = LL_ERROR;
    private static final boolean LOG = true;
    private static final boolean LOG_ERROR = LOG && LL >= LL_ERROR;
    private static final boolean LOG_DEBUG = LOG && LL >= LL_DEBUG;
    private static final boolean LOG_TRACE = LOG && LL >= LL_TRACE;
    static final boolean TRACE = true;
    static final Logger log = Logger.getLogger(PdfFile.class);

    /**
     * Stays null when the version lookup throws any of the caught errors, and getMetadata then
     * skips extraction entirely.
     */
    public static final String glibVersion;
    static {
        String s = null;
        try {
            s = Pdf.getSoftwareVersion();
            log.info("emglib version: " + s);
        } catch (NoClassDefFoundError ex) {
            log.error(ex);
        } catch (UnsatisfiedLinkError ex) {
            log.error("emglib not found");
        } catch (Exception ex) {
            log.error("emglib not found: " + ex);
        }
        // Assigned once after the try so the final field is definitely assigned on every path,
        // including the failing ones.
        glibVersion = s;
    }

    com.evmefen.pdf.Pdf pdf;

    // input stream
    IOStream ios;

    private PdfFile(com.evmefen.pdf.Pdf pdf, IOStream ios)
    {
        this.pdf = pdf;
        this.ios = ios;
    }

    /** Load the PDF file and returns a PdfFile instance
     *
     * @param ios the input stream
     */
    public static PdfFile create(IOStream ios)
    {
        try {

            com.evmefen.pdf.Pdf pdf = new com.evmefen.pdf.Pdf();
            pdf.open(ios);
            return new PdfFile(pdf, ios);

        } catch (PdfException ex) {
            // An invalid header is the expected outcome for non-PDF input, so only other parse
            // errors are logged.
            if (ex.getCode() != PdfException.INVALIDHEADER) {
                log.error(ex);
            }
        } catch (IOException ex) {
            log.error(ex);
        } catch (Exception ex) {
            log.error("", ex);
        }

        // not a PDF file: reposition the stream
        try { ios.seek(0); } catch (Exception ex) {}
        // The stream is rewound before returning null, so the caller gets it back at its start
        // even after a partial parse.
        return null;
    }

    @Override
    public void reset() throws IOException
    {
    }

    @Override
    public ImageMetadata getMetadata() throws Exception
    {
        ImageMetadata meta = new ImageMetadata();
        meta.isRaster = false;
        meta.fileType = ImageMetadata.FT_PDF;

        if (glibVersion != null) {
            String pdfpath = null;
            File tmpfile = null;
            boolean ok = false;
            try {

                // The extractor takes a path, so only a file-backed stream can be used directly;
                // any other stream is first copied to disk.
                if (ios instanceof FileIOStream) {
                    pdfpath = ((FileIOStream) ios).getFilePath();
                } else {
                    tmpfile = copyToTmpFile(ios);
                    pdfpath = tmpfile.getAbsolutePath();
                }
                try {
                    // The path is passed as ISO-8859-1 bytes; characters outside that charset are
                    // replaced by '?' and may yield a path that does not exist.
                    byte pa[] = pdfpath.getBytes("ISO-8859-1");
                    Pdf.extractInfo(meta, pa, 1);
                    ok = true;

                    // get width and height for easy processing by callers
                    double mba[];
                    // A box is stored as x0, y0, x1, y1 in points, so a MediaBox of 0, 0, 612, 792
                    // gives a width of 612 and a height of 792.
                    if (meta.pageBoxes != null && (mba = (double[]) meta.pageBoxes.get("MediaBox")) != null) {
                        meta.ptWidth = mba[2] - mba[0];
                        meta.ptHeight = mba[3] - mba[1];
                    }
                } catch (UnsatisfiedLinkError ex) {
                    log.error("extractInfo: " + ex);
                } catch (Exception ex) {
                    log.error("extractInfo: " + ex);
                }

                // When extraction failed or produced a zero size, the PDF is copied to a new temp
                // file that is kept and whose path is logged.
                if (! ok || meta.ptWidth == 0.0 || meta.ptHeight == 0.0) {
                    if (ok) log.error("zero ptWidth and/or ptHeight"); // this should never happen !!!

                    // for debug: save PDF file at error
                    File ifile = new File(pdfpath);
                    File ofile = File.createTempFile("saved-pdf-", ".pdf");
                    copyToFile(ifile, ofile);
                    log.info("saved PDF file: " + ofile.getAbsolutePath());
                }
            } finally {
                // Only the temporary copy is deleted; the file behind a FileIOStream is left
                // alone.
                if (tmpfile != null) tmpfile.delete();
            }
        } else {
            log.error("emglib not found");
        }

        return meta;
    }

    @Override
    public MetadataReplacer createMetadataReplacer(SeekableOutputStreamBuffer sosb)
    {
        return null;
    }

    static double[] rotateBox(double box[], double radians, double centerx, double centery)
    {
        AffineTransform at = AffineTransform.getRotateInstance(radians, centerx, centery);
        // rotate both corner points in place
        at.transform(box, 0, box, 0, 2);
        // Rotation can swap corners. For example, 0, 0, 612, 792 turned 90 degrees about 306, 396
        // becomes 702, 90, -90, 702 and normalizes to -90, 90, 702, 702.
        return toNormalForm(box);
    }

    static double[] toNormalForm(double box[])
    {
        // Works in place on the caller's array, leaving the lower-left corner in slots 0 and 1 and
        // the upper-right corner in slots 2 and 3.
        double tmp = Math.min(box[0], box[2]);
        box[2] = Math.max(box[0], box[2]);
        box[0] = tmp;

        tmp = Math.min(box[1], box[3]);
        box[3] = Math.max(box[1], box[3]);
        box[1] = tmp;

        return box;
    }

    static double[] toArray(PdfArray pdfArray)
    {
        // A missing box yields null, which getPageBoxes uses to leave that key out; a present
        // array must hold at least four numeric entries.
        if (pdfArray != null) {
            double box[] = new double[4];
            box[0] = pdfArray.get(0).getNumber();
            box[1] = pdfArray.get(1).getNumber();
            box[2] = pdfArray.get(2).getNumber();
            box[3] = pdfArray.get(3).getNumber();
            return toNormalForm(box);
        }
        return null;
    }

    /**
     * quadrants counts quarter turns. The other boxes are read only when a MediaBox exists, so
     * without one the map is empty.
     */
    static Map getPageBoxes(PdfPage page, int quadrants)
    {
        double radians = 0.0;
        if (quadrants != 0) {
            radians = Math.toRadians(quadrants*90);
        }

        Map map = new HashMap();

        double box[];
        if ((box = toArray(page.getMediaBox())) != null) {
            // The centre comes from the normalized, unrotated media box and is reused for every
            // box, so all boxes turn together and keep their relative positions.
            double centerx = 0.0;
            double centery = 0.0;
            if (quadrants != 0) {
                centerx = (box[0] + box[2])/2;
                centery = (box[1] + box[3])/2;
            }
            if (quadrants != 0) {
                box = rotateBox(box, radians, centerx, centery);
            }
            map.put("MediaBox", box);

            if ((box = toArray(page.getCropBox())) != null) {
                if (quadrants != 0) {
                    box = rotateBox(box, radians, centerx, centery);
                }
                map.put("CropBox", box);
            }
            if ((box = toArray(page.getArtBox())) != null) {
                if (quadrants != 0) {
                    box = rotateBox(box, radians, centerx, centery);
                }
                map.put("ArtBox", box);
            }
            if ((box = toArray(page.getTrimBox())) != null) {
                if (quadrants != 0) {
                    box = rotateBox(box, radians, centerx, centery);
                }
                map.put("TrimBox", box);
            }
            if ((box = toArray(page.getBleedBox())) != null) {
                if (quadrants != 0) {
                    box = rotateBox(box, radians, centerx, centery);
                }
                map.put("BleedBox", box);
            }
        }

        return map;
    }

    private void getColorInfo(ImageMetadata meta)
    {

    }

    /** copy the stream to a temp file and return the file
    */
    private static File copyToTmpFile(IOStream ios) throws IOException
    {
        // Rewinds first because create has already read from the stream.
        ios.seek(0);
        // The length is cast to int, and at most that many bytes are copied, in 64 KiB chunks.
        int len = (int) ios.length();

        File tmpfile = File.createTempFile("meta-", ".pdf");
        // getMetadata deletes the file explicitly; deleteOnExit covers paths that never reach that
        // delete.
        tmpfile.deleteOnExit();

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpfile));
        try {
            int maxBuflen = 64*1024;
            byte[] buf = new byte[maxBuflen];

            while (len > 0) {
                int buflen = maxBuflen;
                if (buflen > len) buflen = len;
                int n = ios.read(buf, 0, buflen);
                // An early end of stream returns the partial copy, and the finally block still
                // closes the output.
                if (n <= 0) return tmpfile;
                bos.write(buf, 0, n);
                len -= n;
            }

        } finally {
            bos.close();
        }

        return tmpfile;
    }

    /** for debug: adjust when needed */
    private static void copyToFile(File ifile, File ofile) throws IOException
    {
        BufferedInputStream bis =  new BufferedInputStream(new FileInputStream(ifile));
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(ofile));
        try {
            int maxBuflen = 64*1024;
            byte[] buf = new byte[maxBuflen];
            long len = ifile.length();

            while (len > 0) {
                int buflen = maxBuflen;
                if (buflen > len) buflen = (int) len;
                int n = bis.read(buf, 0, buflen);
                // Unlike copyToTmpFile, a short read here is treated as an error and aborts the
                // copy.
                if (n != buflen) throw new IOException("i/o error");
                bos.write(buf, 0, n);
                len -= n;
            }
        } finally {
            // Both streams are opened before the try, so if opening the output fails, the input
            // stream is not closed.
            bis.close();
            bos.close();
        }
    }
}
