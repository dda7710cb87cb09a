package com.garderel.wave;

import java.util.LinkedList;

/**
 * Response spectra: the peak response of damped single-degree-of-freedom oscillators to a ground
 * acceleration, stepped exactly for acceleration that is linear between samples (Nigam and
 * Jennings).
 */
public class ResponseSpectra {

	/** Oscillator frequencies per decade. */
	static final int PER_DECADE = 20;
	/** Lowest oscillator frequency, Hz. */
	static final double LOWEST_HZ = 0.1;

	/** Frequencies from 0.1 Hz up to half the sample rate, PER_DECADE to a decade. */
	public static LinkedList<Double> makeFreqArray(int sps) {
		LinkedList<Double> freqs = new LinkedList<>();
		for (int i = 0; LOWEST_HZ * Math.pow(10, i / (double) PER_DECADE) <= sps / 2.0 + 1e-9; i++) {
			freqs.add(LOWEST_HZ * Math.pow(10, i / (double) PER_DECADE));
		}
		return freqs;
	}

	/** The oscillator periods, in seconds, of makeFreqArray. */
	public static LinkedList<Double> getPeriods(int sps) {
		LinkedList<Double> periods = new LinkedList<>();
		for (double f : makeFreqArray(sps)) {
			periods.add(1 / f);
		}
		return periods;
	}

	/**
	 * Pseudo-spectral acceleration (omega squared times the peak relative displacement) at each
	 * frequency.
	 * @param accel ground acceleration in m/s/s
	 * @param damping percent of critical damping
	 * @return the spectrum in mm/s/s
	 */
	public static LinkedList<Double> getResponseSpectra(LinkedList<Double> freqs, float[] accel, int sps,
			double damping) {
		LinkedList<Double> spectrum = new LinkedList<>();
		double dt = 1.0 / sps;
		double z = damping / 100;
		for (double f : freqs) {
			double w = 2 * Math.PI * f;
			double wd = w * Math.sqrt(1 - z * z);
			double e = Math.exp(-z * w * dt);
			double s = Math.sin(wd * dt);
			double c = Math.cos(wd * dt);
			double zr = z / Math.sqrt(1 - z * z);
			double a11 = e * (zr * s + c);
			double a12 = e * s / wd;
			double a21 = -w / Math.sqrt(1 - z * z) * e * s;
			double a22 = e * (c - zr * s);
			double t1 = (2 * z * z - 1) / (w * w * dt);
			double t2 = 2 * z / (w * w * w * dt);
			double b11 = e * ((t1 + z / w) * s / wd + (t2 + 1 / (w * w)) * c) - t2;
			double b12 = -e * (t1 * s / wd + t2 * c) - 1 / (w * w) + t2;
			double b21 = e * ((t1 + z / w) * (c - zr * s) - (t2 + 1 / (w * w)) * (wd * s + z * w * c)) + 1 / (w * w * dt);
			double b22 = -e * (t1 * (c - zr * s) - t2 * (wd * s + z * w * c)) - 1 / (w * w * dt);
			double x = 0;
			double v = 0;
			double peak = 0;
			for (int i = 0; i + 1 < accel.length; i++) {
				double x1 = a11 * x + a12 * v + b11 * accel[i] + b12 * accel[i + 1];
				v = a21 * x + a22 * v + b21 * accel[i] + b22 * accel[i + 1];
				x = x1;
				peak = Math.max(peak, Math.abs(x));
			}
			spectrum.add(w * w * peak * 1000);
		}
		return spectrum;
	}
}
