package com.garderel.eqalert;

import com.garderel.database.eqalert.UnitsPOJO;
import com.garderel.net.EmailClient;
import com.garderel.props.EqAlertProps;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that runs the tests for a single site and sends email alerts if 
 * conditions are met.
 */
public class AlertSite {
    protected String code;
    protected String emails;
    protected int emailsId;
    protected HashMap<Integer, VectorSumWave> waves;
    protected ArrayList<AlertTest> tests;
    protected HashMap<Integer, String> priorities;
    protected EqAlertProps props;
    protected SiteData sd;         
    protected SiteDataSet sds; 
    /**
     * Only doTests sets this, and only to true, so once an alert triggers it stays true for this
     * instance. EqAlertRpd builds a new AlertSite for every file and recipient group.
     */
    protected boolean sendAlert = false;
    /**
     * Peak time of the last met test in list order; null until a test is met.
     */
    protected SeisCalendar alertTime = null;
    protected boolean _displayInG = false;
    /**
     * Set up an AlertSite, which will determine if an alert should be sent, and
     * send the alert.
     * @param siteCode the site name
     * @param emailRecipients e-mail addresses of people who wish to be notified.
     * @param emailsId id of the recipients, used to select the wave units
     * @param units from alert_wave_units database
     * @param alertTests from alert_tests database
     * @param priorities from priorities database
     * @param sd the data for the site
     * @param props the program properties
     */
    public AlertSite(String siteCode, String emailRecipients, int emailsId, 
            ArrayList<UnitsPOJO> units, ArrayList<AlertTest> alertTests,
            HashMap<Integer, String> priorities, SiteData sd, 
            EqAlertProps props) {
        code = siteCode;
        this.emails = emailRecipients;
        this.emailsId = emailsId;
        this.tests = alertTests;
        this.priorities = priorities;
        this.props = props;
        this.sd = sd; 
        makeVectorSumWaves(units, sd);
    }

    public void setSds(SiteDataSet sds) {
        this.sds = sds;
    }
    
    /**
     * Runs all tests for the site and, if any test is met, writes an 
     * attachment file and sends an e-mail alert when e-mail is enabled.  
     * Decides which priority of test was met and uses priority 
     * message in alert.
     */
    public void run()  {
        doTests();
        if (sendAlert) {            
            String msg = createMessage();           
            System.out.println("Creating alert: " + msg);         
            File[] attachment;
            TimeZone timezone = TimeZone.getTimeZone(props.getLocalTimezone());

            // The 24-hour "yyyy-MM-dd HHmm" stamp comes before the site code, so names for one
            // site sort by start time, for example "<date> 1432 <code>.dmx".
            String filename = 
                    getLocalStartTimeAndDate(timezone) + " " +  code + ".dmx";
            File outPath = new File(props.getOutDir() + "/attachments/");
            // When setSds was not called, the single SiteData is wrapped in a new set so the
            // attachment still holds this site's data.
            if (sds == null) {
                sds = new SiteDataSet(code);
                sds.addChild(sd);
            }
            // createAttachmentFile returns null when the file cannot be created or written, and
            // that null is what gets passed on to the email.
            attachment = EqAlert.createAttachmentFile(filename, outPath, sds);
            if (props.getEmailEnabled()) {
                sendAlertAndAttachmentFile(msg, attachment);
            }
        }
    } 

    protected void sendAlertAndAttachmentFile(String msg, File[] attachments) {
        sendAlertAndAttachmentFile(msg, attachments, emails);
    }
    
    /**
     * Send failures are logged and not rethrown, so the caller goes on to the next recipient
     * group.
     */
    protected void sendAlertAndAttachmentFile(String msg, File[] attachments, 
            String emails) {
        try {
            String server = props.getEmailServer();
            String port = props.getEmailPort();
            String sender = props.getEmailSender();
            String pwd = props.getEmailSenderPassword();
            EmailClient.send("Alert", msg, server, port, sender, pwd, emails, 
                    "", attachments, null);
            System.out.println("Sending alert to: " + emails);
        } catch (Exception ex) {
            Logger.getLogger(AlertSite.class.getName()).log(Level.SEVERE, null, 
                    ex);
            System.out.println("Error sending alert");
        }        
    }
    
