package com.garderel.wave.vectorsum;

import com.garderel.seismology.Arrival;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Used to do a vector sum of 2 or 3 channels to make the velocity, acceleration and displacement peak
 * horizontal channels. The channels must have sample rates, waveform data and valid conversions to make
 * a valid VectorSum. If not valid, a null ChannelSet will be returned.
 * Note: A new VectorSum must be made if any channel relavent data changes.
 */

public class VectorSum {
	/**
	 * Holds only the most recently built vector-sum samples, since each makeWave call replaces it
	 * with a fresh array.
	 */
	private float[] data = null;

	private SeisCalendar _a1StartCal = new SeisCalendar();
	private SeisCalendar stopCal = new SeisCalendar();

	private int samples = 0;

	private Waveform velWave;
	private Waveform accWave;
	private Waveform dispWave;

	/**
	 * Used as the template for every output channel's converter, so later changes to the first
	 * channel's converter do not reach this object.
	 */
	private CountConverter cc;  // Copy of the count converter of the first channel
	private Channel origChannel;
	private SiteDataSet sds = null;
	ChannelSet chanSet = null;

	// Top 3 channels selected for vector sum will be set to a1, a2 & a3
	private Channel a1;
	private Channel a2;
	private Channel a3;

	// Count converters for each channel
	private CountConverter a1cc;
	private CountConverter a2cc;
	private CountConverter a3cc;

	private boolean valid = false;


	private float highPass;
	private float lowPass;

	/**
	 * A channel beyond the third is ignored; 0 means the constructor gave up before any checks.
	 */
	private int numChans = 0;  // Number of channels in the vector sum - 1, 2 or 3
	
		
	/**
	 * This constructor is used to find the PPM values of the channels provided.These channels 
	 * should be the 2 horizontal channels in the acceleration time series
	 * and the scalar's for the PPM.
	 * It is assumed that each channel has the correc units, correctly scaled gains to scale the
	 * traces into g, m/s & m.
	 * @param channels a set of up to 3 channels chosen from the dataset.
	 */
	public VectorSum(ArrayList<Channel> channels){
		// An empty or null list leaves valid false, so getChannelSet returns null and
		// getSiteDataSet an empty set.
		if(channels==null || channels.isEmpty()){
			samples =0;
			data = new float[0];
			System.out.println("Vector sum does not have any channels");		
			return;
		}
		else numChans = channels.size();
		// Only use up to the first 3 channels
		if(numChans>3) numChans = 3;
		a1 = channels.get(0);
		if(numChans>1)a2 = channels.get(1);
		if(numChans>2)a3 = channels.get(2);
		// With one or two channels the missing slots repeat a1, but makeWave only sums the first
		// numChans samples, so the repeats never enter the sum.
		if(a2==null) a2=a1;   // Allow horizontal and vertical channels to be selected, default to same channel for all
		if(a3==null) a3=a1;
		
	    origChannel = a1;
		if(a1==null || a2==null || a3==null){
			samples =0;
			System.out.println("Vector sum called without 3 channels provided");		
			return;
		}
		_a1StartCal = a1.getStartCalendar();
		SeisCalendar a2StartCal = a2.getStartCalendar();
		SeisCalendar a3StartCal = a3.getStartCalendar();
		// A null start means that channel has no waveform; valid stays false.
		if( _a1StartCal == null || a2StartCal ==null || a3StartCal ==null ){
			samples =0;
 			System.out.println("Peak Particle Plot: Not all 3 channels have waveform");
			return;
		}
		// The window starts at the latest start and stops at the earliest stop, e.g. starts at 0
		// s, 2 s and 1 s give a start of 2 s.
		if(_a1StartCal.before(a2StartCal))_a1StartCal = a2StartCal;
		if(_a1StartCal.before(a3StartCal))_a1StartCal = a3StartCal;
		stopCal = a1.getStopCalendar();
		if(stopCal.after(a2.getStopCalendar()))   stopCal= a2.getStopCalendar();
		if(stopCal.after(a3.getStopCalendar()))   stopCal= a3.getStopCalendar();
		if(stopCal.before(_a1StartCal)){
			samples =0;
			System.out.println("Peak Particle Plot: Channels do not have OVERLAPPING waveforms");
			return;
		}
		
		// Make the waveforms from the channels
		a1cc = a1.getCountConverter();
		a2cc = a2.getCountConverter();
		a3cc = a3.getCountConverter();
		// Returns without a message; valid stays false.
		if(a1cc==null || a2cc==null || a3cc==null){
			samples = 0;
			return;
		}
		cc = (CountConverter)a1cc.clone();
		Waveform wave = a1.getWaveform();
		// Sample count uses a1's sample interval, e.g. a 10,000,000 µs overlap at 10,000 µs per
		// sample gives 1000 samples; any partial sample is dropped.
		samples = (int)((stopCal.getMicrosec()-_a1StartCal.getMicrosec())
				/wave.getMicrosecsPerSample());
		valid = true;
		// Used to find the best frequency range for the waveform.  Needs to filter the traces 
		// before doing the peak finding
		highPass = Math.max(a1.getHighPassHz(),0.1F);
		lowPass = a1.getLowPassHz();
	}

