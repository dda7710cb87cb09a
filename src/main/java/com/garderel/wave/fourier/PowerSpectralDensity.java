package com.garderel.wave.fourier;

import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.Waveform;

import flanagan.complex.Complex;
import flanagan.complex.ComplexPoly;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;

/*
 * PowerSpectralDensity.java:
 * Gets the PowerSpectralDensity values.
 */
public class PowerSpectralDensity {

	/**
	 * Caps nPoints handed to the transform; longer waveforms are limited to this count.
	 */
	public static final int SAMPLE_LIMIT = 4194300;
	int numWindows = 15;

	Complex[] resp = null;
	FourierTransform transform = null;

	float[] freqs;
	int sps;
	
	ArrayList<double[]> poles;
	ArrayList<double[]> zeros;
	float normalizingFactor = 1f;
	float sens = 1.0f;
	
	float[] fVals;

	/**
	 * [start, end] ranges for getVal. h is in degrees (0x120 = 288 down to 0x28 = 40); s and b are
	 * percents.
	 */
	int[] h = {0x120,0x28};
	int[] s = {0x63,0x55};
	int[] b = {0x32,0x63};

	/**
	 * Row 0 holds frequencies; rows 1 to 3 hold acceleration, velocity and displacement at those
	 * frequencies. Every row must match row 0 in length.
	 */
	public static final double[][] NLNMfreqAccVelDis = {
		// this is frequency values (column headers)
		{0.0001, 0.0016666667, 0.0030487805, 0.0064935065,
				0.0099009901, 0.0142857143, 0.0222222222, 0.0316455696, 0.04566210135817528,
				0.0641025641, 0.0833333333, 0.1, 0.1666666667, 0.2, 0.2325581395, 0.4166666667,
				0.8064516129, 1.25, 2.5, 5.8823529412, 10
		},{
			// this is acceleration values
			6.45654229034654E-16, 3.630780547701E-19, 1.77827941003892E-19, 3.16227766016838E-19,
					3.16227766016838E-19, 1.77827941003892E-19, 1.77827941003892E-19, 3.16227766016838E-19,
					1.77827941003892E-18, 6.16595001861481E-17, 2.3988329190195E-17, 4.16869383470333E-17,
					1.25892541179417E-15, 7.76247116628693E-15, 7.76247116628693E-15, 1.38038426460289E-15,
					4.26579518801595E-17, 1.20226443461742E-17, 2.13796208950224E-17, 2.13796208950224E-17,
					1.58489319246111E-17
		},{
			// this is velocity values
			3.50E-14, 3.31087484374778E-15, 4.84605066917654E-16, 1.89968548740098E-16,
					8.17114676040540E-17, 2.20717283973128E-17, 9.12147959276705E-18, 7.99860828259035E-18,
					2.16037176666024E-17, 3.80092639874321E-16, 8.74989326574937E-17, 1.05594248393665E-16,
					1.14800231556363E-15, 4.91564229098570E-15, 3.63560903841302E-15, 2.01401521301984E-16,
					1.66143606535267E-18, 1.94903768906436E-19, 8.66483397963250E-20, 1.56508563757112E-20,
					4.01458135517111E-21
		},{
			// this is displacement values
			0.0041686938, 3.01995172040202E-11, 1.34896288259165E-12, 1.14815362149688E-13, 2.08929613085403E-14,
					2.75422870333817E-15, 4.67735141287196E-16, 2.04173794466952E-16, 2.63026799189537E-16,
					2.34422881531992E-15, 3.16227766016838E-16, 2.69153480392692E-16, 1.0471285480509E-15,
					3.09029543251359E-15, 1.69824365246175E-15, 2.95120922666638E-17, 6.45654229034654E-20,
					3.54813389233576E-22, 3.46736850452531E-22, 1.14815362149688E-23, 1.02329299228075E-24
		}
	};
	public static final double[][] NHNMfreqAccVelDis = {
		{0.0028184893, 0.05,0.0649350649,0.1265822785,0.1587301587, 
			0.2173913043,0.2631578947,
			1.25,  3.125, 4.5454545455, 10 },    //frequency
			{2.51188643150958e-13, 1.41253754462276e-14,
				1e-12, 4.46683592150963e-12, 7.94328234724282e-11,
				2.23872113856834e-10, 1.58489319246111e-10, 1e-12, 8.91250938133744e-12, 1.81970085860998e-10, 7.07945784384137e-10},
				{8.00953835845429e-10, 1.43119975960419e-13,
					6.00733297815421e-12, 7.06145906493087e-12, 7.98585392964864e-11, 1.19993004194974e-10,
					5.79705547686705e-11, 1.62113893827741e-14, 2.3117465593358e-14,  2.23092836291904e-13, 1.79324762071011e-13},
					{2.554e-06, 1.45010853671726e-12,
						3.60880495104191e-11, 1.11632047834079e-11, 8.02865367209577e-11, 6.43149377011859e-11,
						2.12038592642885e-11, 2.62809145719921e-16, 5.99625978042889e-17, 2.73508765846186e-16, 4.54234928735384e-17}
	};

