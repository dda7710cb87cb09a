/*
 * Plain holder for high-pass and low-pass frequency and order values, stored unchecked as doubles
 * that all default to zero. The class does no validation or conversion, so any range rules belong
 * to whatever code sets or reads these values.
 */
package com.garderel.wave.filter;

public class FilterSettings
{
  protected double highPassFreq = 0.0D;

  protected double highPassOrder = 0.0D;

  protected double lowPassFreq = 0.0D;

  protected double lowPassOrder = 0.0D;

  public void setHighPassFreq(double aVal)
  {
    this.highPassFreq = aVal;
  }

  public void setHighPassOrder(double aVal) {
    this.highPassOrder = aVal;
  }

  public void setLowPassFreq(double aVal) {
    this.lowPassFreq = aVal;
  }

  public void setLowPassOrder(double aVal) {
    this.lowPassOrder = aVal;
  }

  public double getHighPassFreq() {
    return this.highPassFreq;
  }

  public double getHighPassOrder() {
    return this.highPassOrder;
  }

  public double getLowPassFreq() {
    return this.lowPassFreq;
  }

  public double getLowPassOrder() {
    return this.lowPassOrder;
  }
}
