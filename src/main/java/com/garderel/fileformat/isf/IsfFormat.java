/*
 * Writes a hypocentre Location as a short IMS1.0 (ISF) bulletin text and recognises such text by
 * its first line. write(File, …) opens a buffered file stream and hands it to save, which writes
 * the header and event lines, then the origin block (saveLocation), the magnitude block
 * (saveMagnitudes) and the phase block (saveArrivals, which calls saveArrival for each arrival),
 * in that order. Each block ends with a blank line. Rows are built column by column from
 * fixed-width SeisFormat fields through write, and only writeLine ends a row, so the order of the
 * write calls sets the column layout.
 */
package com.garderel.fileformat.isf;

import com.garderel.fileformat.FileFormat;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Magnitude;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

public class IsfFormat extends FileFormat
{
  protected String constructFilename(InputStream is) throws IOException
  {
    return "sumthing.isf";
  }
  
  public static boolean isThisFormat(InputStream is) throws IOException
  {
    // Streams with fewer than 23 bytes available are rejected at once; mark/reset needs a stream
    // that supports marking, and it leaves the position unchanged for whichever reader parses the
    // data next.
    if(is.available() < 23) return false;
    is.mark(23);
    byte[] b = new byte[23];
    is.read(b);
    is.reset();
    // The bytes are decoded with the platform default charset.
    String str = new String(b);
    return isThisFormat(str);
  }
  
  public static boolean isThisFormat(String start)
  {
    // The prefix is the start of the first line that save writes, so files produced here are
    // recognised.
    if(start.startsWith("DATA_TYPE BULLETIN IMS")) return true;
    return false;
  }
  
  /**
   * Writes the <var>loc</var> object into an ISF format file <var>f</var>.
   * 
   * @param f destination file
   * @throws IOException 
   * @see #save(OutputStream, Location)
   */
  public static void write(File f, Location loc) throws IOException
  {
    FileOutputStream fos = new FileOutputStream(f);
    BufferedOutputStream bos = new BufferedOutputStream(fos);
    try
    {
      save(bos, loc);
    }
    finally
    {
      // Closing the buffered stream first flushes its pending bytes into the file stream; the
      // finally block releases the file even when save throws.
      bos.close();
      fos.close();
    }
  }

  public static void save(OutputStream os, Location loc)
            throws IOException
  {
    writeLine(os, "DATA_TYPE BULLETIN IMS1.0:short");
    writeLine(os, "eqFocus ISF file created on " + 
		new SeisCalendar().getDateTimeText(-1));
    // The event code is padded to a fixed width by the d9 formatter, and the event name follows a
    // single space.
    String str = "Event" + SeisFormat.d9.form(loc._eventCode) 
	+ " " + loc.eventName;
    writeLine(os, str);
    saveLocation(os, loc);
    saveMagnitudes(os, loc);
    saveArrivals(os, loc);
    writeLine(os);
  }//end of save

  public static void saveLocation(OutputStream os, Location loc)
            throws IOException
  {
   String str;
   // Column header for the origin row; the write calls below fill these columns in order, and the
   // row is ended only by the writeLine after the event type.
   writeLine(os, "   Date       Time        Err   RMS Latitude Longitude  Smaj  Smin  Az Depth   Err Ndef Nsta Gap  mdist  Mdist Qual   Author      OrigID");
   str = loc.getTime().getDateTimeText("/", ":", true, 2) 
		+ SeisFormat.f72.form(loc._param.timeUnc);
   write(os, str);
   str = SeisFormat.f62.form(loc._stdDev)
		+ SeisFormat.f94.form(loc._param.latitude)
		+ SeisFormat.f104.form(loc._param.longitude);
   write(os, str);
   str = "               " + SeisFormat.f61.form(loc._param.depth);
   // A constraint of 0 or 1 leaves a blank after the depth; any other value writes the 'f' flag in
   // that column.
   if (loc._constraint == 0 
			|| loc._constraint == 1)
    str += " ";
   else
    str += "f";
   str += SeisFormat.f61.form(loc._param.depthUnc);
   write(os, str);
   //write the Ndef, Nsta numbers
   str = SeisFormat.d5.form(loc._arrivalList.getNumActiveArrivals())
       + SeisFormat.d5.form(loc._seisList.size());
   write(os, str);
   //write the Gap, mindist and maxdist numbers
   str = SeisFormat.d4.form((int)Math.toDegrees(loc._gapAngle))
       + SeisFormat.f72.form(GeoPosition.kmToDegrees(
		loc._arrivalList.calcNearest()))
       + SeisFormat.f72.form(GeoPosition.kmToDegrees(
		loc._arrivalList.calcFurtherest()));
   write(os, str);
   //map the source type to the ISF event type code
   String stype = "uk";
   String st = loc._sourceType;
   if(st.equalsIgnoreCase("B")||
      st.equalsIgnoreCase("C"))
   {
    stype = "km";
   }
   else if(st.equalsIgnoreCase("L") ||
   		st.equalsIgnoreCase("R") ||
		st.equalsIgnoreCase("T") ||
		st.equalsIgnoreCase("V"))
   {
    if(loc._maxIntensity > 0)
     stype = "fe";
    else
     stype = "ke";
   }
   else if(st.equalsIgnoreCase("E"))
   {
    stype = "kh";
   }
   else if(st.equalsIgnoreCase("M"))
   {
    stype = "ki";
   }
   else if(st.equalsIgnoreCase("N"))
   {
    stype = "kn";
   }
   else if(st.equalsIgnoreCase("P"))
   {
    stype = "sh";
   }
   str = " m i " + stype 
	+ " " + SeisFormat.s5.form(loc._authority);
   writeLine(os, str);
   writeLine(os);
  }//end of saveLocation

