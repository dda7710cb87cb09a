/*
 * Holds hub settings from kelunjihub.props in the settings folder, mostly as 1/0 flags and
 * integers with defaults. Archive locations are path templates with % wildcards: getPath expands
 * %U to the user's home, fillWildcards fills time, station, network and Gecko id fields, and
 * getPathBase and getPathTail split a template at the last separator before its first wildcard.
 * The STALTA constants are bit masks.
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;

/**
 * <p>Title: HubProps</p>
 * <p>
 * <p>Description: properties specific to eqhub.</p>
 *
 */

public class HubProps extends PropertyFile {
   /**
    * Bit values: E is 1, N is 2, Z is 4, and the 3D mask combines them as 7, while the 1D mask is
    * the next bit, 8, outside the 3D set.
    */
   public static final int STALTA_E_MASK = 0x01;
   public static final int STALTA_N_MASK = 0x02;
   public static final int STALTA_Z_MASK = (STALTA_N_MASK << 1);
   public static final int STALTA_3D_MASK = (STALTA_Z_MASK | STALTA_N_MASK | STALTA_E_MASK);
   public static final int STALTA_1D_MASK = (STALTA_Z_MASK << 1);


   /**
    * The settings folder is STREAMS_DIR followed by settings and a separator, and the default
    * constructor reads kelunjihub.props inside it.
    */
   public static final String SETTINGS_DIR = STREAMS_DIR + "settings" + SEP;
   public static final String KH_PROPS_PATH = SETTINGS_DIR + "kelunjihub.props";

   /**
    * %U in these defaults is replaced with the user's home directory by getPath and by
    * fillWildcards.
    */
   public static final String DEFAULT_ARCHIVE = "%U/eqsuitefiles/DataArchive/";
   public static final String DEFAULT_TRIG_ARCHIVE = "%U/eqsuitefiles/triggers/DataArchive/";

   public HubProps() {
      this(KH_PROPS_PATH);
   }

   public HubProps(String path) {
      super(path);
   }

   public boolean getRecordHistogramFile() {
      // Flags are stored as 1 or 0, and only an exact 1 counts as true.
      return getInt("recordhistogramfile", 0) == 1;
   }

   public void setRecordHistogramFile(boolean recordhistogramfile) {
      put("recordhistogramfile", recordhistogramfile?"1":"0");
   }

   public String getArchivePath(int index, SeisCalendar cal, String station, String network, String geckoId) {
      // Reads the archive key for this index through the superclass getPath, not this class's
      // override, and leaves %U to fillWildcards along with the other fields; index 1 reads
      // archive1.
      String s = super.getPath("archive" + index, DEFAULT_ARCHIVE);
      s = fillWildcards(s, cal, station, network,  geckoId);
      return s;
   }

   public String getArchive1() {
      // Also goes through the superclass getPath, so this class's %U expansion is not applied
      // here.
      return super.getPath("archive1", DEFAULT_ARCHIVE);
   }

   public void setArchive1(String s) {
      this.put("archive1", s);
   }

   public void setZipArchive(boolean zip) {
      put("ziparchive", zip?"1":"0");
   }

   public boolean getZipArchive() {
      int z = getInt("ziparchive", 1);
      return z==1;
   }


   public String getTrigArchive() {
      return super.getPath("trigwavearchive", DEFAULT_TRIG_ARCHIVE);
   }

   public void setTrigArchive(String s) {
      this.put("trigwavearchive", s);
   }

   @Override
   public String getPath(String key, String defaultStr) {
      // Adds %U expansion on top of the superclass lookup, so callers of getPath such as
      // getBasePathFolder get the home directory filled in.
      String val = super.getPath(key, defaultStr);
      val = val.replace("%U", System.getProperty("user.home"));
      return val;
   }

   public String getBaseArchiveFolder() {
      return getBasePathFolder("archive1");
   }

   public String getBaseTriggerFolder() {
      return getBasePathFolder("trigwavearchive");
   }



   public int getArchive1Days() {
      return getInt("archive1days", 0);
   }

   public void setArchive1Days(int days) {
      this.put("archive1days", ""+days);
   }

   public String getBaseHistogramFolder() {
      return getBasePathFolder("histogramarchive");
   }

   public String getBasePathFolder(String key) {
      // When the key has no value, the default %U expands to the home directory and contains no
      // other wildcard, so the whole home path is returned.
      String path = getPath(key, "%U");
      path = getPathBase(path);
      return path;
   }

   public String getPathBase(String originalPath) {
      String path = originalPath.replace("%U", System.getProperty("user.home"));
      int x = getPathBaseEnd(path);
      return path.substring(0, x);
   }

