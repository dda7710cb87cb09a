/*
 * Extends a waveform channel with display-ready copies of its data. Each stored raw wave is
 * band-filtered into a parallel filtered collection, and each filtered wave is min/max decimated
 * to a rate derived from the display width and time span. Inserting data, changing the filter
 * corners or changing the display size rebuilds the derived copies and marks the display zero and
 * peak stale. Trimming and removal are applied to all three collections so they stay aligned. The
 * display zero and peak are computed lazily from the filtered waves and cached until new data
 * arrives.
 */
package com.garderel.streams.wave;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.Waveform;
import com.garderel.wave.Waveforms;
import com.garderel.wave.filter.BandIIRFilter;

public class LSChannel extends Channel
{
	protected Waveforms _filteredWaveforms = new Waveforms();
	protected Waveforms _decimatedWaveforms = new Waveforms();
	protected BandIIRFilter _filter = new BandIIRFilter();
	protected int _displayWidth = 1;
	protected int _displaySeconds = 1;
	/**
	 * Target rate for decimation. It stays 50 until recalcDecimatedSps first runs.
	 */
	protected int _decimatedSps = 50;
	/**
	 * These two flags are set whenever a wave is added, so the cached zero and peak below are
	 * recomputed on the next request.
	 */
	protected boolean _recalcZero = false;
	protected boolean _recalcPeak = false;
	protected float _calcedDisplayZero = 0F;
	protected float _calcedDisplayPeak = 0F;

	public LSChannel() { this("?"); }

	public LSChannel(String name)
	{
		super(name);
	}

	public LSChannel(Channel c)
	{
		super(c.getName(), c.getShortName());
		c.cloneGeneric(this);
	}

	@Override
	protected void insertWaveforms(Waveforms waves)
	{
		for (Waveform w : waves)
		{
			insertWaveform(w);
		}
	}

	/**
	 * Only a wave starting after the last stored one is checked for a duplicate; a wave starting
	 * at or before it is always added. The first wave added skips the decimation-rate update.
	 */
	public void insertWaveform(Waveform w)
	{
		boolean addWave = true;
		if (!fWaveforms.isEmpty())
		{
			long wStart = w.getStartCalendar().getMillisec();
			long lastStart = fWaveforms.last().getStartCalendar().getMillisec();
			if (wStart > lastStart)
			{
				Waveform oldWave = fWaveforms.contains(w);
				addWave = (oldWave==null);
			}
			recalcDecimatedSps();
		}

		if (addWave)
		{
			fWaveforms.addWave(w);
			addFilteredAndDecimated(w);
		}
	}

	public void addFilteredAndDecimated(Waveform w)
	{
		Waveform filtered = filter(w);
		Waveform decimated = decimate(filtered);
		_filteredWaveforms.addWave(filtered);
		_decimatedWaveforms.addWave(decimated);
		_recalcZero = true;
		_recalcPeak = true;
	}

		/**
		 * Vector-sum channels are never filtered. Only a change of corner frequencies rebuilds the
		 * derived waves; toggling useFilter alone stores the flag without refreshing.
		 */
		@Override
		public void setFilter(boolean useFilter, float hiPass, float loPass)
		{
			if(isVectorSum())
			{
				useFilter = false;
				hiPass = 0;
				loPass = 0;
			}
			fUseFilter = useFilter;
			if(hiPass != fHighPassHz || loPass != fLowPassHz)
			{
				fHighPassHz = hiPass;
				fLowPassHz  = loPass;
				refresh();
			}
		}

	/**
	 * Non-positive width and seconds are replaced by 100 and 10. The comparison uses the incoming
	 * values, so passing 0 again after it was replaced by 100 still counts as a change.
	 */
	public void setDisplayValues(int width, int seconds)
	{
		if (width != _displayWidth || seconds != _displaySeconds)
		{
			_displayWidth = width;
			if (_displayWidth <= 0) _displayWidth = 100;
			_displaySeconds = seconds;
			if (_displaySeconds <= 0) _displaySeconds = 10;

			recalcDecimatedSps();
			refresh();
		}
	}

	public Waveforms getDecimatedWaveforms() { return _decimatedWaveforms; }

	private Waveform _decimatedWave = new Waveform(1000);

	/**
	 * The previous result is passed back into getMergedWave and replaced by what it returns, so
	 * one field serves every call.
	 */
	public Waveform getDecimatedWaveform(SeisCalendar start)
	{
		_decimatedWave = _decimatedWaveforms.getMergedWave(_decimatedWave, start, false);
		return _decimatedWave;
	}

	public void refresh()
	{
		_filteredWaveforms.clear();
		_decimatedWaveforms.clear();
		for (Waveform w: fWaveforms)
		{ addFilteredAndDecimated(w); }
	}

	/**
	 * Rebuilds only the decimated copies from the existing filtered ones. Filtering and the zero
	 * and peak flags are left untouched.
	 */
	public void refreshDisplay()
	{
		_decimatedWaveforms.clear();
		for (Waveform w: _filteredWaveforms)
		{
			Waveform decimated = decimate(w);
			_decimatedWaveforms.addWave(decimated);
		}
	}

