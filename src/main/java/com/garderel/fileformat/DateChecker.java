/*
 * Walks a directory tree and prints each file whose name-encoded time and waveform start time,
 * both cut to the minute, differ by more than 60 s. Files whose names don't parse as a
 * SeisCalendar, or that aren't readable wave formats, are skipped. isDemo always returns false,
 * and main only prints it.
 */
package com.garderel.fileformat;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.SiteDataSet;

import java.io.File;
import java.io.IOException;

public class DateChecker
{
  /**
   * Returns null when the format isn't a WaveFormat, when reading throws IOException, or when no
   * data set was read.
   */
  static SeisCalendar getStartDate(File f)
  {
    try
    {
      FileFormat ff = FileFormatDecider.getFormat(f);
      if( !(ff instanceof WaveFormat) ) return null;
      WaveFormat wf = (WaveFormat)ff;
      wf.setFile(f);
      wf.read(f);
      SiteDataSet sds = wf.getSiteDataSet();
      if(sds == null ) return null;
      return sds.getStartCalendar();
    }
    catch(IOException ioe)
    {
    }
      return null;
  }

  static void check(File f)
  {
    if(!f.exists() || !f.isDirectory()) return;
    System.out.println("----------- " + f.getAbsolutePath());
    File [] list = f.listFiles();
    if(list == null) return;
    for(int i=0; i<list.length; i++)
    {
      // Recurses into subdirectories, each of which prints its own header line.
      if(list[i].isDirectory()) check(list[i]);
      else if(list[i].isFile())
      {
        SeisCalendar fileCal = null;
        boolean skip = false;
        try
        {
          fileCal = new SeisCalendar(list[i].getName());
        }
        catch(NumberFormatException nfe)
        {
          skip = true;
        }
        if(!skip)
        { SeisCalendar sdsCal = getStartDate(list[i]);
          if(sdsCal != null)
          {
            // Zeroing the seconds on both compares whole minutes: 12:00:59 and 12:01:05 become
            // 12:00 and 12:01, which are 60000 ms apart and so not reported.
            sdsCal.setSecond(0.0);
            fileCal.setSecond(0.0);
            if( Math.abs(fileCal.getMillisec() - sdsCal.getMillisec()) > 60000)
            {
              System.out.println("* File:" + list[i].getAbsolutePath() + " Start:"+ sdsCal);
            }
          }
        }
      }
    }
  }

  public static boolean isDemo()
  {
    boolean demo = false;
    return demo;
  }

  public static void main(String[] args)
  {
    System.out.println("Is Demo? " + isDemo());
  }

}
