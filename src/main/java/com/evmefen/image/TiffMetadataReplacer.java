/*
 * Rewrites a TIFF file from the input buffer into the output stream. It carries over the IFDs
 * reachable from the header, along with their out-of-line values and strip or tile data, and puts
 * new XMP, IPTC and Photoshop resource data into the first full-resolution IFD it reaches. replace
 * prepares the three metadata buffers and then calls copyIfd, which recurses into Exif and GPS
 * sub-IFDs and along next links. Each directory is written after its data, with entry offsets
 * patched to their new places. The header is written last, once the first directory's output
 * offset is known. The running offset opos must match the position of ios, because every new
 * offset is taken from it.
 */
package com.evmefen.image;

import com.evmefen.io.Bele;
import com.evmefen.io.IOStream;
import com.evmefen.io.SeekableInputStreamBuffer;
import com.evmefen.io.SeekableOutputStreamBuffer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class TiffMetadataReplacer implements MetadataReplacer {
	
	protected SeekableInputStreamBuffer sisb;
	protected SeekableOutputStreamBuffer sosb;
	protected IOStream ios;
	protected Bele bele;
	
	/**
	 * Output offset where the next write lands; each write to ios is followed by adding its length
	 * here.
	 */
	long opos;
	/**
	 * Chunk buffer for copycontents, also reused as scratch by writeifd and for patching next-IFD
	 * links.
	 */
	byte[] wbuf = new byte[65000];
	
	/**
	 * Set once the new metadata has been written, so later full-resolution IFDs keep their own
	 * metadata tags.
	 */
	boolean metadataReplaced;
	
	/**
	 * Input offsets of the IFDs already copied during one replace call.
	 */
	private final Set<Long> visitedIfds = new HashSet<Long>();
		
	/**
	 * New IPTC, XMP and Photoshop resource bytes, prepared by replace before copying starts; a
	 * null buffer leaves that tag's old data as found.
	 */
	byte[] rec2buf;
	byte[] xmpbuf;
	byte[] psbuf;
	
	public TiffMetadataReplacer(SeekableInputStreamBuffer sisb, SeekableOutputStreamBuffer sosb) {
		this.sisb = sisb;
		this.sosb = sosb;
		this.ios = sosb.ios;
		// Output values use the input's byte order, which matches the header bytes copied
		// unchanged to the output.
		this.bele = sisb.bele;
	}
	
	/**
	 * Builds the Photoshop resource block without its IPTC and XMP resources, since those bytes
	 * are written under their own tags, and adds a caption digest of the new IPTC bytes.
	 */
	@Override
	public void replace(ImageMetadata meta) throws Exception {
		
		PhotoshopResourceBlock prb = meta.getPhotoshopResourceBlock();
		prb.loadMap();
		
		xmpbuf  =  meta.getXmpBuf();
		rec2buf = meta.getIptcBuffer();
		prb.removeResource(PhotoshopResource.IDO_IPTC);
		prb.removeResource(PhotoshopResource.IDO_XMP);
		
		byte[] digest = PhotoshopResourceBlock.computeCaptionDigest(rec2buf);
		prb.setResource(PhotoshopResource.IDO_425DIGEST, null, digest);
		
		psbuf = prb.toByteArray();
		
		// Both buffers rewind, so the header is read from input offset 0 and copying starts from a
		// known output position.
		sisb.reset();
		sosb.reset();

		byte[] hdr = new byte[8];
		sisb.read(hdr, 0, 8);
		// Bytes 4 to 7 of the header hold the first IFD offset.
		long ifdpos = bele.getint4u(hdr, 4);

		TiffFile.Ifd ifd = TiffFile.readIfd(sisb, ifdpos);
		
		// Output data starts right after the 8-byte header, which is written last.
		ios.seek(8);
		opos = 8;

		visitedIfds.clear();
		metadataReplaced = false;
		ifdpos = copyIfd(ifd, ifdpos);
		
		// Only the offset field changes; bytes 0 to 3 are copied from the input unchanged.
		bele.setint4((int)ifdpos, hdr, 4);
		ios.seek(0);
		ios.write(hdr, 0, 8);
	}
	
	/**
	 * Copies one IFD with its data and returns the directory's output offset, or 0 when there is
	 * no IFD or it has no entries array.
	 */
	protected long copyIfd(TiffFile.Ifd ifd, long ifdpos) throws Exception {

		if (ifd == null || ifd.entries == null)
			return 0;
		
		// Set.add returns false for an offset already copied, which stops a loop of links from
		// recursing forever.
		if (!visitedIfds.add(Long.valueOf(ifdpos)))
			throw new IOException("IFD at offset " + ifdpos + " is referenced more than once");
		
		int[] offsets = null;
		int[] byteCounts = null;
		TiffFile.IfdEntry tagOffsets = null;
		TiffFile.IfdEntry tagXmp = null;
		TiffFile.IfdEntry tagIptc = null;
		TiffFile.IfdEntry tagPsRes = null;
		// As TiffFile reads it: an IFD that no subfile tag marks as reduced is the full-resolution one.
		boolean isfullifd = true;
		
		// cicla su ogni entry della direcory
		for (int j = 0; j < ifd.entries.length; j++) {
			TiffFile.IfdEntry e = ifd.entries[j];
			switch (e.tag) {
				case TiffFile.TAG_NEW_SUBFILE_TYPE:
					// The value is masked with 5; any of those bits set marks the IFD as not full
					// resolution.
					isfullifd = (e.getOffsetSLONG(bele) & 5) == 0;
					break;
				case TiffFile.TAG_SUBFILE_TYPE:
					{
						int subfileType = e.getOffsetSHORT(sisb.bele);
						isfullifd = subfileType != 2;
					}
					break;
				case TiffFile.TAG_PS_RESOURCE_BLOCK:
					tagPsRes = e;
					// continue skips the generic copy below, because old metadata is copied or
					// replaced only after the loop.
					continue;
				case TiffFile.TAG_PS_IPTC:
					tagIptc = e;
					continue;
				case TiffFile.TAG_PS_XMP:
					tagXmp = e;
					continue;
				case TiffFile.TAG_StripOffsets:
					tagOffsets = e;
					offsets = e.getIntArray(sisb);
					// Offsets tags skip the generic copy too, since a new offsets array is built
					// after the image data.
					continue;
				case TiffFile.TAG_StripByteCounts:
					byteCounts = e.getIntArray(sisb);
					// break, so an out-of-line counts array is copied like any other value.
					break;
				case TiffFile.TAG_TILE_OFFSETS:
					tagOffsets = e;
					offsets = e.getIntArray(sisb);
					continue;
				case TiffFile.TAG_TILE_BYTECOUNTS:
					byteCounts = e.getIntArray(sisb);
					break;
				case TiffFile.TAG_EXIF_IFD:
				case TiffFile.TAG_GPS_INFO_IFD:
					long subifdpos = e.getOffsetLONG(bele);
					TiffFile.Ifd subifd = TiffFile.readIfd(sisb, subifdpos);
					// the Exif and GPS sub-IFDs never take the new metadata
					boolean replaced = metadataReplaced;
					metadataReplaced = true;
					long osubifdpos = copyIfd(subifd, subifdpos);
					metadataReplaced = replaced;
					// The entry now points at the sub-IFD's output offset, held in its 4-byte
					// offset field.
					bele.setint4((int)osubifdpos, e.offsetBuf, 0);
					break;
			}
			
			// Values larger than the 4-byte offset field sit elsewhere in the file; e.g.
			// VT_LENGTHS of 2 with count 3 gives 6 bytes, which are copied and the entry
			// repointed.
			int bcount = TiffFile.VT_LENGTHS[e.valueType] * e.valuesCount;
			if (bcount > 4)
				copycontents(0, bcount, e);
		}
		
		// Sub-IFDs run with metadataReplaced forced true, so only a top-level full-resolution IFD
		// can take the new buffers; nulling the tag variables keeps the old data from being copied
		// as well.
		if (isfullifd && !metadataReplaced) {
			metadataReplaced = true;
			if (xmpbuf != null) {
				writemetabuf(xmpbuf, TiffFile.TAG_PS_XMP, tagXmp, ifd);
				tagXmp = null;
			}
			if (rec2buf != null) {
				writemetabuf(rec2buf, TiffFile.TAG_PS_IPTC, tagIptc, ifd);
				tagIptc = null;
			}
			if (psbuf != null) {
				writemetabuf(psbuf, TiffFile.TAG_PS_RESOURCE_BLOCK, tagPsRes, ifd);
				tagPsRes = null;
			}
		}
		
		// Tags not replaced keep their old data; bcount 0 makes copycontents size it from the
		// entry and skip inline values.
		if (tagXmp != null)
			copycontents(0, 0, tagXmp);
	
		if (tagIptc != null)
			copycontents(0, 0, tagIptc);
		
		if (tagPsRes != null)
			copycontents(0, 0, tagPsRes);
		
		if (offsets != null) {
			// Each offset needs a byte count; extra counts are ignored.
			if (byteCounts == null || byteCounts.length < offsets.length)
				throw new IOException("byte counts do not match offsets");
			byte[] offsetsbuf = new byte[offsets.length * 4];
			for (int j = 0; j < offsets.length; j++) {
				// Each segment's new offset is the output position just before it is copied.
				bele.setint4((int)opos, offsetsbuf, j * 4); // todo: should be a fill4 function
				// The mask reads the offset as an unsigned 32-bit value.
				copycontents(offsets[j] & 0xffffffffL, byteCounts[j], null);
			}
			
			tagOffsets.valueType = TiffFile.VT_LONG;
			// A single LONG fits in the entry's offset field; more go to an array written after
			// the image data, e.g. 3 strips take 12 bytes at opos.
			if (tagOffsets.valuesCount == 1) {
				tagOffsets.offsetBuf[0] = offsetsbuf[0];
				tagOffsets.offsetBuf[1] = offsetsbuf[1];
				tagOffsets.offsetBuf[2] = offsetsbuf[2];
				tagOffsets.offsetBuf[3] = offsetsbuf[3];
			} else {
				bele.setint4((int)opos, tagOffsets.offsetBuf, 0);
				ios.write(offsetsbuf, 0, offsetsbuf.length);
				opos += offsetsbuf.length;
			}
		}
		
		// todo: make sure offsets are ok (> current position)
		
		long retpos = opos;
		long nextifdpos = ifd.nextIfdOffset;
		// opos before this call is the directory's output offset; writeifd leaves a zero next link
		// in its last 4 bytes.
		writeifd(ifd, wbuf);
		long onextifdpos = opos - 4;
		// A link back to this same IFD ends the chain; other revisits throw in the recursive call.
		if (nextifdpos != 0 && nextifdpos != ifdpos) {
			TiffFile.Ifd nifd = TiffFile.readIfd(sisb, nextifdpos);
			nextifdpos = copyIfd(nifd, nextifdpos);
			bele.setint4((int)nextifdpos, wbuf, 0);
			// The zero link is patched with the next IFD's offset, then ios returns to the end of
			// the output so that opos and ios agree again.
			ios.seek(onextifdpos);
			ios.write(wbuf, 0, 4);
			ios.seek(opos);
		}
			
		return retpos;
	}

	/**
	 * Copies bcount bytes from pos to opos. Given an entry, the source is its offset field, bcount
	 * 0 means the entry's own size, and the entry is repointed to the copy.
	 */
	protected void copycontents(long pos, int bcount, TiffFile.IfdEntry e) throws IOException {
		
		if (e != null) {
			pos = e.getOffsetLONG(bele);
			if (bcount == 0) {
				bcount = TiffFile.VT_LENGTHS[e.valueType] * e.valuesCount;
				// Values of 4 bytes or less are inline in the entry, so there is nothing to move.
				if (bcount <= 4)
					return;
			}
		}
		
		if (bcount < 0)
			throw new IOException("invalid byte count " + bcount);
		
		final int ibcount = bcount;
		sisb.setPosition(pos);

		int n, seglen = wbuf.length;
		// E.g. 150000 bytes move as 65000, 65000 and 20000.
		while (bcount > 0) {
			if (seglen < bcount) n = seglen; else n = bcount;
			bcount -= n;
			sisb.read(wbuf, 0, n);
			ios.write(wbuf, 0, n);
		}
		
		// opos is still the start of the copied bytes here, since it advances only afterwards.
		if (e != null)
			bele.setint4((int)opos, e.offsetBuf, 0);
		
		opos += ibcount;
	}

	/**
	 * Writes a metadata buffer at opos as a BYTE array under tag, adding the entry to ifd when the
	 * IFD had none.
	 */
	protected void writemetabuf(byte[] metaBuf, int tag, TiffFile.IfdEntry e, TiffFile.Ifd ifd) throws IOException {
		
		if (e == null) {
			e = ifd.insert(tag);
		}
		
		e.valueType = TiffFile.VT_BYTE;
		e.valuesCount = metaBuf.length;
		
		bele.setint4((int)opos, e.offsetBuf, 0);
		ios.write(metaBuf, 0, metaBuf.length);
		opos += metaBuf.length;
	}

	/**
	 * Writes a 2-byte count, then 12 bytes per entry with the offset field copied as stored, then
	 * a zero 4-byte next link; e.g. 10 entries advance opos by 126.
	 */
	protected void writeifd(TiffFile.Ifd ifd, byte[] buf) throws IOException {
		int j;
		
		final int count = ifd.entries.length;
		
		// scrivi il numero delle entries
		bele.setint2(count, buf, 0);
		ios.write(buf, 0, 2);
		
		// cicla su ogni entry della directory
		for (j = 0; j < count; j++) {
			TiffFile.IfdEntry e = ifd.entries[j];
			bele.setint2(e.tag, buf, 0);
			bele.setint2(e.valueType, buf, 2);
			bele.setint4(e.valuesCount, buf, 4);
			buf[8] = e.offsetBuf[0];
			buf[9] = e.offsetBuf[1];
			buf[10] = e.offsetBuf[2];
			buf[11] = e.offsetBuf[3];
			ios.write(buf, 0, 12);
		}
		
		buf[3] = buf[2] = buf[1] = buf[0] = 0;
		ios.write(buf, 0, 4);
		
		opos += count * 12 + 2 + 4;
		
	}
}
