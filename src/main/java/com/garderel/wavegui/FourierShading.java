package com.garderel.wavegui;

import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Waveform;
import com.garderel.wave.filter.BandIIRFilter;
import com.garderel.wave.fourier.WaveformFourier;

import java.awt.image.BufferedImage;

/**
 * Create an image with the heat map of the Fourier transform of a
 * waveform.  X = time, Y = frequency.
 * <ul>
 * <li> Width is min(imgWidth, nsamps) between the display start and end.
 * <li> The maximum fft length is 2^16=64k.
 * <li> The image height is the next power of two above the samples per second.
 * </ul>
 */

public final class FourierShading
{


	/**
	 * Subtracted from the Fourier length to get the window length and added to the sample rate
	 * before rounding up the image height; at 0 neither changes.
	 */
	static final int PREFIX = 0;

	/** Filtered waveform to take the Fourier of. */
	protected Waveform _wave = null;

	/** The Fourier transformer. */
	WaveformFourier _fourier = new WaveformFourier (PREFIX);

	/** The length of the Fourier window in samples. */
	int _fourierSamples;

	/** Color of the blank areas around the image. Default is opaque white.*/
	static int _blankRGB = 0xFFFFFFFF;


	/** Duration of the period of time where we are to generate the 
      spectrographic shading.  _wave is longer than this */
	protected long _duration = 0L;

	/** The lo-res time bounds where we want to generate the shading.*/
	protected long _displayStart = 0L;

	/** The start of _wave */
	protected long _waveStart = 0L;

	/** The end of _wave */
	protected long _waveFin = 0L;

	/** The lo-res time bounds where we want to generate the shading.
      We may be considering a large time window when only small 
      part of it is visable.*/
	protected long _displayFin = 0L;

	/**
	 * One image column of values, one entry per image row; init() sizes it to the image height.
	 */
	double[] _raw;

	/** The largest Fourier magnitude found in the displayed area,
      used to scale the colours. */
	protected float _peakMagnitude = 0.f;

	/**Hi res fourier length 2^n*/
	private int fourierLength;

	private boolean _isLog = true;

	/**
	 * Lowest frequency in Hz on the log axis; init() recomputes it from the Fourier length.
	 */
	private double minLog = 1./10;

	/**
	 * Kept equal to 1/minLog; every change to minLog must update it too.
	 */
	private double invMinLog = 1./minLog;

	// min max hz for display
	private double _maxFreq; // for heat map

	private double minHz;

	private double maxHz;

	/**Power of two by which the Fourier length is scaled*/
	private int _scale = 0;

	/**The fourier image*/
	private BufferedImage _image;

	/**Pixel width of image */
	private int _width;

	/**
	 * Multiplies the normalised value before colour lookup; incColour and decColour double or
	 * halve it.
	 */
	private float _colourScaleAdjustment = 1.f;

	public FourierShading(Waveform w, int width, int height,
			SeisCalendar start, SeisCalendar fin, double minHz, double maxHz,
			boolean isLog, int scale)
	{

		BandIIRFilter filt = new BandIIRFilter();
		filt.set((float) minHz, (float) maxHz, w.getIntSamplesPerSecond());

		_wave = w.getFilteredWave(filt);
		_displayStart = start.getMillisec();

		_waveStart = _wave.getStartCalendar().getMillisec();
		_waveFin = _wave.getStopCalendar().getMillisec();
		_displayFin = fin.getMillisec();
		_duration = _displayFin - _displayStart;
		_scale = scale;
		// Nyquist frequency, the top of the full image, e.g. 100 sps gives 50 Hz.
		_maxFreq = w.getIntSamplesPerSecond() * 0.5f;

		this.minHz = minHz;
		this.maxHz = maxHz;
		_width = getBestWidth(w,  start,  fin, width);
		// init() overwrites minLog from the Fourier length, so these values only last until then.
		if (_wave.getNumSamples() > 10000)
			minLog = .01;
		if (_wave.getNumSamples() < 10000)
			minLog = Math.max(minLog, .1);
		invMinLog = 1. / minLog;

		// init() chooses the Fourier length by mode, so the mode must be set first.
		_isLog = isLog; // do this here _before_ init()

		init(); // make everything the correct size

	}

