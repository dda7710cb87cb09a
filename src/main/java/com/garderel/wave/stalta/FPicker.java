/*
 * Derives amplitude and timing picks for each site from the P, S and F arrivals already stored on
 * its SiteData. getStartTime and getStopTime bound a window from one second before P to the F
 * time, or to 90 seconds past S (or P) when F is missing, clipped to the data; the MAX and AML
 * measurements read that window. The pick methods estimate pre-P noise and scan forward for the
 * first quiet second, which autoPick stores as a new F arrival, so running autoPick first changes
 * the window later MAX and AML measurements use.
 */
package com.garderel.wave.stalta;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;

import java.util.Iterator;

public class FPicker {
	public FPicker() {
	}

	/**
	 * Measures the largest sample between getStartTime and getStopTime on the vertical velocity
	 * channel, falling back to the P arrival's channel; returns null without a P arrival, or with
	 * no channel or waveform.
	 */
	public static WaveArrival getMaxArrival(SiteData s) {
		WaveArrival arr = null;

		// If there is no P arrival we probably have a problem
		WaveArrival pArr = s.getArrival("P");
		if (pArr == null) {
			return null;
		}

		SeisCalendar start = getStartTime(pArr, s);
		SeisCalendar stop = getStopTime(s, pArr);
		Channel chan = s.getVerticalVelocityChannel();
		if (chan == null) {
			chan = pArr.getChannel();
		}
		if (chan != null) {
			Waveform wave = chan.getWaveform();
			float amplitude;
			float frequency;
			SeisCalendar cal;

			if (wave != null) {
				int sample = wave.getPeakSample(start, stop);
				// The zero offset over the same window is subtracted so the amplitude is measured
				// from the trace's offset, and its absolute value is stored below.
				amplitude = wave.getSample(sample) -wave.getZeroOffset(start, stop);
				frequency = wave.getCrossingFrequency(sample);
				cal = wave.getCalendarAtSample(sample);

				arr = new WaveArrival();
				arr.setPhase("MAX");
				arr.setTime(cal);
				arr.setChannel(chan);
				arr.frequency = frequency;
				arr.amplitude = Math.abs(amplitude);
			}
		}

		return arr;
	}

	/**
	 * Same window and channel choice as getMaxArrival, but the amplitude comes from the channel's
	 * displacement peak and the arrival is timed at the window start rather than at a sample.
	 */
	public static WaveArrival getAmlArrival(SiteData s) {
		WaveArrival arr = null;

		// If there is no P arrival we probably have a problem
		WaveArrival pArr = s.getArrival("P");
		if (pArr == null) {
			return null;
		}

		SeisCalendar start = getStartTime(pArr, s);
		SeisCalendar stop = getStopTime(s, pArr);
		Channel chan = s.getVerticalVelocityChannel();
		if (chan == null) {
			chan = pArr.getChannel();
		}
		if (chan != null) {
			Waveform wave = chan.getWaveform();
			if (wave != null) {
				arr = new WaveArrival();
				arr.setPhase("AML");
				arr.setTime(start);
				arr.setChannel(chan);
				arr.amplitude = (float) Math.abs(chan.getDisplacementPeak(start, stop, 2.0f));
			}
		}

		return arr;
	}

	public static WaveArrival getPMaxArrival(SiteData s) {
		WaveArrival arr = null;

		float amplitude;
		float frequency;
		SeisCalendar cal;

		// If there is no P arrival we probably have a problem
		WaveArrival pArr = s.getArrival("P");
		WaveArrival sArr = s.getArrival("S");
		WaveArrival fArr = s.getArrival("F");
		if (pArr == null) {
			return null;
		}

		SeisCalendar start = getStartTime(pArr, s);
		SeisCalendar stop;

		// This window ends at F or 20 seconds after P, shorter than the 90-second default in
		// getStopTime, and is clipped to the data end below.
		if (fArr == null) {
			stop = new SeisCalendar(pArr.getTime());
			stop.addSeconds(20);
		} else {
			stop = new SeisCalendar(fArr.getTime());
		}

		if (stop.after(s.getStopCalendar())) {
			stop = new SeisCalendar(s.getStopCalendar());
		}

		// Only the P arrival's channel is used here, and a channel without a count converter
		// yields null because its units choose the conversion below.
		Channel chan = pArr.getChannel();
		if (chan != null) {
			CountConverter cc = chan.getCountConverter();
			if (cc == null) {
				return null;
			}

			Waveform wave = chan.getWaveform();
			if (wave != null) {
				int sample = wave.getPeakSample(start, stop);
				amplitude = wave.getSample(sample) -wave.getZeroOffset(start, stop);
				frequency = wave.getCrossingFrequency(sample);
				cal = wave.getCalendarAtSample(sample);

				arr = new WaveArrival();
				arr.setPhase("IVmB_BB");
				arr.setTime(cal);
				arr.frequency = frequency;
				// Unit code 2 is tagged 'v' and 3 'a', both converted with getTrueValueM; any
				// other code keeps raw counts tagged 'c'. Unlike getMaxArrival, the amplitude
				// keeps its sign.
				switch (cc.getUnits()) {
				  case 2:
					arr.amplitude = chan.getTrueValueM(amplitude);
					arr.ampunits = 'v';
					break;
				  case 3:
					arr.amplitude = chan.getTrueValueM(amplitude);
					arr.ampunits = 'a';
					break;
				  default:
					arr.amplitude = amplitude;
					arr.ampunits = 'c';
				}
			}
		}

		return arr;
	}

