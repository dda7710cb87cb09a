/*
 * Recognises D Series journal text and builds a file name from its header. isThisFormat first runs
 * the generic JournalFormat check and then requires "Owner" before "From" in the first 120
 * characters. constructFilename tokenises the first 150 characters. Both methods mark and reset
 * the stream, so the read position is unchanged afterwards.
 */
package com.garderel.fileformat.journal;

import com.garderel.util.SeisFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * D Series journal file.
 */
public class JournalDSeries extends JournalFormat 
{
  public JournalDSeries()
  {
    super();
    fFormatName = "D Series Journal";
  }

  /**
   * Builds the file name from the site, journal number and date in the header.
   */
  protected String constructFilename(InputStream is) throws IOException
  {
    is.mark(150);
    String str = getString(is, 150);
    is.reset();
    StringTokenizer st = new StringTokenizer(str, " \t\r\n");
    // The first two tokens are the site and the journal number; up to 25 tokens are skipped until
    // "To", and the token after it is used as the date text unchanged.
    String site = st.nextToken();
    String journalNum = st.nextToken();
    int i;
    for(i=0; i<25; i++)
    {
      String dummy = st.nextToken();
      if(dummy.equals("To")) 
	break;
    }
    String date = st.nextToken();
    SeisFormat frm = new SeisFormat("%04d");
    int jnum = 0;    
    try{
      jnum = Integer.parseInt(journalNum);
    }catch(NumberFormatException ex){}
    // Site "ABC", number "12" and date "1995/03/04" give "ABC 0012, 1995/03/04.txt"; a number that
    // is not numeric becomes "0000".
    return site + " " + frm.form(jnum) + ", " + date + ".txt";
  }

  /**
   * A static version of the isThisFormat.
   */
  public static boolean isThisFormat(InputStream is) throws IOException
  {
    if(!JournalFormat.isThisFormat(is))
      return false;
    is.mark(120);
    String str = getString(is, 120);
    int ownerOffset = str.indexOf("Owner");
    int fromOffset = str.indexOf("From");
    is.reset();
    // If "From" is absent, fromOffset is -1, so the test fails; an "Owner" at index 0 also fails.
    if((ownerOffset > 0) && (ownerOffset < fromOffset))
      return true;
    else 
      return false;
  }  
}
