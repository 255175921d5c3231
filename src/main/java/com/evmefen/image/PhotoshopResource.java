/*
 * Holds one Photoshop image resource as a mutable id, name and data. The IDO_ constants name
 * resource ids used by the package, and the same values appear as plain numbers in the tests'
 * psResource calls.
 */
package com.evmefen.image;

/**
 * One resource of a Photoshop image-resource block: its id, its optional name and its data.
 */
public class PhotoshopResource
	{
	public static final Integer IDO_CAPTION = Integer.valueOf(1008);
	public static final Integer IDO_IPTC = Integer.valueOf(1028);
	public static final Integer IDO_COPYRIGHT_FLAG = Integer.valueOf(1034);
	public static final Integer IDO_URL = Integer.valueOf(1035);
	public static final Integer IDO_XMP = Integer.valueOf(1060);
	public static final Integer IDO_425DIGEST = Integer.valueOf(1061);

	int id;
	String name;
	byte[] data;

	/**
	 * Keeps the array reference it is given without copying it, so later writes to that array show
	 * through getData.
	 */
	public PhotoshopResource (int id, String name, byte[] data)
		{
		this.id = id;
		this.name = name;
		this.data = data;
		}

	public String getName ()
		{
		return name;
		}

	public void setName (String name)
		{
		this.name = name;
		}

	public byte[] getData ()
		{
		return data;
		}

	public void setData (byte[] data)
		{
		this.data = data;
		}
	}
