/*
 * Parses a comma-separated histogram text stream line by line into the `_histogram` object, then
 * turns its status records into voltage, temperature and peak time series. `read` routes each line
 * by its content and first character. Sensor-2 keys and '#' lines set calibration fields, a line
 * starting with a quote supplies the column keys, and lines starting with '2' become timestamped
 * rows. Calibration lines must come before the key line, because `readKeys` copies the fields into
 * the histogram's channel calibrations at that moment. `getSiteDataSet` then uses
 * `_sampleIntervalSeconds`, taken from hist_period or computed after reading, to fill gaps between
 * records.
 */
package com.garderel.fileformat.histogram;

import com.garderel.fileformat.HistogramFormat;
import com.garderel.seismology.MotionUnits;
import com.garderel.sitestatus.HistogramStatus;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.TimeSeries;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Reads the Histogram CSV text file format.
 * 
 */
public class HistogramCsv extends HistogramFormat 
{ 
  /**
   * Set as the site data set name of every series built by `makeTimeseries`.
   */
  public static final String SDS_NAME = "histogram"; 
  /**
   * Each sensitivity stays 1 unless a line with the matching key sets it.
   */
  float _sensE = 1;    // Sensor descriptions
  float _sensN  = 1;
  float _sensZ = 1;
  float _sensO = 1;
  float _sens = 1;
  float _cpv = 1;
  float _gain = 1;
  /**
   * Primary sensor units, overridden by a unit_3D or plain unit key.
   */
  int _units = MotionUnits.VELOCITY;
  /**
   * Second-sensor values, set by sens_B, unit_B or unit_1D lines.
   */
  float _sens2 = 1;    // Sensor2 related values
  int _units2  = MotionUnits.PRESSURE;
  /**
   * Seconds between samples; 0 means unknown, and `read` then derives it from the parsed rows.
   */
  int _sampleIntervalSeconds = 0;

  /**
   * Shared by every `readRow` call to parse each row's timestamp.
   */
  SeisCalendar _cal = new SeisCalendar();
  
  /** 
   * Construct a histogram csv format
   */
  public HistogramCsv() 
  {
    fFormatName = "Histogram CSV";
    fExtension = "hist.csv";
  }
  
  /**
   * Returns true if this input stream appears to contain a 
   * histogram in a supported format.
   * @param is The input stream.
   * @return true if this is an acceptable format, false if not
   * @throws IOException if error
   */
  public static boolean isThisFormat(InputStream is) throws IOException 
  {
    int avail = is.available();
    // Only bytes available without blocking are examined, so a stream with fewer than 256 such
    // bytes is rejected.
    if (avail < 256) return false; // arbitrary requirement, file must be > 255 bytes
    
    // The mark limit equals the bytes read, so `reset` returns the stream to its start for the
    // real reader.
    is.mark(avail);
    byte[] b = new byte[avail];
    is.read(b);
    is.reset();
    // Bytes are decoded with the platform default charset, and any occurrence of the word anywhere
    // in the buffer is accepted.
    String str = new String( b );
    return str.contains("Histogram");
  }

  /**
   * Constructs a name for the file.
   * @param is The input stream.
   * @return the constructed filename
   * @throws IOException if error
   */
  @Override
  protected String constructFilename(InputStream is) throws IOException 
  {
    // The same name is returned whatever the stream holds.
    return "histogram.csv";
  }
  
