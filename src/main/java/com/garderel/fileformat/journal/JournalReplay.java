/*
 * Recognises replay journal text and builds a date-first file name from its header. isThisFormat
 * only looks for the phrase "Digital tape replayed by" after the first character of the first 270
 * characters, without the generic JournalFormat check. constructFilename tokenises the first 300
 * characters. Both methods mark and reset the stream, so the read position is unchanged
 * afterwards.
 */
package com.garderel.fileformat.journal;

import com.garderel.util.SeisFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Replay journal file.
 */
public class JournalReplay extends JournalFormat 
{
  public JournalReplay()
  {
    super();
    fFormatName = "Replay Journal";
  }

  /**
   * Builds the file name from the date, site and journal number in the header.
   */
  protected String constructFilename(InputStream is) throws IOException
  {
    is.mark(300);
    String str = getString(is, 300);
    is.reset();
    StringTokenizer st = new StringTokenizer(str, " \t\r\n");
    // The first two tokens are the site and the journal number; up to 30 tokens are skipped until
    // "End".
    String site = st.nextToken();
    String journalNum = st.nextToken();
    int i;
    for(i=0; i<30; i++)
    {
      String dummy = st.nextToken();
      if(dummy.equals("End")) 
	break;
    }
    // "19" is prefixed to the next token. The following token is added, after a "0", only if it
    // contains '-', and the token after that is added, after a "0", only if it is one character
    // long.
    String date = "19" + st.nextToken();
    String dummy = st.nextToken();
    if(dummy.indexOf('-') >= 0)
      date = date + "0" + dummy;
    dummy = st.nextToken();
    if(dummy.length() == 1)
      date = date + "0" + dummy;
    SeisFormat frm = new SeisFormat("%04d");
    int jnum = 0;    
    try{
      jnum = Integer.parseInt(journalNum);
    }catch(NumberFormatException ex){}
    // Date "19950-307", site "ABC" and number "12" give "19950-307_ABC_0012_replay.txt".
    return date + "_" + site + "_" + frm.form(jnum) + "_replay.txt";
  }

  /**
   * A static version of the isThisFormat.
   */
  public static boolean isThisFormat(InputStream is) throws IOException
  {
    is.mark(270);
    String str = getString(is, 270);
    int key = str.indexOf("Digital tape replayed by");
    is.reset();
    if(key > 0) return true;
    return false;
  }
}
