/*
 * Moves one waveform channel between a Channel in a SiteDataSet and a JSON object. insert fills
 * the public fields from a Channel: it resamples the chosen waveform, measures a displacement peak
 * and works out the units. append writes those fields, nesting JsonPosition and JsonWaveform, and
 * read does the reverse, rebuilding a Waveform and registering a channel in the given set. insert
 * must run before append, which writes nothing while _start is unset.
 */
package com.garderel.fileformat.json.wave;

import com.garderel.fileformat.json.Json;
import com.garderel.fileformat.json.JsonPosition;
import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.Waveform;
import com.garderel.wave.filter.Decimator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/** Represents a waveform channel in JSON.
*/
public class JsonChannel extends Json
{
    public static String KEY_CHANNEL = "channel";

    public String _site = "????";
    public String _chanName = "????";
    public String _id = ""; // serial no
    public int _chanNum = 0;     // eg 2 of 3
    public JsonPosition _position = new JsonPosition();
    public SeisCalendar _start = null;
    public int _samplesPerSec = 0;
    public double _multiplier = 1.0;
    public String _units = "v";
    public double _peak = 0;
    public JsonWaveform _wave = new JsonWaveform();

//---------------------------------------------------------------------------
/** Inserts 'chan' and settings to insert a json representation of the
    waveform data (insert()).
*/
    public void insert(final Channel chan, final int index, final int hz,
                final SeisCalendar start, final int seconds,
                final boolean zeroCorrect, final boolean useFilter,
                final boolean flatlines)
    {
        _site = chan.getSiteCode();
        _id = chan.getSite().getSerialNo();
        // Names of up to three characters are kept as they are; longer names are replaced by the
        // lower-cased short name.
        if (chan.getName().length() <= 3)
        {
            _chanName = chan.getName();
        }
        else
        {
            _chanName = ("" + chan.getShortName()).toLowerCase();
        }
        _chanNum = index;
        _position.insert(chan.getSite().getSiteStatus().fPosition);
        // Elevation is stored here, but JsonPosition.append writes only longitude and latitude.
        _position._elevation = chan.getSite().getElevation();

        Waveform w;
        if (useFilter)
        {
            w = chan.getFilteredWave();
        }
        else
        {
            w = chan.getWaveform();
        }

        // stop bounds the peak search to the requested window, which is start plus seconds.
        SeisCalendar stop = new SeisCalendar(start);
        stop.addSeconds(seconds);

        if (w != null)
        {
            // hz is passed straight to the decimator; when it is zero or below, the result is also
            // cloned.
            w = Decimator.getResampledWave(w, hz);
            if (hz <= 0)
            {
                w = (Waveform)w.clone();
            }

            // The peak is taken from a copy in displacement units, filtered 2 to 50 Hz; the
            // channel itself keeps its settings.
            Channel disp = (Channel)chan.clone();
            disp.setDisplayUnits(MotionUnits.DISPLACEMENT);
            disp.setFilter(2F, 50F);
            Waveform displacementWave = disp.getFilteredWave();
            if (displacementWave != null)
            {
                float peakCounts = displacementWave.getPeak(start, stop, 2);
                _peak = (double)disp.getTrueValueM(peakCounts) * 1000.0; // in mm
            }
            else
            {
                if (Waveform.OUTOFMEMORY) System.out.println("Waveform.OUTOFMEMORY=true");
                // Without a displacement wave, the channel's own peak is stored as it is, without
                // the millimetre conversion used above.
                _peak = chan.getPeak();
            }

            _wave.insert(w, zeroCorrect, flatlines);
            // The start time and rate come from the resampled wave, so they describe the samples
            // that _wave holds.
            _start = new SeisCalendar(w.getStartCalendar());
            _samplesPerSec = w.getIntSamplesPerSecond();

            // With a count converter, the multiplier and unit letter come from it; otherwise the
            // multiplier stays 1.0 and the unit is looked up from the channel name through
            // TimeSeries.
            CountConverter cc = chan.getCountConverter();
            if (cc != null)
            {
                _multiplier = chan.getCountConverter().getCountsToUnits();
                _units = "" + MotionUnits.UNITSCHAR[cc.getUnits()];
            }
            else
            {
                final int u = TimeSeries.getMiniSeedUnits(_chanName);
                _units = "" + MotionUnits.UNITSCHAR[u];
            }
        }
        else
        {
            // A null waveform leaves _start null, so append later skips this channel altogether.
            System.out.println("NULL wave in " + _site + "." + _chanName);
        }
    }

//---------------------------------------------------------------------------
/** Appends JSON to stringer.
*/
    public void append(final JSONStringer stringer)
    {
        // Without a start time the channel writes nothing, not even an empty object, so an array
        // of channels gets no entry for it.
        if (_start != null)
        {
            stringer.object();
                stringer.key("site");
                stringer.value(_site);
                stringer.key("channame");
                stringer.value(_chanName);
                stringer.key("channum");
                stringer.value(_chanNum);
                stringer.key("id");
                stringer.value(_id);
                stringer.key("position");
                _position.append(stringer);
                stringer.key("start");
                stringer.value(getCalendarStr(_start, 0));
                stringer.key("sps");
                stringer.value(_samplesPerSec);
                stringer.key("multiplier");
                stringer.value(_multiplier);
                stringer.key("units");
                stringer.value(_units);
                stringer.key("peak");
                stringer.value(_peak);
                stringer.key("wave");
                _wave.append(stringer);
            stringer.endObject();
        }
    }

//-------------------------------------------------------------------------
/** Reads JSON-encoded waveform data and assigns it to a 'sds'.
*/
    public static void read(final JSONObject json, final SiteDataSet sds) throws Exception
    {
        // Every key that append writes, except id, must be present: channum and peak are read only
        // to check that they exist, and a missing or mistyped key throws JSONException.
        String site = json.getString("site");
        String chanName = json.getString("channame");
        json.getInt("channum");
        JSONObject pos = json.getJSONObject("position");
        JsonPosition position = new JsonPosition();
        position._longitude = pos.getDouble("longitude");
        position._latitude = pos.getDouble("latitude");
        String startStr = json.getString("start");
        SeisCalendar start = new SeisCalendar(startStr);
        double multiplier = json.getDouble("multiplier");
        String units = json.getString("units");
        json.getDouble("peak");
        JSONArray wave = json.getJSONArray("wave");
        int sps = json.getInt("sps");

        float[] samples = JsonWaveform.read(wave);

        Waveform w = new Waveform();
        long mps = 1l;
        // mps is the sample interval in microseconds: 100 samples per second gives 1000000/100 =
        // 10000, and an sps of 0 keeps 1 to avoid dividing by zero.
        if (sps != 0) mps = 1000000/sps;
        w.insertWaveform(samples, start, samples.length, mps);

        // makeChannel is given "json" and an empty string along with the site and channel name,
        // and the rebuilt wave is then added to the channel's waveforms.
        Channel chan = sds.makeChannel("json", site, "", chanName);
        chan.getWaveforms().addWave(w);

        int unit = 0;
        // The unit index is the first UNITSCHAR entry equal to the first letter of units, or 0 if
        // none matches; an empty units string throws StringIndexOutOfBoundsException.
        for(int i=0; i<MotionUnits.UNITSCHAR.length; i++)
        {
            if (MotionUnits.UNITSCHAR[i] == units.charAt(0))
            {
                unit = i;
                break;
            }
        }
        // The multiplier is narrowed to float for the count converter.
        chan.setCountConverter((float)multiplier, unit);
    }

    public static void main(String[] args)
    {
        JsonChannel c = new JsonChannel();
        c._site = "MLWM";
        c._chanName = "Up V";
        c._chanNum = 2;
        c._position._longitude = -37.1234;
        c._position._latitude = 144.5678;
        c._start = new SeisCalendar("2013-09-05 12:34:56.789");
        c._samplesPerSec = 100;
        c._multiplier = 0.00012345;
        c._units = "v";
        c._peak = 0.00435;
    }
}
