package com.garderel.wave.filter;

import java.util.HashMap;

/**
 * Stores filters for various sites.
 *
 */
public class SitesFilters extends HashMap<String, SiteFilters>{

	public SitesFilters() {
	}
  
    public SiteFilters getSite(String site) {
    	if (this.containsKey(site)){
    		return this.get(site);
    	} else {
    		return null;
    	}
    }
    
    public void putFilter(String site, BandIIRFilter filter) {
        SiteFilters sf = getSite(site);
    	// An existing site takes the given filter's settings for all its channels.
    	if (sf == null){
    		sf = new SiteFilters(site, filter);
    		this.put(site, sf);
    	} else {
    		sf.setFilter(filter);
    	}
    }
    

}
