package com.garderel.fileformat.json;

import org.json.JSONStringer;

/**Class for managing JSON magnitude object, basically the magnitude value and
   the magnitude type (ML, Mw etc).
 */
public class JsonMagnitude extends Json
{
    public static String KEY_VALUE = "value";
    public static String KEY_TYPE = "type";

    public float _mag = 0;
    /**
     * Stays "ML" until insert() is given another type.
     */
    public String _magType = "ML";

    public JsonMagnitude()
    {
    }

    public JsonMagnitude(final float mag, final String magType)
    {
        insert(mag, magType);
    }

    /**
     * Both constructors call this, and final stops a subclass from changing what construction
     * does.
     */
    public final void insert(final float mag, final String magType)
    {
        _mag = mag;
        _magType = magType;
    }

    /** Appends json representation of this object to stringer.
     */
    public void append(final JSONStringer stringer)
    {
        stringer.object();
            stringer.key(KEY_VALUE);
            // Rounded to one decimal place here against three for positions.
            stringer.value(java.math.BigDecimal.valueOf(_mag).setScale(1, java.math.RoundingMode.HALF_UP));
            stringer.key(KEY_TYPE);
            stringer.value(_magType);
        stringer.endObject();
    }
}
