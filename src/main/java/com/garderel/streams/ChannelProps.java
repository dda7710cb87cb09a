/*
 * Holds one channel's identity (network, location, station, channel) and display settings, built
 * either from a live Channel or from the numbered "chan.N." keys of a PropertyFile. store writes
 * those same keys back, and clear removes them for indices 0 to MAX-1. ChannelPropsList calls load
 * with rising indices and treats a null result as the end of the stored channels. equals and
 * hashCode look only at station, location and channel. compareTo gives a display order through the
 * SortedChannels tables.
 */
package com.garderel.streams;

import com.garderel.util.PropertyFile;
import com.garderel.wave.Channel;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.Waveform;

import java.util.Objects;

public class ChannelProps implements Comparable<ChannelProps> {
    /**
     * Sets how many indices clear sweeps; keys stored at index MAX or above stay in the file after
     * clear.
     */
    public static int MAX = 100;
    /**
     * Stays -1 for props built from a Channel; only load sets it, to the index the entry was read
     * from.
     */
    int index = -1;
    // identity
    String network = "";
    String location = "";
    String station = "";
    String channel = "";
    // look
    float peak = 0;
    float lowPass = 0;
    float highPass = 0;
    int units = 0;
    int displayUnits = 0;
    int sizeState = 1;
    /**
     * Neither store nor load handles orientation, so props read from a file keep this default of 4
     * and compare on it.
     */
    int orientation = 4;
    float countsToUnits = 1;
    
    public ChannelProps(Channel chan) {
        this.station = chan.getSiteCode();
        this.channel = chan.getName();
        this.network = chan.getSiteDataSet().getName();
        this.location = chan.getChannelSet().getName();
        lowPass = chan.getLowPassHz();
        highPass = chan.getHighPassHz();
        units = chan.getUnits();
        displayUnits = chan.getDisplayUnits();
        sizeState = 1;
        orientation = chan.getDirection();
        // countsToUnits must be set before the peak below, which is four times the waveform mean
        // scaled by it; for example, a mean of 10 with a factor of 0.5 gives a peak of 20. Without
        // a waveform the peak stays 0.
        if (chan.hasCountConverter())
            countsToUnits = chan.getCountConverter().getCountsToUnits();        
        Waveform w = chan.getWaveform();
        if (w != null)
            peak = (float) 4* w.getMean() * countsToUnits;
    }
    
    public ChannelProps() {
    }
    
    /**
     * Reads keys such as "chan.3.station" when i is 3. It returns null if the station or channel
     * is missing or empty, or if the channel is the literal "(null)"; a loop in the caller stops
     * at that null.
     */
    public static ChannelProps load(PropertyFile props, int i) {
        String base = "chan."+i+".";
        String station = props.getStr(base+"station", "");
        if (station.length() == 0)
            return null;
        String channel = props.getStr(base+"channel", "");
        if (channel.length() == 0)
            return null;
        if (channel.equals("(null)"))
            return null;
        ChannelProps cp = new ChannelProps();
        cp.index = i;
        cp.network = props.getStr(base+"network", "");
        cp.station = station;
        String loc = props.getStr(base+"location", "");
        // Removes every space and underscore from the location, so " 1_0" becomes "10" and "__"
        // becomes empty.
        loc = loc.replaceAll(" ", "");
        cp.location = loc.replaceAll("_", "");
        cp.channel = channel;
        cp.peak = props.getFloat(base+"peak", 0);
        cp.lowPass = props.getFloat(base+"lowpass", (float) 0);
        // An infinite filter frequency becomes 0, the same value a missing key gives.
        if (Float.isInfinite(cp.lowPass))
            cp.lowPass = 0;
        cp.highPass = props.getFloat(base+"highpass", (float) 0);        
        if (Float.isInfinite(cp.highPass))
            cp.highPass = 0;
        cp.units = props.getInt(base+"units", 0);
        cp.displayUnits = props.getInt(base+"displayunits", 0);
        cp.sizeState = props.getInt(base+"sizestate", 1);
        cp.countsToUnits = props.getFloat(base+"countstounits", (float) 1.0);
        return cp;
    }
    
