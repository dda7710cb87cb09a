/*
 * Buffers short waveform files and rewrites them as files aligned to minutes. getFile(File) passes
 * long or unreadable inputs through unchanged and merges short ones into _cache via append. When a
 * merged channel crosses a minute boundary, or a new input starts more than five minutes from the
 * cache, append returns a data set, and getFile(SiteDataSet) writes it into the rewrite directory
 * in the _format wave format. While data is only being buffered, the caller gets null back. The
 * static COUNTER is shared by all instances and drives periodic clearing of that directory.
 */
package com.garderel.fileformat;

import com.garderel.util.FileUtil;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteDataSet;

import java.io.File;
import java.io.IOException;

public class CollectAndRewrite
{
  /**
   * Only read and set through the accessors; getFile does not check it.
   */
  protected boolean _enabled = false;
  protected static final long MSECS_PER_MINUTE = 60000;

  /**
   * Holds merged channels across calls until they are chopped out or dumped.
   */
  private final SiteDataSet _cache = new SiteDataSet("rewrite");
  protected int _format = FileFormatDecider.SEEDFORMAT;
  private static final String REWRITE_DIRNAME = "rewrite";
  private static final File REWRITE_DIR = new File(REWRITE_DIRNAME);
  private static int COUNTER = 0;

  /**
   * Last result of append, which may be null; getSiteDataSet exposes it.
   */
  SiteDataSet _outSds = null;

  //-----------------------------------------------------------------------------
  //
  //-----------------------------------------------------------------------------
  public CollectAndRewrite()
  {
    // Created relative to the working directory; an existing directory is left as is.
    REWRITE_DIR.mkdir();
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  public SiteDataSet getSiteDataSet()
  {
    return _outSds;
  }

  //-----------------------------------------------------------------------------
  //  Short files are collected and rewritten as minute files, longer ones
  //  pass through unchanged.
  //------------------------------------------------------------------------------
  public File getFile( File inFile )
  {
    //Start by assuming we just keep the original file:
    File outFile = inFile;
    SiteDataSet sds;
    try
    {
      sds = WaveFormat.findSiteDataSet(inFile);
      //only collect if shorter than 5 seconds
      boolean passthru = (sds == null || sds.getDuration() >= 5000L);
      // A 3000 ms set is collected, while a 5000 ms set passes through.
      if (!passthru)
      {
        // This replaces inFile, so when nothing is ready to write the caller receives null rather
        // than the input.
        outFile = getFile(sds);
        if (outFile != null) System.out.println("rewriting " + outFile.getPath());
      }
    } catch (IOException ex)
    {
      System.out.println(ex.getMessage());
      ex.printStackTrace(System.out);
    } catch (OutOfMemoryError ex)
    {
      System.out.println(ex.getMessage());
      ex.printStackTrace(System.out);
    }
    // If findSiteDataSet throws, the input file is returned unchanged.
    return outFile;
  }

  private File getFile(SiteDataSet inSds )
  {
    File outFile = null;
    // append must run first: it both updates _cache and decides whether anything is written.
    _outSds = append(inSds);

    if (_outSds != null)
    {
      try
      {
        WaveFormat wf = FileFormatDecider.getWaveFormat(_format);
        if (wf != null)
        {
          //-----------------------------------------------------------------------
          // Write to output temp file.
          //-----------------------------------------------------------------------
          FileUtil.deleteFilesOlderThanNHours(1, REWRITE_DIRNAME);
          // Named by the output set's minute, so a later write for the same minute and extension
          // overwrites the file.
          outFile = new File( REWRITE_DIR, WaveFormat.getMinuteFilename(_outSds) + "." + wf.getExtension() );
          wf.write(_outSds, outFile );
          COUNTER++;
          //every 20 writes, delete all but the newest file
          if (COUNTER > 20)
          {
            // COUNTER must exceed 20, so the clearing runs on the 21st write and counting then
            // restarts from zero.
            COUNTER = 0;
            File [] files = REWRITE_DIR.listFiles();
            for (File f : files)
            {
              // Keeps only the file just written; every other file in the directory is deleted.
              if(f.getName().equals(outFile.getName())) continue;
              f.delete();
            }
          }
        }
      } 
      catch (IOException e)
      {
        System.out.println("Invalid format [" + _format + "] " + e.getMessage() );
        e.printStackTrace(System.out);
      }
    }
    return outFile;
  }
  
  private SiteDataSet append(SiteDataSet inSds )
  {
    SiteDataSet out = null;
    // A null input returns null and leaves the cache untouched.
    if (inSds != null)
    {
      if (_cache.hasWaveforms())
      {
        long cacheStart = _cache.getStartCalendar().getMillisec();
        long inStart = inSds.getStartCalendar().getMillisec();
        // delta is in seconds. A cache starting at 12:00:00 and an input starting at 12:06:00 give
        // 360, which exceeds 300 and triggers a dump.
        long delta = Math.abs(inStart - cacheStart) / 1000L;
        if (delta > 300)
        {
          //force a dump
          out = (SiteDataSet) _cache.clone();
          // The clone must be taken before clearing, or the returned set would be empty; the new
          // input then starts a fresh cache.
          _cache.getChildren().clear(); 
          _cache.merge(inSds);
          System.out.println("5 minute gap, returning all!");
          return out;
        }
      }
      _cache.merge(inSds);
      //first see if we do a re-write/dump
      long bigStopMinute = 0;
      boolean doChop = false;
      for (SeisItem inSi : inSds.getChildren().values() )
      {
        SeisItem cacheSi = _cache.getChild(inSi.getName());
        // Timing comes from the merged cache channel, so it spans all input collected so far under
        // that name.
        SeisCalendar inStart = cacheSi.getStartCalendar();
        boolean over50 = (inStart.getSecond() >= 50);
        SeisCalendar inStop = cacheSi.getStopCalendar();
        long duration = inStart.deltaSeconds(inStop);
        long inStartMinute = inStart.getMillisec() / MSECS_PER_MINUTE;
        // A start at 50 s or later counts toward the next minute, so 12:00:55 gives start minute
        // 12:01.
        if( over50 ) inStartMinute += 1;
        long inStopMinute = inStop.getMillisec() / MSECS_PER_MINUTE;
        // Start 12:00:30 with stop 12:01:02 gives 12:00 < 12:01 and 32 s, so it chops. Start
        // 12:00:55 with stop 12:01:10 gives equal minutes, so it does not.
        if( (inStartMinute < inStopMinute) && duration > 20L)
        {
          doChop = true;
        }
        if ( inStopMinute > bigStopMinute )
        {
          bigStopMinute = inStopMinute;
        }
      }
      if (doChop)
      {
        out = new SiteDataSet("rw");
        for (SeisItem inSi : inSds.getChildren().values() )
        {
          SeisItem cacheSi = _cache.getChild(inSi.getName());
          // Only channels named in the new input move from the cache into the returned set; other
          // cached channels stay behind.
          _cache.getChildren().remove(cacheSi.getName());
          out.addChild(cacheSi);
        }
      }
    }
    return out;
  }
}
