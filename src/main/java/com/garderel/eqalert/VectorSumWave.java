package com.garderel.eqalert;

import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteData;
import com.garderel.wave.vectorsum.VectorSum;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handle creating and retaining the vector sum of a wave. Has a Channel
 * wrapper to calculate peak, times, etc.
 */
public class VectorSumWave {

  // Vector sum requested to be in which units
  private int units;
  private boolean displayInG;
  private float minHz; // filter corners
  private float maxHz;
  
  /**
   * 0 means no threshold line in toString.
   */
  private float minLevel = 0;
  private float maxLevel = 0;

  private float peak; // 0 until the peak has been computed
  private SeisCalendar peakTime = null;
  private int id; // test id whose peak we're keeping

  private Channel vectorSumWave = null;

       

  public VectorSumWave(char units, float minHz, float maxHz,
                          float minLevel, float maxLevel, int id, SiteData sd) {
    this(units, minHz, maxHz, id, sd);
    this.minLevel = minLevel;
    this.maxLevel = maxLevel;
  }

  /**
   * The units char is mapped to its index in MotionUnits.UNITSCHAR. An unmatched char leaves units
   * at 0.
   */
  public VectorSumWave(char units, float minHz, float maxHz, int id, SiteData sd) {
    setUnits(units);
    this.minHz = minHz;
    this.maxHz = maxHz;
    this.id = id;
    setWaveform(sd);
  }

  public void setDisplayInG(boolean g) {
    this.displayInG = g;
  }

  public void setMinLevel(float minlev) {
    this.minLevel = minlev;
  }
  
  public void setMaxLevel(float maxlev) {
    this.maxLevel = maxlev;
  }
  /**
   * Build the filtered vector sum channel from the component channels,
   * preferring channels in the requested units (as set in constructor),
   * then meters, then any known units. Leaves the vector sum null if
   * no suitable channels are found.
   * @param sd the site data holding the component channels
   * @see Channel
   */
  private void setWaveform(SiteData sd) {
    ArrayList<Channel> allChannels = sd.getChannelsNoSort();
    if (allChannels.isEmpty()) {
      return;
    }
    // Channels are picked in three passes: the requested units, then meters, then any known units.
    // Only channels with waveforms qualify.
    ArrayList<Channel> chans = null;
    for (Channel chan : allChannels) {
      if (!chan.hasWaveforms()) {
        continue;
       
      }
      if (chan.getUnits() == this.units) {
        chans = chan.getChannelSetWithSameUnits();
        break;
      }
    }
    if (chans == null) { // Try meters
      for (Channel chan : allChannels) {
        if (!chan.hasWaveforms()) {
          continue;
         
        }
        if (chan.getUnits() == 2) { // meters
          chans = chan.getChannelSetWithSameUnits();
          break;
        }
      }
    }
    if (chans == null) {
      for (Channel chan : allChannels) { // Just get anything
        if (chan.hasWaveforms()) {
          if (chan.getUnits() != 0) { // not unknown units
            chans = chan.getChannelSetWithSameUnits();
            break;
          }
        }
      }
    }
    // Components without waveforms are removed so only data-bearing channels are summed.
    if (chans != null) {
      Iterator<Channel> iter = chans.iterator();
      while (iter.hasNext()) {
        Channel c = iter.next();
        if (!c.hasWaveforms()) {
          iter.remove();
        }
      }
      
    // The sum is requested in this.units even when chans came from the meters or fallback pass.
    VectorSum vectorSum = new VectorSum(chans);
    vectorSumWave = vectorSum.makeVectorSumChannelWithFilter(this.units, this.minHz, this.maxHz);
    } else {
      // Null makes isValid false and getPeak return 0.
      vectorSumWave = null;
    }
    
  }

  /** Return string representation of peak value and filter,
      with a UTC zoned time and no millisecond or tenths */
  @Override
  public String toString() {
      return toString(false, false);
  }
  

  public String getPGx() {
      // Where the UNITSCHAR entry is 'a', this gives "PGA".
      return "PG" + Character.toUpperCase(MotionUnits.UNITSCHAR[this.units]);
  }
      
