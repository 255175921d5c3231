/*
 * Checks ICC profile parsing against the profiles built into the JDK and against bytes that are
 * not a profile.
 */
package com.evmefen.color;

import static org.junit.Assert.*;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

import org.junit.Test;

public class IccProfileTest {

	/**
	 * open is called before getDescription is read.
	 */
	static String description(int colorSpace) throws Exception {
		IccProfile p = new IccProfile(ICC_Profile.getInstance(colorSpace).getData());
		p.open();
		return p.getDescription();
	}

	@Test
	public void descriptionFromDescAndMlucTags() throws Exception {
		assertEquals("sRGB built-in", description(ColorSpace.CS_sRGB));
		assertEquals("PYCC from PCD 045", description(ColorSpace.CS_PYCC));
	}

	@Test(expected = IccProfileException.class)
	public void badMagicNumber() throws Exception {
		new IccProfile(new byte[200]).open();
	}
}