  /**
   * Read a histogram from an input stream in a supported format 
   * @param is The input stream.
   * @throws IOException if error
   */
  @Override
  public void read(InputStream is) throws IOException 
  {
    // Try-with-resources closes the reader and with it the given stream.
    try( BufferedReader br = new BufferedReader(new InputStreamReader(is)); ) 
    {
      String line;
      while ((line = br.readLine()) != null) 
      {
        // Empty lines must be skipped here because `charAt(0)` below would throw on them.
        if (line.length() <= 0) continue;
        if (line.contains("sensor channel O")) continue; 
        
        
        // Sensor-2 keys are checked before the first-character switch, so such a line is consumed
        // here whatever it starts with. The key must lie after index 0 and before the first '=';
        // for "#sens_B=2.5" the key is at 1 and '=' at 7, so `_sens2` becomes 2.5. A bad number is
        // printed and the old value kept.
        if (line.contains("sens_B"))
        {
          int equals = line.indexOf('=');
          if (equals > 0) 
          {
            String val = trimQuotes(line.substring(equals+1));
            try
            {
              int keypos = line.indexOf("sens");
              if (keypos > 0 && keypos < equals) { _sens2 = Float.parseFloat(val); }
            }
            catch(NumberFormatException nfe) { System.out.println("Can't read: "+line); }
          }
          continue;
        }
        else if (line.contains("unit_B"))
        {
          int equals = line.indexOf('=');
          if (equals > 0) 
          {
            String val = trimQuotes(line.substring(equals+1));
            int keypos = line.indexOf("unit");
            if (keypos > 0 && keypos < equals) { _units2 = MotionUnits.getUnits(val); }
          }
          continue;
        }
        
        // Data rows are recognised by a leading '2' as in "2015-07-01 00:00:00"; any other first
        // character is printed and ignored.
        switch (line.charAt(0)) 
        {
          case '#':
            readHashLine(line);
            break;
        
          case '"':
            readKeys(line);
            break;
          
          case '2':
            readRow(line);
            break;
          
          default:
            System.out.println("??? "+line);
            break;
        }
      }
      
      // A positive hist_period read earlier takes precedence; otherwise the interval is computed
      // from the collected rows.
      if (_sampleIntervalSeconds == 0)
        _sampleIntervalSeconds = _histogram.calcSampleInterval();
    }
    catch(Exception ioe) 
    { 
      // The exception is printed and rethrown unchanged to the caller.
      ioe.printStackTrace(System.out); 
      throw ioe;
    }
  }
  
  /**
   * Read a line that starts with '#'.
   * These lines contain some value we want to collect..
   */
  private void readHashLine(String line) 
  {
    // Keys are tested in order and the first match returns, which matters because `indexOf`
    // matches substrings. unit_3D and unit_1D must precede plain unit, and sens_E/N/Z must precede
    // sens; otherwise "#sens_E=2" would set `_sens`. Requiring keypos > 0 skips the leading '#'.
    int equals = line.indexOf('=');
    if (equals > 0) 
    {
      String val = trimQuotes(line.substring(equals+1));
      int keypos;

      keypos = line.indexOf("Site");
      if (keypos > 0 && keypos < equals) {_histogram.station = val; return; }
      
      keypos = line.indexOf("Serial");
      if (keypos > 0 && keypos < equals) {_histogram.serial = val; return; }
      
      keypos = line.indexOf("unit_3D");
      if (keypos > 0 && keypos < equals) {_units = MotionUnits.getUnits(val); return; }
      
      keypos = line.indexOf("unit_1D");
      if (keypos > 0 && keypos < equals) { _units2 = MotionUnits.getUnits(val); return; }
 
      keypos = line.indexOf("unit");
      if (keypos > 0 && keypos < equals) { _units = MotionUnits.getUnits(val); return; }
      
      // A bad number prints the line and leaves the field unchanged.
      try
      {
        keypos = line.indexOf("sens_E");
        if (keypos > 0 && keypos < equals) { _sensE = Float.parseFloat(val); return; }
        
        keypos = line.indexOf("sens_N");
        if (keypos > 0 && keypos < equals) { _sensN = Float.parseFloat(val); return; }
 
        keypos = line.indexOf("sens_Z");
        if (keypos > 0 && keypos < equals) { _sensZ = Float.parseFloat(val); return; }
 
        keypos = line.indexOf("sens");
        if (keypos > 0 && keypos < equals) { _sens = Float.parseFloat(val); return; }
 
        keypos = line.indexOf("cpv");
        if (keypos > 0 && keypos < equals) { _cpv = Float.parseFloat(val); return; }
  
        keypos = line.indexOf("gain");
        if (keypos > 0 && keypos < equals) { _gain = Float.parseFloat(val); }
  
        keypos = line.indexOf("hist_period");
        if (keypos > 0 && keypos < equals) 
        { 
          int period = Integer.parseInt(val);
          // A zero or negative period is ignored, leaving the interval to be computed after
          // reading.
          if (period > 0) _sampleIntervalSeconds = period;
        }
      }
      catch(NumberFormatException nfe) { System.out.println("Can't read: "+line); }
    }
  }
  
