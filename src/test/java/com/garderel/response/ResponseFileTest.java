package com.garderel.response;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garderel.fileformat.BulkFileTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResponseFileTest
{
	/** An eqlocl response file: its transducer and recorder changed on 2021-06-01. */
	static String responseFile(String site, float voltsPerUnit, float millivoltsPerCount)
	{
		return site + " response" + "\n"
			+ site + " 2 2 0 ! transducers recorders triggers\n"
			+ "date         kind  entry\n"
			+ "202001010000 T 1\n"
			+ "202106010000 T 2\n"
			+ "999999999999 T 0\n"
			+ "202001010000 R 1\n"
			+ "202106010000 R 2\n"
			+ "999999999999 R 0\n"
			+ "1 1.0 1.0 0.7 L4C 100\n"
			+ "1 " + voltsPerUnit + " 1.0 0.7 L4C 101\n"
			+ "1 0.1 25 4 0.1 2 K2 200\n"
			+ "1 " + millivoltsPerCount + " 25 4 0.1 2 K2 201\n";
	}

	static String runMain(String... args)
	{
		return BulkFileTest.runMain(() -> ResponseFile.main(args)).trim();
	}

	@Test
	void countsPerUnitOfASiteAndOfAFolder(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("ABC.txt"), responseFile("ABC", 2.0f, 0.5f));
		Files.writeString(dir.resolve("DEFG.mod"), responseFile("DEFG", 4.0f, 0.25f));

		// Before the change the first entries apply (1 V/unit, 100 counts/V); after it, the second.
		assertEquals("ABC  countsperunit= 100.0", runMain("ABC", dir.toString(), "2020-06-01 00:00:00"));
		assertEquals("ABC  countsperunit= 1000.0", runMain("ABC", dir.toString(), "2022-01-01 00:00:00"));

		String table = runMain(dir.toString());
		String nl = System.lineSeparator();
		assertEquals(true, table.startsWith("Site\tCounts Per Unit" + nl), table);
		assertEquals(true, table.contains(nl + "ABC\t1000.0") && table.contains(nl + "DEFG\t1000.0"), table);
	}

	@Test
	void aFolderSiteWithNoEntryForTheDateTakesNoOtherSitesCount(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("ABC.txt"), responseFile("ABC", 2.0f, 0.5f));
		Files.writeString(dir.resolve("NEW.txt"), responseFile("NEW", 4.0f, 0.25f).replace("2020", "2990").replace("2021", "2991"));

		String table = runMain(dir.toString());
		assertEquals(true, table.contains("ABC\t1000.0") && !table.contains("NEW\t"), table);
	}
}
