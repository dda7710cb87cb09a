/*
 * Holds numbered connection settings, where each key ends in .n for entry n, and every field has a
 * default.
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;

public class NaqsProps extends PropertyFile {

public NaqsProps(String filename) {
  super(filename);
}

public NaqsProps(PropertyFile master) {
  super(master);
}

public boolean getUse(int n) { return getBoolean("naqsactive."+n, true); }
/**
 * The flag is stored as the text true or false.
 */
public void setUse(boolean b, int n) { this.put("naqsactive."+n, ""+b); }

public String getUrl(int n) { return getStr("naqsurl."+n, "203.0.113.34"); }
public void setUrl(String s, int n) { this.put("naqsurl."+n, s); }

public String getUsername(int n) { return getStr("naqsuser."+n, "exampleuser"); }
public void setUsername(String s, int n) { this.put("naqsuser."+n, s); }

/**
 * setPassword stores scramble(s), and getPassword passes the stored value, or the default, through
 * unscramble.
 */
public String getPassword(int n) { return unscramble(getStr("naqspassword."+n, "pass")); }
public void setPassword(String s, int n) { this.put("naqspassword."+n, scramble(s));  }

public String getSites(int n) { return getStr("naqssites."+n, "WNP WOB WPC WRP WSD"); }
public void setSites(String s, int n) { this.put("naqssites."+n, s); }
}
