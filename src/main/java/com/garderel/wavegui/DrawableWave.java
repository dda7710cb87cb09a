package com.garderel.wavegui;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Waveform;

import java.awt.Color;
import java.awt.Component;

/**
 * Class to represent a waveform to be plotted. Keeps track of a variety of
 * information about how to display a particular waveform and actually plots the
 * waveform on the screen.
 * 
 * 
 */
public class DrawableWave {
	/** the primary waveform */
	public Waveform fWave = null;
	/** a version of the primary wave minimized down by smaller factor */
	public Waveform fMidWave = null;
	/** a minmax wave smaller than middle */
	public Waveform fSmallWave = null;
	/** a minmax wave smaller than small; create large displays quicker */
	public Waveform fTinyWave = null;
	/** normal color to draw in */
	public Color fColor = Color.green.darker();
	/** to call functions where limitless info is needed */
	public ChannelPanel fChanPan = null;
	/** flag whether we should draw this wave */
	public boolean fDisplay = true;
	/**
	 * amount to correct the wave by in count units. prevents drift away from
	 * zero
	 */
	public float fCorrection = 0;
	/** the value (kind of an amplitude) to display at top of panel */
	public float fDisplayPeak = 0;
	/** the value (kind of an amplitude) to display at bottom (slightly under 0 of panel */
	public float fDisplayMin = 0;
	/** the maximum magnitude of the wave */
	public float fPeak = 0;
	/** where top, mid, bottom, etc. values are */
	public int fZeroPos = MIDZERO;
	/** where top, mid, bottom, etc. values are, but can be set elsewhere */
	public int fStandardZeroPos;
	/** is it possible to zoom in this wave? */
	public boolean fZoomable = true;
	/** is it possible to correct this wave? */
	public boolean fCorrectable = true;
	/**
	 * This is used only by the six-argument ampsToYs, where it scales the pixel height.
	 */
	public float amplifier = 1;
	/** constants for zeros */
	public static final int MIDZERO = 0;
	/**
	 * calcCorrection switches on the panel's correction mode using the same ints. 1 means no
	 * correction, 2 means the offset over the displayed window, and 3 means the whole-wave offset.
	 */
	public static final int BOTTOMZERO = 1;
	public static final int QUARTERZERO = 2;
	public static final int CUSTOMZERO = 3;
	/**
	 * Passing -1 to setDisplayPeak or setWavePeak computes the peak from the wave instead, so -1
	 * itself can never be stored through them.
	 */
	public static final int CALCPEAK = -1;
	public String fWaveName = null;

	/**
	 * Constructor
	 */
	public DrawableWave() {
		// Take no action
	}

	/**
	 * Constructor.
	 * @param wave the waveform
	 * @param chanpan the ChannelPanel containing the wave
	 * @param zeroPos the position of 0 on the panel: MIDZERO, BOTTOMZERO, etc.
	 * @param peak the peak for scaling
	 */
	public DrawableWave(Waveform wave, ChannelPanel chanpan, int zeroPos,
			int peak) {
		fChanPan = chanpan;
		makeWaves(wave);
		if (wave != null) {
			fZeroPos = zeroPos;
			fStandardZeroPos = zeroPos;
			// With CALCPEAK, this reads fChanPan and the reduced waves, so both must be set before
			// it.
			setDisplayPeak(peak);
			float offset = fWave.getZeroOffset();
			setCorrection(offset); // Correct to real zero position
		}
	}

	/**
	 * Helper function. Gets the smaller versions of waveform. 
	 * @param wave the waveform
	 */
	public final void makeWaves(Waveform wave) {
		fWave = wave;
		if (fWave != null) {
			// Each level is built from the one above it. An empty tiny wave falls back to the
			// small wave, so all levels are non-null whenever fWave is.
			fMidWave = fWave.getMinMaxWave(5);
			fSmallWave = fMidWave.getMinMaxWave(2); //2 is min/max factor
			fTinyWave = fSmallWave.getMinMaxMinuteWave();
			if (fTinyWave.getNumSamples() == 0) { //if too big, just grab smallwave
				fTinyWave = fSmallWave;
			}
		}
	}

