/*
 * High-pass stage. It weights x − 2·x1 + x2 by b0 and adds the a1, a2 feedback of past outputs,
 * using high-pass coefficients from hz/sps.
 */
package com.garderel.wave.filter;

public class HighIIRFilter extends BaseIIRFilter
{
  @Override
  protected FilterValues getFilterValues(float hz, float sps)
  {
    float ff = hz / sps;
    return FilterValues.calcHighPass(ff);
  }

  @Override
  public final float filterMath(float sample)
  {
    float filtered;
    if (this.fa1 > 30.0F)
      filtered = sample;
    else {
      filtered = this.fb0 * (sample - (this.fX1 + this.fX1) + this.fX2) + this.fa1 * this.fY1 + this.fa2 * this.fY2;
    }

    return filtered;
  }
}
