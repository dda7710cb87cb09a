package com.garderel.fileformat.sud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MS_TIMETest
{
	@Test
	void printsTheDateOfASudsTime()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try
		{
			MS_TIME.main(new String[] { "1000000000.25" });
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("->1.00000000025E9 = 2001-09-09 0146 40.25", buf.toString().trim());
	}
}
