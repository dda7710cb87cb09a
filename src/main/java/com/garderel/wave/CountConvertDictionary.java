/*
 * Fills a map from site code to counts-to-units factor by walking each site of a site data set and
 * reading the count converter of that site's first vertical channel. Sites with no vertical
 * channel, no converter, or a factor of exactly 1 or 0 add no entry, and a later site with the
 * same code replaces the earlier factor.
 */
package com.garderel.wave;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A dictionary of counts-to-units conversion factors keyed by site code.
 *
 *
 */
public class CountConvertDictionary extends java.util.HashMap<String,Float> {


    public void put(SiteDataSet s){
        if(s!=null){
              SeisHash sites = s.getChildren();
               if(sites!=null){
                    for(SeisItem site:sites.values()){
                        ArrayList<Channel> chans = site.getVerticalChannels();
                        if(!chans.isEmpty()){
                            Channel chan = chans.get(0);
                            chan.getName();
                            String sitename = chan.getSiteCode();
                            CountConverter cc = chan.getCountConverter();
                            if(cc!=null){
                                float countsToUnits = cc.getCountsToUnits();
                                if(countsToUnits == 1.0f || countsToUnits == 0.0f){
                                    // ignore unset or identity conversions
                                }
                                else{
                                    put(sitename,cc.getCountsToUnits());
                                }
                            }
                        }
                    } 
               }
        }
    }
    
    /**
     * A plain lookup by site code, which returns null when no factor was stored.
     */
    @Override
    public Float get(Object sitename){
        return super.get(sitename);
    }

}