  /**
   * Trims whitespace and at most one leading and one trailing double quote, so ' "ABC" ' becomes
   * "ABC". Null or strings shorter than 2 characters are returned as they are, without trimming.
   */
  protected String trimQuotes(String s) 
  {
    if (s != null && s.length() >= 2) 
    {
      s = s.trim();
      if (s.startsWith("\"")) s = s.substring(1);
      if (s.endsWith("\"")) s = s.substring(0, s.length()-1);
      s = s.trim();
    }
    return s;
  }

  
  /**
   * Read a line that starts with a quote.
   * These lines contain the keys.
   */
  private void readKeys(String line) 
  {
    // Keys are appended, so their order matches the column order that `readRow` relies on.
    String[] items = line.split(","); // names are assumed to have no embedded commas
    for (String item : items) 
    {
      String key = trimQuotes(item);
      _histogram.keys.add(key);
    }
    
    // Now do everything that needed _units & _sens values
    _histogram.cc.setValues(_cpv, _sens, _gain, _units);
    // The second sensor shares cpv and gain with the first; the E, N, Z and O calibrations use cpv
    // and gain of 1.
    _histogram.cc2.setValues(_cpv, _sens2, _gain, _units2);
    _histogram.ccE.setValues(1.0f, _sensE, 1.0f, _units);
    _histogram.ccN.setValues(1.0f, _sensN, 1.0f, _units);
    _histogram.ccZ.setValues(1.0f, _sensZ, 1.0f, _units);
    _histogram.ccO.setValues(1.0f, _sensO, 1.0f, _units2);
  }
  
  /**
   * Read a line that starts with '2'.
   * These lines contain values to collect.
   */
  private void readRow(String line) 
  {
    String[] items = line.split(",");
    // A row is kept only if it has more than one column, exactly as many columns as there are keys
    // and a 19-character timestamp. Rows before the key line are therefore dropped while keys is
    // empty.
    if (items.length > 1 && items.length == _histogram.keys.size() && items[0].length() == 19) 
    {
      // Parse the time format (2015-07-01 00:00:00)
      boolean oktime = _cal.set(items[0]);  
      if (oktime) 
      {
        // Values are stored in column order after the time column; one unparsable value drops the
        // whole row.
        HistRow row = new HistRow();
        row.msec = _cal.getMillisec();
        boolean okrow = true;
        for (int i=1; i<items.length; i++)
        {
          String item = items[i];
          try {
            float f = Float.parseFloat(item);
            row.add(f);
          }
          catch(NumberFormatException nfe) { System.out.println("Cant read ["+item+"] in ["+line+"]");  okrow=false; }
        }
        
        if (okrow) 
        {
          _histogram.rows.add(row);
        }
      }
    }      
  }
  
