package com.garderel.eqalert;

import com.garderel.database.SeisDB;
import com.garderel.database.eqalert.AlertTestDB;
import com.garderel.database.eqalert.AlertUnitsDB;
import com.garderel.database.eqalert.TestPOJO;
import com.garderel.database.eqalert.UnitsPOJO;
import com.garderel.fileformat.seed.MiniSeedZip;
import com.garderel.net.EmailClient;
import com.garderel.props.EqAlertProps;
import com.garderel.util.FileUtil;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Monitor a data source and alert if a pgx threshold is exceeded<p>
 *
 * Examines all the channels in a SiteDataSet for threshold exceedances
 * using info about alert levels retrieved from the database. If alerts
 * are to be sent, e-mails the levels and metadata along with the
 * waveforms in an attachment.
 */
public class EqAlertSds {

  private SeisDB fDb;

  protected EqAlertProps fProps;
  protected AlertListener listener;

  protected boolean _displayInG = false;
  /** Use local time or not. */
  protected boolean _showLocalTime = false;

  /** Time in seconds to sleep before reporting same alert. */
  protected long _sleep = 30L; // time in seconds to sleep before reporting same alert
  /**
   * Map of siteIds that exceeded threshold and when they exceeded.
   * Used to prevent duplicates.
   */
  protected HashMap<String, SeisCalendar> _triggers = new HashMap<>();

  /**
   * Cache of list of units (as UnitPOJO objects) for each site. 
   * Kept in a map so that DB does not have to be polled each time. 
   * Key is site name, value is list.
   */
  protected static HashMap<String, ArrayList<UnitsPOJO>> unitsMap = new HashMap<>();
  /**
   * Cache of tests (as TestPOJO objects) for each site. Kept in a map so
   * that DB does not have to be polled each time. Key is site name, value is list.
   */
  protected static HashMap<String, ArrayList<TestPOJO>> testsMap = new HashMap<>();

  /** Meaning of priority levels. */
  protected final static HashMap<Integer, String> priorities = new HashMap<>(1);


  /**
   * The priorities map is static, so every construction writes the same level-1 entry into the one
   * map shared by all instances.
   */
  public EqAlertSds(SeisDB db, PropertyFile props, AlertListener listener) {
    fDb = db;
    priorities.put(1, ""); // level -> priority
    fProps = new EqAlertProps(props);
    this.listener = listener;
  }


  public void setDisplayInG(boolean g) {
    _displayInG = g;
  }

  public void setShowLocalTime(boolean local) {
    _showLocalTime = local;
  }

  /**
   * If the SiteDataSet is not empty look for PGA, PGV, etc. threshold exceedances
   * and if neccessary send alerts and attach a file with waveforms and text
   * describing the threshold exceedance.
   *
   * @param sites The list of site data to be checked for threshold exceedances. Presumably
   *              the recently recorded data.
   */
  public void processAll(SiteDataSet sites) {
    try {
      ArrayList<AlertSiteMonitor> alertSites = new ArrayList<>();
      // Every site is run first, so all monitors hold their results before any alert is sent.
      // Sites with too little data add null entries, which the loop below skips.
      Iterator i = sites.getChildren().values().iterator();
      while (i.hasNext()) {
        SiteData sd = (SiteData)i.next();
        alertSites.add(process(sd));
      }
      // Arrivals are cleared after all sites have run, so the set carries only the arrivals added
      // below in this call.
      sites.removeArrivals();
      for (AlertSiteMonitor alertSite : alertSites) {
        if (alertSite != null && alertSite.sendAlert) {
          // Prevent duplicates
          SeisCalendar lastAlert = _triggers.get(alertSite.code);
          // An alert for the same site code within _sleep seconds of its last recorded alert is a
          // duplicate. The abs() makes an earlier alertTime count too. With _sleep 30, an alert 10
          // s after the last one is dropped.
          if (lastAlert != null && Math.abs(alertSite.alertTime.deltaSeconds(lastAlert)) < _sleep) {
            System.err.println("Duplicate - No need to send alert");
            continue;
          } else {
            alertSite.setDisplayInG(_displayInG);
            alertSite.setShowLocalTime(_showLocalTime);
            // Memory grows without end, so cull
            if (_triggers.size() > 100) {
              _triggers.clear();
            }
            // From here lastAlert is the new alert time, which is used as the arrival time below.
            lastAlert = alertSite.alertTime;
            _triggers.put(alertSite.code, lastAlert);
          }
          StringBuilder message =
              new StringBuilder("Peak Ground Motion Alert:");
          message.append(SeisFormat.fn);
          message.append(alertSite.createMessage());
          message.append(SeisFormat.fn);
          WaveArrival arr = new WaveArrival();
          arr.setTime(lastAlert);
          arr.setPhase(alertSite.pgx);
          arr.setSiteCode(alertSite.code);
          // The arrival is added to the same set that the attachment is written from.
          sites.addArrival(arr, alertSite.code);
          // The listener gets the message before the extra property text is appended. The text
          // file and the e-mail get it with that text.
          alertSite.sendToListener(message.toString());
          message.append(getExtraMessage());
          MiniSeedZip msz = new MiniSeedZip();
          String path = getAttachmentPath(sites);
          File attachFile = new File(path);
          // The text and waveform files share one base name: "abc" gives "abc.txt" and "abc." plus
          // the MiniSeedZip extension.
          String baseFilename = attachFile.getName() + ".";
          String attachFilename = baseFilename + msz.getExtension();
          String txtFilename = baseFilename + "txt";
          File outPath = attachFile.getParentFile();
          outPath.mkdirs();
          String txtPath =
              outPath.getPath() + File.separator + txtFilename;
          File[] attachment = EqAlert.createAttachmentFile(attachFilename, outPath, sites, msz);
          FileUtil.writeFile(message.toString(), txtPath, true);
          if (fProps.getEmailEnabled()) {
            sendAlertAndAttachmentFile(message.toString(), attachment, alertSite.getEmailRecipients());
          }
          // Remove old attachment files
          FileUtil.deleteFilesOlderThanNHours(1, fProps.getAttachmentsDirectory());
        }
      }
    } catch (Throwable t) {
      System.out.println(t.getMessage());
      t.printStackTrace(System.err);
    }
  }  


