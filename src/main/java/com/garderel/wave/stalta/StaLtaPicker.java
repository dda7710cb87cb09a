/*
 * Turns a seismic waveform into a short-term over long-term average ratio and picks onsets where
 * that ratio crosses a threshold. Samples flow through addSample, which optionally band-filters,
 * removes a slow running mean, updates both averages and returns whether the ratio is at or above
 * the threshold. addWaveform drives addSample over a copy of a waveform, writes the ratio back
 * into that copy, queues rising-edge trigger times and then refines each by walking back down the
 * ratio curve in getAccurateTrigger. The static helpers apply this to every site of a data set,
 * either adding new arrivals or moving an existing P arrival.
 */
package com.garderel.wave.stalta;

import com.garderel.util.RunningAverage;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;
import com.garderel.wave.filter.HighIIRFilter;
import com.garderel.wave.filter.LowIIRFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class StaLtaPicker {
	private int _mode = 0;
	
	boolean fActive = true;
	/**
	 * Trigger times in insertion order; callers drain it with popFirstTrigger or read it directly
	 * through getTriggers.
	 */
	LinkedList<SeisCalendar> 	fTriggers = new LinkedList<SeisCalendar>();
	float 		fStaSecs = 0.0f;
	float 		fLtaSecs = 0.0f;
	private double 		fSamplesPerSec = 0.0;
	private RunningAverage  fSTA;
	private RunningAverage  fLTA;
	private RunningAverage  fZero;
	/**
	 * Highest ratio seen since the last reset.
	 */
	private float fSTALTAPeak 		= 0.0f;
	private float _STALTA 			= 0.0f;
	/**
	 * The last two ratios are kept so getSTALTA can return first or second differences in modes 1
	 * and 2.
	 */
	private float _previousSTALTA 	= 0.0f;
	private float _previous2STALTA 	= 0.0f;
	private float fThreshold 		= 10.0f;
	private boolean fZeroAvg 	= true;
	private HighIIRFilter fHighFilter = null;
	private LowIIRFilter  fLowFilter  = null;
	/**
	 * Raw, unfiltered previous input, used only to detect repeated (flat-line) values in
	 * addSample.
	 */
	private float fPreviousSample	= 0.0f;
	private float fDamping = 0.0f;
	/**
	 * Stop time of the previous waveform fed to addWaveform; used to tell a continuous follow-on
	 * block from a gap.
	 */
	private SeisCalendar fEndOfLastWave = null;
	
	public StaLtaPicker(double samplesPerSec, float staSecs, float ltaSecs, float threshold) {
		this(samplesPerSec, staSecs, ltaSecs, threshold, true);
	}
	
	
	public StaLtaPicker(double samplesPerSec, float staSecs, float ltaSecs, float threshold, boolean zeroCorrect) {
		init(samplesPerSec, staSecs, ltaSecs, threshold, zeroCorrect);
	}
	
	public void setMode(int mode) {
		this._mode = mode;
	}
	
	public int getMode() {
		return this._mode;
	}
	
	public void setLTASecs(float s) {
		fLTA.setNumSamples((int)(s * fSamplesPerSec));
	}
	
	public void setSTASecs(float s) {
		fSTA.setNumSamples((int)(s * fSamplesPerSec));
	}
	
	/**
	 * The value is added to the long-term average in addSample, so the 0.2 floor keeps the ratio's
	 * denominator from getting small on quiet data.
	 */
	public void setDamping(float d) {
		fDamping = d;
		if (fDamping < 0.2f) fDamping = 0.2f;
	}
	
	public void setThreshold(float thresh) {
		fThreshold = thresh;
	}
	
	public void setSamplesPerSec(double sps) {
		// Window lengths are scaled by the rate ratio before fSamplesPerSec is updated, so the
		// same durations in seconds are kept; for example going from 100 to 50 samples per second
		// turns a 2000-sample LTA into 1000 samples.
		if (sps != fSamplesPerSec) {
			fLTA.setNumSamples((int)(fLTA.getNumSamples()  * sps/fSamplesPerSec));
			fSTA.setNumSamples((int)(fSTA.getNumSamples()  * sps/fSamplesPerSec));
			fZero.setNumSamples((int)(fZero.getNumSamples()  * sps/fSamplesPerSec));
			fSamplesPerSec = sps;
			if (fHighFilter != null) {
				float hi = fHighFilter.getFrequency();
				fHighFilter.setFrequency(hi, sps);
			}
			if (fLowFilter != null) {
				float lo = fLowFilter.getFrequency();
				fLowFilter.setFrequency(lo, sps);
			}
		}
	}
	
	public void setHighFilter(HighIIRFilter filter) {
		if (filter != null  && filter.getFrequency() > 0.0f) {
			fHighFilter = filter;
		}
		else
			fHighFilter = null;
	}
	
	public float getHighFrequency() {
		if (fHighFilter == null) 
			return 0.0f;
		return fHighFilter.getFrequency();
	}
	
	public float getLowFrequency() {
		if (fLowFilter == null) 
			return 0.0f;
		return fLowFilter.getFrequency();
	}
	
	public void setLowFilter(LowIIRFilter filter) {
		// Only a cutoff strictly between zero and the Nyquist rate is accepted, e.g. below 50 Hz
		// at 100 samples per second, so the sample rate must be set before this is called.
		float maxHz = (float) fSamplesPerSec / 2.0f;
		if (filter != null && filter.getFrequency() > 0.0f && filter.getFrequency() < maxHz)
			fLowFilter = filter;
		else
			fLowFilter = null;
	}
	
	public void setActive(boolean b) {
		fActive = b;
	}
	
	public float getLTASecs() {
		return (float)(fLTA.getNumSamples() / fSamplesPerSec);
	}
	
	public float getSTASecs() {
		return (float)(fSTA.getNumSamples() / fSamplesPerSec);
	}
	
	public float getSTA() {
		return fSTA.getAverage();
	}
	
	public float getLTA() {
		return fLTA.getAverage();
	}
	
	public float getSTALTA() {
		// Mode 0 returns the raw ratio, mode 1 the change over two samples and mode 2 the second
		// difference; modes 1 and 2 return 0 until three nonzero ratios exist, and any other mode
		// returns 0.
		switch (_mode) {
		case 0:
			return _STALTA;
		case 1:
			if (_STALTA == 0 || _previousSTALTA == 0 || _previous2STALTA == 0)
				return 0;
			return _STALTA - _previous2STALTA;
		case 2:
			if (_STALTA == 0 || _previousSTALTA == 0 || _previous2STALTA == 0)
				return 0;
			return _STALTA - _previousSTALTA - (_previousSTALTA - _previous2STALTA);
		}
		return 0;
	}
	
	public float getThreshold() {
		return fThreshold;
	}
	
	private String channelName = "";
	
	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}


	/**
	 * Walks back from index ii while the ratio rises by more than delta over n samples, then steps
	 * forward n and repeats with n halved and delta divided by 2.2; at 100 samples per second n
	 * runs 100, 50, 25, 12, 6, 3, giving six passes. The result never exceeds ii, and ii is
	 * returned unchanged when n starts at 2 or less.
	 */
	public int getAccurateTrigger(float data[], int ii) {
		int i = ii;
		int n = Math.min((int)fSamplesPerSec, i);
		float delta = 0.12f;
		
		if (n > 0) {
			int count = 0;
			
			while (n > 2) {
				int startI = i;
				System.out.println("===== count=" + count);
				float di = data[i];
				float din = data[i-n];
				float dd = di - din;
				
				 // Requiring i > n keeps i - n at zero or above after the decrement.
				 while (n > 0  && i > n && dd > delta) {
					System.out.println("    i=" + i + "  n=" + n + "  dd=" + dd + "  delta=" + delta + " data[" + i + "]=" + di + "  data[" + (i-n) + "]=" + din);
					 i--;
					 di = data[i];
					 din = data[i-n];
					 dd = di - din;
				 }
				 // Stepping forward n undoes the overshoot of the last window; capping at startI
				 // keeps each pass from moving the pick later.
				 i+= n;
				 if (i >= startI) i = startI;
				 // shorten up on N and reduce delta threshold
				 n /= 2;
				 delta /= 2.2f;
				 count++;
			}
		}
		System.out.println("==== FIN   ii=" + ii + "  i=" + i);
		return i;
	}
	
	public static void improveTriggers(SiteDataSet sds) {
		if (sds == null) return;
		SeisHash sites = sds.getChildren();
		if (sites == null) return;
		Iterator iter = sites.values().iterator();
		while (iter.hasNext()) {
			SiteData sd = (SiteData)iter.next();
			improveTrigger(sd);
		}
	}
	
	/**
	 * Uses a vertical channel when one exists (the first with units 2 if there are several), else
	 * the first channel of any kind, and returns early when no channel, waveform or P arrival is
	 * found.
	 */
	public static void improveTrigger(SiteData sd) {
		if (sd == null) return;
		WaveArrival arr = sd.getArrival("P");
		if (arr == null) return;
		Channel chan = null;
		ArrayList<Channel> verts = sd.getVerticalChannelsNoSort();
		if (verts != null) {
			switch (verts.size()) {
			case 0:
				ArrayList<Channel> chans = sd.getChannelsNoSort();
				if (chans.isEmpty()) return;
				chan = chans.get(0);
				break;
			case 1:
				chan = verts.get(0);
				break;
			default:
				// prefer the first vertical channel with units 2, else the first one
				for (Channel aChan : verts) {
					if (chan == null) chan = aChan;
					if (aChan.getUnits() == 2) {
						chan = aChan;
						break;
					}
				}
				break;
			}
		}
		Waveform wave = null;
		if (chan != null) {
			wave = chan.getWaveform();
		}
		if (wave == null) return;
		// Fixed 1 s STA, 20 s LTA, threshold 3 and a 1 to 10 Hz band.
		StaLtaPicker picker = new StaLtaPicker(wave.getDoubleSamplesPerSecond(), 1.0f, 20.0f, 3.0f);
		LowIIRFilter lowFilter = new LowIIRFilter();
		HighIIRFilter highFilter = new HighIIRFilter();
		lowFilter.setFrequency(10.0f, wave.getDoubleSamplesPerSecond());
		highFilter.setFrequency(1.0f, wave.getDoubleSamplesPerSecond());
		picker.setHighFilter(highFilter);
		picker.setLowFilter(lowFilter);
		
		Waveform stalta = picker.addWaveform(wave);
		if (stalta != null) {
			// The arrival time is mapped into the ratio waveform and refined there, so the new
			// time follows the steepest rise before the old pick.
			int arrivalSample = stalta.getSampleNumAtCalendar(arr.getTime());
			int betterSample = picker.getAccurateTrigger(stalta.getSamples(), arrivalSample);
			SeisCalendar cal = stalta.getCalendarAtSample(betterSample); 
			arr.setTime(cal);
		}
	}
	
	public boolean isActive() {
		return fActive;
	}
	
	
	
	public final void init( double samplesPerSec, float staSecs, float ltaSecs, float threshold, boolean zeroCorrect) {
		fSamplesPerSec = samplesPerSec;
		fStaSecs = staSecs;
		fLtaSecs = ltaSecs;
		fSTA = new RunningAverage( staSecs, fSamplesPerSec, true);
		fLTA = new RunningAverage( ltaSecs, fSamplesPerSec, true);
		// Starting the LTA at 1 keeps the first ratios finite before the long window has filled.
		fLTA.setAverage(1.0f);
		fThreshold = threshold;
		fZeroAvg = zeroCorrect;
		fZero = new RunningAverage(ZEROSECS, fSamplesPerSec, false);
		clearTriggers();
	}
	
	public boolean addSample( float ss) {
		float 	s = ss;
		
		// Filters and averages are updated only for a changed raw value, so a repeated value
		// leaves the ratio as it was.
		if (s != fPreviousSample) {
			flatline = 0;
			fPreviousSample = s;
			if (fHighFilter != null) {
				s = fHighFilter.filter(s);
			}
			if (fLowFilter != null) {
				s = fLowFilter.filter(s);
			}
		
			float	sz = s;
			if (fZeroAvg) {
				sz = s - fZero.addSample(s);
			}
			float	SAve = fSTA.addSample(sz);
			float	LAve = fLTA.addSample(sz) + fDamping;
			// The 0.1 floor bounds the ratio even if damping were set to 0 directly.
			if (LAve < 0.1f) LAve = 0.1f;
			_previous2STALTA = _previousSTALTA;
			_previousSTALTA = _STALTA;
			_STALTA  	= (SAve / LAve);
			if (_STALTA > fSTALTAPeak) {
				fSTALTAPeak = _STALTA;
			}
		}
		else {
			flatline++;
		}
		// after a flat line, hold the ratio at 1 for 3 seconds
		if (flatline > 10) {
			countdown = fSamplesPerSec * 3.0;
		}
		
		if (countdown > 0.0) {
			countdown -= 1;
			_STALTA = 1;
		}
		return _STALTA >= fThreshold;
	}
	
	public void reset() {
		_STALTA = 0.0f;
		fSTA.reset();
		fLTA.reset();
		fZero.reset();
		fSTALTAPeak = 0;
	}
	
	
	public Waveform addWaveformDontPick(Waveform w, int diffLevel) {
		return addWaveform(w, false, diffLevel);
	}
	
	public Waveform addWaveformDontPick(Waveform w) {
		return addWaveform(w, false, 0);
	}
	
	public Waveform addWaveform(Waveform w) {
		return addWaveform(w, true, 0);
	}
	
	public Waveform addWaveform(Waveform w, boolean pickTriggers) {
		return addWaveform(w, pickTriggers, 0);
	}
	
	public Waveform addWaveform(Waveform w, boolean pickTriggers, int diffLevel) {
		// The input is cloned, so the caller's waveform is left as it was; the copy's samples are
		// overwritten with ratio values.
		Waveform out = (Waveform)w.clone();
		if (out != null) {
			out.removeSpikes(1);
			setSamplesPerSec(out.getDoubleSamplesPerSecond());
			float data[] = out.getSamples();
			int silentCount = 0;
			long lastMsec = 0;
			if (fEndOfLastWave != null) lastMsec = fEndOfLastWave.getMillisec();
			long thisMsec = out.getStartCalendar().getMillisec();
			long deltaMsec = Math.abs(thisMsec - lastMsec);
			
			// On the first call or after a gap of more than 100 ms the averages restart and
			// picking is suppressed for one LTA length, e.g. 2000 samples for a 20 s LTA at 100
			// samples per second.
			if (fEndOfLastWave == null || deltaMsec > 100L) {
				// no picks until the averages have settled
				silentCount = (int) (getLTASecs() * out.getDoubleSamplesPerSecond());
				fSTA.reset();
				fLTA.reset();
				fZero.reset();
			}
			
			// Starting as true means a ratio already above threshold at the first sample is not
			// taken as a rising edge.
			boolean prevTrigger = true;
			ArrayList<Integer> trigIndexes = new ArrayList<Integer>();

			for (int i = 0; i < data.length; i++) {
				boolean trigger = addSample(data[i]);
				float stalta = getSTALTA();
				
				switch (diffLevel) {
				case 0:
					data[i] = stalta;
					break;
				case 1:
					data[i] = stalta;
					// The sample three back already holds a ratio, so it is replaced by the scaled
					// three-sample change while later indexes still hold plain ratios.
					if (i >= 3) data[i-3] = (data[i] - data[i-3])  * 10.0f;
					break;
				case 2:
					data[i] = stalta;
					if (i >= 2) data[i-2] = (data[i] - data[i-2]) * 100.0f;
					if (i >= 3) data[i-3] = data[i-2] - data[i-3]; 
					break;
				}
				if (i == 1) data[0] = data[1];
			
				// debug output for a fixed time window
				SeisCalendar cc = w.getCalendarAtSample(i);
				if (cc.getMinute()==46 && cc.getSecond()==40 && cc.getMillisecOfSecond() >500 && cc.getMillisecOfSecond() < 700) {
					if (i % 10 == 0)
						System.out.print("\n" + w.getCalendarAtSample(i).getTimeText(true,3) + " ");
					System.out.printf("[%.3f %.3f] ", w.getSample(i), data[i]);
				}
				
				// Only a rising edge counts, so one trigger is queued per excursion above
				// threshold however long it lasts.
				if (trigger && !prevTrigger) {
					if (silentCount <= 0  && pickTriggers) {
						trigIndexes.add(i);
						SeisCalendar inaccurateCal = out.getCalendarAtSample(i);
						// The comment marks the rough pick; autoPick turns calendars carrying a
						// comment into P1 arrivals and the others into P2.
						inaccurateCal._comment = "inaccurate";
						if (i > 0)
							insertTrigger(inaccurateCal);
					}
				}
				prevTrigger = trigger;
				if (silentCount > 0) silentCount--;
			}
			
			// go back up wave for most accurate onset
			for (Integer integer : trigIndexes) {
				int i = integer.intValue();
				int accurate = getAccurateTrigger(data, i);
				SeisCalendar accurateCal = out.getCalendarAtSample(accurate);
				if (i > 0)
					insertTrigger(accurateCal);
			}
			
			// Taken before the leading trim, which changes only the start time.
			fEndOfLastWave = out.getStopCalendar();
			
			// strip off leading samples that are not positive, within the first 3 seconds
			int startIndex = 0;
			// If no positive sample appears in the first three seconds, startIndex stays 0 and
			// nothing is removed.
			int s3 = (int)Math.min(out.getNumSamples(), fSamplesPerSec * 3);
			for (int i = 0; i < s3; i++) {
				if (out.getSample(i) > 0.0f) {
					startIndex = i;
					break;
				}
			}
			SeisCalendar trimStart = out.getCalendarAtSample(startIndex);
			out.trim(trimStart, out.getStopCalendar());
			return out;
		}
		return out;
	}
	
	private static final int ZEROSECS = 180;
	
	private int flatline = 0;
	private double countdown = 0.0;
	
	/**
	 * Scores each sample where the ratio is still below 1.1 and is above 1.4 one delta later: with
	 * current 1.0, later 2.0 and six deltas earlier 1.0, after is 1 and before is 0, giving (2/1 -
	 * 1) squared, which is 1. Edges and every other sample are 0.
	 */
	public Waveform getDeltaWaveForm(Waveform staltaWave, float secs) {
		Waveform out = null;
		
		if (staltaWave != null) {
			out = (Waveform)staltaWave.clone();
			
			long microsecs = (long)(secs * Waveform.FMILLION);
			int deltasamps = (int)(microsecs / out.getMicrosecsPerSample());
			
			int n = out.getNumSamples();
			
			for (int i = 0; i < n; i++) {
				if (i > deltasamps * 6 && i < n - deltasamps) {
					float delta = 0.0f;
					float s = staltaWave.getSample(i);
					if (s < 1.1) {
						float safter = staltaWave.getSample(i + deltasamps);
						if (safter > 1.4) {
							float sbefore = staltaWave.getSample(i - deltasamps * 6);
							float after  = safter - s;
							float before = s - sbefore;
							if (before < 0) before = 0;
							if (after < 0) after = 0;
							delta = (after + 1) / (before+1) - 1;
							delta *= delta; // make large deltas even larger
						}
					}
					out.setSample(i, delta);
				}
				else
					out.setSample(i, 0.0f);
			}
		}	
		
		return out;
	}
	
	
