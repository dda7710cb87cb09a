/*
 * Reduces noise by cutting the waveform into consecutive 4096-sample blocks and summing their
 * Fourier real/imaginary coefficients, each weighted, into a filter array. It then rescales each
 * block's coefficients by that filter and inverts them back to samples. setWave must come before
 * makeFourierFilter and applyFilter. Both read the same _wave and transform the same blocks, so
 * the filter matches each block's shape. filter() runs this sequence on a zero-corrected copy.
 */
package com.garderel.wave;

import com.garderel.wave.fourier.WaveformFourier;

public class NoiseReduction {
	private Waveform _wave = null;
	private static final int WIDTH = 4096;
	private WaveformFourier _wf = new WaveformFourier();

	public void setWave(Waveform wave) {
		_wave = wave;
	}

	public double[][] makeFourierFilter() {
		double[][] bigri = null;
		if(_wave != null) {
			int n = _wave.fNumSamples;
			double minor = WIDTH;
			// Each block is weighted by WIDTH/fNumSamples; for example, 10000 samples gives
			// 0.4096, and only the blocks at 0 and 4096 are summed.
			minor = minor / (double)_wave.fNumSamples;
			// Only blocks that start at or before fNumSamples - WIDTH are transformed. With fewer
			// than WIDTH samples the result stays null.
			for(int i = 0; i <= _wave.fNumSamples  - WIDTH; i += WIDTH) {
				double[][] ri = _wf.transformRI(_wave._samples, i, WIDTH, 1);
				if(bigri == null) {
					// The first block also sizes the accumulator.
					bigri = new double[ri.length][ri[0].length];
				}
				// Every block adds its coefficients weighted by minor.
				for(int a = 0; a < ri.length; a++) {
					for(int b = 0; b < ri[a].length; b++) {
						bigri[a][b] += ri[a][b] * minor;
					}

				}
			}
		}else System.out.println("NoiseReduction.makeFourierFilter _wave=null\n");
		return bigri;
	}

	public float[] applyFilter(double[][] filter) {
		float[] filtered = null;
		if(_wave != null) {
			int n = _wave.fNumSamples;
			// avg is the mean absolute value over all filter entries.
			double avg = filter == null ? 0d : mean(filter);
			// Samples after the last whole block are dropped, so 10000 samples yield 8192.
			filtered = new float[(_wave.fNumSamples / WIDTH) * WIDTH];
			for(int i = 0; i <= _wave.fNumSamples  - WIDTH; i += WIDTH) {
				double[][] ri = _wf.transformRI(_wave._samples, i, WIDTH, 1);
				for(int a = 0; a < ri.length; a++) {
					for(int b = 0; b < ri[a].length; b++) {
						double dab = ri[a][b];
						double fab = Math.abs(filter[a][b]);
						// Coefficients with a large filter magnitude are scaled down and those
						// with a small one scaled up, relative to avg; a zero filter entry leaves
						// the coefficient unchanged.
						if(fab != 0) dab = dab * avg / fab;
						ri[a][b] = dab;
					}
				}
				float[] block = _wf.inverseToReals(ri);
				System.arraycopy(block, 0, filtered, i, WIDTH);
			}
		}else System.out.println("NoiseReduction.makeFourierFilter _wave=null\n");
		return filtered;
	}

	private double mean(double[][] data) {
		double avg = 0d;
		// n is the reciprocal of the element count, taken as rows times the length of the first
		// row.
		double n = 1d / (data.length * data[0].length);
		for(int i = 0; i < data.length; i++) {
			for(int j = 0; j < data[i].length; j++) {
				avg += Math.abs(data[i][j]) * n;
			}
		}
		return avg;
	}

	public static Waveform filter(Waveform wave) {
		Waveform corrected = wave.getZeroCorrected();
		NoiseReduction nr = new NoiseReduction();
		nr.setWave(corrected);
		double[][] filter = nr.makeFourierFilter();
		float[] filtered = nr.applyFilter(filter);
		Waveform out = new Waveform();
		// The output keeps the input's start time and sample interval but can be shorter than the
		// input.
		out.insertWaveform(filtered, wave.getStartCalendar(), filtered.length, wave.getMicrosecsPerSample());
		return out;
	}
}
