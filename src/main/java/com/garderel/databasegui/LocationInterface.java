package com.garderel.databasegui;

/**
 * Implemented by the TextDisplayer handed to a DBBrowserTree; told the location code of a clicked
 * location.
 */
public interface LocationInterface {
	public void setLocationCode(int locationCode);
}
