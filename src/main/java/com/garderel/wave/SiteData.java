package com.garderel.wave;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.MagnitudeMLv;
import com.garderel.sitestatus.HistogramStatus;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.filter.BandIIRFilter;
import com.garderel.wave.filter.SiteFilters;
import com.garderel.wave.stalta.StaLtaSettings;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A SiteData object contains Channel data objects, each able to hold
 * multiple waveform data objects. Uses Arrival objects.
 */
public class SiteData extends SeisItem {

    /**
     * Number of azimuth samples used to compute the average azimuth.
     *
     * @see getAzimuth()
     */
    static final int NUM_AZIMUTH_SAMPLES = 10;

    private SiteStatus fSiteStatus = new SiteStatus();
    /** STA LTA Settings. */
    public StaLtaSettings _staLtaSettings = new StaLtaSettings();
    /** Time offset from UTC in fraction of hours from GMT. */
    public double _localTimeOffset = 0;

    private double _sync;
    /** Display order for plotted traces. */
    public int _displayOrder = 0;
    /** Short names of default channels to display. */
    public LinkedList<String> _displayChans = new LinkedList<String>();
    /** used to store the Richter magnitudes. */
    private MagnitudeMLv magnitudeMLv = null;

    private double peakVerticalDisplacement = -1.0;
    /** Filter frequency and P and S times that peakVerticalDisplacement was computed for. */
    private String peakKey = null;
    private double hypocentralDistance = -1.0;
    private String fNetwork = "";
    private String _locationId = "";
    private String _locationName = null;

    public SiteData() {
        super();
    }

    public SiteData(String name) {
        super(name);
    }

    public void setSerialNo(String sn) {
        fSiteStatus.fSerialNo = sn;
    }

    public String getSerialNo() {
        return fSiteStatus.fSerialNo;
    }

    /**
     * Appends the serial no. to the station name. Used to make unique
     * station/siteData names in the station selection dialog.
     *
     * @return station name with serial number concatenated.
     */
    public String getStationWithId() {
        // A site named ABC with serial 123 gives "ABC.123".
        return getName() + "." + getSerialNo();
    }

    /**
     * Sets latitude, longitude, and elevation of the station.
     *
     * @param latitude
     * @param longitude
     * @param elevation
     */
    public void setLocation(double latitude, double longitude, double elevation) {
        fSiteStatus.fPosition.setGeo(latitude, longitude);
        fSiteStatus.fElevation = elevation;
    }

    /**
     * @return site latitude in decimal degrees
     */
    public double getLatitude() {
        return fSiteStatus.fPosition.getLatitude();
    }

    /**
     * @return site longitude in decimal degrees
     */
    public double getLongitude() {
        return fSiteStatus.fPosition.getLongitude();
    }

    /**
     * @return site location
     */
    public GeoPosition getPosition() {
        return fSiteStatus.fPosition;
    }

    /**
     * @return local time offset from GMT in hours
     */
    public double getFileLocalOffsetHours() {
        return fSiteStatus.fUTCLocalOffsetHours;
    }

    /**
     * @return true if lat,lon inside valid range
     */
    public boolean isLocationOK() {
        double lat = fSiteStatus.fPosition.getLatitude();
        double lon = fSiteStatus.fPosition.getLongitude();
        // Latitude is checked inclusively within [-90, 90]. Longitude must lie strictly within
        // (-360, 360), so both -180..180 and 0..360 conventions pass.
        return (lat >= -90. && lat <= 90.) && (lon > -360. && lon < 360.);
    }

    /**
     * @return elevation in (meters)
     */
    public double getElevation() {
        return fSiteStatus.fElevation;
    }

    /**
     * @param elevation in (meters)
     *
     */
    public void setElevation(double elevation) {
        if (fSiteStatus != null) {
            fSiteStatus.fElevation = elevation;
        }
    }

    /**
     * propagates the sync value to contained channelData objects as well.
     */
    @Override
    public void setSync(double d) {
        // _sync must be assigned first, because the loop pushes getOffset(), which is derived from
        // _sync, into every channel's waveforms, filtered wave and arrivals.
        _sync = d;
        ArrayList<Channel> chans = getChannelsNoSort();

        for (Channel chan : chans) {
            chan.getWaveforms().setOffset(getOffset());
            if (chan.fFilteredWave != null) {
                chan.fFilteredWave.setOffset(getOffset());
            }
            chan.setArrivalOffset(getOffset());
        }
    }

