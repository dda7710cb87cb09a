package com.garderel.wave;

import java.util.Comparator;

/**
 *
 * Compare station or description fields of two SiteData objects
 * sorting by the parent names if the two are the same.
 *
 */


public class StationOrDescriptionComparator implements Comparator<SiteData> {

    @Override
    public int compare(SiteData o1, SiteData o2)
    {
	int result = o1.getStationOrDescription(16).compareTo(
		       o2.getStationOrDescription(16));
	if (result == 0) {
	    if (o1.fParent != null && o2.fParent != null) {
		// now sort by parent name to complete the order.
		result = o1.fParent.getName().compareTo(o2.fParent.getName());
	    }
	}
	return result;
    }
}