	/**
	 * This method performs fft and convolves resultant data with sensor specific
	 * complex poles and zeros numbers.
	 * @return an arraylist of vectors that contains the amplitude responses
	 */

	public float[] getPSD(Waveform waveform, Channel chan){
		// With a null chan, the poles, zeros and gains of the previous call stay in force. On a
		// fresh instance the response is flat 1.
		if(chan != null)
			setValues(chan);
		float[][] powerSpectrum = makePSD(waveform);
		float[] floatArray= addResponse(powerSpectrum[0], powerSpectrum[1]);

		// The returned array is twice the data length; its second half stays zero.
		fVals = new float[floatArray.length * 2];
		System.arraycopy( floatArray, 0, fVals, 0, floatArray.length );
		return fVals; 
	}

	/**
	 * This method performs fft and convolves resultant data with sensor specific
	 * complex poles and zeros numbers.
	 * 
	 * @return for each log-spaced frequency bin, a map of histogram key to percentage of segments
	 */
	public ArrayList<HashMap<Integer,Integer>> getPSDHistogram(Waveform waveform, Channel chan){

		// chan must be non-null here, because setValues dereferences it.
		setValues(chan);
		float[][] powerSpectrum = makePSD(waveform);

		
		float[] allFreqs = powerSpectrum[0];
		
		// Must follow makePSD, which creates this transform. Each segment must be at least as long
		// as allFreqs, because addResponse indexes it by frequency.
		float[][] segments = transform.getPsdSegments();
		float[][] floatSegs = new float[segments.length][];
		for (int i = 0; i < segments.length; i++){
			floatSegs[i] = addResponse(allFreqs, segments[i]);	
		}

		fVals = floatSegs[0];

		//------------------------- HISTOGRAM conversion

		int len = 200;
		ArrayList<HashMap<Integer,Integer>> allData = new ArrayList<HashMap<Integer,Integer>>(len);

		int startHzPower = -3;
		// Example: sps 100 gives ceil(log10 50) = 2, so bins run from 10^-3 to just below 10^2.
		int endHzPower = (int) Math.ceil(Math.log10(sps/2.0)); // Nyquist

		freqs = logspace(startHzPower, endHzPower, len);
		
		float[][] floatSegsShort = new float[floatSegs.length][len];
		
		// average the fft values of each segment into the log-spaced bins
		for (int seg = 0; seg < floatSegs.length; seg++) {

			int bin = 0;
			float sum = 0;
			int num = 0;
			
			// step through the fft values
			for (int i = 0; i < allFreqs.length; i++)
			{
				double hz = allFreqs[i];

				// step through the 200 smoother log10 bin values
				for (; bin+1 < freqs.length; bin++)
				{
					if (bin+1 < len // don't overrun 200
							&& hz <= freqs[bin+1]) 
					{
						sum += floatSegs[seg][i];
						num++;
						break;
					}
					else if (bin < len // don't overrun 200
							&& hz > freqs[bin])
					{
						if (num > 0)
						{
							floatSegsShort[seg][bin] = sum / num;
						}
						sum = 0;
						num = 0;
					}
				}
			}
			// Flushes the last open bin. Bins that received no values stay 0 and are skipped
			// below.
			if (num > 0){
					floatSegsShort[seg][bin] = sum/ num;
			}
		}

		for (int i = 0; i < floatSegsShort[0].length; i++) {
			HashMap<Integer,Integer> bins = new HashMap<Integer,Integer>();
			for (float[] segment: floatSegsShort){
				if (segment[i] > 0){
					// Example: 3.49e-6 has log10 -5.457, so the key is ceil(-54.57) = -54.
					Integer key = valueToKey(segment[i]); // key is in dB * 10
					if (bins.containsKey(key)){
						bins.put(key, bins.get(key) + 1);
					} else {
						bins.put(key, 1);  // first time this value is present, start count at 1
					}
				}
			}	
			// change to percents
			int num = floatSegsShort.length;
			for (Integer key: bins.keySet()){
				Integer val = bins.get(key);
				int percentage = (int) Math.round(val*100.0/num);
				bins.put(key, percentage);
			}			
			allData.add(bins);
		}
		
		//------------- HIST conversion end		


		return allData;
	}


