/*
 * Holds the logical records of one channel as a TreeSet in LogicalRecord's natural order. Its
 * network, station, location and channel names come either from the constructor or from the first
 * record added. add also tracks the records that carry P-phase and peak-amplitude blockettes, and
 * setPPhase and setPeakAmp move those blockettes to the record chosen by findLogicalRecord. The
 * time correction is stored per record in microseconds, and setSync and getSync convert between it
 * and seconds.
 */
package com.garderel.fileformat.seed;

import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;

import java.util.Collection;
import java.util.TreeSet;

public class SeedChannel extends TreeSet<LogicalRecord> implements Comparable<SeedChannel>
{
  /**
   * Station, channel and network joined with no separator; the key-only constructor leaves the
   * name fields null until add fills them from the first record.
   */
  String fKey = null;
  String fNetwork = null;
  String fStation = null;
  String fLocation = null;
  String fChannel = null;
  LogicalRecord fPPhaseRecord = null;
  LogicalRecord fPeakAmpRecord = null;

  public SeedChannel(String key)
  {
    fKey = key;
  }
  
  public SeedChannel(String network, String station, String location, String channel)
  {
    fStation = station;
    fLocation = location;
    fChannel = channel;
    fNetwork = network;
    // For example, station ABC, channel HHZ and network XX give ABCHHZXX, so two locations with
    // those names share one key.
    fKey = fStation+fChannel+fNetwork;
  }
  
  public boolean isKey(String key)
  {
    return key.equals(fKey);
  }
  
  public String getKey()
  {
    return fKey;
  }
  
  /**
   * SeedChannels is a TreeSet, so channels with equal keys count as one element there.
   */
  public int compareTo(SeedChannel chan)
  {
    return getKey().compareTo(chan.getKey());
  }
  
  public String toString()
  {
    String str = "***************Seed Channel"+SeisFormat.fn;
    for (LogicalRecord rec : this)
    {
      str += rec+SeisFormat.fn;
    }
    return str;
  }
  
  LogicalRecord firstRec() { return first(); }
  String getNetwork() { return fNetwork; }
  String getStation() { return fStation; }
  String getLocation() { return fLocation; }
  String getChannel() { return fChannel; }
  
  @Override
  public boolean add(LogicalRecord rec)
  {
    if (fNetwork == null)
    {
      fNetwork = rec.getNetwork();
      fStation = rec.getStation();
      fLocation = rec.getLocation();
      fChannel = rec.getChannel();
    }
    // A later record with a blockette replaces the reference, and this happens before the rate
    // check, so a record rejected for a rate of 0 or less can still be referenced.
    if (rec.getPPhaseBlockette() != null) fPPhaseRecord = rec;
    if (rec.getPeakAmpBlockette() != null) fPeakAmpRecord = rec;
    
    if (rec.getSamplesPerSec() > 0) return super.add(rec); else return false;
  }
  
  public void add(float[] samples, double samplesPerSec, SeisCalendar startTime)
  {
    // size of data portion of 512 byte record
    int recordSize = 512;
    int headerSize = 128;
    // Each record carries 384 data bytes, that is 512 minus the 128-byte header.
    int dataSize = recordSize-headerSize;
    Collection<SeedWave> waves = SeedWave.makeWaves(samples, dataSize);
    int numSamps = 0;
    for (SeedWave wave : waves)
    {
      // A record's start is the start time plus the samples already placed, divided by the rate:
      // at 100 sps, after a first chunk of 300 samples the second record starts 3.0 s later. A
      // record that fails to build is dropped without advancing the count.
      double secs = numSamps/samplesPerSec;
      SeisCalendar recTime = new SeisCalendar(startTime);
      recTime.addSeconds(secs);
      try
      {
        LogicalRecord rec = new LogicalRecord(wave, recTime,
                                              (float)samplesPerSec,
                                              getNetwork(),
                                              getStation(),
                                              getLocation(),
                                              getChannel());

        add(rec);
        numSamps += wave.getNumSamples();
      }
      catch (Exception ex) {/* no op */};
    }

  }
  
  public int getSize()
  {
    int n = 0;
    for (LogicalRecord rec : this)
    {
      n += rec.getLogicalRecordSize();
    }
    return n;
  }
  
  /**
   * Writes the records back to back from offset in set order and returns the bytes written; b
   * needs room for getSize bytes past offset.
   */
  public int write(byte[] b, int offset)
  {
    int n = 0;
    for (LogicalRecord rec : this)
    {
      n += rec.write(b, offset+n);
    }
    return n;
  }
  
  /** all values are in microseconds */
  public void setTimeCorrection(int microsecs)
  {
    for (LogicalRecord rec : this)
    {
      rec.setTimeCorrection(microsecs);
    }    
  }
  
  /**
   * Read from the first record only; an empty channel reports 0.
   */
  public int getTimeCorrection()
  {
    if (size() > 0) return firstRec().getTimeCorrection();
    else return 0;
  }
  
