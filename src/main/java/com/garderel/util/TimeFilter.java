package com.garderel.util;

import java.io.File;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that accepts Files whose names carry a time within a span of
 * time starting at a certain Calendar, e.g. daily files created within 90 days
 * after the Calendar.
 * 
 * @todo shouldn't just use filename; should perhaps use file's
 *       canRead(),lastModified(), or getLength() attribute?
 */

public class TimeFilter extends FileFilter implements java.io.FileFilter {
	/**
	 * Accepts a file whose name carries a time from _cal through _seconds later; a directory
	 * always passes so a chooser can still browse.
	 */
	SeisCalendar _cal = null;
	int _seconds = 0;
	String _keywords = null;
	long _low = 0, _high = 0;

	public TimeFilter(SeisCalendar cal, int seconds, String keywords) {
		_cal = cal;
		_seconds = seconds;
		_keywords = keywords;
		_low = _cal.getMillisec();
		// The bound includes its end point. For example, seconds = 86400 gives _high = _low +
		// 86,400,000 ms.
		_high = _cal.getMillisec() + (seconds * 1000L);
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName();
		boolean found = true;

		if (_keywords != null && _keywords.length() > 0) {
			// Any one token found in the name is enough. '.' is a delimiter, so "a.gz" is checked
			// as "a" and "gz".
			StringTokenizer toker = new StringTokenizer(_keywords, ", \t\r\n.");
			found = false;
			while (toker.hasMoreTokens()) {
				String token = toker.nextToken();
				if (name.contains(token))
					found = true;
			}
		}
		if (!found)
			return false;
		String subname = name;
		// Leading non-digits are dropped, so "ST20050101.dat" is parsed from "20050101.dat". A
		// name with no digit gives "".
		while (subname.length() > 0 && !Character.isDigit(subname.charAt(0)))
			subname = subname.substring(1);

		SeisCalendar cal; // constructor can throw Exception.
		try {
			cal = new SeisCalendar(subname);
		} catch (NumberFormatException nfe) {
			System.out.println(nfe.getMessage() + " " + name + " " + subname);
			return false;
		}

		long msec = cal.getMillisec();
		return (msec >= _low && msec <= _high);
	}

	public String getDescription() {
		return "Near " + _cal.getDateTimeText("-", false, 0);
	}
}
