/*
 * Lowers the sample rate of waveforms. decimat picks a whole or half step from the rate ratio.
 * divide low-passes and then keeps every n-th sample in place. getResampledWave linearly
 * interpolates a clone onto any lower or higher rate, and getDownsampledWave uses it only when the
 * new rate is lower.
 */
package com.garderel.wave.filter;

import com.garderel.util.Prof;
import com.garderel.wave.Waveform;

public class Decimator
{
  /**
   * The ratio is target µs per sample over current; 100 to 40 sps gives 25000/10000 = 2.5. Ratios
   * above 5 are capped at 5, and other ratios return w unchanged.
   */
  public static Waveform decimat(Waveform w, int mps)
  {
    double ratio = (double)mps / w.getMicrosecsPerSample();

    if (ratio > 5.0D)
      ratio = 5.0D;
    if ((ratio == 2.0D) || (ratio == 2.5D) || (ratio == 5.0D)) {
      w = divide(w, ratio);
    }
    return w;
  }

  public static Waveform divide(Waveform w, double divider) {
    LowIIRFilter filter = new LowIIRFilter();
    if (divider == 2.0D) filter.setFilterRatio(0.17F);
    if (divider == 2.5D) filter.setFilterRatio(0.08F);
    if (divider == 5.0D) filter.setFilterRatio(0.07F);
    w = filter.filter(w);

    float[] wave = w.getSamples();
    int c = 0;

    int num = w.getNumSamples();
    double dnum = num;

    // Writing index c never overtakes read index intd because the step is at least 2. Ten inputs
    // at 2.5 give d = 0, 2.5, 5, 7.5, so c = 4, and outputs 1 and 3 average inputs 2–3 and 7–8.
    for (double d = 0.0D; d < dnum; d += divider) {
      int intd = (int)d;
      // For a 2.5 step every other output sample falls between two inputs
      if ((divider == 2.5D) && (c % 2 == 1) && (intd < num - 1))
      {
        wave[c] = ((wave[intd] + wave[(intd + 1)]) / 2.0F);
      }
      else wave[c] = wave[intd];
      c++;
    }

    float[] wave2 = Prof.newFloat(c);
    System.arraycopy(wave, 0, wave2, 0, c);

    int mps = (int)(w.getMicrosecsPerSample() * divider);
    w.insertWaveform(wave2, w.getStartCalendar(), c, mps);

    return w;
  }

  public static Waveform getResampledWave(Waveform w, int newSps)
  {
    if ((newSps <= 0) || (w == null)) return w;
    // divider is old rate over new; at 100 to 40 sps, output i=1 sits at 2.5 and takes half of
    // inputs 2 and 3.
    double divider = w.getDoubleSamplesPerSecond() / newSps;
    w = (Waveform)w.clone();
    float[] wave = w.getSamples();
    double n = wave.length;
    int n2 = (int)(n / divider);
    float[] wave2 = new float[n2];

    // Linear interpolation between neighbouring input samples
    for (int i = 0; i < n2; i++) {
      double d = i * divider;
      int d1 = (int)Math.floor(d);
      // Clamping d1 to n-2 keeps d2 within the array near the end.
      if (d1 >= n - 1.0D) d1 = (int)(n - 2.0D);
      int d2 = d1 + 1;
      if (d2 >= n) d2 = d1;
      double div2 = d - Math.floor(d);
      double div1 = 1.0D - div2;

      wave2[i] = (float)(wave[d1] * div1 + wave[d2] * div2);
    }

    // The integer division truncates: 30 sps gives 33333 µs.
    int mps = Waveform.MILLION / newSps;
    w.insertWaveform(wave2, w.getStartCalendar(), n2, mps);

    return w;
  }
  public static Waveform getDownsampledWave(Waveform w, int newSps) {
    if (newSps < w.getIntSamplesPerSecond()) return getResampledWave(w, newSps);
    return w;
  }
}
