package com.garderel.wave;

import com.garderel.util.LogFile;
import com.garderel.util.Prof;
import com.garderel.util.RunningAverage;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.filter.BandIIRFilter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

/**
 * @brief Represents sampled ground movement over time
 *
 */
public class Waveform implements Cloneable {


	public static final int MILLION = 1000000;
	public static final float FMILLION = 1000000f;

	public static final double MILLIONTH = 1.0 / MILLION;

	public static final int NOZERO = 1;
	public static final int DISPLAYEDZERO = 2;
	public static final int ALLZERO = 3;

	public static final int PEAKZERO = 4;

	public static final int IN_MSS = 1;
	public static final int IN_G = 2;
	public static final int IN_GAL = 3;

	public static final int IN_PA = 1;
	public static final int IN_DB = 2;

	public static final int UNKNOWN = 0;


	public static final int INT8 = 1;
	public static final int INT16 = 2;
	public static final int INT32 = 3;
	public static final int FLOAT32 = 4;

	public static int _zeroSecs = 1500;

	SeisCalendar fStartCal;
	SeisCalendar fStopCal;
	int fOffsetMillisecs = 0;

	/**
	 * fNumSamples counts the valid samples. _samples may be longer, because buffers are reused,
	 * and must never be shorter.
	 */
	int fNumSamples; // individual samples
	private int _samplesPerSec; // samples per second
	private long _microsecsPerSample;
	private int _flatlineSamples;

	float[] _samples = null; // the wave array

	int _originalSampleSize = INT32;

	protected float _peak = -1;
	protected float _signedPeak = 0;
	protected int _peakIndex = -1;
	/**
	 * Float.MIN_VALUE is the "not yet computed" marker tested in getZeroOffset(). newWaveArray and
	 * insertWaveformInfo set it back to that.
	 */
	private float _zeroOffset = Float.MIN_VALUE;
	private static float spikeThreshold = 50000;

	protected boolean fUseFilter = false;
	BandIIRFilter fFilter = null;

	/**
	 * A range of -1 never matches, so the first getPeak(start, stop, type) call always scans.
	 */
	int fPrevP1 = -1;
	int fPrevP2 = -1;

	float fMaxPeak = -999999f;
	float fMinPeak = 999999f;
	int fPrev01 = -1;
	int fPrev02 = -1;
	float fPrevOffset = 0.0f;

	// to avoid null wavies on these funcs
	// due to out of memory
	public static boolean OUTOFMEMORY = false;

	/**
	 * default constructor
	 */
	public Waveform() {
		super();
		fNumSamples = 0;
		_samplesPerSec = 0;
		_originalSampleSize = 0;
		fStartCal = null;
		fStopCal = null;
		_microsecsPerSample = 0;
	}

	/**
	 * allocate and waveInt array
	 *
	 * @param numSamples
	 * @param originalSampleSize the size of each sample
	 */
	public Waveform(int numSamples, int originalSampleSize) {
		this(numSamples);
		_originalSampleSize = originalSampleSize;
	}

	/**
	 * allocate and waveInt array
	 *
	 * @param numSamples
	 */
	public Waveform(int numSamples) {
		this();
	 	// NOTE: whoever does this must check for fNumSamples == 0 after
	 	// calling or will be throwing exceptions down the path.
		try {
			newWaveArray(numSamples);
		} catch (OutOfMemoryError e) {
			System.out.println("Out of Memory trying to create "
			                   + numSamples + " samples. " + e.getMessage());
			e.printStackTrace(System.out);
			System.gc();

			// set these so user won't reference an empty wave
			_samples = null;
			fNumSamples = 0;
			// OUTOFMEMORY is static, so once set it reports for all instances. Nothing in this
			// class clears it.
			OUTOFMEMORY = true;
		}
	}

	/** Allows to reset original sample size for Waveform
	 *
	 * @param size sample size
	 */
	public void setOriginalSampleSize(int size) {
		_originalSampleSize = size;
	}

	/** Sets both samles per second and microseconds per sample
	 *
	 * @param sps sample per second
	 */
	public void setSamplesPerSecond(int sps) {
		_samplesPerSec = sps;
		// Integer division. For example, 100 sps gives 10000 µs and 3 sps gives 333333 µs. sps 0
		// throws ArithmeticException.
		_microsecsPerSample = MILLION / sps;
		// A flatline needs a quarter second of samples but never fewer than 10. For example, 100
		// sps gives 25 and 20 sps gives 10.
		_flatlineSamples = Math.max(sps / 4, 10);

	}


	/**
	 * sets microsecsPerSample and samplesPerSec
	 *
	 * @param mps microsecsPerSample
	 */
	public void setMicrosecsPerSample(long mps) {
		_microsecsPerSample = mps;
		// Rates slower than one sample per second give 0 samples per second. mps 0 throws
		// ArithmeticException.
		_samplesPerSec = (int) (MILLION / mps);
		_flatlineSamples = Math.max(_samplesPerSec / 4, 10);
	}

	/**
	 * set the offset between raw data and just appear to be at the right
	 * location
	 *
	 * @param f offset value
	 */
	public void setOffset(double f) {
		int msecs = (int)(f * 1000.0);
		// Offsets are applied as a change from the previous setting. For example, 1.5 then 2.0
		// moves the calendars 500 ms further. Values truncate to whole ms.
		int delta = msecs - fOffsetMillisecs;
		fOffsetMillisecs = msecs;
		if(fStartCal != null)
			fStartCal.addMilliseconds(delta);
		if(fStopCal  != null)
			fStopCal.addMilliseconds(delta);
	}

	/**
	 * get the start calendar (includes offset adjustment)
	 * but not a clone() so user should call over to avoid referencing
	 * the value directly
	 *
	 * @return start calendar
	 */
	public SeisCalendar getStartCalendar() {
		return fStartCal;
	}
	/**
	 * get the start calendar (does NOT include offset adjustment)
	 * but not a clone() so user should call over to avoid referencing
	 * the value directly
	 * @return start calendar
	 */
	public SeisCalendar getStartCalendarNoOffset() {
		// Requires a start calendar. Only the copy is shifted back, and moveTime shifts are not
		// undone.
		SeisCalendar cal = fStartCal.cloneCal();
		cal.addMilliseconds( -fOffsetMillisecs);
		return cal;
	}

	/**
	 * get the stop calendar (includes offset adjustment)
	 * but not clone to avoid referencing the value directly
	 * @return The SeisCalendar of the stop calendar
	 */
	public SeisCalendar getStopCalendar() {
		return fStopCal;
	}

	/**
	 * get the number of available samples
	 * @return The number of samples
	 */
	public int getNumSamples() {
		return fNumSamples;
	}

	/**
	 * gets the int number of samples per second
	 * @return The Int number of samples per second
	 */
	public int getIntSamplesPerSecond() {
		return _samplesPerSec;
	}

	/**
	 * gets the double number of samples per second
	 * @return the double number of samples per second
	 */
	public double getDoubleSamplesPerSecond() {
		// This keeps the fraction lost by the integer rate. For example, 333333 µs gives 3.000003.
		return 1000000.0 / _microsecsPerSample;
	}

	/**
	 * gets the number of microseconds per sample
	 * @return the number of microseconds per sample
	 */
	public long getMicrosecsPerSample() {
		return _microsecsPerSample;
	}

	/**
	 * get the duration of the waveform
	 * @return the number of microseconds
	 */
	public long getMicrosecs() {
		return _microsecsPerSample * fNumSamples;
	}

	/**
	 * gets the size of each sample
	 * @return the original sample size
	 */
	public int getOriginalSampleSize() {
		return _originalSampleSize;
	}

	/** Get SUDS sample size
	 *
	 * @return the SUD sample size
	 */
	public char getSudsSampleSize() {
		// UNKNOWN and any unlisted size both map to 'f'.
		switch (_originalSampleSize) {
		case UNKNOWN:
			return 'f';
		case INT8:
		case INT16:
			return 'i';
		case INT32:
			return 'l';
		case FLOAT32:
			return 'f';
		}
		System.out.println("bad sample size in Waveform:"
		                   + _originalSampleSize);
		return 'f';
	}

	/**
	 * get a reference to the underlying data float[]
	 * @return A reference to the underlying array
	 */
	public float[] getSamples() {
		return _samples;
	}

	/** Retrieves a subset of the waveform
	 * copies a new array, sets offset from SeisCalendar,
	 * and returns float[] of data
	 *
	 * @param c Starting SeisCalendar value
	 * @param datalen in number of samples of subset
	 * @return Float array of subset waveform
	 * @throws Exception on no samples
	 */
	public float [] getWaveSubset(SeisCalendar c, int datalen) throws Exception {

		// Time differences are taken in whole ms. For example, 250 ms at 10000 µs per sample gives
		// offset 25.
		int offset = (int)( ( (c.getMillisec() - fStartCal.getMillisec()
		                       ) * 1000) / _microsecsPerSample);

		// A start before the wave shortens the request by the samples that precede it.
		if (offset < 0) {
			datalen += offset;
			offset = 0;

		}

		float[] subWave = null;
		int availableLen = fNumSamples - offset;

		int len = Math.min(datalen, availableLen);
		// Returns null when nothing overlaps or the allocation fails. OUTOFMEMORY is set in the
		// latter case.
		if (len > 0) {
			try {
				subWave = Prof.newFloat(len);
			} catch (OutOfMemoryError oome) {
				subWave = null;
				OUTOFMEMORY = true;
			}

			if (subWave != null) {
				if (offset >= 0) {
					System.arraycopy(_samples, offset, subWave, 0, len);
				}
				else {
					System.arraycopy(_samples, 0, subWave, 0, len);
				}
			}
		}
		return subWave;
	}