    /**
     * Accessor for the description of the site.
     *
     * @param d the text to set the description to.
     */
    public void setDescription(String d) {
        _description = d;
        if (_description != null) {
            _description = _description.trim();
        }
    }

    /**
     * Sets the location name of the site.
     *
     * @param l the text to set the location name to.
     */
    public void setLocationName(String l) {
        _locationName = l;
        if (_locationName != null) {
            _locationName = _locationName.trim();
        }
    }

    /**
     * Sets the time the local time zone offset from UTC in fraction of hours.
     *
     * @param d the delta from UTC in hours.
     */
    public void setOffset(double d) {
        // The sync value encodes the UTC offset so that getOffset() returns d again. For d >= 0 it
        // stores 60 - d (5 becomes 55), and for d < 0 it stores -d (-3 becomes 3). getOffset()
        // treats sync above 30 as the first case, so the round trip holds only for -30 <= d < 30.
        double sync;
        if (d >= 0) {
            sync = 60. - d;
        } else {
            sync = -d;
        }
        setSync(sync);
    }

    /**
     * Accessor for the SiteStatus object.
     *
     * @return the SiteStatus object associated with this site.
     */
    public SiteStatus getSiteStatus() {
        return fSiteStatus;
    }

    public void setSiteStatus(SiteStatus ss) {
        fSiteStatus = ss;
    }

    public SeisItem getSeisItem() {
        // Returns the grandparent, meaning the parent's parent. It is null when there is no
        // parent.
        SeisItem parent = null;
        if (fParent != null) {
            parent = fParent.getParent();
        }
        return parent;
    }

    @Override
    public double getSync() {
        return _sync;
    }

    /**
     * @return location name as string, may be empty
     */
    public String getLocationName() {
        return _locationName;
    }

    /**
     * Accessor method for the description of the site or the station name.
     *
     * @param maxlen The maximum length of the description.
     * @return the description or station name.
     */
    public String getStationOrDescription(int maxlen) {

        // Falls back to station name plus serial. A description exactly maxlen long is returned
        // whole by substring.
        if (_description == null || getDescription().length() == 0) {
            return getStationWithId();
        }

        // shorter than max length, return all of it
        if (_description.length() < maxlen) {
            return _description;
        }

        return _description.substring(0, maxlen);
    }

    /**
     * @param maxlen the maximum number of chars
     * @return returns the location name or location id
     */
    public String getLocationIdOrName(int maxlen) {

        // Falls back to the MiniSEED location of the first channel set, which may be "".
        if (_locationName == null || _locationName.length() == 0) {
            return getMiniSeedLocation();
        }

        // shorter than max length, return all of it
        if (_locationName.length() < maxlen) {
            return _locationName;
        }

        return _locationName.substring(0, maxlen);
    }

    /**
     * Accessor method for the offset of the site.
     *
     * @return The delta time offset of the site from UTC (in hours).
     */
    @Override
    public double getOffset() {
        // Inverse of setOffset(): a sync of 55 gives 5 and a sync of 3 gives -3. A sync of exactly
        // 30 falls in the second branch and gives -30.
        double offset;
        if (_sync > 30.) {
            offset = 60. - _sync;
        } else {
            offset = -_sync;
        }
        return offset;
    }

