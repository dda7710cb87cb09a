/*
 * Pairs a Date with a comment and id, and precomputes UTC time and date strings for display. The
 * SeisCalendar and Location constructors reduce to the Date form, and the two-argument forms use
 * id 0.
 */
package com.garderel.seismology;

import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisCalendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EventTime {
	
	private Date date;
	private String timeStr;
	private String dateStr;
	private int id;
	private String comment;
	
	public EventTime(Date date, String comment) {
		this(date, comment, 0);
	} 
	public EventTime(Date date, String comment, int id) {
		this.comment = comment;
		this.date = date;
		this.id = id;
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // don't convert to local
		timeStr = formatter.format(date.getTime());
		// Reusing the UTC formatter means both strings describe the same UTC instant, even when
		// the local date differs.
		formatter.applyPattern("yyyy-MM-dd");	
		dateStr = formatter.format(date.getTime());
	}
	public EventTime(SeisCalendar cal, String comment) {
		this(new Date(cal.getMillisec()), comment);
	}
	public EventTime(Location loc) {
		// The %4.1f field pads to width four, so type ML, magnitude 4.23 and place X give ML 4.2
		// X.
		this(loc.getTime(), String.format("%s%4.1f %s",loc._locMagType,loc._locationMag,loc._place));
	}

	public String getComment() {
		return comment;
	}
	public String getDateStr() {
		return dateStr;
	}
	public String getTimeStr() {
		return timeStr;
	}
	public Date getDate() {
		return date;
	}
	public int getId() {
		return id;
	}

}