	public static SeisCalendar pick(Waveform wave, SeisCalendar pTime, SeisCalendar sTime) {
		SeisCalendar stop, start;
		float peak;
		float before = 0.0f;
		int counter = 0;

		if (pTime == null) {
			return null;
		}

		// Compute the noise before the P arrival. Compute the peak over a 1 second period, then
		// increment back 1 second
		stop = new SeisCalendar(pTime);
		// Whole-second alignment: a P at 12:00:05.400 gives a first noise window 12:00:04 to
		// 12:00:05, then up to nine more stepping back one second, stopping early once a window
		// would begin at or before the waveform start.
		stop.setMillisecOfSecond(0);
		start = new SeisCalendar(stop);
		start.addSeconds( -1);
		while (counter < 10 && start.after(wave.getStartCalendar())) {
			counter++;
			peak = wave.getPeak(start, stop, Waveform.DISPLAYEDZERO);
			before += peak;
			stop.addSeconds( -1);
			start.addSeconds( -1);
		}
		// If no window fit before P, counter is zero and this yields NaN, so no peak compares
		// below it and the scan below returns null.
		before = before / (float) counter;

		// We have the noise level, start looking for where the peak is first less than this value
		// when starting at the S wave time, or the P wave time if there is no S
		if (sTime != null) {
			start = new SeisCalendar(sTime);
		} else {
			start = new SeisCalendar(pTime);
		}
		// Scanning begins one whole second after S (or P) so the arrival is not in the first
		// window; the end of the first window whose peak falls under the noise average is
		// returned, or null if the waveform ends first.
		start.setMillisecOfSecond(0);
		start.addSeconds(1);
		stop = new SeisCalendar(start);
		stop.addSeconds(1);
		while (stop.before(wave.getStopCalendar())) {
			peak = wave.getPeak(start, stop, Waveform.DISPLAYEDZERO);
			if (peak < before) {
				return stop;
			}
			stop.addSeconds(1);
			start.addSeconds(1);
		}
		return null;
	}

	/**
	 * Returns null when P, its channel or its waveform is missing; S is optional.
	 */
	public static SeisCalendar pick(SiteData s) {
		WaveArrival sArr = s.getArrival("S");
		WaveArrival pArr = s.getArrival("P");
		SeisCalendar cal;

		if (pArr == null) {
			return null;
		}

		Channel chan = pArr.getChannel();
		if (chan == null) {
			return null;
		}

		Waveform wave = chan.getWaveform();
		if (wave == null) {
			return null;
		}

		SeisCalendar ptime = null;
		SeisCalendar stime = null;
		if (pArr != null) {
			ptime = pArr.getTime();
		}
		if (sArr != null) {
			stime = sArr.getTime();
		}

		cal = pick(wave, ptime, stime);
		return cal;
	}

	/**
	 * Each site with a successful pick has its F arrival removed before the new one is added;
	 * sites where pick returns null keep their old F.
	 */
	public static void autoPick(SiteDataSet sds) {
		SeisCalendar cal;
		WaveArrival arr;
		SeisHash sites = sds.getChildren();
		Iterator iter = sites.values().iterator();
		SiteData site;

		while (iter.hasNext()) {
			site = (SiteData) iter.next();
			cal = pick(site);
			if (cal != null) {
				arr = new WaveArrival();
				arr.setPhase("F");
				arr.setTime(cal);
				site.removeArrival("F");
				site.addArrival(arr);
			}
		}
	}

	/**
	 * Adds a MAX arrival to each site where getMaxArrival succeeds, without removing earlier MAX
	 * arrivals first.
	 */
	public static void autoPickMax(SiteDataSet sds) {
		WaveArrival arr;
		SeisHash sites = sds.getChildren();
		Iterator iter = sites.values().iterator();
		SiteData site;

		while (iter.hasNext()) {
			site = (SiteData) iter.next();
			arr = getMaxArrival(site);
			if (arr != null) {
				site.addArrival(arr);
			}
		}
	}

	 /**
	  * Example: with no F and S at 10:00:30, the stop is 10:02:00 unless the site data ends
	  * sooner; an existing F is used as it is.
	  */
	 private static SeisCalendar getStopTime(SiteData s, WaveArrival pArr) {
		 SeisCalendar stop;
		 WaveArrival fArr = s.getArrival("F");
		 WaveArrival sArr = s.getArrival("S");
		 if (fArr == null) {
			 if (sArr == null) {
				 stop = new SeisCalendar(pArr.getTime());
			 } else {
				 stop = new SeisCalendar(sArr.getTime());
			 }
			 stop.addSeconds(90);


		 } else {
			 stop = new SeisCalendar(fArr.getTime());
		 }

		 // Clip the stop time to the end of the data
		 if (stop.after(s.getStopCalendar())) {
			 stop = new SeisCalendar(s.getStopCalendar());
		 }
		 return stop;
	 }

	 /**
	  * One second before P, but no earlier than the site's data start.
	  */
	 private static SeisCalendar getStartTime(WaveArrival pArr, SiteData s) {
		 SeisCalendar start = new SeisCalendar(pArr.getTime());
		 start.addSeconds( -1);

		 if (start.before(s.getStartCalendar())) {
			 start = new SeisCalendar(s.getStartCalendar());
		 }
		 return start;
	 }

}