    /**
     * Computes and returns the local azimuth of the station. This method uses
     * the ratio of the north and east recordings over NUM_AZIMUTH_SAMPLES
     * samples starting at the given time.
     *
     * @return the azimuth of the site (in radians).
     */
    public float getAzimuth(SeisCalendar cal) {
        // -99999 is the sentinel for "no azimuth". It is returned when there is no channel set, no
        // north or east channel, no first waveform, or when the start sample lies outside either
        // waveform.
        float azimuth = -99999f;
        ChannelSet group = (ChannelSet) getFirstChild();

        if (group == null) {
            return azimuth;
        }

        // look for north channel
        Channel n = (Channel) group.getChild('n');
        if (n == null) {
            n = (Channel) group.getChild('N');
        }
        if (n == null) {
            n = (Channel) group.getChild('y');
        }
        if (n == null) {
            n = (Channel) group.getChild('Y');
        }
        if (n == null) {
            n = (Channel) group.getChild('2');
        }

        // look for east channel
        Channel e = (Channel) group.getChild('e');
        if (e == null) {
            e = (Channel) group.getChild('E');
        }
        if (e == null) {
            e = (Channel) group.getChild('x');
        }
        if (e == null) {
            e = (Channel) group.getChild('X');
        }
        if (e == null) {
            e = (Channel) group.getChild('1');
        }

        // abort if can't find
        if (n == null || e == null) {
            return azimuth;
        }

        // look for data for the north and east channels
        Waveform wn = n.getWaveforms().first();
        Waveform we = e.getWaveforms().first();
        int zeroCount = 0;
        if (wn != null && we != null) {
            float[] tan = Prof.newFloat(NUM_AZIMUTH_SAMPLES);
            int npos = wn.getSampleNumAtCalendar(cal);
            int epos = we.getSampleNumAtCalendar(cal);
            int nNum = wn.getNumSamples();
            int eNum = we.getNumSamples();
            float nOffset = wn.getZeroOffset();
            float eOffset = we.getZeroOffset();

            if (npos >= 0 && epos >= 0 && npos < nNum && epos < eNum) {
                for (int i = 0; i < NUM_AZIMUTH_SAMPLES; i++) {
                    // Samples past the end of either waveform, like zero north samples, are marked
                    // with the sentinel and counted in zeroCount. That keeps them out of both the
                    // sum and the divisor.
                    if (npos + i < nNum && epos + i < eNum) {
                        float nsample = wn.getSample(npos + i) - nOffset;
                        float esample = we.getSample(epos + i) - eOffset;
                        // don't divide by zero
                        if (nsample != 0) {
                            tan[i] = esample / nsample;
                        } else {
                            tan[i] = -99999f;
                            zeroCount++;
                        }
                    } else {
                        tan[i] = -99999f;
                        zeroCount++;
                    }
                }
                // compute average of valid tangents so azimuth is valid
                azimuth = 0;
                for (int i = 0; i < NUM_AZIMUTH_SAMPLES; i++) {
                    if (tan[i] > -9999) {
                        azimuth += tan[i];
                    }
                }
                if (zeroCount < NUM_AZIMUTH_SAMPLES) {
                    azimuth = azimuth / (float) (NUM_AZIMUTH_SAMPLES - zeroCount);
                    azimuth = (float) Math.atan(azimuth);
                } else {
                    azimuth = -99999f;
                }
            } // end if north & east sample position valid
        } // if have data for this north

        return azimuth;
    }

    @Override
    public void merge(SeisItem si) {
        SiteData site = (SiteData) si;
        // copy site status if not already one, or if old one lacking info
        SiteStatus ss2 = site.getSiteStatus();
        // The other site's status replaces ours with a clone when ours is missing, when ours has
        // the -1 battery voltage while the other's is positive, or when ours has an empty serial
        // while the other's does not. Channel sets are merged afterwards in every case.
        if (fSiteStatus == null) {
            fSiteStatus = ss2.clone();
        } else if (fSiteStatus.fBatteryVoltage == -1. && ss2.fBatteryVoltage > 0.) {
            fSiteStatus = ss2.clone();
        } else if (fSiteStatus.fSerialNo.length() == 0 && ss2.fSerialNo.length() > 0) {
            fSiteStatus = ss2.clone();
        }

        super.merge(si); // merge channel sets
    }

    /**
     * Sets the SiteStatus object for this site.
     *
     * @param status the SiteStatus object.
     */
    public void putSiteStatus(SiteStatus status) {
        // A null status is ignored. Unlike setSiteStatus(), this copies STA and LTA into
        // _staLtaSettings.
        if (status != null) {
            fSiteStatus = status;

            // copy sta lta info to accessable field
            _staLtaSettings.fSta = status.fSta;
            _staLtaSettings.fLta = status.fLta;
        }
    }

