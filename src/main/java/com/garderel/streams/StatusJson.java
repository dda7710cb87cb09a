/*
 * Builds a JSON text describing each location cluster and the latest state of its sites, keeps it
 * in a field, and can write it to status.json in the web directory. updateJson rebuilds the text
 * from scratch by string concatenation. It writes a header with the date, the amber and red
 * thresholds, the station-code display mode and the monitor minutes, then a "locations" array
 * whose entries each hold a "sites" array. For each site it picks the channel with the largest
 * displayed wave peak, using the channel panels of the live window, and reports that peak, an
 * intensity, health readings, data age and a colour level. writeJson calls updateJson before
 * writing, and getJson returns whatever the last update built.
 */
package com.garderel.streams;

import com.garderel.sitestatus.SiteStatus;
import com.garderel.streams.wave.LSSiteDataSet;
import com.garderel.util.LogFile;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wavegui.ChannelPanel;
import com.garderel.wavegui.SiteDataSetPanel;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * Writes status.json file for web pages
 *
 *
 */
public class StatusJson {

    /**
     * Holds the last document built; it starts empty, so getJson returns "" until updateJson has
     * run.
     */
    private String _json = "";

    public String getJson() {
        return _json;
    }

    //===========================================================================
    private static final String[] BLANKSTR = {"","",""};
    /**
     * Replaces _json completely on every call. Sites for which no peak channel is found are left
     * out of the output.
     */
    public void updateJson(StreamsLogic logic) {

        // One clock reading serves both the displayed date and each site's data age, so the two
        // always agree.
        SeisCalendar nowCal = new SeisCalendar();
        String timeText = nowCal.get12HourText();

        StreamsProps props = StreamsLogic.LIVEPROPS;
        LSSiteDataSet sds = logic.data();
        boolean hasVel = sds.hasChannels(2);    // velocity
        boolean hasAcc = sds.hasChannels(3);    // acceleration

        // need the wave data which is kept in the channel panels; fairly complex process
        SiteDataSetPanel wavePanel = null;
        SiteDataSet sites;
        // With no frame, sites come from the logic data and wavePanel stays null. No site then
        // finds a peak channel, so every "sites" array comes out empty.
        if (logic._frame == null)
            sites = logic.data();
        else {
            wavePanel = logic._frame.getWavePanel();
            sites = wavePanel.getSiteDataSet();
        }
        // the sites are clustered by location near each other
        ArrayList<ArrayList<SiteData>> clusters = sites.clusterbyLocation();

        // When a motion type is absent, the three-element blank array supplies empty strings. Only
        // indices 1 and 2 (amber and red) are read, because the props getters leave index 0 null.
        String[] velLev = (hasVel)? props.getVelocityLevelStrs() : BLANKSTR;
        String[] accLev = (hasAcc)? props.getAccelLevelStrs() : BLANKSTR;

        // The boolean setting is turned into the literal text "inline" or "none" for the page.
        String showStnCode = props.getShowStationCode()? "inline" : "none";

        // Header values are inserted without escaping. The header ends by opening the locations
        // array.
        _json = "{\n" +
            "\"date\":\"" + timeText + "\",\n" +
            "\"level1v\":\"" + velLev[1] + "\",\n" +
            "\"level2v\":\"" + velLev[2] + "\",\n" +
            "\"level1a\":\"" + accLev[1] + "\",\n" +
            "\"level2a\":\"" + accLev[2] + "\",\n" +
            "\"showstncode\":\"" + showStnCode + "\",\n" +
            "\"minutes\":\"" + StreamsLogic.LIVEPROPS.getMonitorMinutes() + "\",\n" +
            "\"locations\":[";

        // clusters are groups of sites grouped by location
        for (ArrayList<SiteData> cluster : clusters) {
            _json += "{\n";
            // The first site of the cluster names the location, so the cluster must be non-empty
            // or get(0) throws. A blank name becomes "unnamed".
            String locname = cluster.get(0).getLocationIdOrName(20).trim();
            if (locname.length() == 0)
                locname = "unnamed";

            addJson("loc", locname, true);
            addJson("loccode", cluster.get(0).getMiniSeedLocation(), true);
            _json += "\"sites\":\n[\n";


            for (SiteData site : cluster) {
                // search the site's channels for the one with the wave peak and use
                // that channel's panel for scaling
                Channel peakChan = null;
                float peak = 0;
                LSChannelPanel peakChanPan = null;

                if (wavePanel != null) {

                    // The first channel that qualifies is taken even at zero counts (peakChan ==
                    // null); after that, a channel replaces it only if its peak is strictly
                    // larger. Channels whose site code has one character or fewer are never
                    // chosen. Example: peaks of 120, 340 and 340 select the second channel.
                    for (Channel chan : site.getChannelsNoSort()) {

                        ChannelPanel chanPan = wavePanel.getChannelPanel(chan);
                        float counts = chanPan.getWavePeakCounts();
                        if (((counts > peak) || peakChan == null) && chan.getSiteCode().length() > 1) {
                            peakChan = chan;
                            peak = counts;
                            peakChanPan = (LSChannelPanel)chanPan;
                        }
                    }
                }
                // Only a site that has a chosen channel and panel produces a JSON object.
                if (peakChan != null && peakChanPan != null) {
                    SiteStatus ss = site.getSiteStatus();
                    _json += "{\n";
                    addJson("code", site.getName(), true);
                    addJson("id", site.getSerialNo(), true);
                    String descr = (props.getShowStationCode())?
                            site.getDescription() :
                            site.getStationOrDescription(20);
                    addJson("desc", descr, true);

                    // The peak counts are converted to a physical value through the channel. For
                    // acceleration channels that value is divided by the gravity constant to get
                    // g, which selects a PEIS label. Other channels get an empty intensity.
                    float peakAmp = peakChan.getTrueValueM(peak);
                    if (peakChan.isAcceleration()) {
                        float peakG = peakAmp / CountConverter.GRAVITY;
                        String peis = "PEIS " +
                            LSChanInfoPanel.getPEIS(peakG);
                        addJson("intensity", peis, true);
                    }
                    else {
                        addJson("intensity", "", true);
                    }

                    // The micro sign becomes the HTML entity so the page can render it.
                    String peakStr = peakChanPan.getPeakString(false);
                    peakStr = peakStr.replace("µ","&micro;");
                    addJson("peak", peakStr, true);


                    // A temperature of -900 or below means no reading and shows as "-". For
                    // example, 23.46 is shown as "23.5&deg;C".
                    if (ss.fTemperature > -900)
                        addJson("temp", String.format("%.1f&deg;C", ss.fTemperature), true);
                    else
                        addJson("temp", "-", true);

                    // A negative voltage means unknown and shows as "-". For example, 12.34 is
                    // shown as "12.3V".
                    if (ss.fBatteryVoltage >= 0)
                        addJson("volt", String.format("%.1fV", ss.fBatteryVoltage), true);
                    else
                        addJson("volt", "-", true);

                    // fTimeOK is reported as a satellite count, with negative values clamped to 0.
                    int nsats = ss.fTimeOK;
                    if (nsats < 0)
                        nsats = 0;
                    addJson("sats", String.format("%d sats", nsats), true);

                    if (ss.fTotalBytes > 0) {
                        // Rounds up to whole multiples of 1,000,000. For example, 1 gives 1,
                        // 1000000 gives 1, and 1000001 gives 2.
                        int gb = (ss.fTotalBytes + 999999) / 1000000;
                        addJson("size", String.format("%dGB", gb), true);
                    }
                    else
                        addJson("size", "-", true);

                    // A negative value means unknown. For example, 42.46 is shown as "42.5%".
                    if (ss.fPercentFree >= 0) {
                        float pc = (float)ss.fPercentFree;
                        addJson("free", String.format("%.1f%%", pc), true);
                    }
                    else
                        addJson("free", "-", true);

                    String age;
                    long secs, fin;
                    // Age is the current time minus the site's stop time in whole seconds, clamped
                    // to 0 if the stop time is in the future. For example, 150 s gives "2 mins"
                    // and 7300 s gives "2 hours".
                    long now = nowCal.getUtcTime().getMillisec() / 1000;
                    SeisCalendar finCal = site.getStopCalendar();
                    if (finCal != null) {
                        fin = site.getStopCalendar().getMillisec() / 1000;
                        secs = now - fin;
                        if (secs < 0)
                            secs = 0;

                        if (secs < 120)                      // show as secs
                            age = secs + " secs";
                        else if (secs < (2 * 3600))          // show as mins
                            age = (secs / 60) + " mins";
                        else if (secs < (2 * 86400))         // show as hours
                            age = (secs / 3600) + " hours";
                        else                                // show as days
                            age = (secs / 86400) + " days";
                    }
                    else {
                        age = "no data";
                        // Setting 9999 makes a site with no stop time count as stale in the colour
                        // test below.
                        secs = 9999;
                    }

                    addJson("age", age, true);
                    int colour;
                    // Data older than 300 s gets colour 3, one past the three level constants in
                    // StreamsProps. Otherwise the peak panel's current level is used.
                    if (secs > 300)             // stale after 5 mins
                        colour = 3;
                    else
                        colour = peakChanPan.getLevel();
                    // The last field is written without a comma before the site object is closed.
                    addJson("colour", colour, false);
                    _json += "},\n";
                }

            }
            // Removes the comma left after the last site. An empty sites list ends in "[\n", so
            // nothing is removed from it.
            if (_json.endsWith(",\n"))
                _json = _json.substring(0, _json.length()-2);
            _json += "]\n},\n";
        }
        // The same trim is applied to the last cluster. With no clusters, the header ends in "[",
        // so it stays intact.
        if (_json.endsWith(",\n"))
            _json = _json.substring(0, _json.length()-2);
        _json += "]\n}";

    }

    /**
     * Always rebuilds before writing. An IOException is only logged, and _json still holds the new
     * text.
     */
    public void writeJson(StreamsLogic logic) {
        updateJson(logic);

        String path = LSHttp.getDir() + PropertyFile.SEP + "status.json";
        try {
            try (FileWriter writer = new FileWriter(path)) {
                writer.write(_json);
            }
        }
        catch (IOException ioe) {
            LogFile.add("Cannot write status.json... ["+path+"] : " + ioe.getMessage());
        }

    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for the quotes
     * are not doubled again.
     */
    private void addJson(String key, String val, boolean comma) {
        // escape so the value can't break out of the JSON string
        if (val != null)
            val = val.replace("\\", "\\\\").replace("\"", "\\\"");
        _json += "\"" + key + "\":\"" + val + "\"";
        if (comma)
            _json += ",";
        _json += "\n";
    }

    /**
     * Integer values are written bare, without quotes.
     */
    private void addJson(String key, int val, boolean comma) {
        _json += "\"" +key+ "\":" + val;
        if (comma)
            _json += ",";
        _json += "\n";
    }

}