    /**
     * Every test is run, even after one is met, so that each keeps its own isTrue for
     * createMessage. alertTime ends up as the peak time of the last met test.
     */
    protected void doTests() {
        for (AlertTest test : tests) {
            test.test(waves);
            if (test.isTrue()) {
                sendAlert = true;
                alertTime = test.getPeakTime();
            }            
        }
        if (sendAlert) {            
            SeisCalendar now = new SeisCalendar();
            System.out.println(now.getUtcTime() + " Site " + 
                    code + " alert triggered");
        }
    }
    
    /**
     * Creates the alert message.
     * @return the message text
     */
    public String createMessage() {
        // compareTo puts met tests with non-negative priority first, in ascending priority, so the
        // first met test after sorting has the lowest priority number.
        Collections.sort(tests);
        // Fallback when no test is met. Collections.min throws NoSuchElementException on an empty
        // test list.
        String priority = priorities.get(Collections.min(tests).getPriority());
        for (AlertTest test : tests) {
            if (test.isTrue()) {
                priority = priorities.get(test.getPriority());
                break;
            }            
        }

        String time = getLocalStartTime();
        StringBuilder msg = new StringBuilder("Seismic Alert.");
        msg.append(SeisFormat.fn);
        msg.append(code); msg.append(" "); msg.append(time);
        // priority is null when the priorities map has no entry for that number; the suffix is
        // then left out.
        if (priority != null) {
            msg.append(" - "); msg.append(priority); 
        }
        msg.append(SeisFormat.fn);
        for (AlertTest test : tests) {
            if (test.isTrue()) {
                msg.append(test.getWave().toString());
                msg.append(SeisFormat.fn);
            }
        }
        return msg.toString();
    }
    
    public String getLocalStartTime() {
        // 12-hour clock with AM/PM for people reading the message. The filename stamp uses 24-hour
        // HHmm instead.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
        TimeZone timezone = TimeZone.getTimeZone(props.getLocalTimezone());
        formatter.setTimeZone(timezone);
        return formatter.format(sd.getStartCalendar().getTimeInMillis()); 
    }
 
    /**
     * Only rows whose emailsId matches this recipient group become waves. They are keyed by the
     * row id, which AlertTest looks up as its waveNum. When units is null, waves stays null and
     * every test reports false.
     */
    private void makeVectorSumWaves(ArrayList<UnitsPOJO> units, SiteData sd) {
        if (units != null) {
            waves = new HashMap<>();
            for (UnitsPOJO u : units) {
                if (u != null && u.getEmailsId() == emailsId) {
                    VectorSumWave wave = new VectorSumWave(
                            u.getUnits(), u.getMinHz(), u.getMaxHz(), 
                            u.getId(), // Used as the wavetype in test
                            sd);
                    waves.put(wave.getId(), wave); 
                }
            }
        }
      
    }
    
    public String getLocalStartTimeAndDate(TimeZone timezone) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HHmm");
        formatter.setTimeZone(timezone);
        return formatter.format(sd.getStartCalendar().getTimeInMillis());
    }
    
    public boolean isSendAlert() {
        return sendAlert;
    }
    
    public SeisCalendar getAlertTime() {
        return alertTime;
    }
    
     /**
     * Set to true to display acceleration in g instead of cm/s/s.  Default is 
     * false.
     * @param set true to display in g
     */
    public void setDisplayInG(boolean set)  {
        // Only AlertSiteMonitor.createMessage passes this to the wave; the base createMessage
        // ignores it.
        _displayInG = set;
    }
}