    /**
     * Removes the Arrival with the specified phase name from all child
     * channelData objects.
     *
     * @param phase the phase of the Arrival to remove.
     * @return true if the Arrival has been removed.
     */
    public boolean removeArrival(String phase) {
        boolean done = false;

        ArrayList<Channel> chans = getChannelsNoSort();

        for (Channel chan : chans) {
            if (chan.removeArrival(phase)) {
                done = true;
            }
        }
        return done;
    }

    /**
     * Removes the Arrivals with the specified phase name from all child
     * ChannelData objects.
     *
     * @param phase the text specifying the phase of the Arrivals to remove.
     */
    public void removeArrivals(String phase) {
        ArrayList<Channel> chans = getChannelsNoSort();

        LinkedList<Arrival> remove;
        for (Channel chan : chans) {
            AbstractList<Arrival> arrivals = chan.getArrivals();
            if (arrivals == null) {
                continue;
            }

            // list of objects to remove since can't remove while iterating
            remove = new LinkedList<Arrival>();
            for (Arrival arr : arrivals) {
                if (arr.getPhaseName().equals(phase)) {
                    remove.add(arr);
                }
            }
            arrivals.removeAll(remove);
        }
    }

    /**
     * @return Arrivals for this site between times start and end.
     */
    public ArrayList<Arrival> getArrivalsBetween(SeisCalendar start, SeisCalendar end) {
        ArrayList<Arrival> arrs = new ArrayList<Arrival>();

        ArrayList<Channel> chans = getChannelsNoSort();

        for (Channel chan : chans) {
            if (chan == null || chan.getArrivals() == null) {
                continue;
            }

            for (Arrival arr : chan.getArrivals()) {
                if (arr == null) {
                    continue;
                }

                // Both bounds are exclusive, so arrivals exactly at start or end are left out.
                if (arr.getTime().after(start) && arr.getTime().before(end)) {
                    arrs.add(arr);
                }
            }
        }

        return arrs;
    }

    /**
     * Removes the Arrival with the specified phase name from all child
     * channelData objects.
     *
     * @param phase the phase of the expectedArrival to remove.
     * @return true if the expectedArrival has been removed.
     */
    public boolean removeExpectedArrival(String phase) {
        boolean done = false;

        // look in set of channels
        ArrayList<Channel> chans = getChannelsNoSort();

        for (Channel chan : chans) {
            if (chan.removeExpectedArrival(phase)) {
                done = true;
            }
        }

        return done;
    }

    /**
     * Adds an Arrival object to the site. First, the existing Arrival with the
     * same phase name is removed, and then it is added to the arrival's own
     * channel if it belongs to this site, otherwise to the first channel that
     * is not GPS.
     *
     * @param arr the arrival to be added to the site.
     */
    public void addArrival(WaveArrival arr) {
        addArrival(arr, true);
    }

    /*
     * * Adds an Arrival object to the site.
     * First, if unique, the existing Arrivals with the same phase name are removed,
     * and then it is added to the arrival's own channel if it belongs to this site,
     * otherwise to the first channel that is not GPS.
     * @param arr the arrival to be added to the site.
     * @param unique true if only one arrival of this name allowed for the site.
     */
    public void addArrival(WaveArrival arr, boolean unique) {
        if (arr == null) {
            return;
        }
        if (unique) {
            // This removes every arrival with the same phase from all channels of the site, not
            // only from the target channel.
            removeArrivals(arr.getPhaseName());
        }

        Channel chan = arr.getChannel();
        if (chan != null && getChannelsNoSort().contains(chan)) {
            chan.addArrival(arr);
        } else {
            // put in first waveform channel that's not GPS
            ArrayList<Channel> chans = getChannelsNoSort();
            if (chans == null) {
                return;
            }
            for (Channel ch : chans) {
                chan = ch;
                // Channels with short name 'G' are skipped. If every channel is 'G', or there are
                // no channels, the arrival is silently dropped.
                if (chan.fShortName == 'G') {
                    continue;
                }
                chan.addArrival(arr);
                break;
            }
        }
    }

