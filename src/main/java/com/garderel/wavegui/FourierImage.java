package com.garderel.wavegui;

import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.Waveform;
import com.garderel.wave.fourier.PowerSpectralDensity;
import com.garderel.wave.fourier.WaveformFourier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class FourierImage {
	
	// Fields
	public int TOPGAP = 20;
	public int LEFTGAP = 40;
	public int RIGHTGAP = 16;
	public int BOTGAP = 20;
	
	double fMinLogHz = 1d/1000d;
	double fInverseMinLogHz = 1/fMinLogHz;
	Color fBackColor = Color.white;       // background
	Color fBackColorPSD = Color.getHSBColor(0.6944444f, 0.99f, 0.3f);        // purple
	Color fGraphColor = Color.darkGray;
	
	static final Font FONT = new Font("SansSerif", Font.PLAIN, 10);
	static final Font PRINTFONT = new Font("SansSerif", Font.PLAIN, 6);
	static final Font REPORTFONT = new Font("SansSerif", Font.PLAIN, 12);
	
	BufferedImage fImage = null;
	Channel fChannel = null;	
	Waveform fWave = null;
	SeisCalendar fStartCal = null;
	SeisCalendar fStopCal = null;
	boolean fLogX = false;	
	boolean fLogY = false;
	boolean fHisto = false;	
	
	WaveformFourier fFourier = new WaveformFourier();
	float[] fVals = null;
	ArrayList<HashMap<Integer,Integer>> fHistogram = null;
	int fNumVals = 0;
	double fLogMin = 0.000001;				// minimum of the log axis
	double fLogMax = 1;						// maximum of the log axis
	double fPeakAmp = 0;
	int fPeakSampleNum = 0;
	double fPeakHz = 0;
	double fTotalAmp = 0;	
	
	double fMaxFrequency = 9999;
	double fStartFrequency = 0;
	double fEndFrequency = 9999;

	double fStartDrawFrequency = 1d/100000d;		// what to draw on the screen
	double fEndDrawFrequency = 9999;  		// what to draw on the screen
	
	static final SeisFormat f2 = new SeisFormat("%.2f");	
	private CountConverter newcc = null;
	private boolean fShowModels = true;	
	private PowerSpectralDensity psd = new PowerSpectralDensity();
	
	RenderingHints rh = new RenderingHints(
	        RenderingHints.KEY_TEXT_ANTIALIASING,
	        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
	private boolean fPrinting = false;
	private boolean fReport = false;
	
	
	/** Set the channel, time range and transform units
	 */
	public void setChannel(Channel chan, SeisCalendar start,
			SeisCalendar stop, int units) {
		fChannel = chan;
		fStartCal = start;
		fStopCal = stop;
		fWave = null;
		fVals = null;
		fPeakAmp = 0d;
		fNumVals = 0;
		if (fChannel != null) {
			// A null start or stop falls back to the channel's own bounds.
			if (fStartCal == null) fStartCal = fChannel.getStartCalendar();
			if (fStopCal == null) fStopCal = fChannel.getStopCalendar();
			fWave = fChannel.getFilteredWave();
			
		}
		
		if (fChannel != null) {
			CountConverter cc = fChannel.getCountConverter();
			if (cc != null) {
				newcc = new CountConverter();
				newcc.setValues(cc.getCountsPerVolt(), cc.getVoltsPerUnit(), cc.getFlatGain(), units);
			}			
		}
		
		if (fWave != null) fEndFrequency = fWave.getDoubleSamplesPerSecond()/2d;
		else fEndFrequency = 0d;
		// fMaxFrequency stays at Nyquist while fEndFrequency may later be narrowed; all sample and
		// Hz conversions scale against fMaxFrequency. For example, 100 samples per second gives 50
		// Hz.
		fMaxFrequency = fEndFrequency;
	}
	
	
	/** Do the transformation
	 * 
	 * @param units
	 */
	public void transform(int units) {
		
		if (fWave == null || fWave.getNumSamples() <= 0) return;

		// crop to the selected time range
		fWave = fWave.clone(fStartCal, fStopCal);
		if (fWave == null) return;
		
		// transform, if possible
		int nSamples = fWave.getNumSamples();
		// Outside this range fVals is left unchanged and no peak is set.
		if (nSamples > 0 && nSamples < 30000000) {

			// units offset
			int delta = 0;
			if (fChannel.getUnits() != 0 && units != 0) {
				delta = units - fChannel.getUnits();
			}

			// do the Fourier transform
			try {
				if (fLogY) {
					if (fHisto) {
						fHistogram = psd.getPSDHistogram(fWave,fChannel);
						fVals = psd.getVals();
						fNumVals = fVals.length;
						fMinLogHz = psd.getFreqs()[0];
						// The start frequency is raised to at least the first PSD frequency.
						fStartFrequency = Math.max(fMinLogHz,fStartFrequency);
						fNumVals = fVals.length;
					} else {
						fVals = psd.getPSD(fWave, fChannel);
						// Only the first half of fVals is used as bins, so index fNumVals maps to
						// fMaxFrequency.
						fNumVals = fVals.length/2;		// twice actual size
					}
					
				} else {
					
					// Linear mode sets the window count to 3 before computing the PSD.
					psd.setNumWindows(3);
					fVals = psd.getPSD(fWave, fChannel);
					fNumVals = fVals.length/2;		// twice actual size
					
				}
				
				// get new peak
				setPeakAmpAndHzNew();


			} catch (OutOfMemoryError e) {
				// Clearing the arrays and the peak makes makeImage draw only the background.
				fVals = null;
				fNumVals = 0;
				fPeakAmp = 0d;
				fPeakHz = 0d;
				System.out.println(e.getMessage());
			}
		}

	}
	
	/** Get the transformed peak Hz
	 * 
	 * @return
	 */
	public double getPeakHz() {
		return fPeakHz;
	}
	
	/** Get the transformed peak amplitude
	 * 
	 * @return
	 */
	public double getPeakAmp() {
		return fPeakAmp;
	}
	
	public void setBackgroundColor(Color c) {
		fBackColor = c;
	}
	
	/** Cache a new image of this wave
	 * 
	 * @param width - image width
	 * @param height - image height
	 */
	public BufferedImage makeImage(int width, int height) {
    	
        
    	// get an image and graphics
		fImage = new BufferedImage(width, height,
				BufferedImage.TYPE_4BYTE_ABGR);
		// The coordinate helpers read fImage's size, so the three-argument makeImage needs fImage
		// to exist at the drawing size. It also returns fImage, not anything tied to g.
		Graphics2D g = (Graphics2D)fImage.getGraphics();
		
		// make the image
		BufferedImage image = makeImage(width,height,g);
		g.dispose();
		return image;
		
	}

	
	/** Cache a new image of this wave
	 * 
	 * @param width - image width
	 * @param height - image height
	 */
	public BufferedImage makeImage(int width, int height, Graphics2D g) {
    	
		String s;
		if (width == 0 || height == 0) return null;
		if (fImage != null) {
		}
        
		g.setRenderingHints(rh);
        
        // handle small images
		if (width < 60 || height < 50 || fVals == null || fNumVals <= 4) {
	        g.setColor(getBackgroundColor());
	        g.fillRect(0,0,width,height);
			return fImage;
		}
		
		// handle the background and title
		Color fontColor = getFontColor();             // either white or black	       
        g.setColor(getBackgroundColor());
        
        g.fillRect(0,0,width,height);
        g.setColor(fontColor);
        g.setFont(FONT);
        if (fPrinting) g.setFont(PRINTFONT);
        if (fReport) g.setFont(REPORTFONT);
        
		// Printing suppresses the title.
		if (fChannel != null && fStartCal != null && fStopCal != null && !fPrinting) {
			s = "Fourier - "  + fChannel.getSiteCode() + " " + fChannel.getName() + " - " 
					+ fStartCal.getDateTimeText("-",true,1) + " to " + fStopCal.getDateTimeText("-",true,1);
			// Histogram mode replaces the title with the units line.
			if (fHisto) s = getPsdUnitsString();
			g.drawString(s, 4, 14);
		}
		
    	// return empty graph if we have no data
    	if (!(fPeakAmp > 0d) || fVals == null || fNumVals <= 4) return fImage;		// could be zero with all zero data
    	
    	// get the range stuff
    	int xRange = width-LEFTGAP-RIGHTGAP;
    	int yRange = height-TOPGAP-BOTGAP;		
        
		// Draw axis
    	g.setColor(Color.BLACK);
    	g.drawLine(LEFTGAP,TOPGAP,LEFTGAP,height-BOTGAP);   // vertical
    	g.drawLine(LEFTGAP,height-BOTGAP,width-RIGHTGAP,height-BOTGAP);   // horizon
        
    	// draw x marks (frequency marks)
        if (!fLogX) {
        	// Step by span: 1000 or more gives 100; 500 or more gives 50; up to 3.01 gives 0.1; up
        	// to 20.01 gives 1; under 50.01 gives 5; otherwise 10. A span of 30 Hz gives 5.
        	double hzStep = 10d;
        	double hzRange = fEndFrequency-fStartFrequency;
        	if (hzRange >= 1000d) hzStep = 100d;
        	else if (hzRange >= 500d) hzStep = 50d;
        	else if (hzRange <= 3.01d) hzStep = 0.1d;
        	else if (hzRange <= 20.01d) hzStep = 1d;
        	else if (hzRange < 50.01d) hzStep = 5d;    
        	
        	// The first tick is the first multiple of the step at or above the start; start 2.3
        	// with step 1 gives 3.
        	double firstStep = Math.ceil(fStartFrequency/hzStep)*hzStep;
        	
        	for (double i=firstStep; i<=fEndFrequency; i+=hzStep) {
        		g.setColor(getLineColor());    
        		int stepPos = hzToX(i);
        		g.drawLine(stepPos, TOPGAP, stepPos, height-BOTGAP-1);
        		g.setColor(fontColor);
        		String hzStr = String.format("%.0f", i);
        		if (hzStep < 1.0d) hzStr = String.format("%.1f", i);
        		// Only the zero label carries the unit.
        		if (i == 0d) hzStr += "Hz";
				g.drawString(hzStr, stepPos-4, height-BOTGAP+12);         			
        	}
        	
        } else {
        	// sec starts as the period of the smallest power of ten at or above the end frequency,
        	// e.g. 50 Hz gives 0.01 s. Lines are drawn at 1/(i*sec) Hz for i = 1..9, and sec grows
        	// tenfold until 1/sec drops below the start. Labels are periods in seconds, not Hz.
        	double sec = 1d/Math.pow(10d, Math.ceil(Math.log10(fEndFrequency)));
        	double hz;
        	while (1d/sec >= fStartFrequency) {
	        	for (double i=1d; i<10d; i+=1d) {
	        		if (1d/(i*sec) >= fStartFrequency) {
	        			hz = 1d/(i*sec);
	        			int stepPos = hzToX(hz);
	 	        		if (stepPos >= 0 && stepPos <= width) {
			        		g.setColor(getLineColor());
	 	        			g.drawLine(stepPos, TOPGAP, stepPos, height-BOTGAP-1);
				        	if (i == 1d) {
				        		String hzStr;
				        		// Periods below 0.1 s get two decimals, below 1 s one decimal, and
				        		// the rest a whole number.
				        		if (sec < 0.1d) hzStr = SeisFormat.f2.form(sec);
				        		else if (sec < 1d) hzStr = SeisFormat.f1.form(sec);
				        		else hzStr = "" + (int)sec;
				        		g.setColor(fontColor);
								g.drawString(hzStr, stepPos-4, height-BOTGAP+12);  
				        	}
	 	        		}
	        		}
	        	}
	        	sec = sec * 10d;
        	}
        }
        
        // draw y marks (percent marks)
        int startStepVal = 0;
        if (!fLogY) {
            int hzStep = (int)pow10((int)log10(fPeakAmp/10d));
	        if (fPeakAmp/hzStep > 20d) hzStep = hzStep * 5;
	        else if (fPeakAmp/hzStep > 10d) hzStep = hzStep * 2;
	        SeisFormat format = new SeisFormat("%.1f");
	        for (int i=startStepVal; i<=10; i++) {
	        	// Eleven lines from 0 to the peak, labelled as fractions of the peak from 0.0 to
	        	// 1.0.
	        	double amp = i * (fPeakAmp/10d);
	        	g.setColor(getLineColor());		// draw the horizontal grid lines
	        	int stepPos = ampToY(amp);
	        	g.drawLine(LEFTGAP,stepPos,width-RIGHTGAP,stepPos);

        		g.setColor(fontColor);
        		if (!fPrinting) {
        			String units = format.form((float)(amp/fPeakAmp));
        			String ampStr = "" + units;
        			g.drawString(ampStr, LEFTGAP-g.getFontMetrics().stringWidth(ampStr)-2, stepPos+4);
        		}
	        }
        } else {
        	// draw the horizontal grid lines
            for (double yLabel = fLogMin; yLabel <= fLogMax; yLabel *= 10d) {
	        	int stepPos = yValToYpixel(yLabel);
            	g.setColor(getLineColor());
    			g.drawLine(LEFTGAP,stepPos,width-RIGHTGAP,stepPos);

        		String ampStr = String.format("%.1g", yLabel);
        		g.setColor(fontColor);
    			g.drawString(ampStr, LEFTGAP - g.getFontMetrics().stringWidth(ampStr)-2, stepPos+4);
            }
        }
        
        // draw PSD data (filled rectangles)
        int lastX = LEFTGAP;
        int lastY = height-BOTGAP;
    	
        // draw label for non-PSD plots
        if (!fHisto) {
        	int sample = fPeakSampleNum;
        	int xx = sampleToX(sample,xRange);
    		if (xx >= 0) {
    			double hz = sampleToHz(sample);					// take non-skewed hz
				g.setColor(Color.RED.darker());
				if (fLogX) {
					g.drawString(f2.form(1/hz) + " sec", xx+5, TOPGAP+9);
				} else {
					g.drawString(f2.form(hz) + "Hz", xx+5, TOPGAP+9);
				}
    		}        
        }
        
        g.setColor(fGraphColor);
        if (!fHisto) {
        	// draw the non-PSD waveform curve
        	for (int i=1; i<fNumVals; i++) {
		        int xx = sampleToX(i);
		        if (xx >= 0) {
		        	int yy = sampleToY(i);
		        	if (i != 1) g.drawLine(lastX,lastY,xx,yy);
		        	lastX = xx;
		        	lastY = yy;
		        }
        	}
        } else {
        	
        	// new PSD bar chart
        	if (fHistogram != null && psd != null && fLogY && fHisto) {
        		float[] freqs = psd.getFreqs();
        		float startHz = freqs[0];
        		float endHz = freqs[freqs.length-1];
        		if (fChannel.useFilter()) {
        			if (fChannel.getHighPassHz() > 0f) startHz = fChannel.getHighPassHz();
        			// The low pass only narrows the range when it is positive and below Nyquist.
        			if (fChannel.getLowPassHz() < (fChannel.getIntSamplesPerSecond()/2f) && fChannel.getLowPassHz() > 0f) endHz = fChannel.getLowPassHz();
        		}
        		lastX = -1;
        		// The last bin is excluded because freqs[i+1] is read as the bar's right edge.
        		for (int i=1; i < fHistogram.size()-1; i++) {
        			if (fHistogram.get(i).isEmpty()) continue;
        			
        			// On the first drawn bin, or after one left of the axis (LEFTGAP-1 from
        			// hzToX), the bar's left edge restarts at this bin's own frequency.
        			if (lastX < LEFTGAP) lastX = hzToX(freqs[i]);
        			float nextHz = freqs[i+1];
        			int xx = hzToX(nextHz);
        			// Bars are limited to the filter passband and kept out of notch bands.
        			if (nextHz >= startHz && 
        					freqs[i] <= endHz &&
        					drawFreq(nextHz)
        					&& xx >= 0) {
        				int key;
        				for (Integer I : fHistogram.get(i).keySet()) {
        					key = I;
        					double amp = PowerSpectralDensity.keyToValue(key);
        					double prevAmp = PowerSpectralDensity.keyToValue(key-1);
        					// Each key is a bar spanning keyToValue(key-1) to keyToValue(key),
        					// coloured by that key's count.
        					lastY = ampToY(prevAmp);
        					int yy = ampToY(amp);
        					Color color = psd.getColor(fHistogram.get(i).get(key));
        					g.setColor(color);
        					if (i != 1) g.fillRect(lastX,lastY,Math.abs(xx-lastX),Math.abs(lastY-yy));       					
        				}
        			}
        			lastX = xx;
        		}
        	}
        }
        
        // draw the low noise model curve
        g.setColor(fGraphColor);
        if (fHisto && fShowModels) {
        	g.setColor(Color.WHITE);
        	g.setStroke(new BasicStroke(2f));
        	int units = fChannel.getDisplayUnits();
        	double[][] freqVals = PowerSpectralDensity.NLNMfreqAccVelDis;
        	double[] freqs = freqVals[0];
        	double[] vals = PowerSpectralDensity.getNLNMvalues(units);
        	lastX = hzToX(freqs[0]);
        	lastY = yValToYpixel(vals[0] * 1e9);
        	int xx, yy;
        	for (int i=0; i<freqs.length; i++) {
        		xx = hzToX(freqs[i]);
        		yy = yValToYpixel(vals[i] * 1e9);
        		// Segments ending left of the axis are skipped; the first point is seeded before
        		// the loop.
        		if (xx >= LEFTGAP) g.drawLine(lastX, lastY, xx, yy);	
        		lastX = xx;
        		lastY = yy;
        	}
        	
        	// draw the high noise model curve
        	freqs = PowerSpectralDensity.NHNMfreqAccVelDis[0];
        	vals = PowerSpectralDensity.getNHNMvalues(units);
        	lastX = hzToX(freqs[0]);
        	lastY = yValToYpixel(vals[0] * 1e9);
        	for (int i=1; i<freqs.length; i++) {
        		xx = hzToX(freqs[i]);
        		yy = yValToYpixel(vals[i] * 1e9);
        		if (xx >= LEFTGAP) g.drawLine(lastX, lastY, xx, yy);	
        		lastX = xx;
        		lastY = yy;
        	}
        }

        return fImage;
	}
	
	/** Draw this frequency?
	 * 
	 * @param hz
	 * @return false if the frequency is inside a notch filter band
	 */
	private boolean drawFreq(float hz) {
		LinkedList<float[]> fNotchFilters = fChannel.getNotchFilters();
		for (float[] pair : fNotchFilters) {
			// Notch bands are inclusive at both ends, with pair[0] as the low edge.
			if (hz >= pair[0] && hz <= pair[1]) return false;
		}
		return true;
	}
	
	
	/** Get the units string
	 * 
	 * @return
	 */
	public String getPsdUnitsString() {
		int units = fChannel.getDisplayUnits();
		String unitsStr = "";
    	// Units codes 3, 2 and 1 choose the label; any other code leaves it empty.
    	if (units == MotionUnits.ACCELERATION) unitsStr = "m\u00B2/s\u2074";
    	if (units == MotionUnits.VELOCITY) unitsStr = "m\u00B2/s";
    	if (units == MotionUnits.DISPLACEMENT) unitsStr = "m\u00B2";
		String station = fChannel.getSiteCode();
		String channel = fChannel.getName();
		String str = station + " " + channel + " Power Spectra Density n" + unitsStr + "/Hz";
		SeisCalendar stop = fStopCal;
		// Waves longer than 4194300 samples show the time at that sample as the end, not fStopCal.
		if (fWave.getNumSamples() > 4194300) {
			stop = fWave.getCalendarAtSample(4194300);
		}
		str += " " + fStartCal.getTimeText(null,true,1) 
				+ " to " + stop.getTimeText(null,true,1);
		return str;
	}

	/** Find fPeakAmp and fPeakHz in transformed wave
	 * 
	 */
	public void setPeakAmpAndHz() {
		if (fVals == null) return;	// no data to process
		fPeakHz = fFourier.getPeakFreq(fVals,fWave.getMicrosecsPerSample(),fStartFrequency,fEndFrequency);
		fPeakSampleNum = fFourier.hzToIndex(fPeakHz,fVals,fWave.getMicrosecsPerSample());
		fPeakAmp = Math.abs(fVals[fPeakSampleNum]);
		
		// set the amp range if using a log for y-axis
		if (fLogY) {
			int start = (int)hzToSample(fStartFrequency);
			int end = (int)hzToSample(fEndFrequency);
			double min = 0.01f;
			double ratio;
			for (int i=start; i<end && i<fVals.length; i++) {
				ratio = Math.abs(fVals[i])/fPeakAmp;
				if (ratio < min) min = ratio;
			}
			fLogMin = Math.pow(10d, Math.floor(Math.log10(min)));
		}
	}	
	
	/** Translate sample to the screen x
	 * 
	 * @param sampleNum
	 * @return -1 if not to be drawn
	 */
	public int sampleToX(int sampleNum) {
		return sampleToX((double)sampleNum);
	}
	
	/** Translate sample to the screen x
	 * 
	 * @param sampleNum - can be partial sample
	 * @return -1 if not to be drawn
	 */
	public int sampleToX(double sampleNum) {
        int xRange = fImage.getWidth()-LEFTGAP-RIGHTGAP;
        return sampleToX(sampleNum,xRange);
	}
	
	/** Translate sample to the screen x
	 * 
	 * @param sampleNum
	 * @param xRange
	 * @return -1 if not to be drawn
	 */
	public int sampleToX(double sampleNum, int xRange) {
		double hz = sampleToHz(sampleNum);
		return hzToX(hz,xRange);
	}
	
	/** Translate Hz to the screen x
	 * 
	 * @param hz
	 * @param xRange
	 * @return -1 if not to be drawn
	 */
	public int hzToX(double hz, int xRange) {
		// Frequencies below the start return LEFTGAP-1, one pixel left of the axis, rather than
		// -1. Callers that test xx >= 0 still accept them, and the histogram and noise model loops
		// test against LEFTGAP instead.
		if (hz < fStartFrequency || fNumVals <= 0d) return LEFTGAP-1;
    	double ratio;
		if (fLogX) {
			hz = hz*(1/fStartFrequency);
			// Log x uses ratio = log10(hz/start)/log10(end/start). With start 0.001, end 10 and hz
			// 0.1, this gives 2/4 = 0.5, half way across. fStartFrequency must be positive here.
			if (hz >= 1d) ratio = log10(hz)/log10(fEndFrequency*(1/fStartFrequency));
			else ratio = 0d;
		} else {
	        // Linear x: with start 0, end 50 and hz 10, ratio is 0.2 and x is LEFTGAP +
	        // 0.2*xRange.
	        ratio = (hz-fStartFrequency)/(fEndFrequency-fStartFrequency);
		}
		if (ratio < 0d || ratio > 1d) return -1;		// do not want to paint these
        return LEFTGAP + (int)(ratio*xRange);
	}
	
	/** Translate screen x to a sample(partial)
	 * 
	 * @param x
	 * @param xRange
	 * @return
	 */
	public double xToSample(int x, int xRange) {
		double ratio = (double)(x-LEFTGAP)/xRange;
		double nsample;
		if (fLogX) {
			double endSample = fEndFrequency*(1/fStartFrequency);
			double ratio100 = ratio*log10(endSample);
			double hz = pow10(ratio100);
			nsample = hzToSample(hz*fStartFrequency);
		} else {
			double hzRange = fEndFrequency-fStartFrequency;
			double hz=ratio*hzRange+fStartFrequency;
			nsample = hzToSample(hz);
		}
		return nsample;	
	}
	
	/** Translate screen sample to the screen y
	 * 
	 * @param sampleNum
	 * @return 0 if there is no such sample
	 */
	public int sampleToY(int sampleNum) {
		if (fVals != null && sampleNum < fVals.length) {
			return ampToY(fVals[sampleNum]);
		}
		return 0;
	}
	
	/** Translate amp to the screen y
	 * 
	 * @param amp
	 * @return
	 */
	public int ampToY(double amp) {
    	// get the range stuff
    	int yRange = fImage.getHeight()-TOPGAP-BOTGAP;
    	double ratio = Math.abs(amp)/fPeakAmp;
    	if (fLogY) {
    		// Histogram values are plotted as absolute values, not as a fraction of the peak.
    		if (fHisto) ratio = Math.abs(amp);
    		if (ratio > 0d) {
        		// Maps the log of the ratio between fLogMin and fLogMax. With fLogMin 1e-4,
        		// fLogMax 10 and ratio 1e-2, this gives (-2+4)/(1+4) = 0.4.
        		double logRatio = (log10(ratio) - log10(fLogMin))/(log10(fLogMax)-log10(fLogMin));
        		ratio = logRatio;
        	}
    	}
        // Values below the axis minimum pin to the bottom; there is no upper clamp, so values
        // above fLogMax land above TOPGAP.
        if (ratio < 0d) ratio = 0d;
        return TOPGAP + (int)((1d - ratio)*yRange);
		
	}
	
	/**
	 * Unlike ampToY, log mode takes val itself, not val/peak, and nothing is clamped, so val must
	 * be positive there.
	 */
	public int yValToYpixel(double val) {
    	int yRange = fImage.getHeight()-TOPGAP-BOTGAP;
    	double ratio = Math.abs(val)/fPeakAmp;
    	if (fLogY) {
    		ratio = (log10(val) - log10(fLogMin))/(log10(fLogMax)-log10(fLogMin));
    	}
        // no clipping
        return TOPGAP + (int)((1d - ratio)*yRange);
	}
	
	/** Translate screen y to an amp
	 * 
	 * @param y
	 * @return
	 */
	public double yToAmp(int y) {
    	// get the range stuff
    	double yRange = fImage.getHeight()-TOPGAP-BOTGAP;
        double ratio = 1d - (y-TOPGAP)/yRange;
    	if (fLogY) {
    		// inverse of log10(ratio) = (log10(whatever)-log10(fLogMin))/(log10(fLogMax)-log10(fLogMin));
        	double r2 = ratio*(log10(fLogMax)-log10(fLogMin)) + log10(fLogMin);
        	// Inverse of the log mapping in ampToY; the result is then scaled by fPeakAmp.
        	ratio = pow10(r2);
    	}
    	return fPeakAmp*ratio;
	}
	
	/** Translate hz to a sample index in the frequency list
	 * 
	 * @param hz
	 * @param freqs
	 * @return a value that can range from 0 to freqs.length-1
	 */
	public double hzToSample(double hz, float freqs[]) {
		if (hz < freqs[0]) return 0;
		// find the right sample
		for (int i=0; i<freqs.length; i++) {
			// Returns the first index at or above hz, so freqs must be ascending; freqs {0.1, 0.2,
			// 0.4} with hz 0.3 give 2.
			if (freqs[i] >= hz) return i;
		}
		return freqs.length-1;		
	}
	
	/** Translate hz to a sample(partial)
	 * 
	 * @param hz
	 * @return a value that can range from 0 to fNumVals-1
	 */
	public double hzToSample(double hz) {
		if (fWave == null) return 0;
		// Scales against the full Nyquist range, not the zoomed range, and clamps to
		// 0..fNumVals-1; e.g. fNumVals 1000, fMaxFrequency 50 and hz 10 give sample 200.
		double nsample = fNumVals*hz/fMaxFrequency;
		if (nsample < 0d) return 0;
		if (nsample >= fNumVals) return fNumVals-1;
		return nsample;				
	}
	
	/** Translate hz to a screen x
	 * 
	 * @param hz
	 * @return -1 if not to be drawn
	 */
	public int hzToX(double hz) {
		int xRange = fImage.getWidth()-LEFTGAP-RIGHTGAP;
		return hzToX(hz,xRange);
	}
	
	/** Translate a sample(partial) to hz
	 * 
	 * @param sample
	 * @return a hz
	 */
	public double sampleToHz(double sample) {
		// Unclamped inverse of hzToSample(double); sample 200 of 1000 bins at a 50 Hz maximum
		// gives 10 Hz.
		double ratio = sample/fNumVals;
		return ratio*fMaxFrequency;
	}
	
	/** Translate screen x to hz
	 * 
	 * @param x
	 * @return
	 */
	public double xToHz(int x) {
    	int xRange = fImage.getWidth()-LEFTGAP-RIGHTGAP;
    	double sample = xToSample(x, xRange);
		return sampleToHz(sample);
	}	
	
	/** Turn the noise model curves on or off
	 * 
	 * @param showModels
	 */
	public void setShowModels(boolean showModels) {
		fShowModels = showModels;
	}

	/** Turn image histogram on or off
	 * 
	 * @param histo
	 */
	public void setHisto(boolean histo) {
		fHisto = histo;
	}
	
	/** Toggle the transformation x and y axes
	 * 
	 * @param useLog
	 */
	public void setLog(boolean useLog) {
		fLogX = useLog;
		// Both axes switch together, and the start frequency is reset; the end frequency is left
		// as it is.
		fLogY = useLog;
		if (useLog) {
			fStartFrequency = fMinLogHz;	// Hz for leftmost bin
		} else {
			fStartFrequency = 0d;
		}
	}
	
	/** Find out if logs or linear used
	 * 
	 */
	public boolean getLog() {
		return fLogX;
	}	
	
	/** Set the starting Hz for the log scaled graph		
	 * @param hz
	 */
	public void setMinLogHz(double hz) {
		fMinLogHz = hz;
		fInverseMinLogHz = 1/hz;
		// In linear mode the start stays at 0.
		if (fLogX) {
			fStartFrequency = fMinLogHz;	// Hz for leftmost bin
		}
	}
	
	/** Get the starting Hz for the log scaled graph		
	 */
	public double getMinLogHz() {
		return fMinLogHz;
	}	
	
	/** Log base 10 and power of 10 helpers
	 * 
	 */
	static final double inverseLn10 = 1 / Math.log(10);
	public double log10(double x) {
		return Math.log(x)*inverseLn10;        
	}
	public double pow10(double x) {
	       return Math.pow(10d, x);
	}


	
	/** Set the plotted frequency range from two screen x positions
	 * 
	 */
	public void setFreqRange(int x1, int x2) {
		double startHz = xToHz(x1);
		double endHz = xToHz(x2);
		// The order of x1 and x2 is not checked; the Hz values come from the current image width.
		fStartFrequency = startHz;
		fEndFrequency = endHz;
		setPeakAmpAndHzNew();
	} 
	
	/** Set plotted frequency range in Hz
	 * @param startHz
	 * @param endHz
	 */
	public void setFreqRangeHz(double startHz, double endHz) {
		fStartFrequency = startHz;
		fEndFrequency = endHz;
		setPeakAmpAndHzNew();				
	}
	
	/** Reset plotted frequency range to default
	 * 
	 */
	void resetDisplayFrequencies() {
		if (fWave != null) fEndFrequency = fWave.getDoubleSamplesPerSecond()/2d;
		else fEndFrequency = 0d;		
		
		fStartFrequency = fLogX?fMinLogHz:0d;

		if (fLogX) {		// for logs only
			// Rounds the end up to a decade, e.g. 50 Hz becomes 100 Hz.
			fEndFrequency = Math.pow(10d, Math.ceil(Math.log10(fEndFrequency)));
		}
		if (fHisto) {
			fStartDrawFrequency = fStartFrequency;
			fEndDrawFrequency = fEndFrequency;
			if (fChannel.useFilter()) {
				if (fChannel.getHighPassHz() > 0f) {
					fStartDrawFrequency = fChannel.getHighPassHz();        			
					// Rounded down to a decade, e.g. 0.03 becomes 0.01.
					fStartDrawFrequency	= Math.pow(10d, Math.floor(Math.log10(fStartDrawFrequency)));
				}
				if (fChannel.getLowPassHz() < (fChannel.getIntSamplesPerSecond()/2f) 
						&& fChannel.getLowPassHz() > 0f) {
					fEndDrawFrequency = fChannel.getLowPassHz();        			
					// Rounded up to a decade, e.g. 20 becomes 100.
					fEndDrawFrequency	= Math.pow(10d, Math.ceil(Math.log10(fEndDrawFrequency)));
				}
				
				// use the filter limits if no noise models are shown
				if (! fShowModels) {
					fStartFrequency = fStartDrawFrequency;
					fEndFrequency = fEndDrawFrequency;
				}

			}
			
			// With noise models shown, the plotted range is fixed at 0.0001 to 10 Hz whatever the
			// filter.
			if (fShowModels) {
				fEndFrequency = 10d;
				fStartFrequency = 0.0001d;
			}
		}
		
		setPeakAmpAndHzNew();
	}

	/** Find the peak amplitude and Hz and set the log axis range
	 * 
	 */
	private void setPeakAmpAndHzNew() {
		if (fVals == null) return;	// no data to process
		fPeakHz = fFourier.getPeakFreq(fVals,fWave.getMicrosecsPerSample(),fStartFrequency,fEndFrequency);
		fPeakSampleNum = fFourier.hzToIndex(fPeakHz,fVals,fWave.getMicrosecsPerSample());
		fPeakAmp = Math.abs(fVals[fPeakSampleNum]);
		
		// set the amp range if using a log for y-axis
		if (fLogY && !fHisto) {
			// The minimum ratio to the peak starts at 0.01 and ignores ratios at or below 1e-11,
			// so all-zero bins cannot pull fLogMin to zero. A smallest ratio of 0.003 gives
			// fLogMin 0.001.
			int start = (int)hzToSample(fStartFrequency);
			int end = (int)hzToSample(fEndFrequency);			
			double min = 0.01f;
			double ratio;
			for (int i=start; i<end && i<fVals.length; i++) {
				ratio = Math.abs(fVals[i])/fPeakAmp;
				if (ratio < min && ratio > 1e-11) min = ratio;
			}
			fLogMin = Math.pow(10d, Math.floor(Math.log10(min)));
			// The top of the axis is one decade above the peak ratio of 1.
			fLogMax = 10d;
		}
		
		if (fHisto) {
			float freqs[] = psd.getFreqs();
			// Index 0 of the histogram is never scanned.
			int start = Math.max(1,(int)hzToSample(fStartDrawFrequency,freqs));
			int end = (int)hzToSample(fEndDrawFrequency,freqs);		
			double samp;
			// Both bounds start at 0.01, so the scanned range always includes 0.01.
			double min = 0.01d;
			double max = 0.01d;
			int k;	
			for (int i=start; i<end && i<fHistogram.size(); i++) {
				for (Integer I : fHistogram.get(i).keySet()) {
					k = I;
					samp = PowerSpectralDensity.keyToValue(k);
					if (samp < min) min = samp;
					if (samp > max) max = samp;
				}
			}
			// set the amplitude log axis range
			fPeakAmp = Math.pow(10d, Math.ceil(Math.log10(max)));
			fPeakAmp = fPeakAmp * 100d;
			fLogMax = fPeakAmp;
			fLogMin = Math.pow(10d, Math.floor(Math.log10(min)));
			if (fShowModels) {
				int displayUnits = fChannel.getDisplayUnits();
				fLogMin = Math.min(fLogMin, Math.pow(10d, Math.floor(Math.log10(PowerSpectralDensity.getLogMin(displayUnits, fStartFrequency, fEndFrequency)))));
				fLogMax = Math.max(fLogMax, Math.pow(10d, Math.ceil(Math.log10(PowerSpectralDensity.getLogMax(displayUnits, fStartFrequency, fEndFrequency)))));
			}			
		}
	}
	
	private Waveform getTrueWave() {
		float[] samples = fWave.getSamples();
		for (int i=0; i<samples.length; i++) {
			samples[i] = fChannel.getTrueValueM(samples[i]);
		}
		return fWave;
	}
		

	/** Get the background color
	 * 
	 * @return
	 */
	Color getBackgroundColor() {
		if (fHisto) return fBackColorPSD;
		return fBackColor;
	}
	
	/** Get the font color
	 * 
	 * @return
	 */
	Color getFontColor() {
		if (fHisto) return Color.WHITE;
		return Color.BLACK;
	}

	/** Get the grid line color
	 * 
	 * @return
	 */
	Color getLineColor() {
		if (fHisto) return Color.DARK_GRAY;
		return Color.LIGHT_GRAY;
	}
	
	/** set printing - make fonts smaller
	 * 
	 */
	public void setPrinting() {
		fPrinting = true;
	}	

	/** set reporting - report font and narrower margins
	 * 
	 */
	public void setReport(int freqLimit) {
		fReport = true;
		// Report mode also sets printing, which hides the title and the linear y labels. The
		// margins change for the rest of this instance's life.
		fPrinting = true;
		LEFTGAP = 10;
		RIGHTGAP = 20;
		TOPGAP = 4;
		// Only the displayed end moves; fMaxFrequency keeps its Nyquist value.
		fEndFrequency = freqLimit;
	}	

}