	/**
	 * Set whether or not this DrawableWave can be zoomed in to
	 * @param allow yes or no, can or can't
	 */
	public void setZoomable(boolean allow) {
		fZoomable = allow;
	}

	/**
	 * Set whether or not this DrawableWave can be corrected 
	 * @param allow yes or no, can or can't
	 */
	public void setCorrectable(boolean allow) {
		fCorrectable = allow;
	}

	/**
	 * Set whether this DrawableWave is displayed or not
	 * @param display yes or no, display or don't display
	 */
	public void setDisplay(boolean display) {
		fDisplay = display;
	}

	/**
	 * Sets the amount of correction to apply to this DrawableWave's amplitudes
	 * @param correction correction in counts
	 */
	public final void setCorrection(float correction) {
		// The call is silently ignored when the wave is not correctable.
		if (fCorrectable) {
			fCorrection = correction;
		}
	}

	/**
	 * Sets the amplitude range of this DrawableWave
	 * @param peak max value to display in counts
	 */
	public final void setDisplayPeak(float peak) {
		if (peak == CALCPEAK) { // If a peak of -1, then get peak from waveform
			fDisplayPeak = calcPeak();
		} else {
			fDisplayPeak = peak;
		}

	}

	/**
	 * Sets actual peak to specified value
	 * @param peak to set to
	 */
	public final void setWavePeak(float peak) {
		if (peak == CALCPEAK) { // If a peak of -1, then get peak from waveform
			fPeak = calcPeak();
		} else {
			fPeak = peak;
		}
	}

	/**
	 * Set color of the DrawableWave
	 * @param col Color to set the wave
	 */
	public void setColor(Color col) {
		fColor = col;
	}

	/**
	 * Returns whether this wave is zoomable
	 * @return yes or no
	 */
	public boolean getZoomable() {
		return fZoomable;
	}

	/**
	 * Returns whether this wave is correctable
	 * @return yes or no
	 */
	public boolean getCorrectable() {
		return fCorrectable;
	}

	/**
	 * Returns the correction applied to the waveform
	 * @return correction in counts
	 */
	public float getCorrection() {
		return fCorrection;
	}

	/**
	 * Returns the "scaled" peak
	 * @return peak max value of scaled wave*/
	public float getDisplayPeak() {
		if (fZeroPos == CUSTOMZERO) {
		}
		return fDisplayPeak;
	}

	/**
	 * Returns the maximum of the wave magnitude
	 * @return max value of the wave
	 */
	public float getWavePeak() {
		return fPeak;
	}

	/**
	 * Returns the color of the wave
	 * @return Color of wave
	 */
	public Color getColor() {
		return fColor;
	}

	/**
	 * Returns the primary waveform in this DrawableWave
	 * @return waveform
	 */
	public Waveform getWave() {
		return fWave;
	}

	/** 
	 * Returns the start time of the waveform
	 * @return SeisCalendar of start time
	 */
	public SeisCalendar getStartCalendar() {
		if (fWave != null) {
			return fWave.getStartCalendar();
		} else {
			return null;
		}
	}

	/**
	 * Returns whether the wave should be displayed or not
	 * @return yes or no
	 */
	public boolean doDisplay() {
		return fDisplay;
	}
	

