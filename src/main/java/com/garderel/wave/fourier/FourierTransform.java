package com.garderel.wave.fourier;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Power spectral density by Welch's method: the data is cut into segments (half overlapping when
 * the overlap option is on), each segment has its mean removed, is windowed and transformed, and
 * the one-sided densities of the segments are averaged.
 */
public class FourierTransform {

	private final float[] _data;
	private final int _nPoints;
	private double _deltaT = 1.0;
	private boolean _overlap = false;
	private int _segments = 1;
	private boolean _hamming = false;
	private float[][] _psdSegments = null;
	private float[] _freqs = null;

	public FourierTransform(float[] data, int nPoints) {
		_data = data;
		_nPoints = Math.min(nPoints, data.length);
	}

	public void setDeltaT(double deltaT) {
		_deltaT = deltaT;
	}

	public void setOverlapOption(boolean overlap) {
		_overlap = overlap;
	}

	public void setSegmentNumber(int segments) {
		_segments = Math.max(1, segments);
	}

	public void setHamming() {
		_hamming = true;
	}

	/** @return [0] the frequencies from 0 Hz to half the sample rate, [1] the averaged density at each */
	public float[][] powerSpectrum() {
		float[][] segs = getPsdSegments();
		float[] mean = new float[_freqs.length];
		for (float[] seg : segs) {
			for (int k = 0; k < mean.length; k++) {
				mean[k] += seg[k] / segs.length;
			}
		}
		return new float[][] {_freqs, mean};
	}

	/** The density of each segment, at the frequencies of powerSpectrum. */
	public float[][] getPsdSegments() {
		if (_psdSegments == null) {
			compute();
		}
		return _psdSegments;
	}

	private void compute() {
		// The segment length is the largest power of two that gives the asked number of segments.
		int target = _overlap ? 2 * _nPoints / (_segments + 1) : _nPoints / _segments;
		int len = Math.max(2, Integer.highestOneBit(Math.max(2, target)));
		int step = _overlap ? len / 2 : len;
		int count = _nPoints < len ? 1 : (_nPoints - len) / step + 1;

		double[] window = new double[len];
		double windowPower = 0;
		for (int i = 0; i < len; i++) {
			window[i] = _hamming ? 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (len - 1)) : 1.0;
			windowPower += window[i] * window[i];
		}
		int bins = len / 2 + 1;
		_freqs = new float[bins];
		for (int k = 0; k < bins; k++) {
			_freqs[k] = (float) (k / (len * _deltaT));
		}
		_psdSegments = new float[count][bins];
		for (int s = 0; s < count; s++) {
			int start = s * step;
			int n = Math.min(len, _nPoints - start);
			double mean = 0;
			for (int i = 0; i < n; i++) {
				mean += _data[start + i];
			}
			mean /= Math.max(1, n);
			double[][] ri = new double[2][len];
			for (int i = 0; i < n; i++) {
				ri[0][i] = (_data[start + i] - mean) * window[i];
			}
			FastFourierTransformer.transformInPlace(ri, DftNormalization.STANDARD, TransformType.FORWARD);
			for (int k = 0; k < bins; k++) {
				double power = ri[0][k] * ri[0][k] + ri[1][k] * ri[1][k];
				double twoSided = (k == 0 || k == len / 2) ? 1 : 2;
				_psdSegments[s][k] = (float) (twoSided * power * _deltaT / windowPower);
			}
		}
	}
}
