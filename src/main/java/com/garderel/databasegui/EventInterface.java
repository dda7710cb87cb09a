package com.garderel.databasegui;

/**
 * Implemented by the TextDisplayer handed to a DBBrowserTree; told the event code of a clicked event
 * or location.
 */
public interface EventInterface {
	public void setEventCode(int eventCode);
}