  /** value is in seconds (e.g 4.75 secs) */
  public void setSync(double sync)
  {
    // If sync is greater than 30 secs
    // Force it to be the negative value
    if (sync > 30) sync -= 60;
    // Truncated to whole microseconds: 4.75 s gives 4750000, while 45 s first becomes -15 s and
    // gives -15000000. The value goes into each record, so only records already added receive it.
    int tc = (int)(sync*1.e6);
    setTimeCorrection(tc);
  }
  
  public double getSync()
  {
    int tc = getTimeCorrection();
    // Reverses setSync: -15000000 gives -15 s, which is reported as 45, while a stored 30 s stays
    // 30.
    double sync = tc/1.e6;
    // Negative values get negative corrections
    if (sync < 0) sync += 60.;
    return sync;
  }
  
  public void setPeakAmp(SeisCalendar onset, float peakAmp, float frequency)
  {
    // The blockette is removed from the previous record first. If no record starts at or before
    // onset, nothing is attached and getPeakAmpBlockette returns null.
    if (fPeakAmpRecord != null) fPeakAmpRecord.setPeakAmpBlockette((Blockette200)null);
    fPeakAmpRecord = findLogicalRecord(onset);
    if (fPeakAmpRecord != null) fPeakAmpRecord.addPeakAmp(onset,peakAmp,frequency);
  }
  public Blockette200 getPeakAmpBlockette()
  {
    if (fPeakAmpRecord != null)
    {
      Blockette200 block = fPeakAmpRecord.getPeakAmpBlockette();
      if (block != null) return block;
    }
    return null;
  }
  
  public void setPPhase(SeisCalendar onset)
  {
    // Follows the same steps as setPeakAmp, for the P-phase blockette.
    if (fPPhaseRecord != null) fPPhaseRecord.setPPhaseBlockette((Blockette200)null);
    fPPhaseRecord = findLogicalRecord(onset);
    if (fPPhaseRecord == null) fPPhaseRecord = findLogicalRecord(onset);

    if (fPPhaseRecord != null) fPPhaseRecord.addPPhase(onset);
  }
  public SeisCalendar getPPhase()
  {
    if (fPPhaseRecord != null)
    {
      Blockette200 block = fPPhaseRecord.getPPhaseBlockette();
      if (block != null) return block.getOnsetCal();
    }
    return null;
  }
  /**
   * Scans every record and keeps the latest start that is not after cal. For starts at 10:00:00,
   * 10:00:03 and 10:00:06 and cal 10:00:04, it returns the 10:00:03 record. A start equal to cal
   * counts, and null means cal precedes every record.
   */
  public LogicalRecord findLogicalRecord(SeisCalendar cal)
  {
    LogicalRecord best = null;
    for (LogicalRecord rec : this)
    {
      if (!rec.getStartCal().after(cal))
      {
        if (best == null) best = rec;
        else if (rec.getStartCal().after(best.getStartCal()))
        {
          best = rec;
        }
      }
    }
    return best;
  }
  
  public void repair()
  {
    LogicalRecord prev = null;
    
    int betterDoy = 0;
    
    for (LogicalRecord rec : this)
    {
      if (prev != null)
      {
        SeisCalendar recstart = rec.fHeader.fStartTime;
        SeisCalendar prevstart = prev.fHeader.fStartTime;
        long ups = rec.fHeader.usecsPerSample();
        // Gap in microseconds between this record's start and the previous record's end. At 100
        // sps (10000 µs per sample), a gap of 10000 or 20000 moves this record's start back by
        // that amount, changing the header calendar in place.
        long delta = recstart.getMicrosec() - prev.fHeader.endMicroseconds();
        if (delta == ups || delta == ups*2) 
        {
          recstart.addMicroseconds(-delta);
          if (LogicalRecord.DEBUG)
          {
            String nsc = rec.getNetwork()+":"+rec.getStation()+":"+rec.getChannel();
            System.out.printf("SEED PACKET SAMPLE GAP %s %d usecs\n",nsc,delta);
          }
        }
        // Check for GECKO DOY (DOY 1 @ midnight)
        if (Math.abs(delta) > 86400*1000000L)
        {
          // Gaps of more than a day where either record falls on day of year 1 change no start
          // time; they only produce the debug message after the loop.
          if (recstart.getDayOfYear() == 1 || prevstart.getDayOfYear() == 1)
          {
            if (recstart.getDayOfYear() == 1) betterDoy = prevstart.getDayOfYear();
            else betterDoy = recstart.getDayOfYear();
          }
        }
      }
      prev = rec;
    }
    if (betterDoy > 0 && prev != null && LogicalRecord.DEBUG)
    {
      String nsc = prev.getNetwork()+":"+prev.getStation()+":"+prev.getChannel();
      System.out.println("GECKO DOY BUG in "+nsc);
    }
  }

}
