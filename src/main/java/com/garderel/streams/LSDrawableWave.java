/*
 * Draws one channel's samples straight from the wave it is given, with no reduced copies:
 * getAppropriateWave returns that same wave for every time range, and makeLSWaves installs a new
 * wave while clearing the three smaller ones. update() binds the wave to its ChannelPanel and sets
 * the zero row, display peak and correction, and ampsToYs then uses these to turn amplitudes into
 * pixel rows.
 */
package com.garderel.streams;

import com.garderel.wave.Channel;
import com.garderel.wave.Waveform;
import com.garderel.wavegui.ChannelPanel;
import com.garderel.wavegui.DrawableWave;

/**
 *
 * @Description DrawableWave subclass that does not use cache waveform
 */
public class LSDrawableWave extends DrawableWave
{
  /**
   * Constructor
   *
   * @param wave Waveform to associate with this panel
   * @param chanpan ChannelPanel associated with the waveform
   */
  public LSDrawableWave(Waveform wave, ChannelPanel chanpan, float peak)
  { update(wave, chanpan, peak); }

  public final void update(Waveform wave, ChannelPanel chanpan, float peak)
  {
    // chanpan must not be null, because its channel is read on the next line and its height is
    // read later in ampsToYs.
    fChanPan = chanpan;
    Channel chan = fChanPan.getChannel();

    fWave = wave;

    // With a null wave only the panel and the wave reference change; the zero position, peak and
    // correction keep their earlier values.
    if (wave != null)
    {
      // Vector-sum channels get zero position 1 and all other channels get 0.
      if (chan.isVectorSum())
      { fZeroPos = 1; }
      else
      { fZeroPos = 0; }

      setDisplayPeak(peak);
      setCorrection(0.0f);
    }
  }

  @Override
  public Waveform getAppropriateWave(long xRange)
  {
    return fWave;
  }
  
  public final void makeLSWaves(Waveform wave)
  {
    fWave = wave;
    fMidWave = null;
    fSmallWave = null;
    fTinyWave = null;
  }
  
  @Override
  public void ampsToYs(int pixels[], float amps[], int start, int len)
  {
    // The scale depends on the panel's current height, so the same amplitudes map to different
    // rows after a resize.
    float hei = fChanPan.getHeight();
    float zeroPixel = getZeroPixel(hei);
    float zeroToPeakPixels = (zeroPixel - ChannelPanel.fBorderGapY);
    float zeroOffset;
    float y, amp;
    float peak;

    peak = getDisplayPeak();

    // Vector-sum channels skip the wave's zero offset; other channels have it subtracted from each
    // sample.
    if (fChanPan.getChannel().isVectorSum())
    { zeroOffset = 0.0f; }
    else
    { zeroOffset = fWave.getZeroOffset(); }

    if (peak > 0.0f)
    {
      // Pixels per amplitude unit. For example, with zeroPixel 100, a border gap of 10, peak 9 and
      // fDisplayMin 0, pz is 10. An amplitude of 3 with zero offset and correction then lands at
      // row 100 - 30 = 70.
      float pz = zeroToPeakPixels / (peak - fDisplayMin);
      // Trims len so that reading never runs past the end of amps.
      if ( (start + len) > amps.length)
      { len = amps.length - start; }

      for (int i = 0; i < len; i++)
      {
        int istart = i + start;
        if (istart >= amps.length)
        {
          System.err.println("istart too big:" + istart + " start: " + start +
                             " len:" + len);
          continue;          
        }
          
        amp = amps[istart];
        // Float.MIN_VALUE marks a sample with no value. It skips the offset here and is written
        // out as Integer.MIN_VALUE, so such samples remain distinct in the pixel array.
        if (amp != Float.MIN_VALUE)
        { amp -= zeroOffset; }
        
        if (amp == Float.MIN_VALUE)
        { y = Float.MIN_VALUE; }
        else 
        {
          y = (zeroPixel) - (amp - fDisplayMin - fCorrection) * pz;

          // Rows are clamped to the range 0 to the panel height, so large amplitudes flatten at
          // the edges instead of leaving the panel.
          if (y > hei)
          {
            y = hei;
          }

          if (y < 0)
          {
            y = 0;
          }
        }

        // pixels is filled from index 0, not from start, so pixels[0] holds the row for
        // amps[start].
        if (y == Float.MIN_VALUE)
        { pixels[i] = Integer.MIN_VALUE; }
        else
        { pixels[i] = (int) y; }
      }
    }
    else                      // DisplayPeak is 0 or less
    {
      // When the peak is zero or less there is no usable scale, so every row is set to 0.
      for (int i = 0; i < len; i++)
      { pixels[i] = 0; }
    }          
  }  
}
