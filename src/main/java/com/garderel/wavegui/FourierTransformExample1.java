package com.garderel.wavegui;

import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.WaveFormat;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Return a power spectrum of an input signal.
 * The signal is windowed, transformed with a radix-2 FFT and the
 * power of each transform is added to the averaged spectrum.
 */
public class FourierTransformExample1 
{
// Class Constants
	private static final int BARTLETT  = 1;
	private static final int WELCH     = 2;
	private static final int HANN      = 3;

	// Private class variables, only available by access methods.
	private static final double Pi2 = 2.0*Math.PI;
	private double[] x;
	private double[] spectrum;
	private int nSpectrum;
	private int winNum;
	private int n;
	private int nn;
	private double scale;	
	private double[] data;
	private double[] winMult;
	/** The number to add to the result before taking the log.*/
	private double floor = 0;
	
	/**
	 * Constructor method to do housekeeping
	 * @param in_nn 	The number of complex points in the transform.
	 * The data (in x[]) is read in the public method
	 * <code>transform</code>.
	 * @param in_winNum		The window function to use:  1 for a Bartlett,
	 * 	2 for a Welch, 3 for a Hann; anything else uses no window.
	 * @param in_scale		The scale factor to use on the output x axis,
	 * usually 1.
	 */
	public FourierTransformExample1(int in_nn, int in_winNum, double in_scale) {
		nn       = in_nn;
		winNum   = in_winNum;
		scale    = in_scale;
		// Bins 0 to nn/2 inclusive; bin nn/2 is the Nyquist point.
		spectrum = new double[nn/2+1];
		// nn complex points as interleaved real and imaginary values.
		n        = 2*nn;
		// Indexing is 1-based: data[0] is unused and values occupy 1..n.
		data     = new double[n+1];
		nSpectrum = 0;
		winMult  = new double[nn];
		int j = 1;
		
  		for (int i = 0; i < nn; i++) {
    		winMult[i] = window (winNum, nn, i+1);
  		}		 
	}
	
	/**
	 * Add the windowed transform of x to the averaged spectrum and write
	 * the frequencies and log power back into x.
	 */
	public void transform(double[] x) {
		double sumWindow = nn*nn;
		// x must hold at least n values; getPSD passes real samples with nn = nPoints/2, so
		// successive samples fill the real and imaginary slots.
		System.arraycopy( x, 0, data, 1, n);		
		if (winNum > 0) {
			int j = 1;
			for (int i = 0; i < nn; i++) {
				data[j++] *= winMult[i];
				data[j++] *= winMult[i];
				sumWindow += winMult[i]*winMult[i];
			}
		}
		// call transform
		four1(data, nn, 1);
		
		// Now gather the data produced by transform and put into spectrum[]
		nSpectrum++;
		// Even slots of x receive frequencies (bin times scale); odd slots receive log power.
		x[0]=0;
		spectrum[0] += (data[1]*data[1] + data[2]*data[2])/sumWindow;
		int i = 1; 
		int j = 2;
		for (; i < nn/2; i++) { //counting +ves and negs on the + side
      		x[j++] = i*scale;
      		spectrum[i] += 2.0 * (data[j]*data[j] + data[j+1]*data[j+1])
                                            /sumWindow;
      		++j;
		}
		// Nyquist point
		x[j++] = (nn/2)*scale;
		spectrum[nn/2] += (data[j]*data[j] + data[j+1]*data[j+1])/sumWindow;
		i = 0;
		j = 1;
		for (; i <= nn/2; i++) {
      		// .434 is about 1/ln 10, giving log10 of the running average; with floor 0 an empty
      		// bin gives -Infinity.
      		x[j] = .434*Math.log(floor + (spectrum[i]/nSpectrum));
      		j += 2;
		}
		
	} // public void transform(double[] x)
		
	/**
	 * Return the number of spectra taken so far.
	 * @return number of spectra taken so far
	 */
	public int getNumberOfSpectra(){
		return nSpectrum;
	}

	public void setFloor(double input){
			floor = input;
	}
	// **********************************************
	// Assisting Methods 
	// **********************************************
	private double window (int winNum, int nn, int i) {
		double result;
		// Integer division, e.g. nn 8 gives 4; the window uses 1-based positions i-1.
		double facm = nn/2;
		double facp = 1/facm;
	
		switch (winNum) {
			case BARTLETT:
				result = 1 - Math.abs( (i-1-facm) * facp);
				return (result);
			case WELCH:
				result = 1 - (i-1-facm) * facp * ((i-1-facm) * facp);
				return (result);
			case HANN:
				result = 0.5*(1 - Math.cos(Pi2 * (i-1) * 0.5 * facp));
				return (result);
			default:
				return 1;
		}
		
	}
			
