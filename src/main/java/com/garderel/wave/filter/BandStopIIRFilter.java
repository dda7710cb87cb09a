/*
 * Applies a list of notch bands to a waveform. set turns each two-element frequency pair into a
 * high-pass at the larger frequency and a low-pass at the smaller one, e.g. {50, 60} gives high 60
 * and low 50. filter runs each band's two filters on the same input and merges their outputs with
 * Waveform.combine, and each band acts on the previous band's result.
 */
package com.garderel.wave.filter;

import com.garderel.wave.Waveform;

import java.util.LinkedList;

public class BandStopIIRFilter
{
  LinkedList<BaseIIRFilter[]> fFilters;

  public BandStopIIRFilter()
  {
    this.fFilters = new LinkedList<>();
  }

  /**
   * Pairs whose length is not 2 are skipped. Calling it again appends bands rather than replacing
   * them.
   */
  public void set(LinkedList<float[]> notchFilters, int samplesPerSec)
  {
    for (float[] freqs : notchFilters) {
      if (freqs.length == 2)
      {
        float hiPass = Math.max(freqs[0], freqs[1]);
        float loPass = Math.min(freqs[0], freqs[1]);
        HighIIRFilter high = new HighIIRFilter();
        LowIIRFilter low = new LowIIRFilter();
        high.setFrequency(hiPass, samplesPerSec);
        low.setFrequency(loPass, samplesPerSec);
        this.fFilters.add(new BaseIIRFilter[] { high, low });
      }
    }
  }

  public Waveform filter(Waveform w)
  {
    Waveform wave = w;
    for (BaseIIRFilter[] filters : this.fFilters) {
      if (filters.length == 2)
      {
        // Both filters keep state across calls and are never primed here.
        Waveform wave1 = filters[0].filter(wave);
        Waveform wave2 = filters[1].filter(wave);
        wave = Waveform.combine(wave1, wave2, false);
      }
    }
    return wave;
  }
}
