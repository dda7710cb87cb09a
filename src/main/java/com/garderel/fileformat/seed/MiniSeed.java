/*
 * Converts between miniSEED records, held as SeedChannel objects in fSeedChannels, and the
 * SiteDataSet tree of network, site, channel set and channel. read replaces fSeedChannels with the
 * channels parsed from a stream. getSiteDataSet turns each of them into a small tree with
 * waveforms and P and MAX arrivals, then merges the trees. Writing resets the DataHeader sequence
 * count and clears fSeedChannels. It then builds a SeedChannel for each channel that has a
 * waveform, renaming the channel to a band, instrument and orientation code, and emits the bytes
 * of every record in channel-key order.
 */
package com.garderel.fileformat.seed;

import com.garderel.fileformat.WaveFormat;
import com.garderel.seismology.MotionUnits;
import com.garderel.util.BadFormatException;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class MiniSeed extends WaveFormat
{
  /**
   * When true, SeedChannels.read calls repair on every channel it parses; being static, it applies
   * to every reader at once.
   */
  public static boolean DO_REPAIR = false;
  
  /**
   * Records held by this instance; read swaps in a new set, while write and append clear it and
   * rebuild it from a SiteDataSet.
   */
  protected SeedChannels fSeedChannels = new SeedChannels();
  
  public MiniSeed()
  {
    fFormatName = "miniseed";
    fExtension = "ms";
    _doReadMetaFile = true;
  }

  /**
   * Counter shared by all instances for generated names; it wraps after 30000, so the name after
   * miniseed.30000.ms is miniseed.0.ms and names repeat from there.
   */
  protected static int _n = 0;
  
  @Override
  protected String constructFilename(InputStream is) throws IOException
  {
    // Only marks the stream; nothing is read, so the name depends on the counter alone.
    is.mark(1);
    _n++;
    if (_n > 30000) _n = 0;
    return "miniseed." + _n + "." + fExtension;
  }

  @Override
  public SiteDataSet getSiteDataSet()
  {
    // Each channel is converted on its own, and channels that yield null (no station, or a blank
    // station or channel name) are left out of the merged set.
    Iterator iter = fSeedChannels.iterator();
    SiteDataSet sds = new SiteDataSet();
    while (iter.hasNext())
    {
      SeedChannel chan = (SeedChannel) iter.next();
      SiteDataSet chanSds = getSiteDataSet(chan);
      if (chanSds != null) sds.merge(chanSds);
    }
    return sds;
  }

  @Override
  public void write(SiteDataSet sds, OutputStream os) throws IOException
  {
    // The sequence count is reset before add creates the new records, then only the channels of
    // sds are encoded into one byte array.
    DataHeader.resetSequenceCount();
    fSeedChannels.clear();
    add(sds);
    byte[] b = fSeedChannels.write();
    os.write(b);
  }
  
  public void append(SiteDataSet sds, File f)
  {
    fSeedChannels.clear();
    add(sds);
  }

  @Override
  public void read(InputStream is) throws IOException,BadFormatException
  {
    // Any channels held before are dropped, so the result holds only what this stream yields.
    fSeedChannels.clear();
    fSeedChannels = SeedChannels.read(is);
  }
  
  /**
   * The sample interval is truncated to whole microseconds: 100 sps gives 10000 and 3 sps gives
   * 333333. Returns null when the record yields no samples. The original sample size is recorded
   * as 4 for float or double encodings and as 3 otherwise.
   */
  public static Waveform getWaveform(LogicalRecord rec, float bias) throws IOException
  {
    Waveform wave = null;
    int microsecsPerSample = (int)(1.e6f/rec.getSamplesPerSec());
    float[] samples = rec.getSamples(bias);
    if (samples != null)
    {
      wave = new Waveform();
      wave.insertShareWaveform(samples,rec.getStartCal(),microsecsPerSample);
      wave.setOriginalSampleSize(3);
      if (rec.fSeedWave != null)
      {
        String encoding = rec.fSeedWave.getEncoding();
        if (encoding.equals("double") || encoding.equals("float"))
        {
          wave.setOriginalSampleSize(4);
        }
      }
    }
    return wave;
  }
  
  
  
  /**
   * Returns null when seed or its station is null, or when the trimmed station or channel name is
   * empty. The channel gets the trimmed channel name, short name 'm' and units 0. The site keeps
   * the untrimmed station name and takes the sync of the seed channel.
   */
  public static SiteDataSet getSiteDataSet(SeedChannel seed)
  {
    SiteDataSet sds = null;
    if (seed == null || seed.getStation() == null) return sds;
    String stnname = seed.getStation().trim();
    String channame = seed.getChannel().trim();
    if (stnname.length() == 0 || channame.length() == 0) return sds;
    sds = new SiteDataSet(seed.getNetwork());
    SiteData sd = new SiteData(seed.getStation());
    sd.setNetwork(seed.getNetwork());
    sd.setSync(seed.getSync());
    sds.addChild(sd);
    ChannelSet cs = new ChannelSet(seed.getLocation());
    sd.addChild(cs);
    char shortName = 'm';
    Channel chan = new Channel(channame,shortName);
    int units = 0;
    chan.setUnits(units);    
    cs.addChild(chan);
  
    // Only records matching the first accepted sample rate are kept
    Iterator iter = seed.iterator();
    float sps = 0;
    while (iter.hasNext())
    {
      LogicalRecord rec = (LogicalRecord)iter.next();
      float sp = rec.getSamplesPerSec();
      // sps stays 0 until a record yields a waveform; after that, records at another rate are
      // skipped, so rates 100, 100, 50, 100 keep the three 100 sps records.
      if (sps != 0.0 && sps != sp) continue;
      try
      {
        Waveform wave = getWaveform(rec, 0.0f);
        if (wave != null) 
        {
          chan.getWaveforms().addWave(wave);
          sps = sp;
        }
      }
      catch(IOException ioe)
      {
        // A failing record is printed and skipped, and the rest of the channel is still converted.
        ioe.printStackTrace(System.out);
      }
    }
    // Blockettes tracked by the seed channel become arrivals: a P-phase onset gives a P arrival,
    // and the peak-amplitude blockette gives a MAX arrival carrying its amplitude and frequency.
    SeisCalendar phaseCal = seed.getPPhase();
    if (phaseCal != null)
    {
      WaveArrival arr = new WaveArrival();
      arr.setPhase("P");
      arr.setTimeNoOffset(phaseCal);
      chan.addArrival(arr);
    }
    Blockette200 block = seed.getPeakAmpBlockette();
    if (block != null)
    {
      WaveArrival arr = new WaveArrival();
      arr.setPhase("MAX");
      arr.setTimeNoOffset(block.getOnsetCal());
      arr.amplitude = block.getSignalAmp();
      arr.frequency = block.getSignalFrequency();
      chan.addArrival(arr);
    }
    return sds;
  }
  
  public static boolean isThisFormat(InputStream is) throws IOException
  {
    return DataHeader.isThisFormat(is);
  }


  /**
   * Records go through SeedChannels.add, so they join an existing channel with the same key
   * instead of adding a second channel.
   */
  public void merge(MiniSeed seed) throws IOException
  {
    Iterator iter = seed.getSeedChannels().iterator();
    while (iter.hasNext())
    {
      SeedChannel chan = (SeedChannel)iter.next();
      fSeedChannels.add(chan);
    }
  }
  
  public SeedChannels getSeedChannels()
  {
    return fSeedChannels;
  }
  
  public static SeedChannel makeSeedChannel(Channel chan)
  {
    String channelName = convertToSeedlinkChannelName(chan);
    // NOTE: we are OVERRIDING the channel's name here !!!
    chan.setName(channelName);
    
    // The key is built from site code, renamed channel and network; the location is stored but is
    // not part of the key.
    SeedChannel seed = new SeedChannel(chan.getSite().getMiniSeedNetwork(),
                                       chan.getSiteCode(),
                                       chan.getChannelSet().getMiniSeedLocation(),
                                       channelName);
    seed.setSync(chan.getSync());
    Waveform w = chan.getWaveform();

    // All samples of the channel's waveform are split into 512-byte records, starting at the
    // waveform's start time. The sample buffer may be longer than the waveform after a trim.
    seed.add(Arrays.copyOf(w.getSamples(), w.getNumSamples()), w.getDoubleSamplesPerSecond(), w.getStartCalendar());
    // Arrivals are copied after the samples because each blockette is attached to the record
    // chosen by findLogicalRecord, which needs the records to exist; an onset earlier than every
    // record attaches nothing.
    WaveArrival arr = chan.getArrival("P");
    if (arr != null) seed.setPPhase(arr.getTimeNoOffset());
    
    arr = chan.getArrival("MAX");
    if (arr != null) seed.setPeakAmp(arr.getTimeNoOffset(), arr.amplitude, arr.frequency);
    
    return seed;
  }

  public void add(SiteDataSet sds)
  {
    ArrayList<Channel> chans = sds.getChannelsNoSort();
    for (Channel chan : chans)
    {
      if (chan != null && chan.getWaveform() != null)  // a channel without samples in the span has no records
      {
        SeedChannel seed = makeSeedChannel(chan);
        fSeedChannels.add(seed);
      }
    }
  }
  
  public static void convertToMiniseedChannelNames(SiteDataSet sds)
  {
    ArrayList<Channel> chans = sds.getChannelsNoSort();
    for (Channel chan : chans)
    {
      String miniseedName= convertToSeedlinkChannelName(chan);
      chan.setName(miniseedName);
    }
  }

  /** Builds a band/instrument/orientation code from sample rate, units and orientation. */
  public static String convertToSeedlinkChannelName(Channel chan)
  {
    // Names not flagged as source names are returned unchanged.
    if ( ! chan.isSrcChannelName()) return chan.getName();
    int sps = 0;
    float vpu = 1.0f;
    Waveform ww = chan.getWaveform();
    if (ww != null) sps = ww.getIntSamplesPerSecond();
    if (chan.getCountConverter() != null) vpu = chan.getCountConverter().getVoltsPerUnit()*chan.getCountConverter().getFlatGain();
    int units = chan.getUnits();
    String newName;
    // The band letter comes from the integer rate: 1000 to 4999 gives G, 250 to 999 gives D, 80 to
    // 249 gives H and 10 to 79 gives S. Any other rate, including 0 when there is no waveform,
    // gives a space. For example, a vertical velocity channel at 100 sps becomes HHZ, and a north
    // acceleration channel at 40 sps becomes SNN.
    if (sps >= 1000 && sps < 5000) newName = "G";
    else if (sps >= 250 && sps < 1000) newName = "D";
    else if (sps >= 80 && sps < 250) newName = "H";
    else if (sps >= 10 && sps < 80) newName = "S";
    else newName = " ";
    
    switch(units)
    {
    case MotionUnits.VELOCITY:
      newName += "H";
      break;
    case MotionUnits.ACCELERATION:
      newName += "N";
      break;
    case MotionUnits.PRESSURE:
      newName += "D";
      break;
    case MotionUnits.ROTATION:
      newName += "J";
      break;
    case MotionUnits.VOLTAGE:
      newName += "Q";
      break;
    default:
      newName += "Y";
    }
    if (chan.isVertical()) newName += "Z";
    else if (chan.isEast()) newName += "E";
    else if (chan.isNorth()) newName += "N";
    else newName += " ";
    return newName;
  }
}
