/*
 * Wraps one public double value, set by the package-private constructor.
 */
package com.garderel.fileformat.sud;

public class LONLAT
{
  public double value;

  LONLAT( double v )
  {
    value = v;
  }
}