	/**
	 * This method obtains the log-spaced frequency bins of the histogram.
	 * @return An array of the histogram bin frequencies
	 */
	public float[] getFreqs(){
		return freqs;
	}
	/**
	 * This method prepares the data for the fft calculations and does complex poles and zeros
	 * calculations. 
	 * @param waveform the sample data (y values)
	 * @return A 2-D matrix of frequencies on the X axis, and amplitude values on the Y axis
	 * @see FourierTransform#powerSpectrum()
	 */
	private float[][] makePSD(Waveform waveform){
		sps = waveform.getIntSamplesPerSecond();

		float[] ydatafloat = waveform.getSamples();

		// Bounded by SAMPLE_LIMIT.
		int nPoints = Math.min(waveform.getNumSamples(), SAMPLE_LIMIT);

		float pointsPerCycle = waveform.getIntSamplesPerSecond(); //gets samples per second i.e. sps
		float deltaT = 1.0f/pointsPerCycle;

		transform = new FourierTransform(ydatafloat,nPoints);
		transform.setDeltaT(deltaT);

		// defaults
		transform.setOverlapOption(true);
		// Takes the current numWindows, 15 unless setNumWindows changed it.
		transform.setSegmentNumber(numWindows);
		transform.setHamming();


		float[][] powerSpectrum = transform.powerSpectrum();
		// have spec: [contains frequency values, contains amplitude responses] 

		resp = new Complex[powerSpectrum[1].length];

		// With no poles or zeros, both polynomials stay constant 1 and the response is just
		// normalizingFactor*sens.
		ComplexPoly aDen = new ComplexPoly(new Complex(1.0));
		ComplexPoly bNum = new ComplexPoly(new Complex(1.0));
		
		if (poles != null && poles.size() > 0){
			Complex[] polesComplex = doubleToComplex(poles);
			// Builds the polynomial whose roots are the given poles.
			aDen = ComplexPoly.rootsToPoly(polesComplex);
		} 
		if (zeros != null && zeros.size() > 0){
			Complex[] zerosComplex = doubleToComplex(zeros);
			bNum = ComplexPoly.rootsToPoly(zerosComplex);
		}
		
		// scales response
        bNum  = bNum.times((normalizingFactor*sens));
        
    	// ensures coefficients are real, will not calculate correctly if complex
        ComplexPoly aReal = getPolyFromReal(aDen.polyNomReference());
        ComplexPoly bReal = getPolyFromReal(bNum.polyNomReference());
        
        // this doesn't check for corner frequencies which may not be efficient, 
        // but this doesn't need efficient
        
        for (int i = 0; i < powerSpectrum[0].length; i++){
        	float freq = powerSpectrum[0][i];
        	// Hz to rad/s: 1 Hz becomes 6.283. The response is B(jw)/A(jw).
        	freq = (float) (freq * 2.0f * Math.PI);
            
        	resp[i] = bReal.evaluate(new Complex(0d, freq)).over(aReal.evaluate(new Complex(0d, freq)));
        }
		return powerSpectrum;
	}
	
