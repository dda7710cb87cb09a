/*
 * Whole-second time: the int constructor passes v * 1000L to the calendar, and value divides
 * milliseconds back down to seconds, truncating.
 */
package com.garderel.fileformat.sud;

import com.garderel.util.SeisCalendar;

public class ST_TIME extends SeisCalendar
{
  public int value;

  ST_TIME( int v )
  {
    super( v * 1000L );
    value = v;
  }

  ST_TIME( long l )
  {
    super( l );
    value = (int) ( l / 1000 );
  }

  ST_TIME()
  {
    super();
    value = (int) ( getMillisec() / 1000 );
  }
}