	/**
	 * The code to perform the Fourier transform on the input 
	 * data.
	 *
	 */
	private void four1(double[] data, int nn, int isign) {
  		int n = 2*nn;
  		int j=1;
		int m,mmax,istep,i;
  		// Bit-reversal reordering of complex pairs; nn must be a power of two.
  		for ( i=1;i<n;i+=2) { 
    		if (j>i) {
      			double swap = data[j]; data[j] = data[i]; data[i] =swap;
	  			swap = data[j+1]; data[j+1]=data[i+1]; data[i+1] =swap;
			}
    		m=n>>1;

    		while (m>=2 && j>m) {j -= m; m >>= 1;}			
    		j+=m;
  		}
  		mmax=2;
  		// Butterfly passes, each doubling mmax; the twiddle factor advances by recurrence instead
  		// of calling sin and cos per step.
  		while (n>mmax) {
			double theta, wr, wpr, wpi, wi, wtemp;
    		istep=2*mmax;
    		theta=isign*(6.28318530717959/mmax);
    		wtemp=Math.sin(0.5*theta);
    		wpr = -2.0*wtemp*wtemp;
    		wpi=Math.sin(theta);
    		wr = 1.0;
    		wi = 0.0;
    		for (m=1;m<mmax;m+=2) {
      			
      			for (i=m; i+1<n; i+=istep) {
					j=i+mmax;

					double tempr = wr*data[j]-wi*data[j+1];
					double tempi = wr*data[j+1]+wi*data[j];
					data[j] = data[i]-tempr;
					data[j+1] = data[i+1]-tempi;
					data[i] += tempr;
					data[i+1] += tempi;     
      			}
      			wtemp=wr;
      			wr += wr*wpr-wi*wpi;
      			wi += wi*wpr+wtemp*wpi;
    		}
    		mmax=istep;
  		}
	}	// private void four1(double data [], int nn, int isign) {


	/**
	 * Calculate the power spectrum of a waveform using a Hann window,
	 * divided by 9.8.
	 *
	 * @param waveform the waveform to calculate the spectrum for
	 */

	static float[] getPSD(Waveform waveform) {
		double pointsPerCycle = waveform.getIntSamplesPerSecond();
		int nPoints = waveform.getNumSamples();
		double[] tdata = new double[nPoints];
		double[] ydata = new double[nPoints];
		double deltaT = 1.0 / pointsPerCycle;
		for (int i = 0; i < nPoints; i++) {
			ydata[i] = waveform.getSample(i);
		      tdata[i] = i * deltaT;
		}
		

		// Hann window (3) over all samples, taken as nPoints/2 complex points.
		FourierTransformExample1 ft = new FourierTransformExample1(nPoints / 2 , 3 , 1.0);
		ft.transform(ydata);
		float[] spec = new float[ft.spectrum.length];
		for (int i = 0; i < spec.length; i++)
			spec[i] = (float)(ft.spectrum[i] * 1.0 / 9.8); // if accel in g
		
		return spec;

	}

	public static void main(String[] args) throws IOException{

		File f = new File("/home/user/testing/PSD/clipped.dmx.gz");
		InputStream is = FileFormat.getInputStream(f);
		SiteDataSet sds;
		try {
			FileFormat ff = FileFormatDecider.getFormat(is);
			ff.setFile(f);
			WaveFormat wf = (WaveFormat)ff;
			sds = wf.getSiteDataSet(is);
		} finally {
			is.close();
		}

		Waveform waveform = sds.getChannelsNoSort().get(0).getWaveform();
		double pointsPerCycle = waveform.getIntSamplesPerSecond();
		int nPoints = waveform.getNumSamples();
		double[] tdata = new double[nPoints];
		double[] ydata = new double[nPoints];
		double amplitude1 = 1.0;
		double amplitude2 = 2.0;
		double deltaT = 1.0 / pointsPerCycle;
		for (int i = 0; i < nPoints; i++) {
			ydata[i] = waveform.getSample(i);
		      tdata[i] = i * deltaT;
		}


		FourierTransformExample1 ft = new FourierTransformExample1(nPoints / 2 , 3 , 1.0);
		ft.transform(ydata);
		for(double d : ft.spectrum){
			System.out.println(d);
		}




	}

	public static final float[][] NLNM = 
  	{{   1e-05F, 0.0001F, 0.0016666667F, 0.0030487806F, 0.0064935065F, 0.00990099F, 0.014285714F, 0.022222223F, 0.03164557F, 0.0456621F, 0.06410257F, 0.083333336F, 0.1F, 0.16666667F, 0.2F, 0.23255815F, 0.41666666F, 0.8064516F, 1.25F, 2.5F, 5.882353F, 10.0F },
    	{714.1245F, 2.5928292F, 0.06148567F, 0.043030255F, 0.057381768F, 0.057381768F, 0.043030255F, 0.043030255F, 0.057381768F, 0.13607362F, 0.8012608F, 0.4997743F, 0.6588308F, 3.6205447F, 8.990294F, 8.990294F, 3.7911758F, 0.66645974F, 0.3538131F, 0.47181737F, 0.47181737F, 0.40623182F }};
	public static final float[][] NHNM =
    	{
    	new float[0],
    	new float[0]
		 };	
	
}  // public class FourierTransformExample1
