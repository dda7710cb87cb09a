/*
 * Holds an earthquake's epicentre, depth and magnitude, together with the date, time, MMI and
 * distance bounds and closest-place label that only the full constructor supplies. The short
 * constructor builds the GeoPosition itself and leaves date, time and the bounds unset.
 * getCalendar parses date and time joined by a space, so it needs an object made by the full
 * constructor.
 */
package com.garderel.seismology;

import com.garderel.geo.GeoPosition;
import com.garderel.util.SeisCalendar;

public class Earthquake {
	private double longitude;
	private double latitude;
	private double depth;
	private double magnitude;

	private String date;
	private String time;

	private int minMmi;
	private int minDist;
	private int maxMmi;
	private int maxDist;

	private GeoPosition position;

	private String closest;


	public Earthquake(GeoPosition pos, double depth, double M, String dateStr,
			String timeStr, int minMmi, int minDist, int maxMmi, int maxDist,
			String closest) {
		this.longitude 	= pos.getLongitude();
		this.latitude 	= pos.getLatitude();
		this.position	= pos;
		this.depth 		= depth;
		this.magnitude 	= M;

		this.date 		= dateStr;
		this.time 		= timeStr;

		this.minMmi 	= minMmi;
		this.minDist 	= minDist;
		this.maxMmi 	= maxMmi;
		this.maxDist 	= maxDist;

		this.closest 	= closest;
	}
	public Earthquake(double lon, double lat, double depth, double M) {
		this.longitude 	= lon;
		this.latitude 	= lat;
		this.depth 		= depth;
		this.magnitude 	= M;
		// GeoPosition takes latitude first, the reverse of this constructor's argument order.
		this.position 	= new GeoPosition(lat,lon);
	}
	public SeisCalendar getCalendar() {		
		return new SeisCalendar(date +" "+ time);
	}

	public double getLongitude() {
		return longitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getDepth() {
		return depth;
	}
	public double getMagnitude() {
		return magnitude;
	}

	public int getMinMmi() {
		return minMmi;
	}
	public void setMinMmi(int minMmi) {
		this.minMmi = minMmi;
	}
	public int getMaxMmi() {
		return maxMmi;
	}
	public void setMaxMmi(int maxMmi) {
		this.maxMmi = maxMmi;
	}
	public int getMinDist() {
		return minDist;
	}
	public void setMinDist(int minDist) {
		this.minDist = minDist;
	}
	public int getMaxDist() {
		return maxDist;
	}
	public void setMaxDist(int maxDist) {
		this.maxDist = maxDist;
	}
	public String getDate() {
		return date;
	}
	public String getTime() {
		return time;
	}
	public GeoPosition getPosition() {
		return position;
	}
	public String getClosest() {
		return closest;
	}
}