    /**
     * arr must not be null. The expected arrival goes to the first channel in sorted order, while
     * addArrival uses the unsorted channel list.
     */
    public void addExpectedArrival(WaveArrival arr) {
        // remove the arrival of that type first
        removeExpectedArrival(arr.getPhaseName());
        Channel chan = null;
        SortedChannels chans = getChannels();
        if (chans != null && !chans.isEmpty()) {
            chan = chans.first();
        }
        if (chan != null) {
            chan.addExpectedArrival(arr);
        }
    }

    /**
     * @return the first vertical velocity channel with waveforms for this site
     */
    public Channel getVerticalVelocityChannel() {
        // Units 2 means velocity. Channels without waveforms are skipped, and null is returned
        // when none qualifies.
        Channel chan, compchan = null;
        ArrayList<Channel> chans = getChannelsNoSort();
        if (chans != null) {
            for (Channel ch : chans) {
                chan = ch;
                // units 2 is velocity
                if (chan.isVertical()
                        && chan.getUnits() == VELOCITY) {
                    if (chan.hasWaveforms()) {
                        compchan = chan;
                        break;
                    }
                }
            }
        }
        return compchan;
    }

    public Channel getAChannel() {
        ArrayList<Channel> chans = getChannelsNoSort();
        Channel chan = null;
        if (chans != null && !chans.isEmpty()) {
            chan = chans.get(0);
        }
        return chan;
    }

    @Override
    public SeisItem getChild(String name) {

        SeisItem child = null;

        // child is always null here, so this returns early only when there are no children.
        if (fChildren == null || child != null) {
            return child;
        }

        // A null or empty name is searched for as "_".
        if (name == null || name.length() == 0) {
            name = "_";
        }

        String trimmed = name.trim();
        // first search by name
        for (SeisItem aChild : fChildren.values()) {
            if (aChild.getName().trim().equals(trimmed)) {
                child = aChild;
                break;
            }
        }

        // second, search by name substring
        if (child == null) {
            // The fallback matches only the first character of the untrimmed name, and only for
            // names longer than two characters. "Z-vert" finds a child named "Z", but "Zv" finds
            // nothing.
            if (name.length() > 2) {
                trimmed = name.substring(0, 1);
                for (SeisItem aChild : fChildren.values()) {
                    if (aChild.getName().trim().equals(trimmed)) {
                        child = aChild;
                        break;
                    }
                } // end of for
            }
        } // end of search 2

        return child;
    }

    public void calcMagnitudeMLv(double pVelocity, double sVelocity, String equation, float hz) {
        if (magnitudeMLv == null) {
            magnitudeMLv = new MagnitudeMLv();
        }

        if (getArrival("P") == null || getArrival("S") == null) {
            magnitudeMLv.setHasValue(false);
            return;
        }

        // Prefer a vertical velocity channel. Otherwise take any vertical channel that has
        // waveforms, as long as its count converter has nonzero units.
        Channel verticalChan = getVerticalVelocityChannel();
        if (verticalChan == null) {
            ArrayList<Channel> verticalChannels = getVerticalChannels();
            if (!verticalChannels.isEmpty()) {
                for (Channel vertical : verticalChannels) {
                    if (vertical.hasWaveforms()) {
                        verticalChan = vertical;
                        break;
                    }
                }
            }
        }
        // units 0 means no conversion from counts
        if (verticalChan == null || verticalChan.fCountConverter == null
                || verticalChan.fCountConverter.getUnits() == UNKNOWN) {
            magnitudeMLv.setHasValue(false);
            return;
        }
        SeisCalendar pTime = getArrival("P").getTime();
        SeisCalendar sTime = getArrival("S").getTime();
        SeisCalendar length = verticalChan.getStopCalendar();
        SeisCalendar start = new SeisCalendar(pTime);
        SeisCalendar end = endOfWaveSection(pTime, sTime, length);
        peakVerticalDisplacement = verticalChan.getDisplacementPeak(start, end, hz);
        peakKey = peakKeyOf(hz, pTime, sTime);
        hypocentralDistance = hypocentralDistanceApprox(pTime, sTime);

        try {
            // Any exception from setEquation is ignored, and the computation proceeds.
            magnitudeMLv.setEquation(equation);
        } catch (Exception ex) {
        }
        magnitudeMLv.setPeak((float) peakVerticalDisplacement);
        magnitudeMLv.getValue(hypocentralDistance, hypocentralDistance);

        // An existing AML arrival is kept, so later calls do not update its amplitude.
        if (getArrival("AML") == null) {
            WaveArrival arr = new WaveArrival();
            arr.setOnset(' ');
            arr.setFirstMotion(' ');
            arr.phase = "AML";
            arr.setChannel(verticalChan);
            arr.setTime(start);
            arr.amplitude = (float) peakVerticalDisplacement;
            arr.ampunits = 'd';
            addArrival(arr);
        }
    }