	/**
	 * @param startCal starting SeisCalendar
	 * @param stopCal  end SeisCalendar
	 * @return a reference to the underlying float[] filled safely
	 * @throws Exception
	 */
	public float[] getWaveSubset(SeisCalendar startCal, SeisCalendar stopCal)
	throws Exception {

		SeisCalendar ourStartCal;
		if (startCal.before(fStartCal))
			ourStartCal = fStartCal;
		else
			ourStartCal = startCal;

		SeisCalendar ourStopCal;
		if (stopCal.after(fStopCal))
			ourStopCal = fStopCal;
		else
			ourStopCal = stopCal;

		// Ranges that do not overlap the wave return an empty array, not null.
		if (!ourStopCal.after(ourStartCal)) {
			return Prof.newFloat(0);
		}
		// The offset uses the caller's startCal. When that is before the wave, the offset is
		// negative and the copy below starts at sample 0.
		int offset =
		    (int)( ( (startCal.getMillisec() - fStartCal.getMillisec()
		             ) * 1000) / _microsecsPerSample);


		int dataLen =
		    (int)( ( (ourStopCal.getMillisec() - ourStartCal.getMillisec()
		             ) * 1000) / _microsecsPerSample);

		if (dataLen > _samples.length - offset)
			dataLen = _samples.length - offset;

		float[] subWave;

		try {
			subWave = Prof.newFloat(dataLen);
		} catch (OutOfMemoryError oome) {
			subWave = null;
			OUTOFMEMORY = true;
		}

		if (subWave != null) {
			if (offset >= 0) {
				// An out-of-range copy is logged, and the zero-filled array is still returned.
				try {
					System.arraycopy(_samples, offset, subWave, 0, dataLen);
				} catch (Exception e) {
					System.out.println("bad arraycopy: samples.length=" +
					                   _samples.length + "  offset=" + offset +
					                   "  subWave.len=" + subWave.length
					                   + "  dataLen=" + dataLen);
					System.out.println("ookokokokok");
				}
			} else {
				System.arraycopy(_samples, 0, subWave, 0, dataLen);
                         }
		}


		return subWave;
	}

	/**
	 * @param n sample number
	 * @return the value of the nth sample number
	 */
	public float getSample(int n) {
		return _samples[n];
	}

	/**
	 * @param n sample number
	 * @param value value to write
	 */
	public void setSample(int n, float value) {
		_samples[n] = value;
	}

	/**
	 * get the freqency around start estimated by RMS cycle time
	 *
	 * @param n the sample of the beginning turning point
	 * @return the nominal frequency
	 */
	public float getFrequency(int n) {

		int n1 = nextTurningPoint(n, false);
		int n2 = nextTurningPoint(n, true);
		int n0 = nextTurningPoint(n1 - 1, false);
		int n3 = nextTurningPoint(n2 + 1, true);

		// This averages three consecutive gaps between maxima. For example, a mean gap of 20
		// samples at 10000 µs gives 1000000 / 200000 = 5 Hz.
		int delta = (n1 - n0 + (n2 - n1) + (n3 - n2)) / 3;
		if (delta == 0)
			return 0;

		return FMILLION / (delta * getMicrosecsPerSample());
	}

	/** Returns the number of turning points at or points forward from the given sample point
	 *
	 * @param sample
	 * @param numSamples
	 * @return The number of turning points
	 */
	public int getTurningPointsForward(int sample, int numSamples) {
		if (sample < 0)
			return 0;

		if (sample > fNumSamples - numSamples)
			return 0;

		int count = 0;
		// Counts strict maxima inside the window, so the first and last window samples are never
		// counted.
		for (int i = sample + 1; i < sample + numSamples - 1; i++) {
			if (_samples[i] > _samples[i + 1] && _samples[i] > _samples[i - 1])
				count++;
		}
		return count;
	}

	/** Returns the number of turning points at or points backward from the given sample point
	 *
	 * @param sample
	 * @param numSamples
	 * @return The number of turning points
	 */
	public int getTurningPointsBackward(int sample, int numSamples) {
		return getTurningPointsForward(sample - numSamples, numSamples);
	}

	/** Returns the number of turning points at or points backward - number at forward
	 *
	 * @param sample
	 * @param numSamples
	 * @return The number of turning points
	 */
	public int getDeltaTurningPoints(int sample, int numSamples) {

		int forward = getTurningPointsForward(sample, numSamples);
		int backward = getTurningPointsBackward(sample, numSamples);

		// Stays 0 unless both windows contain at least one maximum.
		int delta = 0;

		// only do this check when we at least have two...
		if (forward != 0 && backward != 0)
			delta = forward - backward;

		return delta;
	}

	/** Returns an array with the number of turning points for the different sample calendars
	 *
	 * @param numSamples
	 * @return The float array of turning points
	 */
	public float [] getDeltaTurningPointsFloatArray(int numSamples) {
		if (fNumSamples == 0)
			return null;

		// Costs about fNumSamples × numSamples comparisons.
		float[] deltas = Prof.newFloat(fNumSamples);
		for (int i = 0; i < fNumSamples; i++)
			deltas[i] = getDeltaTurningPoints(i, numSamples);

		return deltas;
	}

	/** Returns a clone of this Waveform with the values of getDeltaTurningPointsFloatArray
	 *
	 * @param numSamples
	 * @return The Waveform
	 */
	public Waveform getDeltaTurningPointsWaveform(int numSamples) {

		Waveform w = (Waveform) clone();
		w._samples = getDeltaTurningPointsFloatArray(numSamples);
		return w;
	}

	/** estimate the frequency around input by taking average of 5 zero crossings
	 * during one call
	 *
	 * @param n start index
	 * @return The frequency as a float
	 */
	public float getCrossingFrequency(int n) {

		int n2 = nextZeroCrossing(n, false);
		int n3 = nextZeroCrossing(n, true);

		int n1 = nextZeroCrossing(n2 - 1, false);
		int n4 = nextZeroCrossing(n3 + 1, true);

		int n0 = nextZeroCrossing(n1 - 1, false);
		int n5 = nextZeroCrossing(n4 + 1, true);


		int delta = (n1 - n0 + (n2 - n1) + (n3 - n2) + (n4 - n3) + (n5 - n4)) / 5;
		if (delta == 0 || _microsecsPerSample == 0)
			return 0f;

		// The division is in floating point. For example, a delta of 30 samples at 10000 µs gives
		// 1000000 / 300000 = 3.33.
		return FMILLION / (delta * getMicrosecsPerSample());
	}

	/**
	 * @param n start index
	 * @return whether the input is a turning point
	 */
	public boolean isTurningPoint(int n) {
		// Indices at or beyond the edges count as turning points, so nextTurningPoint always stops
		// there instead of running off the array. Only strict maxima over two neighbours on each
		// side count.
		if (n <= 1 || n >= fNumSamples - 2) {
			return true;
		}
		return _samples[n - 1] < _samples[n] && _samples[n + 1] < _samples[n] &&
		_samples[n - 2] < _samples[n] && _samples[n + 2] < _samples[n];

	}

	/**
	 * @param n start index
	 * @return whether the input is a zero crossing
	 */
	public boolean isZeroCrossing(int n) {
		if (n <= 1 || n >= fNumSamples - 1) {
			return true;
		}
		float w1 = _samples[n - 1] - getZeroOffset();
		float w2 = _samples[n] - getZeroOffset();
		// Only downward crossings through the offset count, so each gap between consecutive
		// crossings is a full cycle.
		return w1 >= 0 && w2 < 0;

	}

	/**
	 * @param c SeisCalendar
	 * @return the sample number at the SeisCalendar, even if it is outside the bounds
	 * of the samples floats (if it is, returns 0)
	 */
	public int getSampleNumAtCalendar(SeisCalendar c) {

		if (c != null && fStartCal != null) {

			double deltaMicrosecs = c.getMicrosec() - fStartCal.getMicrosec();
			// Rounds to the nearest sample. At 10000 µs per sample, 14999 µs gives 1 and 15000 µs
			// gives 2. The result is not clamped and may be negative or past the end.
			return (int)Math.floor(0.5 + (deltaMicrosecs / _microsecsPerSample));
		}
		// A null calendar maps to sample 0, which looks the same as the first sample.
		return 0;
	}

	/**
	 * @param c SeisCalendar
	 * @return the sample at the calendar
	 * @throws Exception on no sample
	 */
	public float getSampleAtCalendar(SeisCalendar c) throws Exception {
		int sampleNum = getSampleNumAtCalendar(c);

		if (sampleNum >= 0 && sampleNum < fNumSamples)
			return getSample(sampleNum);

		throw new Exception("no sample");

	}

	/** returns the value at the offset induced from microsecsPerSample
	 *
	 * @param offset in microseconds
	 * @return the count at this offset
	 */
	public float getCountsAtOffset(long offset) {
		if (fNumSamples < 0) {

			return 0;
		}
		if (offset < 0) {

			return _samples[0];
		}
		// offset is in microSeconds which is 10 ^ -6
		float sampleNum = offset / (float) _microsecsPerSample;
		int snum = (int) sampleNum;

		// Offsets at or past the second-to-last sample return the last sample.
		if (snum > fNumSamples - 2) {

			return _samples[fNumSamples - 1];
		}

		float roundedSampleNum = snum;

		// linearily average between the two nearest samples
		float f1 = sampleNum - roundedSampleNum;
		float f2 = 1.0f - f1;

		float s0 = _samples[snum];
		float s1 = _samples[snum + 1];


		// Linear interpolation. For example, offset 25000 µs at 10000 µs per sample reads halfway
		// between samples 2 and 3.
		return (f2 * s0) + (f1 * s1);
	}


	/**
	 * @param n sample number
	 * @return the date at the corresponding sample
	 */
	public Date getDateAtSample(int n) {
		// Millisecond resolution: the sample time is truncated to whole ms.
		long msecs = fStartCal.getMillisec() + ( (n * _microsecsPerSample) / 1000);
		return new Date(msecs);
	}

	/**
	 * @param n sample number
	 * @return a new SeisCalendar at the corresponding sample
	 */
	public SeisCalendar getCalendarAtSample(int n) {
		long micro = getMicrosecAtSample(n);
		return new SeisCalendar(micro, 20);
	}

	/**
	 * @param cal SeisCalendar to attach
	 * @param n sample number
	 * @return the passed in cal with the date at the sample number
	 */
	public SeisCalendar getCalendarAtSample(SeisCalendar cal, int n) {

		cal.setMicrosec(getMicrosecAtSample(n));
		return cal;
	}

	public long getMicrosecAtSample(int n) {
		return fStartCal.getMicrosec() + (n * _microsecsPerSample);
	}