    /**
     * Writes each number through string concatenation under the keys load reads. index and
     * orientation are not written.
     */
    public void store(PropertyFile props, int i) {
        String base = "chan."+i+".";
        props.put(base+"network", this.network);
        props.put(base+"station", this.station);
        props.put(base+"location", this.location);
        props.put(base+"channel", this.channel);
        props.put(base+"peak", ""+peak);
        props.put(base+"lowpass", ""+lowPass);
        props.put(base+"highpass", ""+highPass);
        props.put(base+"units", ""+units);
        props.put(base+"displayunits", ""+displayUnits);
        props.put(base+"sizestate", ""+sizeState);
        props.put(base+"countstounits", ""+countsToUnits);  
    }
    
    public static void clear(PropertyFile props) {
        for (int i=0; i<MAX; i++) {
            String base = "chan."+i+".";
            props.remove(base+"network");
            props.remove(base+"station");
            props.remove(base+"location");
            props.remove(base+"channel");
            props.remove(base+"peak");
            props.remove(base+"lowpass");
            props.remove(base+"highpass");
            props.remove(base+"units");
            props.remove(base+"displayunits");
            props.remove(base+"sizestate");
            props.remove(base+"countstounits");            
        }
    }

    /**
     * network plays no part, so two props that differ only in network are equal and collide in
     * contains-style lookups.
     */
    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        if (o != null)
            if (o instanceof ChannelProps)
                eq = Objects.equals(((ChannelProps)o).station, this.station)
                        && Objects.equals(((ChannelProps)o).location, this.location)
                        && Objects.equals(((ChannelProps)o).channel, this.channel);
        return eq;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal props always share a hash.
        int hash = 5;
        hash = 59 * hash + Objects.hashCode(this.station);
        hash = 59 * hash + Objects.hashCode(this.location);
        hash = 59 * hash + Objects.hashCode(this.channel);
        return hash;
    }

    @Override
    public String toString() {
        return network+":"+location+":"+station+":"+channel;
    }
    
    /**
     * The order is a null channel first, then the station's natural string order, then the channel
     * by the kChanNames table, then units, location by the kGroupNames table, orientation, and
     * finally the channel again. A null channel on this side returns -1 even when the other
     * channel is also null.
     */
    @Override 
    public int compareTo(ChannelProps o) {
        String site1 = station;
        String chan1 = channel;
        int units1 = units;
        String site2 = o.station;
        String chan2 = o.channel;
        int units2 = o.units;
        String location1 = location;
        String location2 = o.location;
        int orientation1 = orientation;
        int orientation2 = o.orientation;
                
        int direction = 1;
        // compare channels
        if (chan1 == null)
            return -1;
        if (chan2 == null)
            return 1;
        
        if (site1 != null && site2 != null) {
            direction  = site1.compareTo(site2);
            if (direction != 0)
                return direction;
        }
        
        direction = SortedChannels.compareStrings(chan1, chan2, SortedChannels.kChanNames);
        if (direction != 0)
            return direction;
        
        if (site1 != null && site2 != null) {
            direction  = site1.compareTo(site2);
            if (direction != 0)
                return direction;
        }
        
        
        // When both channel names start with "c", the channel-name result is returned here, so
        // units, location and orientation never decide their order.
        if (chan1 != null && chan1.startsWith("c") 
                && chan2 != null && chan2.startsWith("c")) {
            direction = SortedChannels.compareStrings(chan1, chan2, SortedChannels.kChanNames);
            return direction;
        }
        
        // A plain difference: units 2 against 5 gives -3, so this entry sorts first.
        direction = units1 - units2;
        if (direction != 0)
            return direction;
        
        // if waveforms have loc names,
        // compare loc names
        if (location1 != null && location2 != null) {
            // Runs only when both locations are non-null. Their order comes from the kGroupNames
            // table, not from alphabetical order.
            direction  = SortedChannels.compareStrings(location1, location2, SortedChannels.kGroupNames);
            if (direction != 0)
                return direction;
        }
        
        // compare orientation
        direction = orientation1 - orientation2;
        // Orientation is compared as a difference of ints, like units.
        if (direction != 0)
            return direction;
        
        // give it one last shot based on which complete name sorts first
        direction = SortedChannels.compareStrings(chan1, chan2, SortedChannels.kChanNames);
        return direction;
    }

}
