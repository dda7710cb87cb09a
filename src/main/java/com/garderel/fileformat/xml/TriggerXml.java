/*
 * Converts trigger records between XML text and a SiteDataSet. getTriggers parses each trigger
 * element into a Trig, filling in defaults and normalising peak units. Those records either become
 * the _triggers of this reader through read, which getSiteDataSet and constructFilename then use,
 * or are added to an existing set through insert. write goes the other way, rendering each arrival
 * of a set through XMLTEMPLATE.
 */
package com.garderel.fileformat.xml;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.XmlParser;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.EventDetection;
import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.ArrayList;

public class TriggerXml extends WaveFormat {

    public static final String[] ALARMNAMES = EventDetection.ALARMNAMES;
    public static final String[] ALARMFULLNAMES = EventDetection.ALARMFULLNAMES;
    /**
     * Indexes into ALARMNAMES; getTriggers parses the first character of a trigger type name as
     * its number, so these names must start with a digit.
     */
    static final int STALTANUM = 4;
    static final int PEAKNUM = 7;
    
    /**
     * Twelve arguments fill this template; the time is written as four-digit year, month and day,
     * then hour and minute run together, then seconds with three-digit milliseconds.
     */
    final String XMLTEMPLATE =
     "<trigger>\n"
     + "<station>%s</station>\n"
     + "<network>%s</network>\n"
     + "<location>%s</location>\n"
     + "<channel>%s</channel>\n"
     + "<triggertype>%s</triggertype>\n"
     + "<time>%04d-%02d-%02d %02d%02d %02d.%03d</time>\n"
     + "<value>%s</value>\n"
     + "</trigger>\n";
    
     /**
      * Replaced wholesale by each read, so it holds only the triggers of the last stream read.
      */
     ArrayList<Trig> _triggers;
    
    public TriggerXml() {
        super();
        _triggers = new ArrayList<>();
        fExtension = "trig.xml";
        fFormatName = "Trigger XML";
    }

