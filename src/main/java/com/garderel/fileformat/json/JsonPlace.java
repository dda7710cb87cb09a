/*
 * Turns a seismology Place into a JSON object holding a nested position plus name, region and
 * country strings. A constructor or insert copies the Place's values into the public fields, and
 * append later writes them in a fixed key order; the fields can also be set directly.
 */
package com.garderel.fileformat.json;

import com.garderel.seismology.Place;

import org.json.JSONStringer;

/**JSON class to represent a place.
 */
public class JsonPlace extends Json
{
    public static String KEY_POSITION = "position";
    public static String KEY_PLACE = "place";
    public static String KEY_REGION = "region";
    public static String KEY_COUNTRY = "country";

    public JsonPosition _pos = new JsonPosition();
    public String _place = "?";
    public String _region = "";
    public String _country = "";

    public JsonPlace()
    {
    }

    public JsonPlace(final Place p)
    {
        insert(p);
    }

    /**
     * A null Place leaves every field at its default, so the object still writes "?" with empty
     * region and country at position 0.000, 0.000.
     */
    public final void insert(final Place p)
    {
        if (p != null)
        {
            _pos.insert(p);
            _place = p.getName();
            _region = p.getRegion();
            _country = p.getCountry();
        }
    }

    /** Appends json representation of this object to stringer.
     */
    public void append(final JSONStringer stringer)
    {
        stringer.object();
            stringer.key(KEY_POSITION);
            _pos.append(stringer);
            stringer.key(KEY_PLACE);
            stringer.value(_place);
            stringer.key(KEY_REGION);
            stringer.value(_region);
            stringer.key(KEY_COUNTRY);
            stringer.value(_country);
        stringer.endObject();
    }

}
