package com.garderel.databasegui;

import java.awt.Color;

/**
 * The user object of an EventTreeNode: the event's name as shown and edited in the tree, with its
 * event code and best location code.
 */
public class EventNode {
	private int fEventCode;
	private int fBestLocationCode;
	private String fString;
	private Color fColor = Color.black;
	
	public EventNode(String name) {
		fString = name;
	}
	
	public void setEventCode(int eventCode) {
		fEventCode = eventCode;
	}
	
	public int getEventCode() {
		return fEventCode;
	}
	
	public void setBestLocationCode(int bestLocationCode) {
		fBestLocationCode = bestLocationCode;
	}
	
	public int getBestLocationCode() {
		return fBestLocationCode;
	}
	
	public void setString(String name) {
		fString = name;
	}
	
	public String string() {
		return fString;
	}
	
	public void setColor(Color color) {
		fColor = color;
	}
	
	public Color getColor() {
		return fColor;
	}
	
	@Override
	public String toString() {
		return fString;
	}
}