    private float timeDifference(SeisCalendar pTime, SeisCalendar sTime) {
        // deltaMillisecs' sign depends on argument order, so callers take the absolute value of
        // the result.
        float elapsedTime = pTime.deltaMillisecs(sTime);
        return elapsedTime / 1000f;
    }

    private double hypocentralDistanceApprox(SeisCalendar pTime, SeisCalendar sTime) {
        // The S-P gap in seconds is scaled by a fixed factor of 8. An S-P of 5 s gives 40. The
        // result is also stored in the hypocentralDistance field.
        hypocentralDistance = Math.abs(timeDifference(pTime, sTime) * 8.0f);
        return hypocentralDistance;
    }

    private double hypocentralDistance(SeisCalendar pTime, SeisCalendar sTime,
            double pVel, double sVel) {
        // distance from the S-P time and constant P and S velocities
        hypocentralDistance = Math.abs(timeDifference(pTime, sTime) / (1.0 / sVel - 1.0 / pVel));
        return hypocentralDistance;
    }

    private SeisCalendar endOfWaveSection(SeisCalendar pTime, SeisCalendar sTime, SeisCalendar max) {

        SeisCalendar endTime = new SeisCalendar(pTime);
        // three times the S-P time past the P arrival, at least 4 milliseconds
        int timePeriod = (int) Math.max(4, 3 * Math.abs(pTime.deltaMillisecs(sTime)));

        endTime.addMilliseconds(timePeriod);

        if (endTime.after(max)) {
            // When capped, the returned calendar is the max object itself, not a copy. Mutating
            // the result changes the caller's max.
            endTime = max;
        }

        return endTime;
    }

    public MagnitudeMLv getMagnitudeMLv() {
        if (magnitudeMLv == null) {
            magnitudeMLv = new MagnitudeMLv();
        }
        // A missing P or S marks the result as having no value, but no recalculation happens here.
        if (getArrival("P") == null || getArrival("S") == null) {
            magnitudeMLv.setHasValue(false);
        }

        return (magnitudeMLv);
    }

    /**
     *
     * @param hz the filter frequency to use
     * @param pArr p arrival object
     * @param sArr s arrival object
     * @return compute from start of wave up to time after S-P arrival
     *
     */
    public double getPeakVerticalDisplacement(float hz, WaveArrival pArr, WaveArrival sArr) {
        // if have computed for the same frequency and P and S times return computed
        String key = pArr == null || sArr == null ? null : peakKeyOf(hz, pArr.getTime(), sArr.getTime());
        if (peakVerticalDisplacement > 0. && peakKey != null && peakKey.equals(key)) {
            return peakVerticalDisplacement;
        }

        if (pArr == null || sArr == null) {
            return -1.;
        }

        SeisCalendar cal = pArr.getTime();
        SeisCalendar start = new SeisCalendar(cal);
        SeisCalendar end = new SeisCalendar(sArr.getTime());
        // difference between S and P
        long delta = Math.abs(end.deltaSeconds(start));
        // make start time one minute ahead of arrival
        start.addMinutes(-1);
        // minimum length is 4 seconds
        long minimumSeconds = Math.max(4, (2 * delta));
        // if short record, return
        if (Math.abs(start.deltaSeconds(getStopCalendar())) < minimumSeconds) {
            return -1.;
        }

        // end is four times the S-P time past the S arrival
        end.addSeconds(Math.max(4 * delta, 4));
        Channel verticalChan = getVerticalVelocityChannel();
        if (verticalChan == null) {
            // The fallback takes the first vertical channel whatever its units and whether or not
            // it has waveforms.
            ArrayList<Channel> verts = getVerticalChannels();
            if (verts.isEmpty() || verts.get(0) == null) {
                return -1.;
            }
            verticalChan = verts.get(0);
        }

        // the first minute may have arrivals in the past, ignore
        if (start.before(verticalChan.getStartCalendar())) {
            start = verticalChan.getStartCalendar();
        }
        // the end may be after end of file
        if (end.after(verticalChan.getStopCalendar())) {
            end = verticalChan.getStopCalendar();
        }
        // make a 'short' clone of the file around the P and S
        verticalChan = (Channel) verticalChan.clone(start, end);

        // cut off the end
        start = pArr.getTime();
        SeisCalendar sTime = sArr.getTime();
        end = endOfWaveSection(start, sTime, end);

        // compute the peak vertical displacement and return
        peakVerticalDisplacement = verticalChan.getDisplacementPeak(start, end, hz);
        peakKey = key;
        return peakVerticalDisplacement;
    }