  /** 
   * Get SiteDataSet containing the histogram in TimeSeries format 
   * @see com.garderel.wave.SiteDataSet
   */
  @Override
  public SiteDataSet getSiteDataSet() 
  {
    // Builds evenly spaced series by walking the statuses with an expected time that advances by
    // the interval. Only hour, minute and second are compared. With a 600 s interval and records
    // at 00:00, 00:10 and 00:40, the 00:40 record finds 00:20 expected. The previous record is
    // repeated for 00:20 and 00:30, giving five samples.
    SiteDataSet sds = new SiteDataSet();
    
    ArrayList<HistogramStatus> histogramStatuses = _histogram.getHistogramStatuses();
    // With no statuses the caller gets null, not an empty set.
    if ( histogramStatuses.isEmpty() )
      return null;
    
    SeisCalendar expected = new SeisCalendar(histogramStatuses.get(0).fReceived);
    HistogramStatus prev = histogramStatuses.get(0);
    LinkedList<HistogramStatus> hss = new LinkedList<HistogramStatus>();
    for ( HistogramStatus hs : histogramStatuses ) 
    {
      if ( expected.getHour() == hs.fReceived.getHour() && 
           expected.getMinute() == hs.fReceived.getMinute() && 
           expected.getSecond() == hs.fReceived.getSecond() )
      {
        hss.add(hs);
      }
      else
      {
        // A repeated timestamp is dropped without advancing the expected time.
        if ( hs.fReceived.equals(prev.fReceived) )
          continue;
        // With an interval of 0 no gap is filled, since the loop would never end.
        while ( _sampleIntervalSeconds > 0 && hs.fReceived.after(expected) ) 
        {
          hss.add(prev);
          expected.addSeconds(_sampleIntervalSeconds);
        }
        hss.add(hs);
      }
      expected.addSeconds(_sampleIntervalSeconds);
      prev = hs;
    }
    
    // Every series below is indexed like `hss`, and its start time is the first kept record's
    // time.
    TimeSeries ts = makeTimeseries();
    ts.fUnits = MotionUnits.VOLTAGE;
    ts.fChannelName = "Voltage";
    ts.cc.setUnits(ts.fUnits);
    float [] volts = new float[hss.size()];
    for (int i = 0; i < hss.size(); i++) 
    {
      HistogramStatus hs = hss.get(i);
      volts[i] = hs.fVoltage;
      if ( ts.fStartTime == null )
        ts.fStartTime = hs.fReceived;
    }
    if ( volts.length > 0 ) 
    {
      ts.fSamples = volts;
      sds.insertTimeseries(ts, false);
      ts.fStartTime = null;
    }
    
    ts = makeTimeseries();
    ts.fUnits = MotionUnits.TEMPERATURE;
    ts.fChannelName = "Temp";
    ts.cc.setUnits(ts.fUnits);
    float [] temps = new float[hss.size()];
    for (int i = 0; i < hss.size(); i++) 
    {
      HistogramStatus hs = hss.get(i);
      temps[i] = hs.fTemp;
      if ( ts.fStartTime == null )
        ts.fStartTime = hs.fReceived;
    }
    if ( temps.length > 0 ) 
    {
      ts.fSamples = temps;
      sds.insertTimeseries(ts, false);
      ts.fStartTime = null;
    }
    
    // Each peak sum is converted through the histogram's "sum" conversion, with units taken from
    // `cc` as set by `readKeys`.
    if (_histogram.hasPeakValues())
    {
      ts = makeTimeseries();
      ts.fUnits = _histogram.cc.getUnits();
      ts.fChannelName = "Vector Peak";
      ts.cc.setUnits(_histogram.cc.getUnits());
      ts.fZeroPos = Channel.BOTTOMZERO;
      float [] sums = new float[hss.size()];
      for (int i = 0; i < hss.size(); i++) 
      {
        HistogramStatus hs = hss.get(i);
        float converted = _histogram.convertPeakToStandardUnits("sum", hss.get(i).fSumValue);
        sums[i] = converted;
        if ( ts.fStartTime == null )
          ts.fStartTime = hs.fReceived;
      }
      if ( sums.length > 0 ) 
      {
        ts.fSamples = sums;  // assign the data to the ts
        sds.insertTimeseries(ts, false); // record in sitedataset
        ts.fStartTime = null;
      }
    }
    
    // Built only when O values exist; it uses the "chO" conversion and the second sensor's units
    // from `cc2`.
    if (_histogram.hasOValues())
    {
      ts = makeTimeseries();
      ts.fUnits = _histogram.cc2.getUnits();
      ts.fChannelName = "O Peak";
      ts.cc.setUnits(_histogram.cc2.getUnits());
      ts.fZeroPos = Channel.BOTTOMZERO;
      float [] oVals = new float[hss.size()];
      for (int i = 0; i < hss.size(); i++) 
      {
        HistogramStatus hs = hss.get(i);
        float converted = _histogram.convertPeakToStandardUnits("chO", hss.get(i).fOValue);
        oVals[i] = converted;
        if ( ts.fStartTime == null )
          ts.fStartTime = hs.fReceived;
      }
      if ( oVals.length > 0 ) 
      {
        ts.fSamples = oVals;
        sds.insertTimeseries(ts, false); 
        ts.fStartTime = null;
      }
    }
 
    return sds;
  }
  
 
  /** Make timeseries */
  private TimeSeries makeTimeseries() 
  {
    TimeSeries ts = new TimeSeries();
    ts.fSiteDataSetName = SDS_NAME;  
    ts.fChannelSetName = "";
    // Site name comes from the Site key of a '#' line.
    ts.fSiteName = _histogram.station;
    ts.fStartTime = null;
    // 600 s gives 600,000,000 microseconds. The product is taken in long, so an hour gives
    // 3,600,000,000.
    ts.fMicrosecsPerSample = _sampleIntervalSeconds*1000000L;
    ts.fZeroPos = Channel.CUSTOMZERO;
    return ts;
  }
  