	/**
	 * @param raw SeisCalendar
	 * @return the SeisCalendar of the nearest sample
	 * @warning THIS USES A STATIC SEISCALENDAR AND SETS THE DATE FOR IT!
	 * CODE MUST NOT HOLD ON TO IT FOR ANY DURATION!
	 */
        private static SeisCalendar _nearCal = new SeisCalendar();

	public SeisCalendar getCalendarOfNearestSample(SeisCalendar raw) {

		int n = getSampleNumAtCalendar(raw);

		// _nearCal is shared by all instances, so each call overwrites the result of the previous
		// one on any thread.
		return getCalendarAtSample(_nearCal, n);
	}

	/**
	 * @return the >= 0 peak found by getPeak() calculated, otehrwise, 0
	 */
	public float getCalcedPeak() {
		if (_peak >= 0.0f)
			return _peak;
		return 0.0f;
	}

	/**
	 * @return the >= 0 peak found by getPeak() calculated, otehrwise, 0
	 */
	public float getSignedCalcedPeak() {
		if (_peak >= 0.0f)
			return _signedPeak;
		return 0.0f;
	}
	/**
	 * @return the peak over the entire data set (uncorrected)
	 * @warning PERFORMANCE: do not call getPeak() repeatedly, instead, call once
	 * and store, or call getCalcedPeak() after this is called once.
	 */
	public float getPeak() {
		// Only a positive _peak counts as cached. An all-zero wave rescans on every call.
		if (_peak > 0.0f)
			return _peak;

		_peak = 0.0f;
		_signedPeak = 0.0f;
		_peakIndex = -1;
		int start = 0;
		int fin = fNumSamples;
		// A wave longer than one second skips half a second at each end. For example, 1000 samples
		// at 100 sps scan indices 50 to 949.
		if (fNumSamples >  getIntSamplesPerSecond()) {
			// skip half a second at each end
			start = getIntSamplesPerSecond() / 2;
			fin = fNumSamples - (getIntSamplesPerSecond() / 2);
		}

		for (int i = start; i < fin; i++) {
			if (Math.abs(_samples[i]) >
			    _peak) {
				_signedPeak = _samples[i];
				_peak = Math.abs(_signedPeak);
				_peakIndex = i;
			}
		}
		return _peak;
	}


/**
	 * @param cal
	 * @return the peak after the calendar
	 * @warning use only if absolutely needed, don't rely on this for future/
	 */
	public float getPeakAfter(SeisCalendar cal) {
		int start = getSampleNumAtCalendar(cal);
		if(start < 0)
			start = 0;
		if(start > fNumSamples)
			start = fNumSamples;
		// This overwrites the cached whole-wave _peak, so later getPeak() or getCalcedPeak() calls
		// return this partial-range result.
		_peak = 0.0f;
		_signedPeak = 0.0f;
		_peakIndex = 0;
		int fin = fNumSamples;
		if (fNumSamples >  getIntSamplesPerSecond()) {
			start = Math.max(start,getIntSamplesPerSecond() / 2);
			fin = fNumSamples - (getIntSamplesPerSecond() / 2);
		}

		for (int i = start; i < fin; i++) {
			if (Math.abs(_samples[i]) >
			    _peak) {
				_signedPeak = _samples[i];
				_peak = Math.abs(_signedPeak);
				_peakIndex = i;
			}
		}
		return _peak;
	}
	/** get the peak between cals
	 *
	 * @param startCal starting time
	 * @param stopCal ending time
	 * @param zeroOffsetType type of offset
	 *
	 * @return the peak between the zero offsets given the zeroOffsetType
	 */
	public float getPeak(SeisCalendar startCal, SeisCalendar stopCal, int zeroOffsetType) {

		if (fNumSamples == 0) {
			return 0;
		}

		float zeroOffset = 0.0f;
		int maxIndex = 0;
		int minIndex = 0;

		switch (zeroOffsetType) {
		case NOZERO:
			zeroOffset = 0.0f;
			break;
		case DISPLAYEDZERO:
			zeroOffset = getZeroOffset(startCal, stopCal);
			break;
		case ALLZERO:
			zeroOffset = getZeroOffset();
			break;
		case PEAKZERO:
			// getPeakZeroOffset runs getPeak(NOZERO) over the same calendars, which fills fMinPeak
			// and fMaxPeak and records fPrevP1 and fPrevP2. The scan below is then skipped for the
			// same range.
			zeroOffset = getPeakZeroOffset(startCal, stopCal);
		}

		int o1 = getSampleNumAtCalendar(startCal);
		int o2 = getSampleNumAtCalendar(stopCal);
		if (o1 < 0) {
			o1 = 0;
		}
		if (o1 >= fNumSamples) {
			o1 = fNumSamples - 1;
		}

		if (o2 < 0) {
			o2 = 0;
		}
		if (o2 >= fNumSamples) {
			o2 = fNumSamples - 1;
		}

		// fMinPeak and fMaxPeak are reused while the clamped range is unchanged. Anything that
		// alters samples or the filter must set fPrevP1 to -1 or another impossible index to force
		// a rescan.
		if (fPrevP1 != o1 || fPrevP2 != o2) {
			fMinPeak = 1000000000.0f;
			fMaxPeak = -1000000000.0f;

			if (fUseFilter && fFilter != null) {
				// This branch returns the filtered wave's peak and copies its fMinPeak and
				// fMaxPeak, without setting fPrevP1 or fPrevP2 here. So every call refilters.
				Waveform filtered = fFilter.filter(this);
				float filteredPeak = filtered.getPeak(startCal, stopCal, zeroOffsetType);
				fMinPeak = filtered.fMinPeak;
				fMaxPeak = filtered.fMaxPeak;
				return filteredPeak;
			} else {
				for (int i = o1; i <= o2; i++) {
					if (_samples[i] > fMaxPeak) {
						fMaxPeak = _samples[i];
						maxIndex = i;
					}
					if (_samples[i] < fMinPeak) {
						fMinPeak = _samples[i];
						minIndex = i;
					}

				}
			}
		}

		fPrevP1 = o1;
		fPrevP2 = o2;

		// This is the larger distance of either extreme from the offset. For example, min -30, max
		// 50 and offset 5 give max(35, 45) = 45.
		return Math.max(Math.abs(fMinPeak - zeroOffset), Math.abs(fMaxPeak - zeroOffset));

	}



	/**
	 * @return the peak over the entire data set with the zeroOffset removed
	 * @see getZeroOffset()
	 * @warning PERFORMANCE: do not call getZeroCorrectedPeak() repeatedly (actually,
	 * this only calls getPeak and subtracts the zero offset from the return value)
	 * and store, or call getCalcedPeak() (but include zero offset in calculation) after
	 * this is called once.
	 */
	public float getZeroCorrectedPeak() {

		return getPeak() - getZeroOffset();
	}

	/**
	 * @param value - the offset to use on the data
	 */
	public void setZeroOffset(float value) {
		_zeroOffset = value;
	}

	/**
	 * @return the x-axis offset
	 */
	public float getZeroOffset() {
		// Float.MIN_VALUE is the smallest positive float and marks "not computed". An offset of
		// zero or below therefore never counts as cached and goes back through getZeroOffset(null,
		// null) on each call.
		if (_zeroOffset > Float.MIN_VALUE)
			return _zeroOffset;

		_zeroOffset = getZeroOffset(null, null);

		return _zeroOffset;

	}

	/** Fit to the Peak between start and end date
	 *
	 * @return The peak zero offset
	 */
	public float getPeakZeroOffset() {

		_zeroOffset = getPeakZeroOffset(getStartCalendar(), getStopCalendar());
		return _zeroOffset;
	}



	/**
	 * return the zero offset between the two cals. the cals may be null to
	 * include the whole waveform. if the two cals are the same, will return
	 * the value at the cal.
	 *
	 * @param startCal start SeisCalendar
	 * @param stopCal stop SeisCalendar
	 *
	 * @return the zeroOffset between startCal and stopCal, attempting to compensate
	 * for large amounts of zeros
	 */
	public float getZeroOffset(SeisCalendar startCal, SeisCalendar stopCal) {

		if (fNumSamples <= 0) {
			return 0;
		}

		if (fNumSamples == 1) {
			return _samples[0];
		}

		int o1;
		if (startCal == null)
			o1 = 0;
		else
			o1 = getSampleNumAtCalendar(startCal);

		int o2;
		if (stopCal == null)
			o2 = fNumSamples - 1;
		else
			o2 = getSampleNumAtCalendar(stopCal);

		// Both ends are clamped to [1, fNumSamples - 1], so sample 0 never contributes. A range
		// lying wholly outside the wave collapses to a single edge sample.
		if (o1 < 1)
			o1 = 1;
		if (o1 >= fNumSamples)
			o1 = fNumSamples - 1;

		if (o2 < 1)
			o2 = 1;
		if (o2 >= fNumSamples)
			o2 = fNumSamples - 1;

		// This cache is keyed only on the clamped indices, not on the sample values. Code that
		// changes _samples must set fPrev01 to -1, as isSpike and resetZeroOffset do, or the old
		// fPrevOffset comes back.
		if (fPrev01 == o1 && fPrev02 == o2)
			return fPrevOffset;

		double offset = 0.0f;
		int delta = o2 - o1;
		int inc = delta / 20000;
		// Forces the stride odd and at least 1, so long ranges average about 20000 samples. For
		// example, delta 100000 gives 5 → 5, delta 80000 gives 4 → 3, and delta 30000 gives 1 → 1.
		// A delta below 20000 gives 0 → -1, which is raised to 1.
		inc = inc + inc % 2 - 1;
		if (inc < 1)
			inc = 1;

		int n = 0;

		for (int i = o1; i <= o2; i += inc) {
			// Skips any sample equal to its predecessor, so a flat run adds only its first value.
			// A sample exactly equal to Float.MIN_VALUE is skipped too. If every sample is
			// skipped, the offset is 0.
			if ( (i > 1 && _samples[i - 1] == _samples[i])) {
				continue;
			} // we want the previous sample to be different
			if (_samples[i] == Float.MIN_VALUE)
				continue;
			offset += _samples[i];
			n++;
		}

		if (n == 0)
			offset = 0.0;
		else
			offset /= n;

		fPrev01 = o1;
		fPrev02 = o2;
		fPrevOffset = (float) offset;

		return (float) offset;

	}

