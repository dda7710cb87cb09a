/*
 * Recognises a tab-separated status file by its header line and builds a file name from the site,
 * the journal number and the last date found in it.
 */
package com.garderel.fileformat.status;

import com.garderel.fileformat.FileFormat;
import com.garderel.util.SeisFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class StatusDSeries extends FileFormat
{
  
  public StatusDSeries()
  {
    fFormatName = "D Series Status File";
  }
  
  protected String constructFilename(InputStream is) throws IOException
  {
    String name = "UnknownStatus.txt";
    int len = is.available();
    // Marks the whole available length so that the stream can be reset after the full scan below.
    is.mark(len);
   
    String line;
    StringTokenizer st;
    
    BufferedReader br = new BufferedReader( new InputStreamReader(is));
    
    line = br.readLine();
    // A first line of four characters or fewer gives the default name.
    if(line.length()<=4) { is.reset(); return name; }
    st = new StringTokenizer(line, "\t ");
    
    String site = "";
    String journalNum = "";
    if(st.hasMoreTokens()) site = st.nextToken();
    if(st.hasMoreTokens()) journalNum = st.nextToken();
   
    // A first line that is already the "Time" header has no site line before it, so UNKNOWN and
    // journal 0 are used.
    if(site.equals("Time")) { site = "UNKNOWN"; journalNum = "0"; }
    
    String date = "no date";
    
    // Keeps the first token of the last line that starts with a digit, so the latest row's date
    // wins.
    while( (line = br.readLine()) != null )
    {
      st = new StringTokenizer(line, "\t ");
      if(st.hasMoreTokens())
      {
        String tok = st.nextToken();
        char c = tok.charAt(0);
        if(Character.isDigit(c))
        {
          date = tok;
        }
      }
    }
    
    is.reset();
    
    SeisFormat frm = new SeisFormat("%04d");
    
    int jnum = 0;
    try
    {
      // A missing or non-numeric journal number leaves jnum at 0.
      jnum = Integer.parseInt(journalNum);
    }
    catch(NumberFormatException e)
    {
    }
   
    name = site + " " + frm.form(jnum) + ", " + date + " Stat.txt";
    name = name.trim();
    
    return name;
  }

  public static boolean isThisFormat(InputStream is) throws IOException
  {
    is.mark(50);
    String text = getString(is, 50);
    
    int pos = text.indexOf("Time\tBattery Voltage\tSupply");
    
    is.reset();

    if(pos >= 0) return true;

    return false;
  }
}
