package com.garderel.seedlink;

import java.util.ArrayList;

/**
 * The stations of one SeedLink network, as grouped by Stations.getNetworks.
 * Sorts by network name.
 */
public class Network extends ArrayList<Station> implements Comparable<Network>
{
    private final String name;

    public Network(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean hasSelectedChannels()
    {
        for(Station stn : this)
            if(stn.hasSelectedChannels())
                return true;
        return false;
    }

    /**
     * A null or empty search matches. Otherwise the network name or one of its stations must hold
     * it.
     */
    public boolean hasSearch(String search)
    {
        if(search == null || search.length() == 0 || name.contains(search))
            return true;
        for(Station stn : this)
            if(stn.hasSearch(search))
                return true;
        return false;
    }

    /**
     * The selected text of each station, joined by spaces and cut to maxChars with "...".
     */
    public String getSelectedText(int maxChars)
    {
        String s = "";
        for(Station stn : this)
        {
            String t = stn.getSelectedText();
            if(t.length() > 0)
                s = s.length() > 0 ? s + " " + t : t;
        }
        if(s.length() > maxChars)
            s = s.substring(0, maxChars) + "...";
        return s;
    }

    @Override
    public int compareTo(Network net)
    {
        return name.compareTo(net.name);
    }
}