  /** Return string representation of peak value and filter for a message.*/
  public String toString(boolean fineTime, boolean showLocalTime) {
      SeisCalendar time = new SeisCalendar(getPeakTime());
      String tzTxt; 
      if (showLocalTime) {
        int tzMillisecs = time.getZoneMillisecs();
        // The zone offset is added so the text shows local wall time, labelled with that offset.
        time.addMilliseconds(tzMillisecs); 
        tzTxt = time.getTimeZoneOffsetStr();
      } else {
        tzTxt = "UTC";
      }
      String s = "Time " + time.getDateTimeText(fineTime ? 3:0) + " " + tzTxt + SeisFormat.fn;
      s += "Peak " + this.getStrInMm(this.getPeak()) + " " + getPGx();
      // Add some text describing filter corners if any here.
      if (minHz != 0 || maxHz != 0) {
        // A maxHz of 0 or from 999 up counts as no upper corner. minHz 0.1 with maxHz 0 gives "
        // (>0.1Hz)".
        if (maxHz >= 999 || maxHz == 0) {
          s += " (" + ">" + minHz + "Hz)";
        } else {
          s += " (" + minHz + "-" + maxHz + "Hz)";
        }
      }
      // Add some text describing threshold values if exceeded
      float above = getPeak() - minLevel;
      // The threshold line appears only for a positive minLevel that the peak reaches.
      if (above >= 0 && minLevel > 0) {
        s += SeisFormat.fn + getStrInMm(above) + " above threshold "
            + getStrInMm(minLevel);
      }
      return s;
  }
  
 
  
    private String getStrInMm(float trueValue) {
      trueValue = Math.abs(trueValue);
      String str;
      if (units == 3 && displayInG) { // acceleration shown in g
          // Uses standard gravity. 0.0049 m/s² gives g ≈ 0.0005; log10 ≈ -3.3 truncates to -3,
          // giving 7 places.
          float g = trueValue / 9.80665F;
          int places = Math.max(0, -(int)Math.log10(g) + 4);
          str = String.format("%." + places + "fg", g);
      } else {
          // Decimal places shrink as magnitude grows. 0.0123 gives 12.3 mm; log10 ≈ 1.09 truncates
          // to 1, giving 3 places. From 10000 up there are 0 places. A zero value also gets 0
          // places, because (int) of -Infinity is Integer.MIN_VALUE and its negation plus 4 stays
          // negative.
          float mm = trueValue * 1000.0f;
          String unitsStr = "m" + MotionUnits.UNIT_SUFFIX_NOUNICODE[units];
          int places = Math.max(0, -(int)Math.log10(mm) + 4);
          str = String.format("%." + places + "f %s", mm, unitsStr);
     }
      return str;
  }

    private void setUnits(char unit) {
      for (int i = 0; i < MotionUnits.UNITSCHAR.length; i++) {
        if (unit == MotionUnits.UNITSCHAR[i]) {
          this.units = i;
          return;
        }
      }
    }


  /**
   * Get the peak value of the vector sum wave.
   *  @return the peak value
   *  @see #vectorSumWave
   */
  public float getPeak() {
    if (this.vectorSumWave == null) {
      System.out.println("ERROR - VectorSumWave.getPeak - No waveform to test");
      return 0;
    }
    // The peak is computed lazily once. A stored peak of 0 or less is recomputed on every call.
    if (this.peak <= 0) {
      this.vectorSumWave.getPeak();
      this.peakTime = vectorSumWave.getPeakTime();
      // Stored as a true value via getTrueValueM, not as raw counts.
      this.peak = vectorSumWave.getTrueValueM(vectorSumWave.getPeak());
    }
    return peak;
  }

  /**
   * Get the time of the peak value.
   * @return a SeisCalendar with the time of the peak value
   * @see #peakTime
   */
  public SeisCalendar getPeakTime() {
      // Normally set by getPeak. If called first, it is taken from the full start-to-stop span.
      if (vectorSumWave == null) {
          // With no vector sum, a new default calendar is returned.
          return new SeisCalendar();
      }
      if (peakTime == null) {
          peakTime = this.vectorSumWave.getPeakCalendar(this.vectorSumWave.getStartCalendar(), this.vectorSumWave.getStopCalendar());
      }
      return peakTime;
  }

  /**
   * Get the id.
   * @return the id
   * @see #id
   */
  public int getId() {
      return id;
  }
  
    public SeisCalendar getStartTime() {
      if (vectorSumWave == null) {
          // With no vector sum, a new default calendar is returned.
          return new SeisCalendar();
      }
      return vectorSumWave.getStartCalendar();
  }

    
    public float getMinHz() {
        return minHz;
    }
    
    public float getMaxHz() {
        return maxHz;
    }

  /**
   * Does this alert have a non-null vectorSumWave Channel representing
   * the 3-component channels necessary to make a vector sum for this threshold?
   * @return true if this alert has a non-null vectorSumWave channel, false otherwise.
   * @see #vectorSumWave
   */
  public boolean isValid() {
     return vectorSumWave != null;
  }

}
