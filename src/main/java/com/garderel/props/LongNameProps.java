/*
 * Maps short station and location codes to long names, stored under keys longstn.CODE and
 * longloc.CODE with the long name as the value. Codes are upper-cased when written and read,
 * getNames lists every code and name pair under one prefix, and setNames replaces the whole set
 * for a prefix.
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;

import java.util.ArrayList;

/**
 * <p>Title: LongNameProps</p>
 *
 * <p>Description: Props for long station and location names</p>
 *
 */
public class LongNameProps extends PropertyFile {
  public static String STN = "longstn.";
  public static String LOC = "longloc.";
  public LongNameProps(String filename) {
    super(filename);
  }

  /**
   * Used to create a new sub-instance that shares the master PropertyFile.
   */
  public LongNameProps(PropertyFile master) {
    super(master);
  }

  public void setStnName(String code, String name) {   setName(STN, code, name);  }
  public void setLocName(String code, String name) {   setName(LOC, code, name);  }

  public void setName(String keyword, String code, String name) {
    // Empty codes are skipped and a null code throws; for example (abc, "  Long Name ") stores
    // longstn.ABC with the value Long Name.
    if (code.length()>0) {
      String key = keyword+code.toUpperCase().trim();
      this.put(key, name.trim());
    }
  }
  /**
   * Expects an array of at least two elements, with the code first and the long name second.
   */
  public void setStnName(String[] codeLong) {
   setStnName(codeLong[0], codeLong[1]);
  }
  public void setLocName(String[] codeLong) {
   setLocName(codeLong[0], codeLong[1]);
  }

  public String getStnName(String code) { return getName(STN, code); }
  public String getLocName(String code) { return getName(LOC, code); }

  public String getName(String keyword, String code) {
    // The code is upper-cased but not trimmed, so callers must pass a trimmed code to hit keys
    // written by setName.
    String key = keyword+code.toUpperCase();
    return getStr(key, null);
  }

  public ArrayList<String[]> getStnNames() { return getNames(STN); }
  public ArrayList<String[]> getLocNames() { return getNames(LOC); }

  public ArrayList<String[]> getNames(String keyword) {
    ArrayList<String> stnCodes = keysStartWith(keyword);
    ArrayList<String[]> keyVals = new ArrayList<String[]>();

    for (String stnCode : stnCodes) {
      // both key prefixes are 8 characters long
      String stn = stnCode.substring(8).trim();
      // Skips a key whose suffix is blank, such as the bare prefix produced by a code made only of
      // spaces.
      if (stn.length() > 0) {
          String longName = getStr(stnCode, "");
        String[] keyVal = new String[2];
        keyVal[0] = stn;
        keyVal[1] = longName;
        keyVals.add(keyVal);
      }
    }
    return keyVals;
  }
  public void setStnNames(ArrayList<String[]> codeLongs) {
    setNames(STN, codeLongs);
  }
  public void setLocNames(ArrayList<String[]> codeLongs) {
    setNames(LOC, codeLongs);
  }
  public void setNames(String keyword, ArrayList<String[]> codeLongs) {
    // Removes every existing entry under the prefix before writing, so codes missing from
    // codeLongs are dropped rather than kept.
    ArrayList<String[]> olds = getNames(keyword);
    for (String[] old : olds) {
        remove(keyword+old[0]);
    }
    for (String[] codeLong : codeLongs) {
      setName(keyword, codeLong[0], codeLong[1]);
    }
  }

}