	/*
	 * Make a waveform filtered to the low and high passes chosen originally
	 */
	private Waveform makeVectorSumWave(int units){
		Waveform a1Wave = getChannelWaveform(a1,units);
		Waveform a2Wave = getChannelWaveform(a2,units);
		Waveform a3Wave = getChannelWaveform(a3,units);
		// Combination of sample and cc units
		return makeWave(a1Wave,a2Wave,a3Wave,units);
	}
	
	/* 
	 * Make a new waveform with different filters on the channels
	 */
	public Channel makeVectorSumChannelWithFilter(int units, float highPass, float lowPass){
		// Units 0 is rejected; the result gets an empty name and its own ChannelSet, and does not
		// replace the cached chanSet.
		if(!valid || units==0){
			System.out.println(
					"ERROR VectorSum.makeVectorSumChannelWithFilter - not valid vector sum or unknown units provided");
			return null;
		}
		Waveform a1Wave = getFilteredChannelWaveform(a1,units,highPass,lowPass);
		Waveform a2Wave = getFilteredChannelWaveform(a2,units,highPass,lowPass);
		Waveform a3Wave = getFilteredChannelWaveform(a3,units,highPass,lowPass);
		// Combination of sample and cc units
		Waveform newWave = makeWave(a1Wave,a2Wave,a3Wave,units);
		ChannelSet cs = new ChannelSet();
		Channel c = createChannelWithWave("",cs,newWave,cc,units);
		c.setHighPassHz(highPass);
		c.setLowPassHz(lowPass);
		return c;
		
	}
	
	
	/*
	 * Assumes the waveforms provided are sample and cc filtered. In most
	 * cases will be unit filtered also.<br>
	 * Find the vector sum of the 3 channels at a time<br>
	 * Assume all waves are reasonably similar in timing offsets etc.
	 */
	private Waveform makeWave(Waveform a1Wave, Waveform a2Wave, Waveform a3Wave, int units){
		// Output sample i lines up with sample i+offset of each input, so all three are read from
		// the common start time.
		Waveform newWave = new Waveform(samples,a1.getWaveform().getOriginalSampleSize());

		int a1SampleOffset = a1Wave.getSampleNumAtCalendar(_a1StartCal);
		int a2SampleOffset = 0;
		if(a2Wave!=null)a2SampleOffset = a2Wave.getSampleNumAtCalendar(_a1StartCal);
		int a3SampleOffset = 0;
		if(a3Wave!=null)a3SampleOffset = a3Wave.getSampleNumAtCalendar(_a1StartCal);

		data = Prof.newFloat(samples);
		float a1Sample=0, a2Sample=0,a3Sample=0;
		for(int i=0; i<samples; i++){
            // Per-channel converters apply only when the requested units match a1's own; otherwise
            // filtered samples are used as they are.
            if(units==this.a1.getUnits() ) { // Don't use a1cc if the units are different
            	a1Sample = a1cc.getValue(a1Wave.getSample(i+a1SampleOffset));
            	if(a2Wave!=null )a2Sample = a2cc.getValue(a2Wave.getSample(i+a2SampleOffset));
            	if(a3Wave!=null )a3Sample = a3cc.getValue(a3Wave.getSample(i+a3SampleOffset));
            } 
            else {			
            	a1Sample = a1Wave.getSample(i+a1SampleOffset);

            	if(a2Wave!=null)a2Sample = a2Wave.getSample(i+a2SampleOffset);
            	if(a3Wave!=null)a3Sample = a3Wave.getSample(i+a3SampleOffset);
            }
			// Magnitude of the first numChans components, e.g. samples 3 and 4 give 5 before
			// dividing by a1's counts-to-units factor.
			switch(numChans){
				case 0:
					data[0] = 0;
					break;
				case 1:
					data[i] = a1Sample/a1cc.getCountsToUnits();
					break;
				case 2:
					data[i] = (float)Math.sqrt(Math.pow(a1Sample,2)+Math.pow(a2Sample,2))/a1cc.getCountsToUnits();
					break;
				case 3:
					data[i] = (float)Math.sqrt(Math.pow(a1Sample,2)+Math.pow(a2Sample,2)+Math.pow(a3Sample,2))
					/a1cc.getCountsToUnits();
					break;
			}
		}
		newWave.insertWaveform(data, _a1StartCal, samples, a1Wave.getMicrosecsPerSample());
		newWave.setZeroOffset(0);
		return newWave;
	}
	
	