   // index of the last path separator before the first wildcard, or the path length
   public int getPathBaseEnd(String path) {
      // Example: for /home/u/DataArchive/%Y/%M the first % is at 20 and the backward scan finds
      // the slash at 19, so the base is /home/u/DataArchive and the tail is /%Y/%M. With no %, a %
      // at index 0, or no separator before it, the full length is returned, so the base is the
      // whole path and the tail is empty.
      int n = path.indexOf('%');
      int x = path.length();
      if (n > 0) {
         for (int i = n; i >= 0; i--) {
            char c = path.charAt(i);
            if ((c == '/') || (c == '\\')) {
               x = i;
               break;
            }
         }
      }
      return x;
   }

   public static String fillWildcards(String template, SeisCalendar cal, String station, String network, String geckoId) {
      String filled = template;
      if (cal != null) {
         // Each calendar field is zero-padded, the year to four digits and the rest to at least
         // two, so month 3 becomes 03. Replacement is case-sensitive, so %M month and %m minute,
         // and %s second and %S station, do not collide.
         filled = filled.replace("%Y", String.format("%04d", cal.getYear()));
         filled = filled.replace("%M", String.format("%02d", cal.getMonth()));
         filled = filled.replace("%D", String.format("%02d", cal.getDay()));
         filled = filled.replace("%H", String.format("%02d", cal.getHour()));
         filled = filled.replace("%m", String.format("%02d", cal.getMinute()));
         filled = filled.replace("%s", String.format("%02d", cal.getSecond()));
         filled = filled.replace("%u", String.format("%02d", cal.getMicrosecOfSecond()));
      }
      // A null station or network is written as the placeholder STATIONS or NETWORKS.
      if (station == null) {
         filled = filled.replace("%S", "STATIONS");
      } else {
         filled = filled.replace("%S", station);
      }
      if (network == null) {
         filled = filled.replace("%N", "NETWORKS");
      } else {
         filled = filled.replace("%N", network);
      }
      // geckoId must not be null, because String.replace throws NullPointerException on a null
      // replacement.
      filled = filled.replace("%I", geckoId);

      filled = filled.replace("%U", System.getProperty("user.home"));

      // The result goes through fixPathSeparators after every wildcard, %U included, has been
      // filled.
      filled = fixPathSeparators(filled);

      return filled;
   }

   public int getPreTrigSecs() {
      return getInt("trigwavepresecs", 15);
   }

   public int getPostTrigSecs() {
      return getInt("trigwavepostsecs", 30);
   }

   public void setPreTrigSecs(int secs) {
      this.put("trigwavepresecs", ""+secs);
   }

   public void setPostTrigSecs(int secs) {
      this.put("trigwavepostsecs", ""+secs);
   }

   public boolean isRingEnabled() {
      return (getInt("ringenabled", 0) == 1);
   }

   public void setRingEnabled(boolean enable) {
      put("ringenabled", (enable ? "1" : "0"));
   }

   public int getVerbose() {
      return getInt("verbose", 0);
   }

   public void setVerbose(int verboseness) {
      this.put("verbose", ""+verboseness);
   }

   public boolean getSerialEnabled() {
      // Serial input and broadcast default to enabled, while ring, verbose and histogram recording
      // default to off.
      return (getInt("serialenabled", 1) == 1);
   }

   public void setSerialEnabled(boolean enabled) {
      put("serialenabled", (enabled ? "1" : "0"));
   }

   public int getPortLow() {
      return getInt("portlow", 58772);
   }

   public void setPortLow(int port) {
      put("portlow", ""+port);
   }

   public int getPortHigh() {
      return getInt("porthigh", 58773);
   }

   public void setPortHigh(int port) {
      put("porthigh", ""+port);
   }

   public void setTrimTrigFile(boolean trimFile) {
      this.put("trimtrigfile", (trimFile?"1":"0"));
   }

   public boolean getTrimTrigFile() {
      return getInt("trimtrigfile", 1)==1;
   }

   public void setSOHWaitMinutes(int minutes) {
      put("sohwaitminutes", ""+minutes);
   }
   public int getSOHWaitMinutes() {
      return getInt("sohwaitminutes", 0);
   }

   public String getPathTail(String originalPath) {
      // Counterpart to getPathBase: it returns the part from the split separator onward, so base
      // plus tail gives back the %U-expanded path.
      String path = originalPath.replace("%U", System.getProperty("user.home"));
      int x = getPathBaseEnd(path);
      return path.substring(x);
   }

   public void setBroadcast(boolean broadcast) {
      put("broadcast", broadcast?"1":"0");
   }

   public boolean getBroadcast() {
      return getInt("broadcast", 1)==1;
   }

}
