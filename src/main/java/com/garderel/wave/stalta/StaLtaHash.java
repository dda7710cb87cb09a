/*
 * Looks up StaLtaPicker instances in two levels, first by network code and then by site name.
 */
package com.garderel.wave.stalta;

import java.util.HashMap;

public class StaLtaHash extends HashMap<Integer, HashMap<String, StaLtaPicker>>
{
	/**
	 * Returns null when either the network or the site is unknown.
	 */
	public StaLtaPicker getPicker(int networkCode, String siteName )
	{
		HashMap<String, StaLtaPicker> siteMap = super.get(networkCode);
		if (siteMap == null)
			return null;
		return (siteMap.get(siteName));
	}

	/**
	 * Creates the inner site map on first use of a network; a repeated site name replaces its
	 * picker.
	 */
	public void put(int networkCode, String siteName, StaLtaPicker picker)
	{
		HashMap<String, StaLtaPicker> siteMap = super.get(networkCode);
		if (siteMap == null)
		{
			siteMap = new HashMap<String, StaLtaPicker>();
			put(networkCode, siteMap);
		}
		siteMap.put(siteName, picker);
	}
}
