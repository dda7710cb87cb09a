/*
 * Loads CSS waveform data described by a wfdisc table. read parses the table rows. getSiteDataSet
 * then loads each row's samples through CssW from files under the table's directory and attaches
 * every pick from the matching .arrival file. read must run before getSiteDataSet, because
 * fWfdiscs stays null until then. write always throws.
 */
package com.garderel.fileformat.css;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.sud.MS_TIME;
import com.garderel.util.BadFormatException;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.WaveArrival;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

public class CssFormat extends WaveFormat
{

  /**
   * Rows from the last read, or null until read has been called.
   */
  LinkedList<CssWfdisc> fWfdiscs = null;

  public CssFormat()
  {
    fFormatName = "CSS";
    fExtension = "wfdisc";
  }

  /**
   * Get the CSS data in the form of a SiteDataSet. This is how waveforms and
   * all associated information is transported around the system in memory.
   * @return SiteDataSet
   */
  public SiteDataSet getSiteDataSet()
  {
    SiteDataSet sds = new SiteDataSet("CSS");
    Iterator iter = fWfdiscs.iterator();
    while (iter.hasNext())
    {
      CssWfdisc wf = (CssWfdisc) iter.next();
      TimeSeries ts = new TimeSeries();
      try
      {
        // Sample paths are resolved under the directory that holds the wfdisc file.
        ts.fSamples =  CssW.read(wf, getFile().getParent());
        ts.fSync = 0;
        ts.fNumSamples = (int) wf.nsamp;
        // Sample rate to microseconds per sample, so 40 samples per second gives 25000.
        ts.fMicrosecsPerSample = (int) (1e6f / wf.smprat);
        MS_TIME ms = new MS_TIME(wf.time);
        ts.fStartTime = ms.getSeisCalendar();
        ts.fChannelName = wf.chan + "";
        // The channel set is named by the first character of the channel code.
        ts.fChannelSetName = wf.chan.charAt(0) + "";
        ts.fSiteDataSetName = "CSS";
        ts.fSiteName = wf.sta;
        ts.fSyncSource = "";
        ts.fUnits = TimeSeries.getMiniSeedUnits(wf.chan);
        sds.insertTimeseries(ts);
      }
      catch (IOException ioe)
      {
        // A channel whose samples fail to load is left out, and the remaining channels still load.
        System.out.println("bad .w file");
      }
    }

    // Any IOException here, such as a missing .arrival file, is swallowed, so the set keeps its
    // waveforms without picks. Unlike CssArrival.getSiteDataSet, this adds every pick and applies
    // no phase filter.
    try
    {
      LinkedList arrs = CssArrival.readAll(getFile());
      if (arrs != null)
      {
        Iterator iter2 = arrs.iterator();
        while (iter2.hasNext())
        {
          CssArrival cssArr = (CssArrival) iter2.next();
          WaveArrival arr = new WaveArrival();
          arr.setSiteCode(cssArr.sta);
          arr.setFirstMotion(cssArr.fm.charAt(0));
          arr.setOnset(cssArr.qual.charAt(0));
          arr.setPhase(cssArr.phase);
          MS_TIME ms = new MS_TIME(cssArr.time);
          arr.setTime(ms.getSeisCalendar());
          if (cssArr.per > 0.)
            arr.frequency = 1.f / cssArr.per;
          if (cssArr.amp > 0.)
            arr.amplitude = cssArr.amp;

          sds.addArrival(arr, arr.getSiteCode());
        }
      }
    }
    catch (IOException ex)
    {
    }
    return sds;
  }
  /**
   * read wfdisc lines from is
   * @param is InputStream
   */
  public void read(InputStream is) throws BadFormatException, IOException
  {
    fWfdiscs = CssWfdisc.readAll(is);
    return;
  }

  /**
   * write sds to os
   * @param os OutputStream
   * @todo   Implement this com.garderel.fileformat.WaveFormat method
   */
  public void write(SiteDataSet sds, OutputStream os)
       throws IOException
  {
    throw new IOException("Cant write CSS yet!");
  }

  /**
   * standard filename from filedata
   * @param is InputStream
   * @return String
   */
  protected String constructFilename(InputStream is)
      throws IOException
  {
    return "cssfile.wfdisc";
  }

  /**
   * does data look like this format
   * @param is InputStream
   * @return boolean
   */
  public static boolean isThisFormat(InputStream is)
       throws IOException
  {
    // Data passes only if at least 80 bytes are available and the first line parses as a wfdisc
    // row. The stream is then reset to the mark.
    if (is.available() < 80)
      return false;
    is.mark(300);
    BufferedReader d
        = new BufferedReader(new InputStreamReader(is));
    String str = d.readLine();
    boolean okay = false;
    if (str != null)
    {
      CssWfdisc wf = new CssWfdisc();
      okay = wf.read(str);
    }
    is.reset();
    return okay;
  }
}
