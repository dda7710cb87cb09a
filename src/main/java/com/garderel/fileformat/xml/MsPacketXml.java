/*
 * Turns one mspacket element into a waveform appended to the matching channel of a SiteDataSet.
 * The channel is obtained through makeChannel from the header's network, station, location and
 * channel, and its units and count multiplier are taken from the same header.
 */
package com.garderel.fileformat.xml;

import com.garderel.fileformat.XmlParser;
import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;
import com.garderel.wave.Waveforms;

public class MsPacketXml {
    
    public static void insert( SiteDataSet sds, String full ) {
        String header = XmlParser.getNextElement( full, "header", null);
        // Samples are parsed before the header check but are only used when a header exists; a
        // packet without a header adds nothing.
        int[] samples = XmlParser.getNextIntArray( full, "samples");
        if( header != null) {
            String network = XmlParser.getNextElement( header, "network", "XX");
            // An empty network or location element becomes "_", so those parts of the channel key
            // are not blank.
            if( network.length() == 0) network = "_";
            String station = XmlParser.getNextElement( header, "station", "XXXX");
            String location = XmlParser.getNextElement( header, "location", "00");
            if( location.length() == 0) location = "_";
            String channel = XmlParser.getNextElement( header, "channel", "XXX");
            String unitstr = XmlParser.getNextElement( header, "units", "XXX");
            int units = MotionUnits.getUnits( unitstr);
            SeisCalendar cal = XmlParser.getNextCal( header, "starttime");
            int samprate = XmlParser.getNextInt( header, "samplerate", 1); // samples/second
            // Sample interval in microseconds by integer division: 100 samples/s gives 10000 and 3
            // gives 333333; a rate of 0 keeps one second.
            int usecs = 1000000;
            if( samprate != 0) usecs = 1000000/samprate;
            float multi = XmlParser.getNextFloat( header, "multiplier", 1.f);
            Channel chan = sds.makeChannel( network, station, location, channel);
            Waveforms waves = chan.getWaveforms();
            Waveform wave = new Waveform();
            wave.insertWave( samples, cal, usecs);
            waves.addWave( wave);
            // Units and converter are set again for each packet, so the channel keeps the values
            // of the last packet inserted.
            chan.setUnits(units);
            chan.setCountConverter(multi, units);
        }
    }
    
}
