/*
 * Computes second-order Butterworth coefficients by the bilinear transform, with Q = √2, from a
 * frequency normalised to the sample rate. Example: at ff = 0.25, ita = 1, b0 ≈ 0.2929, a1 = 0 and
 * a2 ≈ -0.1716. The high-pass form scales b0 by ita², giving unity gain at Nyquist.
 */
package com.garderel.wave.filter;

public class FilterValues
{
  public float normFreq;
  public float trueFreq;
  public float b0;
  public float a1;
  public float a2;
  protected static final float Q = (float)Math.sqrt(2.0D);

  protected static final float PI = 3.1415927F;

  public FilterValues(float norm, float x, float y, float z)
  {
    this.normFreq = norm;
    // trueFreq is always 0 here; normFreq keeps the clamped input.
    this.trueFreq = 0.0F;
    this.b0 = x; this.a1 = y; this.a2 = z;
  }

  public static FilterValues calcLowPass(float ff) {
    // Clamping keeps tan finite and positive below Nyquist.
    if (ff <= 1.0E-006F) ff = 1.0E-006F;
    if (ff >= 0.49999F) ff = 0.49999F;

    float ita = 1.0F / (float)Math.tan(PI * ff);
    float ita2 = ita * ita;
    float b0 = 1.0F / (1.0F + Q * ita + ita2);
    float a1 = 2.0F * (ita2 - 1.0F) * b0;
    float a2 = -(1.0F - Q * ita + ita2) * b0;

    return new FilterValues(ff, b0, a1, a2);
  }

  public static FilterValues calcHighPass(float ff) {
    if (ff <= 1.0E-006F) ff = 1.0E-006F;
    if (ff >= 0.49999F) ff = 0.49999F;

    float ita = 1.0F / (float)Math.tan(PI * ff);
    float ita2 = ita * ita;

    float b0 = 1.0F / (1.0F + Q * ita + ita2);
    float bhigh = b0 * ita2;
    float a1 = 2.0F * (ita2 - 1.0F) * b0;
    float a2 = -(1.0F - Q * ita + ita2) * b0;

    return new FilterValues(ff, bhigh, a1, a2);
  }

  @Override
  public String toString() {
    return "normFreq=" + this.normFreq + " b0=" + this.b0 + " a1=" + this.a1 + " a2=" + this.a2;
  }
}
