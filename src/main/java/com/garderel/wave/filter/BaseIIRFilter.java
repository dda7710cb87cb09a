/*
 * Second-order recursive filter core. It keeps two past inputs (fX1, fX2) and two past outputs
 * (fY1, fY2), and its coefficients come from a subclass through getFilterValues when setFrequency
 * is called. Per-sample filter feeds filterMath and then shifts the history. The Waveform and
 * SeisItem methods loop that over sample arrays, and prefilter warms the history before a forward
 * pass.
 */
package com.garderel.wave.filter;

import com.garderel.util.LogFile;
import com.garderel.wave.Channel;
import com.garderel.wave.SeisItem;
import com.garderel.wave.Waveform;
import com.garderel.wave.Waveforms;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseIIRFilter
{
  float fX1 = 0.0F;
  float fX2 = 0.0F;
  float fY1 = 0.0F;
  float fY2 = 0.0F;
  float fa1 = 0.0F;
  float fa2 = 0.0F;
  float fb0 = 0.0F;
  float fFrequency = 0.0F;
  float fSamplesPerSec = 0.0F;

  /**
   * Clears history and the sample rate but keeps the coefficients; with the rate at 0, selfFilter
   * does nothing until the rate is restored.
   */
  public void init() {
    this.fX1 = 0.0F; this.fX2 = 0.0F;
    this.fY1 = 0.0F; this.fY2 = 0.0F;
    this.fSamplesPerSec = 0.0F;
  }

  /**
   * hz is clamped to Nyquist, e.g. 80 Hz at 100 sps becomes 50. The base getFilterValues returns
   * null, so only subclasses can call this.
   */
  public void setFrequency(float hz, double samplesPerSec)
  {
    float sps = (float)samplesPerSec;
    this.fFrequency = Math.min(hz, sps / 2.0F);
    this.fSamplesPerSec = sps;
    FilterValues fv = getFilterValues(this.fFrequency, sps);
    this.fb0 = fv.b0;
    this.fa1 = fv.a1;
    this.fa2 = fv.a2;
  }

  public void setFilterRatio(float ratio) {
    setFrequency(100.0F, 100.0F * ratio);
  }

  protected FilterValues getFilterValues(float hz, float sps) {
    return null;
  }

  public float getFrequency() {
    return this.fFrequency;
  }

  public int getSamplesPerSec() {
    return (int)this.fSamplesPerSec;
  }

  /**
   * filterMath reads the history before it is shifted: x2 takes the old x1, x1 the input, y2 the
   * old y1, y1 the output.
   */
  public final float filter(float sample)
  {
    float filtered = filterMath(sample);
    this.fX2 = this.fX1;
    this.fX1 = sample;
    this.fY2 = this.fY1;
    this.fY1 = filtered;

    return filtered;
  }

  /**
   * Filters a clone, then passes the untouched original to flattenFlatlines. A null input gives
   * null.
   */
  public Waveform filter(Waveform w) {
    Waveform outWave = null;
    if (w != null) {
      outWave = (Waveform)w.clone();
      selfFilter(outWave);
      outWave.flattenFlatlines(w);
    }
    return outWave;
  }

  // Warms up the filter state by running backwards over the leading samples
  public void prefilter(Waveform w)
  {
    if (w != null) {
      float[] data = w.getSamples();
      int preSamples = Math.min(200, w.getNumSamples());
      // Visits indices preSamples-1 down to 1, so a 50-sample wave makes 49 calls and long waves
      // make 199.
      for (int i = preSamples - 1; i > 0; i--)
        filter(data[i]);
    }
  }

  /**
   * Primes only on each channel's last waveform, and the state carries from one channel to the
   * next.
   */
  public void prefilter(SeisItem s) {
    ArrayList chans = s.getChannelsNoSort();
    for (Iterator it = chans.iterator(); it.hasNext(); ) {
      Channel chan = (Channel)it.next();
      Waveform w = chan.getWaveforms().last();
      prefilter(w);
    }
  }

  public void selfFilter(Waveform outWave)
  {
    float[] data = null;
    try
    {
      // Leaves data untouched unless a rate is set and the cutoff lies strictly between 0 and
      // Nyquist.
      if ((this.fSamplesPerSec <= 0.0F) || (this.fFrequency <= 0.0F) || 
        (this.fFrequency >= this.fSamplesPerSec / 2.0F))
        return;
      if (outWave != null) {
        data = outWave.getSamples();
        if (data != null) {
          int preSamples = Math.min(1000, data.length);
          if (preSamples > 0) {
            for (int i = 0; i < data.length; i++)
            {
              data[i] = filter(data[i]);
            }
          }
        }
      }
      return;
    }
    catch (NullPointerException npe) {
      LogFile.add("NULL Pointer? ", npe);
    }
    catch (IndexOutOfBoundsException ioobe) {
      if (data != null)
        LogFile.add("Out of Bounds? datalen=" + data.length, ioobe);
      else
        LogFile.add("Out of Bounds? data=null", ioobe);
    }
    catch (Throwable t) {
      LogFile.add("Something else? ", t); }
  }

  public SeisItem filter(SeisItem item)
  {
    SeisItem si = item.clone();
    ArrayList chans = si.getChannelsNoSort();
    for (int i = 0; i < chans.size(); i++) {
      // History is reset between channels, but the rate is restored so that selfFilter still runs.
      if (i > 0) { float sps = this.fSamplesPerSec; init(); this.fSamplesPerSec = sps; }
      Channel chan = (Channel)chans.get(i);
      Waveforms waves = chan.getWaveforms();
      Waveforms waves2 = new Waveforms();
      for (Iterator waveIter = waves.iterator(); waveIter.hasNext(); ) {
        Waveform w = (Waveform)waveIter.next();
        Waveform w2 = filter(w);
        waves2.addSorted(w2);
      }
      // Each channel's waveforms are replaced by filtered copies, re-added in sorted order.
      chan.fWaveforms = waves2;
      waves.clear();
    }
    return si;
  }

  public float filterMath(float sample) {
    return sample;
  }
}