    private static String peakKeyOf(float hz, SeisCalendar pTime, SeisCalendar sTime) {
        return hz + " " + pTime.getMicrosec() + " " + sTime.getMicrosec();
    }

    @Override
    public SeisItem clone() {
        SeisItem obj = super.clone();
        SiteData sd = (SiteData) obj;
        cloneParams(sd);
        return obj;
    }

    private void cloneParams(SiteData sd) {
        // Site status and STA/LTA settings are cloned. The display channel list and MagnitudeMLv
        // are shared by reference, so changes through either copy affect both.
        sd.fSiteStatus = fSiteStatus.clone();
        sd._staLtaSettings = (StaLtaSettings) _staLtaSettings.clone();
        sd._sync = _sync;
        sd._displayOrder = _displayOrder;
        sd._displayChans = _displayChans;
        sd.fNetwork = fNetwork;
        sd._locationId = _locationId;
        sd.magnitudeMLv = magnitudeMLv;
        sd.peakVerticalDisplacement = peakVerticalDisplacement;
        sd.hypocentralDistance = hypocentralDistance;
    }

    @Override
    public Object clone(SeisCalendar start, SeisCalendar stop) {
        Object obj = super.clone(start, stop);
        SiteData sd = (SiteData) obj;
        cloneParams(sd);
        return obj;
    }

    @Override
    public Object minMaxClone(SeisCalendar start, SeisCalendar stop, BandIIRFilter filter) {
        Object obj = super.minMaxClone(start, stop, filter);
        SiteData sd = (SiteData) obj;
        cloneParams(sd);
        return obj;
    }

    @Override
    public Object minMaxCloneSF(SeisCalendar start, SeisCalendar stop, SiteFilters filter) {
        Object obj = super.minMaxCloneSF(start, stop, filter);
        SiteData sd = (SiteData) obj;
        cloneParams(sd);
        return obj;
    }

    /**
     * Create an instance of this class with one channel, one ChannelSet,
     * one Waveform, with a single sine wave for data.
     *
     * @param peak the peak amplitude of the sine wave
     * @param hz the oscillations of the sine wave in Hz
     * @param sps the sample rate in samples per second
     * @param seconds the length of the waveform data
     * @param units the units of this waveform data
     */
    public static SiteData makeSine(float peak, float hz, int sps, int seconds, int units) {
        SiteData sd = new SiteData("SINE");
        ChannelSet cs = new ChannelSet("");
        sd.addChild(cs);
        Channel c = Channel.makeSine(peak, hz, sps, seconds, units);
        cs.addChild(c);
        return sd;
    } // end of makeSine

    public double getHypocentralDistance() {
        return hypocentralDistance;
    }

    public void setHypocentralDistance(double distance) {
        hypocentralDistance = distance;
    }

    public void setNetwork(String network) {
        fNetwork = network;
    }

