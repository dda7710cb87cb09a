/*
 * Base for waveform readers and writers. A subclass parses a stream through the inherited read,
 * and getSiteDataSet() then returns the parsed SiteDataSet, after which readMetaFile may attach
 * station metadata found beside the source file. The File-based overloads record the file in fFile
 * before opening it, and both metadata lookup and findWaveFormat depend on that. findSiteDataSet
 * detects the format from the stream and keeps the last successful reader in a shared static.
 * Static helpers build output file names from a set's start time and site names, merge or load
 * sets from several files, and write through the subclass write(sds, OutputStream).
 */
package com.garderel.fileformat;

import com.garderel.fileformat.kelunjimeta.KelunjiMeta;
import com.garderel.fileformat.seed.MiniSeedZip;
import com.garderel.fileformat.stationxml.StationXml;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class WaveFormat extends FileFormat {
  /**
   * Filename style codes accepted by getFilename(sds, format); each value is the index of its
   * label in FILENAMEFORMATNAMES.
   */
  public static final int NOFILENAMEFORMAT = 0;
  public static final int SRCFILENAMEFORMAT = 1;
  public static final int GAFILENAMEFORMAT = 2;
  public static final int DEFAULTFILENAMEFORMAT = 3;
  public static final String[] FILENAMEFORMATNAMES = {"none", "src", "ga", "default"};

  /**
   * Per-format switch for metadata lookup, off unless a subclass enables it; IGNOREMETAFILES is a
   * process-wide override that disables lookup for every format.
   */
  protected boolean _doReadMetaFile = false;
  public static boolean IGNOREMETAFILES = false;

  @Override
  public boolean isWaveType() {
    return true;
  }



  abstract public SiteDataSet getSiteDataSet();

  public SiteDataSet getSiteDataSet(String filename) throws IOException {
    return getSiteDataSet(new File(filename));
  }

  /**
   * Stores f in fFile before reading so the later readMetaFile step knows where to look for
   * sidecar files; the stream overloads leave fFile as it was.
   */
  public SiteDataSet getSiteDataSet(File f) throws IOException {
    fFile = f;
    return getSiteDataSet(new FileInputStream(f));
  }

  private SiteDataSet getSiteDataSet(FileInputStream fis) throws IOException {
    InputStream is = getInputStream(fis);
    return getSiteDataSet(is);
  }

  /**
   * The stream is closed even when read throws. Metadata lookup runs only when parsing produced a
   * set, a source file is known and findMetaFiles is true.
   */
  public SiteDataSet getSiteDataSet(InputStream is, boolean findMetaFiles) throws IOException {
    try {
      read(is);
    } finally {
      is.close();
    }

    SiteDataSet sds = getSiteDataSet();
    if (sds != null && fFile != null && findMetaFiles) {
      readMetaFile(sds, fFile.getPath());
    }
    return sds;
  }

  public SiteDataSet getSiteDataSet(InputStream is) throws IOException {
    return getSiteDataSet(is, true);
  }

  /**
   * Sources are tried in a fixed order and only the first one found is used: path.xml as
   * StationXML, then path.ss or path.SS, and only if neither exists, a scan of the file's
   * directory for response files that name the first site.
   */
  public void readMetaFile(SiteDataSet sds, String path) throws IOException {
    if (sds != null && path != null && _doReadMetaFile && !IGNOREMETAFILES) {
      String xmlPath = path + ".xml";
      File xmlFile = new File(xmlPath);
      if (xmlFile.exists()) {
        StationXml xml = new StationXml(sds);
        xml.read(xmlFile);
      } else {
        String ssPath = path + ".ss";
        File ssFile = new File(ssPath);
        ssFile = ssFile.exists() ? ssFile : new File(path + ".SS");
        if (ssFile.exists()) {
          KelunjiMeta meta = new KelunjiMeta();
          meta.read(ssFile, sds);
        } else {
          File par = (new File(path)).getParentFile();
          if (par != null) {
            SiteData sd = (SiteData) sds.getFirstChild();
            if (sd != null) {
              String stn = sd.getName().trim();
              SeisCalendar waveStart = sd.getStartCalendar();

              File[] responseFiles = par.listFiles();
              if (responseFiles.length > 0) {
                ResponseFormat best = null;
                File bestFile = null;
                // Every readable candidate is read into sds while testing hasStation, and a
                // failing one is printed and skipped. The first match starts as best; while best
                // is after the wave start, any earlier file replaces it; once best is not after
                // the start, only files before the start and later than best replace it. Example,
                // wave at 10:00 with files at 12:00, 08:00, 09:00: best goes 12:00, then 08:00,
                // then 09:00.
                for (File respFile : responseFiles) {
                  String respName = respFile.getName();
                  if (ResponseFormat.hasResponseExtension(respName)) {
                    ResponseFormat rf = FileFormatDecider.getResponseFormat(respFile);
                    if (rf != null) {
                      try {
                        rf.read(respFile, sds);
                        if (rf.hasStation(stn)) {
                          if (best == null) {
                            best = rf;
                            bestFile = respFile;
                          } else if (best.getTime().after(waveStart)) { // get earliest one
                            if (rf.getTime().before(best.getTime())) {
                              best = rf;
                              bestFile = respFile;
                            }
                          } else if (rf.getTime().before(waveStart))  { // get latest one before waveStart
                            if (rf.getTime().after(best.getTime())) {
                              best = rf;
                              bestFile = respFile;
                            }
                          }
                        }
                      } catch (Exception e) {
                        System.out.println("Error in Response File [" + respName + "] = " + e.getMessage());
                        e.printStackTrace(System.out);
                      }
                    }
                  }

                }
                // The chosen file is read again after the scan so it is the last response applied
                // to sds.
                if (best != null) {
                  best.read(bestFile, sds);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Same condition that gates readMetaFile.
   */
  public boolean doReadStationMeta() {
    return _doReadMetaFile && !IGNOREMETAFILES;
  }


  /**
   * Reader used by the last successful findSiteDataSet call; it is cleared at the start of each
   * call, so a failed call leaves none.
   */
  private static WaveFormat _recentWaveFormat = null;

  public static SiteDataSet findSiteDataSet(String path) throws IOException, OutOfMemoryError {
    return findSiteDataSet(new File(path));
  }

  /**
   * An error opening the file is printed and yields null instead of throwing, and an unrecognised
   * format also yields null. Errors while parsing close the stream and propagate.
   */
  public static SiteDataSet findSiteDataSet(File f) throws IOException, OutOfMemoryError {
    SiteDataSet sds = null;
    _recentWaveFormat = null;
    if (f != null) {
      InputStream is = null;
      try {
        is = getInputStream(f);
      } catch (Throwable e) {
        System.err.println("Error getting Inputstream " + e);
        if (is != null) {
          is.close();
        }
        is = null;
      }

      if (is != null) {
        WaveFormat wf = FileFormatDecider.getWaveFormat(is);
        if (wf != null) {
          // Setting fFile lets metadata lookup and findWaveFormat refer to this file even though
          // parsing works on the stream.
          wf.fFile = f;
          try {
            sds = wf.getSiteDataSet(is);
          } catch (Throwable e) {
            is.close();
            throw e;
          }
          _recentWaveFormat = wf;
        }
        is.close();
      }
    }
    return sds;
  }

  /**
   * Returns the cached reader only for the very File object passed to the last findSiteDataSet,
   * compared by reference, so an equal but separate File gets null and clears the cache.
   */
  public static WaveFormat findWaveFormat(File f) {
    if (_recentWaveFormat != null && _recentWaveFormat.fFile != f) {
      _recentWaveFormat = null;
    }
    return _recentWaveFormat;
  }

  abstract public void write(SiteDataSet sds, OutputStream os) throws IOException ;

  /**
   * Try-with-resources closes the stream, including when the subclass write throws.
   */
  public void write(SiteDataSet sds, File f) throws IOException {
    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
      write(sds, bos);
      bos.flush();
      bos.close();
    }
  }

  public void write(SiteDataSet sds, String path) throws IOException {
    write(sds, new File(path));
  }

  /**
   * NOFILENAMEFORMAT and DEFAULTFILENAMEFORMAT both use the overridable getFilename(sds). An
   * unknown code returns the text below rather than throwing.
   */
  public String getFilename(SiteDataSet sds, int format) {
    switch (format) {
      case NOFILENAMEFORMAT:
      case DEFAULTFILENAMEFORMAT:
        return getFilename(sds);

      case SRCFILENAMEFORMAT:
        return getSRCFilename(sds);

      case GAFILENAMEFORMAT:
        return getGAFilename(sds);
    }
    return "Invalid filename format";
  }


  public String getFilename(SiteDataSet sds) {
    return getSRCFilename(sds);
  }

  /**
   * Uses the set's start time, and adds the first site's name after a space only when the set
   * holds exactly one site. Returns unknown when the set, its first site or the start time is
   * missing.
   */
  public static String getSRCFilename(SiteDataSet sds) {
    String name = "unknown";
    if (sds != null) {
      SiteData sd = (SiteData) sds.getFirstChild();
      if (sd != null) {
        SeisCalendar cal = sds.getStartCalendar();
        if (cal != null) {
          name = cal.getDateTimeText("-", true, 0);
          if (sds.getChildren().size() == 1) {
            name += " " + sd.getName();
          }
        }
      }
    }
    return name;
  }

  /**
   * Works from the first site's start and moves to the next minute when seconds exceed 50:
   * 10:14:55 is named from 10:15, while 10:14:50 stays at 10:14. The calendar is copied so the
   * site's own start time is not moved.
   */
  public static String getMinuteFilename(SiteDataSet sds) {
    String name = "unknown";
    if (sds != null) {
      SiteData sd = (SiteData) sds.getFirstChild();
      if (sd != null) {
        SeisCalendar sdCal = sd.getStartCalendar();
        if (sdCal != null) {
          SeisCalendar cal = new SeisCalendar(sdCal);
          if (cal.getSecond() > 50) {
            cal.addMinutes(1);
          }
          name = cal.getDateTimeText("-", false, 0);
          if (sds.getChildren().size() == 1) {
            name += " " + sd.getName();
          }
        }
      }
    }
    return name;
  }

  /**
   * Joins parts with underscores. One site adds its name, several sites add place when it is
   * given, and a set with no sites gets the time alone.
   */
  public static String getSRCFilenameWithPlace(SiteDataSet sds, String place) {
    String name = "unknown";
    if (sds != null) {
      SeisCalendar cal = sds.getStartCalendar();
      if (cal != null) {
        name = cal.getDateTimeText("-", true, 0);
        int numSites = sds.getChildren().size();

        if (numSites == 1) {
          SiteData sd = (SiteData) sds.getFirstChild();
          if (sd != null) {
            name += "_" + sd.getName();
          }
        }
        if (numSites > 1 && place != null) {
          name += "_" + place;
        }
      }
    }
    return name;
  }

  /**
   * Keeps everything from the first dot of oldName, so fred.dmx with a null set gives unknown.dmx
   * and a.tar.gz keeps .tar.gz. A name that starts with a dot or has none gets no extension.
   * oldName must not be null.
   */
  public static String getSRCFilename(SiteDataSet sds, String oldName) {
    String left = getSRCFilename(sds);
    int firstDot = oldName.indexOf(".");
    String right = "";
    if (firstDot > 0 && oldName.length() > firstDot) {
      right = oldName.substring(firstDot);
    }
    return left + right;
  }

  public static String getGAFilename(SiteDataSet sds) {
    String name = "unknown";
    if (sds != null) {
      SiteData sd = (SiteData) sds.getFirstChild();
      if (sd != null) {
        SeisCalendar cal = sd.getStartCalendar();
        if (cal != null) {
          // Example: site ABC starting on day 5 at 03:04:09 gives ABC, two digits from getDecade,
          // then 005_030409.
          name = String.format("%s%02d%03d_%02d%02d%02d", sd.getName(), cal.getDecade(), cal.getDayOfYear(), cal.getHour(),
                               cal.getMinute(),
                               cal.getSecond());
        }
      }
    }
    return name;
  }

  /**
   * Does nothing unless both files exist. The destination is deleted and rewritten as MiniSeedZip
   * whatever its original format. A destination that no reader recognises raises IOException
   * before anything is deleted.
   */
  public static void mergeFiles(File srcFile, File dstFile) throws IOException {
    if (srcFile != null && dstFile != null && srcFile.exists() && dstFile.exists()) {
      SiteDataSet srcSds = extractSiteDataSet(srcFile);
      SiteDataSet dstSds = extractSiteDataSet(dstFile);
      if (dstSds == null) {
        throw new IOException("Unrecognized wave format: " + dstFile.getPath());
      }
      dstSds.merge(srcSds);
      MiniSeedZip ms = new MiniSeedZip();
      dstFile.delete();
      ms.write(dstSds, dstFile);
    }
  }

  public static SiteDataSet extractSiteDataSet(File f) throws IOException {
    WaveFormat wf = FileFormatDecider.getWaveFormat(f);
    if (wf != null) {
      return wf.getSiteDataSet(f);
    }
    return null;
  }

  /**
   * Files that fail with IOException are skipped. The result takes the name of the first set
   * loaded and stays an empty set with an empty name when none load.
   */
  public static SiteDataSet extractSiteDataSet(ArrayList<File> files) {
    SiteDataSet sds = new SiteDataSet("");
    for (File f : files) {
      try {
        SiteDataSet s = WaveFormat.extractSiteDataSet(f);
        if (s != null) {
          if (sds.getName().equals("")) {
            sds.setName(s.getName());
          }
          sds.merge(s);
        }
      } catch (IOException e) {
        // unreadable files are skipped
      }
    }
    return sds;
  }


  /**
   * Prints the extension-keeping name for a null set, unknown.dmx.
   */
  public static void main(String[] args) {
    System.out.println(getSRCFilename(null, "fred.dmx"));
  }

  /**
   * Applies to sites whose status names a Gecko logger with empty firmware: each channel's current
   * flat gain is passed back through setFlatGain. The firmware is then set to < 2.8, so the site
   * no longer matches and a repeated call leaves it alone.
   */
  public static void fixGain(SiteDataSet sds) {
    SeisHash kids = sds.getChildren();
    if (kids != null) {
      Iterator it = kids.values().iterator();
      while (it.hasNext()) {
        SiteData sd = (SiteData) it.next();
        SiteStatus ss = sd.getSiteStatus();
        if (ss != null && ss.fDataLogger.equals("Gecko") && ss.fFirmware.equals("")) {
          SortedChannels channels = sd.getChannels();
          for (Channel chan : channels) {
            if (chan != null && chan.fCountConverter != null) {
              float gain = chan.fCountConverter.getFlatGain();
              chan.fCountConverter.setFlatGain(gain);
            }
          }
          ss.fFirmware = "< 2.8";
        }
      }
    }
  }
}
