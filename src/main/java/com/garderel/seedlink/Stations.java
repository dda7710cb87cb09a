/*
 * Holds a list of stations and derives views from it. getNetworks groups the stations into sorted
 * Network objects by network name, and the getSubnetwork and getAuthority filters return new lists
 * that hold the same Station objects, selected by bounding box plus subnetwork or authority. Only
 * clone makes independent copies.
 */
package com.garderel.seedlink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Stations extends an ArrayList of Station, providing access to general info
 * like Networks
 */
public class Stations extends ArrayList<Station>
{
    @Override
    public Object clone()
    {
        // Each station is cloned, so streams in the copy can be changed without touching the
        // source.
        Stations stns = new Stations();
        for(Station stn : this)
            stns.add((Station)stn.clone());
        
        return stns;
    }
    
    public Networks getNetworks(){
        HashMap<String,Network> networks = new HashMap<>();
        
        for(Station stn : this)
        {
            // The first station seen for a network creates its Network; stations are added in list
            // order.
            Network net = networks.get(stn.getNetwork());
            if(net == null)
            {
                net = new Network(stn.getNetwork());
                networks.put(net.getName(), net);
            }
            net.add(stn);
        }
        
        Networks nets = new Networks(networks.values());
        
        Collections.sort(nets);
        
        return nets;
    }

    /**
     * Only the first station that matches both network and name is consulted; null means no such
     * station or no such channel.
     */
    Stream getStream(String network, String station, String channel)
    {
        Stream strm;
        for(Station stn : this)
        {
            if(stn.getNetwork().equals(network) && stn.getName().equals(station))
            {
                strm = stn.getStream(channel);
                return strm;
            }
            
        }
        
        return null;
    }

    public Stations getSubnetwork(String subnet) {
        // Delegates to the box form with bounds north 999, east 999, south -999, west -999.
        return getSubnetwork(subnet, 999f,999f,-999f,-999f);
    }

    public Stations getSubnetwork(String subnet,  float northLat, float eastLon, float southLat, float westLon) {
        Stations stns = new Stations();
        
        // The result shares Station objects with this list. Since getSubnetwork reads null as "",
        // passing "" selects stations that have no subnetwork.
        for(Station s : this)
            if (s.getGeo().inBox(northLat, eastLon, southLat, westLon))
                if(s.getSubnetwork().equals(subnet))
                    stns.add(s);
        
        return stns;
    }

    public Stations getAuthority(String auth,  float northLat, float eastLon, float southLat, float westLon) {
        Stations stns = new Stations();
        
        // Calling getAuthorities on a station without a list gives it an empty one as a side
        // effect.
        for(Station s : this)
            if (s.getGeo().inBox(northLat, eastLon, southLat, westLon))
                if(s.getAuthorities().contains(auth ))
                    stns.add(s);
        
        return stns;
    }
}
