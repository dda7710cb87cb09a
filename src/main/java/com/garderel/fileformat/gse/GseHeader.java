/*
 * Splits one WID2 header line into tokens and stores them in fields in order: id, date, time,
 * station, channel, an optional aux id, data type, sample count, sample rate, calib, calper,
 * instrument type, and two angles. read returns false if the first token is not WID2, a token is
 * missing, or a number does not parse. Fields assigned before a failure keep their new values.
 */
package com.garderel.fileformat.gse;

import com.garderel.util.SeisCalendar;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Simple encapsulation of GSE 2.0 header info.
 * Informative only, used for getting the data times and station/channel names.
 */
public class GseHeader {
	final static String ID_VAL = "WID2";
	protected String id = null;
	protected String dateStr = null;
	protected String timeStr = null;
	protected String station = null;
	protected String channel = null;
	protected String auxid = null;
	protected String datatype = null;
	protected int samps = 0;
	protected double samprat = 0.0;
	protected double calib = 0.0;
	protected double calper = 0.0;
	protected String instype = null;
	protected double hang = 0.0;
	protected double vang = 0.0;
	protected SeisCalendar fDate = null;

	boolean read(String str) {
		// A blank at index 19 would split the time token in two and shift every later field by
		// one.
		if (      (str.length() > 27) && (str.charAt(19) == ' ')) {
			// replace a blank in column 19 with a zero
			str = str.substring(0,19) + "0" + str.substring(20); 
		}
		StringTokenizer toker = new StringTokenizer(str, " \t,\n\r>");
		try {
			id = toker.nextToken();
			if(!id.equals(ID_VAL)) {
				return false;
			}
			dateStr = toker.nextToken();
			timeStr = toker.nextToken();
			station = toker.nextToken();
			channel = toker.nextToken();
			auxid = toker.nextToken();
			if(        auxid.startsWith("CM")
				|| auxid.startsWith("INT") ) {
				// no auxid given, this token is the data type
				datatype = auxid;
				auxid = "";
			} else 
				datatype = toker.nextToken();
			samps = Integer.parseInt(toker.nextToken());
			samprat = Double.parseDouble(toker.nextToken());
			calib = Double.parseDouble(toker.nextToken());
			calper = Double.parseDouble(toker.nextToken());
			instype = toker.nextToken();
			String tok = toker.nextToken();
			hang = Double.parseDouble(tok);
			tok = toker.nextToken();
			vang = Double.parseDouble(tok);
	
			// The calendar is built only after every numeric field has parsed, so a failed read
			// leaves fDate unchanged.
			fDate = new SeisCalendar(dateStr + " " + timeStr);
		} catch(NoSuchElementException nsee) {
			System.out.println("bad GSE header element:" + nsee.getMessage()
				+ " | " + str);
			return false;
		} catch(NumberFormatException nfe) {
			System.out.println("bad number format in GSE header:" + nfe.getMessage()
				+ " | " + str);
			return false;
		}
		return true;
	}
}
