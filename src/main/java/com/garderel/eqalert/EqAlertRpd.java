/*
 * Handles each file from the inherited receive-process-delete loop. process() loads it as a site
 * data set, adds response information and removes spikes, then runs an AlertSite for every
 * recipient group stored for that site. delete() archives the file before the base class deletes
 * it, filing it under the start time that process() recorded. Site, unit, test and priority rows
 * are read from the database once per site code and kept in static maps, which receiveAll() clears
 * whenever the properties file has changed.
 */
package com.garderel.eqalert;

import com.garderel.archive.OutputPath;
import com.garderel.database.SeisDB;
import com.garderel.database.eqalert.AlertSiteDB;
import com.garderel.database.eqalert.AlertTestDB;
import com.garderel.database.eqalert.AlertUnitsDB;
import com.garderel.database.eqalert.PrioritiesDB;
import com.garderel.database.eqalert.SitePOJO;
import com.garderel.database.eqalert.TestPOJO;
import com.garderel.database.eqalert.UnitsPOJO;
import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.WaveFormat;
import com.garderel.props.EqAlertProps;
import com.garderel.responsedb.Response;
import com.garderel.util.BadFormatException;
import com.garderel.util.FileUtil;
import com.garderel.util.LogFile;
import com.garderel.util.ReceiveProcessDelete;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches for new data files (in the "In" directory), 
 * loads data, runs tests, sends
 * an email message to any interested parties, and deletes the file.
 */
    class EqAlertRpd extends ReceiveProcessDelete {
        private SeisDB fDb;
        private EqAlertProps fProps;
        /**
         * Reset at the top of process and left null when the file cannot be loaded, so archive
         * then files it under the current time.
         */
        private SeisCalendar fCurrentFileStart = null;
        private String fCurrentFileGoodName = null;
        /**
         * Caches keyed by site code; static, so every instance shares them until clearCache
         * replaces them.
         */
        private static HashMap<String, ArrayList<SitePOJO>> sitesMap = 
                new HashMap<>();
        private static HashMap<String, ArrayList<UnitsPOJO>> unitsMap = 
                new HashMap<>();
        private static HashMap<String, ArrayList<TestPOJO>> testsMap = 
                new HashMap<>();
        private static HashMap<String, HashMap<Integer, HashMap<Integer,String>>> 
                prioritiesMap = new HashMap<>();
        public EqAlertRpd(EqAlertProps props) {
            super();
            this.fProps = props;
            fWatchers = fProps.getInDirProps().makeFolderWatchers(this);
        }
        
        @Override
        public void process(File f, int numFiles) {
          fCurrentFileStart = null;
          System.out.println(f.getName() + " " + f.length() + "bytes   Waiting=" + 
               numFiles);
          SiteDataSet sds;
          try {
            sds = WaveFormat.findSiteDataSet(f);
            // Files with fewer than 500 samples are dropped like unreadable ones: process returns
            // and no test runs.
            if ((sds != null) &&      // Must have at least 500 samples.
              (sds.getNumSamples() < 500)) {
              sds = null;
            }
          } catch (IOException ex) {
              Logger.getLogger(EqAlertRpd.class.getName()).log(Level.SEVERE, 
                    null, ex);
            return;
          }      
          if (sds == null) {
            return;
          }
          Response.addResponseInfo(sds, fProps.getResponsePath(), 
                  null, true,
                  null);
          // Recorded before any database work so archive can file this input by its data start
          // time even if a later step returns early.
          fCurrentFileStart = sds.getStartCalendar();
          // The first child's name is the site code that keys every cache and query below.
          String siteCode = sds.getFirstChild().getName();
          sds.removeSpikes(4);
          ArrayList<SitePOJO> sites = sitesMap.get(siteCode);
          ArrayList<UnitsPOJO> units = unitsMap.get(siteCode);
          ArrayList<TestPOJO> testsPOJO = testsMap.get(siteCode);
          HashMap<Integer, HashMap<Integer, String>> priorities = 
                  prioritiesMap.get(siteCode);
          // A miss in any one cache reloads all four for this site.
          if (sites == null || units == null || testsPOJO == null || 
                  priorities == null) {
            Connection conn = connectDB();
            if (conn == null) {
                System.out.println("Error unable to connect to DB");
                return;
            }
            try {
                sites = AlertSiteDB.getSites(siteCode, conn); 
                sitesMap.put(siteCode, sites);
                units = AlertUnitsDB.getWaveUnitsForSite(siteCode, conn);
                unitsMap.put(siteCode, units); 
                testsPOJO = AlertTestDB.getTestsForSite(siteCode, conn);  
                testsMap.put(siteCode, testsPOJO);
                priorities = PrioritiesDB.getPriorities(siteCode, conn);    
                prioritiesMap.put(siteCode, priorities);  
                // The database is disconnected after each load, and connectDB connects again on
                // the next miss.
                fDb.disconnect();
            } catch (SQLException ex) {
                fDb.disconnect();
                Logger.getLogger(EqAlertRpd.class.getName()).log(Level.SEVERE, 
                      "Unable to process " + f.getName(), ex);
            }      
          }
          
          // New AlertTest objects for each file, so no met state carries over from an earlier
          // file; every AlertSite below shares this list and re-runs it against its own waves
          // before reading results.
          ArrayList<AlertTest> tests = makeTests(testsPOJO);
          if (sites == null) {
              System.out.println("Error getting alert details from DB for " + 
                      siteCode);
              return;
          }
          SiteData sd = (SiteData) sds.getFirstChild();
          for (SitePOJO s : sites) {
              // Each recipient group uses its own priority texts when the site has them, otherwise
              // the defaults.
              HashMap<Integer, String> p = PrioritiesDB.getDefaultPriorities();
              if (priorities != null && priorities.get(s.getEmailsId()) != null) {
                p = priorities.get(s.getEmailsId());
              }
              AlertSite site = new AlertSite(siteCode, s.getEmails(), 
                  s.getEmailsId(),
                  units, tests, p, sd, fProps);
              // Passing the loaded data set puts every child in the attachment, not only the
              // first.
              site.setSds(sds);
              site.run();
          }
          
        }        

    @Override
    public void delete(File f) {
        if (fCurrentFileGoodName != null) {
            boolean isGz = f.getName().endsWith(".gz");   
            if (isGz) {
                fCurrentFileGoodName = fCurrentFileGoodName + ".gz";
            }
            File newName = new File(f.getPath(), fCurrentFileGoodName);
            f.renameTo(newName);
        }
        archive(f);    // Archive file before it gets deleted.
        super.delete(f);
    }    
      
    @Override
    public int receiveAll() throws Exception {
        int n = super.receiveAll();
                                        // After all files have been
                                        // processed, reload the props and
                                        // clear the cache if they changed.
        if ((fProps != null) && (fProps.isModified())) {
          // Reloaded props reach connectDB on the next cache miss, which clearCache forces for
          // every site.
          updateProps();
          clearCache();
        }
        return n;
      }      

    /**
     * Given an inputStream try to read it in as wave data.
     * @param is
     * @return The SiteDataSet for the stream or null.
     */
    private SiteDataSet getSiteDataSet(InputStream is) {
      // Returns null when the detected format is not a wave format, is badly formatted, or fails
      // to read; only I/O errors are logged.
      WaveFormat wf;
      try {
        FileFormat ff = FileFormatDecider.getFormat(is);
        if (!(ff instanceof WaveFormat)) {
          return null;
        }
        wf = (WaveFormat) ff;
        wf.read(is);     // Read in the data
      } catch (BadFormatException bfe) {
        return null;
      } catch (IOException ex) {
          Logger.getLogger(EqAlertRpd.class.getName()).log(Level.SEVERE, null, 
                ex);
        return null;
      }
      SiteDataSet sds = wf.getSiteDataSet();   // Get the data from the file
      return sds;
    }
      
      /**
       * Copy file to the correct output location.
       * @param f
       */
      private void archive(File f) {
          String filename = f.getName();
          // Only files larger than 1024 bytes, or ending in .soh or .txt, are copied; any other
          // file is deleted without a copy.
          if (f.length() > 1024 || filename.endsWith(".soh") || filename.endsWith(".txt")) {
            OutputPath op = new OutputPath(fProps.getOutDir());
            op.setSitename(null);
            if (fCurrentFileStart == null) {
              fCurrentFileStart = new SeisCalendar();
            }
            String outPath;
            if (fCurrentFileGoodName == null) {
              // The destination folder comes from the data start time, and the file keeps its own
              // name.
              outPath = op.makePathWithDateTriggers(fCurrentFileStart) + 
                      File.separatorChar + f.getName();
            } else {
              outPath = op.makePathWithDateTriggers(fCurrentFileStart) +
                      File.separatorChar + fCurrentFileGoodName;
            }
            
            try {
              FileUtil.copyFile(f.getPath(), outPath, null);
            } catch  (IOException ioe) {
              // A failed copy is only logged, and delete still goes on to remove the file.
              LogFile.add("Could not write trigger to " + outPath + 
                      " because " + ioe.toString());
            }
          }
      }
    
    private Connection connectDB() {
        // One SeisDB is kept, and later calls copy in the current props so a reloaded
        // configuration applies.
        if (fDb == null) {
            fDb = new SeisDB(fProps.getDbDriver(), fProps.getDbUrl(), 
                    fProps.getDbUser(), fProps.getDbPassword());
        } else {
            fDb.setDriver(fProps.getDbDriver()); 
            fDb.setUrl(fProps.getDbUrl());
            fDb.setUser(fProps.getDbUser());
            fDb.setPassword(fProps.getDbPassword());
        }  
        try {
            fDb.connect();  

        } catch (SQLException e) {
            // A failed connect is only printed, and process checks the returned connection for
            // null.
            System.out.println("Failed to connect to database:" + 
                    e.getMessage());
        }
        return fDb.getConnection();   
    }
    
    private ArrayList<AlertTest> makeTests(ArrayList<TestPOJO> testsPOJO) {
        ArrayList<AlertTest> tests = new ArrayList<>();
        // A null list from the cache or database gives no tests, so no alert can trigger.
        if (testsPOJO == null) {
            return tests;
        }
        for (TestPOJO t : testsPOJO) {
            AlertTest test = new AlertTest(t);
            tests.add(test);
        } 
        return tests;
    }
    
    private void updateProps() {
        try {
          fProps.load();
          // Waits one second after reloading; a load or interrupt failure is only logged.
          Thread.sleep(1000);
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(EqAlertRpd.class.getName()).log(Level.SEVERE, 
                    null, ex);
        }
    }
    
    private void clearCache() {
        // New maps force the next process call for any site back to the database.
        sitesMap = new HashMap<>();
        testsMap = new HashMap<>();
        prioritiesMap = new HashMap<>();
        unitsMap = new HashMap<>();
    }
}