	/**
	 * Initialize image, transformer etc Uses {@link #_wave} and {@link #_width}.
	 */
	private void init()
	{
		int sps = _wave.getIntSamplesPerSecond();

		if (_isLog) {
			// Log mode uses about 100 seconds of samples, e.g. 100 sps gives 10000, rounded to
			// 16384.
			fourierLength = 0 + sps * 100;
			fourierLength = WaveformFourier.nextPowerOfTwo(fourierLength);
		} else {
			fourierLength = getBestHeight(_wave);
		}
		// The compound assignment truncates back to int; a negative _scale halves the length per
		// step, e.g. -1 turns 16384 into 8192.
		fourierLength *= Math.pow(2., _scale);

		// Each clamp moves _scale one step back so the returned scale stays near the length in
		// use.
		if (fourierLength < 8) {
			fourierLength = 8;
			_scale++;
		} else
			// zoomed in too much?
			if (fourierLength > _wave.getNumSamples()) {
				// The window must fit inside the wave, e.g. 3000 samples rounds to 4096 and is
				// halved to 2048.
				fourierLength = WaveformFourier.nextPowerOfTwo(0
						+ _wave.getNumSamples());
				fourierLength /= 2;
				_scale--;
			}
		// Caps the window at 65536 samples.
		if (fourierLength > 64 * 1024) {
			fourierLength = 64 * 1024;
			_scale--;
		}
		// Frequency resolution of one bin, at least 0.01 Hz, e.g. 100 sps over 16384 samples is
		// about 0.006, so 0.01.
		minLog = Math.max(1 / 100., (float) sps / fourierLength);
		invMinLog = 1. / minLog; 

		_fourierSamples = fourierLength - PREFIX;
		// Height depends only on the sample rate, e.g. 100 sps gives 128 rows, regardless of the
		// Fourier length.
		int imgHeight = getBestHeight(_wave);
		_raw = new double[imgHeight];
		_image = new BufferedImage(_width, imgHeight,
				BufferedImage.TYPE_4BYTE_ABGR);

		// Must run last: the peak search uses _fourierSamples and _isLog set above.
		setPeakFrequencyMagnitude();

	}

	/**
	 * Return the image width: the given width, limited to the number
	 * of samples between start and fin.
	 *
	 * @param wave
	 *            Waveform to take the Fourier of
	 * @param start
	 *            Start of the area to calculate the Fourier
	 * @param fin
	 *            End of the area to generate a Fourier plot
	 * @param imgWidth
	 *            width of image
	 *
	 */

	public static final int getBestWidth (Waveform wave, SeisCalendar start, SeisCalendar fin, int imgWidth)
	{

		long micros = fin.getMicrosec() - start.getMicrosec();

		// Truncates toward zero, e.g. 10 s at 10000 µs per sample gives 1000.
		int nsamples = (int) (micros / wave.getMicrosecsPerSample());

		return Math.min(imgWidth, nsamples);

	}

	/**
	 * Return the image height: the next power of two at or above
	 * the number of samples in one second.
	 */
	public int getBestHeight (Waveform wave)
	{

		int sps = wave.getIntSamplesPerSecond();
		int h = PREFIX + sps;

		h = WaveformFourier.nextPowerOfTwo(h);

		return h;

	}

	/**
	 * Set the timespan that we're interested in.
	 */

	public void setTimespan (SeisCalendar start, SeisCalendar fin)
	{

		_displayStart = start.getMillisec();
		_displayFin = fin.getMillisec();
		_duration = _displayFin - _displayStart;
	}

	/**
	 * Return the time corresponding to the x pixel position.
	 */
	public long xToTime (int x)
	{
		// Linear map across the display span, e.g. width 500, span 10000 ms, x 250 gives start
		// plus 5000 ms.
		return _displayStart+x*_duration/_image.getWidth();
	}

	/**
	 * Return the Fourier magnitudes of the window ending at the given time,
	 * or null if that window starts before the wave.
	 */

	public float[] getFourier (long time)
	{



		float[] f1 = null;
		long deltaTime = time - _waveStart;
		// Index where the window starts so that it ends at time, e.g. 2000 ms at 100 sps with 1024
		// samples gives -824, so null is returned.
		int offset = (int) (deltaTime * _wave.getIntSamplesPerSecond() / 1000 - _fourierSamples);

		if (offset >= 0) {

			float[] ft = _fourier.transformToMagnitudes(_wave.getSamples(),
					offset, _fourierSamples);
			// Keeps bins 0 to l inclusive, half the returned length plus one.
			int l = ft.length / 2;
			f1 = Prof.newFloat(l + 1);
			for (int i = 0; i <= l; i++) {
				f1[i] = Math.abs(ft[i]);
			}
		}
		return f1;
	}

