package com.garderel.fileformat.json;

import com.garderel.util.SeisCalendar;

import java.util.AbstractList;

import org.json.JSONStringer;

/** Base class for objects written as JSON, with helper methods.
 */
public abstract class Json
{
    /** Concrete implementations of this subclass must implement their JSON
        appending method here.
        @param stringer writes object to JSON using 'stringer'.
    */
    public abstract void append(JSONStringer stringer);

    /** Returns JSON string.
     */
    public String toString()
    {
        // A fresh stringer is built on every call, so the text always reflects the fields as they
        // are at that moment.
        JSONStringer stringer = new JSONStringer();
        append(stringer);

        return stringer.toString();
    }

    /** @param cal the time to format.
     *  @param decPlaces number of decimal places on the seconds.
     *  @return date/time text with "-" as the date separator.
     */
    public static String getCalendarStr(final SeisCalendar cal,
                                final int decPlaces)
    {
        return cal.getDateTimeText("-", true, decPlaces);
    }

    /**
     * Builds a "key":[...] fragment by hand rather than through a stringer, e.g. key "a" with
     * values x and y gives "a":["x","y"].
     */
    public static String getArrayString(final String key,
                                        final AbstractList<String> values)
    {
        String json = "\"" + key + "\":[";

        for(String v : values)
        {
            json += "\"" + v + "\",";
        }
        // Drops the comma after the last value. An empty list gives "key":[].
        if (json.endsWith(","))
        {
            json = json.substring(0, json.length()-1);
        }
        json += "]";

        return json;
    }

}