	/**
	 * This method transforms the double values of the poles & zeros into a 
	 * complex number.
	 * @param list - double values of poles and/or zeros
	 * @return A complex array of the double values.
	 */
	private Complex[] doubleToComplex(ArrayList<double[]> list){
		Complex[] complex = new Complex[list.size()];
		for(int i = 0; i< list.size(); i++) {
			complex[i] = new Complex(list.get(i)[0], list.get(i)[1]);
		}
		return complex;
	}
	 
	private ComplexPoly getPolyFromReal(Complex[] poly){
        Complex[] realPolyCoeffs = new Complex[poly.length];
        // converts to purely real
        for (int i = 0; i < poly.length; i ++){
           realPolyCoeffs[i] = new Complex(poly[i].getReal());
        }
		return new ComplexPoly(realPolyCoeffs);
	}
	
	/**
	 * This method re-calibrates PSD values for a given site
	 * @param freqs frequency values
	 * @param powerSpectrum PSD float array
	 * @return new float array with response added
	 */
	
	private float[] addResponse(float[] freqs, float[] powerSpectrum) {
		float[] floatArray = new float[powerSpectrum.length];
		
		for (int i = 0; i < freqs.length; i++)
		{
			// resp times its conjugate is |resp|^2, so dividing removes the squared instrument
			// gain.
			double respamp = resp[i].times(resp[i].conjugate()).abs();
		    if (respamp == 0) {
		        respamp = 1; // avoid divide by 0, which will create large response
		    }
			double spec = powerSpectrum[i]/ respamp;
			
			//multiplies spec by scaler to make std. units
			floatArray[i] = (float) spec * 1000000000 * 1000;
		}
		return floatArray;
	}
	// ------------------------------ ----- ---basic utilities
	/**
	 * Returns the Minimum value in the correct unit specification (Accel, Vel, or Disp).
	 * @param units Unit specification 1 = Disp; 2 = Vel; 3 = Accel; other = Not Specified.
	 * @param startFreq unused
	 * @param endFreq unused
	 * @return Minimum value found. The result will be
	 * multiplied by 1.0E09 to be in the same units as the RStation values.
	 */
	public static double getLogMin(int units, double startFreq, double endFreq){
		// units must be 1, 2 or 3. Any other value gives index -1, and the array access throws.
		int index = getIndex(units);
		// The minimum comes from the low model and the maximum from the high model, over every
		// frequency.
		return minDoubles(NLNMfreqAccVelDis[index]) * 1.0E09;
	}
	/**
	 * Returns the Maximum value in the correct unit specification (Accel, Vel, or Disp).
	 * @param units Unit specification 1 = Disp; 2 = Vel; 3 = Accel; other = Not Specified.
	 * @param startFreq unused
	 * @param endFreq unused
	 * @return Maximum value found. The result will be
	 * multiplied by 1.0E09 to be in the same units as the RStation values.
	 */
	public static double getLogMax(int units, double startFreq, double endFreq){
		int index = getIndex(units);
		return maxDoubles(NHNMfreqAccVelDis[index]) * 1.0E09;
	}

