/*
 * Holds one channel's metadata; getMotionUnits returns the converter's units, or 0 when no
 * converter is set.
 */
package com.garderel.fileformat.kelunjimeta;

import com.garderel.wave.CountConverter;

public class KelunjiChannel {
	public String key = "";
	public CountConverter cc = null;
	public float gain = 1.0f;
	public String orientation;
	public int index = -1;
	public String location;
	public String sensor = "";

	public int getMotionUnits() {
		if(cc == null) return 0;
		return cc.getUnits();
	}

}