	/**
	 * Take a y pixel in the image and return the corresponding Fourier
	 * amplitude. Does this according to the this.isLog mode.
	 */
	public double pixelToValue (int px, float[] fourier)
	{
		// the top and bottom pixel edges are returned as zero
		if (px < 1 || px > _image.getHeight() - 1)
			return 0;


		double ratio = (double) px / _image.getHeight();

		// Row 0 is the top of the image, so it maps to the highest frequency.
		ratio = 1 - ratio;// Y coords go other way, so we must have this here.

		// now invert to get offset into array of fourier when in log mode
		double offset = 0;
		double hz=0;
		if (_isLog) {
			// map to log hz

			hz = java.lang.Math.pow(10.f, ratio * java.lang.Math.log10( _maxFreq * invMinLog)) / invMinLog;
			offset = hz / _maxFreq * fourier.length; // this maps
														// maxhz->fourier.length

		} else {
			offset = fourier.length * ratio;
		}

		// Values between two bins are blended linearly by the fractional part of offset.
		int floor = (int) Math.floor(offset);
		int ceil = (int) Math.ceil(offset);

		// It should never get this high
		if (ceil >= fourier.length)
			ceil = fourier.length - 1;
		if (floor < 0)
			floor = 0;

		// what fraction between the two fourier pixels?
		double part = offset - floor;
		double val = 0;

		try {
			if (floor == ceil)
				val = fourier[floor];
			else
				val = fourier[ceil] * part + fourier[floor] * (1 - part);

		}

		catch (Exception e) {System.out.println(e.getMessage());}// Shouldn't ever get here. Something went wrong.
		return val;

	}

	/**
	 * Draw the vertical line of the image that corresponds to an x pixel
	 * position.
	 **/
	public void doLine (int x)
	{
		float peak = 0;
		// as x increases time advances
		long time = xToTime (x);

		float[] fourier = null;
		// Columns whose time lies outside the wave are painted with _blankRGB.
		if (time > _waveStart && time < _waveFin) {
			fourier = getFourier (time);
		}

		if (fourier != null) {
			int numSamplesTo1hz = 0;
			if (! _isLog) {
				// if we are not going to disply any data below 1 hz, then
				// remove 1 hz in double array
				numSamplesTo1hz = numSamplesToXHz (1.f, _raw.length);
				for (int i = _raw.length - numSamplesTo1hz; i < _raw.length; i++)
					_raw[i] = 0;
			}

			for (int i = 0; i < _raw.length - numSamplesTo1hz; i++) {
				_raw[i] = pixelToValue (i, fourier);
			}
			for (int i = 0; i < _raw.length; i++) {
				// Scaled against the displayed peak; log mode multiplies by 10 to brighten.
				double val = _raw[i] / _peakMagnitude;
				if (_isLog)
					val *= 10;
				// log(val+1) keeps 0 at 0 and compresses large values; val near 1.72 already
				// reaches full scale.
				int rgb =  getHeatMapColor(java.lang.Math.log(val + 1));
				_image.setRGB (x, i, rgb);
			}
		} else {
			for (int i = 0; i < _raw.length; i++)
				_image.setRGB (x, i, _blankRGB);
		}

	} // public void doLine( int x)

	/**
	 * Rows or bins below numHz, scaled from the Nyquist frequency, e.g. 1 Hz of 128 at 100 sps
	 * gives 2; above Nyquist the whole size.
	 */
	private int numSamplesToXHz (float numHz, int arraySize)
	{
		if (numHz > _wave.getIntSamplesPerSecond() * 0.5)
			return arraySize;
		return (int) (numHz * arraySize / (0.5 * _wave
				.getIntSamplesPerSecond()));
	}

	/**
	 * Recomputes every column, each with its own transform.
	 */
	public void doAll ()
	{
		int x;

		for (x = 0; x <= _image.getWidth() - 1; x++) {
			doLine (x);
		}
	}