	private static double maxDoubles(double[] arr){
		if(arr == null || arr.length == 0){
			return 0f;
		}
		double max = arr[0];
		for(int i = 1; i < arr.length; i++){
			if(arr[i] > max){
				max = arr[i];
			}
		}
		return max;
	}
	private static double minDoubles(double[] arr){

		if(arr == null || arr.length == 0){
			return 0f;
		}
		double min = arr[0];
		for(int i = 1; i < arr.length; i++){
			if(arr[i] < min){
				min = arr[i];
			}
		}
		return min;
	}
	/**
	 * Returns the one-dimensional array of the values specific to the 
	 * Noise Low Noise Model based on the units specified.
	 * @param units Unit specification 1 = Disp; 2 = Vel; 3 = Accel; other = Not Specified.
	 * @return The one-dimensional array of the specified NLNM values.
	 */
	public static double[] getNLNMvalues(int units){
		int index = getIndex(units);
		if(index > -1){
			return NLNMfreqAccVelDis[index];
		} else {
			// Unknown units yield a single 0.0, not null.
			return new double[1];
		}
	}
	/**
	 * Returns the one-dimensional array of the values specific to the 
	 * Noise High Noise Model based on the units specified.
	 * @param units Unit specification 1 = Disp; 2 = Vel; 3 = Accel; other = Not Specified.
	 * @return The one-dimensional array of the specified NHNM values.
	 */
	public static double[] getNHNMvalues(int units){
		int index = getIndex(units);
		if(index > -1){
			return NHNMfreqAccVelDis[index];
		} else {
			return new double[1];
		}
	}
	/**
	 * Returns the index of the array based on the units specified.
	 * @param units Unit specification 1 = Disp; 2 = Vel; 3 = Accel; other = Not Specified.
	 * @return The index of the unit specification. -1 if units are Not Specified or no match.
	 */
	public static int getIndex(int units){
		int index = -1;
		// Order is reversed from the table: 1 gives row 3 (displacement) and 3 gives row 1
		// (acceleration).
		switch(units){
		case 1:
			index = 3;
			break;
		case 2:
			index = 2;
			break;
		case 3:
			index = 1;
			break;
		//Units that are not specified or unsupported return -1.
		}
		return index;
	}
	/**
	 * Returns the calculated RStation value based on the specified percent according to
	 * the HSB color model range specified. 
	 * @param percent Percentage, whole number given
	 * @param range Integers specifying range of values, [Min, Max]
	 * @return The calculated RStation values based on a 
	 * HBS color model range. 
	 */
	public static int getVal(float percent, int[] range){
		// Clamps to 0..30, then interpolates; 30 and above give range[1]. Example for h at 15: 288
		// + 0.5*(40-288) = 164. The cast truncates.
		if(percent > 30.0f){
			percent = 30.0f;
		}
		if(percent < 0f){
			percent = 0f;
		}
		percent = (percent/30.0f) * 100f;
		return (int) ((percent/100.0f) * (range[1] - range[0]) + range[0]);
	}

	public Color getColor(int percentage){
		return Color.getHSBColor(getVal(percentage, h)/ 360.0f, getVal(percentage, s) / 100.0f, getVal(percentage, b) / 100.0f);
	}

