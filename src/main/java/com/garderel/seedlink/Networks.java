package com.garderel.seedlink;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The networks of a station list, as made by Stations.getNetworks.
 */
public class Networks extends ArrayList<Network>
{
    public Networks(Collection<Network> networks)
    {
        super(networks);
    }
}