	protected Waveform filter(Waveform w)
	{
		// The filter is reconfigured only when the wave's rate or the channel's corners differ
		// from its current setting.
		if (_filter.getSamplesPerSec() != w.getIntSamplesPerSecond()
				|| fHighPassHz != _filter.getHighPassFrequency()
				|| fLowPassHz != _filter.getLowPassFrequency())
		{
			_filter.set(fHighPassHz, fLowPassHz, w.getIntSamplesPerSecond());
		}

		Waveform filtered;

		// With filtering off, the raw wave object itself enters the filtered collection.
		if (fUseFilter)
			filtered = _filter.filter(w);
		else
			filtered = w;

		// Return values are discarded here. The display methods later read the zero offset and
		// signed peak of these same waves.
		filtered.getPeak();
		filtered.getZeroOffset();

		return (filtered);
	}

	protected Waveform decimate(Waveform w)
	{
		Waveform decimated;
		// Waves at or below the target rate pass through unchanged.
		if (w.getIntSamplesPerSecond() > _decimatedSps)
		{
			decimated = w.getMinMaxWave(_decimatedSps);

			if (decimated.getNumSamples() >= 2)
			{
				// The last two samples are appended twice, adding four samples after the min/max
				// wave.
				float more[] = new float[4];
				more[0] = decimated.getSample(decimated.getNumSamples() - 2);
				more[1] = decimated.getSample(decimated.getNumSamples() - 1);
				more[2] = decimated.getSample(decimated.getNumSamples() - 2);
				more[3] = decimated.getSample(decimated.getNumSamples() - 1);
				decimated.append(more);

				int zeroMethod;
				// A channel named SUM uses zero method 1 for the peak calculation, and every other
				// channel uses method 3.
				if (this.getName().equals("SUM"))
				{
					zeroMethod = 1;
				}
				else
				{
					zeroMethod = 3;
				}
				decimated.getPeak(
						decimated.getStartCalendar(), decimated.getStopCalendar(), zeroMethod);
			}
		}
		else
		{
			decimated = w;
		}
		return (decimated);
	}

	/**
	 * The rate is width/seconds + 1, raised to the smallest multiple of 10 above it. For example,
	 * width 800 over 60 seconds gives 13 + 1 = 14, which becomes 20, while the initial 1 over 1
	 * gives 2, which becomes 10.
	 */
	private void recalcDecimatedSps()
	{
		_decimatedSps = (_displayWidth / _displaySeconds) + 1;
		_decimatedSps = ((_decimatedSps + 10) / 10) * 10;
	}

	@Override
	public void removeBefore(SeisCalendar cal)
	{
		super.removeBefore(cal);
		_filteredWaveforms.removeBefore(cal);
		_decimatedWaveforms.removeBefore(cal);
	}

	@Override
	public void trim(SeisCalendar start, SeisCalendar stop)
	{
		super.trim(start, stop);
		_filteredWaveforms.trim(start, stop);
		_decimatedWaveforms.trim(start, stop);
	}

	/**
	 * The cached value is reused regardless of start until new data marks it stale. Otherwise the
	 * zero is the mean zero offset of filtered waves starting at or after start; for example,
	 * offsets 2 and 4 give 3. If none qualify, the previous value is kept. Vector-sum channels use
	 * 0.
	 */
	public float getDisplayZero(SeisCalendar start)
	{
		if (_recalcZero)
		{
			if (isVectorSum())
			{
				_calcedDisplayZero = 0F;
			}
			else
			{
				float total = 0F;
				int n = 0;
				long startMillisec = start.getMillisec();
				for (Waveform w : _filteredWaveforms)
				{
					if (w.getStartCalendar().getMillisec() >= startMillisec)
					{
						total += w.getZeroOffset();
						n++;
					}
				}
				if (n > 0)
				{
					_calcedDisplayZero = total / n;
				}
			}
			_recalcZero = false;
		}
		return _calcedDisplayZero;
	}

	SeisCalendar _prevStart = new SeisCalendar();

	/**
	 * The peak is the largest absolute distance between a wave's signed peak and the display zero,
	 * over waves starting at or after start. For example, with zero 3 and peaks 10 and -5 the
	 * result is 8. Like the zero, it is cached until new data arrives.
	 */
	public float getDisplayPeak(SeisCalendar start)
	{
		if (_recalcPeak)
		{
			if (_prevStart.equals(start))
			{
				System.out.println(_prevStart + " equals " + start);
			}
			float peak = 0F;
			float displayZero = getDisplayZero(start);
			for (Waveform w : _filteredWaveforms)
			{
				if (w.getStartCalendar().getMillisec() >= start.getMillisec())
				{
					float calcedPeak = w.getSignedCalcedPeak();
					float pk = Math.abs(calcedPeak - displayZero);
					if (pk > peak)
					{ peak = pk; }
				}
			}

			_calcedDisplayPeak = peak;

			_recalcPeak = false;
		}
		return _calcedDisplayPeak;
	}
}
