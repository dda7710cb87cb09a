package com.garderel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garderel.fileformat.seisan.Seisan;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	void aSeisanEventFileReadsBack(@TempDir Path dir) throws Exception
	{
		// an event 12.05 s past the minute, no ML magnitude, one P pick
		Seismograph abc = new Seismograph(new GeoPosition(-37.5, 145.2), 0.1, "ABC");
		Location l = new Location(null, null);
		l._originMinute = new SeisCalendar("2024-03-01 10:15:00");
		l._param.time = 12.05f;
		l.setPosition(-37.4f, 145.1f);
		l._param.depth = 10f;
		l._arrivalList.add(new LocationArrival(l, abc, 0f, 0f, ' ', 'I', "P",
				new SeisCalendar("2024-03-01 10:15:15"), 0.01f, 1f));
		File f = dir.resolve("event.out").toFile();
		Seisan.write(f, l);
		// the seconds column of the event line, as the reader takes it
		String header = Files.readAllLines(f.toPath()).get(0);
		assertEquals(12.0, Double.parseDouble(header.substring(16, 20)), 0.05);

		HashMap<String, Seismograph> sites = new HashMap<>();
		sites.put("ABC", abc);
		Location back = new Location();
		Seisan.load(f, back, sites);
		assertEquals(1, back._arrivalList.size());
	}
}
