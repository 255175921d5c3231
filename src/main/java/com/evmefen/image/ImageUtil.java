package com.evmefen.image;

import com.evmefen.color.IccProfile;
import com.evmefen.io.FileIOStream;
import com.evmefen.io.FileSeekableInputStream;
import com.evmefen.io.IOStream;
import com.evmefen.io.MemoryIOStream;
import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;
import com.evmefen.iptc.IIMBuffer;
import com.evmefen.iptc.Record;
import com.evmefen.wa.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ImageUtil
{
	static final boolean TRACE = false;

	static final Logger log = Logger.getLogger(ImageUtil.class);

	/**
	Gets metadata from an image (JPEG, TIFF or PDF) in the form of an XML fragment.
	<p>
	The metadata fragment is encoded in UTF-8. The toplevel element is <em>imageMetadata</em>.
	<p>
	Besides toplevel meta data this method returns XMP embedded in the image as well.
	
	@param imageFileContents an array of bytes holding image file contents
	@param overrideXmpIptc if true, IPTC values are output as stored instead of their XMP counterparts
	 */
	public static byte[] getMetadata(byte[] imageFileContents, boolean overrideXmpIptc)
	{
		// The two true flags are processExif and ignoreTrimBox.
		return getMetadata(new MemoryIOStream(imageFileContents), true, true, overrideXmpIptc);
	}
	
	/**
	Gets metadata from an image (JPEG, TIFF, PDF, Illustrator, PNG etc.) in the form of an XML fragment.
	<p>
	The metadata fragment is encoded in UTF-8. The toplevel element is <em>imageMetadata</em>.
	<p>
	Besides toplevel meta data this method returns XMP embedded in the image as well.
	
	@param imageFileContents an array of bytes holding image file contents
	*/
	public static byte[] getMetadata(byte[] imageFileContents)
	{
		return getMetadata(new MemoryIOStream(imageFileContents), true, true, false);
	}
	
	/**
	Gets metadata from an image (JPEG, TIFF, PDF, Illustrator, PNG etc.) in the form of an XML fragment.
	<p>
	The metadata fragment is encoded in UTF-8. The toplevel element is <em>imageMetadata</em>.
	<p>
	Besides toplevel meta data this method returns XMP embedded in the image as well.
	
	@param localFilePath path of the local image file
	*/
	public static byte[] getMetadata(String localFilePath) throws IOException
	{
		// A missing or unreadable path throws from RandomAccessFile before parsing, which is the
		// only IOException these file overloads pass on.
		return getMetadata(new FileIOStream(new RandomAccessFile(localFilePath, "r"), localFilePath), true, true, false);
	}
	
	/**
	Gets metadata from an image (JPEG, TIFF, PDF, Illustrator, PNG etc.) in the form of an XML fragment.
	<p>
	The metadata fragment is encoded in UTF-8. The toplevel element is <em>imageMetadata</em>.
	<p>
	Besides toplevel meta data this method returns XMP embedded in the image as well.
	
	@param localFilePath path of the local image file
	@param overrideXmpIptc if true, IPTC values are output as stored instead of their XMP counterparts
	 */
	public static byte[] getMetadata(String localFilePath, boolean overrideXmpIptc) throws IOException
	{
		return getMetadata(new FileIOStream(new RandomAccessFile(localFilePath, "r"), localFilePath), true, true, overrideXmpIptc);
	}
	
	/**
	Gets metadata from an image (JPEG, TIFF, PDF, Illustrator, PNG etc.) in the form of an XML fragment.
	<p>
	The metadata fragment is encoded in UTF-8. The toplevel element is <em>imageMetadata</em>.
	<p>
	Besides toplevel meta data this method returns XMP embedded in the image as well.
	
	@param imageContentsIos an IOStream for getting image file contents
	*/
	public static byte[] getMetadata(IOStream imageContentsIos)
	{
		return getMetadata(imageContentsIos, true, true, false);
	}
	
	/**
	Gets metadata from an image (JPEG, TIFF or PDF) in the form of an XML fragment.
	<p>
	The metadata fragment is encoded in UTF-8. The toplevel element is <em>imageMetadata</em>.
	<p>
	For IPTC data sets that also have an XMP value, the XMP values are output unless
	overrideXmpIptc is set or the IPTC takes precedence. The stream is closed on return.
	 */
	public static byte[] getMetadata(IOStream imageContentsIos, boolean processExif, boolean ignoreTrimBox, boolean overrideXmpIptc)
	{
		try
		{
			ImageFileHandler imf;

			// construct appropriate ImageFileHandler object: JPEG, TIFF, PDF or PNG type
			imf = ImageFileHandlerFactory.create(imageContentsIos);
			
			StringBuffer sb = new StringBuffer();

			sb.append("<imageMetadata>");

			ImageMetadata meta;
			
			// Without a handler or metadata, the result is just an empty imageMetadata element.
			if (imf != null && (meta = imf.getMetadata()) != null)
			{
				Xmp xmp = meta.getXmp(processExif);
				boolean isRaster = meta.getIsRaster();
				if (isRaster)
				{
					sb.append("\n<imageInfo>");
					// We insert both mm and points.
					// Resolutions outside 10..10000 dpi default to 300 dpi, which also
					// avoids dividing by zero.
					
					double xres = meta.getXRes();
					// Resolutions outside 10 to 10000 dpi are replaced by 300 before any division.
					// For example, 3000 px at 300 dpi gives 720 pt, 254 mm and "25.4cm".
					if (xres < 10.0 || xres > 10000.0)
						xres = 300.0;
					double yres = meta.getYRes();
					if (yres < 10.0 || yres > 10000.0)
						yres = 300.0;
					double xDim, yDim;
					int width = meta.getWidth();
					int height = meta.getHeight();

					sb.append("\n<width>");
					sb.append(width);
					sb.append("</width>");

					sb.append("\n<height>");
					sb.append(height);
					sb.append("</height>");
					
					sb.append("\n<ptWidth>");
					// There are 72 points and 25.4 mm per inch.
					sb.append(round(width / xres * 72.0, 2));
					sb.append("</ptWidth>");
					sb.append("\n<ptHeight>");
					sb.append(round(height / yres * 72.0, 2));
					sb.append("</ptHeight>");
					sb.append("\n<xDim>");
					sb.append(round(xDim = width / xres * 25.4, 2));
					sb.append("</xDim>");
					sb.append("\n<yDim>");
					sb.append(round(yDim = height / yres * 25.4, 2));
					sb.append("</yDim>");
					sb.append("\n<dim>");
					sb.append(round(xDim / 10.0, 3));
					sb.append("cm x ");
					sb.append(round(yDim / 10.0, 3));
					sb.append("cm");
					sb.append("</dim>");
					sb.append("\n<xres>");
					// The resolution written here is the value after the fallback, so an
					// out-of-range source shows 300.0.
					sb.append(xres);
					sb.append("</xres>");
					sb.append("\n<yres>");
					sb.append(yres);
					sb.append("</yres>");

					String s;

					if ((s = meta.getColorTypeString()) != null)
					{
						sb.append("\n<colorType>");
						sb.append(s);
						sb.append("</colorType>");
					}

					if ((s = meta.getFileTypeString()) != null)
					{
						sb.append("\n<fileType>");
						sb.append(s);
						sb.append("</fileType>");
					}

					int alpha;
					
					// Only positive alpha channel counts are written.
					if ((alpha = meta.getAlphaChannels()) > 0)
					{
						sb.append("\n<alphaChannels>");
						sb.append(alpha);
						sb.append("</alphaChannels>");
					}

					String url = meta.getURL();
					if (url != null)
					{
						sb.append("\n<url>");
						Xml.appendXmlText(sb, url);
						sb.append("</url>");
					}

					char cf = meta.getCopyrightFlag();
					if (cf != ' ')
					{
						sb.append("\n<copyrightFlag>");
						Xml.appendXmlChar(sb, cf);
						sb.append("</copyrightFlag>");
					}

					String cpn = meta.getClippingPathName();
					if (cpn != null)
					{
						sb.append("\n<clippingPathName>");
						Xml.appendXmlText(sb, cpn);
						sb.append("</clippingPathName>");
					}
					
					if (meta.iccProfile != null)
					{
						IccProfile p = new IccProfile(meta.iccProfile);
						try
						{
							p.open();
							String desc;
							if ((desc = p.getDescription()) != null)
							{
								sb.append("\n<iccProfile>");
								Xml.appendXmlText(sb, desc);
								sb.append("</iccProfile>");
							}
						}
						catch (Exception ex)
						{
							log.error("icc get description: " + ex);
						}
					}
					else if (meta.colorSpace == 1) // color space 1 is sRGB
						sb.append("\n<iccProfile>sRGB IEC61966-2.1</iccProfile>");
					
					sb.append("\n</imageInfo>");

					IIMBuffer iimb = meta.getIIMBuffer();
					if (iimb != null)
					{
						Map xmpMap;
						// A null map makes every data set below fall back to the value stored in
						// the IPTC record.
						if (overrideXmpIptc || meta.getIptcTakesPrecedence() || xmp == null)
							xmpMap = null;
						else
							xmpMap = xmp.getIptcCompatibleMap();
						
						Set visited = new HashSet();

						sb.append("\n<iptc>");
						// output the application record, preferring XMP values where available
						try
						{
							Record r = iimb.getApplicationRecord();
							for (int j = 0; j < r.dataSets.length; j++)
							{
								String name;
								if ((name = IIMBuffer.getDataSetName(r.dataSets[j].recordNumber, r.dataSets[j].dataSetNumber, true)) != null)
								{
									boolean done = false;
									if (xmpMap != null)
									{
										Object xmpval;
										if ((xmpval = xmpMap.get(name)) != null)
										{
											done = true;
											// All XMP values for a name are written at its first
											// IPTC data set. Later data sets with the same name
											// are skipped entirely, because done is already true.
											if (!visited.contains(name))
											{
												visited.add(name);
										
												// Sometimes more than one value for a prop is found.
												// It might well be obsolete (stored in XMP for compatibility)
												// but we go with the XMP values for now.
												
												String[] values = (String[])xmpval; 
												
												for (int k = 0; k < values.length; k++)
												{
													sb.append("\n<");
													sb.append(name);
													sb.append(">");
													Xml.appendXmlText(sb, values[k]);
													sb.append("</");
													sb.append(name);
													sb.append(">");
												}
											}
										}
									}
									if (!done)
									{
										sb.append("\n<");
										sb.append(name);
										sb.append(">");
										sb.append(r.dataSets[j].dataToXMLString(iimb));
										sb.append("</");
										sb.append(name);
										sb.append(">");
									}
								}
							}
						}
						catch (Exception ex)
						{
							log.error("ex: ", ex);
						}
						sb.append("\n</iptc>");
					}
				}
				else
				{
					// non-raster, e.g. a PDF file
					
					sb.append("\n<imageInfo>");
					
					sb.append("\n<ptWidth>");
					sb.append(round(meta.getPtWidth(), 2));
					sb.append("</ptWidth>");
					sb.append("\n<ptHeight>");
					sb.append(round(meta.getPtHeight(), 2));
					sb.append("</ptHeight>");

					ImageMetadata.PdfRectangle artBox;
					
					if ((artBox = meta.getArtBox(ignoreTrimBox)) != null)
					{
						String pdfBox = meta.getPdfBox(ignoreTrimBox);
						sb.append("\n<artBox");
						if (pdfBox != null)
						{
							sb.append(" box='");
							sb.append(pdfBox);
							sb.append('\'');
						}
						sb.append('>');
						sb.append(round(artBox.llx, 2));
						sb.append(' ');
						sb.append(round(artBox.lly, 2));
						sb.append(' ');
						sb.append(round(artBox.urx, 2));
						sb.append(' ');
						sb.append(round(artBox.ury, 2));
						sb.append("</artBox>");
						double xDim, yDim;
						sb.append("\n<xDim>");
						// Art box coordinates are in points. For example, a width of 612 pt is 612
						// / 72 * 25.4 = 215.9 mm.
						sb.append(round(xDim = (artBox.urx - artBox.llx) / 72.0 * 25.4, 2));
						sb.append("</xDim>");
						sb.append("\n<yDim>");
						sb.append(round(yDim = (artBox.ury - artBox.lly) / 72.0 * 25.4, 2));
						sb.append("</yDim>");
						sb.append("\n<dim>");
						sb.append(round(xDim / 10.0, 3));
						sb.append("cm x ");
						sb.append(round(yDim / 10.0, 3));
						sb.append("cm");
						sb.append("</dim>");
					}
					
					String s;

					if ((s = meta.getFileTypeString()) != null)
					{
						sb.append("\n<fileType>");
						sb.append(s);
						sb.append("</fileType>");
					}
					
					Map boxmap = meta.getPageBoxes();
					if (boxmap != null)
					{
						sb.append("\n<pageBoxes>");

						double[] b;
						
						if ((b = (double[])boxmap.get("MediaBox")) != null)
							appendBox(sb, "MediaBox", b);
						if ((b = (double[])boxmap.get("CropBox")) != null)
							appendBox(sb, "CropBox", b);
						if ((b = (double[])boxmap.get("ArtBox")) != null)
							appendBox(sb, "ArtBox", b);
						if ((b = (double[])boxmap.get("TrimBox")) != null)
							appendBox(sb, "TrimBox", b);
						if ((b = (double[])boxmap.get("BleedBox")) != null)
							appendBox(sb, "BleedBox", b);

						sb.append("\n</pageBoxes>");
					}

					AIMetadataParser aimp = null;
					
					// AI metadata takes precedence over the PDF color info:
					
					byte[] aimeta;
					
					if ((aimeta = meta.getAIMetadata()) != null)
					{
						aimp = new AIMetadataParser(aimeta);
						aimp.parse();
					}
					
					// When AI metadata is present, the PDF color info in the else branch is never
					// consulted.
					if (aimp != null)
					{
						log.debug("using AI metadata");
						
						// process color bits: 8 cyan, 4 magenta, 2 yellow, 1 black
						sb.append("\n<processColors>");
						// Each bit of processColors selects one process ink, written in c, m, y, k
						// order.
						if ((aimp.processColors & AIMetadataParser.PC_CYAN) != 0)
							sb.append('c');
						if ((aimp.processColors & AIMetadataParser.PC_MAGENTA) != 0)
							sb.append('m');
						if ((aimp.processColors & AIMetadataParser.PC_YELLOW) != 0)
							sb.append('y');
						if ((aimp.processColors & AIMetadataParser.PC_BLACK) != 0)
							sb.append('k');
						sb.append("</processColors>");

						if (aimp.customColors != null)
						{
							sb.append("\n<spotColors>");
							for (int j = 0; j < aimp.customColors.length; j++)
							{
								sb.append("\n<color>");
								Xml.appendXmlText(sb, aimp.customColors[j]);
								sb.append("</color>");
							}
							sb.append("\n</spotColors>");
						}

						if (aimp.definedProcessColors != null || aimp.definedCustomColors != null)
						{
							sb.append("\n<definedColors>");
							
							if (aimp.definedProcessColors != null)
							{
								for (int j = 0; j < aimp.definedProcessColors.length; j++)
									aimp.definedProcessColors[j].toXsmileXml(sb, "process");
							}

							if (aimp.definedCustomColors != null)
							{
								for (int j = 0; j < aimp.definedCustomColors.length; j++)
									aimp.definedCustomColors[j].toXsmileXml(sb, "spot");
							}
							sb.append("\n</definedColors>");
						}
					}
					else
					{
						String[] ci;
						
						if ((ci = meta.getPdfColorInfo()) != null)
						{
							// The first four entries are "1" flags for cyan, magenta, yellow and
							// black, and any further entries are spot color names. A shorter array
							// adds nothing.
							if (ci.length >= 4)
							{
								sb.append("\n<processColors>");
								if (ci[0].equals("1"))
									sb.append('c');
								if (ci[1].equals("1"))
									sb.append('m');
								if (ci[2].equals("1"))
									sb.append('y');
								if (ci[3].equals("1"))
									sb.append('k');
								sb.append("</processColors>");
								int scs = ci.length - 4;
								if (scs > 0)
								{
									sb.append("\n<spotColors>");
									for (int j = 0; j < scs; j++)
									{
										sb.append("\n<color>");
										Xml.appendXmlText(sb, ci[4 + j]);
										sb.append("</color>");
									}
									sb.append("\n</spotColors>");
								}
							}
						}
					}

					String[] docinfo;
					
					if ((docinfo = meta.getPdfDocumentInfo()) != null)
					{
						sb.append("\n<documentInfo>");
						for (int j = 0; j < docinfo.length; j++)
						{
							// The document info array holds key/value pairs, so j is advanced once
							// here and again by the loop, leaving docinfo[j] as the value for this
							// key.
							String key = docinfo[j++];
							
							String kn = toLocalName(key);
							if (!kn.equals(key))
								log.warn(key + " converted to: " + kn);

							sb.append("\n<");
							sb.append(kn);
							sb.append(">");
							Xml.appendXmlText(sb, docinfo[j]);
							sb.append("</");
							sb.append(kn);
							sb.append(">");
						}
						sb.append("</documentInfo>");
					}
					sb.append("\n</imageInfo>");
				}

				String xmpfrag;
				if (xmp != null && (xmpfrag = xmp.getConvertedXml()) != null)
				{
					sb.append('\n');
					sb.append(xmpfrag);
				}
			}

			sb.append("\n</imageMetadata>\n");
			
			return sb.toString().getBytes("UTF-8");
		}
		catch (ImageFileException ex)
		{
			// The file position is logged in hex to locate the failing byte in the file.
			log.error("ImageFileException: file pos: 0x" + Long.toString(ex.filePosition, 16)
				+ ", msg: " + ex.message, ex);
		}
		catch (Exception ex)
		{
			log.error("ex: ", ex);
		}
		finally
		{
			// The stream is closed on every path, including failures, so callers must not use it
			// after this call.
			try { if (imageContentsIos != null) imageContentsIos.close(); } catch (Exception ignored) { }
		}
		
		// Any exception during parsing or output yields null rather than a partial fragment.
		return null;
	}
	
	/**
	 * Writes the box values separated by spaces, rounded to 2 places. An empty array gives an
	 * empty element.
	 */
	static void appendBox(StringBuffer sb, String name, double[] a)
	{
		sb.append("\n<");
		sb.append(name);
		sb.append('>');
		if (a.length > 0)
		{
			sb.append(round(a[0], 2));
			for (int j = 1; j < a.length; j++)
			{
				sb.append(' ');
				sb.append(round(a[j], 2));
			}
		}
		sb.append("</");
		sb.append(name);
		sb.append('>');
	}
	
	static final int[] PW10 = new int[] {1, 10, 100, 1000, 10000, 100000};

	static double round(double d, int places)
	{
		// The places argument must be 0 to 5, the range of PW10. For example, round(12.345, 2) is
		// Math.round(1234.5) = 1235, divided by 100, giving 12.35.
		int mul = PW10[places];
		return ((double)Math.round(d * mul)) / mul;
	}
	
	/**
	 * Builds an XML element name from a document info key. For example, "Creation Date" becomes
	 * "Creation_Date" and "1st" becomes "_st". The first character is replaced rather than
	 * prefixed, so the length is unchanged. Null and empty input is returned as is.
	 */
	static String toLocalName(String s)
	{
		if (s != null)
		{
			int n;
			if ((n = s.length()) > 0)
			{
				StringBuffer sb = new StringBuffer();
				char c = s.charAt(0);
				if (!Character.isLetter(c) && c != '_')
					sb.append('_');
				else
					sb.append(c);
				for (int j = 1; j < n; j++)
				{
					c = s.charAt(j);
					if (!Character.isLetterOrDigit(c) && c != '.' && c != '-')
						sb.append('_');
					else
						sb.append(c);
				}
				return sb.toString();
			}
		}
		
		return s;
	}
	
	/**
	 * Rewrites the IPTC and XMP metadata of ifile into ofile. Returns true only when the input is
	 * recognised as JPEG, TIFF or PSD. All failures are logged and return false.
	 */
	public static boolean updateIptcXmp(File ifile, byte[] xmpbuf, boolean replace, boolean trace, File ofile)
	{
		RandomAccessFile iraf = null, oraf = null;

		try
		{
			// iraf is assigned inside the expression so the finally block can close it even if
			// building the buffer fails.
			SeekableInputStreamBuffer sisb = new SeekableInputStreamBuffer(new FileSeekableInputStream(iraf = new RandomAccessFile(ifile, "r")));

			ImageFileHandler ifh = null;
			// Handlers are probed in order, and the first one that accepts the stream is used.
			if ((ifh = JpegFile.create(sisb)) != null ||
				(ifh = TiffFile.create(sisb)) != null ||
				(ifh = PsdFile.create(sisb)) != null)
			{
				ImageMetadata meta = ifh.getMetadata();
				meta.updateIptcXmp(xmpbuf, replace, trace);

				oraf = new RandomAccessFile(ofile, "rw");
				// The output is truncated first so no bytes from an earlier, longer file remain
				// after the new content.
				oraf.setLength(0);
				SeekableOutputStreamBuffer sosb = new SeekableOutputStreamBuffer(new FileIOStream(oraf));
				
				MetadataReplacer mr = ifh.createMetadataReplacer(sosb);
				if (mr != null)
					mr.replace(meta);
				
				// The buffers are closed here, while the finally block closes the underlying files
				// again on every path.
				sisb.sis.close();
				sosb.ios.close();
			
				return true;
			}
			else
				log.warn("image cannot be updated (not a JPEG, TIFF or PNG file)");
		}
		catch (Exception ex)
		{
			log.error("updateImageFile: ", ex);
		}
		finally
		{
			if (iraf != null)
				try { iraf.close(); } catch (IOException ex) { log.error("close input image: " + ex); }
			if (oraf != null)
				try { oraf.close(); } catch (IOException ex) { log.error("close output image: " + ex); }
		}
		return false;
	}

} //:ImageUtil
