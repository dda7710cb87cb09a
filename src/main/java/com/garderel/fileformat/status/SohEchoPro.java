/*
 * Reads and writes a small state-of-health text file of key=value lines holding temperature,
 * battery voltage and battery current. read fills a NamedSiteStatus from the stream, and
 * getSiteDataSet later wraps that status in a site, a channel set and one channel whose site name
 * comes from the file name, so read must run first. write produces the same lines, padded so that
 * isThisFormat's size check accepts the result.
 */
package com.garderel.fileformat.status;

import com.garderel.fileformat.WaveFormat;
import com.garderel.sitestatus.NamedSiteStatus;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.BadFormatException;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

public class SohEchoPro extends WaveFormat
{

  /**
   * Status parsed by the last read call; it stays null until then, and getSiteDataSet attaches it
   * as it is.
   */
  private SiteStatus _ss = null;

  public SohEchoPro()
  {
    fFormatName = "Echo Pro SOH";
    fExtension = "soh";
  }

  /***
   * Temperature=32 Battery_voltage=6.600 Battery_current=0.120
   ***/
  
  public void read(InputStream is) throws BadFormatException, IOException
  {
    // Only one read of up to 100 bytes is made, which matches the largest size isThisFormat
    // accepts.
    byte [] raw = new byte[100];
    int n = is.read(raw);
    for(int i=0; i<n; i++)
    {
      // Spaces become underscores because Properties treats a space as a key/value separator, so
      // "Battery voltage=6.600" is loaded under the key Battery_voltage.
      raw[i] = (raw[i]==' ' ? (byte)'_' : raw[i]);
    }
    
    // Create Site Status
    _ss = new NamedSiteStatus();
    
    try(ByteArrayInputStream bis = new ByteArrayInputStream(raw))
    {
      Properties props = new Properties();
      props.load(bis);
      _ss.fTemperature = getDouble(props, "Temperature");
      _ss.fBatteryVoltage = getDouble(props, "Battery_voltage");
      _ss.fSupplyCurrent = getDouble(props, "Battery_current");
    }

  }
  
  private double getDouble(Properties props, String key)
  {
    // A missing key and unparseable text both give -1000; for example, "Temperature=warm" yields
    // -1000.
    String txt = props.getProperty(key, "-1000");
    double val;
    try
    {
      val = Double.parseDouble(txt);
    }
    catch(Exception e)
    {
      val = -1000;
    }
    return val;
  }
  
  public SiteDataSet getSiteDataSet()
  {
    SiteDataSet sds = new SiteDataSet("soh");
    
    if(fFile!=null)
    {
      String filename = fFile.getName();

      SeisCalendar recordedTime =null;
      try
      {
        // A file name that SeisCalendar cannot parse leaves the recorded time null instead of
        // failing.
        recordedTime = new SeisCalendar(filename);
      }
      catch(Exception e)
      {
        recordedTime = null;
      }
      
      int l = filename.length();
      
      String sitename = null;
      
      // Names longer than 25 characters hold the site name from index 19 up to the next dot. When
      // no dot follows index 19, or the dot sits at 19, the last four characters are dropped
      // instead. For example, 19 characters followed by "ABC.soh" give "ABC".
      if(l > 25)
      {
        int dot = filename.indexOf('.', 19);
        if(dot < 20) dot = filename.length() - 4;
        sitename = filename.substring(19, dot);
      }
      
      // If we got the site name, build it:
      if(sitename != null)
      {
        SiteData sd = new SiteData(sitename);
        sd.putSiteStatus(_ss);
        sds.addChild(sd);
        
        // Now we need a ChannelSet for the channel
        ChannelSet cs = new ChannelSet("cs");
        sd.addChild(cs);
        
        // Now we need a Channel for "Z" 
        Channel chan = new Channel("z");
        cs.addChild(chan);
        
        // Empty array
        Waveform w = new Waveform();
        // The waveform gets an empty sample array along with the recorded time, which may be null.
        w.insertWaveform(new float[0],  recordedTime, 0, 1L);
        
        chan.fWaveforms.addWave(w);
      }
      
      
    }
    
    return sds;
  }

  /**
   * Writes the first site's status as the reader takes it: one "key=value" line each for
   * Temperature, Battery voltage and Battery current, then a comment line that brings the file to
   * the 80 to 100 bytes the format has.
   */
  public void write(SiteDataSet sds, OutputStream os) throws IOException
  {
    SiteData sd = (SiteData) sds.getFirstChild();
    SiteStatus ss = sd.getSiteStatus();
    String text = String.format(Locale.ROOT, "Temperature=%.1f\nBattery voltage=%.3f\nBattery current=%.3f\n#%s",
        ss.fTemperature, ss.fBatteryVoltage, ss.fSupplyCurrent, sd.getName());
    // Pads to at least 79 characters and cuts at 99, so with the newline the output is 80 to 100
    // bytes.
    text = String.format("%-79.99s\n", text);
    os.write(text.getBytes());
  }
  
  protected String constructFilename(InputStream is) throws IOException
  {
    return "echopro.soh";
  }

  public static boolean isThisFormat(InputStream is) throws IOException
  {
    int avail = is.available();

    // Input outside 80 to 100 available bytes is rejected before any bytes are read.
    if(avail<80 || avail > 100) return false;

    // mark and reset leave the stream at its start for the reader that follows.
    is.mark(12);
    byte [] buf = new byte[12];
    is.read(buf);
    is.reset();

    String head = new String(buf);

    if(head.equals("Temperature="))
    {
      return true;
    }

    return false;
  }

}
