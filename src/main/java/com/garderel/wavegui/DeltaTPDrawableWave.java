package com.garderel.wavegui;

import com.garderel.wave.Channel;
import com.garderel.wave.Waveform;

import java.awt.Color;
import java.awt.Component;

/**
 * Draws a waveform that displays the difference between the amplitude at time
 * and the amplitude at the next incoming smaller peak or trough. This wave is
 * a DrawableWave so it will be automatically adjusted to fit the waveform it
 * is drawn on top of.
 *
 */
public class DeltaTPDrawableWave extends DrawableWave {
	static public String NAME = "DELTA_TURNING_POINTS";
	/**
	 * This is read only in the constructor, so changing it afterwards does not affect an existing
	 * wave.
	 */
	public int fNumSamples = 40;
	public DeltaTPDrawableWave(){
		
	}

	public DeltaTPDrawableWave(Waveform wave, ChannelPanel chanpan) {
		fZeroPos = MIDZERO;
		fStandardZeroPos = MIDZERO;
		fChanPan = chanpan;
		fWaveName = NAME;
		// When the source cannot supply a turning-points wave, fWave stays null and none of the
		// display settings below are applied.
		fWave = wave.getDeltaTurningPointsWaveform(fNumSamples);
		if (fWave != null){
			makeWaves(fWave);
			// setCorrection is ignored once the wave is not correctable, so it must run before
			// setCorrectable(false).
			setCorrection(0.0f); // Correct to real zero position
			setCorrectable(false);
			setZoomable(false);
			setColor(Color.magenta);
			fDisplayPeak = fWave.getPeak();
		}
	}
	
	/**
	 * Computes a DrawableWave for each ChannelPanel in the SiteDataSetPanel
	 * based on the data in the ChannelPanel.
	 * @param sdsp used to get the Waveform for the DrawableWave. Causes the
	 *        DrawableWave to be added to the SiteDataSetPanel.
	 */
	static public void install(SiteDataSetPanel sdsp) {
		Component[] pans = sdsp.getComponents();
		for (int i=0; i<pans.length; i++) {
			if (pans[i] instanceof ChannelPanel) {
				ChannelPanel pan = (ChannelPanel)pans[i];
				Channel chan = pan.getChannel();
				// Only panels whose channel has a filtered wave get an overlay.
				Waveform wave = chan.getFilteredWave();
				if (wave != null) {
					DeltaTPDrawableWave dw
							= new DeltaTPDrawableWave(wave, pan);
					pan.addDrawableWave(dw);
				}
			}
		}
	}
}
