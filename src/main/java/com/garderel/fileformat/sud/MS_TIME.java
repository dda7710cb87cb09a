/*
 * Time in seconds, kept both as a double and in the inherited calendar at microsecond resolution.
 */
package com.garderel.fileformat.sud;

import com.garderel.util.SeisCalendar;

public class MS_TIME extends SeisCalendar
{
  public double value = 0;

  public MS_TIME( double v )
  {
    // Seconds are multiplied by 1e6 and truncated by the long cast, so 1.5 becomes 1500000
    // microseconds.
    long l = (long)( v * 1e6 );
    setMicrosec( l );
    value = v;
  }

  public MS_TIME( long l )
  {
    super( l );
    value = l / 1e6;
  }

  public MS_TIME()
  {
    super();
    value = getMicrosec() / 1e6;
  }
  
  public SeisCalendar getSeisCalendar()
  {
    return (SeisCalendar) super.clone();
  }
  
  public static void main( String [] args )
  {
    try
    {
      // Parses the first argument as seconds and prints its date and time.
      double d = Double.parseDouble( args[0] );
      MS_TIME ms = new MS_TIME( d );
      System.out.println( "->" + d + " = " + ms.getDateTimeText("-", true, 2 ) );
    }
    catch( NumberFormatException nfe )
    {
      System.out.println( "Can't decipher \""
          + args[0] + "\"" );
    }
  }
}
