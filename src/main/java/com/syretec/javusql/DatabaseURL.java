/*
 * Parses a JDBC URL of the form jdbc:javusql:path?key=value&key=value (jdbc:simplesql: is also
 * accepted) into a type, a file path and a property set with lowercased keys, and can rebuild such
 * a URL. Properties passed to the constructor are copied first, and URL options then overwrite
 * equal keys. The getters read connection options from these properties with their defaults.
 * processURL lets a statically registered filter reject the parsed result.
 */
package com.syretec.javusql;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class DatabaseURL {

	public static final int TYPE_UNKNOWN = -1;

	public static final int TYPE_LOCAL = 0;

	public static final int TYPE_NULL = 3;

	/**
	 * This filter is shared by every instance, and addFilter replaces it, so only the last filter
	 * registered takes part.
	 */
	static DatabaseURLFilter filter;

	int type = TYPE_UNKNOWN;

	String host;

	int port;

	String path;

	String canonicalPath;

	Properties info = new Properties();

	static void addFilter(DatabaseURLFilter newfilter) {
		filter = newfilter;
	}

	public void processURL() throws DbsException {
		if (filter == null)
			return;
		// Filter result codes 1, 2 and 3 become errors 5801, 5803 and 5802; any other code lets
		// the URL through.
		int e = filter.processURL(this);
		if (e == 1)
			throw new DbsException(5800, 1001, "Wrong database URL.");
		if (e == 2)
			throw new DbsException(5800, 1003, "Database path not authorized.");
		if (e == 3)
			throw new DbsException(5800, 1002, "Database open mode not authorized.");
	}

	public int getType() {
		return type;
	}

	public DatabaseURL(String url, Properties info) {
		if (info != null) {
			Enumeration e = info.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String val = info.getProperty(key);
				this.info.put(key.toLowerCase(), val);
			}
		}
		if (url != null)
			parseUrl(url);
	}

	/**
	 * Any prefix mismatch returns early with the type left at TYPE_UNKNOWN. For example,
	 * "jdbc:javusql:/db/x?User=a&fmode=od" gives TYPE_LOCAL, path "/db/x" and the options user=a
	 * and fmode=od.
	 */
	private void parseUrl(String url) {
		type = TYPE_UNKNOWN;
		int i = url.indexOf(':');
		if (i == -1)
			return;
		String s = url.substring(0, i).toLowerCase();
		if (!s.equals("jdbc"))
			return;
		int j = i + 1;
		i = url.indexOf(':', j);
		if (i == -1)
			return;
		s = url.substring(j, i).toLowerCase();
		if (!s.equals("simplesql") && !s.equals("javusql"))
			return;
		url = url.substring(i + 1);
		j = 0;
		i = 0;
		// An empty remainder means TYPE_NULL, as does the text "null" in any case, checked further
		// down; anything else is a local path.
		if (url.length() == 0)
			type = TYPE_NULL;
		else
			type = TYPE_LOCAL;
		for (i = j; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '?')
				break;
		}
		s = url.substring(j, i);

		// "jdbc:javusql://" + path, as the database settings build it, names the same file as the
		// path alone.
		if (s.startsWith("//"))
			s = s.substring(2);
		if (s.equalsIgnoreCase("null")) {
			type = TYPE_NULL;
		} else {
			path = s;
		}

		if (i < url.length())
			url = url.substring(i + 1);
		else
			url = "";

		// Each pass takes the text before the first '=' as the key and the text up to the next '&'
		// as the value. Values are kept as written and keys are lowercased, so a later duplicate
		// key wins.
		while ((i = url.indexOf('=')) != -1) {
			String key = url.substring(0, i);
			int k = url.indexOf('&', i);
			String val;
			if (k == -1) {
				val = url.substring(i + 1);
				url = "";
			} else {
				val = url.substring(i + 1, k);
				url = url.substring(k + 1);
			}
			info.put(key.toLowerCase(), val);
		}
	}

	/**
	 * Options come out in the property table's enumeration order, and the prefix is always
	 * jdbc:javusql:. An unknown type yields null.
	 */
	public String buildUrl() {
		String url = "";
		for (Enumeration i = info.keys(); i.hasMoreElements();) {
			String k = (String) i.nextElement();
			String v = info.getProperty(k);
			if (url.length() == 0)
				url = "?" + k + "=" + v;
			else
				url += "&" + k + "=" + v;
		}
		if (type == TYPE_LOCAL)
			url = "jdbc:javusql:" + path + url;
		else if (type == TYPE_NULL)
			url = "jdbc:javusql:" + url;
		else
			url = null;
		return url;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The resolved path is cached. An IOException returns null without caching, so a later call
	 * tries again.
	 */
	public String getCanonicalPath() {
		if (canonicalPath != null)
			return canonicalPath;
		File f = new File(path);
		try {
			canonicalPath = f.getCanonicalPath();
			return canonicalPath;
		} catch (IOException ex) {
			return null;
		}
	}

	public boolean getCleanTemp() {
		// Only the value "false", in any case, turns this off; an absent value means true.
		return !info.getProperty("cleantemp", "true").equalsIgnoreCase("false");
	}

	public String getUser() {
		return info.getProperty("user");
	}

	public String getSUser() {
		return info.getProperty("suser");
	}

	public String getPassword(String def) {
		return info.getProperty("password", def);
	}

	public String getSPassword() {
		return info.getProperty("spassword");
	}

	public int getLTimeout() {
		int ltimeout = 0;
		try {
			// A missing or non-numeric value gives 0.
			ltimeout = Integer.parseInt(info.getProperty("ltimeout", "0"));
		} catch (NumberFormatException e) {
		}
		return ltimeout;
	}

	public void setDefaultLTimeout(int ltimeout) {
		if (info.getProperty("ltimeout") == null)
			info.put("ltimeout", String.valueOf(ltimeout));
	}

	public boolean getFileModeDelete() {
		// Returns true when the fmode option contains a 'd' anywhere, as in "od".
		return info.getProperty("fmode", "").toLowerCase().indexOf('d') != -1;
	}

	public String getFileMode() {
		return info.getProperty("fmode", "o").toLowerCase();
	}

	public String getFUser() {
		return info.getProperty("fuser");
	}

	public String getSFUser() {
		return info.getProperty("sfuser");
	}

	public void setFUser(String fuser) {
		info.put("fuser", fuser);
	}

	public void setDefaultFUser(String fuser) {
		// The default is applied only when neither fuser nor sfuser was given.
		if (info.getProperty("fuser") == null && info.getProperty("sfuser") == null)
			info.put("fuser", fuser);
	}

	public boolean isLocal() {
		return type == TYPE_LOCAL;
	}

	static public boolean accept(String url) {
		url = url.toLowerCase();
		// This is a case-insensitive prefix test; the rest of the URL is not checked here.
		if (!url.startsWith("jdbc:javusql:") && !url.startsWith("jdbc:simplesql:"))
			return false;
		return true;
	}

	static public String addPrefix(String url) {
		String s = url.toLowerCase();
		// For example, "/tmp/db" becomes "jdbc:javusql:/tmp/db", while any text starting with
		// "jdbc", in any case, is left unchanged.
		if (!s.startsWith("jdbc")) // if this is not an url, but simple file path 
			url = "jdbc:javusql:" + url;
		return url;
	}

}