	/**
	 * Create, make the hierarchy and return the channelset of peak particle data
	 * @return the SiteDataSet for the peak channel data
	 */
	
	public SiteDataSet getSiteDataSet(){
		// Built once; later setFilter calls do not change a returned set.
		if(sds!=null) return sds;
		sds = new SiteDataSet();
		if(!valid) return sds;
		String sitename = origChannel.getSiteCode();
		sds.setName(sitename);
		SiteData site  = new SiteData(sitename);
		sds.addChild(site);
		chanSet = getChannelSet();
		site.addChild(chanSet);
		// Add the event P and S arrivals to the channels
		AbstractList<Arrival> arrs = origChannel.getParent().getArrivals();
		Channel pga = chanSet.getChannel("PGA");
		if(pga != null) pga.addArrivals(arrs);
		sds.setChanged(true);		
		return sds;
	}
	
	/**
	 * Get the channelset of peak particle channels derived from this VectorSum
	 * @return ChannelSet of peak particle channels
	 */
	
	public ChannelSet getChannelSet(){
		if(chanSet!=null) return chanSet;
		if(!valid) return null;
		// Unit codes: 1 displacement, 2 velocity, 3 acceleration. The filter fields are read now,
		// so setFilter only matters before the first call.
		velWave = makeVectorSumWave(2);   // velocity
		accWave = makeVectorSumWave(3);   // acceleration
		dispWave = makeVectorSumWave(1);  // displacement
		// Create channel set ppm with PGA, PGV and PGD from the 3 created waves.
		chanSet = new ChannelSet("ppm");
		createChannelWithWave("PGA",chanSet,accWave, cc, 3);
		createChannelWithWave("PGV", chanSet, velWave, cc, 2);
		createChannelWithWave("PGD", chanSet, dispWave, cc, 1);
		return chanSet;	
	}
	
	private Channel createChannelWithWave(String name, ChannelSet chanSet, Waveform wave, CountConverter cc, int units){
		Channel chan = new Channel(name);
		// Note: Must send back a new cc, not the one passed in
		CountConverter count = new CountConverter();
		count.setValues(cc.getCountsPerVolt(), cc.getVoltsPerUnit(), cc.getFlatGain(), units);
		// Link the new channel set to the chan and it's waveform and ppm object
		chanSet.addChild(chan);
		chan.getWaveforms().addWave(wave);
		chan.setSync(origChannel.getSync());
		chan.setUnits(units);
		chan.setDisplayUnits(units);
		chan.setCountConverter(count);
		// Every output channel starts at the overlap start, not at a1's own start.
		chan.setStartCalendar(_a1StartCal);
		chan.setHighPassHz(highPass);
		chan.setLowPassHz(lowPass);
		return chan;
	}
	
	private Waveform getChannelWaveform(Channel channel, int units){
		Channel clone = (Channel)channel.clone(); //filter a clone so the original channel is left untouched
		clone.setDisplayUnits(units);
		clone.setFilter(highPass,lowPass);
		return clone.getFilteredWave(true);
	}
	
	// Special case where the passes are sent in, not from channel
	private Waveform getFilteredChannelWaveform(Channel channel, int units, float highPass, float lowPass){
		Channel clone = (Channel)channel.clone(); //filter a clone so the original channel is left untouched
		clone.setDisplayUnits(units);
		clone.setFilter(highPass,lowPass);
		return clone.getFilteredWave(true);
	}
		
	/**
	 * @return Returns the start time of the overlap of the channels in the vector sum
	 */
	public SeisCalendar getStartCal() {
		return _a1StartCal;
	}
	
	public SeisCalendar getStopCal() {
		return stopCal;
	}
	
	/**
	 * Set the filters to use on these channels
	 * @param hiPass the filter to pass frequencies higher than this, in hz
	 * @param lowPass the filter lowpass frequency in Hz
	 */
	public void setFilter(float hiPass, float lowPass){
		this.highPass = hiPass;
		this.lowPass = lowPass;
	}
	
	/**
	 * @return the current high pass filter for the waveform in Hz
	 */
	public float getHighPass(){
		return highPass;
	}
	/**
	 * @return the current low pass filter for the waveform in Hz
	 */
	public float getLowPass(){
		return lowPass;
	}
}
