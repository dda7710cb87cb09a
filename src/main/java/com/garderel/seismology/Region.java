/*
 * Holds a named region with a numeric id and a flag for whether it is above a threshold; the flag
 * starts false and only setAboveThreshold changes it.
 */
package com.garderel.seismology;

public class Region {

	private String name="";
	private int fRegionId=0;
	private boolean aboveThreshold = false;

	
	public Region(String name, int regionId) {
		super();

		this.name = name;
		fRegionId = regionId;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return fRegionId;
	}

	public boolean isAboveThreshold() {
		return aboveThreshold;
	}

	public void setAboveThreshold(boolean aboveThreshold) {
		this.aboveThreshold = aboveThreshold;
	}

}
