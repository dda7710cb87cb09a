/*
 * Writes a list of arrivals as a JSON array under the key "arrivals", with each element produced
 * by JsonArrival.
 */
package com.garderel.fileformat.json.wave;

import com.garderel.fileformat.json.Json;
import com.garderel.seismology.Arrival;

import java.util.AbstractList;
import java.util.ArrayList;

import org.json.JSONStringer;

/** Writes arrival lines to a JSON stringer.
*/
public class JsonArrivals extends Json
{
    AbstractList<Arrival> _arrivals = new ArrayList<Arrival>();

//------------------------------------------------------------------
    public void insert(final AbstractList<Arrival> arrs)
    {
        // Keeps the caller's list itself, so later changes to that list show up in the next
        // append.
        _arrivals = arrs;
    }

//------------------------------------------------------------------
/** Appends json representation of this object to stringer.
*/
    public void append(final JSONStringer stringer)
    {
        // Starts with a key, so the stringer must already have an object open, and the caller
        // closes it.
        stringer.key("arrivals");
        stringer.array();
        for(Arrival arr : _arrivals)
        {
            JsonArrival ja = new JsonArrival(arr);
            ja.append(stringer);
        }
        stringer.endArray();
    }
}
