/*
 * Holds the eqWatch settings in one property file, with typed getters and setters that map to
 * fixed keys and fall back to built-in defaults when a key is absent. Database settings go through
 * a DBProps sub-object, while alarm, URL user and input-directory settings are exposed as
 * sub-objects created on this instance. The no-argument constructor first folds any older
 * eqAlarm.props and eqWatch.props files into eqwatch.props and then loads it, and a merge or load
 * failure only sets fNoFileExists. The magnitude formula strings are read once and then cached.
 */
package com.garderel.props;

import com.garderel.util.FileMerger;
import com.garderel.util.PropertyFile;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class EqWatchProps extends PropertyFile {
   final static public String fPrefFilename = "eqwatch.props";

   final static public String fVersion = "3.3.7";
   /**
    * Set true by the no-argument constructor when merging or loading throws IOException; the path
    * constructor leaves it false even when its file is missing.
    */
   public boolean fNoFileExists = false;

   final static public String APPLICATION_NAME = "eqWatch";

   /**
    * Field initializers run after the superclass constructor returns and before the constructor
    * body, so each sub-object is built from this instance before mergeAlarmProps and load run.
    */
   protected DBProps fDBProps = new DBProps(this);
   protected AlarmProps fAlarmProps = new AlarmProps(this);

   protected UrlUserProps _urlUserProps = new UrlUserProps(this);
   public InDirProps _inDirProps = new InDirProps(this);




   /**************************************************************************************
    *
    * Constructor for loading default file
    */
   public EqWatchProps() {
      super(fPrefFilename);
      try {
         // Merging has to come before load so that settings pulled in from eqAlarm.props and the
         // old eqWatch.props are part of what load reads; an IOException from either step skips
         // the rest and marks the file as missing.
         mergeAlarmProps();
         load();
      } catch (IOException ioe) {
         fNoFileExists = true;
      }
   }
   /**************************************************************************************
    *
    * Constructor for loading the given file
    */
   public EqWatchProps(String filepath) {
      super(filepath);
      // Unlike the no-argument constructor, this one never merges older files and never sets
      // fNoFileExists.
      try {
         load();
      } catch (IOException ioe) {
// if the file isn't there, create an empty one
         try {
            File f = new File(filepath);
            f.createNewFile();
         } catch (IOException ioe2) {
            System.out.println("Can't create pref file:"+filepath);
         }
      }
   }

   /**************************************************************************************
   *
   * Database props
   */
   public DBProps getDBProps() { return fDBProps; }


   public void setInputDir(String inDir) {
      // Writes the same indir key that InDirProps.getInDir(0) reads, since index 0 uses the bare
      // key.
      this.put("indir", inDir);
   }
   public void setOutputDir(String outDir) {
      this.put("outdir", outDir);
   }
   public void setEventWindow(int secs) {
      this.put("eventwindow", ""+secs);
   }
   public void setNumArrivals(int num) {
      this.put("numarrivals", ""+num);
   }
   public void setWeight(String s) {
      this.put("siteweight", s);
   }
   public void set1stTrySecs(int secs) {
      this.put("1sttrysecs", ""+secs);
   }
   public void setDBDriver(String s) {
      fDBProps.setDriver(s);
   }
   public void setDBURL(String s) {
      fDBProps.setUrl(s);
   }
   public void setDBUser(String s) {
      fDBProps.setUser(s);
   }
   public void setDBPassword(String s) {
      fDBProps.setPassword(s);
   }
   public void setEarthModelPath(String s) {
      this.put("earthmodelpath", s);
   }
   public void setConstrainDepth(int num) {
      this.put("locationdepth", ""+num);
   }
public void setConstrainArrivals(int num) {
   this.put("depthminarrivals", ""+num);
}
   public void setConstrainDist(int i) {
      this.put("constraindist", ""+i);
   }
   public void setAlwaysConstrain(boolean b) {
      this.put("alwaysconstrain", "" + b);
   }

   public void setMLFormula(String s) { this.put("mlformula", s); }
   public void setMDFormula(String s) { this.put("mdformula", s); }
   public void setSitename(String s) { this.put("sitename", s); }

   public InDirProps getInDirProps() {
      return _inDirProps;
   }
   /**
    * The archive directory is the outdir key, and is null when that key is unset.
    */
   public String getArchiveDir() {
      return getStr("outdir", null);
   }
   public int getEventWindow() {
      return getInt("eventwindow", 90);
   }
   /**
    * Reads the numarrivals key written by setNumArrivals, defaulting to 4.
    */
   public int getArrivalTriggerWeight() {
      return getInt("numarrivals", 4);
   }
   public String getWeight() {
      return getStr("siteweight", "");
   }
   /**
    * Splits siteweight on spaces, commas, ampersands and slashes of either direction into
    * alternating site and weight tokens; for example "ABC 2.0, DEF 0.5" gives [ABC, 2.0, DEF,
    * 0.5], and an empty setting gives an empty array.
    */
   public String[] getWeightArray() {
      String full = this.getWeight();
      StringTokenizer toker = new StringTokenizer(full, " ,&\\//");
      int num = toker.countTokens();
      String[] sites = new String[num];
      for (int i=0; i<num; i++) {
         sites[i] = toker.nextToken();
      }
      return sites;
   }
   /**
    * Scans every token except the last, so index i+1 always exists, and takes the token after a
    * case-insensitive match as the weight. With [ABC, 2.0, DEF, 0.5], site def gives 0.5 and XYZ
    * gives the default 1. A later match overrides an earlier one, and an unparseable weight is
    * printed while the previous value is kept.
    */
   public static float getWeightOf(String site, String[] weightArray) {
      float weight = 1f;
      int n = weightArray.length;
      for (int i=0; i<n-1; i++) {
         if (weightArray[i].equalsIgnoreCase(site)) {
            try {
               weight = Float.parseFloat(weightArray[i+1]);
            } catch (NumberFormatException nfe) {
               System.out.println("Cant parse weight:"+weightArray[i+1]);
            }
         }
      }
      return weight;
   }
   public int get1stTrySecs() {
      return getInt("1sttrysecs", 0);
   }
   public String getDBDriver() {
      return fDBProps.getDriver();
   }
   public String getDBURL() {
      return fDBProps.getUrl();
   }
   public String getDBUser() {
      return fDBProps.getUser();
   }
   public String getDBPassword() {
      return fDBProps.getPassword();
   }


   public int getArchiveDays() {
      return getInt("archivedays", 730);
   }
   public String getEarthModelPath() {
      return getStr("earthmodelpath", "/eqsuite/eqsuitefiles/models/VIC5A");
   }
   public int getConstrainDepth() {
      return getInt("locationdepth", 20);
   }

   public String getExternalLatestWavePath() {
      return getStr("waveImagePath", null);
   }
   public int getConstrainArrivals() {
      return getInt("depthminarrivals", 4);
   }
   public int getConstrainDist() {
      return getInt("constraindist", 100);
   }
   public boolean getAlwaysConstrain() {
      return getBoolean("alwaysconstrain", false);
   }
   public String getVersion() {
      return fVersion;
   }

   /**
    * Cache for getMLFormula: once filled it is returned as is, so a later setMLFormula changes the
    * stored key but not what this getter returns on the same instance.
    */
   private String _mlFormula = null;
   public String getMLFormula() {
      if (_mlFormula==null) {
         _mlFormula = getStr("mlformula", getDefaultMLFormula());
      }
      return _mlFormula;
   }
   public String getDefaultMLFormula() {
      return "log (At/R) + logA0";
   }
   /**
    * The same read-once caching applies to the MD formula.
    */
   private String _mdFormula = null;
   public String getMDFormula() {
      if (_mdFormula==null) { _mdFormula = getStr("mdformula", getDefaultMDFormula()); }
      return _mdFormula;
   }
   public String getDefaultMDFormula() {
      return "p1+0.45*power((log(D)),2.4)+0.0045*Rf*power(e,(-0.002 * Rf))";
   }

   public boolean getAllowGenericMags() {
      return getBoolean("allowgenericmags", true);
   }
   public void setAllowGenericMags(boolean allow) {
      this.put("allowgenericmags", "" + allow);
   }



   public String getSitename() {
      return getStr("sitename", "");
   }

   public UrlUserProps getUrlUserProps() {
      return _urlUserProps;
   }
   /**
    * Both getter and setter use the key with the .0 suffix, so they stay paired.
    */
   public int getLonerKm() {
      return getInt("lonerkm.0", 500);
   }
   public void setLonerKm(int km) {
      put("lonerkm.0", ""+km);
   }
   public AlarmProps getAlarmProps() {
      return fAlarmProps;
   }

   public String getLoggerPropsPath() {
      return getStr("loggerpropspath", "../eqlogger/eqlogger.props");
   }
   public boolean getDoLocation() {
      return getBoolean("dolocation", true);
   }
   public void setDoLocation(boolean doLocation) {
      put("dolocation", ""+doLocation);
   }
   public boolean deleteOldFiles() {
      return getBoolean("deleteold", false);
   }
   /**
    * Does nothing unless eqAlarm.props exists as a regular file, and renames that file to
    * eqAlarm.props.old, so the merge is attempted only while eqAlarm.props is present.
    */
   private void mergeAlarmProps() throws IOException {
      File alarmProps = new File("eqAlarm.props");
      if (alarmProps.exists()) {
         if (alarmProps.isFile()) { // merge old eqAlarm.props and eqWatch.props into eqwatch.props
            // Unless merged below, first (eqwatch.props is eqWatch.props where case is ignored).
            if (alarmProps.renameTo(new File("eqAlarm.props.old"))
                  && (new File("eqWatch.props.old").exists() || !new File("eqWatch.props").isFile())) {
               // Taken when eqWatch.props has already been moved aside or is not a file, so only
               // the alarm settings need to go into eqwatch.props.
               FileMerger.Concatenate("eqwatch.props", "eqAlarm.props.old");
            }
            File eqWatchPropsOld = new File("eqWatch.props.old"); // for first time
            if (!eqWatchPropsOld.exists()) {
               File eqWatchProps = new File("eqWatch.props");
               if (eqWatchProps.exists()) {
                  if (eqWatchProps.isFile()) {
                     // Moving eqWatch.props aside before concatenating keeps it from being both
                     // source and target where case is ignored; alarm settings are merged first,
                     // then the old watch settings.
                     eqWatchProps.renameTo(new File("eqWatch.props.old"));
                     eqWatchPropsOld = new File("eqWatch.props.old");
                     File eqAlarmPropsOld = new File("eqAlarm.props.old");
                     if ((eqWatchPropsOld.exists()) && (eqAlarmPropsOld.exists())) {
                        if ((eqWatchPropsOld.isFile()) && (eqAlarmPropsOld.isFile())) {
                           try {
                              FileMerger.Concatenate("eqwatch.props", "eqAlarm.props.old");
                              FileMerger.Concatenate("eqwatch.props", "eqWatch.props.old");
                           } catch (IOException ioe) {
                              // Rethrown unchanged, so a failed concatenation reaches the
                              // constructor, which then skips load and sets fNoFileExists.
                              throw ioe;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