	/**
	 * Determine the heat map color for a float value
	 *
	 * @param value
	 *            The value to contrast.
	 *            [Linear interpolation between 0 and 1 for now]
	 */
	int getHeatMapColor (double value)
	{
		double[][] color =
		{
				{ 0., 0., .5 },
				{ 0., 0., .5 },
				{ 0., 0.5, 1. },
				{ 0., 1.,1. },
				{ 0.,1.,.5 },
				{ 1., 1., 0. },
				{ 1., 0.5, 0. },
				{ 1., 0., 0. },
				{ 1., 0., 0. }
		};
		// RGB Array blue to red
		final int NUM_COLORS = color.length-1;
		// The adjustment is applied before clamping, so doubling saturates more values at red.
		value *= _colourScaleAdjustment;
		if (value < 0.)
			value = 0;
		else if (value > 1.)
			value = 1;
		// Scaling by NUM_COLORS-1 (7) keeps idx2 at most 8, the last table row, even for value 1.
		value *= (NUM_COLORS - 1);
		// Our desired color will be between these two indexes in "color".
		int idx1 = (int) java.lang.Math.floor(value);
		int idx2 = idx1+1;
		// Fraction between "idx1" and "idx2"
		double fractBetween = value - idx1;

		int red =   (int) (255 * (((color[idx2][0] - color[idx1][0])*fractBetween + color[idx1][0])));
		int green = (int) (255 * (((color[idx2][1] - color[idx1][1])*fractBetween + color[idx1][1])));
		int blue =  (int) (255 * (((color[idx2][2] - color[idx1][2])*fractBetween + color[idx1][2])));

		// Packs opaque ARGB, e.g. value 0 gives (0,0,127), which is 0xFF00007F.
		int rgb = ((red     & 0xff) << 16) |
		((green   & 0xff) << 8)  |
		((blue    & 0xff)      ) | 255<<24;
		return rgb;
	}

	
	private void setPeakFrequencyMagnitude2 (SeisCalendar peakTime)
	{
		long time = peakTime.getMillisec();
		long windowTime =
			(long) (_fourierSamples / 2 * 1000.f / _wave
				.getIntSamplesPerSecond()) + 1;
		float peak = 0;
		float[] fourier = null;

		if (time - windowTime < _waveStart) {
			time = _waveStart + windowTime;
		}
		if (time + windowTime > _waveFin) {
			time = _waveFin - windowTime;
		}

		fourier = getFourier (time);

		float sum = 0;
		if (fourier != null) {
			for (int i = 0; i < fourier.length; i++) {
				sum += fourier[i];
			}
			peak = sum / fourier.length;
		}
		_peakMagnitude = peak;
	}



	/**
	 Find the maximum fourier magnitude, i.e. update the fourier magnitude color scale.
	 * The search is constrained to the displayed part of the wave,
	 * between _displayStart and _displayFin.
	 *
	 */
	private void setPeakFrequencyMagnitude ()
	{

		// If no whole window fits in the displayed span, the peak stays -1.
		float peak = -1;

		// check all points in the visible area
		int offset =
			(int) ((Math.max (_displayStart, _waveStart) - _waveStart)
				/ 1000. * _wave.getIntSamplesPerSecond()) - _fourierSamples;
		if (offset < 0)
			offset = 0;
		int endSample =
			(int) ((Math.min (_displayFin, _waveFin) - _waveStart)
				/ 1000. * _wave.getIntSamplesPerSecond());

		// Windows must end inside both the displayed span and the wave.
		while ((offset <= endSample - _fourierSamples)
				&& (offset < _wave.getNumSamples() - _fourierSamples)) {
			float windowPeak = 0;

			float[] ft = _fourier.transformToMagnitudes(_wave.getSamples(),
					offset, _fourierSamples);
			int l = ft.length / 2;
			float[] fourier = Prof.newFloat(l + 1);
			for (int i = 0; i <= l; i++) {
				fourier[i] = ft[i];
			}


			if (fourier != null) {

				int start = 0;
				if (!_isLog) {
					// Bins per Hz, so bins below 1 Hz are skipped, e.g. 8193 bins at 100 sps gives
					// 163.
					start =
						(int) (fourier.length / (0.5 * _wave
								.getIntSamplesPerSecond()));
				} else {
					start = numSamplesToXHz ((float) (minLog), l); // skip below minLog hz
				}
				for (int i = start; i < fourier.length; i++) {
					if (fourier[i] > windowPeak) {
						windowPeak = fourier[i];
					}
				}
			}
			if (windowPeak > peak) {
				peak = windowPeak;
			}
			// Windows are adjacent and do not overlap.
			offset += _fourierSamples;
		}

		_peakMagnitude = peak;

	}


	/**
	 * Tests run in order and later ones win, e.g. range 300 gives 25 and range 800 gives 100.
	 */
	public double getYAxisScale ()
	{
		// how big are hz steps on y-axis
		double range = maxHz - minHz;
		double hzStep = 10;
		if (range <= 25.01)
			hzStep = 5; // adding the fraction to account for round off errors
		if (range <= 5)
			hzStep = 1;
		if (range >= 100)
			hzStep = 25;
		if (range >= 500)
			hzStep = 100;
		if (range >= 1000)
			hzStep = 200;
		return hzStep;
	}


	public boolean isLog ()
	{
		return _isLog;
	}

