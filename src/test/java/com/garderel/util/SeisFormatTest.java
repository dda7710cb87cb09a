package com.garderel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.fileformat.seisan.Seisan;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

	@Test
	void aDatabaseTimestampKeepsItsFraction()
	{
		// a time read back from the database, half a second past 30 s
		SeisCalendar cal = new SeisCalendar(Timestamp.valueOf("2024-03-14 10:20:30.5"));
		assertEquals("2024-03-14 10:20:30.500", cal.getDateTimeText("-", ":", true, 3));
	}

	@Test
	void subMillisecondSteps()
	{
		SeisCalendar cal = new SeisCalendar("2024-03-14 10:20:30");
		long start = cal.getMicrosec();
		cal.addMicroseconds(250);
		assertEquals(start + 250, cal.getMicrosec());
		// half a millisecond back from a whole second
		SeisCalendar back = new SeisCalendar("2024-03-14 10:20:30");
		back.addMicroseconds(-500);
		assertEquals(999500, back.get(SeisCalendar.MICROSECOND));
		assertEquals("2024-03-14 10:20:29.999500", back.getDateTimeText("-", ":", true, 6));
	}

	@Test
	void dayOfYearTextAndIsoOffsets()
	{
		assertEquals("1996-08-26 10:20:30.000",
				new SeisCalendar("1996.239 10:20:30").getDateTimeText("-", ":", true, 3));
		// "+04" is four hours east, so 12:08 there is 08:08 GMT
		assertEquals("2001-07-04 08:08:56.235", SeisCalendar.parseISO8601Time("2001-07-04T12:08:56.235+04")
				.getDateTimeText("-", ":", true, 3));
		SeisCalendar cal = new SeisCalendar("2001-07-04 12:00:00");
		assertEquals("2001-07-04T08:30:00.000-3:30", cal.toISO8601String(-210));
		assertEquals("2001-07-04T11:30:00.000-0:30", cal.toISO8601String(-30));
	}

	@Test
	void theSettingsLockIsReleasedAndWaitedOut(@TempDir Path dir) throws Exception
	{
		// a store into a missing folder fails, but leaves the lock free for other threads
		PropertyFile bad = new PropertyFile(dir.resolve("missing").resolve("a.props").toString());
		bad.put("a", "1");
		assertThrows(IOException.class, bad::store);
		PropertyFile other = new PropertyFile(dir.resolve("b.props").toString());
		Thread t = new Thread(() -> other.put("b", "2"));
		t.start();
		t.join(10000);
		assertEquals("2", other.getStr("b", null));

		// while another thread holds the lock too long, a put still stores its value and a store
		// reports that it wrote nothing, keeping the change
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			PropertyFile.LOCKER.lock();
			held.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			} finally {
				PropertyFile.LOCKER.unlock();
			}
		});
		holder.start();
		assertTrue(held.await(10, TimeUnit.SECONDS));
		try {
			other.put("c", "3");
			assertThrows(IOException.class, other::store);
		} finally {
			release.countDown();
			holder.join(10000);
		}
		assertEquals("3", other.getStr("c", null));
		assertTrue(other.isChanged());
	}
}