    /**
     * @return 2 valid characters if possible for the network code
     */
    public String getMiniSeedNetwork() {
        // The result is always two characters. It is blank for empty, UNNAMED or ARCHIVE networks,
        // space-padded for one letter, and otherwise truncated after upper-casing, so "abc" gives
        // "AB". A null network is stored back as "".
        if (fNetwork == null) {
            fNetwork = "";
        }
        String name = fNetwork.trim().toUpperCase();
        if (name.length() == 0 || name.equals("UNNAMED") || name.contains("ARCHIVE")) {
            return "  ";
        }
        if (name.length() == 1) {
            return name + " ";
        }
        return name.substring(0, 2);
    }

    /**
     * for display to user, or editing by user
     */
    public String getMiniSeedNetworkUnedited() {
        return fNetwork;
    }

    public String getLocationId() {
        return _locationId;
    }

    /**
     * @param locId the location id
     */
    public void setLocationId(String locId) {
        _locationId = locId;
    }

    /**
     * Set the arrival amplitude in a units
     */
    public void setArrivalPeaks(int units) {
        Arrival pArr = getArrival("P");
        Arrival sArr = getArrival("S");
        if (sArr == null || pArr == null) {
            return;
        }
        SeisCalendar pTime = pArr.getTime();
        SeisCalendar sTime = sArr.getTime();
        for (Channel chan : getChannelsNoSort()) {
            // Only channels whose units equal the given units get arrival peaks. Both P and S
            // picks are required.
            if (chan.getUnits() != units) {
                continue;
            }
            chan.setArrivalPeaks(pTime, sTime);
        }
    }

    /**
     * puts the histogram in the site status if it belongs to this site
     */
    @Override
    public void addHistogramStatus(HistogramStatus hs) {
        // The site name is compared ignoring case.
        if (hs.fSitename.equalsIgnoreCase(getName()) && fSiteStatus != null) {
            fSiteStatus.fHisto = hs;
        }
    }

    public boolean isGecko() {
        return fSiteStatus.isGecko();
    }

    @Override
    public String toString() {
        String s = getStationWithId() + " Num Chans="
                + getChannelsNoSort().size();
        return s;
    }

    @Override
    public SiteData getSite() {
        return this;
    }

    /**
     * @return the MiniSEED two char location of the first channel set at site
     * or empty string
     */
    public String getMiniSeedLocation() {
        SeisItem si = getFirstChild();
        if (si != null) {
            ChannelSet cs = (ChannelSet) si;
            return cs.getMiniSeedLocation();
        }
        return "";
    }

    /**
     * @return true if any channel is in units of velocity
     */
    public boolean hasVelocityChannel() {
        boolean siteHasVelocityChan = false;
        ArrayList<Channel> allChans = getChannelsNoSort();
        for (Channel chan : allChans) {
            // Uses the same velocity unit code, 2, as getVerticalVelocityChannel(), but here no
            // waveforms are required.
            if (chan.getUnits() == VELOCITY) {
                siteHasVelocityChan = true;
                break;
            }
        }
        return siteHasVelocityChan;
    }
    
    public WaveArrival makeAmlArrival(float amlFreq) {
        // For each of P and S, a picked arrival is preferred over the expected one. The two are
        // chosen independently.
        if ( (getArrival("P") == null && getExpectedArrival("P") == null)
        || (getArrival("S") == null && getExpectedArrival("S") == null) ) {
            return null;
        }
        
        Channel channel = getVerticalVelocityChannel();
        if (channel == null
                || channel.getCountConverter() == null) {
            return null;
        }
        WaveArrival pArr = getArrival("P");
        pArr = pArr != null ? pArr : getExpectedArrival("P");
        WaveArrival sArr = getArrival("S");
        sArr = sArr != null ? sArr : getExpectedArrival("S");
        SeisCalendar cal = new SeisCalendar(pArr.getTime());
        WaveArrival arr = new WaveArrival();
        arr.setOnset(' ');
        arr.setFirstMotion(' ');
        arr.phase = "AML";
        arr.setChannel(channel);
        arr.setTime(cal);

        // getPeakVerticalDisplacement() reuses a stored peak only when it was computed for the same
        // frequency and P and S times. The arrival built here is not added to the site.
        double amplitude = getPeakVerticalDisplacement(amlFreq, pArr, sArr);
        if (amplitude < 0) {
            return null;
        }
        arr.amplitude = (float) amplitude;
        arr.ampunits = 'd';

        return arr;
    }
    
}
