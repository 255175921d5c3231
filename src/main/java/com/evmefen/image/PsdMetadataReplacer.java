/*
 * Rewrites a PSD file to the output stream with new image resources. replace folds the metadata's
 * IPTC, XMP and caption digest into the Photoshop resource block and serializes it. It then copies
 * the 26-byte header and the color mode section, writes the new resource section in place of the
 * old one, copies the following section and copies everything left. Input must be consumed
 * strictly in file order, since each helper reads a length-prefixed section from the current
 * position.
 */
package com.evmefen.image;

import com.evmefen.io.Bele;
import com.evmefen.io.BeleBEImpl;
import com.evmefen.io.IOStream;
import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

import java.io.IOException;

public class PsdMetadataReplacer implements MetadataReplacer
	{
	protected SeekableInputStreamBuffer sisb;
	protected SeekableOutputStreamBuffer sosb;
	protected IOStream ios;
	protected Bele bele;
	long opos;

	/**
	 * Copy buffer; sections are moved in chunks of at most 65000 bytes.
	 */
	byte[] wbuf = new byte[65000];
	byte[] psbuf;

	public PsdMetadataReplacer (SeekableInputStreamBuffer sisb, SeekableOutputStreamBuffer sosb)
		{
		this.sisb = sisb;
		this.sosb = sosb;
		ios = sosb.ios;
		bele = new BeleBEImpl ();
		}

	public void replace (ImageMetadata meta) throws Exception
		{
		PhotoshopResourceBlock prb = meta.getPhotoshopResourceBlock();
		prb.loadMap ();
		byte[] rec2buf = meta.getIptcBuffer();
		byte[] xmpbuf = meta.getXmpBuf();
		prb.setResource (PhotoshopResource.IDO_IPTC, null, rec2buf);
		prb.setResource (PhotoshopResource.IDO_XMP, null, xmpbuf);

		byte[] digest = PhotoshopResourceBlock.computeCaptionDigest (rec2buf);
		prb.setResource (PhotoshopResource.IDO_425DIGEST, null, digest);
		psbuf = prb.toByteArray();

		// Copy the header
		sisb.reset ();
		sosb.reset ();
		sisb.read (wbuf, 0, 26);
		ios.write (wbuf, 0, 26);

		// Copy
		copysection (); // "Color Mode Data"

		// Copy/replace the image resources
		if (psbuf != null)
			{
			writesection (psbuf);
			// The old section must still be consumed so the next copy starts at the following
			// section.
			skipsection (); // "Image Resources Section"
			}
		else
			{
			copysection (); // "Image Resources Section"
			}

		// Copy
		copysection (); // "Resource Sections"

		// Copy the image data
		copyimagedata ();
		}


	protected void copysection () throws IOException
		{
		int len = sisb.getint4 ();
		bele.setint4 (len, wbuf, 0);
		ios.write (wbuf, 0, 4);

		int seglen = wbuf.length;
		// E.g. a 150000-byte section copies 65000, 65000, then 20000 bytes; a zero or negative
		// length writes only the length field.
		while (len > 0)
			{
			int n;
			if (seglen < len)
				n = seglen;
			else
				n = len;
			len -= n;
			sisb.read (wbuf, 0, n);
			ios.write (wbuf, 0, n);
			}
		}

	protected void skipsection () throws IOException
		{
		int len = sisb.getint4 ();
		sisb.skip (len);
		}

	protected void writesection (byte[] b) throws IOException
		{
		bele.setint4 (b.length, wbuf, 0);
		ios.write (wbuf, 0, 4);
		ios.write (b, 0, b.length);
		}

	protected void copyimagedata () throws IOException
		{
		// Copies from the current position to the end of input.
		long len = sisb.sis.length () - sisb.getPosition();
		int seglen = wbuf.length;
		while (len > 0)
			{
			int n;
			if (seglen < len)
				n = seglen;
			else
				n = (int)len;
			len -= n;
			sisb.read (wbuf, 0, n);
			ios.write (wbuf, 0, n);
			}
		}

	}
