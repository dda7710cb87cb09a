/*
 * Models an asset fixed at one latitude and longitude, passing "S" as its kind code to Asset.
 * Distance lookups store the result on the asset, and the threshold check flags the asset when its
 * integer MMI falls in the task's range.
 */
package com.garderel.seismology;

import com.garderel.geo.GeoPosition;

/**
 * An asset located at a single geographic position
 */
public class Site extends Asset
{

    GeoPosition position;

    public Site(String name, double latitude, double longitude, String authShortName, int group, float risk,
            int region, boolean showOnTemplate, double minMmi)
    {
        super(name, authShortName, group, risk, "S", region, showOnTemplate, minMmi);
        position = new GeoPosition(latitude, longitude);
    }

    @Override
    public double getDistanceTo(final GeoPosition location)
    {
        // The distance is stored through setDistance because Task.getDistance later reads it back
        // from non-area assets without recomputing.
        double distance = position.getDistance(location);
        setDistance(distance);
        return distance;
    }

    public double getLongitude()
    {
        return position.getLongitude();
    }

    public double getLatitude()
    {
        return position.getLatitude();
    }

    @Override
    public boolean isWithinTaskThreshold(Task task, final double magnitude, final GeoPosition eqPos)
    {
        // The range is half-open: for threshold 4 and maxThreshold 6, MMI 4 and 5 pass but 6 does
        // not.
        if (getMmiInt() >= task.getThreshold() && getMmiInt() < task.getMaxThreshold())
        {
            // Only ever sets the flag to true; a failed check leaves any earlier true value in
            // place.
            setAboveThreshold(true);
            return true;
        }
        else
            return false;
    }
}
