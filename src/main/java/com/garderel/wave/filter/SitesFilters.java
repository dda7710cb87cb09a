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
    	// An existing site keeps its settings, and the given filter is ignored.
    	if (sf == null){
    		sf = new SiteFilters(site, filter);
    		this.put(site, sf);
    	} 
    }
    

}
