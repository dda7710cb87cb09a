package com.garderel.util;

import java.util.LinkedList;

/**
 * A structure with public member data to group together all the various options
 * associated with getting data via URL.
 */

public class UrlUser {
	static final boolean DEBUG = false;

	public boolean fEnabled = true;

	public boolean fSendAll = true; // always send all channels? 
	/**
	 * String fields default to "", not null.
	 */
	public String fUrl = ""; // raw url= ...
	public String fPath = "";
	public String fUser = "";

	public String fPassword = "";
	public boolean fUseProxy = false; // use or don't use proxy
	/**
	 * Ten fixed slots, all null until set.
	 */
	public String[] fExtras = new String[10]; // generic extra string vars
	public LinkedList<String> blackList = new LinkedList<String>();
	// Choose a filter and output format.
	public int _filterFileFormat = 0, _outFileFormat = 0;
	public boolean _makeSubfolders = true;
	public boolean _gzip = true;
	
	public UrlUser() {}
	
	/**
	 * Leaves out fPassword and fUser's proxy settings.
	 */
	public String toString() {
		return "Enabled:" + fEnabled + " Url:" + fUrl + " Path:" + fPath
				+ " Fileformat:" + _outFileFormat + " fUser:" + fUser;
	}
}
