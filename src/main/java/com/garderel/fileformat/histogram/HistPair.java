/*
 * Pairs a millisecond timestamp with a value; ordering compares timestamps only, so sorting puts
 * pairs in time order.
 */
package com.garderel.fileformat.histogram;

public class HistPair implements Comparable<HistPair> {
	
	public long msec;
	
	public float value;
	
	HistPair(long ms, float val) {
		msec = ms;
		value = val;
	}

	@Override
	public int compareTo(HistPair other) {
		return Long.compare(msec, other.msec);
	}	

}
