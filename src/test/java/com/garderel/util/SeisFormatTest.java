package com.garderel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SeisFormatTest
{
	@Test
	void fixedWidthColumns()
	{
		// the SEED sequence number is copied as exactly 6 bytes
		assertEquals("000042", SeisFormat.d06.form(42));
		// ISF and Seisan text columns are left-justified
		assertEquals("AB   ", SeisFormat.s5.form("AB"));
		// numbers take the conversion of the pattern, whatever their own type
		assertEquals("   13", SeisFormat.d5.form(12.6));
		assertEquals("7.00", SeisFormat.f2.form(7));
		assertEquals("  4.3", new SeisFormat("%5.1f").form(4.26));
	}
}
