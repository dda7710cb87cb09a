/*
 * Maps channel names to BandIIRFilter instances for one site and keeps the site-wide high-pass,
 * low-pass and rate settings. Every setFilter overload pushes the settings to all stored filters,
 * and getChannel creates a missing channel's filter with the current settings.
 */
package com.garderel.wave.filter;

import java.util.HashMap;

/**
 * Holds a map of all the channel filters of a site.
 *
 */
public class SiteFilters extends HashMap<String, BandIIRFilter>{

	public String _site = null;
	float hiPass = 0f;
	float loPass = 0f;
	int sps = 0; 
	
	public SiteFilters(String site, BandIIRFilter filter) {
		// Only the given filter's settings are copied; that filter itself is not added to the map.
		setFilter(site, filter);
	}  
	
    public final void setFilter(String site,  BandIIRFilter filter) {
    	_site = site;
    	setFilter(filter);
    }

    public final void setFilter(BandIIRFilter filter){
		setFilter(filter.getHighPassFrequency(), filter.getLowPassFrequency(), filter.getSamplesPerSec());
    }
	
	public SiteFilters(){
	}
	public SiteFilters(String site) {
		this._site = site;
	}

	public final void setFilter(float highPass, float lowPass, int samplesPerSec){
		hiPass = highPass;
		loPass = lowPass;
		sps = samplesPerSec;
		for (BandIIRFilter f: this.values()){
			f.set(hiPass, loPass, samplesPerSec);
		}
	}
	
	public BandIIRFilter getChannel(String channel){
    	BandIIRFilter f = null;
    	if (this.containsKey(channel)){
    		f = this.get(channel);
    	}
    	// A key mapped to null is treated like a missing one and replaced.
    	if (f == null){
			f = new BandIIRFilter();
 			f.set(hiPass, loPass, sps);
			this.put(channel, f);
    	}
		return f;
	}
}
