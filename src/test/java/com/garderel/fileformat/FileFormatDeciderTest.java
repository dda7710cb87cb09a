/*
 * Checks that data written by the wave formats is recognised by `FileFormatDecider` and read back
 * intact. `makeSiteDataSet` gives a fixed site of three whole-number channels with one P arrival
 * and a status record, and `assertSameSamples` matches read channels against written ones. The
 * first test writes with every writer and reads through the decider; the rest pin single cases
 * such as locales, stream reads, odd rates, timing fractions and hand-built inputs for particular
 * readers.
 */
package com.garderel.fileformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.fileformat.drum.Drum;
import com.garderel.fileformat.gecko.GeckoTestCsv;
import com.garderel.fileformat.gecko.RPFilePart;
import com.garderel.fileformat.gecko.RPFileParts;
import com.garderel.fileformat.gecko.RasboraPacket;
import com.garderel.fileformat.gse.GseFormat;
import com.garderel.fileformat.histogram.HistogramCsv;
import com.garderel.fileformat.json.wave.JsonWaveChunk;
import com.garderel.fileformat.json.wave.JsonWaveFormat;
import com.garderel.fileformat.qcn.QCNWaveFormat;
import com.garderel.fileformat.seed.MiniSeed;
import com.garderel.fileformat.seed.MiniSeedZip;
import com.garderel.fileformat.textwave.TextWaveFormat;
import com.garderel.fileformat.textwave.TextWaveScaledTimeHistoriesFormat;
import com.garderel.fileformat.zip.ZipWave;
import com.garderel.seismology.Arrival;
import com.garderel.sitestatus.NamedSiteStatus;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFormatDeciderTest
{
	/**
	 * Milliseconds since the epoch; every synthetic channel starts here and the P arrival is 1500
	 * ms later.
	 */
	static final long START = 1700000000000L;

	/** Site ABC: channels E, N and Z of 300 whole-number samples at 100 sps in velocity, one P arrival. */
	static SiteDataSet makeSiteDataSet()
	{
		SiteDataSet sds = new SiteDataSet("test");
		SiteData sd = new SiteData("ABC");
		sds.addChild(sd);
		ChannelSet cs = new ChannelSet("HH");
		sd.addChild(cs);
		String[] names = {"E", "N", "Z"};
		for (int c = 0; c < names.length; c++)
		{
			Channel chan = new Channel(names[c]);
			// Each channel is in units 2 with a count converter set, so writers that need a scale
			// have one.
			chan.setUnits(2);
			chan.setCountConverter(1000f, 1f, 1f, 2);
			cs.addChild(chan);
			float[] s = new float[300];
			for (int i = 0; i < s.length; i++)
				s[i] = Math.round(1000 * Math.sin(i * 0.1 * (c + 1)));
			Waveform w = new Waveform();
			// 300 samples, 10000 µs apart: 100 samples per second over 3 s.
			w.insertWaveform(s, new SeisCalendar(START), s.length, 10000);
			chan.getWaveforms().addWave(w);
		}
		WaveArrival p = new WaveArrival();
		p.setSiteCode("ABC");
		p.setPhase("P");
		SeisCalendar t = new SeisCalendar(START);
		// The arrival tests expect this P at START + 1500 ms.
		t.addSeconds(1.5);
		p.setTime(t);
		sd.addArrival(p);
		// The status file check later reads back the battery voltage 6.6 and the temperature 32.
		NamedSiteStatus ss = new NamedSiteStatus();
		ss.fTemperature = 32;
		ss.fBatteryVoltage = 6.6;
		ss.fSupplyCurrent = 0.12;
		sd.putSiteStatus(ss);
		return sds;
	}

	/** Every channel read back holds the samples of one channel written. */
	static void assertSameSamples(SiteDataSet written, SiteDataSet read, String format)
	{
		// Order-free check: each read channel must equal some written channel. A written channel
		// that is missing from the read set is not caught.
		for (Channel chan : read.getChannelsNoSort())
		{
			Waveform w = chan.getWaveform();
			boolean match = false;
			for (Channel orig : written.getChannelsNoSort())
			{
				Waveform o = orig.getWaveform();
				boolean same = w.getNumSamples() == o.getNumSamples();
				for (int i = 0; same && i < o.getNumSamples(); i++)
					same = Math.abs(w.getSample(i) - o.getSample(i)) < 0.01;
				match |= same;
			}
			assertTrue(match, format + ": channel " + chan.getName() + " has samples that were not written");
		}
	}

	@Test
	void writableFormatsReadBackThroughTheDecider(@TempDir Path dir) throws Exception
	{
		// Writers by their FORMATNAMES entry, as the batch conversion picks them, then those with no id.
		String[] exactByName = {"suds", "seed", "text", "QCN", "geckotestcsv", "rasbora", "segy", "seg2"};
		ArrayList<WaveFormat> exact = new ArrayList<>();
		for (String name : exactByName)
			exact.add((WaveFormat) FileFormatDecider.getFormat(java.util.Arrays.asList(FileFormatDecider.FORMATNAMES).indexOf(name)));
		exact.add(new MiniSeedZip());
		// Formats in this group are checked for count, rate and start only; their samples are not
		// compared.
		WaveFormat[] shapeOnly = {new JsonWaveFormat(), new TextWaveScaledTimeHistoriesFormat(),
			(WaveFormat) FileFormatDecider.getFormat(FileFormatDecider.CSVWAVEFORMAT),
			(WaveFormat) FileFormatDecider.getFormat(FileFormatDecider.NCVIBJSONFORMAT)};

		ArrayList<WaveFormat> all = new ArrayList<>(exact);
		java.util.Collections.addAll(all, shapeOnly);
		for (WaveFormat format : all)
		{
			String name = format.getClass().getSimpleName();
			SiteDataSet sds = makeSiteDataSet();
			File f = new File(dir.toFile(), name + "." + format.getExtension());
			format.write(sds, f);
			// The decider must recognise each file from its content and name alone.
			WaveFormat reader = FileFormatDecider.getWaveFormat(f);
			assertNotNull(reader, name + " not recognised");
			// A MiniSeedZip file is read back by the zip wave reader rather than by its own class.
			Class<?> expected = format instanceof MiniSeedZip ? ZipWave.class : format.getClass();
			assertEquals(expected, reader.getClass(), name);
			SiteDataSet back = reader.getSiteDataSet(f);
			assertTrue(back.getChannelsNoSort().size() >= 3, name + " channels");
			Waveform w = back.getChannelsNoSort().get(0).getWaveform();
			assertEquals(100, w.getIntSamplesPerSecond(), name);
			// Scaled time histories are exempt from the start-time check.
			if (!(format instanceof TextWaveScaledTimeHistoriesFormat))
				assertEquals(START, w.getStartCalendar().getMillisec(), name);
			if (exact.contains(format))
				assertSameSamples(sds, back, name);
		}

		// These two formats carry only arrivals; the P must come back at START + 1500 ms.
		for (int id : new int[] {FileFormatDecider.TRIGGERXML, FileFormatDecider.CSSARRIVALFORMAT})
		{
			WaveFormat format = (WaveFormat) FileFormatDecider.getFormat(id);
			File f = new File(dir.toFile(), "arr" + id + "." + format.getExtension());
			format.write(makeSiteDataSet(), f);
			SiteDataSet back = FileFormatDecider.getWaveFormat(f).getSiteDataSet(f);
			Arrival arr = back.getArrivals().get(0);
			assertEquals("P", arr.getPhaseName(), format.getFormatName());
			assertEquals(START + 1500, arr.getTime().getMillisec(), format.getFormatName());
		}

		// The status file takes its time and site from its name.
		WaveFormat soh = (WaveFormat) FileFormatDecider.getFormat(FileFormatDecider.SOHECHOPRO);
		File f = new File(dir.toFile(), "2023-11-14 2213 20 ABC.soh");
		soh.write(makeSiteDataSet(), f);
		// The status reader is expected to find site ABC and the status values written by the soh
		// writer.
		SiteData site = FileFormatDecider.getWaveFormat(f).getSiteDataSet(f).getSites().get(0);
		assertEquals("ABC", site.getName());
		assertEquals(6.6, site.getSiteStatus().fBatteryVoltage, 1e-9);
		assertEquals(32, site.getSiteStatus().fTemperature, 1e-9);
	}

	@Test
	void readTakesTheWholeStreamWhenLittleIsAvailable() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new TextWaveFormat().write(makeSiteDataSet(), bytes);
		// Like a network or zip stream: it says only one byte can be read without blocking.
		FilterInputStream slow = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray()))
		{
			@Override
			public int available() throws IOException
			{
				// It never reports more than one byte available, so a reader that stops at
				// `available()` would lose most of the data.
				return Math.min(1, super.available());
			}
		};
		SiteDataSet back = new TextWaveFormat().getSiteDataSet(slow, false);
		// All 300 samples must arrive despite the low figure.
		assertEquals(300, back.getChannelsNoSort().get(0).getWaveform().getNumSamples());
	}

	@Test
	void csvKeepsAStartFiftyMillisecondsPastTheSecond(@TempDir Path dir) throws Exception
	{
		// 20.05 s past the minute is written as "20.050000"; four-digit padding gave "20.50000".
		SiteDataSet sds = makeSiteDataSet();
		for (Channel chan : sds.getChannelsNoSort())
			chan.moveTime(50);
		File f = new File(dir.toFile(), "late.csv");
		((WaveFormat) FileFormatDecider.getFormat(FileFormatDecider.CSVWAVEFORMAT)).write(sds, f);
		SiteDataSet back = FileFormatDecider.getWaveFormat(f).getSiteDataSet(f);
		assertEquals(START + 50, back.getChannelsNoSort().get(0).getWaveform().getStartCalendar().getMillisec());
	}

	@Test
	void csvWrittenInADecimalCommaLocaleReadsBack(@TempDir Path dir) throws Exception
	{
		// The same data written where the decimal separator is '.' and where it is ','.
		File[] files = {new File(dir.toFile(), "us.csv"), new File(dir.toFile(), "de.csv")};
		Locale saved = Locale.getDefault();
		try
		{
			for (int k = 0; k < 2; k++)
			{
				// File 0 is written under a dot locale and file 1 under a comma locale.
				Locale.setDefault(k == 0 ? Locale.US : Locale.GERMANY);
				((WaveFormat) FileFormatDecider.getFormat(FileFormatDecider.CSVWAVEFORMAT)).write(makeSiteDataSet(), files[k]);
			}
			SiteDataSet us = FileFormatDecider.getWaveFormat(files[0]).getSiteDataSet(files[0]);
			SiteDataSet de = FileFormatDecider.getWaveFormat(files[1]).getSiteDataSet(files[1]);
			// The comma-locale file must still give 100 samples per second and the same samples as
			// the dot-locale copy.
			assertEquals(100, de.getChannelsNoSort().get(0).getWaveform().getIntSamplesPerSecond());
			assertSameSamples(us, de, "csv");
		}
		finally
		{
			Locale.setDefault(saved);
		}
	}

	@Test
	void cssArrivalsReadFromTheStreamTheDeciderProbed() throws Exception
	{
		// As for a zip entry: the format is found on the stream, then read from it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		((WaveFormat) FileFormatDecider.getFormat(FileFormatDecider.CSSARRIVALFORMAT)).write(makeSiteDataSet(), bytes);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
		// The same stream object is probed and then read, as it would be for a zip entry.
		SiteDataSet back = FileFormatDecider.getWaveFormat(in).getSiteDataSet(in, false);
		assertEquals(START + 1500, back.getArrivals().get(0).getTime().getMillisec());
	}

	@Test
	void gseCm6SamplesAreSummedTwiceFromTheFirst() throws Exception
	{
		// CM6 holds second differences; '-' is 1 and '+' is 0, so 1 0 0 0 are the samples 1 2 3 4.
		String text = "DATA_TYPE WAVEFORM GSE2.0\n"
			+ "WID2 2024/05/01 10:20:00.000 WEL   HHZ      CM6        4  100.000000   1.00e+00   1.000 STS-2    -1.0  0.0\n"
			+ "DAT2\n-+++\nCHK2 10\n";
		GseFormat gse = new GseFormat();
		// Trace: the differences 1 0 0 0 sum once to 1 1 1 1 and again to 1 2 3 4.
		gse.read(new ByteArrayInputStream(text.getBytes()));
		Waveform w = gse.getSiteDataSet().getChannelsNoSort().get(0).getWaveform();
		for (int i = 0; i < 4; i++)
			assertEquals(i + 1, w.getSample(i), 1e-6);
	}

	@Test
	void jsonChunksHoldTheSamplesOfTheirOwnSecond() throws Exception
	{
		// 100 sps: the first second starts on its peak, the second second is flat.
		float[] s = new float[300];
		for (int i = 0; i < 100; i++)
			s[i] = i;
		// The first second holds 1000 then 1 to 99, and samples 100 to 299 stay zero.
		s[0] = 1000;
		Waveform w = new Waveform();
		w.insertWaveform(s, new SeisCalendar(START), s.length, 10000);
		for (int sec = 0; sec < 2; sec++)
		{
			SeisCalendar t = new SeisCalendar(START);
			t.addSeconds(sec);
			JsonWaveChunk chunk = new JsonWaveChunk();
			// Each chunk covers one second starting at `t`.
			chunk.insert(w, t, sec, 1, sec == 0, false);
			JSONStringer json = new JSONStringer();
			chunk.append(json);
			float[] back = JsonWaveChunk.read(new JSONObject(json.toString()));
			assertEquals(100, back.length);
			for (int i = 0; i < 100; i++)
				assertEquals(s[sec * 100 + i], back[i], 1e-6, "second " + sec + " sample " + i);
		}
	}

	@Test
	void qcnBelowTenHertzReadsWithItsGapFilled() throws Exception
	{
		// 5 samples a second; those of 0.6 s and 0.8 s are missing.
		String text = "Station Name, ABC\nChannel Name, x, y, z\nChannel Location, 0, 0, 0\n"
			+ "Units, counts, counts, counts\nSampling Rate, 5.0\nStart Times, UTC\n"
			+ "Start Time, 2023-11-14 22:13:20.000, UTC, 1700000000.000\nComments, none\nTime, x, y, z\n"
			+ "0.0000, 1, 1, 1\n0.2000, 2, 2, 2\n0.4000, 3, 3, 3\n1.0000, 6, 6, 6\n";
		QCNWaveFormat qcn = new QCNWaveFormat();
		qcn.read(new ByteArrayInputStream(text.getBytes()));
		Waveform w = qcn.getSiteDataSet().getChannelsNoSort().get(0).getWaveform();
		// At 5 samples per second the period is 0.2 s. The row at 1.0 s is sample 5, so samples 3
		// and 4 (0.6 s and 0.8 s) are filled with 0.
		assertEquals(5, w.getIntSamplesPerSecond());
		float[] expected = {1, 2, 3, 0, 0, 6};
		assertEquals(expected.length, w.getNumSamples());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], w.getSample(i), 1e-6);
	}

	@Test
	void geckoTestCsvDropsTheColumnsPastTheNinth() throws Exception
	{
		StringBuilder text = new StringBuilder("UTC 14 Nov 2023 22:13:20.000 Site ABC Channels 10 SampleRate= 100 Gain= 1.0 Units counts\n"
			+ "Time, E, N, V, X, Y, Z, A, B, C, D\n");
		for (int i = 0; i < 3; i++)
		{
			// Each row holds a time and ten values, i × c for channels 1 to 10.
			text.append(String.format("%10.3f", i / 100.0));
			for (int c = 1; c <= 10; c++)
				text.append(", ").append(i * c);
			text.append('\n');
		}
		GeckoTestCsv csv = new GeckoTestCsv();
		csv.read(new ByteArrayInputStream(text.toString().getBytes()));
		SiteDataSet back = csv.getSiteDataSet();
		// The header names ten channels, but only nine come back, each with all three rows.
		assertEquals(9, back.getChannelsNoSort().size());
		for (Channel chan : back.getChannelsNoSort())
			assertEquals(3, chan.getWaveform().getNumSamples(), chan.getName());
	}

	@Test
	void hourlyHistogramKeepsItsSamplePeriod() throws Exception
	{
		StringBuilder text = new StringBuilder("# Gecko State of Health Histogram\n# \"Site\"=\"GK01\"\n# \"hist_period\"=3600\n"
			+ "\"time\",\"max E\",\"max N\",\"max Z\",\"Voltage\",\"Temperature\",\"sum mm/s\"\n");
		for (int h = 0; h < 4; h++)
			text.append("2026-01-01 0").append(h).append(":00:00,20000,21000,38000,12.6,24.5,1.9\n");
		HistogramCsv csv = new HistogramCsv();
		csv.read(new ByteArrayInputStream(text.toString().getBytes()));
		Waveform w = csv.getSiteDataSet().getChannelsNoSort().get(0).getWaveform();
		// A period of 3600 s is 3,600,000,000 µs; the four hourly rows give four samples.
		assertEquals(3600000000L, w.getMicrosecsPerSample());
		assertEquals(4, w.getNumSamples());
	}

	@Test
	void drumStartedAtNoonReadsBackAtNoon(@TempDir Path dir) throws Exception
	{
		SeisCalendar noon = new SeisCalendar("20130803 1200");
		String path = new File(dir.toFile(), "noon.drum").getPath();
		Drum.createFile("FREDD", "North 1", noon, 10000, 'v', 1f, 1f, 1f, 1, path);
		float[] s = {1, 2, 3};
		Drum.writeSamples(path, noon, s);
		float[] back = Drum.readSamples(path, noon, 1);
		assertEquals(6000, back.length);
		// The third sample written at noon reads back where it was put.
		assertEquals(3, back[2], 1e-6);
	}

	@Test
	void ka2ArrivalIsTimedAtItsSampleRate() throws Exception
	{
		// A 256-byte KA2 header, little-endian: 3 channels of 300 samples at 100 per second (period
		// 10 ms), started 2024-03-14 10:20:30, with the P arrival at sample 150; then the samples.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(256 + 300 * 3 * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put(1, (byte) 'S').put(6, "ABC".getBytes());
		b.putShort(28, (short) 10).putShort(30, (short) 100).put(33, (byte) 2);
		b.put(34, (byte) '3').put(35, (byte) '(');
		b.put(56, new byte[] {20, 24, 3, 14, 10, 20, 30});
		b.put(132, (byte) 'G').put(133, (byte) 'U');
		b.putInt(148, 300).putInt(152, 150).put(162, (byte) 'P');
		ByteArrayInputStream in = new ByteArrayInputStream(b.array());
		SiteDataSet sds = FileFormatDecider.getWaveFormat(in).getSiteDataSet(in, false);
		// Sample 150 at 10 ms per sample is 1.5 s after the header's start time.
		SeisCalendar p = new SeisCalendar("2024-03-14 10:20:31.5");
		assertEquals(p.getMillisec(), sds.getArrivals().get(0).getTime().getMillisec());
	}

	@Test
	void sudsKeepsARemarkWithAnAccent() throws Exception
	{
		SiteDataSet sds = makeSiteDataSet();
		for (Channel chan : sds.getChannelsNoSort())
			chan.setRemark("Café au lait");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		((WaveFormat) FileFormatDecider.getFormat(FileFormatDecider.SUDSFORMAT)).write(sds, bytes);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
		SiteDataSet back = FileFormatDecider.getWaveFormat(in).getSiteDataSet(in, false);
		// The accented remark must survive a SUDS write and read unchanged.
		assertEquals("Café au lait", back.getChannelsNoSort().get(0).getRemark());
	}

	/** One channel of 30 whole-number samples starting at start, usecs microseconds apart, written as miniSEED and read back. */
	static Waveform miniSeedRoundTrip(SeisCalendar start, long usecs) throws Exception
	{
		SiteDataSet sds = new SiteDataSet("XX");
		SiteData sd = new SiteData("ABC");
		sds.addChild(sd);
		ChannelSet cs = new ChannelSet("HH");
		sd.addChild(cs);
		Channel chan = new Channel("Z");
		cs.addChild(chan);
		float[] s = new float[30];
		for (int i = 0; i < s.length; i++)
			s[i] = i * 7 - 50;
		Waveform w = new Waveform();
		w.insertWaveform(s, start, s.length, usecs);
		chan.getWaveforms().addWave(w);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new MiniSeed().write(sds, bytes);
		SiteDataSet back = new MiniSeed().getSiteDataSet(new ByteArrayInputStream(bytes.toByteArray()), false);
		return back.getChannelsNoSort().get(0).getWaveform();
	}

	@Test
	void miniSeedKeepsAFractionalSampleRate() throws Exception
	{
		// 2.5 samples per second must not be written as 2.
		assertEquals(400000, miniSeedRoundTrip(new SeisCalendar(START), 400000).getMicrosecsPerSample());
	}

	@Test
	void miniSeedKeepsTheMicrosecondsOfTheStart() throws Exception
	{
		// The header holds 100 us steps (770 rounds up to 800); the extension blockette must carry -30, not -70.
		SeisCalendar start = new SeisCalendar(START);
		// 770 µs past START: the header rounds it to 800, and the extension must carry -30 to get
		// back to 770.
		start.addMicroseconds(770);
		Waveform w = miniSeedRoundTrip(start, 10000);
		assertEquals(start.getMicrosec(), w.getStartCalendar().getMicrosec());
	}

	@Test
	void reftekEventHeaderKeepsAWesternLongitude() throws Exception
	{
		// One EH packet whose 26-character position field (byte 918) is hemisphere, ddmm.mmmm, hemisphere, dddmm.mmmm, elevation.
		byte[] b = new byte[1024];
		// Filled with spaces so that fields never set read as blanks.
		java.util.Arrays.fill(b, (byte) ' ');
		System.arraycopy("EH".getBytes(), 0, b, 0, 2);
		System.arraycopy("N3730.0000W12215.0000+0100".getBytes(), 0, b, 918, 26);
		com.garderel.fileformat.reftek.Reftek reftek = new com.garderel.fileformat.reftek.Reftek();
		reftek.read(new ByteArrayInputStream(b));
		com.garderel.geo.GeoPosition pos = reftek.getSiteDataSet().getSites().get(0).getSiteStatus().fPosition;
		// 37°30' is 37.5; western 122°15' is -122.25.
		assertEquals(37.5, pos.getLatitude(), 1e-4);
		assertEquals(-122.25, pos.getLongitude(), 1e-4);
	}

	@Test
	void geckoFilePartsJoinWithoutTheirInfoHeader(@TempDir Path dir) throws Exception
	{
		// a file as the recorder's link sends it: the INFO header as part 0, the file in parts 1 and 2, then the end
		String[] payloads = {"INFO:filename=a.txt,bytes=11,type=text", "hello ", "world", ""};
		ByteArrayOutputStream link = new ByteArrayOutputStream();
		RPFilePart sent = new RPFilePart();
		for (int i = 0; i < payloads.length; i++)
		{
			sent.setPayload(i, payloads[i].getBytes());
			sent.write(link);
		}
		ByteArrayInputStream in = new ByteArrayInputStream(link.toByteArray());
		RPFileParts parts = new RPFileParts();
		for (int i = 0; i < payloads.length; i++)
			parts.add((RPFilePart) RasboraPacket.readPacket(in));
		Path file = dir.resolve("a.txt");
		// The joined file holds only parts 1 and 2, 11 bytes in all; the INFO header is not part
		// of it.
		assertTrue(parts.writeFile(file.toString()));
		assertEquals("hello world", Files.readString(file));
	}

	@Test
	void seg2KeepsAChannelWithALongDottedName(@TempDir Path dir) throws Exception
	{
		// "AU.MELBOURNE.HH.E" and the other text of its trace block need more than 128 bytes.
		SiteDataSet sds = makeSiteDataSet();
		sds.getSites().get(0).setName("MELBOURNE");
		// Site, network, channel set and channel name together make a dotted name that needs a
		// trace block longer than 128 bytes.
		sds.getSites().get(0).setNetwork("AU");
		File f = new File(dir.toFile(), "long.seg2");
		new com.garderel.fileformat.seg2.Seg2().write(sds, f);
		SiteDataSet back = FileFormatDecider.getWaveFormat(f).getSiteDataSet(f);
		assertEquals(3, back.getChannelsNoSort().size());
		assertSameSamples(sds, back, "seg2");
		// the last trace pointer, plus its descriptor block and 300 samples, ends the file
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The third trace pointer sits at 32 + 4 × 2 = 40.
		int last = b.getInt(32 + 4 * 2);
		// That pointer, plus its descriptor block length (the short at pointer + 2), plus 300
		// samples × 4 bytes, must equal the file size.
		assertEquals(b.capacity(), last + b.getShort(last + 2) + 300 * 4);
	}
}