	/**
	 * Takes a float array of amps, scales them to the right range and puts them
	 * into the passed int array y, starting at start in amps and in pixels and
	 * going for len number of pixels (and data points).
	 * 
	 * @param pixels
	 *            the array of pixels
	 * @param amps
	 *            the array of data
	 * @param start
	 *            where to start in the amps array
	 * @param len
	 *            where to end in the amps arrap
	 */
	public void ampsToYs(int[] pixels, float[] amps, int start, int len) {
		float hei = fChanPan.getHeight();
		float zeroPixel = getZeroPixel(hei);
		// The mapping is linear. An amp equal to fDisplayMin plus fCorrection lands on zeroPixel,
		// and an amp equal to the peak plus fCorrection lands fBorderGapY from the top.
		float zeroToPeakPixels = zeroPixel - fChanPan.getBorderGapY();
		float peak = getDisplayPeak();
		// With a peak of 0 or less, every pixel is set to 0, which is the top row.
		if (peak > 0) {
			float pz = zeroToPeakPixels / (peak-fDisplayMin);

			// len is clipped to the data that is left. The output is written from pixels[0], not
			// pixels[start], so pixels needs at least len entries.
			if (len + start > amps.length) {
				len = amps.length - start; // don't go over end of length if
											// near end
			}
			float amp;
			for (int i = 0; i < len; i++) {
				int istart = i+start;
				if (istart >= amps.length){
					System.err.println("istart too big:"+istart+" start: "+start+" len:"+len);
				}else{
					amp = amps[istart];
					float y;
					
					// Float.MIN_VALUE is the smallest positive float, not the most negative one.
					// It marks a gap, which passes through unclipped as Integer.MIN_VALUE.
					if (amp == Float.MIN_VALUE) {
						y = Float.MIN_VALUE;
					} else {
						//   Remember y==0 means at top
						y = zeroPixel - (amp - fDisplayMin - fCorrection)
								* pz;
	
						// Drawn values are clamped to 0..hei, and y grows downward.
						if (y > hei) {
							y = hei;
						}
						if (y < 0) {
							y = 0;
						}
					}
					if (y == Float.MIN_VALUE) {
						pixels[i] = Integer.MIN_VALUE;
					} else {
						pixels[i] = (int) y;
					}
				}
			}
		} else {
			// no viable peak to scale by. Data is probably all dead
			for (int i = 0; i < len; i++) {
				pixels[i] = 0; 
			}
		}
	}
	
	/**
	 * Takes a float array of amps, scales them to the right range and puts them
	 * into the passed int array y, starting at start in amps and in pixels and
	 * going for len number of pixels (and data points).  Special version
	 * for directionwave that uses more traditional (-180-360) y range.
	 * 
	 * @param pixels
	 *            the array of pixels
	 * @param amps
	 *            the array of data
	 * @param start
	 *            where to start in the amps array
	 * @param len
	 *            where to end in the amps arrap
	 */
	public void ampsToYs(int[] pixels, float[] amps, int start, int len, float zeroPixel, int height) {
	    height  = (int) ( (float) height * amplifier);
		// height/2 is integer division before the negation, so height 101 gives -50. Because pz is
		// negative, y grows as amp grows.
		float zeroToPeakPixels =  -height/2;
		float peak = getDisplayPeak();
		if (peak > 0) {
			float pz = zeroToPeakPixels / (peak-fDisplayMin);

			if (len + start > amps.length) {
				len = amps.length - start; // don't go over end of length if
											// near end
			}
			
			for (int i = 0; i < len; i++) {
				int istart = i + start;
				if (istart >= amps.length){
					System.err.println("istart too big:"+istart+" start: "+start+" len:"+len);
				}else{
					float amp = amps[istart];
					float y;
					
				
					y = zeroPixel - (amp - fDisplayMin - fCorrection)* pz;
				
					 
					// if three adjacent points are equal, set to zero
					if (i > 1  && i < len-2  &&  ((amps[istart] == amps[istart+1] && amps[istart] == amps[istart+2])|| (amps[istart] == amps[istart-1] && amps[istart] == amps[istart-2]))  ) 
						y = zeroPixel  ;
					
					// Only the top edge is clamped here, so y may exceed the panel height.
					if (y < 0) {
						y = 0;
					}				
					pixels[i] = (int) y;
				}
			}
		} else {
			// no viable peak to scale by. Data is probably all dead
			for (int i = 0; i < len; i++) {
				pixels[i] = 0; 
			}
		}
	}

	/**
	 * Scales a single amplitude to the y pixel position in the channel panel.
	 * 
	 * @param amp
	 *            the amplitude to scale
	 * @return the y pixel position
	 */
	public float ampToY(float amp) {
		float hei = fChanPan.getHeight();
		float zeroPixel = getZeroPixel(hei);
		float zeroToPeakPixels = zeroPixel - fChanPan.getBorderGapY();
		float y;
		// This uses the same mapping as ampsToYs, without the gap marker.
		y = zeroPixel
				- (amp - fDisplayMin - fCorrection)
				/ (getDisplayPeak() - fDisplayMin) * zeroToPeakPixels;
		if (y > hei) {
			y = hei;
		}
		if (y < 0) {
			y = 0;
		}
		return y;
	}

