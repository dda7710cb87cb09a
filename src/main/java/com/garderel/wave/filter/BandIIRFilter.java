/*
 * Band-pass filter that runs a high-pass stage and then a low-pass stage in series. The two stages
 * keep their history across calls, so consecutive waveforms are filtered as one stream.
 * _endMicrosec remembers where the last input stopped. When the next start overlaps it or follows
 * more than 100,000 µs later, each stage is primed with prefilter before it runs. set must be
 * called first.
 */
package com.garderel.wave.filter;

import com.garderel.wave.SeisItem;
import com.garderel.wave.Waveform;

public class BandIIRFilter
{
  HighIIRFilter fHigh;
  LowIIRFilter fLow;

  /**
   * Stop time in µs of the last filtered input; starting at 0 means a first input dated more than
   * 0.1 s after zero is primed.
   */
  long _endMicrosec = 0L;

  public BandIIRFilter()
  {
    this.fHigh = new HighIIRFilter();
    this.fLow = new LowIIRFilter();
  }

  /**
   * The high-pass stage takes the lower cutoff and the low-pass the upper; e.g. set(1, 10, 100)
   * keeps roughly 1 to 10 Hz.
   */
  public void set(float hiPass, float loPass, int samplesPerSec)
  {
    this.fHigh.setFrequency(hiPass, samplesPerSec);
    this.fLow.setFrequency(loPass, samplesPerSec);
  }

  public final float filter(float sample)
  {
    sample = this.fHigh.filter(sample);
    sample = this.fLow.filter(sample);
    return sample;
  }

  /**
   * Read from the high-pass stage only, truncated to int.
   */
  public int getSamplesPerSec() {
    return this.fHigh.getSamplesPerSec();
  }

  public Waveform filter(Waveform w)
  {
    long delta = w.getStartCalendar().getMicrosec() - this._endMicrosec;

    // Prime the filters when this waveform does not continue the previous one
    if ((delta < 0L) || (delta > 100000L)) {
      this.fHigh.prefilter(w);
    }
    // The low-pass is primed on the high-passed output, so both stages warm up on what they will
    // actually see.
    Waveform wave = this.fHigh.filter(w);
    if ((delta < 0L) || (delta > 100000L)) {
      this.fLow.prefilter(wave);
    }
    wave = this.fLow.filter(wave);

    this._endMicrosec = w.getStopCalendar().getMicrosec();
    return wave;
  }

  /**
   * Same gap logic as filter(Waveform), but rewrites w's own samples instead of returning a copy.
   */
  public void selfFilter(Waveform w)
  {
    long delta = w.getStartCalendar().getMicrosec() - this._endMicrosec;

    if ((delta < 0L) || (delta > 100000L)) {
      this.fHigh.prefilter(w);
    }
    this.fHigh.selfFilter(w);
    if ((delta < 0L) || (delta > 100000L)) {
      this.fLow.prefilter(w);
    }
    this.fLow.selfFilter(w);

    this._endMicrosec = w.getStopCalendar().getMicrosec();
  }

  public SeisItem filter(SeisItem si)
  {
    long delta = si.getStartCalendar().getMicrosec() - this._endMicrosec;

    if ((delta < 0L) || (delta > 100000L)) {
      this.fHigh.prefilter(si);
    }
    SeisItem seis = this.fHigh.filter(si);
    if ((delta < 0L) || (delta > 100000L)) {
      // As in the Waveform path, the low-pass is primed on the high-passed item.
      this.fLow.prefilter(seis);
    }
    seis = this.fLow.filter(seis);

    this._endMicrosec = si.getStopCalendar().getMicrosec();
    return seis;
  }

  public float getLowPassFrequency() {
    return this.fLow.getFrequency();
  }
  public float getHighPassFrequency() {
    return this.fHigh.getFrequency();
  }
}
