package com.garderel.wavegui;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;

/**
 * ChannelPanel associated with a data wave
 * 
 * 
 */
public class DataChannelPanel extends ChannelPanel {

	/**
	 * Constructor.
	 * 
	 * @param chan
	 *            the channel to draw
	 * @param sdsPanel
	 *            the SiteDataSetPanel containing this ChannelPanel. Keeps track
	 *            of, among other things, the times and number of cursors.
	 */
	public DataChannelPanel(Channel chan, SiteDataSetPanel sdsPanel) {
		// The superclass constructor builds the panel and its DvaPanel, so fDvaPanel is usable
		// only after this call.
		super(chan, sdsPanel);
		// Data can't be filtered
		fDvaPanel.hideDVA();
		removeFilterButtons();
		filterType = 2;
		fZeroCorrection = 0; // start in zero, but only allow zeroPos as choice
		fZeroCorrectionMode = DrawableWave.BOTTOMZERO;
		// The zero position must be set before setRange, because setRange chooses its branch from
		// it.
		setZeroPosition(chan.getZeroPosition()); // peakZeroMode
		setRange();
	}

	/**
	 * Sets range depending on the zero position. If the zero position is
	 * custom, the bottom and top are set to 5% outside the peak to peak
	 * amplitude. Otherwise the display peak is set to the wave peak.
	 */
	private void setRange() {
		// Returns with the range untouched when there is no main wave yet, so it is safe to call
		// during construction.
		if (fMainWave == null) {
			return;
		}
		if (getZeroPosition() == DrawableWave.CUSTOMZERO) {
			float min = fChannel.getWaveform().getMin(getStartCalendar(),
					getStopCalendar(), DrawableWave.BOTTOMZERO);
			float max = fChannel.getWaveform().getPeak(getStartCalendar(),
					getStopCalendar(), DrawableWave.BOTTOMZERO);
			// The range is widened by 5% of peak to peak on each side. For example, min -100 and
			// max 300 give a buffer of 20, so the range becomes -120 to 320.
			float buffer = .05f * (max - min);
			min -= buffer;
			max += buffer;
			// fDisplayMin is written after setDisplayPeakAmp; keep that order so the minimum is
			// the last value set.
			setDisplayPeakAmp(max); // This resets the whole display - better
									// not do this
			if (fMainWave != null) {
				fMainWave.fDisplayMin = min;
			}
		} else {
			setDisplayPeakAmp(fMainWave.getWavePeak());
		}
	}

	/**
	 * Changes parameters on how the data is displayed according to user settings
	 * @see com.garderel.wavegui.ChannelPanel#setWaveDisplayParams(float, int,
	 *      int, int, int)
	 */
	@Override
	public void setWaveDisplayParams(float ampMultiplier, int zeroMode,
			int groupMode, int accelMode, int pressureMode) {
		setFixedAmplitudeSettings(isFixedAmplitude(groupMode));
		// Reset background vars for current times
		SeisCalendar stopTime = new SeisCalendar();
		// The stop time is the start plus the displayed span, so the peak below covers only the
		// visible window.
		stopTime.setMicrosec(fStartTime.getMicrosec() + fMicrosecs);
		fAccelMode = accelMode;
		fPressureMode = pressureMode;
		// The mode and correction are forced back to bottom zero and 0 whatever zeroMode the
		// caller passes.
		setZeroCorrectionMode(DrawableWave.BOTTOMZERO);
		fZeroCorrection = 0;
		setPeakAmp(fChannel.getPeak(fStartTime, stopTime,
				DrawableWave.BOTTOMZERO));
		// setRange resets the range before zoom applies ampMultiplier, so repeated calls with the
		// same multiplier do not compound.
		setRange();
		zoom(ampMultiplier);
		fTimespanChanged = true; // Used to force remaking of underlying images
		_shading = null;
		repaint();
	}

	@Override
	public void setFilterType(int filter) {
		// no filtering of raw data
	}

	/**
	 * BOTTOMZERO is 1, which DrawableWave.calcCorrection maps to a correction of 0 for every wave
	 * on this panel.
	 */
	@Override
	public int getZeroCorrectionMode() {
		return DrawableWave.BOTTOMZERO;
	}
	@Override
	public void setZeroCorrectionMode(int mode) {
		// the mode is fixed for data
		fZeroCorrectionMode = DrawableWave.BOTTOMZERO;
	}

	@Override
	public float getZeroCorrection() {
		return 0.0f; //no correction
	}
	
	@Override
	public void showHideFourierShading() {
		// This sets the flag to false on every call instead of toggling it, so shading can never
		// be switched on here.
		_showShading = false;  // Data doesn't get this toggleable feature!
	}
}
