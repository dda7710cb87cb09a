/*
 * Maps UrlUser objects to and from flat properties. Each key joins a group name, a field name and
 * a ".num.alt" suffix, such as "relayurl.2.0". The list methods cover entries 0 to n-1 with alt
 * fixed at 0. The relay, source and histogram wrappers only choose the group name. The enabled
 * flag is written by setUrlUser but not read by getUrlUser, which derives it from other fields.
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;
import com.garderel.util.UrlUser;

import java.util.ArrayList;

public class UrlUserProps extends PropertyFile {

	/**
	 * Load and save website details, one key per field so the properties file
	 * stays readable.  Key suffixes include:
	 * url
	 * path
	 * pass
	 * enabled
	 * user
	 * keywords
	 * proxy
	 * 
	 * @param filename
	 */
	public UrlUserProps(String filename) {
		super(filename);
	}



    public UrlUserProps(PropertyFile master)
    {	super(master);
    }

    public UrlUser getUrlUser(String name, int num, int alt) {
		UrlUser url = new UrlUser();
		String suffix = "." + num + "." + alt;
		url.fUrl = getStr(name + "url" + suffix, "");
		url.fPath = getStr(name + "path" + suffix, "");
		url.fUser = getStr(name + "user" + suffix, "");
		// The password is stored scrambled and unscrambled here, matching the scramble call in
		// setUrlUser.
		url.fPassword = unscramble(getStr(name + "pass" + suffix, ""));
		url.fUseProxy = getBoolean(name + "proxy" + suffix, false);
		// The fExtras slots are fixed: 0 holds minlength, 1 extra1 and 2 keywords, and setUrlUser
		// writes the same slots.
		url.fExtras[0] = getStr(name + "minlength" + suffix, "");
		url.fExtras[1] = getStr(name + "extra1" + suffix, "");
		url.fExtras[2] = getStr(name + "keywords" + suffix, "");
		url.fSendAll = getBoolean(name + "sendall" + suffix, false);
		
		url._outFileFormat = getInt(name + "outformat" + suffix, 0);
		url._gzip = getBoolean(name + "gzip" + suffix, true);
		url._filterFileFormat = getInt(name + "filtertype" + suffix,  0);
		url._makeSubfolders = getBoolean(name + "subfolders" + suffix,  true);
		
		// Enabled when there are any keywords or sendall is set; empty keywords with sendall false
		// give false.
		url.fEnabled = url.fExtras[2].length() > 0 || url.fSendAll;

		return url;
	}


	public ArrayList<UrlUser> getUrlUsers(String name, int number) {
		ArrayList<UrlUser> v = new ArrayList<UrlUser>();
		// Returns exactly number entries; entries with missing keys come back with empty strings
		// and defaults rather than being skipped.
		for (int i = 0; i < number; i++) {
			UrlUser uu = getUrlUser(name, i, 0);
			v.add(uu);
		}
		return v;
	}

	public ArrayList<UrlUser> getRelayUrlUsers(int number) {
		return getUrlUsers("relay", number);
	}

	public ArrayList<UrlUser> getSourceUrlUsers(int number) {
		return getUrlUsers("source", number);
	}

	public ArrayList<UrlUser> getHistogramUrlUsers(int number) {
	    return getUrlUsers("histogram", number);
	}
	
	public void setUrlUser(String name, UrlUser url, int num, int additionalNumober) {
		String suffix = "." + num + "." + additionalNumober;
		put(name + "enabled"   + suffix, "" + url.fEnabled);
		put(name + "url"       + suffix, url.fUrl);
		put(name + "path"      + suffix, url.fPath);
		put(name + "user"      + suffix, url.fUser);
		put(name + "pass"      + suffix, this.scramble(url.fPassword));
		put(name + "proxy"     + suffix, "" + url.fUseProxy);
		// Concatenating with "" turns a null extra into the text "null".
		put(name + "minlength" + suffix, "" + url.fExtras[0]);
		put(name + "extra1"    + suffix, "" + url.fExtras[1]);
		put(name + "keywords"  + suffix, "" + url.fExtras[2]);
		
		put(name + "outformat"  + suffix, "" + url._outFileFormat);
		put(name + "filtertype" + suffix, "" + url._filterFileFormat);
		
		put(name + "sendall"   + suffix, "" + url.fSendAll);
		put(name + "subfolders" + suffix, "" + url._makeSubfolders);
	    put(name + "gzip"      + suffix, "" + url._gzip);
	}

	public void setUrlUsers(String name, ArrayList<UrlUser> v) {
		// A list index becomes num, so entry i is saved under ".i.0"; entries in the file beyond
		// the list's size are left untouched.
		for (int i = 0; i < v.size(); i++) {
			UrlUser uu = v.get(i);
			setUrlUser(name, uu, i, 0);
		}
	}

	public void setRelayUrlUsers(ArrayList<UrlUser> urls) {
		setUrlUsers("relay", urls);
	}

	public void setSourceUrlUsers(ArrayList<UrlUser> urls) {
		this.setUrlUsers("source", urls);
	}

	public void setHistogramUrlUsers(ArrayList<UrlUser> urls) {
	    this.setUrlUsers("histogram", urls);
	}
	
	public void setEnabledUrlUsers(ArrayList<UrlUser> urls) {
	    this.setUrlUsers("enabled", urls);
	}

}
