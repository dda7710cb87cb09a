/*
 * Runs MS_TIME.main on one seconds value and checks the echoed number and the date it prints,
 * captured through BulkFileTest.runMain.
 */
package com.garderel.fileformat.sud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garderel.fileformat.BulkFileTest;

import org.junit.jupiter.api.Test;

class MS_TIMETest
{
	@Test
	void printsTheDateOfASudsTime()
	{
		assertEquals("->1.00000000025E9 = 2001-09-09 0146 40.25",
				BulkFileTest.runMain(() -> MS_TIME.main(new String[] { "1000000000.25" })).trim());
	}
}
