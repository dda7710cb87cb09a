/*
 * Adapts AlertSite for monitors: run() only evaluates the tests, with no attachment file or
 * e-mail, and the caller then builds text with createMessage and hands it to the AlertListener
 * through sendToListener. Both read alertTime, which doTests sets, so run() has to come first. The
 * message holds the site code, the alert time when fine time is asked for, and each met test's
 * wave description and extra message. The recipients' emails id is fixed at 1, so only unit rows
 * with emails id 1 become waves.
 */
package com.garderel.eqalert;

import com.garderel.database.eqalert.UnitsPOJO;
import com.garderel.props.EqAlertProps;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.SiteData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * AlertSite used by Monitors.  
 * The constructor takes an AlertListener. The AlertListener is notified
 * when an alert occurs.   
 */
public class AlertSiteMonitor extends AlertSite {
    private AlertListener listener;
    /**
     * Display text from getPGx of the last met test's wave, updated by createMessage(boolean);
     * empty until then.
     */
    public String pgx = "";
    public boolean showLocalTime = false;
    
    public AlertSiteMonitor(String code, String emailRecipients, 
            ArrayList<UnitsPOJO> units, ArrayList<AlertTest> tests, 
            HashMap<Integer, String> priorities, SiteData sd, 
            EqAlertProps props, AlertListener listener) {
        
        super(code, emailRecipients, 1, units, tests, priorities, sd, props);
        this.listener = listener; 
    }
    
    @Override
    public void run() {
        doTests();
    }
    
    public void setShowLocalTime(boolean local) {
        showLocalTime = local;
    }
    
    @Override
    public String createMessage() {
        return createMessage(false);
    }
    
    /**
     * alertTime is the peak time of the last met test found by doTests, so this text is meaningful
     * only after run() has met a test.
     */
    public String createMessage(boolean fineTime) {
        StringBuilder msg = new StringBuilder();
        msg.append(code);
        msg.append(" ");
        SeisCalendar time = new SeisCalendar(alertTime);
        String tzTxt;
        if (showLocalTime) {
            // For local time the zone offset is added to the instant itself while the formatter
            // below stays on UTC, so the shifted instant prints as local wall-clock time.
            int tzMillisecs = time.getZoneMillisecs();
            time.addMilliseconds(tzMillisecs);
            tzTxt = time.getTimeZoneOffsetStr();
        } else {
            tzTxt = "UTC";
        }
        if (fineTime) {
            SimpleDateFormat formatter = 
                new SimpleDateFormat("hh:mm:ss:SSS aa");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeStr = formatter.format(time.getTimeInMillis());
            msg.append(timeStr);
        }
        msg.append(SeisFormat.fn);

        for (AlertTest test: tests) {
            if (test.isTrue()) {
                VectorSumWave w = test.getWave();
                // getWave has already set this test's min and max levels on the wave; display
                // units follow this site's g setting.
                w.setDisplayInG(_displayInG);
                pgx = w.getPGx();
                msg.append(w.toString(fineTime, showLocalTime));
                // Extra text follows a blank line, and every met test's block ends with a blank
                // line.
                if (test.getExtraMessage() != null) {
                    msg.append(SeisFormat.fn);
                    msg.append(SeisFormat.fn);
                    msg.append(test.getExtraMessage());
                }
                msg.append(SeisFormat.fn);
                msg.append(SeisFormat.fn);
            }
        }
        return msg.toString();
        }

    
    /**
     * Does nothing without a listener; alertTime must already be set by run().
     */
    void sendToListener(String msg)  {
        if (listener != null) {
            Alert alert = new Alert();
            alert.message = msg;
            alert.time = alertTime.toString();
            listener.displayAlert(alert);
        }        
    }
    
    String getEmailRecipients() {
        return emails;
    }
}