	/** 
	 * Returns the y (in pixels) of the zero line in this DrawableWave
	 * @param hei pixel height of channel panel
	 */
	public float getZeroPixel(float hei) {
		// For example, with hei 200, MIDZERO gives 100 and QUARTERZERO gives 50, measured from the
		// top. BOTTOMZERO and CUSTOMZERO sit fBorderGapY above the bottom.
		float zeroPixel = hei / 2;
		if ((fZeroPos == BOTTOMZERO) || (fZeroPos == CUSTOMZERO)) {
			zeroPixel = hei - fChanPan.getBorderGapY();
		}
		if (fZeroPos == QUARTERZERO) {
			zeroPixel = hei * .25f;
		}
		return zeroPixel;
	}

	/**
	 * Set the DrawableWave's display amplitudes (min and max) and set it to a custom zero position
	 * @param min
	 * @param max
	 */
	public void setToCustomZero(float min, float max) {
		fZeroPos = CUSTOMZERO;
		// Writing the field directly bypasses setDisplayPeak, so a max of -1 is stored as is.
		fDisplayPeak = max; // setDispPeak and correction will keep below from
							// CHanPan cause of bounds
		fDisplayMin = min;
	}

	/**
	 * Zooms in the drawable wave - actually called through channel panel
	 * Not used for data wave
	 * @param ratio Sets range between min and peak dependent on the range at the time
	 */
	public void zoom(float ratio) {
		if (fZoomable) {
			if (fZeroPos == CUSTOMZERO) {
				float oldPeak =  getDisplayPeak();
				// For custom zero, the range grows about its midpoint. Otherwise only the peak
				// scales and the zero line stays put, so peak 50 with ratio 2 becomes 100.
				float delta = (oldPeak - fDisplayMin) * ratio - (oldPeak - fDisplayMin);
				delta = delta / 2;
				setDisplayPeak(oldPeak + delta);
				fDisplayMin = fDisplayMin-delta;
			} else {
				float oldPeak =  getDisplayPeak();
				setDisplayPeak(oldPeak * ratio);	
			}
		}
	}

	/**
	 * Caluclates the correction to the waveform according to the correction
	 * mode. The correction mode details how to correct the waveform.
	 */
	public void calcCorrection() {
		// Non-correctable waves are reset to 0 on every recalculation.
		if (!fCorrectable) {
			fCorrection = 0;
			return;
		}
		Waveform wave = getAppropriateWave(); // get appropriate waveform
		if (wave == null) {
			return;
		}
		// Mode 4 uses the peak-based offset over the window. Any other unlisted mode leaves
		// fCorrection unchanged.
		switch (fChanPan.getZeroCorrectionMode()) {
		case 1: 
			fCorrection = 0;
			break;
		case 2: 
			fCorrection = wave.getZeroOffset(fChanPan.getStartCalendar(),
				fChanPan.getStopCalendar());
			break;
		case 3: 
			fCorrection = wave.getZeroOffset();
			break;
		case 4:
			fCorrection = wave.getPeakZeroOffset(fChanPan.getStartCalendar(), fChanPan.getStopCalendar());
			break;
		default:
			break;
		}
		
	}

	/**
	 * Calculates the maximum value in the drawable wave
	 * @return max of the wave
	 */
	public float calcPeak() {
		Waveform wave = getAppropriateWave();
		if (wave == null) {
			// No wave gives a peak of 0, which ampsToYs draws as a flat line at the top.
			return 0;
		}
		float peak = wave.getPeak(fChanPan.getStartCalendar(), fChanPan
				.getStopCalendar(), fChanPan.getZeroCorrectionMode());
		return peak;
	}

