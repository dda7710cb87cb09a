/*
 * Builds a combined STA/LTA trace for a whole site by running a separately band-limited STA/LTA
 * picker over each channel's waveform and multiplying the resulting traces sample by sample. The
 * product is shown on one ChannelPanel with a fixed display peak, and with correction and zoom
 * turned off. Channels without a waveform are skipped. If no channel has one, the wave stays null
 * and neither install method adds it.
 */
package com.garderel.wavegui;

import com.garderel.wave.Channel;
import com.garderel.wave.Waveform;
import com.garderel.wave.filter.HighIIRFilter;
import com.garderel.wave.filter.LowIIRFilter;
import com.garderel.wave.stalta.StaLtaPicker;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

public class StaLtaMultiDrawableWave extends DrawableWave {

    /**
     * Create a new StaLtaMultiDrawableWave;
     */
    public StaLtaMultiDrawableWave() {
    }

    /**
     * Create a new StaLtaMultiDrawableWave;
     *
     * @param chanpan where this lives
     */
    public StaLtaMultiDrawableWave(ChannelPanel chanpan) {
        this(chanpan, Color.ORANGE, null);

    }

   /**
    * Create a new DrawableWave;  We multiply the
    * STA/LTA waveforms of all channels of the site together
    *
    * @param chanpan where this lives
    * @param lineColor legend color
    * @param name of waveform
    */
   public StaLtaMultiDrawableWave(ChannelPanel chanpan, Color lineColor, String name) {

        fZeroPos = BOTTOMZERO;
        fChanPan = chanpan;
        fWaveName = name;
        // Every channel of the panel's site takes part, in the order getChannelsNoSort returns,
        // not only the panel's own channel.
        final ArrayList<Channel> chans = chanpan.getChannel().getSite().getChannelsNoSort();
        Waveform wave;
        fWave = null;
        for (Channel c : chans) {
            wave = c.getWaveform();
            if (wave != null) {
                // Each channel gets its own high- and low-pass filters, set from that channel's
                // pass-band corners at its own sample rate. It also gets a picker built with the
                // fixed arguments 0.5, 10 and 2 rather than caller-supplied values.
                HighIIRFilter highFilter = new HighIIRFilter();
                highFilter.setFrequency (c.getHighPassHz (), wave.getDoubleSamplesPerSecond());
                LowIIRFilter lowFilter = new LowIIRFilter();
                lowFilter.setFrequency (c.getLowPassHz (), wave.getDoubleSamplesPerSecond());
                StaLtaPicker picker = new StaLtaPicker(wave.getDoubleSamplesPerSecond(), 0.5f, 10f, 2f);
                picker.setHighFilter(highFilter);
                picker.setLowFilter(lowFilter);

                Waveform stalta = picker.addWaveformDontPick(wave);
   
                if (fWave == null) {
                   fWave = stalta;
                }
                else {
                   // Blanking runs only after a multiplication, so a site with a single usable
                   // channel keeps its first samples. The count is capped at the wave length: at
                   // 100 samples per second n is 200, but a 150-sample wave gives n = 150.
                   fWave = Waveform.multiply (fWave, stalta);
                   // blank out the first two seconds
                   int n = Math.min (fWave.getIntSamplesPerSecond() * 2, fWave.getNumSamples());
                   for (int i = 0; i < n; i ++) {
                      fWave.setSample (i, 0f);
                   }
                }
            }
        }
        makeWaves(fWave);
        if (fWave != null) {
            setCorrection(0f);
            setCorrectable(false);
            setZoomable(false);
            setColor(lineColor);
        }

   }

    @Override
    public float getDisplayPeak() {
        // Fixed at 4 regardless of the data, whereas StaLtaDrawableWave scales its peak to twice
        // its picker threshold.
        return 4f;
    }
    public static void install(SiteDataSetPanel sdsp, Color lineColor, String name) {

        Component[] pans = sdsp.getComponents();
        // Only ChannelPanel components get a trace, and each one is built independently from its
        // own panel's site.
        for (int i = 0; i < pans.length - 1; i++) {
           Component component = pans[i];
           if (component instanceof ChannelPanel) {
                ChannelPanel pan = (ChannelPanel)component;
                pan.getChannel();
                StaLtaMultiDrawableWave dw = new StaLtaMultiDrawableWave (pan, lineColor, name);
                if (dw.getWave() != null) {
                    pan.addDrawableWave(dw);

                } 
            }
        }
    }
    public static void install(ChannelPanel pan, float staSecs, float ltaSecs, 
            float threshold, float damping, float highPassFreq, float lowPassFreq,
            Color lineColor, String name) {
        Channel chan = pan.getChannel();
        // The merged waveform only decides whether a trace is built. The trace itself comes from
        // the constructor's site-wide product.
        Waveform wave = chan.getWaveforms ().merge();

        if (wave != null) {
           StaLtaMultiDrawableWave dw = new StaLtaMultiDrawableWave (pan, lineColor, name);

            //do not draw if empty wave
            if (dw.getWave() != null) {
                pan.addDrawableWave(dw);

            } else {
                System.out.println("What? STALTA wave no added");
            }
        } else {
            System.out.println("Huh?");
        }
    }

    /**
     * Remove ALL StaLtaMultiDrawableWaves from the ChannelPanel.
     *
     * @param panel Channel Panel
     */
    public static void uninstall(ChannelPanel panel, Class waveClass) {
        DrawableWave.uninstall(panel, waveClass);
    }

    /**
     * Remove one named StaLtaMultiDrawableWave from the ChannelPanel.
     *
     * @param panel Channel Panel
     * @param name of wave
     */
    public static void uninstall(ChannelPanel panel, Class waveClass, String name) {
        DrawableWave.uninstall(panel, waveClass, name);
    }
}
