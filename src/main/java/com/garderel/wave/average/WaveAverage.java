/*
 * Averages several channels into one stacked channel, lining them up on each channel's "X" arrival
 * pick. The constructor does all of the checking. It finds the earliest X pick and sets each
 * channel's waveform offset from it. It then works out the time window that every channel covers
 * and checks that units and sample rate match. Any failure returns early with valid left false and
 * errorMsg set. The average itself is built lazily, only once, by the first call to getChannelSet
 * or getSiteDataSet, and both results are then cached.
 */
package com.garderel.wave.average;

import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;

import java.util.ArrayList;

public class WaveAverage {
  /**
   * Running sum and then the average, allocated in makeAverageWave with length samples.
   */
  private float[] data = null;
  /**
   * Earliest X pick time among all channels; every channel's offset is measured against it.
   */
  private SeisCalendar earliestXTime = new SeisCalendar();
  /**
   * startCal and stopCal become the window shared by all channels: the latest start and the
   * earliest stop.
   */
  private SeisCalendar startCal = new SeisCalendar();
  private SeisCalendar stopCal = new SeisCalendar();
  private int samples = 0;
  private Waveform avgWave;
  private CountConverter countConverter;
  private SiteDataSet sds = null;
  private ChannelSet chanSet = null;
  /**
   * Set true only at the end of the constructor, once every check has passed; getChannelSet and
   * getSiteDataSet return null or an empty set while it is false.
   */
  private boolean valid = false;
  private ArrayList<Channel> channels;
  private long microsecsPerSample;
  /**
   * Stays "Error" on failures that set no specific message, such as a null X time.
   */
  private String errorMsg = "Error";
  private int units;

  /**
   * With a null or empty list the channels field stays null, so the valid flag is the only guard
   * later code has.
   */
  public WaveAverage(ArrayList<Channel> channels, int units) {
    if ((channels == null) || (channels.isEmpty())) {
      this.samples = 0;
      this.data = new float[0];
      errorMsg = "Error - No channels to average";
      System.out.println(errorMsg);
      return;
    }
    this.channels = channels;
    this.units = units;
    Channel firstChannel = channels.get(0);
    WaveArrival firstX = firstChannel.getArrival("X");
    if (firstX == null) {
      errorMsg = "Error - " + firstChannel.getName() + " channel needs an X picked";
      System.out.println(errorMsg);
      return;
    }
    earliestXTime = firstX.getTime();
    if (earliestXTime == null) {
      System.out.println("Error - null X time");
      return;
    }

    // Also revisits the first channel and keeps replacing the candidate whenever it is after a
    // pick. Picks at 10.2 s, 10.0 s and 10.5 s leave 10.0 s.
    for (Channel channel : channels) {
      WaveArrival xArr = channel.getArrival("X");
      if (xArr == null) {
        errorMsg = "Error - " + channel.getName() + " channel needs an X time picked";
        System.out.println(errorMsg);
        return;
      }
      SeisCalendar xTime = xArr.getTime();
      if (earliestXTime.after(xTime)) {
        earliestXTime = xTime;
      }
    }

    // Align every channel on its X pick relative to the earliest one
    for (Channel channel : channels) {
      WaveArrival xArr = channel.getArrival("X");
      if (xArr != null) {
        SeisCalendar xTime = xArr.getTime();
        // deltaMillisecs divided by 1000 gives seconds, so a pick 250 ms from the earliest has
        // magnitude 0.25, and the earliest channel gets 0.
        channel.fWaveforms.setOffset(xTime.deltaMillisecs(earliestXTime) / 1000.0D);
      }
    }

    startCal = firstChannel.getStartCalendar();
    stopCal = firstChannel.getStopCalendar();

    // Narrow the window to the span covered by all channels
    for (Channel channel : channels) {
      SeisCalendar chanStart = channel.getStartCalendar();
      // Narrowing to the intersection can leave stop at or before start; the samples check below
      // catches that.
      if (startCal.before(chanStart)) {
        startCal = chanStart;
      }
      SeisCalendar chanEnd = channel.getStopCalendar();
      if (stopCal.after(chanEnd)) {
        stopCal = chanEnd;
      }
    }

    CountConverter cc = firstChannel.getCountConverter();
    if (cc != null) {
      // A clone is kept so that the stacked channel's converter is a separate object from the
      // first channel's.
      countConverter = ((CountConverter)cc.clone());
    }
    Waveform wave = firstChannel.getWaveform();
    // If the first channel has no waveform, valid stays false and errorMsg keeps its default.
    if (wave != null) {
      microsecsPerSample = wave.getMicrosecsPerSample();
      // The integer division drops a trailing partial sample: a 10.005 s window at 10,000 µs per
      // sample gives 1000.
      samples = ((int)((stopCal.getMicrosec() - startCal.getMicrosec()) / microsecsPerSample));
      if (samples <= 0) {
        errorMsg = "Error";
        System.out.println(errorMsg);
        return;
      }
      // Only the first channel's waveform sets the sample rate. Channels without a waveform skip the
      // rate check; with non-zero units every channel needs a converter.
      for (Channel channel : channels) {
        CountConverter channelCC = channel.getCountConverter();
        if (((channelCC == null) && (units != 0)) || ((channelCC != null) && (channelCC.getUnits() != units))) {
          errorMsg = "Error - waveforms do not have the same units";
          System.out.println(errorMsg);
          return;
        }
        Waveform ww = channel.getWaveform();
        if ((ww != null) && (ww.getMicrosecsPerSample() != microsecsPerSample)) {
          errorMsg = "Error - waveforms do not have same sample rate";
          System.out.println(errorMsg);
          return;
        }
      }
      valid = true;
    }
  }

