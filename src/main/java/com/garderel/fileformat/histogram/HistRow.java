/*
 * Holds one timestamped row of float values; toString writes the time and then each value, comma
 * separated and with no trailing comma, e.g. "<date time>,1.5,2.0".
 */
package com.garderel.fileformat.histogram;

import com.garderel.util.SeisCalendar;

import java.util.ArrayList;

public class HistRow extends ArrayList<Float> {

	public long msec = 0L;
	
	@Override
	public String toString() {
		SeisCalendar cal = new SeisCalendar();
		cal.setMillisec(msec);
		String s = cal.getDateTimeText("-", ":", true, 0) + ",";
		for (float f : this) {
			s += f + ",";
		}
		if (s.endsWith(",")) {
			s = s.substring(0, s.length()-1);
		}
		return s;
	}   //end of toString

	
}
