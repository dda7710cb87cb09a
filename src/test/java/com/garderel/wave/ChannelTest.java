package com.garderel.wave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.filter.BandIIRFilter;
import com.garderel.wave.filter.SitesFilters;

import org.junit.jupiter.api.Test;

class ChannelTest
{
	/** A velocity channel at 100 sps: 1 Hz plus 20 Hz, both of amplitude 1. */
	static Channel twoTones()
	{
		float[] s = new float[2048];
		for (int i = 0; i < s.length; i++)
			s[i] = (float) (Math.sin(2 * Math.PI * i / 100) + Math.sin(2 * Math.PI * 20 * i / 100));
		return channel(2, s);
	}

	@Test
	void fourierFilterAndUnitChange()
	{
		Channel chan = twoTones();
		chan.setFilter(0f, 5f);
		Waveform low = chan.getFilteredWave();
		for (int i = 500; i < 1500; i++)
			assertEquals(Math.sin(2 * Math.PI * i / 100), low.getSample(i), 0.02, "low-passed sample " + i);

		// Shown as displacement, with the high-pass that integrating wants: the 1 Hz velocity
		// integrates to -cos/(2 pi). The filter's settling time is cut from the start.
		chan = twoTones();
		chan.setDisplayUnits(1);
		chan.setFilter(0.5f, 5f);
		Waveform disp = chan.getFilteredWave();
		for (int i = 300; i < 1300; i++)
		{
			double t = (disp.getCalendarAtSample(i).getMillisec() - 1700000000000L) / 1000.0;
			assertEquals(-Math.cos(2 * Math.PI * t) / (2 * Math.PI), disp.getSample(i), 0.01, "displacement at " + t + " s");
		}

		// A notch over 20 Hz leaves the 1 Hz tone.
		chan = twoTones();
		chan.addNotchFilter(18f, 22f);
		Waveform notched = chan.getFilteredWave();
		for (int i = 500; i < 1500; i++)
			assertEquals(Math.sin(2 * Math.PI * i / 100), notched.getSample(i), 0.05, "notched sample " + i);
	}

	/** A channel of the given units at 100 sps from the samples, starting at 1700000000000 ms. */
	static Channel channel(int units, float[] s)
	{
		Channel chan = new Channel("Z");
		chan.setUnits(units);
		chan.setCountConverter(1f, 1f, 1f, units);
		Waveform w = new Waveform();
		w.insertWaveform(s, new SeisCalendar(1700000000000L), s.length, 10000);
		chan.getWaveforms().addWave(w);
		return chan;
	}

	@Test
	void measuringInOtherUnitsKeepsTheFilter()
	{
		Channel chan = twoTones();
		chan.setFilter(0.5f, 5f);
		SeisCalendar start = chan.getStartCalendar(), stop = chan.getStopCalendar();
		SeisCalendar mid = new SeisCalendar(start);
		mid.addSeconds(10);
		chan.getNaturalPeak(0.5f, 30f, 1, start, stop);
		assertEquals(0.5f, chan.getHighPassHz(), "high-pass after getNaturalPeak");
		assertEquals(5f, chan.getLowPassHz(), "low-pass after getNaturalPeak");
		chan.getCrossingFrequency(mid, 0.5f, 30f, 1);
		assertEquals(0.5f, chan.getHighPassHz(), "high-pass after getCrossingFrequency");
		assertEquals(5f, chan.getLowPassHz(), "low-pass after getCrossingFrequency");
		chan.getFrequency(mid, 256, 0.5f, 30f, 1);
		assertEquals(0.5f, chan.getHighPassHz(), "high-pass after getFrequency");
		assertEquals(5f, chan.getLowPassHz(), "low-pass after getFrequency");
		assertTrue(chan.useFilter());
		assertEquals(2, chan.getDisplayUnits());
	}

	@Test
	void crossingFrequencyBelowOneHertz()
	{
		float[] s = new float[6000];
		for (int i = 0; i < s.length; i++)
			s[i] = (float) Math.sin(2 * Math.PI * 0.4 * i / 100);
		Channel chan = channel(2, s);
		SeisCalendar cal = new SeisCalendar(chan.getStartCalendar());
		cal.addSeconds(10);
		assertEquals(0.4f, chan.getCrossingFrequency(cal, 0f, 0f, 2), 0.02f);
	}

	@Test
	void integratingAccelerationWithAnOffsetDoesNotDrift()
	{
		// 1 Hz acceleration of amplitude 1 on an offset of 100, in a channel without a count
		// converter, integrates to a velocity of -cos/(2 pi), not to a line rising by 100 each second.
		float[] s = new float[3000];
		for (int i = 0; i < s.length; i++)
			s[i] = 100f + (float) Math.sin(2 * Math.PI * i / 100);
		int mode = Channel._unitShiftMode;
		try
		{
			Channel._unitShiftMode = Channel.INTEGRATE_SHIFT;
			Channel chan = new Channel("Z");
			chan.setUnits(3);
			Waveform w = new Waveform();
			w.insertWaveform(s, new SeisCalendar(1700000000000L), s.length, 10000);
			chan.getWaveforms().addWave(w);
			chan.setDisplayUnits(2);
			Waveform vel = chan.getFilteredWave();
			for (int i = 1000; i < 2000; i++)
				assertEquals(0f, vel.getSample(i), 0.5f, "velocity sample " + i);
		}
		finally
		{
			Channel._unitShiftMode = mode;
		}
	}

	@Test
	void theAmlPeakFollowsAMovedSPick()
	{
		// 1 Hz velocity, ten times larger from 12 s on. P at 5 s and S at 6 s measure up to 8 s;
		// S moved to 9 s measures up to 17 s, into the larger part.
		float[] s = new float[2000];
		for (int i = 0; i < s.length; i++)
			s[i] = (float) ((i < 1200 ? 1 : 10) * Math.sin(2 * Math.PI * i / 100));
		Channel chan = channel(2, s);
		SiteData site = new SiteData("ST");
		ChannelSet cs = new ChannelSet("");
		site.addChild(cs);
		cs.addChild(chan);
		double[] amps = new double[2];
		for (int k = 0; k < 2; k++)
		{
			for (String phase : new String[] { "P", "S" })
			{
				WaveArrival arr = new WaveArrival();
				arr.phase = phase;
				arr.setTime(new SeisCalendar(1700000000000L + (phase.equals("P") ? 5000 : 6000 + 3000 * k)));
				arr.setChannel(chan);
				site.addArrival(arr);
			}
			amps[k] = site.makeAmlArrival(0.5f).amplitude;
		}
		assertTrue(amps[1] > 5 * amps[0], amps[0] + " then " + amps[1]);
	}

	@Test
	void aSecondFilterForASiteReachesItsChannels()
	{
		SitesFilters filters = new SitesFilters();
		BandIIRFilter f = new BandIIRFilter();
		f.set(0.5f, 5f, 100);
		filters.putFilter("ST", f);
		BandIIRFilter z = filters.getSite("ST").getChannel("Z");
		f = new BandIIRFilter();
		f.set(1f, 10f, 100);
		filters.putFilter("ST", f);
		assertEquals(1f, z.getHighPassFrequency());
		assertEquals(10f, z.getLowPassFrequency());
	}
}
