package com.garderel.archive;

import com.garderel.fileformat.WaveFormat;
import com.garderel.util.FileUtil;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.File;
import java.io.IOException;

/**
 Represents the location of an archive for an event
 directory. These paths are built from a template string.
 The template has translation long fields. These allow
 any of the data's attributes such a site serial number
 or time parts to be inserted within the string.<br><br>
 The character(s) followed by a % are replaced with the values described.<br><br>
 <pre>
          <b>%Y</b>  year
	      <b>%M</b>  month 01 - 12
          <b>%D</b>  day of month: 01 - 31
          <b>%d</b>  day of year
          <b>%H</b>  hour 00 - 23
	      <b>%m</b>  minute 00 - 59
          <b>%s</b>  second 00 -59
          <b>%u</b>  microsecond of second 000000 - 999999
          <b>%N</b>  network
          <b>%S</b>  name of site
          <b>%I</b>  serial number of site
 </pre>
 You can also use the home directory of the user<br>
  <pre>
 		  <b>%U</b>
  </pre>
 Example: %U/archive/%N/%Y/%d/seis/%u.msd
 */
public class ArchivePath {
	
	/**
	 * Read once when the class loads.
	 */
	static final String HOME = System.getProperty("user.home");
	
	/**
	 Returns the path based on the template, time and site attributes.
	 @param template The template containing time fields like %Y.
	 @param cal The time to apply to the path.
	 @param network The network to apply to the path.
	 @param name The site name to apply to the path.
	 @param serialNo The site serial number to apply to the path.
	 @return The calculated path (filename)
	 */
	public static String get(String template, SeisCalendar cal, String network, String name, String serialNo) {
	
		String s = template.replace("%Y", String.format("%04d", cal.getYear()));
     	s = s.replace("%M", String.format("%02d", cal.getMonth()));
    	s = s.replace("%D", String.format("%02d", cal.getDay()));
    	// The day of year is padded only to two digits: 5 becomes "05" and 123 stays "123".
    	s = s.replace("%d", String.format("%02d", cal.getDayOfYear()));
    	s = s.replace("%H", String.format("%02d", cal.getHour()));
    	s = s.replace("%m", String.format("%02d", cal.getMinute()));
    	s = s.replace("%s", String.format("%02d", cal.getSecond()));
    	// A value of 5000 microseconds becomes "005000".
    	s = s.replace("%u", String.format("%06d", cal.getMicrosecOfSecond()));
		s = s.replace("%N", network);
		s = s.replace("%S", name);
		s = s.replace("%I", serialNo);
		s = s.replace("%U", HOME);
		return s;		
	}
	
	/**
	 Opens the file name and extracts the SiteDataSet information. It then calculates
	 a path from the template within the data.
	 @param template the filename parts that contain specials like %Y
	 @param inFile the data file
	 @return calculated path (filename)
	 */

	public static String get(String template, File inFile) {
		// Null when the data has no sites, on an IOException or when reading runs out of memory.
		// Only the first site supplies the network, name and serial number.
		String path = null; 
		try {
			SiteDataSet sds = WaveFormat.findSiteDataSet(inFile);
			if (sds == null || sds.getSites().isEmpty()){
				path = null;
				System.out.println("Empty SiteDataSet");
			}  else {
				SiteData sd = (SiteData) sds.getFirstChild();
				path = ArchivePath.get(template, sds.getStartCalendar(), sd.getMiniSeedNetwork(), sd.getName(), sd.getSerialNo());
			}
		} catch (IOException ex) {
			path = null;	
		} catch (OutOfMemoryError ex){
			System.out.println("File too large: " + inFile.getPath() + "  size=" + inFile.length());
		}
		return path;
	}
	
	/**
	 Copies the file to an archive using a template to generate the archive
	 name path.
	 @param template the filename parts that contain specials like %Y
	 @param inFile the data file to write
	 */
	public static void write(String template, File inFile) throws IOException {
		String path = get(template, inFile);
		// A null path copies nothing and raises no exception.
		if (path != null) {
			File outFile = new File(path);
			FileUtil.copyFile(inFile, outFile);
		}
	}
	
	/**
	 Copies the file to an archive using a template to generate the archive
	 name path.
	 @param template the filename parts that contain specials like %Y
	 @param inFile the data file to write
	 @see FileUtil#mergeFile
	 */
	public static void merge(String template, File inFile) throws IOException {
		String outPath = get(template, inFile);
		// A null path merges nothing and raises no exception.
		if (outPath != null) {
			File outFile = new File(outPath);
			FileUtil.mergeFile(inFile, outFile);
		}
	}

}
