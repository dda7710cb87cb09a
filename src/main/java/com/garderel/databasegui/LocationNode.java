package com.garderel.databasegui;

/**
 * The user object of a LocationTreeNode: the location's tag, its location code and whether it is
 * its event's best location, drawn "red", the others "black".
 */
public class LocationNode {
	private int fLocationCode;
	private boolean fBestLocation;
	private String fString;
	private String fColor;
	
	public LocationNode(String tag, boolean best) {
		fString = tag;
		fBestLocation = best;
		fColor = best ? "red" : "black";
	}
	
	public void setLocationCode(int locationCode) {
		fLocationCode = locationCode;
	}
	
	public int getLocationCode() {
		return fLocationCode;
	}
	
	public void setBestLocation(boolean best) {
		fBestLocation = best;
	}
	
	public boolean isBestLocation() {
		return fBestLocation;
	}
	
	public void setString(String tag) {
		fString = tag;
	}
	
	public void setColor(String color) {
		fColor = color;
	}
	
	public String getColor() {
		return fColor;
	}
	
	@Override
	public String toString() {
		return fString;
	}
}