	/**
	 * Get the Peak zero offset between start and stop dates
	 * @param startCal
	 * @param stopCal
	 * @return float The Peak Zero Offset
	 */
	public float getPeakZeroOffset(SeisCalendar startCal, SeisCalendar stopCal) {

		if (fNumSamples <= 0) {
			return 0;
		}

		if (fNumSamples == 1) {
			return _samples[0];
		}

		if (startCal == null) {
			startCal = getStartCalendar();
		}
		if (stopCal == null) {
			stopCal = getStopCalendar();
		}

		getPeak(startCal, stopCal, NOZERO);

		float min = fMinPeak;
		float max = fMaxPeak;
		// The midpoint of the extremes. For example, min -20 and max 60 give 20.
		return ( (max - min) / 2.0f) + min;
	}

	/**
	 * calculate the mean of the waveform
	 * @return The float mean
	 */
	public float getMean() {
		float mean = 0;
		try {
			int nmax = 0;
			int nmin = 0;
			double totalMax = 0;
			double totalMin = 0;

			int fin = fNumSamples;
			if (fNumSamples > 6 && getIntSamplesPerSecond() > 4) {

				for (int i = 3; i < fin - 4; i++) {
					if (_samples[i] > _samples[i - 1] &&
					    _samples[i] > _samples[i + 1] &&
					    _samples[i] > _samples[i - 2] &&
					    _samples[i] > _samples[i + 2] &&
					    _samples[i] > _samples[i - 3] &&
					    _samples[i] > _samples[i + 3]) {
						nmax++;
						totalMax += _samples[i];
						// After a clear extremum, the next check is three samples later, so one
						// peak is not counted twice.
						i += 2;
					} else if ( (_samples[i] < _samples[i - 1] &&
					             _samples[i] < _samples[i + 1] &&
					             _samples[i] < _samples[i - 2] &&
					             _samples[i] < _samples[i + 2] &&
					             _samples[i] < _samples[i - 3] &&
					             _samples[i] < _samples[i + 3])) {
						nmin++;
						totalMin += _samples[i];
						i += 2;

					}
				}
			}
			// Falls back to a one-neighbour test when the rate is low or no maxima were summed.
			// This pass adds onto whatever nmin and totalMin the first pass found.
			if ( (getIntSamplesPerSecond() <= 4 || totalMax == 0) && fNumSamples > 6) {
				for (int i = 3; i < fin - 4; i++) {
					if (_samples[i] > _samples[i - 1] &&
					    _samples[i] > _samples[i + 1]) {
						nmax++;
						totalMax += _samples[i];
					} else if (_samples[i] < _samples[i - 1] &&
					           _samples[i] < _samples[i + 1]) {
						nmin++;
						totalMin += _samples[i];
					}
				}
			}

			if (nmax == 0)
				nmax = 1;
			if (nmin == 0)
				nmin = 1;

			double maxima = totalMax / nmax;
			double minima = totalMin / nmin;

			// Half the distance between the average maximum and the average minimum, not an
			// arithmetic mean. For example, 80 and -40 give 60.
			mean = (float) ( (maxima - minima) / 2.0);

		} catch (Throwable t) {
			LogFile.add(t.getMessage());
			LogFile.add(t.getStackTrace());
		}
		return mean;

	}


		public float getMeanNew() {
			float zeroOffset = getZeroOffset();

			int nmax = 0;
			int nmin = 0;
			double totalMax = 0;
			double totalMin = 0;

			int fin = fNumSamples;
			for (int i = 0; i < fin; i++) {
				// Samples are classed by the sign of sample minus offset, while the sums use the
				// raw values. A side with no samples divides 0 by 1.
				if ( (_samples[i] - zeroOffset) > 0) {
					nmax++;
					totalMax += _samples[i];
				} else if ( (_samples[i] - zeroOffset) < 0) {
					nmin++;
					totalMin += _samples[i];
				}
			}

			if (nmax == 0)
				nmax = 1;
			if (nmin == 0)
				nmin = 1;

			double maxima = totalMax / nmax;
			double minima = totalMin / nmin;

			return (float) ( (maxima - minima) / 2.0);
		}

	/** Gets the min and max within the given number of samples from offset
	 *
	 * @param offset in samples
	 * @param numSamples
	 * @param minmax float array of minimum and maximum values
	 * @return float array of minimum and maximum values
	 */
	public float[] getMinMax(int offset, int numSamples, float[] minmax) {
		try {
			minmax[ 0] = _samples[offset];
			minmax[ 1] = _samples[offset];
			int nso = numSamples + offset;

			// The bound is the array length, not fNumSamples. offset must already be inside the
			// array, or the catch below leaves minmax unchanged.
			if (nso > _samples.length)
				nso = _samples.length;

			for (int i = offset + 1; i < nso; i++) {
				if (_samples[i] < minmax[ 0])
					minmax[ 0] = _samples[i];
				if (_samples[i] > minmax[ 1])
					minmax[ 1] = _samples[i];

			}

		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace(System.out);
			System.out.println("********");
		}
		return minmax;
	}

	private static int _minMaxNum = 2;

	/**
	 * @param n the number of min/max pairs per second
	 */
	public static void setMinMaxNum(int n) {
		_minMaxNum = n;
	}

	/**
	 * @return the minimum and maximum of each chunk as an average
	 * so needs to be used with the original 50 samples/second sample
	 */
	public Waveform getMinMaxWave() {
		return getMinMaxWave(_minMaxNum);
	}

	/** return a new waveform that is the min and max of the waveform.
	 * Used for direct display of extremely long waves where resolution
	 * is an acceptable loss
	 *
	 * @param num
	 * @return The new smaller Waveform
	 */
	public Waveform getMinMaxWave(int num) {
		try {

			int n2 = num * 2;
			// At or below two chunks per second nothing is reduced, and a full copy is returned
			// instead.
			if (_samplesPerSec <= n2 || fNumSamples == 0) {
				return (Waveform) clone();
			}

			float numSecsFloat = (float) fNumSamples / (float) _samplesPerSec;
			int numSecsInt = (int) numSecsFloat;
			// Two values per chunk over whole chunks only. For example, 10.5 s with num 2 gives
			// floor(21) * 2 = 42 samples.
			int numSamples = (int) Math.floor(numSecsFloat * (num)) * 2;
			if (numSamples < 2 && numSecsFloat > 0)
				numSamples = 2;
			float[] data = Prof.newFloat(numSamples);
			float[] minmax = new float[2];

			// For example, 50 sps with num 2 gives chunks of 25 samples and four output values per
			// second.
			int chunk = _samplesPerSec / num;

			for (int i = 0; i < numSecsFloat; i++) {
				int in2 = i * n2;
				for (int j = 0; j < num; j++) {
					int j2 = j * 2;
					if ( (in2 + j2 + 1) < numSamples) {
						getMinMax(i * _samplesPerSec + j * chunk, chunk, minmax);

						data[in2 + j2] = minmax[ 0];
						data[in2 + j2 + 1] = minmax[ 1];

					}
				}
			}
			Waveform w = new Waveform();

			w.fStartCal = fStartCal.cloneCal();
			w.fStopCal = fStartCal.cloneCal();
			w.fStopCal.addSeconds(numSecsInt);
			// Adds the partial second. For example, 42 samples, 10 whole seconds and n2 4 give
			// 1000 * 2 / 4 = 500 ms.
			w.fStopCal.addMilliseconds(1000 * (numSamples - (numSecsInt * n2)) / n2);
			w._samples = data;
			w.setMicrosecsPerSample(MILLION / n2);
			w.fNumSamples = numSamples;
			if (fNumSamples < 0) {
				System.out.println("NEGATIVE NUMSAMPLES = " + fNumSamples);
				fNumSamples = 0;
			}

			w._originalSampleSize = _originalSampleSize;
			return w;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace(System.out);
			System.out.println("------");
		}

		return null;
	}

	/**
	 * @return a waveform of the minimums and maximums of each minute of
	 * a waveform with sampling rate less than 30 seconds.
	 */
	public Waveform getMinMaxMinuteWave() {
		long msps = getMicrosecsPerSample();
		if (msps >= 30000000 || msps <= 0) {
			// This returns this instance itself, not a copy, when the rate is already 30 s or
			// slower, or is unset.
			return this;
		}

		// For example, 100 sps gives 10000 µs per sample and 6000 samples per minute. A trailing
		// partial minute is dropped.
		int samplesPerMinute = (int) (60000000 / msps);
		int numMinutes = fNumSamples / samplesPerMinute;
		float[] data = Prof.newFloat(numMinutes * 2);
		float[] minmax = new float[2];

		for (int i = 0; i < numMinutes; i++) {
			getMinMax(i * samplesPerMinute, samplesPerMinute, minmax);

			data[i * 2] = minmax[ 0];
			data[i * 2 + 1] = minmax[ 1];

		}

		Waveform w = new Waveform();
		w.fStartCal = fStartCal.cloneCal();
		w.fStopCal = fStartCal.cloneCal();
		w.fStopCal.addMinutes(numMinutes);

		w._samples = data;
		// Each minute becomes a min,max pair, so each output sample spans 30 s. The resulting
		// integer samples per second is 0.
		w.setMicrosecsPerSample(30000000);
		w.fNumSamples = numMinutes * 2;
		if (w.fNumSamples < 0) {
			System.out.println("getMinMaxMinuteWave NEGATIVE NUMSAMPLES = " +
			                   w.fNumSamples);
			fNumSamples = 0;
		}
		w._originalSampleSize = _originalSampleSize;
		return w;
	}



	/**
	 * return offset in seconds
	 * @return The offset in seconds
	 */
	public double getOffset() {
		return fOffsetMillisecs / 1000.0;

	}

