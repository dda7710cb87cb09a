package com.garderel.wavegui;

import com.garderel.wave.Channel;
import com.garderel.wave.Waveform;
import com.garderel.wave.filter.HighIIRFilter;
import com.garderel.wave.filter.LowIIRFilter;
import com.garderel.wave.filter.PreTrig02Filter;
import com.garderel.wave.stalta.StaLtaPicker;

import java.awt.Color;
import java.awt.Component;

/**
 * Drawable that shows the STA/LTA output of a picker instead of the raw waveform.
 */
public class StaLtaDrawableWave extends DrawableWave {

    private StaLtaPicker fPicker = null;
    private boolean _gecko = false;
    private static final Color filteredColor = Color.PINK;
    private boolean filterActive = false;
    public int _diffLevel = 0;

    /**
     * Create a new StaLtaDrawableWave;
     */
    public StaLtaDrawableWave() {
    }

    /**
     * Create a new StaLtaDrawableWave;
     *
     * @param wave   waveform
     * @param chanpan where this lives
     * @param picker bp filter 
     */
    public StaLtaDrawableWave(Waveform wave, ChannelPanel chanpan, StaLtaPicker picker) {
        // Defaults: orange line, no name, zero correction on, no differentiation.
        this(wave, chanpan, picker, Color.ORANGE, null, true, 0);

    }

    /**
     * Create a new StaLtaDrawableWave;
     *
     * @param wave   waveform
     * @param chanpan where this lives
     * @param picker bp filter and stalta 
     * @param lineColor legend color 
     * @param name of waveform
     * @param zeroCorrect if true zero correct the waveform first
     * @param diffLevel number of times to differentiate the waveform after zero pole
     */
    public StaLtaDrawableWave(Waveform wave, ChannelPanel chanpan, StaLtaPicker picker, Color lineColor, String name, boolean zeroCorrect, int diffLevel) {

        fZeroPos = BOTTOMZERO;
        fStandardZeroPos = BOTTOMZERO;
        fPicker = picker;
        fChanPan = chanpan;
        fWaveName = name;
        _diffLevel = diffLevel;
        
        if (zeroCorrect) {
           // Zero correction runs before the picker sees the waveform, so the STA/LTA is computed
           // from corrected data.
           wave = wave.getZeroCorrected();
        }
        // The picker returns the waveform to draw. When it is null, the display setup below is
        // skipped.
        fWave = fPicker.addWaveformDontPick(wave, _diffLevel);

        
        makeWaves(fWave);
        if (fWave != null) {
            setCorrection(0f);
            setCorrectable(false);
            setZoomable(false);
            setColor(lineColor);
        }

    }

    public void setGecko (boolean g) {
       _gecko = g;
    }


    @Override
    public float getDisplayPeak() {
        // The plot peak is twice the picker threshold; for example, a threshold of 3 gives a peak
        // of 6.
        return fPicker.getThreshold() * 2;
    }
    