// start of trigger stuff	
	public void clearTriggers() {
		fTriggers.clear();
	}
	
	/**
	 * Triggers are appended at the end, so popFirstTrigger returns them first-in first-out.
	 */
	public void insertTrigger(SeisCalendar cal) {
		// appended in order, so triggers come out first-in first-out
		if (!fTriggers.isEmpty()) {
			SeisCalendar lastCal = fTriggers.getLast();
			fTriggers.addLast(cal);
		}
		else {
			fTriggers.addLast(cal);
		}
	}
	
	/**
	 * Returns null when the queue is empty.
	 */
	public SeisCalendar popFirstTrigger() {
		SeisCalendar cal = null;
		if (!fTriggers.isEmpty()) {
			cal = fTriggers.getFirst();
			fTriggers.removeFirst();
		}
		return cal;
	}
	
	public boolean hasTriggers() {
		return !fTriggers.isEmpty();
	}

	/**
	 * Returns the live list, so changes made by the caller affect this picker.
	 */
	public LinkedList<SeisCalendar> getTriggers() {
		return fTriggers;
	}

	
	
	
	/**
	 * Each site gets a fresh picker fed the merged waveform of its preferred up channel (tries 2,
	 * then 3, then 0, then the first channel), and every queued trigger becomes a new arrival on
	 * that site. The two filter objects are shared across sites and reset to each site's sample
	 * rate.
	 */
	public static void autoPick(SiteDataSet sds, float sta, float lta, float threshold, float damping, float highFreq, float lowFreq) {
		if (sds == null) return;

		SeisHash sites = sds.getChildren();
		if (sites == null) return;
		HighIIRFilter highFilter = new HighIIRFilter();
		LowIIRFilter lowFilter = new LowIIRFilter();
		
		for (SeisItem items : sites.values()) {
			SiteData site = (SiteData)items;
			// Only the first child of a site is read as its channel set.
			if (site.getChildren().isEmpty()) continue;
			ChannelSet cs = (ChannelSet) site.getFirstChild();
			Channel chan = cs.getUpChannel(2);  // try up chan first
			if (chan == null)
				chan = cs.getUpChannel(3);
			if (chan == null)
				chan = cs.getUpChannel(0);
			if (chan == null) {	
				chan = cs.getFirstChannel();
			}
			if (chan == null) continue;
			Waveform wave = chan.getWaveforms().merge();
			if (wave == null) continue;
			StaLtaPicker picker = new StaLtaPicker(wave.getDoubleSamplesPerSecond(), sta, lta, threshold);
			picker.setDamping(damping);
			highFilter.setFrequency(highFreq, wave.getDoubleSamplesPerSecond());
			picker.setHighFilter(highFilter);
			lowFilter.setFrequency(lowFreq, wave.getDoubleSamplesPerSecond());
			picker.setLowFilter(lowFilter);
			System.out.println();
			System.out.println("------- Chan: " + chan);
			picker.addWaveform(wave);
			for (SeisCalendar cal : picker.getTriggers()) {
				WaveArrival arr = new WaveArrival();
				arr.setChannel(chan);
				arr.setTime(cal);
				if (cal._comment == null)
					arr.setPhase("P2");
				else
					arr.setPhase("P1");
				site.addArrival(arr);
				
			}
		}
	}
}