  /**
   * When toString is called, dump it all
   */
  @Override
  public String toString() 
  {
    return _histogram.toString();
  }

  /**
   * Just here for testing
   */
  public static void main(String[] args) 
  {
    String path = "/home/user/Desktop/histotest.csv";
    HistogramCsv h = new HistogramCsv();
    try {
      h.read(new File(path));
      System.out.println(h);

      System.out.println();
      System.out.println("Datetime                      Voltage");
      // Prints the raw, unconverted values of the Voltage column with their times.
      ArrayList<HistPair> pairs = h._histogram.getValues("Voltage");

      SeisCalendar cal = new SeisCalendar();
      for (HistPair pair : pairs) {
        cal.setMillisec(pair.msec);
        System.out.println(cal+"  "+pair.value);
      }
    }
    catch(Throwable t) { t.printStackTrace(System.out); }
    System.out.println("------end------");
  }
  
  /**
   * Applies the same key-before-'=' rule as the sens_B and unit_B handling in `read` to a separate
   * sensitivity line and unit line.
   */
  private void readSensor2(String sens, String unit) 
  {
    int equals = sens.indexOf('=');
    if (equals > 0) 
    {
      String val = trimQuotes(sens.substring(equals+1));
      try
      {
        int keypos = sens.indexOf("sens");
        if (keypos > 0 && keypos < equals) { _sens2 = Float.parseFloat(val); }
      }
      catch(NumberFormatException nfe) { System.out.println("Can't read: "+sens); }
    }
    
    equals = unit.indexOf('=');
    if (equals > 0) 
    {
      String val = trimQuotes(unit.substring(equals+1));
      int keypos;
      keypos = unit.indexOf("unit");
      if (keypos > 0 && keypos < equals) { _units2 = MotionUnits.getUnits(val); }
    }
  }

  /**
   * Copies the list in order into a new primitive array of the same length.
   */
  private float[] getArray(LinkedList<Float> ll) 
  {
    float[] arr = new float[ll.size()];
    for (int i = 0; i < arr.length; i++) 
      arr[i] = ll.get(i);
    return arr;
  }
  
}
