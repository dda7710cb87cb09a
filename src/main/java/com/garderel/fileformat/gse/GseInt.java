/*
 * Reads integer samples as tokens split on whitespace and the marker characters, up to the
 * requested count. A token that does not parse is stored as 0 after printing a message.
 */
package com.garderel.fileformat.gse;

import java.util.StringTokenizer;

public class GseInt extends GseData {

    public float[] read(StringBuffer buff, int numSamples) {
		StringTokenizer toker = new StringTokenizer(buff.toString(), " \t\r\n><#!");
		// each sample takes at least one character, so the data length bounds the count
    	float[] samples = new float[Math.max(0, Math.min(numSamples, buff.length()))];
    	int i;
		for(i=0;toker.hasMoreTokens() && i < samples.length;i++) {
			String token = toker.nextToken();
			int sample = 0;
			try {
				sample = Integer.parseInt(token);
			} catch(NumberFormatException nfe) {
				System.out.println("Bad Number format in GSEInt \"" + token
					+ "\" i=" + i);
			}
			samples[i] = sample;
		}
		// With 100 requested but only 60 tokens, i ends at 60 and a 60-element copy is returned.
		if(i < samples.length) { // truncate the array
			float[] tempSamps = new float[i];
			System.arraycopy(samples, 0, tempSamps, 0, i);
			samples = null;
			samples = tempSamps;
		}
    	return samples;
    }
}