	/**
	 * Returns the most appropriate waveform to display - this keeps the panels
	 * display smooth even when viewing many minutes or days. Zooming out means
	 * getting wave that is smaller (has a smaller number of samples propotional
	 * to the oversampling in "plotting" in pixels).
	 * @return the appropriate waveform given the display size
	 */
	public Waveform getAppropriateWave() {
		return getAppropriateWave((long) fChanPan.getXRange());
	}

	/**
	 * Returns an appropriate waveform if only a part of it is going to be
	 * displayed. This is called by stripchart display to get waves to draw
	 * only a section of channel panels
	 * @param xRange info needed to choose best wave to display
	 * @return the appropriate waveform
	 */
	public Waveform getAppropriateWave(long xRange) {
		if (fWave == null) {
			return null;
		}
		if (fChanPan == null || xRange <= 0) {
			// Without a panel, or before the panel is laid out, there are no pixels to reduce
			// for, so the full wave is returned.
			return fWave; // probably in larger wave creation mode, where we
						  // don't need appropriateness
		}
		long microsecs = fChanPan.getDisplayedDurationMicrosec();
		long smallSamples = microsecs / fSmallWave.getMicrosecsPerSample();
		long midSamples = microsecs / fMidWave.getMicrosecsPerSample();
		long tinySamples = microsecs / fTinyWave.getMicrosecsPerSample();
		// Levels are tried from coarsest to finest. The first one with more than two samples per
		// pixel is used, for example 2000 tiny samples on 600 pixels.
		if (tinySamples / 2 > xRange){
			return fTinyWave;
		}
		if (smallSamples / 2 > xRange){
			return fSmallWave;
		}
		if (midSamples / 2 > xRange){
			return fMidWave;
		}
		return fWave;
	}
	
	
	/** Uninstalls a DrawableWave
	 * @param sdsp to get the channels used to create the DrawableWaves
	 * @param waveClass the class of DrawableWaves to removed
	 */
	static public void uninstall(SiteDataSetPanel sdsp, Class waveClass) {
		uninstall(sdsp, waveClass, null);
	}
	/** Uninstalls DrawableWaves of the Class waveClass and name name
	 * @param sdsp to get the channels used to create the DrawableWaves
	 * @param waveClass the class of DrawableWaves to removed
	 * @param name the name of the DrawableWaves to be removed
	 */
	static public void uninstall(SiteDataSetPanel sdsp, Class waveClass,
			String name) {
		Component[] pans = sdsp.getComponents();

		for (int i = 0; i < pans.length - 1; i++) {
			if (pans[i] instanceof ChannelPanel) {
				ChannelPanel pan = (ChannelPanel) pans[i];
				pan.removeDrawableWave(waveClass, name);
			}
		}
	}
	
	/** Uninstalls the DrawableWave of class waveClass
	 * @param pan the ChannelPanel to remove the DrawableWave from
	 * @param waveClass the class of the wave to remove
	 */
	static public void uninstall(ChannelPanel pan, Class waveClass) {
			pan.removeDrawableWave(waveClass);
	}
	
	/** Uninstalls the DrawableWave of class waveClass and name name
	 * @param pan the ChannelPanel to remove the DrawableWave from
	 * @param waveClass the class of the DrawableWaves to remove
	 * @param name the name of the DrawableWaves to remove
	 */
	static public void uninstall(ChannelPanel pan, Class waveClass,
			String name) {
		pan.removeDrawableWave(waveClass, name);
	}

	/**
	 * Sets zero position to integer passed
	 * @param zeroPos zero position to set as
	 */
	public void setfZeroPos(int zeroPos) {
		fZeroPos = zeroPos;
	}
	
	/**
	 * Sets the zeroPos internal value to equal the standard zero position
	 */
	public void resetZeroPos(){
		fZeroPos = fStandardZeroPos;
	}
	
	/**
	 * halve the internal zero position variable. Middle halves to quarter, bottom halves to middle.
	 */
	public void halveZeroPos(){
		// QUARTERZERO and CUSTOMZERO are left unchanged. resetZeroPos restores the standard
		// position.
		if (fZeroPos == MIDZERO){
			fZeroPos = QUARTERZERO;
		} else if (fZeroPos == BOTTOMZERO){
			fZeroPos = MIDZERO;
		}
	}
}