  /**
   * Sums each channel's zero-corrected samples onto a common index grid that starts at startCal,
   * then divides by the channel count. Needs valid state, because it reads channels, samples and
   * startCal.
   */
  private Waveform makeAverageWave() {
    Waveform newWave = new Waveform(samples, 0);
    this.data = Prof.newFloat(samples);
    System.out.println("makeAverageWave new float[" + samples + "]");
    for (int i = 0; i < samples; i++) data[i] = 0.0F;

    int numChannels = channels.size();

    for (Channel channel : channels) {
      // Channels without a waveform add nothing but still count in numChannels when dividing.
      Waveform wave = (channel.getWaveform() == null) ? null : channel.getWaveform().getZeroCorrected();
      if (wave != null) {
        // Index in this channel's samples of the window start. Grid positions outside its range
        // contribute zero.
        int startSample = wave.getSampleNumAtCalendar(startCal);
        CountConverter cc = channel.getCountConverter();
        for (int i = 0; i < samples; i++) {
          int sampleOffset = startSample + i;
          if ((sampleOffset >= 0) && (sampleOffset < wave.getNumSamples())) {
            float waveSample = wave.getSample(sampleOffset);
            if (units == 0)
              data[i] += waveSample;
            else
              data[i] += cc.getValue(waveSample);
          } else {
            data[i] += 0.0F;
          }
        }
      }
    }

    // Divides by all channels, including those not covering sample i: two channels with 4 and 6
    // give 5, but a single covering channel with 4 gives 2.
    for (int i = 0; i < samples; i++) {
      if (units == 0)
        data[i] /= numChannels;
      else {
        // Converted values are also divided by the first channel's countsToUnits.
        data[i] = (data[i] / numChannels / countConverter.getCountsToUnits());
      }
    }
    newWave.insertWaveform(data, startCal, samples, microsecsPerSample);
    // The zero offset is 0 because the summed samples are already zero-corrected.
    newWave.setZeroOffset(0.0F);
    return newWave;
  }

  /**
   * Cached after the first call. When invalid it returns an empty, unnamed set; otherwise it holds
   * one site, named by the first channel's site code, that contains the stacked channel set.
   */
  public SiteDataSet getSiteDataSet()
  {
    if (sds != null) return sds;

    sds = new SiteDataSet();

    if (!valid) return sds;
    String sitename = channels.get(0).getSiteCode();
    sds.setName(sitename);

    SiteData site = new SiteData(sitename);
    sds.addChild(site);

    chanSet = getChannelSet();
    site.addChild(chanSet);
    sds.setChanged(true);

    return sds;
  }

  /**
   * Cached. Returns null when invalid; the first valid call computes the average.
   */
  public ChannelSet getChannelSet()
  {
    if (chanSet != null) return chanSet;
    if (!valid) return null;
    avgWave = makeAverageWave();
    String sitename = channels.get(0).getSiteCode();
    chanSet = new ChannelSet(sitename);
    createChannelWithWave("Stacked", chanSet, avgWave, countConverter);
    return chanSet;
  }

  /**
   * Gives the channel a fresh converter built from cc's values, so it shares no converter object
   * with any source channel. Sync comes from the first channel and the start from the common
   * window.
   */
  private Channel createChannelWithWave(String name, ChannelSet chanSet, Waveform wave, CountConverter cc)
  {
    Channel chan = new Channel(name);
    if (cc != null) {
      CountConverter count = new CountConverter();
      count.setValues(cc.getCountsPerVolt(), cc.getVoltsPerUnit(), cc.getFlatGain(), cc.getUnits());
      chan.setUnits(cc.getUnits());
      chan.setDisplayUnits(cc.getUnits());
      chan.setCountConverter(count);
    }
    chanSet.addChild(chan);
    chan.getWaveforms().addWave(wave);
    chan.setSync(channels.get(0).getSync());
    chan.setStartCalendar(startCal);
    return chan;
  }
  public String getErrorMsg() {
    return this.errorMsg;
  }

  public boolean isValid() {
    return this.valid;
  }
}
