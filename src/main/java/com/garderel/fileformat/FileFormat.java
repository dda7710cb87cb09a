package com.garderel.fileformat;

import com.garderel.fileformat.ncvib.NcvibJson;
import com.garderel.util.BadFormatException;
import com.garderel.util.FileStream;
import com.garderel.util.SeisCalendar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileFormat extends FileStream

{

  public static ByteSwap SWAPPER = new ByteSwap();
  
  /**
   * String giving a short description of the format, for example
   * "AH wave format".
   */
  protected String fFormatName;
  /**
   * data will be held here
   */
  protected byte [] fCache = null;

  public FileFormat()
  {
    fFormatName = "unknown filetype";
    fExtension = "unknown";
  }

  public int getFileType()
  {
    // The check order sets precedence: wave, then histogram (3), then response (2).
    if (isWaveType())     return FileFormatDecider.WAVEFORMATS;
    if (isHistogramType()) return FileFormatDecider.HISTOGRAMFORMATS;
    if (isResponseType()) return FileFormatDecider.RESPONSEFORMATS;

    return 0;
  }

  public static String _programName = "eqSuite";

/**
* Main program should use this to set the program name.
*/
	public static final void setProgramName(String name)
	{
		_programName = name;
	}
/**
* Retrieve the name of the program.
*/
	public static final String getProgramName()   { return _programName; }


/**
 * for creating filenames
 */
  protected String fExtension;
  /**
   * remember which file this is
   */
  protected File fFile = null;
  
  /** return true for all that are wave types */
  public boolean isWaveType()      { return false;  }
  /** return true for all that are response types */
  public boolean isResponseType()   { return false;  }
  /** return true for all that are histogram types */
  public boolean isHistogramType()      { return false;  }
  
  /**
   * 1024 MiB + 180 MiB = 1,262,485,504 bytes, which still fits in an int.
   */
  public static final int MAXFILESIZE = 1024*1024*1024 + 1024*1024*180;

  /** return the entire path of this, null for new files */
  public File getFile()             { return fFile;  }
  /** set the private File instance */
  public void setFile(File f)           { fFile = f;     }
  
  //-----------------------------------------------------------------------------
  // return true if this format is mine
  //-----------------------------------------------------------------------------
  public static boolean isThisFormat(InputStream is) throws IOException
  {
  	  // This method is static, so subclasses hide it rather than override it. Calling it through
  	  // this class always throws.
  	  throw new IOException("OI!! FileFormat.isThisFormat() was not subclassed!");
  }
  
  //-----------------------------------------------------------------------------
  // Read me from a file, just open f and call the other read and close f
  //-----------------------------------------------------------------------------
  public void read( File f ) throws IOException, BadFormatException
  {
      InputStream is = getInputStream(f);
      if(is != null)
      {
        try
        {
          read(is);
        }
        finally
        {
          is.close();
        }
      }
  }

  //-----------------------------------------------------------------------------
  // sub-classes override this, I just read in all the bytes
  //-----------------------------------------------------------------------------
  public void read( InputStream is ) throws IOException, BadFormatException
  {
      //read all the bytes into the cache
      fCache = is.readAllBytes();
  }

  //-----------------------------------------------------------------------------
  // write me to a stream, I just write out the raw data
  //-----------------------------------------------------------------------------
  public void write( OutputStream os ) throws IOException
  {
     if(fCache != null)   os.write(fCache);
     else throw new IOException("FileFormat.write(), fRawData==null");
  }
  //-----------------------------------------------------------------------------
  // What filename does this suggest
  //-----------------------------------------------------------------------------
  public String makeFilename(InputStream is) throws IOException
  { String name = "unknown";
    try
    {
      name = constructFilename(is);
      // reset() needs a stream the caller has marked and that supports mark; otherwise it throws
      // IOException. Inside the catch, that exception replaces the original one.
      is.reset();
      return name;
    } catch (IOException ioe)
    {
      System.out.println("FileFormat.makeFilename err: " + ioe.getMessage());
      is.reset();
      throw ioe;
    }
  }
  //-----------------------------------------------------------------------------
  // Should be implmented by sub-classes, not accessed outside of this class
  //-----------------------------------------------------------------------------
  protected abstract String constructFilename(InputStream is) throws IOException;

  //-----------------------------------------------------------------------------
  // Sub-classes should overload what name this object gives
  //-----------------------------------------------------------------------------
  public String getFileTypeName()      {  return fFormatName;  }

  public void write (File f) throws IOException
  {
    FileOutputStream fos = new FileOutputStream(f);
    try
    {
      write(fos);
    }
    finally
    {
      fos.close();
    }
  }

  public void write (String filename) throws IOException
  {
    write(new File(filename));
  }
   //
   //Buffered versions
   //
   public void write2 (File f) throws IOException
   {
      FileOutputStream fos = new FileOutputStream(f);
      BufferedOutputStream bos = new BufferedOutputStream( fos );
      try
      {
        write(bos);
      }
      finally
      {
        // Closing the buffered stream flushes it and also closes fos.
        bos.close();
      }
   }

   public void write2 (String filename) throws IOException
   {
      write2(new File(filename));
   }
   //-----------------------------------------------------------------------------
   //
   //-----------------------------------------------------------------------------
   @Override
   public String toString()
   { return getFileTypeName();
   }

   public String changeExtension(String filename)
   {
     // Cuts at the first dot anywhere in the string: "a.b.c" becomes "a." plus fExtension. A dot
     // in a directory name cuts there too.
     for(int i=0; i<filename.length(); i++)
     {
       if(filename.charAt(i)=='.')
       {
         return filename.substring(0,i+1) + fExtension;
       }
     }
     return filename + "." + fExtension;
   }

   /**
    * Returns the file extension suggested for this FileFormat type.
    */
    public String getExtension() { return fExtension; }
   
   /**
    * Returns the the format name.
    */
    public String getFormatName(){ return fFormatName; }
    
    public static double getJavaVersion()
    {
      double version = 1.0;
      // Uses up to the first three characters: "1.8…" gives 1.8, and "11.…" gives "11.", which parses as
      // 11.0. An unparsable prefix leaves 1.0.
      String fullVersion = System.getProperty("java.version");
      String javaVersion = fullVersion.substring(0, Math.min(3, fullVersion.length()));
      try
      {
        version = Double.parseDouble(javaVersion);
      }
      catch (NumberFormatException nfe)
      {
      }  
      return version;
    }

    //methods used by more than one format class:
    public static String getStation(String path)
    {
      String stn = null;
      if (path != null)
      {
        //Look for yet another internal format:
        if (path.contains(".json"))
        {
          // The JSON route needs at least five '_'-separated pieces; otherwise raw parsing below
          // is used.
          String[] pieces = path.split("_");
          if (pieces.length >= 5)
            stn = NcvibJson.getStation(path);
        }
        //Final default parsing (raw file format):
        if (stn == null)//try this...
        {
          // Uses the first dot in the whole path, so a dotted directory before the last '_' or ' '
          // makes end <= start and the result null. Example: "x_STN.raw" gives "STN".
          int end = path.indexOf('.');
          if (end <= 0)
            end = path.length();
          //last character of the marker, so +1:
          int start = Math.max(path.lastIndexOf(' '), path.lastIndexOf('_')) + 1;
          if (end > start)
            stn = path.substring(start, end);
        }
        //let the user know if we failed:
        if (stn == null)
          System.out.println("FileFormat.getStation(). Cannot get station from " + path + "\n");
      }
      return stn;
    }
    public static SeisCalendar getTime(String path)
    {
      SeisCalendar cal = null;
      if (path != null)
      {
        //Look for yet another internal format:
        if (path.contains(".json"))
        {
          String[] pieces = path.split("_");
          if (pieces.length >= 5)
            cal = NcvibJson.getTime(path);
        }
        //Final default parsing (raw file format):
        if (cal == null)//try this...
        {
          // Only the file name is parsed here, whereas getStation scans the full path.
          File f = new File(path);
          String filename = f.getName();
            cal = new SeisCalendar(filename);
        }
        //let the user know if we failed:
        if (cal == null)
        {
          cal = new SeisCalendar();
          System.out.println("Can't get time from " + path + "\n");
        }
      }
      return cal;
    }

}
