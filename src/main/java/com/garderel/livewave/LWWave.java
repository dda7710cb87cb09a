/*
 * Holds one queue entry: either a waveform data set or, when the data set is null, a single
 * arrival. Each entry carries an epoch from getMillisec of the data set's start or of the
 * arrival's time. Entries sort newest first through compareTo. The init methods let LWQueue
 * recycle an entry in place. getJson serialises the entry through JsonWaveFormat.
 */
package com.garderel.livewave;

import com.garderel.fileformat.json.wave.JsonWaveFormat;
import com.garderel.seismology.Arrival;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;

import java.util.ArrayList;

//=========================================================
public class LWWave implements Comparable {

    private SiteDataSet _sds = null;
    private ArrayList<Arrival> _arrivals = new ArrayList<>();
    private long _epoch = 0;

    LWWave() {
    }

    LWWave(SiteDataSet sds) {
        init(sds);
    }

    LWWave(Arrival arr) {
        init(arr);
    }

    LWWave(SiteDataSet sds, ArrayList<Arrival> arrivals) {
        init(sds, arrivals);
    }

    /**
     * Clears arrivals left from an earlier use, so a recycled entry carries only the new data set.
     */
    public final void init(SiteDataSet sds) {
        _sds = sds;
        _arrivals.clear();
        _epoch = sds.getStartCalendar().getMillisec();
    }

    public final void init(SiteDataSet sds, ArrayList<Arrival> arrivals) {
        _sds = sds;
        // Keeps the caller's list object itself, so later changes to that list show up in this
        // entry.
        _arrivals = arrivals;
        _epoch = sds.getStartCalendar().getMillisec();
    }

    /**
     * Drops the data set, marking this as an arrival-only entry that getStart and LWQueue.logChans
     * skip.
     */
    public final void init(Arrival arr) {

        _arrivals.clear();
        _arrivals.add(arr);
        _sds = null;

        _epoch = arr.getTime().getMillisec();
    }

    public long getEpoch() {
        return _epoch;
    }

    public SiteDataSet getSds() {
        return _sds;
    }

    public ArrayList<Arrival> getArrivals() {
        return _arrivals;
    }

    public String getJson(int sps) {
        return getJson(sps, null, null);
    }

    /**
     * Returns "" when there is neither data nor an arrival. With sps above 0 and a data set
     * present, simpleDecimate runs on the held set before serialising.
     */
    public String getJson(int sps, String extraKey, String extraValue) {
        String json;
        if (_sds == null && _arrivals.isEmpty()) {
            json = "";
        } else {
            Prof.log("before simpleDecimate");
            if (sps > 0 && _sds != null) {
                _sds.simpleDecimate(sps);
            }
            Prof.log("before getJson");
            json = JsonWaveFormat.getJson(_sds, _arrivals, _epoch, false, false, false, extraKey, extraValue);
        }
        return json;
    }

    public SeisCalendar getStart() {
        if (_sds == null) {
            return null;
        }
        return _sds.getStartCalendar();
    }

    @Override
    public String toString() {
        String s = "[" + _epoch + "] ";
        if (_sds != null) {
            s += _sds.getFilename() + "  ";
            if (_sds.hasWaveforms()) {
                Channel c = _sds.getChannels().get(0);
                s += c.getDottedName() + "  " + c.getStartCalendar() + "  duration=" + c.getDuration();
            } else {
                s += "no waveform";
            }
        }
        return s;
    }

    @Override
    public int compareTo(Object t) {
        LWWave w = (LWWave) t;
        if (this._epoch == w._epoch) {
            return 0;
        }
        return this._epoch < w._epoch ? 1 : -1;
    }
}
