package com.garderel.fileformat.classic;

import com.garderel.fileformat.WaveFormat;
import com.garderel.seismology.MotionUnits;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;

import java.util.ArrayList;

/**
 * Classic format parent class.
 * Child classes (KA1, KA2) read the data portion of the file; this class
 * builds the site, channel and group structure from the header.
 */
public abstract class ClassicFormat extends WaveFormat {
	
	protected HD1 fHeader = new HD1();
	protected ArrayList<Waveform> fWaves = new ArrayList<Waveform>();						// Container for all Wave objects stored within this format
	protected int fNumCals = 0;		// Num of cal channels (0 or 1)
	protected int fNumChanPos = -1;	// Position in the header format string where the number of channels is stored.
	
	protected static final String[] fChanNames = { "e", "n", "u", "c" };		// Channel names within a group of 3 (c is the cal channel)
	protected static final String[] fGroupNames = { "vel", "acc" };			// Group names used when channels come in groups of 3
	
	/**
	 *  Constructor for the Classic class
	 */
	public ClassicFormat() {
		super();
		fFormatName = "Classic";
	}
	
	public void setNumChannels(int n) {
		fHeader.setNumChannels(n, fNumChanPos);		// updates the number of channels in the header
	}
	
	/**
	 * Build a SiteDataSet with a single site
	 */
	@Override
	public SiteDataSet getSiteDataSet() {
		SiteDataSet sds = new SiteDataSet();
		
		// Channels are named e, n, u in cycles of three when the count is a multiple of 3 or under
		// 3; otherwise they are named by index.
		boolean groupsOf3 = ( (getNumChannels() % 3 == 0) || getNumChannels() < 3);

		// Create a Site object 
		SiteData sd = new SiteData(fHeader.getSitename());
		sds.addChild(sd);

		// Create Channel objects - this includes Calibration channels
		for (int i = 0; i < getNumChannels() + fNumCals; i++) {
			Channel chan;
			if (i >= getNumChannels()) {
				chan = new Channel("c");		// Calibration channel is always last
			} else {
				if (groupsOf3) {
					chan = new Channel(fChanNames[i % 3]);
				} else 
					chan = new Channel(""+i);
			}	
			if (i < fWaves.size())			// Only add a waveform where one was read
				chan.getWaveforms().addWave(fWaves.get(i));
 
			// Create a ChannelSet collection
			String groupName = getGroupName(i);
			int units = getUnits(i);
			chan.setUnits(units);
			ChannelSet group = new ChannelSet(groupName);
			
			if (this instanceof KA1) {
				chan.setCountConverter( KA1.COUNTS_PER_VOLT , 1, 1, units);
			} else if (this instanceof KA2) {
				chan.setCountConverter(KA2.COUNTS_PER_VOLT, 1, 1, units);
			}
			group = (ChannelSet)sd.addChildIfNew(group);
			group.addChild(chan);

			// add Arrivals on the first channel.
			if (i == 0) {
				// Arrivals go only on channel 0; a zero arrival time yields null and is skipped.
				WaveArrival arr = fHeader.getPArrival(chan);
				if (arr != null)
					chan.addArrival(arr);
				arr = fHeader.getSArrival(chan);
				if (arr != null)
					chan.addArrival(arr);
			}
		}
		return sds;
	}
	
	/**
	 * Parsed from a digit in the format string, not from numb_chan. Needs the header read first,
	 * since HD1.format is only set by HD1.read.
	 */
	public int getNumChannels() {
		return fHeader.getNumChannels(fNumChanPos);
	}

	/**
	 * Create a group name based on the number of channels 
	 * 
	 * @param  chanNum  Channel number (1st is 0)
	 * @return Group name
	 */
	String getGroupName(int chanNum) {
		if (chanNum >= getNumChannels())
			return "cal";	// calibration channel

		// Examples: 6 channels give vel for 0-2 and acc for 3-5; 2 channels give vel; 4 or 9
		// channels give their index. chanNum/3 stays below 2 because groups apply only up to 6
		// channels.
		boolean groupsOf3 = ( (getNumChannels() % 3 == 0) || getNumChannels() < 3);
		int numGroups = getNumChannels();
		if (groupsOf3)
			numGroups = getNumChannels() / 3 ;
		if (numGroups == 0)
			numGroups = 1;
		String name;
		
		if (groupsOf3 && numGroups <= 2) {
			name = fGroupNames[chanNum / 3];
		} else {
			name = ""+chanNum;
		}
		return name;
	}
	
	/**
	 * Return the best-guess units for a channel.
	 * Grouping names (usually "vel" and "acc") determine the units
	 */
	int getUnits(int chanNum) {
		String group = getGroupName(chanNum);
		switch (group) {
		case "vel":
			return MotionUnits.VELOCITY;
		case "acc":
			return MotionUnits.ACCELERATION;
		}
		return MotionUnits.UNKNOWN;
	}
	
}
