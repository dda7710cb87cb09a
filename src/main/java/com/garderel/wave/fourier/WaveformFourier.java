package com.garderel.wave.fourier;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Waveform;

import java.util.LinkedList;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Fourier work on waves: band and notch filtering, unit changes (differentiating or integrating in
 * the frequency domain), spectra and peak frequencies. Transforms are zero-padded to a power of
 * two; with a prefix, that many zeros come before the samples.
 */
public class WaveformFourier {

	private final int _prefix;

	public WaveformFourier() {
		this(0);
	}

	public WaveformFourier(int prefix) {
		_prefix = prefix;
	}

	/** The smallest power of two that is at least n (1 for n below 2). */
	public static int nextPowerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	/**
	 * Transforms n samples taken every step samples from offset. Samples outside the array count as
	 * zero.
	 * @return [0] real and [1] imaginary parts, the length a power of two
	 */
	public double[][] transformRI(float[] samples, int offset, int n, int step) {
		double[][] ri = new double[2][nextPowerOfTwo(n + _prefix)];
		for (int i = 0; i < n; i++) {
			int k = offset + i * step;
			if (k >= 0 && k < samples.length) {
				ri[0][_prefix + i] = samples[k];
			}
		}
		FastFourierTransformer.transformInPlace(ri, DftNormalization.STANDARD, TransformType.FORWARD);
		return ri;
	}

	/** The real parts of the inverse transform of ri, which it overwrites. */
	public float[] inverseToReals(double[][] ri) {
		FastFourierTransformer.transformInPlace(ri, DftNormalization.STANDARD, TransformType.INVERSE);
		float[] reals = new float[ri[0].length];
		for (int i = 0; i < reals.length; i++) {
			reals[i] = (float) ri[0][i];
		}
		return reals;
	}

	/** The magnitudes of every bin; bin i of the first half is i * samplerate / length Hz. */
	public float[] transformToMagnitudes(float[] samples, int offset, int n) {
		double[][] ri = transformRI(samples, offset, n, 1);
		float[] mags = new float[ri[0].length];
		for (int i = 0; i < mags.length; i++) {
			mags[i] = (float) Math.hypot(ri[0][i], ri[1][i]);
		}
		return mags;
	}

	/**
	 * The transform of the whole wave as real, imaginary pairs, after unitDelta unit steps up
	 * (differentiation, positive) or down (integration, negative).
	 */
	public double[] transformToAlternatesWithUnits(Waveform w, int unitDelta) {
		if (w == null || w.getNumSamples() <= 0) {
			return null;
		}
		double[][] ri = transformRI(w.getSamples(), 0, w.getNumSamples(), 1);
		shiftUnits(ri, unitDelta, w.getDoubleSamplesPerSecond());
		double[] alts = new double[ri[0].length * 2];
		for (int i = 0; i < ri[0].length; i++) {
			alts[2 * i] = ri[0][i];
			alts[2 * i + 1] = ri[1][i];
		}
		return alts;
	}

	/** A filtered copy of w; see filterNoClone. */
	public Waveform filter(Waveform w, float hiPassHz, float loPassHz, LinkedList<float[]> notchFilters) {
		return filterNoClone((Waveform) w.clone(), hiPassHz, loPassHz, notchFilters);
	}

	/**
	 * Filters w in place: removes frequencies below hiPassHz (when above 0), above loPassHz (when
	 * above 0) and inside each notch band {lowHz, highHz}.
	 */
	public Waveform filterNoClone(Waveform w, float hiPassHz, float loPassHz, LinkedList<float[]> notchFilters) {
		return transformBack(w, 0, hiPassHz, loPassHz, notchFilters);
	}

	/** A copy of w changed from units to displayUnits (1 displacement, 2 velocity, 3 acceleration) and filtered. */
	public Waveform convertUnits(Waveform w, int units, int displayUnits, float hi, float lo,
			LinkedList<float[]> notch) {
		return transformBack((Waveform) w.clone(), displayUnits - units, hi, lo, notch);
	}

