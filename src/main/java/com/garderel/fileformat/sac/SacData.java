/*
 * Decodes the sample block that follows a SAC header into a float array of four-byte values in the
 * given byte order.
 */
package com.garderel.fileformat.sac;

import com.garderel.fileformat.ByteSwap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Sac data portion.
 */
public class SacData {
	protected float[] _samples = null;
	
	public float[] read(InputStream is, int npts, boolean isBigEndian) {
		try {
			if (npts < 0) {
				throw new IllegalArgumentException(
					"Negative sample count: " + npts
				);
			}
			// Widening to long keeps npts*4 from overflowing int; for example, npts 3000 requests
			// 12000 bytes, read as 8192 then 3808.
			long remaining = (long)npts * 4;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			while (remaining > 0) {
				int n = is.read(
					chunk, 0, (int)Math.min(chunk.length, remaining)
				);
				// A stream that ends early stops the loop, and nsamples is b.length/4, so 10 bytes
				// yield 2 samples and drop 2.
				if (n < 0)
					break;
				buf.write(chunk, 0, n);
				remaining -= n;
			}
			byte[] b = buf.toByteArray();
			int nsamples = b.length / 4;
			_samples = new float[nsamples];
			for (int i = 0; i < nsamples; ++i) {
				_samples[i] = ByteSwap.getBytesToFloat(
					b, i*4, isBigEndian
				);
			}
		} catch (Exception e) {
			System.out.println("Bad SAC data. " + e.getMessage());
			e.printStackTrace(System.out);
		}
		return _samples;
	}
}
