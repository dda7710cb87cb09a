package com.garderel.fileformat.json.wave;

import com.garderel.fileformat.json.Json;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/** Represents a collection of channels as a JSONStringer.
 */
public class JsonChannels extends Json
{
    /**
     * Fixed capacity. Channels beyond 256 are silently dropped.
     */
    static final int MAX = 256;

    private final JsonChannel[] _channels = new JsonChannel[MAX];
    private int _num = 0;
    private long _epoch = -1l;
    private String _extraKey = null;
    private String _extraValue = null;

//---------------------------------------------------------------------------
    public void insert(final SortedChannels chans,
                final int hz, final SeisCalendar start,
                final int seconds, final boolean zeroCorrect,
                final boolean useFilteredWave )
    {
        // Same as the full insert with flatlines false.
        insert(chans, hz, start, seconds, zeroCorrect, useFilteredWave, false);
    }

//---------------------------------------------------------------------------
/** Inserts a bunch of channels (up to MAX).
 *  @param chans the channels to add.
 *  @param hz is the new sample rate, (resample if necessary).
 *  @param start the start of the waveform
 *  @param seconds the duration of the waveform
 *  @param zeroCorrect iff true, correct waveform for its zero offset.
 *  @param useFilteredWave iff true then use the filtered wave instead of the
 *  raw waveform.
 */
    public void insert(final SortedChannels chans,
                final int hz, final SeisCalendar start,
                final int seconds, final boolean zeroCorrect,
                final boolean useFilteredWave, final boolean flatlines)
    {
        final int nchans = chans.size();
        // New channels are appended after the existing ones. For example, with _num at 250 and 10
        // new channels, only the first 6 are taken and _num is capped at 256.
        for(int i=_num; i<Math.min(MAX, nchans + _num); i++)
        {
            Channel chan = chans.getChannel(i-_num);
            _channels[i] = new JsonChannel();
            _channels[i].insert(chan, i, hz, start, seconds, zeroCorrect,
                        useFilteredWave, flatlines);
        }
        _num += nchans;
        if (_num > MAX) _num = MAX;
    }

    public void setEpoch(final long epoch)
    {
        _epoch = epoch;
    }

//---------------------------------------------------------------------------
/** Appends json representation of these channels to stringer.
 */
    @Override
    public void append(final JSONStringer stringer)
    {
        // Layout is the "channels" array, then "epoch" and the extra pair only when they are set,
        // as keys of the object the stringer has open.
        stringer.key("channels");

            stringer.array();

            for(int i=0; i<_num; i++)
            {
                if (_channels[i] != null)
                    _channels[i].append(stringer);
            }

            stringer.endArray();

            // The default of -1, or any value that is not positive, leaves the key out.
            if (_epoch > 0)
            {
                stringer.key("epoch");
                stringer.value(_epoch);
            }

            // Written only when both key and value have been given through setExtras().
            if (_extraKey != null && _extraValue != null)
            {
                stringer.key(_extraKey);
                stringer.value(_extraValue);
            }
    }

//---------------------------------------------------------------------------
/** Returns a SiteDataSet containing all the data in arr.
    Note that each JSONObject must contain at least a "site"
 */
    public static SiteDataSet read(final JSONArray arr) throws Exception
    {
        SiteDataSet sds = new SiteDataSet("json");
        for(int i=0; i<arr.length(); i++)
        {
            JSONObject obj = arr.getJSONObject(i);
            if (obj != null)
            {
                JsonChannel.read(obj, sds);
            }
        }
        return sds;
    }

//---------------------------------------------------------------------------
    void setExtras(final String extraKey, final String extraValue)
    {
        _extraKey = extraKey;
        _extraValue = extraValue;
    }

}