	private Waveform transformBack(Waveform w, int unitDelta, float hi, float lo, LinkedList<float[]> notches) {
		int n = w.getNumSamples();
		if (n <= 0) {
			return w;
		}
		float[] samples = w.getSamples();
		// The mean is taken out so that the zero padding adds no step, and put back only when the
		// filter keeps 0 Hz and the units stay.
		double mean = 0;
		for (int i = 0; i < n; i++) {
			mean += samples[i];
		}
		mean /= n;
		// Padded to at least twice the length, so that the ends do not wrap round into each other.
		double[][] ri = new double[2][nextPowerOfTwo(2 * n)];
		for (int i = 0; i < n; i++) {
			ri[0][i] = samples[i] - mean;
		}
		FastFourierTransformer.transformInPlace(ri, DftNormalization.STANDARD, TransformType.FORWARD);
		double sps = w.getDoubleSamplesPerSecond();
		shiftUnits(ri, unitDelta, sps);
		int len = ri[0].length;
		for (int k = 0; k < len; k++) {
			double hz = Math.abs(frequency(k, len, sps));
			boolean cut = (hi > 0 && hz < hi) || (lo > 0 && hz > lo);
			if (notches != null) {
				for (float[] notch : notches) {
					cut |= hz >= notch[0] && hz <= notch[1];
				}
			}
			if (cut) {
				ri[0][k] = 0;
				ri[1][k] = 0;
			}
		}
		FastFourierTransformer.transformInPlace(ri, DftNormalization.STANDARD, TransformType.INVERSE);
		double keep = (unitDelta == 0 && hi <= 0) ? mean : 0;
		for (int i = 0; i < n; i++) {
			samples[i] = (float) (ri[0][i] + keep);
		}
		return w;
	}

	/** Signed frequency of bin k of a transform of length len. */
	private static double frequency(int k, int len, double sps) {
		return (k <= len / 2 ? k : k - len) * sps / len;
	}

	/** Multiplies each bin by (i 2 pi f) to the power unitDelta; 0 Hz goes to zero when integrating. */
	private static void shiftUnits(double[][] ri, int unitDelta, double sps) {
		if (unitDelta == 0) {
			return;
		}
		int len = ri[0].length;
		for (int k = 0; k < len; k++) {
			double omega = 2 * Math.PI * frequency(k, len, sps);
			double re = omega == 0 ? 0 : ri[0][k];
			double im = omega == 0 ? 0 : ri[1][k];
			for (int s = 0; s < Math.abs(unitDelta) && omega != 0; s++) {
				double r = re;
				if (unitDelta > 0) {
					re = -im * omega;
					im = r * omega;
				} else {
					re = im / omega;
					im = -r / omega;
				}
			}
			ri[0][k] = re;
			ri[1][k] = im;
		}
	}

	/** The strongest frequency of numSamples samples from start. */
	public float getPeakFrequency(Waveform w, SeisCalendar start, int numSamples) {
		try {
			return peakOf(w.getWaveSubset(start, numSamples), w.getDoubleSamplesPerSecond());
		} catch (Exception e) {
			return 0f;
		}
	}

	/** The strongest frequency between start and stop. */
	public float getPeakFrequency(Waveform w, SeisCalendar start, SeisCalendar stop) {
		try {
			return peakOf(w.getWaveSubset(start, stop), w.getDoubleSamplesPerSecond());
		} catch (Exception e) {
			return 0f;
		}
	}

	private float peakOf(float[] samples, double sps) {
		if (samples == null || samples.length < 2) {
			return 0f;
		}
		double mean = 0;
		for (float s : samples) {
			mean += s;
		}
		mean /= samples.length;
		float[] centred = new float[samples.length];
		for (int i = 0; i < samples.length; i++) {
			centred[i] = (float) (samples[i] - mean);
		}
		float[] mags = transformToMagnitudes(centred, 0, centred.length);
		int best = 1;
		for (int k = 1; k <= mags.length / 2; k++) {
			if (mags[k] > mags[best]) {
				best = k;
			}
		}
		return (float) (best * sps / mags.length);
	}

	/**
	 * The frequency of the largest value of a spectrum between startHz and endHz. The spectrum's
	 * first half holds the bins from 0 Hz up to half the sample rate.
	 */
	public double getPeakFreq(float[] spectrum, long microsecsPerSample, double startHz, double endHz) {
		int from = hzToIndex(startHz, spectrum, microsecsPerSample);
		int to = hzToIndex(endHz, spectrum, microsecsPerSample);
		int best = from;
		for (int i = from; i <= to; i++) {
			if (Math.abs(spectrum[i]) > Math.abs(spectrum[best])) {
				best = i;
			}
		}
		return best * hzPerBin(spectrum, microsecsPerSample);
	}

	/** The spectrum index of hz, within the first half. */
	public int hzToIndex(double hz, float[] spectrum, long microsecsPerSample) {
		int i = (int) Math.round(hz / hzPerBin(spectrum, microsecsPerSample));
		return Math.max(0, Math.min(i, spectrum.length / 2 - 1));
	}

	private static double hzPerBin(float[] spectrum, long microsecsPerSample) {
		double nyquist = 1e6 / microsecsPerSample / 2;
		return nyquist / (spectrum.length / 2);
	}
}
