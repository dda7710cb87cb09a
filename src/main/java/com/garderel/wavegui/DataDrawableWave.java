package com.garderel.wavegui;

import com.garderel.wave.Waveform;

/**
 * A data wave always uses CUSTOMZERO, whatever zeroPos is passed in. The zeroPos argument is
 * applied only inside the superclass constructor.
 */
public class DataDrawableWave extends DrawableWave {
	/** a space at top and bottom for aesthetics */
	private float fRangeBuffer = .1f;  //fraction of peak to peak diff
	
	public DataDrawableWave(Waveform wave, ChannelPanel chanpan, int zeroPos, int peak) {
		super(wave, chanpan, zeroPos, peak);
		fZeroPos = CUSTOMZERO;
		fStandardZeroPos = CUSTOMZERO;
	}

	/**
	 * Zoom in the data waveform. 
	 * @param ratio The amount to zoom 
	 */
	@Override
	public void zoom(float ratio) {
		if (fZoomable) {
			float oldPeak =  getDisplayPeak();
			// The range grows symmetrically about its midpoint. For example, peak 100, min -100
			// and ratio 1.5 give delta 50, so the new range is -150 to 150.
			float delta =  (oldPeak-fDisplayMin)* ratio - (oldPeak-fDisplayMin);
			delta = delta / 2;
			setDisplayPeak(delta + oldPeak);
			fDisplayMin = fDisplayMin-delta;
		}
	}
	
	public void setRangeBuffer(float rangeBuffer){
		fRangeBuffer = rangeBuffer;
	}
}