  public static void saveMagnitudes(OutputStream os, Location loc)
                                throws IOException
  {
    // getMean yields null when the location has no magnitude of that type; the header is written
    // only if ML or MD exists, but the blank line at the end is always written.
    Float Ml = loc.getMean("ML");
    Float Md = loc.getMean("MD");
    if ((Ml != null) || (Md != null))
      writeLine(os, "Magnitude  Err Nsta Author      OrigID");
    if (Ml != null)
    {
      // Each magnitude row uses the mean, its uncertainty and the total seismograph count, not a
      // count per magnitude type.
      String strML = SeisFormat.s2.form("ML")
			+ SeisFormat.f61.form(Ml.floatValue())
			+ SeisFormat.f61.form(loc.getMeanUnc("ML").floatValue())
			+ SeisFormat.d5.form(loc._seisList.size())
                        + SeisFormat.s4.form(loc._authority);
      writeLine(os, strML);
    }
    if (Md != null)
    {
      String strMD = SeisFormat.s2.form("MD")
			+ SeisFormat.f61.form(Md.floatValue())
			+ SeisFormat.f61.form(loc.getMeanUnc("MD").floatValue())
			+ SeisFormat.d5.form(loc._seisList.size())
                        + SeisFormat.s4.form(loc._authority);
      writeLine(os, strMD);
    }
    writeLine(os);
  }//end of saveMagnitudes

  //write a String line to an output stream
  //line will be folowed with line terminator (inserate) 
  public static void writeLine(OutputStream os, String str) throws IOException
  {
    // Text is encoded with the platform default charset, and the terminator string comes from
    // SeisFormat.fn.
    os.write(str.getBytes());
    os.write(SeisFormat.fn.getBytes());
  }

  //write a line terminator(inserate) to the destination
  public static void writeLine(OutputStream os) throws IOException
  {
    os.write(SeisFormat.fn.getBytes());
  }

  public static void write(OutputStream os, String str) throws IOException
  {
    os.write(str.getBytes());
  }

  public static void saveArrivals(OutputStream os, Location loc) throws IOException
  {   
      Iterator iter;
      LocationArrival arr;
      LinkedList arrs = loc._arrivalList;
      // With no arrivals, neither the phase header nor the closing blank line is written.
      if (arrs.size() > 0)
      {
          writeLine(os, "Sta     Dist  EvAz Phase        Time      TRes  Azim AzRes   Slow   SRes Def   SNR       Amp   Per Qual Magnitude    ArrID");
          iter = arrs.iterator();
          while(iter.hasNext())
          {
              // The list is raw, so each element is cast to LocationArrival.
              arr = (LocationArrival) iter.next();
              saveArrival(os, arr);
          }//end of while(iter)
          writeLine(os);
      }//end of if(arrs.size)
  }//end of saveArrivals()


  public static void saveArrival(OutputStream os, LocationArrival arr) throws IOException
  {   
      // Arrivals named MAX, in any letter case, produce no row at all.
      if(arr.getPhaseName().equalsIgnoreCase("MAX"))
          return;

      //sitecode
      write(os, SeisFormat.s5.format(arr.getSiteCode()));

      //Distance from event to seismograph degree
      GeoPosition ePos = arr.getLocation().getPosition();  
      // The distance from the event position to the seismograph position is computed in km and
      // then expressed in degrees.
      double distDegrees = GeoPosition.kmToDegrees(ePos.getDistance(arr.getSeismograph().getPosition()));
      write(os, SeisFormat.f72.form(distDegrees));

      //Azimuth
      if (!arr.getPhaseName().equals("MAX"))
        write(os, SeisFormat.f61.form(Math.toDegrees(arr.getAzimuth())) + " ");

      //Phase name
      if (arr.getPhaseName().equals("MAX"))
          write(os, "                   ");
      else //phase && time
      {
          write(os, SeisFormat.s9.format(arr.getPhaseName()));
          write(os, arr.getTime().getTimeText(":", true, 1));
      }
      
      //Time use flag
      if(arr.isActive())
        write(os, "                                   T__        ");
      else
        write(os, "                                   ___        ");
      
      //the rest of arrival fields before Amplitude
      write(os, "              ");

      //first motion
      char ch = arr.getFirstMotion();
      // The first motion maps '-' to 'd' and '+' to 'c'; any other character becomes '_'.
      switch(ch)
      {
          case '-': ch = 'd'; break;
          case '+': ch = 'c'; break;
          default: ch = '_'; break;
      }
      //onset
      char onset = arr.getOnset(); 
      if(onset == ' ')
          onset = '_';
      // A '+' motion with onset 'i' gives " ci", and a blank onset gives " c_".
      String motionOnset = " " + ch + onset;
      write(os, motionOnset);

      //Magnitude
      Magnitude m = arr.getLocation().getMagnitude(arr.getSiteCode(), "ML");
      if(m == null)
          m = arr.getLocation().getMagnitude(arr.getSiteCode(), "MD");
      if(m == null)
          write(os, "            ");
      else
          write(os, "   " + m.getType() + "   " + SeisFormat.f41.form(m.getValue()));

      //Arrival id
      writeLine(os, "        0");
  }//end of saveArrival()  

}
