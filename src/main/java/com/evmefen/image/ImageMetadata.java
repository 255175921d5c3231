/*
 * Holds metadata that a format handler reads from an image or PDF file, and prepares in-place
 * edits to that file. extractMetadata picks a handler for the file, and the handler fills the
 * package-private fields, including the file offsets of resolution fields. A value of 0 in those
 * offsets means the field is absent. prepareResolutionUpdateList turns a new resolution into a
 * list of offset and byte-patch pairs. updateIptcXmp merges incoming XMP into the stored XMP, IPTC
 * and Photoshop resource data. PDF page boxes set through setBox are reduced by getArtBox to one
 * rectangle measured from the MediaBox origin.
 */
package com.evmefen.image;

import com.evmefen.io.Bele;
import com.evmefen.io.BeleBEImpl;
import com.evmefen.io.BeleLEImpl;
import com.evmefen.io.FileSeekableInputStream;
import com.evmefen.iptc.IIMBuffer;
import com.evmefen.iptc.Record;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class ImageMetadata {

  public static final String CT_BW="BW";
  public static final String CT_GS="Gray";
  public static final String CT_RGB="RGB";
  public static final String CT_CMYK="CMYK";
  public static final String CT_PALETTE="Palette";
  public static final String CT_LAB="Lab";
  public static final String CT_MULTICHANNEL="Multichannel";
  public static final String CT_DUOTONE="Duotone";

  public static final String FT_JPEG="JPEG";
  public static final String FT_TIFF="TIFF";
  public static final String FT_PNG="PNG";
  public static final String FT_PSD="PSD";
  public static final String FT_GIF="GIF";
  public static final String FT_PDF="PDF";


  /**
   * PDF rectangle given by its lower-left corner (llx, lly) and its upper-right corner (urx, ury),
   * in the same units as the page boxes it comes from.
   */
  public static class PdfRectangle
  {
    public double llx;
    public double lly;
    public double urx;
    public double ury;
    public PdfRectangle(double llx,double lly,double urx,double ury)
    {
      this.llx=llx;
      this.lly=lly;
      this.urx=urx;
      this.ury=ury;
    }
    /**
     * Reads elements 0 to 3 in the order llx, lly, urx, ury, so the array needs at least four
     * entries; any further entries are ignored.
     */
    public PdfRectangle(double[] array)
    {
      this.llx=array[0];
      this.lly=array[1];
      this.urx=array[2];
      this.ury=array[3];
    }
  }


  final static Logger log = Logger.getLogger("imeta");

  /**
   * Keys in the PDF document info whose values setPdfDocumentInfo rewrites with convertPdfDate.
   */
  final static Set pdfInfoDates=new HashSet();
  static
  {
    pdfInfoDates.add("CreationDate");
    pdfInfoDates.add("ModDate");
  }

  static final boolean TRACE=false;


  /**
   * Creates the list on first use and keeps fragments in the order they are added.
   * getPhotoshopResourceBlock and prepareResolutionUpdateList read this list, and
   * setPhotoshopResourceBlock discards it.
   */
  public void addPsResourceFragment(PsResourceFragment frag)
  {
    if (psResourceFragments==null)
    {
      psResourceFragments=new ArrayList();
    }
    psResourceFragments.add(frag);
  }

  public List<PsResourceFragment> getPsResourceFragments()
  {
    return psResourceFragments;
  }


  /**
   * Builds the block from the current fragment list on the first call and caches it. Later calls
   * return the cached block even if fragments are added afterwards.
   */
  public PhotoshopResourceBlock getPhotoshopResourceBlock()
  {
    if (photoshopResourceBlock==null)
      photoshopResourceBlock=new PhotoshopResourceBlock(psResourceFragments);
    return photoshopResourceBlock;
  }

  /**
   * Replaces the cached block and drops the fragment list. After this call,
   * prepareResolutionUpdateList skips its Photoshop step and getPhotoshopResourceBlock returns
   * this block.
   */
  public void setPhotoshopResourceBlock(PhotoshopResourceBlock photoshopResourceBlock) {
    this.photoshopResourceBlock=photoshopResourceBlock;
    psResourceFragments=null;
  }


  // Metadata fields
  boolean isRaster;
  protected String pdfBox;
  protected PdfRectangle artBox;
  Map pageBoxes; // boxtype->double[]{llx,lly,urx,ury}
  double ptWidth;
  double ptHeight;
  String fileType;
  int width;
  int height;

  short bitsPerSample;
  short samplesPerPixel;
  double xres;
  double yres;

  String colorType;
  int photometricInterpretation;
  int compression;
  int orientation;
  protected byte[] iptcBuf;
  char copyrightFlag=' ';
  String url;

  String clippingPathName;
  int tiffExtraSamples;
  boolean tiffAlphaPreMultiplied;

  /**
   * When true, updateIptcXmp builds IPTC from the incoming XMP alone rather than from the merged
   * XMP.
   */
  private boolean iptcTakesPrecedence;
  protected byte[] xmpXml;
  byte[] aiPsDscComments;
  String[] pdfColorInfo;
  String[] pdfDocumentInfo;
  byte[] iccProfile;
  short colorSpace;

  /*package private*/ long pngResolutionPos;

  /*package private*/ TiffFile tiffFile;
  /*package private*/ boolean tiffIsBigEndian;
  /*package private*/ long tiffResUnitPos;
  /*package private*/ long tiffXResPos;
  /*package private*/ long tiffYResPos;
  /*package private*/ long tiffExifResUnitPos;
  /*package private*/ long tiffExifXResPos;
  /*package private*/ long tiffExifYResPos;

  /*package private*/ long densityUnitPos;

  /**
   * When true, exifPos is an index into the Photoshop resource block buffer, and exifBuf is copied
   * back there. When false, exifPos is the file offset that TIFF-relative positions inside exifBuf
   * are added to.
   */
  boolean exifInPsBlock;
  long exifPos;
  byte[] exifBuf;

  private List<PsResourceFragment> psResourceFragments;

  private PhotoshopResourceBlock photoshopResourceBlock;

  public boolean getIsRaster()
  {
    return isRaster;
  }

  public double getPtWidth()
  {
    return ptWidth;
  }

  public double getPtHeight()
  {
    return ptHeight;
  }

  /**
   * Computed once, on the first call that finds page boxes. Later calls return the cached box
   * whatever ignoreTrimBox is.
   */
  public PdfRectangle getArtBox(boolean ignoreTrimBox)
  {
    if (artBox==null&&pageBoxes!=null)
    {
      getArtBoxImpl(ignoreTrimBox);
    }
    return artBox;
  }

  /**
   * Returns the name of the box chosen by getArtBoxImpl, for example "TrimBox". It computes
   * nothing if getArtBox has already set artBox.
   */
  public String getPdfBox(boolean ignoreTrimBox)
  {
    if (pdfBox==null&&artBox==null&&pageBoxes!=null) getArtBoxImpl(ignoreTrimBox);
    return pdfBox;
  }

  /**
   * Expects a MediaBox entry, because every result is shifted by its origin. Example: MediaBox
   * {10,20,610,820} and TrimBox {30,40,590,800}, with no ArtBox or CropBox, lie inside the
   * MediaBox, so TrimBox is kept and artBox becomes (20,20,580,780).
   */
  protected void getArtBoxImpl(boolean ignoreTrimBox)
  {
    // check in this order: ArtBox, TrimBox, CropBox, MediaBox
    // but if the chosen box is not enclosed by CropBox, then CropBox is used
    double[] mediaBox=(double[])pageBoxes.get("MediaBox");
    double[] box;
    if ((box=(double[])pageBoxes.get("ArtBox"))!=null) pdfBox="ArtBox";
    else if (ignoreTrimBox||(box=(double[])pageBoxes.get("TrimBox"))==null)
    {
      if ((box=(double[])pageBoxes.get("CropBox"))!=null) pdfBox="CropBox";
      else
      {
        box=mediaBox;
        pdfBox="MediaBox";
      }
    }
    else pdfBox="TrimBox";

    // Only an ArtBox or TrimBox choice is checked. It must have positive width and height and lie
    // within the CropBox, or the MediaBox when there is no CropBox. Otherwise that enclosing box
    // replaces it.
    if (box!=mediaBox&&pdfBox!="CropBox")
    {
      double[] cropBox=(double[])pageBoxes.get("CropBox");
      if (cropBox==null) cropBox=mediaBox;
      // Lets a box that exceeds its enclosing box by rounding noise still count as inside.
      double tole=1.0e-5;
      if (!(box[0]<box[2]&&box[1]<box[3]
           &&box[0]>=(cropBox[0]-tole)&&box[2]<=(cropBox[2]+tole)
           &&box[1]>=(cropBox[1]-tole)&&box[3]<=(cropBox[3]+tole)))
      {
        box=cropBox;
        if (box!=mediaBox) pdfBox="CropBox"; else pdfBox="MediaBox";
      }
    }
    // rectangle relative to the MediaBox origin
    artBox=new PdfRectangle(
      box[0]-mediaBox[0],
      box[1]-mediaBox[1],
      box[2]-mediaBox[0],
      box[3]-mediaBox[1]);
  }

  public Map getPageBoxes()
  {
    return pageBoxes;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public double getXResRaw()
  {
    return xres;
  }

  public double getYResRaw()
  {
    return yres;
  }

  /**
   * Any stored resolution of zero or below reads as 72 here; getXResRaw returns the stored value.
   */
  public double getXRes()
  {
    return xres>0?xres:72;
  }

  public double getYRes()
  {
    return yres>0?yres:72;
  }

  public String getColorTypeString()
  {
    return colorType;
  }

  public String getFileTypeString()
  {
    return fileType;
  }

  public int getBitsPerSample()
  {
    return bitsPerSample;
  }

  public int getOrientation()
  {
    return orientation;
  }

  /**
   * Parses the raw buffer anew on each call. It returns null when there is no buffer, and also
   * when parsing throws, after logging the error.
   */
  public IIMBuffer getIIMBuffer()
  {
    if (iptcBuf!=null)
    {
      try
      {
        return new IIMBuffer(iptcBuf,iptcBuf.length);
      }
      catch(Exception ex)
      {
        log.error("iptc: "+ex);
      }
    }
    return null;
  }

  public byte[] getIptcBuffer()
  {
    return iptcBuf;
  }

  public void setIptcBuffer(byte[] iptcBuf)
  {
    this.iptcBuf=iptcBuf;
  }

  public void setIptcTakesPrecedence(boolean tf) {
    this.iptcTakesPrecedence=tf;
  }

  public boolean getIptcTakesPrecedence() {
    return iptcTakesPrecedence;
  }

  public String getURL()
  {
    return url;
  }

  public char getCopyrightFlag()
  {
    return copyrightFlag;
  }

  public String getClippingPathName()
  {
    return clippingPathName;
  }

  public int getAlphaChannels()
  {
    return tiffExtraSamples;
  }

  public boolean isAlphaPreMultiplied()
  {
    return tiffAlphaPreMultiplied;
  }

  public byte[] getIccProfile()
  {
    return iccProfile;
  }

  public short getColorSpace()
  {
    return colorSpace;
  }

  public Xmp getXmp()
  {
    return getXmp(false);
  }

  /**
   * Returns null when there is neither XMP nor EXIF. EXIF comes from the parsed TIFF when there is
   * one, otherwise from exifBuf. It is converted to XMP and merged into the stored XMP. If
   * conversion fails, the error is logged and only the stored XMP is returned.
   */
  public Xmp getXmp(boolean processExif)
  {
    Xmp xmp=null;

    if (xmpXml!=null)
    {
      xmp=new Xmp(xmpXml);
    }

    if (processExif&&(tiffFile!=null||exifBuf!=null))
    {
      TiffFile tiff;
      if (tiffFile!=null) tiff=tiffFile; else tiff=new TiffFile(exifBuf);
      try
      {
        Xmp exifxmp=new Xmp(tiff.toXMP());
        if (xmp!=null) xmp.merge(exifxmp); else xmp=exifxmp;
      }
      catch(Exception ex)
      {
        log.error("processing exif: ",ex);
      }
    }

    return xmp;
  }

  public byte[] getAIMetadata()
  {
    return aiPsDscComments;
  }

  public String[] getPdfColorInfo()
  {
    return pdfColorInfo;
  }

  public String[] getPdfDocumentInfo()
  {
    return pdfDocumentInfo;
  }

  /**
   * The array holds alternating key and value entries. A trailing odd entry is skipped. Date
   * values are converted in place, so the caller's array is changed too.
   */
  public void setPdfDocumentInfo(String[] pdfDocumentInfo)
  {
    this.pdfDocumentInfo=pdfDocumentInfo;
    if (pdfDocumentInfo!=null)
    {
      for (int j=0;j<pdfDocumentInfo.length-1;j+=2)
      {
        if (pdfInfoDates.contains(pdfDocumentInfo[j]))
        {
          pdfDocumentInfo[j+1]=convertPdfDate(pdfDocumentInfo[j+1]);
        }
      }
    }
  }

  public void setPdfColorInfo(String[] pdfColorInfo)
  {
    this.pdfColorInfo=pdfColorInfo;
  }


  public void setExifBuf(byte[] buf) {
    this.exifBuf=buf;
  }

  public void setXmpBuf(byte[] xmpXml) {
    this.xmpXml=xmpXml;
  }

  public void setXmpMetadata(byte[] xmpXml) {
    this.xmpXml=xmpXml;
  }

  public byte[] getXmpBuf()
  {
    return xmpXml;
  }

  public void setAIMetadata(byte[] aiPsDscComments) {
    this.aiPsDscComments=aiPsDscComments;
  }

  /**
   * Indexes 0 to 4 map to MediaBox, CropBox, ArtBox, TrimBox and BleedBox. Any other index stores
   * nothing, but the map is still created.
   */
  public void setBox(int index,double[] array)
  {
    if (pageBoxes==null) pageBoxes=new HashMap();
    switch (index)
    {
    case 0:
      pageBoxes.put("MediaBox",array);
      break;
    case 1:
      pageBoxes.put("CropBox",array);
      break;
    case 2:
      pageBoxes.put("ArtBox",array);
      break;
    case 3:
      pageBoxes.put("TrimBox",array);
      break;
    case 4:
      pageBoxes.put("BleedBox",array);
      break;
    }
  }

  /**
   * Walks the PDF date text with a state number. States 1 to 6 collect year, month, day, hour,
   * minute and second; 7 reads the zone sign or Z; 8 and 9 read the zone hours and minutes up to
   * each apostrophe.
   */
  static String convertPdfDate(String s)
  {
  	StringBuffer sb=new StringBuffer();
  	char[] ca=s.toCharArray();
  	int n=ca.length;
  	int st=0;
  	int fcount=0;
  	for (int j=0;j<n;j++)
  	{
  		char c=ca[j];
  		switch (st)
  		{
  		case 0:
  			st=1;
  			// Skips the letter D and the character after it, which is taken to be the colon of the
  			// "D:" prefix.
  			if (c=='D')
  			{
  				j++;
  				break;
  			}
  		case 1:
	  		sb.append(c);
	  		// Four characters make the year; each later field takes two.
	  		if (++fcount==4)
	  		{
	  			fcount=0;
	  			st++;
	  		}
	  		break;
  		case 2:
  		case 3:
  		case 4:
  		case 5:
  		case 6:
	  		sb.append(c);
	  		if (++fcount==2)
	  		{
	  			fcount=0;
	  			st++;
	  		}
	  		break;
  		// A Z ends parsing and state 11 returns the digits without any zone. Any other character,
  		// such as + or -, is kept as the zone sign.
  		case 7:
  			if (c=='Z')
  			{
  				st=11;
  				j=n;
  				break;
  			}
  			sb.append(c);
  			st++;
  			break;
  		// Copies zone digits until an apostrophe moves on to the next part. State 10 stops the
  		// loop after the closing apostrophe.
  		case 8:
  		case 9:
  			if (c=='\'')
  			{
  				st++;
  				break;
  			}
	  		sb.append(c);
  			break;
  		case 10:
  			j=n;
  			break;
  		}
  	}
  	// Fills missing parts by the state reached: only a month gets day 01, and only an hour gets
  	// minutes and seconds 00. A sign with hours but no apostrophe is returned unconverted.
  	switch (st)
  	{
  	case 2:
  		return sb.toString();
  	case 3:
  		sb.append("01");
  	case 4:
  		return sb.toString();
  	case 5:
  		sb.append("00");
  	case 6:
  		sb.append("00");
  	case 7:
  	case 8:
  		return sb.toString();
  	case 9:
  		sb.append("00");
  	case 10:
  		// this converts the PDF +10:30 or -04:30' notation
  		// to a UTC (GMT) time
  		try
  		{
  			// Example: a zone "+02'00'" is collected as "+0200", which the Z pattern reads. A
  			// local time of 103000 is then formatted in UTC as 083000.
  			SimpleDateFormat df=new SimpleDateFormat("yyyyMMddHHmmssZ");
  			df.setTimeZone(TimeZone.getTimeZone("UTC"));
  			Date d=df.parse(sb.toString());
  			df.applyPattern("yyyyMMddHHmmss");
  			s=df.format(d);
  		}
  		catch(Exception ex)
  		{
  		}
  		break;
  	case 11:
  		return sb.toString();
  	}
  	// Returns the converted text on success. It returns the input unchanged when parsing fails or
  	// fewer than four year digits were found.
  	return s;
  }

  public boolean hasJfifResolution()
  {
    return densityUnitPos>0;
  }

  public boolean isExifInPsBlock()
  {
    return exifInPsBlock;
  }

  /**
   * Appends pairs to updates: a Long offset, then the byte array to write there. Several pairs may
   * share one array. Resolution fields whose recorded offset is 0 are skipped.
   */
  public void prepareResolutionUpdateList(List updates,int res)
  {
    if (fileType==ImageMetadata.FT_JPEG)
    {
      if (densityUnitPos>0)
      {
        // density unit 1: dots per inch
        Bele bele=new BeleBEImpl();
        // JFIF patch: unit byte 1, then the X and Y density as big-endian 16-bit values.
        byte[] buf=new byte[5];
        buf[0]=1;
        bele.setint2(res,buf,1);
        bele.setint2(res,buf,3);
        updates.add(new Long(densityUnitPos));
        updates.add(buf);
      }
    }
    else if (fileType==ImageMetadata.FT_TIFF)
    {
      Bele bele;
      if (tiffIsBigEndian)
      {
        bele=new BeleBEImpl();
      }
      else
      {
        bele=new BeleLEImpl();
      }
      if (tiffResUnitPos>0||tiffExifResUnitPos>0)
      {
        // Resolution unit 2 means inches in TIFF. The patch uses the byte order of the file.
        byte[] buf=new byte[2];
        bele.setint2(2,buf,0);
        if (tiffResUnitPos>0)
        {
          updates.add(new Long(tiffResUnitPos));
          updates.add(buf);
        }
        if (tiffExifResUnitPos>0)
        {
          updates.add(new Long(tiffExifResUnitPos));
          updates.add(buf);
        }
      }
      // TIFF RATIONAL value res/1, stored as a 4-byte numerator followed by a 4-byte denominator.
      byte[] buf=new byte[8];
      bele.setint4(res,buf,0);
      bele.setint4(1,buf,4);
      if (tiffXResPos>0)
      {
        updates.add(new Long(tiffXResPos));
        updates.add(buf);
      }
      if (tiffYResPos>0)
      {
        updates.add(new Long(tiffYResPos));
        updates.add(buf);
      }
      if (tiffExifXResPos>0)
      {
        updates.add(new Long(tiffExifXResPos));
        updates.add(buf);
      }
      if (tiffExifYResPos>0)
      {
        updates.add(new Long(tiffExifYResPos));
        updates.add(buf);
      }
    }
    else if (fileType==ImageMetadata.FT_PNG&&pngResolutionPos>0)
    {
      Bele bele=new BeleBEImpl();
      byte[] buf=new byte[9];
      // PNG stores pixels per metre. Example: 300 / 0.0254 = 11811.02, plus 0.5 and truncation
      // gives 11811.
      int mres=(int)((((float)res)/0.0254)+0.5);
      bele.setint4(mres,buf,0);
      bele.setint4(mres,buf,4);
      buf[8]=1; // meters
      updates.add(new Long(pngResolutionPos));
      updates.add(buf);
    }

    // EXIF stored directly in the file. Positions found inside exifBuf are made absolute by adding
    // exifPos.
    if (exifPos>0&&!exifInPsBlock)
    {
      long pos;
      try
      {
        TiffFile tiff=new TiffFile(exifBuf);
        Bele bele=tiff.sisb.bele;
        if ((pos=tiff.getResolutionUnitPos())>0)
        {
          byte[] buf=new byte[2];
          bele.setint2(2,buf,0);
          updates.add(new Long(exifPos+pos));
          updates.add(buf);
        }
        byte[] buf=new byte[8];
        bele.setint4(res,buf,0);
        bele.setint4(1,buf,4);
        if ((pos=tiff.getXResPos())>0)
        {
          updates.add(new Long(exifPos+pos));
          updates.add(buf);
        }
        if ((pos=tiff.getYResPos())>0)
        {
          updates.add(new Long(exifPos+pos));
          updates.add(buf);
        }
      }
      catch(Exception ex)
      {
        log.error("processing exif: "+ex);
      }
    }
    else if (exifPos>0)
    {
      long pos;
      try
      {
        // EXIF inside the Photoshop block is patched in exifBuf itself. This must happen before
        // the block step below copies exifBuf back into the block buffer.
        TiffFile tiff=new TiffFile(exifBuf);
        Bele bele=tiff.sisb.bele;
        if ((pos=tiff.getResolutionUnitPos())>0)
        {
          bele.setint2(2,exifBuf,(int)pos);
        }
        if ((pos=tiff.getXResPos())>0)
        {
          bele.setint4(res,exifBuf,(int)pos);
          bele.setint4(1,exifBuf,(int)pos+4);
        }
        if ((pos=tiff.getYResPos())>0)
        {
          bele.setint4(res,exifBuf,(int)pos);
          bele.setint4(1,exifBuf,(int)pos+4);
        }
      }
      catch(Exception ex)
      {
        log.error("processing exif: "+ex);
      }
    }

    // With one fragment and no EXIF inside it, the ResolutionInfo values are patched in place.
    // Otherwise the whole block is rebuilt and every fragment is rewritten.
    if (psResourceFragments!=null&&psResourceFragments.size()>0)
    {
      PhotoshopResourceBlock psb=new PhotoshopResourceBlock(psResourceFragments);
      if (!exifInPsBlock&&psResourceFragments.size()==1)
      {
        long pos;
        if ((pos=psb.getResolutionInfoPos())>0)
        {
          pos+=psResourceFragments.get(0).fileOffset;
          Bele bele=new BeleBEImpl();
          byte[] buf=new byte[4];
          // 16.16 fixed point; for example, 300 becomes 0x012C0000. The same value is written
          // again 8 bytes further on.
          bele.setint4(res<<16,buf,0);
          updates.add(new Long(pos));
          updates.add(buf);
          updates.add(new Long(pos+8));
          updates.add(buf);
        }
      }
      else if (exifInPsBlock||psResourceFragments.size()>1)
      {
        // The rebuilt block is split back into the fragment list. Each fragment is emitted whole,
        // and the block is cached for getPhotoshopResourceBlock.
        psb.setResolution(res);
        if (exifInPsBlock)
        {
          System.arraycopy(exifBuf,0,psb.buf,(int)exifPos,exifBuf.length);
        }
        psb.toFragments(psResourceFragments);
        for (Iterator it=psResourceFragments.iterator();it.hasNext();)
        {
          PsResourceFragment f=(PsResourceFragment)it.next();
          updates.add(new Long(f.fileOffset));
          updates.add(f.buf);
        }
        photoshopResourceBlock=psb;
      }
    }
  }

  /**
   * Applies incoming XMP to three stores: Photoshop resources, stored XMP and IPTC. With replace
   * set, values missing from the input are removed or replaced rather than merged.
   */
  public void updateIptcXmp(byte[] inxmpbuf,boolean replace,boolean trace) throws Exception
  {
    // Trace output is produced only when debug logging is also enabled.
    if (trace) trace&=log.isDebugEnabled();

    Xmp inxmp=new Xmp(inxmpbuf);

    PhotoshopResourceBlock prb=getPhotoshopResourceBlock();
    if (prb!=null)
    {
      log.debug("Photoshop resources found");
    }
    else
    {
      log.debug("Photoshop resources not found");
    }


    prb.loadMap();
    RdfProperty prop;

    prop=inxmp.getProperty(Xmp.NS_XMP_RIGHTS,Xmp.N_MARKED);
    String marked;
    if (prop!=null&&(marked=prop.getFirstStringValue())!=null)
    {
      byte[] b=new byte[1];
      if (marked.equals("True"))
      {
        b[0]=(byte)1;
      }
      else
      {
        b[0]=(byte)0;
      }
      prb.setResource(PhotoshopResource.IDO_COPYRIGHT_FLAG,null,b);
    }
    else if (replace)
    {
      prb.removeResource(PhotoshopResource.IDO_COPYRIGHT_FLAG);
    }

    prop=inxmp.getProperty(Xmp.NS_XMP_RIGHTS,Xmp.N_WEB_STATEMENT);
    String webStatement;
    if (prop!=null&&(webStatement=prop.getFirstStringValue())!=null)
    {
      byte[] b=webStatement.getBytes("ISO-8859-1");
      prb.setResource(PhotoshopResource.IDO_URL,null,b);
    }
    else if (replace)
    {
      prb.removeResource(PhotoshopResource.IDO_URL);
    }

    prop=inxmp.getProperty(Xmp.NS_DC,Xmp.N_DESCRIPTION);
    String description;
    if (prop!=null&&(description=prop.getFirstStringValue())!=null)
    {
      byte[] b=description.getBytes("ISO-8859-1");
      prb.setResource(PhotoshopResource.IDO_CAPTION,null,b);
    }
    else if (replace)
    {
      prb.removeResource(PhotoshopResource.IDO_CAPTION);
    }

    // Storing the edited block discards the fragment list; see setPhotoshopResourceBlock.
    setPhotoshopResourceBlock(prb);

    byte[] metaxmpbuf=getXmpBuf();
    Xmp xmp;
    // The incoming XMP is used as it is when replacing or when the image had none. Otherwise it is
    // merged into the existing XMP, which is reparsed from the stored bytes.
    if (replace||metaxmpbuf==null)
    {
      xmp=inxmp;
      if (metaxmpbuf!=null)
      {
        log.debug("XMP buffer replaced");
      }
      else
      {
        log.debug("XMP buffer inserted");
      }
    }
    else
    {
      xmp=new Xmp(metaxmpbuf);
      if (trace)
      {

        StringBuffer sb=new StringBuffer();
        sb.append("\n\n===== input image XMP =====\n\n");
        sb.append(new String(metaxmpbuf,"ISO-8859-1"));
        log.debug(sb);

      }
      xmp.merge(inxmp);
      log.debug("XMP buffer updated");
    }
    byte[] finalxmpbuf=xmp.serialise();

    if (trace && xmp!=inxmp)
    {
      StringBuffer sb=new StringBuffer();
      sb.append("\n\n===== merged XMP =====\n\n");
      sb.append(new String(finalxmpbuf,"ISO-8859-1"));
      log.debug(sb);
    }

    setXmpBuf(finalxmpbuf);

    Map iptcmap;
    // The IPTC map comes from the incoming XMP alone when iptcTakesPrecedence is set, otherwise
    // from the merged result.
    if (iptcTakesPrecedence)
    {
      iptcmap=inxmp.getIptcCompatibleMap();
    }
    else
    {
      iptcmap=xmp.getIptcCompatibleMap();
    }
    byte[] iptcbuf=getIptcBuffer();
    // A new record 2 is built when replacing or when there is no IPTC yet. Otherwise the existing
    // application record is updated and re-encoded. A null map leaves the IPTC untouched.
    if (iptcmap!=null&&(replace||iptcbuf==null))
    {
      byte[] newiptcbuf=IIMBuffer.toRecord2(iptcmap);
      setIptcBuffer(newiptcbuf);
      if (iptcbuf!=null)
      {
        log.debug("IPTC buffer replaced");
      }
      else
      {
        log.debug("IPTC buffer inserted");
      }
    }
    else if (iptcmap!=null)
    {
      IIMBuffer iimb=new IIMBuffer(iptcbuf,iptcbuf.length);
      Record r=iimb.getApplicationRecord();
      iimb.updateRecord2(r,iptcmap);
      iptcbuf=r.encode();
      setIptcBuffer(iptcbuf);
      log.debug("IPTC buffer updated");
    }
  }


  /**
   * Opens the file read-only and lets the factory pick a handler from its content. Returns null
   * when no handler matches.
   */
  public static ImageMetadata extractMetadata(File imageFile) throws Exception
  {
    RandomAccessFile raf=null;
    try
    {
      FileSeekableInputStream fis=new FileSeekableInputStream(raf=new RandomAccessFile(imageFile,"r"));
      ImageFileHandler imf=ImageFileHandlerFactory.create(fis);
      if (imf==null) return null;
      return imf.getMetadata();
    }
    finally
    {
      // Closes the file whether the handler returns normally or throws.
      if (raf!=null) raf.close();
    }
  }


}
