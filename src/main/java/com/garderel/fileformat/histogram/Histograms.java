/*
 * Merges per-key data from several Histogram objects: each lookup gathers the pairs of every
 * member histogram into one list and sorts it.
 */
package com.garderel.fileformat.histogram;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List of Histogram objects. Used internally by Histo class readers only.
 */
public class Histograms extends ArrayList<Histogram> 
{
  ArrayList<HistPair> getValues(String key) 
  {
    ArrayList<HistPair> all = new ArrayList<HistPair>();
    for (Histogram histo : this) 
    {
      ArrayList<HistPair> pairs = histo.getValues(key);
      all.addAll(pairs);
    }
    // Ordering follows HistPair's natural ordering, so entries from different histograms
    // interleave.
    Collections.sort(all);
    return all;
  }
  
  ArrayList<HistPair> getConverted(String key) 
  {
    ArrayList<HistPair> all = new ArrayList<HistPair>();
    for (Histogram histo : this) 
    {
      ArrayList<HistPair> pairs = histo.getConverted(key);
      all.addAll(pairs);
    }
    Collections.sort(all);
    return all;
  }
}