    @Override
    public SiteDataSet getSiteDataSet() {
        // A new set is built on every call. Only triggers with a non-empty value are included, so
        // types 0 to 2 without a value element are dropped. The set's name ends up as the network
        // of the last included trigger.
        SiteDataSet sds = new SiteDataSet( "triggers");
        for( Trig t : _triggers) {
            if( t._value != null && t._value.length() > 0) {
                sds.setName( t._network);
                SiteData sd = (SiteData) sds.getChild( t._station);
                if( sd == null) {
                    sd = new SiteData( t._station);
                    sds.addChild( sd);
                }
                String loc = t._location;
                // Spaces and underscores are stripped before lookup, so "_" becomes "" and " 0_0"
                // becomes "00", and such spellings share one ChannelSet.
                loc = loc.replace(" ", "");
                loc = loc.replace("_", "");
                ChannelSet cs = (ChannelSet) sd.getChild( loc);
                if( cs == null) {
                    cs = new ChannelSet( loc);
                    sd.addChild(cs);
                }
                // Lookups reuse existing children by name, so triggers with the same station,
                // location and channel add arrivals to one Channel.
                Channel chan = (Channel) cs.getChild( t._channel);
                if( chan == null) {
                    chan = new Channel( t._channel);
                    cs.addChild(chan);
                }
                WaveArrival warr = new WaveArrival();
                warr.setChannel(chan);
                warr.setTime( t._time);
                warr.setPhase( t._value);
                warr.trueValue = t._peak;
                // _peakUnits is only ever set to 0, 1, 2, 3, 4 or 6 by getTriggers.
                warr.ampunits = MotionUnits.UNITSCHAR[t._peakUnits];
                warr.path = t._path;
                warr.dataSource = (char)('0'+t._triggerType);
                chan.addArrival(warr);
            }
        }
        return sds;
    }

    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        AbstractList<Arrival> arrs = sds.getArrivals();
        for( Arrival arr : arrs) {
            WaveArrival warr = (WaveArrival) arr;
            writeArrival( warr, os);
        }
        // The stream is closed after the last arrival, so a caller cannot append to it afterwards.
        os.close();
    }
    
    /**
     * Arrivals without a channel are skipped; each written record ends with an extra newline,
     * leaving a blank line between triggers.
     */
    private void writeArrival( WaveArrival warr, OutputStream os) throws IOException {
        Channel chan = warr.getChannel();
        if( chan != null) {
            SiteData site = chan.getSite();
            ChannelSet cs = chan.getChannelSet();
            String network = site.getMiniSeedNetwork();
            // A missing or two-space miniSEED network falls back to the name of the site's parent,
            // and anything longer than two characters is cut, for example "ABCD" to "AB".
            if( network == null || network.equals("  ")) network = site.getParent().getName();
            if( network.length() > 2) { // shorten longer names to 2 char
                network = network.substring(0,2);
            }
            String loc = cs.getName();
            SeisCalendar cal = warr.getTime();
            String value = warr.getOnsetMotionPhase();
            if( warr.phase.equalsIgnoreCase("AML")) {
                // For AML arrivals the amplitude is appended with nine decimals after the
                // onset/motion/phase text.
                value += String.format(" %.9f", warr.amplitude);
            }
            String alarm;
            // The site code of the arrival, not of the channel, picks the alarm name: "MAX"
            // selects the PEAKNUM entry, and anything else selects the STALTANUM entry.
            if( warr.getSiteCode().equalsIgnoreCase("MAX")) {
                alarm = ALARMNAMES[PEAKNUM];
            } else {
                alarm = ALARMNAMES[STALTANUM];
            }
            String s = String.format( XMLTEMPLATE
                    ,chan.getSiteCode()
                    ,network
                    ,loc
                    ,chan.getName()
                    ,alarm
                    ,cal.getYear()
                    ,cal.getMonth()
                    ,cal.getDay()
                    ,cal.getHour()
                    ,cal.getMinute()
                    ,cal.getSecond()
                    ,cal.getMillisecOfSecond()
                    ,value) + "\n";
            os.write( s.getBytes() );
        }
    }
    
    @Override
    protected String constructFilename(InputStream is) throws IOException {
        // Reads the whole stream into _triggers as a side effect. The name is the first trigger's
        // date-time text, a space, the trimmed station and the extension, for example "<time>
        // STA.trig.xml"; with no triggers it is "empty.trig.xml".
        is.mark(200);
        read(is);
        is.reset();
        String str;
        if( _triggers.size() > 0) {
            Trig t = _triggers.get(0);
            str = t._time.getDateTimeText("-", false, 0) + " " + t._station.trim() + "." + fExtension;
        } else {
            str = "empty." + fExtension;
        }
        return str;
    }

    public static boolean isThisFormat( InputStream is) throws IOException {
        // "<trigger>" must be the very first bytes, so a declaration or whitespace before it fails
        // the test; mark/reset leaves the stream unconsumed.
        is.mark(10);
        byte[] b = new byte[10];
        is.read(b);
        is.reset();
        String str = new String(b);
        return str.startsWith( "<trigger>");
    }
    
    @Override
    public void read( InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader( new InputStreamReader( is));
        String s;
        do {
            s = br.readLine();
            if( s != null) {
                // Lines are rejoined with the platform separator, and the stream is read to its
                // end but not closed here.
                sb.append( s).append( System.lineSeparator());
            }
        } while( s != null);
        
        String full = sb.toString();
        _triggers = getTriggers( full);
    }
    
    /**
     * Unlike getSiteDataSet, this adds every trigger, including those with an empty value, and
     * copies only time and phase; peak, units, path and type are not carried over.
     */
    public static void insert( SiteDataSet sds, String full ) {
        ArrayList<Trig> trigs = getTriggers(full);
        for( Trig t : trigs) {
            Channel chan = sds.makeChannel( t._network, t._station, t._location, t._channel);
            WaveArrival warr = new WaveArrival();
            chan.addArrival(warr);
            warr.setChannel(chan);
            warr.setTime( t._time);
            warr.setPhase( t._value);
        }
    }
    
    public static ArrayList<Trig> getTriggers( String full) {
        ArrayList<Trig> triggers = new ArrayList<>();
        ArrayList<String> trigstrs = XmlParser.getElements(full, "trigger");
        for( String t : trigstrs) {
            Trig trig = new Trig();
            trig._station = XmlParser.getNextElement( t, "station", "XXXX");
            trig._network = XmlParser.getNextElement( t, "network", "XX");
            trig._location = XmlParser.getNextElement( t, "location", "00");
            trig._channel = XmlParser.getNextElement( t, "channel", "XXZ");
            // Each missing element takes the default given here; the default type is the STALTANUM
            // alarm name.
            String ttstr = XmlParser.getNextElement( t, "triggertype", ALARMNAMES[STALTANUM]);
            String timestr = XmlParser.getNextElement( t, "time", "2000-01-01 00:00:00.000");
            if( ttstr.length() > 0) {
                // Only the first character is parsed, so "4..." gives 4, and a non-digit first
                // character throws NumberFormatException. An empty type gives -1, which, like 0,
                // is reported by the next line.
                trig._triggerType = Integer.parseInt(ttstr.substring(0,1));
            } else {
                trig._triggerType = -1;
            }
            if( trig._triggerType <= 0) System.out.println("weird triggerType=" + trig._triggerType);
            if( timestr.length() > 0) {
                trig._time = new SeisCalendar ( timestr);
            }
            // Without a value element, the type chooses one: 3 to 5 give "P", 6 "WAVE", 7 "MAX", 8
            // "BROAD", and anything else an empty string.
            trig._value = XmlParser.getNextElement( t, "value", null);
            if( trig._value == null) {
                switch( trig._triggerType) {
                    case 0:
                    case 1:
                    case 2:
                        trig._value = "";
                        break; // no onset type available
                    case 3:
                    case 4:
                    case 5: trig._value = "P"; break;
                    case 6: trig._value = "WAVE"; break;
                    case 7: trig._value = "MAX"; break;
                    case 8: trig._value = "BROAD"; break;
                    default: trig._value = "";
                }
            }
            String peakStr = XmlParser.getNextElement( t, "peak", null);
            if( peakStr != null) {
                // An unparsable peak is reported and becomes 0, but its units are still read
                // below.
                try {
                    trig._peak = Float.parseFloat(peakStr);
                }
                catch( NumberFormatException nfe) {
                    trig._peak = (float)0.;
                    nfe.printStackTrace( System.out);
                    System.out.println("peak=" + peakStr);

                }
                String peakUnitStr = XmlParser.getNextElement(t, "peakunits", "");
                // Peaks are normalised to SI: g is multiplied by standard gravity, so 0.5 becomes
                // 4.903325 with code 3; mm/s and mm are divided by 1000, so 12 becomes 0.012. Pa
                // and mV keep their value, and any other unit string gives code 0 unscaled.
                // Without a peak element, the peak and the code both stay 0.
                if( peakUnitStr.equalsIgnoreCase("g")) {
                    trig._peakUnits = 3;
                    trig._peak *= 9.80665F;
                } else if( peakUnitStr.equalsIgnoreCase("mm/s")) {
                    trig._peakUnits = 2;
                    trig._peak /= 1000;
                } else if( peakUnitStr.equalsIgnoreCase("mm")) {
                    trig._peakUnits = 1;
                    trig._peak /= 1000;
                } else if( peakUnitStr.equalsIgnoreCase("Pa")) {
                    trig._peakUnits = 4;
                } else if( peakUnitStr.equalsIgnoreCase("mV")) {
                    trig._peakUnits = 6;
                } else {
                    trig._peakUnits = 0;
                }
            }
            trig._path = XmlParser.getNextElement( t, "path", null);
            triggers.add(trig);
        }

        return triggers;
    }

    
}
