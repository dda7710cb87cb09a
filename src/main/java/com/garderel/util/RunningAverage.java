package com.garderel.util;

/**
 * This class is used to smooth data that is added to it
 * one sample at a time.
 */
public class RunningAverage
{
	private double fAve = 0.0;
	private int fNumSamples = 0;
	private double fMajor,fMinor;
	private boolean fAbs = false;
	private int fSampleCount = 0;
	private double fTotal = 0;
	private double _hz = 100;
	private int _inthz = (int)_hz;

	/**
	 *
	 * @param numSecs the number of seconds to average
	 * @param hz the sampling frequencey.
	 * @param abs true->average absolute values and wait one second
	 * of samples before giving a result. During that initial period
	 * the returned value will be zero. Then the last
	 * absolute value is saved out and subsequent
	 * numbers added to the running exponential smoothing
	 */
	public RunningAverage(float numSecs, double hz, boolean abs)
	{
		// Example: 2 s at 100 Hz gives 200 samples.
		int numSamples = (int)(numSecs * hz);
		_hz = hz;
		_inthz = (int)hz;
		setNumSamples(numSamples);
		fAbs = abs;
	}
	public void init(float initialValue)
	{
		fAve = initialValue;
		// Marks the warm-up as finished, so the next sample goes straight to exponential
		// smoothing.
		fTotal = (double)initialValue * fNumSamples;
		fSampleCount = fNumSamples;
	}
	public int getNumSamples()
	{
		return fNumSamples;
	}
	public final void setNumSamples(int num)
	{
		fNumSamples = num;
		// fMajor + fMinor = 1. For 200 samples they are 0.995 and 0.005.
		fMajor = (double)(num - 1) / num;
		fMinor = 1.0/num;
	}
	/**
	 * @return the current average.
	 * If there has been less than
	 * fNumSamples added this number will be wrong.
	 */
	public float addSample(float sf)
	{
		double s = sf; // sample f
		if (fAbs && s < 0) {
			s = -s;
		}
		// A plain mean until fNumSamples samples have arrived, exponential smoothing afterwards.
		if (fSampleCount < fNumSamples) {
			++fSampleCount;
			// Example at 100 Hz in abs mode: samples 1 to 99 return 0, and sample 100 seeds the
			// total with its own value alone.
			if (fAbs && fSampleCount <= _inthz) {
				if (fSampleCount == _inthz || fSampleCount == fNumSamples) {
					fTotal = s * fSampleCount;
					fAve = s;
				}
				else {
					fTotal = 0.0;
					fAve = 0.0;
				}
			}
			else {
				fTotal += s;
				fAve = fTotal / fSampleCount;
			}
		}
		else {
			fAve *= fMajor;
			fAve += s * fMinor;
		}
		return (float)fAve;
	}
	public float getAverage()
	{
		return (float)fAve;
	}
	public void setAverage(float ave)
	{
		fAve = ave;
	}
	public void reset() 
	{
		fAve = 0;
		fSampleCount = 0;
		fTotal = 0.0;
	}
}
