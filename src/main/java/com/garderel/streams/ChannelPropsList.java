/*
 * Holds the ChannelProps read from the PropertyFile given at construction. loadChannels scans
 * chan.0, chan.1 and onward, keeping the first entry for each station/location/channel triple. The
 * helper methods then read the loaded list to give the distinct stations, the channels of one
 * station, and a units value per station.
 */
package com.garderel.streams;

import com.garderel.util.PropertyFile;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelPropsList extends ArrayList<ChannelProps> {
    PropertyFile _props;

    ChannelPropsList(PropertyFile props) {
	_props = props;
    }

    /**
     * Loads the channels from the properties, skipping duplicates.
     * @return number of channels loaded
     */
    public int loadChannels() {
	// Empties the list first, so a reload replaces the earlier contents. The scan stops at the
	// first index load rejects, so with chan.0, chan.1 and chan.3 stored, a gap at 2 means chan.3
	// is never read.
	clear();
	int index = 0;
	ChannelProps cp;
	do {
	    cp = ChannelProps.load(_props, index);
	    if (cp != null) {
		String s = cp.station;
		// A station of "_" is skipped, but its ChannelProps is non-null, so the scan goes on to
		// the next index.
		if (s != null && s.length() >  0 && !s.equals("_")) {
		    s = cp.channel;
		    if (s != null && s.length() > 0) {
			if (!contains(cp.station, cp.location, cp.channel)) {
			    add(cp);
			}
		    }
		}
	    }
	    // next
	    index++;
	} while (cp != null);
	return size();
    }

    public boolean contains(String station, String location, String channel) {
	// Matches with String.equals on the stored fields, which load has already stripped of spaces
	// and underscores in the location.
	for (ChannelProps cp : this) {
	    if (cp.station.equals(station) &&
		    cp.location.equals(location) &&
		    cp.channel.equals(channel))
		return true;
	}
	return false;
    }

    ArrayList<String> getStations() {
	// Stations come back in first-seen order with no repeats, and empty station names are left
	// out.
	ArrayList<String> stns = new ArrayList<String>();
	for (ChannelProps cp : this) {
	    String stn = cp.station;
	    if (stn != null && stn.length() > 0) {
		if (!stns.contains(stn)) {
		    stns.add(stn);
		}
	    }
	}
	return stns;
    }

    ArrayList<String> getChannels(String stn) {
	ArrayList<String> chans = new ArrayList<String>();
	// Gives the channels of every entry for stn in list order. The list holds no duplicate
	// triples, but one channel name can appear once per location.
	for (ChannelProps cp : this) {
	    if (cp.station != null && cp.station.length() > 0) {
		if (cp.station.equals(stn)) {
		    chans.add(cp.channel);
		}
	    }
	}
	return chans;
    }

    HashMap<String, Integer> getUnits() {
	HashMap<String, Integer> map = new HashMap<String, Integer>();
	for (ChannelProps cp : this) {
	    // A later entry for the same station overwrites an earlier one, so each station maps to
	    // the units of its last channel in the list.
	    map.put(cp.station, cp.units);
	}
	return map;
    }

}
