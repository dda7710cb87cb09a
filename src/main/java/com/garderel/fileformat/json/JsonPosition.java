/*
 * Holds a latitude and longitude and writes them as a two-key JSON object, each rounded to three
 * decimals. insert or direct field assignment fills the values, and append or the inherited
 * toString produces the text.
 */
package com.garderel.fileformat.json;

import com.garderel.geo.GeoPosition;

import org.json.JSONStringer;

/**JSON class to represent position/location.
 */
public class JsonPosition extends Json
{
    public static String KEY_POSITION = "position";
    public static String KEY_LATITUDE = "latitude";
    public static String KEY_LONGITUDE = "longitude";
    public static String KEY_ALTITUDE = "altitude";

    public double _latitude = 0;
    public double _longitude = 0;
    public double _elevation = 0;

    public JsonPosition()
    {
    }

    public JsonPosition(final GeoPosition geo)
    {
        insert(geo);
    }

    /**
     * A null position leaves the previous values in place; elevation is not set here, and append
     * does not write it.
     */
    public final void insert(final GeoPosition geo)
    {
        if (geo != null)
        {
            _latitude = geo.getLatitude();
            _longitude = geo.getLongitude();
        }
    }

    /** Appends json representation of this object to stringer.
     */
    public void append(final JSONStringer stringer)
    {
        stringer.object();
            stringer.key(KEY_LONGITUDE);
            // BigDecimal.valueOf goes through the double's decimal text and HALF_UP rounds ties
            // away from zero, so 144.5678 becomes 144.568 and -37.1234 becomes -37.123.
            stringer.value(java.math.BigDecimal.valueOf(_longitude).setScale(3, java.math.RoundingMode.HALF_UP));
            stringer.key(KEY_LATITUDE);
            stringer.value(java.math.BigDecimal.valueOf(_latitude).setScale(3, java.math.RoundingMode.HALF_UP));
        stringer.endObject();
    }

    public static void main(String[] args)
    {
        JsonPosition pos = new JsonPosition();
        pos._latitude = -37.1234;
        pos._longitude = 144.5678;
        System.out.println(pos.toString());
    }
}
