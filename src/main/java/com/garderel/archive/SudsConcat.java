package com.garderel.archive;

import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.util.SeisCalendar;
import com.garderel.util.TextDisplayer;
import com.garderel.wave.SiteDataSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

public class SudsConcat {    


  SudsConcat() {
  }

  /**
   * Checks every minute of the half hour containing hour's minute, under both the .dmx and the .gz
   * name. The capacity of 12 covers six 5-minute slots in two forms. makePath creates the dated
   * directory if it is missing.
   */
  public ArrayList<File> getFileList(OutputPath op, SeisCalendar hour, String arName) {
    // get a list of the 5min files for the last 30 minutes 
    ArrayList<File> fileList = new ArrayList<File>(12);         
    String filePath = op.makePath(hour, arName); 
    SeisCalendar aTime = new SeisCalendar(hour); 
    int startMin = 0; 
    int stopMin  = 30;  
    if (hour.getMinute() >= 30) {
      startMin = 30; 
      stopMin  = 60; 
    }
    // add the plain and gzipped files found for each minute of this half hour
    for (int minuteCounter = startMin; minuteCounter < stopMin; minuteCounter++) {
      aTime.setMinute(minuteCounter); 
      String filename = op.filename(aTime); 
      File f = new File(filePath, filename); 
      if (f.exists()) fileList.add(f);
      filename = op.gzipFilename(aTime); 
      f = new File(filePath, filename); 
      if (f.exists()) fileList.add(f); 
    }
    return fileList; 
  }

  public void concatenate(OutputPath op, SeisCalendar now, TextDisplayer td, String sitename) {
    // we must only do this every half hour
    int minute = now.getMinute(); 
    if (minute != 0 && minute != 30) return; 
    td.displayText("Making 30 minute files for " + sitename);
    concatenate(op, now, td, sitename, OutputPath.CONTINUOUS);  
    td.displayText("Done making 30 minute files for " + sitename);
  }

  public void concatenate(OutputPath op, SeisCalendar now, TextDisplayer td, String sitename, String arName) {
    // we must only do this every half hour
    int minute = now.getMinute(); 
    if (minute != 0 && minute != 30) return;
    SeisCalendar hour = new SeisCalendar(now.getMillisec()); 
    // Steps back to the half hour just finished. A call at 10:30 collects 10:00–10:29, and one at
    // 11:00 collects 10:30–10:59.
    hour.addMinutes(-30); 
    // get a list of the 5min files for the lastTime half hour
    ArrayList<File> fileList = getFileList(op, hour, arName); 
    if (fileList.isEmpty()) return;         // return if nothing to concat
    SUDS suds = new SUDS(); 
    SiteDataSet set = null;
    SiteDataSet bigSet = null;
    // The output is the .dmx name plus ".gz". This differs from gzipFilename's ".gz" name, so
    // later scans do not take it as input.
    String bigFilename = op.filename(hour) + ".gz";
    File outFile = new File(op.path(hour, arName), bigFilename); 
    GZIPOutputStream gzos; 
    BufferedOutputStream bos;
    try {
      bos = new BufferedOutputStream(
                                 new FileOutputStream(outFile) , 1024);   
      gzos = new GZIPOutputStream(bos); 
    } catch (IOException ioe) {
      // When the output cannot be opened, the 5-minute files are left in place.
      return;
    }
    // loop through half hour files and merge data if neccessary
    bigSet = new SiteDataSet("KelunjiLogger"); 
    for (int i = 0; i < fileList.size(); i++) {
      File aFile = fileList.get(i); 
      try {
        InputStream is = FileFormat.getInputStream(aFile); 
        suds.read(is);                   // read a 5minute file
        set = suds.getSiteDataSet();
        bigSet.merge(set);
        set = null;
      } catch (IOException ioe) {
        fileList.set(i, null);           // keep a file that could not be read
      }
    }
    System.gc();                  // cleanup our memory bloat  
    try {         
      suds.write(bigSet, gzos);   // write out the half hour data compressed
      gzos.close();               // close compressed file 
    } catch (IOException ioe) {
      try { gzos.close(); } catch (IOException e) {}
      try { bos.close(); } catch (IOException e) {}   // gzos leaves it open when its finish fails
      outFile.delete();
      return;
    }
    gzos = null; 
    // Deletion runs only after the write succeeded, and skips files that could not be read.
    for (int i = 0; i < fileList.size(); i++) { 
      File aFile = fileList.get(i);           // delete all the 5min files
      if (aFile != null && !aFile.delete()) { 
        System.out.println("WARNING! cant delete " + aFile);
      }
    } 
  }

  void displayMem() {
    Runtime r = Runtime.getRuntime();
    long free = r.freeMemory(); 
    long total = r.totalMemory(); 
    System.out.println("**Total Mem:" + total + "   Free Mem:" + free);
  }
}