	/** Inserts waveform data into a Waveform
	 *
	 * @param data float array of data
	 * @param startDate The date this data starts
	 * @param startIndex The index in the data in this array to start the new array
	 * @param stopIndex The index in the data in this array to end the new array
	 * @param microsecsPerSample The microseconds per sample
	 */
	public void insertWaveform(float[] data,
	                           SeisCalendar startDate,
	                           int startIndex,
	                           int stopIndex,
	                           long microsecsPerSample) {

		if (microsecsPerSample <= 0 ||
		    startDate == null ||
		    startIndex < 0 ||
		    stopIndex < 0 ||
		    stopIndex < startIndex)
			return;

		// stopIndex is inclusive. For example, 10 to 19 copies 10 samples, fewer if data ends
		// sooner.
		int numSamples = stopIndex - startIndex + 1;
		insertWaveformInfo(startDate, numSamples, microsecsPerSample);

		if (_samples != null && data != null) {
			// avoid crash in this case.
			fNumSamples = Math.min(data.length - startIndex, fNumSamples);
			if (fNumSamples < 0) {
				System.out.println("insertWaveform NEGATIVE NUMSAMPLES = " +
				                   fNumSamples);
				fNumSamples = 0;
			}
			System.arraycopy(data, startIndex, _samples, 0, fNumSamples);
		}
	}

	/**
	 * insert the data into the array
	 * @param data float array of input data
	 * @param startDate The start date of the new Waveform
	 * @param numSamples The float number of samples
	 * @param microsecsPerSample The microseconds per sample
	 */
	public void insertWaveform(float[] data,
	                           SeisCalendar startDate,
	                           int numSamples,
	                           long microsecsPerSample) {
		if (microsecsPerSample <= 0 || startDate == null)
			return;
		insertWaveformInfo(startDate, numSamples, microsecsPerSample);

		if (_samples != null && data != null) {
			// When data is already this buffer, only the calendars and rate are updated.
			if (_samples != data) {
				try {
					fNumSamples = Math.min(data.length, fNumSamples);
					if (fNumSamples < 0) {
						System.out.println("insertWaveform2 NEGATIVE NUMSAMPLES = " +
						                   fNumSamples);
						fNumSamples = 0;
					}
					System.arraycopy(data, 0, _samples, 0, fNumSamples);
				} catch (Throwable t) {
					System.out.println("Waveform.insertWaveformInfo: " +
					                   t.toString());
				}
			}
		}
	}
	/** Sets the Float array equal to the input data
	 *
	 * @param data float array
	 * @param startDate The start date of the new Waveform
	 * @param microsecsPerSample The microseconds per sample of the new waveform
	 */
	public void insertShareWaveform(float[] data,
	                                SeisCalendar startDate,
	                                long microsecsPerSample) {
		if (microsecsPerSample <= 0 || startDate == null)
			return;
		// No copy is made. The caller's array becomes the sample buffer, and later writes through
		// either are shared.
		_samples = data;
		insertWaveformInfo(startDate, _samples.length, microsecsPerSample);
	}


	/** insert the data into the array
	 *
	 * @param data short array of input data
	 * @param startDate The start date of the new Waveform
	 * @param microsecsPerSample The microseconds per sample
	 */
	public void insertWaveform(short[] data,
	                           SeisCalendar startDate,
	                           int microsecsPerSample) {
		if (data == null)
			return;

		int numSamples = data.length;
		insertWaveformInfo(startDate, numSamples, microsecsPerSample);

		if (_samples == null)
			return;
		for (int i = 0; i < numSamples; i++) {
			_samples[i] = data[i];
		}
	}

	/** insert the data into the array, copies samples
	 *
	 * @param data integer array of input data
	 * @param startDate start seis calendar of waveform
	 * @param microsecsPerSample microseconds per sample
	 */
	public void insertWave(int[] data, SeisCalendar startDate, int microsecsPerSample) {
		if (data == null)
			return;

		int numSamples = data.length;
		insertWaveformInfo(startDate, numSamples, microsecsPerSample);

		if (_samples == null)
			return;
		for (int i = 0; i < numSamples; i++) {
			_samples[i] = data[i];
		}
	}

	/**
	 * @param n start index
	 * @param goUp direction
	 * @return the index of the next turning point at, before, or after the input
	 */
	public int nextTurningPoint(int n, boolean goUp) {

		// This always terminates, because isTurningPoint returns true for n <= 1 and n >=
		// fNumSamples - 2.
		while (!isTurningPoint(n)) {
			if (goUp)
				n++;
			else
				n--;
		}
		return n;
	}

	/**
	 * @param n start index
	 * @param goUp direction
	 * @return the index of the next zero crossing at, before, or after the input
	 */
	public int nextZeroCrossing(int n, boolean goUp) {

		while (!isZeroCrossing(n)) {
			if (goUp)
				n++;
			else
				n--;
		}
		return n;
	}
	/** Trim the beginning and ending offset and sets the wave subsection
	 *
	 * @param start The date to insert into the waveform
	 * @param stop The date to end into the waveform
	 * @return boolean if it was or was not trimmed
	 */
	public boolean trim(SeisCalendar start, SeisCalendar stop) {

		boolean trimmed = false;
		// Trims only when the new range is narrower than the current one. The subset is copied
		// back into the existing buffer.
		if (start.getMillisec() > fStartCal.getMillisec() ||
		    stop.getMillisec() < fStopCal.getMillisec()) {

			try {
				float[] wave = getWaveSubset(start, stop);
				trim(wave, start);
				trimmed = true;
			} catch (Exception e) {
				System.out.println("Waveform.trim:" + e.getMessage());
			}
		}
		return trimmed;

	}
	private void trim(float[] wave, SeisCalendar start) throws Exception {

		SeisCalendar newStart;
		// The new start is the later of the requested start and the current start.
		if (start.after(getStartCalendar())) {
			newStart = start;
		} else {
			newStart = getStartCalendar();
		}

		insertWaveform(wave, newStart, wave.length, getMicrosecsPerSample());
	}

	/** Trims the waveform
	 *
	 * @param start The date to start at
	 * @param numSamples The samples to go to after that
	 */
	public void trim(SeisCalendar start, int numSamples) {

		try {
			float[] wave = getWaveSubset(start, numSamples);
			trim(wave, start);
		} catch (Exception e) {
			System.out.println("Waveform.trim 2:" + e.getMessage());
		}

	}

	/** Clones Waveform and sets the zero offset
	 *
	 * @return The cloned Waveform
	 */
	@Override
	public synchronized Object clone() {

		Waveform w = new Waveform(fNumSamples);
		// bad alloc - return null since calling funcs won't expect size 0

		if (w._samples == null) {
			w = null;
		} else {
			// setOffset runs while w has no calendars, so it only records fOffsetMillisecs. The
			// calendars then come from fStartCal, which already includes the offset, so it is not
			// applied twice.
			w.setOffset(getOffset());
			w.insertWaveform(_samples, fStartCal, fNumSamples,
			                 getMicrosecsPerSample());
			w.setOriginalSampleSize(getOriginalSampleSize());
			// This must come after insertWaveform, because insertWaveformInfo sets _zeroOffset
			// back to Float.MIN_VALUE.
			w._zeroOffset = _zeroOffset; // parent's zero offset
		}
		return w;
	}

