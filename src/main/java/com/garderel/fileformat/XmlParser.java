/*
 * Plain string search for <tag>value</tag> pairs, without attributes, nesting or entity handling,
 * with typed getters that fall back to a default or null when a tag is missing or unparseable.
 */
package com.garderel.fileformat;

import com.garderel.util.SeisCalendar;

import java.util.ArrayList;

public class XmlParser {

  /**
   * Collects every pair in order, untrimmed. Each search resumes at the previous closing tag, and
   * a start tag with no later closing tag ends the scan.
   */
  public static ArrayList<String> getElements(String full, String tag) {
    ArrayList<String> elements = new ArrayList<String>();

    String startTag = "<" + tag + ">";
    String finTag = "</" + tag + ">";
    int index = 0;
    int findex = 0;
    do {
      index = full.indexOf(startTag, index);
      if (index >= 0) {
        findex = full.indexOf(finTag, index);
        if (findex > 0) {
          String element = full.substring(index + startTag.length(), findex);
          elements.add(element);
        }
        index = findex;
      }
    } while (index >= 0) ;

    return elements;
  }

  /**
   * The default goes through getNextElement as text, so a missing tag and a non-integer value both
   * return deflt.
   */
  public static int getNextInt(String full, String tag, int deflt) {
    String s = getNextElement(full, tag, "" + deflt);
    int i;
    try {
      i = Integer.parseInt(s);
    } catch (NumberFormatException nfe) {
      i = deflt;
    }
    return i;
  }

  /**
   * Null when the tag is missing or SeisCalendar rejects the text with NumberFormatException.
   */
  public static SeisCalendar getNextCal(String full, String tag) {
    String s = getNextElement(full, tag, null);
    SeisCalendar cal;
    if (s != null) {
      try {
        cal = new SeisCalendar(s);
      } catch (NumberFormatException nfe) {
        cal = null;
      }
    } else {
      cal = null;
    }
    return cal;
  }

  public static float getNextFloat(String full, String tag, float deflt) {
    String s = getNextElement(full, tag, "" + deflt);
    float f;
    try {
      f = Float.parseFloat(s);
    } catch (NumberFormatException nfe) {
      f = deflt;
    }
    return f;
  }

  /**
   * Only the first start tag counts; the value, or the default when no pair is found, is trimmed.
   */
  public static String getNextElement(String full, String tag, String deflt) {
    String startTag = "<" + tag + ">";
    String finTag = "</" + tag + ">";
    String element = null;

    int index = full.indexOf(startTag);
    if (index >= 0) {
      int findex = full.indexOf(finTag, index);
      if (findex > 0) {
        element = full.substring(index + startTag.length(), findex);
      }
    }
    if (element == null) {
      element = deflt;
    }
    if (element != null) {
      element = element.trim();
    }

    return element;
  }

  public static int[] getNextIntArray(String full, String tag) {
    String s = getNextElement(full, tag, null);
    int[] samps;

    // strip leading and trailing characters outside '+'..'9'
    while (s != null && s.length() > 0 && (s.charAt(0) < '+' || s.charAt(0) > '9')) {
      s = s.substring(1);
    }
    while (s != null && s.length() > 0 && (s.charAt(s.length() - 1) < '+' || s.charAt(s.length() - 1) > '9')) {
      s = s.substring(0, s.length() - 1);
    }

    // The trimmed text is split on commas, so [1,2,-3] gives {1,2,-3}. Bad entries become 0, an
    // empty element gives {0}, and a missing tag gives null.
    if (s != null) {
      String[] ss = s.split(",");
      int len = ss.length;
      samps = new int[len];
      for (int i = 0; i < len; i++) {
        try {
          samps[i] = Integer.parseInt(ss[i]);
        } catch (NumberFormatException nfe) {
          samps[i] = 0;
        }
      }
    } else {
      samps = null;
    }
    return samps;
  }


  /**
   * Uses the first '<', first '>' and first '</', so <gain>2.5</gain> gives gain=2.5. A line
   * without all three returns an empty string.
   */
  public static String lineToProperty(String line) {
    int open = line.indexOf('<');
    int close = line.indexOf('>');
    int end = line.indexOf("</");
    if (open >= 0 && close >= 2 && end >= 3) {
      String key = line.substring(open + 1, close);
      String val = line.substring(close + 1, end);
      return key + "=" + val;
    }
    return "";
  }
}