	public static void main(String[] args){
		// A local class in static main cannot reach the instance fields h, s, b, so it keeps its
		// own copies.
		class MyPanel extends JPanel {
			int squareW = 20;
			int squareH = 20;
			int[] h = {0x120,0x28};
			int[] s = {0x63, 0x55};
			int[] b = {0x32, 0x63};
			int x = 0;
			@Override
			protected void paintComponent(Graphics g){
				super.paintComponent(g);
				int x = 0;
				// Draws 31 swatches for 0..30. x advances before drawing, so the first swatch
				// starts at 20.
				for(int i = 0; i <= 30 ; i ++){
					Color c = Color.getHSBColor(getVal(i, h)/ 360.0f, getVal(i, s) / 100.0f, getVal(i, b) / 100.0f);	
					x += squareW;
					g.setColor(c);
					g.fillRect(x, 0, squareW, squareH);
				}

			}

		}

		MyPanel p = new MyPanel();
		JFrame f = new JFrame();
		f.setContentPane(p);
		f.setSize(600, 30);
		f.setVisible(true);

		double[] vals = {2.902385e-14, 3.4904608e-06, 4.755891e-06, 8.556218e-06, 6.7863726e-07, 5.747716e-06,
				7.759127e-06, 2.9964083e-06, 1.2528438e-06, 2.7678564e-06};
		
		
        for (double val: vals){
        	System.out.println(String.format("%.2e, %d, %2e",val,valueToKey((float)val),keyToValue(valueToKey((float)val))));
        }
        
        PowerSpectralDensity psd = new PowerSpectralDensity();
        
        ComplexPoly aDen = new ComplexPoly(new Complex(1.0));
        ComplexPoly bNum = new ComplexPoly(new Complex(1.0));
        
        // With no poles or zeros, each printed |r|^2 equals sens squared at every frequency.
        psd.sens = 1006632960;
        
		bNum = bNum.times((psd.normalizingFactor*psd.sens));
        
    	// ensures coefficients are real, will not calculate correctly if complex
        ComplexPoly aReal = psd.getPolyFromReal(aDen.polyNomReference());
        ComplexPoly bReal = psd.getPolyFromReal(bNum.polyNomReference());
        
		System.out.println(aDen);			System.out.println(aReal);
		System.out.println(bNum);			System.out.println(bReal);
		float freq = 0f;
		for (int i = 0; i < 10; i ++){
			Complex r = bReal.evaluate(new Complex(0d, freq * 2 * Math.PI)).over(aReal.evaluate(new Complex(0d, freq * 2 * Math.PI)));
			System.out.println(freq + " " + r.times(r.conjugate()).abs());	
			freq += 0.1;
		}
		
		System.out.println("");
		System.out.println(bReal.evaluate(new Complex(0d, 0.1d)).over(aReal.evaluate(new Complex(0d, 0.1d))));

	}
	       
	public static double keyToValue(int key){
	    // Inverse of valueToKey, giving the bin's upper edge: key -54 gives 10^-5.4 = 3.98e-6.
	    // Because valueToKey uses ceil, the result is at least the original value and within a
	    // factor of 10^0.1.
	    return Math.pow(10, (key/10.0));
	}  
	        
	// Histogram key: ceiling of ten times the log10 of the value
	public static int valueToKey(float value){
	    // Callers pass only positive values; getPSDHistogram checks > 0. Zero gives
	    // Integer.MIN_VALUE, and a negative value gives 0 after the int cast.
	    return (int) Math.ceil(Math.log10(value) * 10);
	}

	
	public static float[] logspace(int minPower, int maxPower, int numVals){
		// Exponents step by (max-min)/numVals, so 10^maxPower itself is never reached: -3..2 over
		// 200 steps by 0.025 and ends at 10^1.975. abs means the values always ascend from
		// minPower.
		float inc = Math.abs(maxPower - minPower) / (numVals * 1.0f);
		float[] vals = new float[numVals];
		float val = minPower;

		for(int i = 0; i < numVals; i ++){  
			vals[i] = val;  
			val += inc;
		}        
		for(int i = 0; i < numVals; i ++){  
			vals[i] = (float) Math.pow(10, vals[i]);
		}   
		return vals;
	}

	private void setValues(Channel chan) {  
		// Reset on every call. unitsToCounts is used only for unshifted units that have a
		// converter.
		sens = 1;
		if(chan.isUnshiftedUnits()) {
			if(chan.getCountConverter() != null)
					sens = chan.getCountConverter().getUnitsToCounts();
		}
		ChannelSet cs = chan.getChannelSet();
		poles = cs.getPoles();
		zeros = cs.getZeros();
		normalizingFactor = cs.getNormalizingFactor(); 
	}
	
	public float[] getVals(){
		return fVals;
	}

    public void setNumWindows(int numWindows) {
        // Takes effect at the next makePSD.
        this.numWindows = numWindows;
    }

}