	/**
	 * clones within specific bounds
	 *
	 * @param start The SeisCalendar start
	 * @param stop The SeisCalendar stop
	 * @return The cloned Waveform
	 */
	public synchronized Waveform clone(SeisCalendar start, SeisCalendar stop) {
		Waveform w = null;
		SeisCalendar strt = start;
		SeisCalendar stp = stop;

		// Returns null when the ranges do not overlap or the subset fails. Offset, sample size and
		// zero offset are not copied.
		if (start.before(fStopCal) && stop.after(fStartCal)) {

			if (fStartCal.after(start))
				strt = fStartCal;
			if (fStopCal.before(stop))
				stp = fStopCal;

			try {
				float[] samples = getWaveSubset(strt, stp);
				if (samples != null) {
					w = new Waveform();

					w.insertWaveform(samples, strt, samples.length,
					                 getMicrosecsPerSample());
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		return w;
	}


	/** Removes spikes from the waveform
	 *
	 * @param num The number of times to remove spikes
	 */
	public void removeSpikes(int num) {
		for (int i = 0; i < num; i++)
			removeSingleSampleSpikes();
	}

	/** clip the amplitude
	 *
	 * @param f max amplitude
	 */
	public void clipAmplitude(float f) {
		for (int i = 0; i < fNumSamples; i++) {
			if (_samples[i] > f) {
				_samples[i] = f;
			} else if (_samples[i] < -f) {
				_samples[i] = -f;
			}
		}

	}




	/** Removes spikes from the waveform
	 *
	 */
	public void removeSpikes() {
		LinkedList<Integer> spikes = getSpikes();
		removeSpikes(spikes);
	}

	private LinkedList<Integer> getSpikes() {
		LinkedList<Integer> spikes = new LinkedList<Integer>();
		float length = fNumSamples;
		float prev = _samples[0];
		for(int i = 1; i < length; i++) {
			float diff = Math.abs(_samples[i] - prev);
			if(diff > spikeThreshold) {
				// Records the sample before each jump larger than spikeThreshold. Requires at
				// least one sample.
				spikes.add(i -1);
			}
			prev = _samples[i];
		}
		return spikes;
	}

	/** Removes spikes,given the start index
	 *
	 * @param spikeStartIndexes The waveform index where the spike begins
	 */
	public void removeSpikes(LinkedList<Integer> spikeStartIndexes) {
		fPrevP1 = -1;
		fPrevP2 = -1;

		int maxSpikeWidth = 6;
		float threshold = 10000;

		for(Integer startIndex : spikeStartIndexes) {
			boolean found = false;
			float startVal = _samples[startIndex.intValue()];
			// Looks up to five samples ahead for the first value within 10000 of the start value.
			// Only that first candidate is tested, whether or not it proves to be a spike.
			for(int i = startIndex.intValue() + 1; i < (startIndex.intValue() + maxSpikeWidth); i++) {
				if(!found) {
					if(i < fNumSamples) {
						float endVal = _samples[i];

						float diff = Math.abs(startVal - endVal);
						if(diff < threshold) {
							int endIndex = i;
							if(isSpike(startIndex, endIndex)) {
								flattenValues(startIndex, endIndex);
							}
							found = true;
						}
					}
				}
			}
		}
	}

	private void flattenValues(int startIndex, int endIndex) {
		// Straight line between the two kept endpoints. For example, 100 at startIndex and 160
		// three samples later give 120 and 140 between.
		float m = (_samples[endIndex] - _samples[startIndex]) / (endIndex - startIndex);
		float c = _samples[startIndex];
		for(int i = startIndex + 1; i < endIndex; i++) {
			float val = (m * (i - startIndex)) + c;
			_samples[i] = val;
		}
	}

	/**
	 * Remove supspected waveform spike positions from
	 * data arrays.
	 */
	public void removeSingleSampleSpikes() {
		float len = (float) fNumSamples;
		int width = 25;
		float fw2 = 1f / (width * 2);

		if (len < 50)
			return;

		// The loop bounds keep i ± 25 inside the array. Samples are replaced in place, so later
		// windows see values already repaired.
		for (int i = width; i < len - width - 1; i++) {
			float zero = 0;
			float mean = 0;

			int iwid = i + width;
			for (int j = i - width; j < iwid; j++) {
				if (j == i)
					continue;
				zero += _samples[j];
			}
			zero *= fw2;

			for (int j = i - width; j < iwid; j++) {
				if (j == i)
					continue;
				float samp = _samples[j] - zero;
				if (samp <= 0)
					mean -= samp;
				else
					mean += samp;
			}
			mean *= fw2;

			float big = 5 * mean;
			boolean okay = false;
			float wavei = _samples[i] - zero;
			// if _wave = probably a spike
			int bigCounter = 0;
			// A candidate spike lies more than 5 mean absolute deviations from the local mean of
			// its neighbours, excluding itself.
			if (Math.abs(wavei) > big) {
				float threshold = Math.abs(2 * mean) + Math.abs(wavei);
				/*
				 * waveform spikes are sharp. Look for more than five nearby that
				 * are bigger than threshold. If found, then it is
				 * not a waveform spike...
				 */
				for (int j = i - 20; j <= i + 20; j++) {
					float wavej = _samples[j] - zero;
					float delta = Math.abs(wavei - wavej);
					if (delta > threshold) {
						if (++bigCounter > 5) {
							okay = true;
							break;
						}
					}
				}
				if (okay == false) {
					// The sample is replaced only when at most five of the samples within ±20
					// differ from it by more than threshold.
					_samples[i] = (_samples[i + 1] + _samples[i - 1]) / 2;
				}
			}
		} // for

	}

	static int numSpikes = 0;

	/**
	 * allocate the wave array of floats, length numSamples
	 *
	 * @param length
	 * @throws OutOfMemoryError
	 */
	protected final void newWaveArray(int length) throws OutOfMemoryError {
		_samples = null;
		fNumSamples = length;
		if (fNumSamples < 0) {
			System.out.println("newWaveArray NEGATIVE NUMSAMPLES = " +
			                   fNumSamples);
			fNumSamples = 0;
		}
		_samples = Prof.newFloat(length);
		_peak = -1.0f;
		_peakIndex = -1;
		_zeroOffset = Float.MIN_VALUE;
	}

	/** Return sample in between cals with largest absolute value
	 *
	 * @param start
	 * @param stop
	 * @return The peak sample
	 */
	public int  getPeakSample(SeisCalendar start, SeisCalendar stop) {
		// The offset is taken over the same calendars as the search.
		float zero = getZeroOffset(start, stop);
		int startSample = getSampleNumAtCalendar(start);
		if(startSample <= 0)
			startSample = 0;
		if(startSample >= fNumSamples)
			startSample = fNumSamples - 1;
		int stopSample = getSampleNumAtCalendar(stop);
		if(stopSample >= fNumSamples)
			stopSample = fNumSamples - 1;
		if(stopSample < 0)
			stopSample = 0;
		if(stopSample < startSample)
			stopSample = startSample;
		float peak = Math.abs(_samples[startSample] - zero);
		int peakSample = startSample;
		for(int i = startSample + 1; i < stopSample; i++) {
			float val = Math.abs(_samples[i] - zero);
			if(val > peak) {
				peak = val;
				peakSample = i;
			}
		}
		return peakSample;
	}

	/**
	 * insertWaveInfo sets initial information ONLY
	 *
	 * @param startDate starting date
	 * @param numSamples number of samples
	 * @param microsecsPerSample microseconds per sample
	 *
	 */
	public void insertWaveformInfo(SeisCalendar startDate,
	                               int numSamples,
	                               long microsecsPerSample) {
		// A rate of 0 becomes 1 µs so that setMicrosecsPerSample does not divide by zero. That
		// yields 1000000 samples per second.
		if (microsecsPerSample == 0)
			microsecsPerSample = 1;

		long startMicro = startDate.getMicrosec();
		if (fStartCal == null)
			fStartCal = new SeisCalendar(startMicro, 20);
		else
			fStartCal.setMicrosec(startMicro);

		fNumSamples = numSamples;
		if (fNumSamples < 0) {
			System.out.println("insertWaveformInfo NEGATIVE NUMSAMPLES = " +
			                   fNumSamples);
			fNumSamples = 0;
		}

		setMicrosecsPerSample(microsecsPerSample);
		// The stop time is exclusive. For example, 500 samples at 10000 µs end 5 s after the
		// start.
		long stopMicro = startMicro + (microsecsPerSample * numSamples);

		if (fStopCal == null) {
			fStopCal = new SeisCalendar(stopMicro, 20);
		} else
			fStopCal.setMicrosec(stopMicro);

		_peak = -1.0f;
		_peakIndex = -1;
		_zeroOffset = Float.MIN_VALUE;

		// An existing buffer at least numSamples long is kept, so arrays previously returned by
		// getSamples() see the new data. Samples past fNumSamples keep old values.
		if (_samples == null || _samples.length < numSamples) {
			try{
			_samples = Prof.newFloat(numSamples);
			} catch(Exception e) {
				System.out.println("Waveform.insertWaveformInfo:"+e.getMessage());
				_samples = null;
				fNumSamples = 0;
			}

		}

	}

	/**
	 * @param millisec milliseconds to move
	 */
	public void moveTime(long millisec) {
		// Both calendars must exist. fOffsetMillisecs is unchanged, so the move shows up in
		// getStartCalendarNoOffset.
		fStartCal.addMilliseconds(millisec);
		fStopCal.addMilliseconds(millisec);
	}

	/** Set filters upper and lower frequencies
	 *
	 * @param useFilter boolean use filter
	 * @param hiPass high pass frequency of filter
	 * @param loPass low pass frequency of filter
	 */
	public void setFilter(boolean useFilter, float hiPass, float loPass) {
		if (useFilter && fFilter == null)
			fFilter = new BandIIRFilter();

		if (fFilter != null) {
			if (hiPass != fFilter.getHighPassFrequency() ||
			    loPass != fFilter.getLowPassFrequency() || useFilter != fUseFilter
			    || _samplesPerSec != fFilter.getSamplesPerSec()) {
				// -99999 never matches a clamped index, so the next getPeak rescans.
				fPrevP1 = -99999;
				if (fFilter != null)
					fFilter.set(hiPass, loPass, _samplesPerSec);
			}
		}
		fUseFilter = useFilter;
	}


	/**
	 * returns a new filtered wave based on the filter.
	 * Caller is responsible for deleting new Waveform
	 *
	 * @param f filter
	 * @return new Waveform filtered
	 */
	public Waveform getFilteredWave(BandIIRFilter f) {

		return f.filter(this);
	}

	/**
	 * Applies an IIR bandpass filter to the instance's waveform.
	 *
	 * @param f filter
	 */
	public void IIRfilterWave(BandIIRFilter f) {
		// Resets the min/max range cache so getPeak rescans after filtering.
		fPrevP1 = -1;
		fPrevP2 = -1;

		f.selfFilter(this);
	}


	/** Creates a sine wave with peak at *n* Hz
	 *
	 * @param peak peak amplitude
	 * @param hz frequency
	 * @param sps samples per second
	 * @param seconds number of seconds
	 * @return a Waveform that is a sine wave with peak at n hz
	 */
	public static Waveform makeSine(float peak, float hz, int sps,
	                                int seconds) {
		// The extra sample includes the endpoint. For example, 100 sps for 2 s gives 201 samples.
		int n = sps * seconds + 1;
		float[] samples = Prof.newFloat(n);
		double f = 2.0 * Math.PI * hz / sps;
		for (int i = 0; i < n; i++) {

			float s = (float) Math.sin(f * i);
			s *= peak;
			// Samples are centred on 200. For example, peak 100 gives values from 100 to 300.
			samples[i] = s + 200;
		}

		Waveform w = new Waveform();
		SeisCalendar cal = new SeisCalendar();
		cal.setMinute(0);
		cal.setSecond(0);
		cal.setMillisecOfSecond(0);
		w.insertWaveform(samples, cal, n, MILLION / sps);

		return w;
	}

	/** Converts an array of floats to an array of bytes and returns it
	 *
	 * @param floatArray float array
	 * @return byte array
	 */
	public static byte[] floatsToBytes(float[] floatArray) {
		byte[] byteArray = new byte[floatArray.length * 4];
		// ByteBuffer defaults to big-endian, 4 bytes per float.
		ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
		FloatBuffer floatBuf = byteBuf.asFloatBuffer();
		floatBuf.put(floatArray);
		return byteArray;
	}

	/** Converts an array of bytes to an array of floats and returns it
	 *
	 * @param byteArray byte array
	 * @return float array
	 */
	public static float [] bytesToFloats(byte[] byteArray) {
		// Trailing bytes beyond a multiple of 4 are ignored.
		float[] floatArray = Prof.newFloat(byteArray.length / 4);
		ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
		FloatBuffer floatBuf = byteBuf.asFloatBuffer();
		floatBuf.get(floatArray);
		return floatArray;
	}

	/**
	 * creates a new Waveform that is this with the zero offset
	 * subtracted from each sample
	 *
	 * @return new zero corrected Waveform
	 */
	public Waveform getZeroCorrected() {
		Waveform w = (Waveform) clone();

		w.zeroCorrect();
		return w;
	}

	/** Corect the zero using the zero offset of the whole waveform
	 *
	 * @return The zero offset
	 */
	public float zeroCorrect() {
		fPrevP1 = -1;
		fPrevP2 = -1;

		float z = getZeroOffset();
		if (_samples != null && z != 0) {
			for (int i = 0; i < fNumSamples; i++) {
				_samples[i] -= z;
			}
		}
		// 0 does not count as cached, and the index cache is cleared, so a later getZeroOffset()
		// is computed from the corrected samples.
		resetZeroOffset();
		setZeroOffset(0);
		return z;
	}
	/**
	 * Corect the zero according to the given start and finish dates
	 *
	 * @param start Start Calendar
	 * @param fin Finish Calendar
	 * @return The zero offset that was removed
	 */
	public float zeroCorrect(SeisCalendar start, SeisCalendar fin) {
		fPrevP1 = -1;
		fPrevP2 = -1;

		float z = getZeroOffset(start, fin);
		if (_samples != null && z != 0) {
			for (int i = 0; i < fNumSamples; i++) {
				_samples[i] -= z;
			}
		}
		resetZeroOffset();
		setZeroOffset(0);
		return z;

	}



	/**
	 * creates a new Waveform that is this with the zero offset
	 * subtracted from each sample
	 *
	 * @return new zero corrected Waveform
	 */
	public Waveform getRunningAvgZeroCorrected() {
		SeisCalendar later = getStartCalendar().cloneCal();
		later.addMinutes(1);

		float z = getZeroOffset(getStartCalendar(), later);
		RunningAverage av = new RunningAverage(_zeroSecs,
		                                       getIntSamplesPerSecond(), false);

		// The running average is seeded with the offset of the first minute. Each sample then has
		// the current average removed, read from this wave and written into the copy.
		av.init(z);

		Waveform w = (Waveform) clone();
		if (_samples != null) {
			for (int i = 0; i < w.fNumSamples; i++) {
				z = av.addSample(_samples[i]);
				w._samples[i] -= z;
			}
		}

		w.setZeroOffset(0);
		return w;
	}

	/** Finds where the waveform is flat
	 *
	 * @return The int array of flat waveform samples
	 */
	public int[] getFlatlines() {
		LinkedList<Integer> l = new LinkedList<Integer>();

		if (fNumSamples > 0) {
			int len = Math.min(fNumSamples, fNumSamples);

			int start = 0;
			int fin = 1;

			// A run is recorded only when a different value ends it, so a flat run reaching the
			// last sample is not reported.
			while (fin < len) {

				if (_samples[fin] == _samples[start]) {

				} else {
					float sfin = _samples[fin];
					float sstart = _samples[start];
					// A run must be longer than _flatlineSamples. For example, 100 sps needs at
					// least 26 equal samples. Each hit adds an inclusive start,end pair.
					if (fin - start > _flatlineSamples) {

						l.add(start);
						l.add(fin - 1);
					}
					start = fin;

				}
				fin++;
			}
		}
		int[] s = new int[l.size()];
		for (int i = 0; i < s.length; i++)
			s[ i] = l.get(i);

		return s;
	}

	/** Flatten flat sections of the waveform
	 *
	 * @param unfiltered the original waveform
	 */
	public void flattenFlatlines(Waveform unfiltered) {
		int[] flatlines = unfiltered.getFlatlines();
		int nn = (flatlines.length / 2) * 2;
		if (nn > 0) {
			int halfasec = getIntSamplesPerSecond();
			for (int i = 0; i < nn; i += 2) {
				// halfasec holds the full samples-per-second count. For example, at 100 sps a
				// flatline 1000–1200 overwrites 900–1399 with the mean of samples 900 and 1400.
				// The indices come from unfiltered, so both waves must share sample numbering.
				int start = flatlines[ i] - halfasec;
				int fin = flatlines[ i + 1] + halfasec * 2;
				if (start < 0)
					start = 0;
				if (fin >= fNumSamples)
					fin = fNumSamples - 1;
				float halfway = (_samples[start] + _samples[fin]) / 2;
				for (int j = start; j < fin; j++) {
					_samples[j] = halfway;
				}
			}
		}
	}


	/** Determines spikes
	 *
	 * @param startIndex
	 * @param endIndex
	 * @return if the spike is in between startIndex and endIndex
	 */
	private boolean isSpike(int startIndex, int endIndex) {

		if (startIndex > endIndex ||
		    startIndex == endIndex - 1 ||
		    endIndex >= fNumSamples) {
			return false;
		}

		// Requires a jump of at least spikeThreshold into endIndex. Adjacent or out-of-range
		// indices were already rejected, since there is nothing between them to flatten.
		float diff = Math.abs(_samples[endIndex - 1] - _samples[endIndex]);
		if (diff < spikeThreshold) {
			return false;
		}

		int width = 20;
		int min = startIndex - width;
		int max = endIndex + width;

		min = (min < 0) ? 0 : min;
		max = (max > fNumSamples) ? fNumSamples : max;

		int n = max - min;

		float[] range = Prof.newFloat(n);

		int j = 0;
		float zeroOffset = getZeroOffset();

		for (int i = min; i < max; i++) {
			range[ j++] = Math.abs(_samples[i] - zeroOffset);
		}

		java.util.Arrays.sort(range);

		// Quartiles are taken by rounded position in the sorted magnitudes. For a 41-sample window
		// these are indices 10 and 31.
		int index = (int) Math.round(range.length * 0.25);
		float firstQuartile = range[index];

		index = (int) Math.round(range.length * 0.75);
		float thirdQuartile = range[index];

		float interQuartileRange = thirdQuartile - firstQuartile;

		for (int i = startIndex + 1; i < endIndex; i++) {

			SeisCalendar cal = getCalendarAtSample(i);

			float val = Math.abs(_samples[i] - zeroOffset);

			// An interior sample is an outlier when it lies more than 3 IQR above Q3 or more than
			// 2 IQR below Q1.
			if ( (val - thirdQuartile > 3 * interQuartileRange) ||
			     (firstQuartile - val > 2 * interQuartileRange)) {

				System.out.println("SPIKE REMOVED AT: " + cal.toString());
				// Both caches are invalidated because the caller flattens these samples next.
				fPrevP1 = -1;
				fPrev01 = -1;

				return true;
			}
		}
		return false;
	}

	/**
	 * append this float array to this Waveform but maintain same parameters,
	 * adding more data to end
	 *
	 * @param more float array to add
	 */
	public void append(float[] more) {

		float[] all = Prof.newFloat(fNumSamples + more.length);
		System.arraycopy(_samples, 0, all, 0, fNumSamples);
		System.arraycopy(more, 0, all, fNumSamples, more.length);
		// The calendar value is read before it is set, so passing fStartCal itself keeps the same
		// start.
		insertWaveform(all, fStartCal, all.length, _microsecsPerSample);
	}

	/** Multiply the two waveforms, sample by sample and return the new waveform
	 *
	 * @param w1 waveform 1
	 * @param w2 waveform 2
	 *
	 * @return the multiplied waveforms
	 */
	public static Waveform multiply(Waveform w1, Waveform w2) {
		return combine(w1, w2, true);
	}

	/** combines Waveforms by setting the output equal to the multiplied
	 * or added waveforms
	 *
	 * @param w1 waveform 1
	 * @param w2 waveform 2
	 * @param multiply boolean to multiply or add
	 * @return the combined Waveform
	 */
	public static Waveform combine(Waveform w1, Waveform w2,
	                               boolean multiply) {

		Waveform w = null;
		if (w1 != null &&
		    w2 != null &&
		    w1.getMicrosecsPerSample() == w2.getMicrosecsPerSample()) {

			SeisCalendar start;
			if (w1.getStartCalendar().after(w2.getStartCalendar())) {
				start = w1.getStartCalendar();
			} else {
				start = w2.getStartCalendar();
			}

			SeisCalendar fin;
			if (w1.getStopCalendar().before(w2.getStopCalendar())) {
				fin = w1.getStopCalendar();
			} else {
				fin = w2.getStopCalendar();
			}

			w = new Waveform();
			long duration = fin.getMicrosec() - start.getMicrosec();
			// Covers only the overlap, with start indices rounded per wave. Waves with different
			// rates or a null argument give null.
			int numSamples = (int) (duration / w1.getMicrosecsPerSample());

			float[] s = Prof.newFloat(numSamples);

			int start1 = w1.getSampleNumAtCalendar(start);
			int start2 = w2.getSampleNumAtCalendar(start);
			for (int i = 0; i < numSamples; i++) {
				float ss1 = w1.getSample(i + start1);
				float ss2 = w2.getSample(i + start2);
				float combined;
				if (multiply)
					combined = ss1 * ss2;
				else
					combined = ss1 + ss2;

				s[ i] = combined;
			}

			w.insertWaveform(s, start, numSamples, w1.getMicrosecsPerSample());
		}
		return w;
	}

	/** Merges two waveforms into one
	 *
	 * @param w1 waveform 1
	 * @param w2 waveform 1
	 *
	 * @return the merged Waveform
	 */
	public static Waveform merge(Waveform w1, Waveform w2) {
		Waveform w = new Waveform();
		long duration = w2.getStopCalendar().getMicrosec() -
		                w1.getStartCalendar().getMicrosec();

		long mps = w1.getMicrosecsPerSample(); // maybe w2
		int nsamps = (int) (duration / mps);
		float[] samps = new float[nsamps];

		// Assumes w2 starts at or after w1 and uses w1's rate. For example, a 5 s lag at 10000 µs
		// puts w2 at 500. Gaps stay 0, and w2 overwrites any overlap.
		int offset = (int) ( (w2.getStartCalendar().getMicrosec() -
		                      w1.getStartCalendar().getMicrosec()) / mps);

		System.arraycopy(w1._samples, 0, samps, 0, w1.fNumSamples);
		System.arraycopy(w2._samples, 0, samps, offset, w2.fNumSamples);
		w.insertWaveform(samps, w1.getStartCalendar(), nsamps, mps);

		return w;
	}

	/** Computes the duration of the waveform
	 *
	 * @return The duration of the waveform
	 */
	public long getDuration() {
		return getNumSamples() * getMicrosecsPerSample();
	}

	/** converts accelerometer waveform to down in units of meters per second^2 cm/s, etc....
	 *
	 * @return the converted waveform
	 */
	public Waveform simpleUnitsDown() {
		Waveform w = getRunningAvgZeroCorrected();
		w._samples[ 0] = 0;

		// Running sum times the sample interval. For example, 100 sps gives t = 0.01 s.
		float t = getMicrosecsPerSample() / FMILLION;
		// might be better to use this approach, so that the timings are
		// independent of rounding of samplerate
		for (int i = 1; i < w.fNumSamples; i++) {
			w._samples[ i] = (w._samples[ i] * t) +
			                 (w._samples[ i - 1]);
		}

		return w;
	}

	/** converts accelerometer waveform to up in units of meters per second^2 cm/s, etc...
	 *
	 * @return the converted waveform
	 */
	public Waveform simpleUnitsUp() {

		Waveform w = getRunningAvgZeroCorrected();
		Waveform w2 = (Waveform) w.clone();
		// Zeroing w[0] makes w2[1] = w[1] * t. w2[0] keeps its corrected value, and reading from w
		// keeps each difference based on unmodified samples.
		w._samples[ 0] = 0;

		float t = FMILLION / getMicrosecsPerSample();
		// might be better to use this approach, so that the timings are
		// independent of rounding of samplerate

		for (int i = 1; i < w.fNumSamples; i++) {
			w2._samples[ i] = (w._samples[ i] - w._samples[ i - 1]) * t;
		}

		return w2;
	}

	/**
	 * weighting constants for the integration
	 */
	private static float C1 = 0.09756944f;
	private static float C2 = -0.11215278f;
	private static float C3 = 0.11111111f;
	private static float C4 = -0.09861111f;

	/** integrate() assumes the input (float[] y) has
	 * units of acceleration.
	 * UNITS: PGA output = m / s^2, input = m / s^2
	 * velocity output = m / s, input = m / s^2
	 * displacement output = m, input = m / s^2
	 *
	 * @return the integrated Units down
	 */
	public Waveform integrateUnitsDown() {
		// The integration reads the zero-corrected copy's samples. insertShareWaveform then
		// replaces w's samples with the integrated array.
		Waveform w = getRunningAvgZeroCorrected();
		float[] integrated = integrate(w._samples, _microsecsPerSample);
		w.insertShareWaveform(integrated, fStartCal, _microsecsPerSample);

		return w;
	}

	/**
	 * UNITS: PGA output = m / s^2, input = m / s^2
	 * velocity output = m / s, input = m / s
	 * displacement output = m, input = m / s
	 *
	 * @return the integrated Units up
	 */
	public Waveform integrateUnitsUp() {
		return simpleUnitsUp();
	}


	/** integrate() assumes the input (float[] y) has
	 * units of acceleration.
	 * UNITS: PGA output = m / s^2, input = m / s^2
	 * velocity output = m / s, input = m / s^2
	 * displacement output = m, input = m / s^2
	 *
	 * @param y input array
	 * @param mps int microsecs per sample
	 * @return the unit corrected array
	 */
	public static float [] integrate(float[] y, long mps) {
		float dx = mps / FMILLION;
		float[] integral = null;
		if (y == null) {
			return integral;
		}

		int n = y.length;

		integral = new float[n];

		// Fewer than three samples cannot feed the four-point weights, so the result is all zeros.
		if (n < 3) { // too short to integrate, leave all zeros
			return integral;
		}

		float t1 = y[0] * (1 + C1);
		float t2 = y[1] * (1 + C2);
		float t3 = y[2] * C4;

		// set the first sample of integral to be the starting position
		// of the velocity or displacement
		integral[0] = 0f;
		integral[1] = dx * (t1 + t2 + t3) / 2.0f;

		// Each step uses y[i-1] through y[i+2]. The first step lacks y[i-1], and the last step
		// after the loop is a plain trapezoid. For example, 10000 µs gives dx 0.01 s.
		for (int i = 1; i < n - 2; i++) {
			t1 = y[i] * (1 + C1);
			t2 = y[i + 1] * (1 + C2);
			t3 = y[i - 1] * C3;
			float t4 = y[i + 2] * C4;

			integral[i + 1] = integral[i] + (dx * (t1 + t2 + t3 + t4) / 2.0f);
		}
		// fill in the missed t[n]
		integral[n - 1] = integral[n - 2] +
		                  (dx * (y[n - 2] + y[n - 1]) / 2.0f);

		return (integral);
	}

	/** change the sample rate, flat... maybe better to use regular resample code,more precise
	 *
	 * @param mps microseconds per sample
	 */
	public void changeMicrosecsPerSample(long mps) {
		if (mps <= 0 || mps == _microsecsPerSample)
			return;

		long duration = getStopCalendar().getMicrosec() -
		                getStartCalendar().getMicrosec();
		// Resamples across the current duration by interpolation. For example, 10 s changed to
		// 20000 µs gives 500 samples.
		int newNumSamps = (int) (duration / mps);
		if (newNumSamps <= 0)
			return;
		long offset = 0l;

		float[] newSamps = Prof.newFloat(newNumSamps);

		for (int i = 0; i < newNumSamps; i++) {
			newSamps[ i] = getCountsAtOffset(offset);
			offset += mps;
		}

		// this sets everything
		insertWaveform(newSamps, fStartCal, newNumSamps, mps);

	}

	/** get the abs of the avgvalue of the values in range
	 *
	 * @param startTime
	 * @param endTime
	 *
	 * @return the absolute average value
	 */
	public float getAbsoluteAvgValue(SeisCalendar startTime,
	                                 SeisCalendar endTime) {

		int start = Math.max(0, getSampleNumAtCalendar(startTime));
		int end = Math.min(getSampleNumAtCalendar(endTime), fNumSamples - 1);
		int num = end - start + 1;

		double total = 0.0;

		for (int i = start; i <= end; i++) {
			total += Math.abs(_samples[ i]);

		}

		// An empty range leaves total 0 and returns here, so num <= 0 is never a divisor.
		if (total == 0)
			return 0;

		return (float) total / num;
	}

	/** retrieve the minimum in between start and end
	 *
	 * @param start The startTime
	 * @param stop The stop Time
	 * @param zeroOffsetType the type of zero Offset to calculate
	 *
	 * @return The minimum Peak
	 **/
	public float getMin(SeisCalendar start, SeisCalendar stop,
	                    int zeroOffsetType) {

		// The result is read from fMinPeak, which the filtered branch of getPeak copies from the
		// filtered wave.
		getPeak(start, stop, zeroOffsetType);
		return fMinPeak;
	}

	/** retrieve the minimum
	 *
	 * @return The minimum Peak
	 **/
	public float getMin() {

		getPeak(fStartCal, fStopCal, NOZERO);
		return fMinPeak;
	}

	/** retrieve the maximum
	 *
	 * @return The max Peak
	 **/
	public float getMax() {

		getPeak(fStartCal, fStopCal, NOZERO);
		return fMaxPeak;
	}
        /**
         * Get the average of the first (up to 200) samples
         *
         * @return Average Noise
         */
        public float getAvgNoise() {
          float avg = 0.0f;
          int num  = Math.min(200, _samples.length);
          for(int i = 0; i < num; i++) {
            avg += _samples[i];
          }
          // Float division: an empty array gives 0/0, which is NaN.
          avg = avg / num;
          return avg;
        }

	/**
	 * return a string describing the waveform
	 *
	 * @return Description string
	 */
	@Override
	public String toString() {
		String s = "Start=" + getStartCalendar() + " Stop=" +
		           getStopCalendar() +
		           " msecs=" + ( ( (getMicrosecs()) / 1000)) +
		           " samples=" + getNumSamples() +
		           " sps=" + getIntSamplesPerSecond();

		return s;
	}

	/**
	 * 10 samples at 50 sps with num 5: n2 10, chunk 10, 0.2 s gives floor(1) * 2 = 2 values.
	 */
	public static void main(String args[]) {
		Waveform w = new Waveform();
		float[] data = new float[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		w.fNumSamples = data.length;
		w._samples = data;
		w._samplesPerSec = 50;
		w.fStopCal = new SeisCalendar();
		SeisCalendar now = new SeisCalendar();
		now.addSeconds(-data.length * 1.0 / w._samplesPerSec);
		w.fStartCal = now;
		System.out.println(data.length);
		System.out.println(w.fStartCal);
		System.out.println(w.fStopCal);

		Waveform minMaxWave = w.getMinMaxWave(5);

		for (float s : minMaxWave._samples) {
			System.out.println(s);
		}
		System.out.println(minMaxWave.fStartCal);
		System.out.println(minMaxWave.fStopCal);
		System.out.println(minMaxWave._samples.length);
		System.out.println(minMaxWave._samplesPerSec);

	}

	void flipPolarity() {
		// Negates the whole array, including any samples past fNumSamples.
		for (int i = 0; i < _samples.length; i++)
			_samples[ i] = -_samples[ i];
	}

	void resetZeroOffset() {
		// reset previous peak values
		fPrevP1 = -1;
		// One index is enough for each cache, because getPeak compares with OR and getZeroOffset
		// with AND.
		fPrev01 = -1;
		_zeroOffset = Float.MIN_VALUE;

	}


	/** Decimates a Waveform to a sample rate
	 *
	 * @param sps samples per second
	 */
	public void simpleDecimate(int sps) {
		double wsps = getDoubleSamplesPerSecond();
		double dsps = sps;
		int wnsamps = getNumSamples();
		if (wsps < dsps || sps == 0 || wnsamps <= 0) {
			return;
		}
		// Keeps the sample at or before each scaled position. For example, 100 to 25 sps gives
		// ratio 4, so new sample i is old sample 4i. Only reductions are done.
		double ratio = wsps / sps;
		int nsamps = (int) (wnsamps / ratio);

		for (int i = 0; i < nsamps; i++) {
			int p = (int) (i * ratio);
			if (p >= wnsamps) {
				p = wnsamps - 1;
			}
			_samples[ i] = _samples[ p];
			this.setSamplesPerSecond(sps);
		}

		fNumSamples = nsamps;
	}




}
