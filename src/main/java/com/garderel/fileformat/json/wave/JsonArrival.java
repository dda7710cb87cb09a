package com.garderel.fileformat.json.wave;

import com.garderel.fileformat.json.Json;
import com.garderel.seismology.Arrival;

import org.json.JSONStringer;

/** Writes an arrival line to a JSON stringer.
*/
public class JsonArrival extends Json
{
    /**
     * Must be non-null before append() or getJson() is called.
     */
    Arrival _arr = null;

//------------------------------------------------------------------
/** Creates a reference to the Arrival.
*/
    public JsonArrival(final Arrival arr)
    {
        _arr = arr;
    }

//------------------------------------------------------------------
/** Returns the json string value for _arr.
 */
    public static String getJson(final Arrival arrival)
    {
        JsonArrival ja = new JsonArrival(arrival);
        return ja.toString();
    }

//------------------------------------------------------------------
/** Appends json representation of this object to stringer.
*/
    public void append(final JSONStringer stringer)
    {
        // Keys are written in a fixed order: site, phase, time, initials, authority.
        stringer.object();
            stringer.key("site");
            stringer.value(_arr.getSiteCode());
            stringer.key("phase");
            stringer.value(_arr.phase);
            stringer.key("time");
            // Arrival times keep two decimal places on the seconds, while quake and channel start
            // times are written to whole seconds.
            stringer.value(getCalendarStr(_arr.getTime(), 2));
            stringer.key("initials");
            stringer.value(_arr.pickerInitials);
            stringer.key("authority");
        stringer.value(_arr.authorityInitials);
        stringer.endObject();
    }
}
