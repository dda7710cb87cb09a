package com.garderel.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Properties;

/**
 * A simple class for encoding and decoding a date and time into a String. Used
 * to safe-guard against people using a demo version past a predetermined time,
 * that is specified in the com/garderel/props/advanced.props file. Written simply
 * as a long, it is too easy to edit. This is retrieved and converted into a
 * Calendar value (the encoded value is actually an arbitrary number of
 * milliseconds offset from the Calendar value). The value is saved in
 * scrambled form under the "tele" key to make it even more difficult to
 * decipher.
 * <p>
 * To create this entry, run <code>main</code> with the expiration date or
 * "forever".
 * 
 * @see #getDate
 * @see SeisCalendar
 */
public class TimeLimit extends Properties {
	/**
	 * Resolved through the class loader, so the file must be on the classpath.
	 */
	static final String fFilename = "com/garderel/props/advanced.props";
	static final long kOffset = 123248L;
	/**
	 * Sentinel: a decoded time equal to this means no limit.
	 */
	static final long kForever = 237658L;
	boolean fLoadedOK = true;

	public TimeLimit() {
		try {
			ClassLoader cl = getClass().getClassLoader();
			URL url = cl.getResource(fFilename);
			if (url != null)
				load(url.openStream());
			else {
				System.out.println("Couldn't find " + fFilename);
				// With nothing loaded, getDate returns null and isOK returns false.
				fLoadedOK = false;
			}
		} catch (IOException ioe) {
			System.out.println("Couldn't load " + fFilename + " "
					+ ioe.getMessage());
			fLoadedOK = false;
		}
	}

	/**
	 * Return whether there is essentially no time limit.
	 */
	public boolean isForever() {
		SeisCalendar limit = getDate();
		if (limit != null && limit.getMillisec() == kForever)
			return true;
		return false;
	}

	/**
	 * Return the time limit, or null if there is none.
	 */
	public SeisCalendar getDate() {
		SeisCalendar cal = null;
		if (fLoadedOK) {
			String str = null;
			str = getProperty("tele");
			long num = 0;
			// A missing "tele" key or an unparsable value leaves cal null, which isOK treats as
			// expired.
			if (str != null) {
				try {
					str = unscramble(str);
					num = Long.parseLong(str);
					// Reverses the kOffset added in main.
					num -= kOffset;
					cal = new SeisCalendar(num);
				} catch (NumberFormatException e) {
				}
			}
		}
		return cal;
	}

	/**
	 * Return whether the current program is OK to run or not. If the expiration
	 * date has passed, returns false, else true.
	 */
	public boolean isOK() {
		SeisCalendar limit = getDate();
		if (limit == null)
			return false;
		// Checked before comparing with now, so the sentinel's small value never counts as
		// expired.
		if (limit.getMillisec() == kForever)
			return true;
		SeisCalendar now = new SeisCalendar();
		if (now.before(limit))
			return true;
		return false;
	}

	// An example of a dead-simple scrambling algorithm,
	// very rudimentary. Also uses all Ascii printable characters,
	// so avoids caring about what encoding the strings use.

	/**
	 * Return an encrypted String from the clear one
	 */
	public static String scramble(String clear) {
		// Maps printable ASCII 32..126 onto itself, so the stored value stays printable. For
		// example, '0' (48) becomes 39, and 35 becomes 26, which wraps to 121.
		String scram = clear;
		byte[] b = clear.getBytes();
		for (int i = 0; i < b.length; i++) {
			b[i] -= 9;
			if (b[i] < 32)
				b[i] += 95;
		}
		// Flip string
		for (int i = 0; i < b.length; i++) {
			byte temp = b[i];
			b[i] = b[b.length - i - 1];
			b[b.length - i - 1] = temp;
		}
		try {
			scram = new String(b, 0, b.length, "UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		return scram;
	}

	/**
	 * Return the real String from an encrypted one.
	 */
	// This simply reverses the transformations of scramble
	public static String unscramble(String scram) {
		String clear = scram;
		byte[] b = scram.getBytes();
		for (int i = 0; i < b.length; i++) {
			// Exact inverse of scramble's shift: 118..126 first become 23..31, then 9 is added
			// back. For example, 39 becomes '0' again.
			if (b[i] > 117)
				b[i] -= 95;
			b[i] += 9;
		}
		// Flip string
		for (int i = 0; i < b.length; i++) {
			byte temp = b[i];
			b[i] = b[b.length - i - 1];
			b[b.length - i - 1] = temp;
		}
		try {
			clear = new String(b, 0, b.length, "UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		return clear;
	}

	/**
	 * For testing purposes or for some other hokum reason, create an expiring
	 * version of something. The argument must be a date for the expiration or
	 * "forever".
	 */
	public static void main(String[] args) {
		// Requires args[0]. "forever" stores the sentinel, and anything else must parse as a
		// SeisCalendar.
		long num = kForever;
		if (!args[0].equalsIgnoreCase("forever")) {
			SeisCalendar cal = new SeisCalendar(args[0]);
			num = cal.getMillisec();
		}
		// Adds the offset before scrambling; getDate subtracts it.
		num += kOffset;
		String str = "" + num;
		str = scramble(str);
		// Write to Properties File
		PropertyFile file = new PropertyFile(fFilename);
		file.put("tele", str);
		try {
			file.store();
			System.out.println("Stored " + args[0]);
		} catch (IOException ioe) {
			System.out.println("FAILED " + ioe.getMessage());
		}
	}
}
