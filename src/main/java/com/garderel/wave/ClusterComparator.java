/*
 * Orders lists of sites by the location id or name, from getLocationIdOrName(16), of each list's
 * first site.
 */
package com.garderel.wave;

import java.util.ArrayList;
import java.util.Comparator;

public class ClusterComparator implements Comparator<ArrayList<SiteData>> {
    @Override
    public int compare(ArrayList<SiteData> o1, ArrayList<SiteData> o2) {
        // Empty lists compare by this placeholder key.
        String s1 = "ZZZZZ";
        String s2 = "ZZZZZ";
        if(!o1.isEmpty()){ 
            SiteData site1 =    o1.get(0);
            s1 = site1.getLocationIdOrName(16);
        }
        if(!o2.isEmpty()){
            SiteData site2 = o2.get(0);
            s2 = site2.getLocationIdOrName(16);
        }
        return s1.compareTo(s2);
    }
}
