/*
 * Holds one backfill for a site and serial at a given time, plus a one-letter status flag: R for
 * requested, C for completed, F for failed. getName writes the underscore-separated form that the
 * string constructor reads back. The static is* checks classify such names by their last
 * character, and getJson exports site, serial and date.
 */
package com.garderel.util;

import org.json.JSONObject;

public class KelunjiBackfillStatus {
	
	private static final String BACKFILL_REQUEST_FLAG = "R";
	private static final String BACKFILL_COMPLETE_FLAG = "C";
	private static final String BACKFILL_FAILED_FLAG = "F";


	String site;
	String serial;
	SeisCalendar backfillTime;
	SeisCalendar requestDate;
	String status = BACKFILL_REQUEST_FLAG;
	
	/**
	 * Expects the four underscore-separated fields that getName produces: site, serial, date-time
	 * and flag. Fewer than four parts throws ArrayIndexOutOfBoundsException.
	 */
	public KelunjiBackfillStatus(String str) {

		String [] split = str.split("_");
		site = split[0];
		serial = split[1];
		String date = split[2];
		status = split[3];
		backfillTime = new SeisCalendar(date);
	}

	public KelunjiBackfillStatus(String site, String serial, SeisCalendar backfillTime) {
		this.site = site;
		this.serial = serial;
		this.backfillTime = backfillTime;
		status = BACKFILL_REQUEST_FLAG;
	}
	
	public String getName() {
		String name = site + "_" + serial;
		name +=  "_";
		name += backfillTime.getDateText("-");
		name += " ";
		name += backfillTime.getTimeText(false, 0); 
		name += "_";
		name += status;
		return name;
	}

	/**
	 * Same as getName but always ends in the request flag, so a completed or failed status can
	 * derive the name of its matching request.
	 */
	public String getRequestName() {
		String name = site + "_" + serial;
		name += "_";
		name += backfillTime.getDateText("-");
		name += " ";
		name += backfillTime.getTimeText(false, 0);
		name += "_";
		name += BACKFILL_REQUEST_FLAG;
		return name;
	}
	
	
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		json.put("site", site);
		json.put("serial", serial);
		json.put("date", backfillTime.getDateTimeText("-", false, 0).replace(" ", "_"));
		return json;
	}
	
	/**
	 * Only the final character is tested, so any string ending in "R" counts as a request.
	 */
	public static boolean isRequested(String name) {
		return name != null && name.endsWith(BACKFILL_REQUEST_FLAG);
	}
	
	public static boolean isCompleted(String name) {
		return name != null && name.endsWith(BACKFILL_COMPLETE_FLAG);
	}
	
	public static boolean isFailed(String name) {
		return name != null && name.endsWith(BACKFILL_FAILED_FLAG);
	}
	
	void setCompleted() {
		this.status = BACKFILL_COMPLETE_FLAG;
	}
	void setFailed() {
		this.status = BACKFILL_FAILED_FLAG;
	}

	public String getSite() {
		return site;
	}
	
	public String getSerial() {
		return serial;
	}
	
	public SeisCalendar getRequestDate() {
		return requestDate;
	}

}
