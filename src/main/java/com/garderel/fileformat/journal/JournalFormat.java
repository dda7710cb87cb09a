package com.garderel.fileformat.journal;

import com.garderel.fileformat.FileFormat;

import java.io.IOException;
import java.io.InputStream;

/**
 * A format used to write Journal files. 
 */
public abstract class JournalFormat extends FileFormat 
{
  public JournalFormat()
  {
    super();
    fExtension = "txt";
  }

  /**
   * Checks whether the stream starts with a short first line made only of
   * letters, digits and whitespace.
   */
  public static boolean isThisFormat(InputStream is) throws IOException
  {
    // The mark of 20 covers the at most 15 characters read below.
    is.mark(20);
    int i;
    char c;
    // A CR or LF at index 6 to 14 accepts. Earlier line ends pass as whitespace. Any other
    // punctuation rejects, as does a first line running past 15 characters.
    for(i=0; i<15; i++)
    {
      c = getChar(is);
      if(i > 5)
      {
        if((c == '\r') || (c == '\n'))
        {
          is.reset();
          return true;
        }        
      }//end of if(i>)
      if((!Character.isLetterOrDigit(c)) && (!Character.isWhitespace(c)))
      {
	is.reset();
        return false;
      }
    }//end of for(i)
    is.reset();
    return false;
  }//end of isThisFormat  
}//end of JournalFormat class
