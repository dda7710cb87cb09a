/*
 * Builds in-memory site data of three sine channels, writes it through CsvResponseSpectra into a
 * byte stream, and parses the CSV rows back to check spectral values, time-series row times, and
 * that one instance writes a second site as a fresh one would. write must run first, because
 * writeTimeseriesFile takes no data and prints what the last write left. Data rows are picked out
 * by their field count and a leading digit, which skips headers and blank lines.
 */
package com.garderel.fileformat.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class CsvResponseSpectraTest
{
	@Test
	void spectraOfASteadyTwoHertzShaking() throws Exception
	{
		// Three acceleration channels of 1 m/s/s at 2 Hz for 60 s.
		SiteDataSet sds = new SiteDataSet("test");
		SiteData sd = new SiteData("ABC");
		sds.addChild(sd);
		ChannelSet cs = new ChannelSet("HN");
		sd.addChild(cs);
		for (String name : new String[] {"E", "N", "Z"})
		{
			Channel chan = new Channel(name);
			chan.setUnits(3);
			chan.setCountConverter(1f, 1f, 1f, 3);
			cs.addChild(chan);
			// The 6000 samples at the 100 sps given to insertWaveform make 60 s; sample i sits at
			// i/100 s, so the sine runs at 2 Hz.
			float[] s = new float[6000];
			for (int i = 0; i < s.length; i++)
				s[i] = (float) Math.sin(2 * Math.PI * 2 * i / 100);
			Waveform w = new Waveform();
			// The last argument is the sample interval as shaking() derives it, 1000000 / sps,
			// which is 10000 for 100 sps.
			w.insertWaveform(s, new SeisCalendar(1700000000000L), s.length, 10000);
			chan.getWaveforms().addWave(w);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CsvResponseSpectra().write(sds, out);

		double atTwoHz = 0, highest = 0;
		for (String line : out.toString().split("\\R"))
		{
			String[] f = line.split(",");
			if (f.length != 4 || !Character.isDigit(line.charAt(0)))
				continue;
			double hz = Double.parseDouble(f[0]);
			// Up, N-S and E-W saw the same shaking.
			assertEquals(Double.parseDouble(f[1]), Double.parseDouble(f[3]), 1e-6 * Double.parseDouble(f[1]) + 1e-9);
			// Only the row within 0.01 Hz of 2 Hz sets atTwoHz.
			if (Math.abs(hz - 2) < 0.01)
				atTwoHz = Double.parseDouble(f[1]);
			// This is overwritten on every data row, so it ends holding the last row's value.
			highest = Double.parseDouble(f[1]);
		}
		// At resonance a 5 % damped oscillator swings 1/(2 x 0.05) = 10 times the ground; far above
		// it, it follows the ground's 1000 mm/s/s.
		assertEquals(10000, atTwoHz, 500);
		assertEquals(1000, highest, 50);
	}

	/** Site site: channels E, N and Z of seconds of a unit sine at hz, sps samples a second, in units. */
	static SiteDataSet shaking(String site, int units, int sps, int seconds, double hz)
	{
		SiteDataSet sds = new SiteDataSet("test");
		SiteData sd = new SiteData(site);
		sds.addChild(sd);
		ChannelSet cs = new ChannelSet("HN");
		sd.addChild(cs);
		for (String name : new String[] {"E", "N", "Z"})
		{
			Channel chan = new Channel(name);
			chan.setUnits(units);
			chan.setCountConverter(1f, 1f, 1f, units);
			cs.addChild(chan);
			float[] s = new float[sps * seconds];
			for (int i = 0; i < s.length; i++)
				s[i] = (float) Math.sin(2 * Math.PI * hz * i / sps);
			Waveform w = new Waveform();
			w.insertWaveform(s, new SeisCalendar(1700000000000L), s.length, 1000000 / sps);
			chan.getWaveforms().addWave(w);
		}
		return sds;
	}

	@Test
	void timeSeriesAt128SamplesPerSecondKeepsTime() throws Exception
	{
		// 10 s at 128 sps: row i is at i/128 s, not i x 7 ms.
		SiteDataSet sds = shaking("ABC", 3, 128, 10, 2);
		CsvResponseSpectra rs = new CsvResponseSpectra();
		// The spectra output of this write is thrown away; it only fills the state that
		// writeTimeseriesFile then prints.
		rs.write(sds, new ByteArrayOutputStream());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rs.writeTimeseriesFile(out);

		int row = 0;
		for (String line : out.toString().split("\\R"))
		{
			String[] f = line.split(",");
			// Time-series data rows have eight fields; of the 1280 samples, row i must read i/128
			// s to within 1 ms.
			if (f.length != 8 || !Character.isDigit(line.charAt(0)))
				continue;
			assertEquals(row++ / 128d, Double.parseDouble(f[0]), 0.001, line);
		}
		// This guards against passing with no rows: more than 1200 of the 1280 rows must be seen.
		assertTrue(row > 1200, "rows " + row);
	}

	@Test
	void aSecondSiteWithOnlyVelocityIsWrittenFromItsOwnChannels() throws Exception
	{
		SiteDataSet acc = shaking("ABC", 3, 100, 60, 3);
		// DEF differs from ABC in units and sine frequency, so anything kept from the first write
		// would change its output.
		SiteDataSet vel = shaking("DEF", 2, 100, 60, 2);
		CsvResponseSpectra rs = new CsvResponseSpectra();
		rs.write(acc, new ByteArrayOutputStream());
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		rs.write(vel, second);
		ByteArrayOutputStream alone = new ByteArrayOutputStream();
		new CsvResponseSpectra().write(vel, alone);
		// The second write through a used instance must match a fresh instance's output exactly.
		assertEquals(alone.toString(), second.toString());
	}
}