	public double getMinHz ()
	{
		// The log axis cannot go below minLog.
		if (_isLog)
			return Math.max (minHz, minLog);
		else
			return minHz;
	}

	public double getMaxHz ()
	{
		return maxHz;
	}

	/**
	 * Get the ratio where value is on the log hz scale (for the y-axis)
	 */
	public double getHzToYratio (double hz)
	{
		if (_isLog == false)
			return 0;
		double minFreq = Math.max (minHz, minLog);
		double invMinFreq = 1 / minFreq;
		// Fraction of the log span from minFreq to maxHz, e.g. 0.1 to 10 Hz puts 1 Hz at 0.5;
		// minYratio is always 0 because minFreq*invMinFreq is 1.
		double yRatio =
			java.lang.Math.log10 (hz * invMinFreq)
			/ java.lang.Math.log10 (maxHz * invMinFreq);
		double minYratio =
			java.lang.Math.log10 (minFreq * invMinFreq)
			/ java.lang.Math.log10 (maxHz * invMinFreq);
		double heightRatio = yRatio - minYratio;
		return 1 - heightRatio; // inverse 0 at top, 1 at bottom. equals height
	}

	/**
	 * Get the cropped Fourier image, picking out the parts between minHz and
	 * maxHz
	 */
	public BufferedImage getCroppedFourierShading ()
	{
		// copy out from the fourier
		double maxPossibleHz = _wave.getDoubleSamplesPerSecond() / 2.;


		// Linear mode: band height and its top row, e.g. 1–10 Hz at 50 Hz Nyquist over 128 rows
		// gives h 23 and y0 102.
		double heightRatio = (maxHz - minHz) / maxPossibleHz;
		int h = (int) (_image.getHeight() * heightRatio);
		double yRatio = (maxHz) / maxPossibleHz;
		int y0 = (int) (_image.getHeight() * (1 - yRatio));

		if (_isLog) {
			// y position where minHz sits
			double minFreq = Math.max (minHz, minLog);
			double maxHeight =
				java.lang.Math.log10 (maxHz * invMinLog)
				/ java.lang.Math.log10 (maxPossibleHz * invMinLog);
			double minHeight =
				java.lang.Math.log10 (minFreq * invMinLog)
				/ java.lang.Math.log10 (maxPossibleHz * invMinLog);
			heightRatio = maxHeight - minHeight;
			h = (int) (Math.round (_image.getHeight() * heightRatio));
			yRatio = (java.lang.Math.log10 (maxHz * invMinLog)) // to log space.
			/ ((java.lang.Math.log10 (maxPossibleHz * invMinLog))); // to log
			// space.

			y0 = (int) (Math.round (_image.getHeight() * (1 - yRatio)));

		}

		// range check
		if (h > _image.getHeight())
			h = _image.getHeight();
		// getSubimage throws if the rectangle extends past the image.
		if (y0 + h > _image.getHeight())
			h = _image.getHeight() - y0;

		BufferedImage img =
			_image.getSubimage (0, y0, _image.getWidth(), h);
		return  img;
	}

	public void setLog (boolean isLog)
	{
		// Same mode: no redraw.
		if (_isLog == isLog)
			return;
		_isLog = isLog;
		redraw();
	}

	public int incScale ()
	{
		_scale++;
		redraw();
		// Returns _scale after init() has applied any clamping adjustment.
		return _scale;
	}
	public int decScale ()
	{
		_scale--;
		redraw();
		return _scale;
	}

	public float incColour ()
	{
		_colourScaleAdjustment *= 2;
		redraw();
		return _colourScaleAdjustment;
	}
	public float decColour ()
	{
		_colourScaleAdjustment /= 2;
		redraw();
		return _colourScaleAdjustment;
	}
	public BufferedImage getImage ()
	{
		return _image;
	}

	void flush ()
	{
		_image.flush();
	}

	/**
	 * Rebuilds the image and peak, then repaints every column.
	 */
	private void redraw ()
	{
		flush();
		init();
		doAll();
	}

	public boolean hasChanged(Waveform wave,
			int width, SeisCalendar startCalendar,
			SeisCalendar stopCalendar, float minHz, float maxHz, boolean isLog)
	{
		// Scale and colour adjustment are not compared, only width, display times, band and log
		// mode.
		boolean b =
			_width != getBestWidth(wave, startCalendar, stopCalendar, width)
			|| startCalendar.getMillisec() != _displayStart
			|| stopCalendar.getMillisec() != _displayFin
			|| minHz != this.minHz || maxHz != this.maxHz
			|| isLog() != isLog;
		return b;
	}

} // public final class FourierShading
