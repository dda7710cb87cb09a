package com.garderel.wavegui;

import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;

import java.awt.Color;
import java.awt.Component;

/**Creates a waveform when drawn with the north, east and vertical components
 * of a seismometer. 
 * The north and east data is used to 
 * find a direction for the north, east component seismogram. 
 * The sign retained is that of the vertical data. 
 * Note that this makes it the wave.
 * 
 */
public class DirectionDrawableWave extends DrawableWave {
	Channel fChan = null;
	ChannelSet fChanSet = null;
	public DirectionDrawableWave(){
		
	}
	/**
	 * Only channels whose name starts with v or u, in either case, get a wave. Every other channel
	 * leaves fWave null.
	 */
	public DirectionDrawableWave(ChannelPanel chanpan) {
		fZeroPos = BOTTOMZERO;
		fStandardZeroPos = BOTTOMZERO;
		fChanPan = chanpan;
		fChan = chanpan.getChannel();
		// This assumes the channel's parent is a ChannelSet. A different parent throws
		// ClassCastException.
		fChanSet = (ChannelSet)fChan.getParent();
		char chanName = fChan.getName().toLowerCase().charAt(0);
		if (chanName != 'v' && chanName != 'u'){
			fWave = null;
		}else{
			Channel eChan = fChanSet.getEastChannel(fChan.getUnits());
			Channel nChan = fChanSet.getNorthChannel(fChan.getUnits());
			// Both horizontal channels must exist with the same units as this channel, otherwise
			// fWave stays null.
			if (eChan == null || nChan == null){
				fWave = null;
				return;
			}
			Waveform eWave = eChan.getWaveform();
			Waveform nWave = nChan.getWaveform();
			Waveform uWave = fChan.getWaveform();
			float eZero, nZero, uZero;
			// With a P arrival, zero offsets come from the 10 s after it, clipped to the vertical
			// wave's end. Without one, they come from the whole wave.
			WaveArrival parr = fChan.getArrival("P");
			if (parr == null){
				eZero = eWave.getZeroOffset();
				nZero = nWave.getZeroOffset();
				uZero = uWave.getZeroOffset();
			} else {
				SeisCalendar ptime = parr.getTime();
				SeisCalendar stopTime = new SeisCalendar(ptime);
				stopTime.addSeconds(10);
				if (stopTime.after(uWave.getStopCalendar())){
					stopTime = uWave.getStopCalendar();
				}
				eZero = eWave.getZeroOffset(ptime, stopTime);
				nZero = nWave.getZeroOffset(ptime, stopTime);
				uZero = uWave.getZeroOffset(ptime, stopTime);
			}
			// Samples are paired by index, so the north and vertical waves need at least as many
			// samples as the east wave.
			float [] f = Prof.newFloat(eWave.getSamples().length);
			System.out.println("DirectionDrawableWave new float["+eWave.getSamples().length+"]");
			for (int i=0; i<f.length; i++){
			    float sign = 1.0f;
			    if ( (uWave.getSamples()[i]-uZero) < 0.0) {
			    	sign = -1.0f;
			    }
				// atan2(east, north) gives an azimuth clockwise from north, for example e=1, n=0
				// gives 90. A negative vertical flips the sign, so 90 becomes -90 and then 270
				// below.
				f[i] = (float) Math.toDegrees(Math.atan2( (eWave.getSamples()[i]-eZero),(nWave.getSamples()[i]-nZero) )) * sign;
				if (f[i] < 0.0){
				    f[i] += 360.f; // keep direction in 0-360
				}
			}
			fWave = new Waveform();
			// The output takes its start time and sample interval from the east wave.
			fWave.insertWaveform(f, eWave.getStartCalendar(), f.length, 
					eWave.getMicrosecsPerSample());
			makeWaves(fWave);
			// The correction must be set before setCorrectable(false), which makes later
			// setCorrection calls no-ops.
			setCorrection(0.0f); // Correct to real zero position
			setCorrectable(false);
			setZoomable(false);
			setColor(Color.MAGENTA.darker());
			// A fixed peak of 360 matches the 0 to 360 range of the values.
			fDisplayPeak=360;
		}
	}
	
	/**
	 * Computes a DirectionDrawableWave for each ChannelPanel in the SiteDataSetPanel
	 * based on the data in the ChannelPanel.
	 * @param sdsp used to get the Waveform for the DrawableWave. Causes the
	 *        DrawableWave to be added to the SiteDataSetPanel.
	 */
	static public void install(SiteDataSetPanel sdsp) {
		Component[] pans = sdsp.getComponents();
		for (int i=0; i<pans.length-1; i++) {
			if (pans[i] instanceof ChannelPanel) {
				ChannelPanel pan = (ChannelPanel)pans[i];
				Channel chan = pan.getChannel();
				Waveform wave = chan.getWaveform();
				if (wave != null) {
					DirectionDrawableWave dw
							= new DirectionDrawableWave(pan);
					pan.addDrawableWave(dw);
				}
			}
		}
	}

}
