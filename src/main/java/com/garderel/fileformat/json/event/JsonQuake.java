/*
 * Converts an earthquake between in-memory fields and a JSON object. append wraps the place,
 * magnitude and position in JsonPlace, JsonMagnitude and JsonPosition helpers and nests their
 * objects under fixed keys. readJson parses the same keys back into a Location, using the key
 * constants of those helper classes so that writer and reader agree.
 */
package com.garderel.fileformat.json.event;

import com.garderel.fileformat.json.Json;
import com.garderel.fileformat.json.JsonMagnitude;
import com.garderel.fileformat.json.JsonPlace;
import com.garderel.fileformat.json.JsonPosition;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Place;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisCalendar;

import org.json.JSONObject;
import org.json.JSONStringer;

/**A class for JSON representation and IO of an earthquake.
*/
public class JsonQuake extends Json
{
    static String KEY_ID = "id";
    static String KEY_TIME = "time";
    static String KEY_WAVEIMAGE = "waveimage";
    static String KEY_NEARESTPLACE = "nearestplace";
    static String KEY_MAGNITUDE = "magnitude";
    static String KEY_POSITION = "position";

    public static final String EVENTS_KEY = "quakes";

    public int _id = 0;
    public SeisCalendar _time = null;
    public String _waveImage = null;
    public Place _place = null;
    public float _magnitude;
    public String _magType;
    public GeoPosition _pos;

//---------------------------------------------------------------------------
/**
   Appends a json representation of this object to 'stringer'
 */
    public void append(final JSONStringer stringer)
    {
        // The helpers fall back to their defaults when their source is null: no place writes "?",
        // and no position writes 0.000, 0.000.
        JsonPlace place = new JsonPlace(_place);
        JsonMagnitude mag = new JsonMagnitude(_magnitude, _magType);
        JsonPosition pos = new JsonPosition(_pos);

        stringer.object();
            stringer.key(KEY_ID);
            stringer.value(_id);
            stringer.key(KEY_TIME);
            // _time must be set before append, because getCalendarStr calls a method on it; zero
            // decimal places drops the fractional seconds.
            stringer.value(getCalendarStr(_time, 0));
            stringer.key(KEY_WAVEIMAGE);
            stringer.value(_waveImage);
            stringer.key(KEY_NEARESTPLACE);
            place.append(stringer);
            stringer.key(KEY_MAGNITUDE);
            mag.append(stringer);
            stringer.key(KEY_POSITION);
            pos.append(stringer);
        stringer.endObject();
    }

//---------------------------------------------------------------------------
/** Returns a Location object for the JSON object 'json'.
 */
    public static Location readJson(final JSONObject json)
    {
        Location l = new Location(null, null);

        // Each getter throws JSONException when its key is missing or has the wrong type, so the
        // object must carry id, time, magnitude, position and nearestplace.
        l.setTime(new SeisCalendar(json.getString(KEY_TIME)));
        l._eventCode = json.getInt(KEY_ID);
        JSONObject mag = json.getJSONObject(KEY_MAGNITUDE);
        // The magnitude arrives already rounded to one decimal by JsonMagnitude, and the latitude
        // and longitude below are narrowed to float.
        l._locationMag = (float)mag.getDouble(JsonMagnitude.KEY_VALUE);
        l._locMagType = mag.getString(JsonMagnitude.KEY_TYPE);
        JSONObject pos = json.getJSONObject(KEY_POSITION);
        l.setPosition(
            (float)pos.getDouble(JsonPosition.KEY_LATITUDE),
            (float)pos.getDouble(JsonPosition.KEY_LONGITUDE)
        );
        // Only the place name is kept; the region, country and nested position of the nearest
        // place are not read, and neither is waveimage.
        l._place = json.getJSONObject(KEY_NEARESTPLACE).getString(JsonPlace.KEY_PLACE);

        return l;
    }
}