    /**
     * Add STA/LTA picker to each of ChannelPanels in the SiteDataSetPanel
     * for multicomponent triggers we will want to standardize inputs and this
     * will do preprocessing of the waveforms into the smallest numbers needed.
     * That is, do the decimation, bandpass filters, and conversion to counts.
     *
     * @param sdsp SiteDataSetPanel
     * @param staSecs time window for short term average
     * @param ltaSecs time window for long term average
     * @param threshold to trigger algorithm
     * @param damping in sec for alg to get a trigger
     * @param filter if true apply decimation & iir hiPass low pass filter first
     * @param zeroCorrect if true do normal zero pole correct first
     */
    public static void  install (SiteDataSetPanel sdsp,
            float staSecs, float ltaSecs, float threshold, float damping, boolean filter,
            boolean zeroCorrect, Color lineColor, String name) {


        Component[] pans = sdsp.getComponents();
        // The loop stops one short of the end, so the last component of sdsp is never examined.
        for (int i = 0; i < pans.length - 1; i++) {
           Component component = pans[i];
           if (component instanceof ChannelPanel) {
                ChannelPanel pan = (ChannelPanel)component;
                install (pan, staSecs, ltaSecs, threshold, damping, filter, zeroCorrect, lineColor, name);
            }
        }
    }
    /**
     * Add STA/LTA picker to each of ChannelPanels in the SiteDataSetPanel
     * for multicomponent triggers 
     *
     * @param sdsp SiteDataSetPanel
     * @param staSecs time window for short term average
     * @param ltaSecs time window for long term average
     * @param threshold to trigger algorithm
     * @param damping in sec for alg to get a trigger
     */
    public static void install(SiteDataSetPanel sdsp, float staSecs, float ltaSecs, float threshold, float damping, 
            Color lineColor, String name) {

        // Shortcut with filtering off and zero correction on.
        install (sdsp, staSecs, ltaSecs, threshold, damping, false, true, lineColor, name);
    }
    /**
     * Add STA/LTA picker to the ChannelPanel 
     *
     * @param pan ChannelPanel
     * @param staSecs time window for short term average
     * @param ltaSecs time window for long term average
     * @param threshold to trigger algorithm
     * @param damping in sec for alg to get a trigger
     */
    public static void install(ChannelPanel pan, float staSecs, float ltaSecs, float threshold, float damping, 
            Color lineColor, String name) {

        // Shortcut with filtering off and zero correction on.
        install (pan, staSecs, ltaSecs, threshold, damping, false, true, lineColor, name);
    }
    /**
     * Add STA/LTA picker to the ChannelPanel
     * For multicomponent triggers we will want to standardize inputs and this
     * will do preprocessing of the waveforms into the smallest numbers needed.
     * That is, do the decimation, bandpass filters, and conversion to counts.
     *
     * @param pan ChannelPanel
     * @param staSecs time window for short term average
     * @param ltaSecs time window for long term average
     * @param threshold to trigger algorithm
     * @param damping in sec or counts for alg to get a trigger
     * @param filter if true apply decimation & iir hiPass low pass filter first
     * @param zeroCorrect if true do normal zero pole correct first
     */
    public static StaLtaDrawableWave install(ChannelPanel pan, 
            float staSecs, float ltaSecs, float threshold, float damping, boolean filter, 
            boolean zeroCorrect, Color lineColor, String name) {
        Channel chan = pan.getChannel();

        Waveform wave;
        HighIIRFilter highFilter = null;
        LowIIRFilter lowFilter = null;

        // With filter set, the channel is resampled to 100 and passed through PreTrig02Filter.
        // With only zeroCorrect set, the raw waveform is kept and the picker gets high- and
        // low-pass IIR filters. Otherwise the channel is only resampled. filter takes precedence,
        // but zeroCorrect is still handed to the picker and to the constructor.
        if (filter) {
            wave = chan.getResampledWave(100);
            PreTrig02Filter f = new PreTrig02Filter();
            wave = f.filter(wave);
        } else if (zeroCorrect){
            wave = chan.getWaveform();
            if (wave != null) {
                highFilter = new HighIIRFilter();
                // The filter corners come from the channel's high- and low-pass settings, at the
                // waveform's own sample rate.
                highFilter.setFrequency (chan.getHighPassHz (), wave.getDoubleSamplesPerSecond());
                lowFilter = new LowIIRFilter();
                lowFilter.setFrequency (chan.getLowPassHz (), wave.getDoubleSamplesPerSecond());
            }
        } else {
            wave = chan.getResampledWave(100);
        }

        StaLtaDrawableWave dw = null;
        if (wave != null) {
            double sps = wave.getDoubleSamplesPerSecond();
            // The picker is built from the sample rate of the waveform actually used, so the STA
            // and LTA windows in seconds convert to the right sample counts.
            final StaLtaPicker picker = new StaLtaPicker(sps, staSecs, ltaSecs, threshold, zeroCorrect);
            picker.setMode(0);
            picker.setHighFilter(highFilter);
            picker.setLowFilter(lowFilter);

            // The diffLevel passed here is always 0.
            dw = new StaLtaDrawableWave(wave, pan, picker, lineColor, name, zeroCorrect, 0);

            //do not draw if empty wave
            if (dw.getWave() != null) {
                pan.addDrawableWave(dw);

            } else {
                System.out.println("What? STALTA wave no added");
            }
        } else {
            System.out.println("Huh?");
        }

        // This is stored even when no wave was built or added, so the panel's field may be null or
        // hold a wave that was never drawn.
        pan._staLtaWave = dw;

        return pan._staLtaWave;
    }

    /**
     * Remove ALL StaLtaDrawableWaves from the ChannelPanel.
     *
     * @param panel Channel Panel
     */
    public static void uninstall(ChannelPanel panel, Class waveClass) {
        // This clears the panel's STA/LTA reference whatever waveClass was removed.
        DrawableWave.uninstall(panel, waveClass);
        panel._staLtaWave = null;
    }

    /**
     * Remove one named StaLtaDrawableWave from the ChannelPanel.
     *
     * @param panel Channel Panel
     * @param name of wave
     */
    public static void uninstall(ChannelPanel panel, Class waveClass, String name) {
        // This clears the panel's STA/LTA reference even if the named wave is not the one stored
        // there.
        DrawableWave.uninstall(panel, waveClass, name);
        panel._staLtaWave = null;
    }
}