  /**
   * Get the attachment path to be sent for all the sites in the the SiteDataSet
   * @param sds the SiteDataSet whose seismograms are to be included in the attachment
   * @return the file path to an attachment that contains seismograms of the sites in the SiteDataSet
   */
  public String getAttachmentPath(SiteDataSet sds) {
     MiniSeedZip msz = new MiniSeedZip();
     String filename = msz.getFilename(sds);
     return fProps.getAttachmentsDirectory() + File.separator + filename;
  }


  /**
   * Get extra message text from property file
   * @return extra message text to be included in e-mail
   */
  public String getExtraMessage() {
     return fProps.getMessage();
  }




  /**
   * For an individual waveform determine if any test thresholds are  have been
   * exceeded and constuct the test results string to be used in an email
   *
   * @param sd the SiteData object to be examined
   * @return the site monitor holding the test results, or null if there is too little data
   */
  public AlertSiteMonitor process(SiteData sd) {
    // Fewer than 500 samples returns null, which processAll skips.
    if (sd == null || sd.getNumSamples() < 500) {
      return null;
    }
    String siteCode = sd.getName();
    // Remove noise spikes so the peaks are reliable
    sd.removeSpikes(3);
    ArrayList<UnitsPOJO> units = unitsMap.get(siteCode);
    ArrayList<TestPOJO> testsPOJO = testsMap.get(siteCode);
    // The DB is re-read when either cache is missing or the site has no tests. A site with no
    // configured tests therefore queries the DB on every call.
    if (units == null || testsPOJO == null || testsPOJO.isEmpty()) {
      testsPOJO = makeTests(siteCode);
      // The DB read stores units in unitsMap, so they are taken from there rather than returned.
      units = unitsMap.get(siteCode);
    }
    // Recipients come from the properties alone and are the same for every site.
    String emailRecipients = getEmailRecipients(siteCode);
    ArrayList<AlertTest> tests = makeTests(testsPOJO);

    AlertSiteMonitor site = new AlertSiteMonitor(siteCode, emailRecipients, units,
        tests, priorities, sd, fProps, listener);
    site.run(); // Do this immediately since SiteData may change
    return site;
  }


   /**
   * Get the email recipient list as specified in the property file
   * @param siteCode the code of the site
   * @return a comma separated list of recipients.
   */
  protected String getEmailRecipients(String siteCode) {
     return fProps.getEmailRecipients();
  }

  /**
   * Get all the site metadata and tests for this site
   * @param siteCode the name of the site.
   * @return a list of TestPOJO objects, one for each configured test.
   */
  protected ArrayList<TestPOJO> makeTests(String siteCode) {
    // Stays null if the connection or a query fails.
    ArrayList<TestPOJO> testsPOJO = null;
    try {
      Connection conn = fDb.connect();
      if (conn == null) {
        System.out.println("Error unable to connect to DB");
        return null;
      }
      // Get unit conversions
      ArrayList<UnitsPOJO> units = AlertUnitsDB.getWaveUnitsForSite(siteCode, conn);
      // Units are cached before tests are read. If the tests query throws, the units stay cached
      // while testsMap is left as it was.
      unitsMap.put(siteCode, units);
      // Get any test listed
      testsPOJO = AlertTestDB.getTestsForSite(siteCode, conn);
      testsMap.put(siteCode, testsPOJO);
    } catch (SQLException ex) {
      System.out.println("Error getting alert details from DB");
      System.out.println(ex.getMessage());
      System.out.println(Arrays.toString(ex.getStackTrace()));
    }
    // Reached on success and after an SQLException, but not after the early null-connection
    // return.
    fDb.disconnect();
    return testsPOJO;
  }



  /**
   * Get an AlertTest object for each TestPOJO
   * @param testsPOJO the TestPOJO objects
   * @return a list of AlertTest objects, one for each TestPOJO
   */
  protected ArrayList<AlertTest> makeTests(ArrayList<TestPOJO> testsPOJO) {
    ArrayList<AlertTest> tests = new ArrayList<>();
    if (testsPOJO == null) {
      return tests;
    }
    for (TestPOJO t : testsPOJO) {
      AlertTest test = new AlertTest(t);
      tests.add(test);
    }
    return tests;
  }
  


 
  /** Allow metadata to be re-read from database. */
  public static void clearCache() {
    // The maps are static, so this affects all instances. Each site reloads from the DB on its
    // next process() call.
    testsMap = new HashMap<>();
    unitsMap = new HashMap<>();
  }
 

   /**
   * Send the alert email with its attachments.
   * @param msg the message body text
   * @param attachments a file array with the attachments
   * @param recipients the recipients for the email
   */
  protected void sendAlertAndAttachmentFile(String msg, File[] attachments, String recipients) {

    try {
      String server = fProps.getEmailServer();
      String port = fProps.getEmailPort();
      String sender = fProps.getEmailSender();
      String pwd = fProps.getEmailSenderPassword();
      String title = "Peak Ground Motion Alert";
      EmailClient.send(title, msg, server, port, sender, pwd, recipients, "", attachments, null);
    } catch (Exception ex) {
      System.out.println("Error sending alert");
      System.out.println(ex.getMessage());
      System.out.println(Arrays.toString(ex.getStackTrace()));
    }

  }


}
