/*
 * Builds earthquake locations from the picks held in a SiteDataSet and writes predicted phases
 * back into it. getArrivals gathers the arrivals of every site that has a valid position and gives
 * each one a Seismograph. doIntelligentLocation hands these to the lazily created
 * HypocenterWithoutDB, starting at the earliest-arriving station, and then refines the result with
 * the parameterless doLocation, which also sets an MLv magnitude. process chains this with
 * makeExpectedArrivals, which adds predicted P/PG/S/SG times and AML arrivals to each site and
 * reloads the arrivals into the hypocenter. doDeferring switches off isolated or badly fitting
 * picks between repeated relocations.
 */
package com.garderel.eqwave.events;

import com.garderel.geo.GeoPosition;
import com.garderel.hypocenter.HypocenterWithoutDB;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.Magnitude;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.BadLocationException;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.seismology.hypocenter.Model;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.CountConvertDictionary;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class WavesEvent {

    static final boolean DEBUG = false;
    protected boolean fExistingEventUpdated = false;
    CountConvertDictionary fCountConverters = null;

    /**
     * doDeferring gives up and returns null when removing loners drops the active P count below
     * this.
     */
    private int _minArrivals = 3;
    /**
     * Threshold used by isLoner: a P pick with no P pick from another site nearer than this is
     * treated as isolated.
     */
    private int _lonerKm = 500;
    private LayerModel _layerModel;
    public boolean _activated = false;
    private SiteDataSet _sds;
    /**
     * Created on the first getHypocenter call and shared by every location method. Methods that
     * read the field directly (getLocationArrivals, setDepthConstraint, updateArrivals) do nothing
     * until some call has created it.
     */
    HypocenterWithoutDB _hypo;
    /**
     * Frequency passed to makeAmlArrival when a site has no AML arrival or its AML amplitude is
     * zero.
     */
    float _amlFreq = 1.25f;

    public WavesEvent(SiteDataSet sds, LayerModel model) {
        _layerModel = model;
        _sds = sds;
    }

    public void setCountConverters(CountConvertDictionary cc) {
        fCountConverters = cc;
    }

    /**
     * Counts distinct site codes, using the map as a set. For example, picks at A, A and B give 2.
     * Codes are compared case-sensitively, unlike isLoner.
     */
    public int numSeismographs(LinkedList<LocationArrival> arrs) {
        HashMap<String, String> names = new HashMap<String, String>();
        int counter = 0;
        for (LocationArrival arr : arrs) {
            String aName = names.get(arr.getSiteCode());
            if (aName == null) {
                names.put(arr.getSiteCode(), arr.getSiteCode());
                counter++;
            }
        }
        return counter;
    }

    /**
     * Refines the shared hypocenter's current Location in place. Without an origin minute or any
     * arrival, it shows a dialog and returns before touching the location.
     */
    public void doLocation() {
        Location loc = getHypocenter().getLoc();
        if (loc._originMinute == null) {
            JOptionPane.showMessageDialog(null,
                    "No arrival date specified.", "eqFocus:No Arrival Date",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (loc._arrivalList == null || loc._arrivalList.size() == 0) {
            JOptionPane.showMessageDialog(null,
                    "No arrival data, please enter some arrivals.",
                    "eqFocus:No Arrival Data", JOptionPane.ERROR_MESSAGE);
            return;
        }
        loc._located = 1;
        try {
            final int MAX_COUNT = 100;
            float oldStdDev = loc._stdDev; // save sd in case relocation fails.
            loc._stdDev = 9999f;  // this makes all residuals even.
            // Stops at the first pass that fails to improve the solution. The old sd is
            // restored only when the first pass fails to improve.
            for (int i = 0; i < MAX_COUNT; i++) {
                loc.doLeastSquares(loc._stdDev); // do location
                if (!loc.isImproved()) {
                    if (i == 0) {  // first pass didn't improve the location, restore the sd.
                        loc._stdDev = oldStdDev;
                    }
                    break;
                }
            }
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(null,
                    "Location calculation failed.\n" + t.toString(),
                    "eqFocus:Location Failed", JOptionPane.ERROR_MESSAGE);
            t.printStackTrace(System.out);
        }
        // This runs even when the loop above threw. The name is built from the magnitude fields as
        // they stand before the MLv update below.
        loc.eventName = loc._originMinute.getDateTimeText("-", false, 0) + " " + loc._locMagType + String.format("%.1f", loc._locationMag);
        loc._locationDate = new SeisCalendar().getUtcTime();
        loc._isLocationDateUTC = true;
        float mlv = _hypo.getMagnitudeMLv();
        loc._locationMag = mlv;
        loc._locMagType = "MLv";
    }

    /**
     * Recomputes MLv from the hypocenter and stores it on the location without relocating.
     */
    public void updateAvgMagnitude() {
        Location loc = getHypocenter().getLoc();
        float mlv = _hypo.getMagnitudeMLv();
        loc._locationMag = mlv;
        loc._locMagType = "MLv";
    }

    /**
     * makeExpectedArrivals runs even when no location was produced. The labelling fields are set
     * only on a non-null result.
     */
    public Location process() {
        LinkedList<Arrival> arrs = getArrivals();
        Location loc = doIntelligentLocation(arrs);
        makeExpectedArrivals();
        if (loc != null) {
            loc._comment = "Located using Waves";
            loc._initials = "Wavs";
            loc._authority = "user";
            loc._quality = "P";
        }
        return loc;
    }

    /**
     * Builds a new Location that is not stored in _hypo, using _hypo's model objects, so the
     * hypocenter must already exist. The solution starts at the earliest-arriving station at depth
     * 10. Stations are then added one at a time, with a least-squares pass after each; a pass that
     * fails is logged and the next station is still added.
     */
    public synchronized Location doLocation(LinkedList<Arrival> arrs) {
        Location loc;
        if (arrs == null || arrs.isEmpty()) {
            return null;
        }
        Arrival arr1;
        Arrival first = arrs.getFirst();
        SeisCalendar firstCal = first.getTime();
        // The comparison is strict, so when two arrivals share the earliest time, the one earlier
        // in the list is kept.
        for (Arrival arr : arrs) {
            if (arr.getTime().before(firstCal)) {
                firstCal = arr.getTime();
                first = arr;
            }
        }
        arr1 = first;

        Seismograph seismo1 = arr1.getSeismograph();

        GeoPosition pos = (GeoPosition) seismo1.getPosition().clone();
        loc = new Location(_hypo.getLayerModelObject(), _hypo.getTableModelObject());
        loc._originMinute = new SeisCalendar(arr1.getTime());
        Magnitude.setEventDate(loc._originMinute);
        loc.setPosition(seismo1.getPosition());
        loc._param.depth = 10f;
        loc._constraint = 3;
        loc._located = 1;

        // Adding arrivals one by one lets each pass start from the solution given by the stations
        // added so far.
        for (Arrival arr : arrs) {
            loc.addSeismograph(arr.getSeismograph());
            loc.updateArrivalData();
            try {
                loc.doLeastSquares(1000f);
            } catch (BadLocationException ex) {
                Logger.getLogger(WavesEvent.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Same refinement loop as the parameterless doLocation: stop at the first pass that does
        // not improve, and restore the old sd only if that happens on the first pass.
        try {
            final int MAX_COUNT = 100;
            float oldStdDev = loc._stdDev; // save sd in case relocation fails.
            loc._stdDev = 9999f;  // this makes all residuals even.
            for (int i = 0; i < MAX_COUNT; i++) {
                loc.doLeastSquares(loc._stdDev); // do location
                if (!loc.isImproved()) {  // if can't improve the location, return it.
                    if (i == 0) {
                        loc._stdDev = oldStdDev;
                    }
                    break;  // get out of here.
                }
            }
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(null,
                    "Location calculation failed.\n" + t.toString(),
                    "eqFocus:Location Failed", JOptionPane.ERROR_MESSAGE);
            t.printStackTrace(System.out);
        }
        // Distance from the first-arriving station to the final solution, printed as a status
        // line.
        double nearestDist = seismo1.getPosition().getDistance(loc.getPosition());
        String str = String.format("Start %s, dpth:%.1f, nearst: %s %.1f,"
                + " sd: %.1f, actve:%d, defr:%d",
                loc.getPosition().toString(),
                loc._param.depth,
                seismo1.getSiteCode(),
                nearestDist,
                loc._stdDev,
                loc._arrivalList.getNumActiveArrivals(),
                loc._arrivalList.getNumDeferredArrivals());
        System.out.println(str);
        return loc;
    }

    /**
     * Returns null for empty input, when the hypocenter cannot be built, or when the initial
     * location throws. Otherwise it loads the arrivals into the shared hypocenter with the depth
     * constrained, starting at the earliest station, then refines with the parameterless
     * doLocation, which also replaces the magnitude with MLv.
     */
    public synchronized Location doIntelligentLocation(LinkedList<Arrival> arrs) {
        Location loc;
        if (arrs == null || arrs.isEmpty()) {
            return null;
        }
        Arrival arr1;
        Arrival first = arrs.getFirst();
        SeisCalendar firstCal = first.getTime();
        for (Arrival arr : arrs) {
            if (arr.getTime().before(firstCal)) {
                firstCal = arr.getTime();
                first = arr;
            }
        }
        arr1 = first;

        Seismograph seismo1 = arr1.getSeismograph();
        HypocenterWithoutDB hypo = null;
        // Passes a copy rather than the station's own position object as the starting point.
        GeoPosition pos = (GeoPosition) seismo1.getPosition().clone();
        try {
            hypo = doLocation(arrs, pos, true);
            loc = hypo != null ? hypo.getLoc() : null;
        } catch (BadLocationException e) {
            loc = null;
            LogFile.add("Error Locating", e);
        }
        if (hypo == null || loc == null) {
            return null;
        }
        double nearestDist = seismo1.getPosition().getDistance(loc.getPosition());
        String str = String.format("Start %s, dpth:%.1f, nearst: %s %.1f,"
                + " sd: %.1f, actve:%d, defr:%d",
                loc.getPosition().toString(),
                loc._param.depth,
                seismo1.getSiteCode(),
                nearestDist,
                loc._stdDev,
                loc._arrivalList.getNumActiveArrivals(),
                loc._arrivalList.getNumDeferredArrivals());
        System.out.println(str);
        // The second status line reuses nearestDist computed before this refinement, so only the
        // position, depth, sd and arrival counts reflect it.
        doLocation();
        str = String.format("Start %s, dpth:%.1f, nearst: %s %.1f,"
                + " sd: %.1f, actve:%d, defr:%d",
                loc.getPosition().toString(),
                loc._param.depth,
                seismo1.getSiteCode(),
                nearestDist,
                loc._stdDev,
                loc._arrivalList.getNumActiveArrivals(),
                loc._arrivalList.getNumDeferredArrivals());
        System.out.println(str);
        double bestStdDev = loc._stdDev;
        return loc;
    }

    /**
     * Each call resets the position to pos, so every relocation restarts from the same point
     * rather than from the previous solution. The arrival data is refreshed first, so activity
     * changes made by the caller take effect. Returns null only when hypo is null.
     */
    public Location redoLocation(GeoPosition pos, boolean constrain,
            HypocenterWithoutDB hypo) throws BadLocationException {
        Location loc = null;
        if (hypo != null) {
            hypo.setConstrained(constrain);
            hypo.getLoc().setPosition(pos);
            loc = hypo.getLoc();
            loc.updateArrivalData();
            hypo.doLocation();
            float mlv = hypo.getMagnitudeMLv();
            loc = hypo.getLoc();
            loc._locationMag = mlv;
            loc._locMagType = "MLv";
        }
        return loc;
    }

    /**
     * Returns null when the hypocenter cannot be built or there are no arrivals. The constraint is
     * applied before locating because constraining also resets the depth to the model's preferred
     * value.
     */
    public HypocenterWithoutDB doLocation(LinkedList<Arrival> arrs,
            GeoPosition pos, boolean constrain) throws BadLocationException {
        HypocenterWithoutDB hypo = getHypocenter();
        if (hypo == null || arrs.isEmpty()) {
            return null;
        }
        setDepthConstraint(constrain);
        hypo.doLocation(arrs, pos);
        return hypo;
    }

    /**
     * On a missing or bad model file, it logs and returns null while leaving _hypo null, so the
     * next call tries again.
     */
    HypocenterWithoutDB getHypocenter() {
        if (_hypo == null) {
            try {
                _hypo = new HypocenterWithoutDB(_layerModel);
            } catch (IOException | Model.BadModelFileException ioe) {
                LogFile.add("Location Failed: Can't find model file \""
                        + _layerModel + "\"");
                LogFile.add("Exception: " + ioe.toString());
                return null;
            }
        }
        return _hypo;
    }

    /**
     * Reapplies the current constraint so that a constrained hypocenter takes the new model's
     * preferred depth.
     */
    public void setModel(LayerModel model) {
        _layerModel = model;
        if (_hypo != null) {
            _hypo.setLayerModelObject(model);
            setDepthConstraint(_hypo.isConstrained());
        }
    }

    /**
     * Each arrival weighs 1. All P picks start active and all others inactive. minWeight is two
     * thirds of the P count, at least 1; for example, 9 P picks give a minimum of 6, below which
     * no more picks are deferred for residual. Each iteration first drops loners, then repeatedly
     * defers the worst residual, then widens the threshold by distance and reactivates picks that
     * fit.
     */
    Location doDeferring(Location initialLocation, GeoPosition pos,
            boolean constrain, int iterations, HypocenterWithoutDB hypo)
            throws BadLocationException {
        double totalWeight = 0;
        Location loc = initialLocation;
        if (loc != null) {
            for (LocationArrival arr : loc._arrivalList) {
                if (arr.isP()) {
                    arr.setActive(true);
                    float weight = 1;
                    totalWeight += weight;
                } else {
                    arr.setActive(false);
                }
            }
            double minWeight = Math.max(totalWeight * 2. / 3., 1.);
            LogFile.add("Start Defering. Arrival Weight =" + totalWeight
                    + "  Min Weight =" + minWeight);
            for (int j = 0; j < iterations; j++) {
                for (LocationArrival arr : loc._arrivalList) {
                    // Only active picks are tested, but isLoner counts inactive P picks as
                    // neighbours too.
                    if (arr.isP() && arr.isActive() && isLoner(arr, loc._arrivalList)) {
                        LogFile.add("Loner Arrival:" + arr.toVeryShortString());
                        arr.setActive(false);

                        totalWeight -= 1;
                        if (totalWeight < _minArrivals) {
                            LogFile.add("Too many loners. Arrival Weight =" + totalWeight
                                    + "  Min Weight =" + _minArrivals);
                            return null;
                        }
                        LogFile.add("Arrival Weight = " + totalWeight);

                    }
                }
                double fudge = 1.;
                // deferVal is 2.5 times |sd|, clamped to the range 3 to 5. For example, sd 1.6
                // gives 4.0, sd 0.8 gives 3, and sd 3 gives 5. It is computed once per iteration,
                // before the loop.
                double deferVal = Math.min(Math.max(Math.abs(loc._stdDev
                        * 2.5), 3.), 5.) * fudge;

                boolean stillHaveCrap = true;
                // Caps the loop at twice the list size so that a pick deferred and then
                // reactivated over and over cannot loop forever.
                int maxLoops = loc._arrivalList.size() * 2;
                int loopCounter = 0;
                while (totalWeight > minWeight && stillHaveCrap && loopCounter < maxLoops) {
                    loopCounter++;
                    // Relocating first means the residuals below come from the current active set.
                    loc = redoLocation(pos, constrain, hypo);
                    LocationArrival worstArr = null;
                    for (LocationArrival arr : loc._arrivalList) {
                        if (arr.isPS() && arr.isActive()) {
                            if (worstArr == null || Math.abs(arr.getResidual()) > Math.abs(worstArr.getResidual())) {
                                worstArr = arr;
                            }
                        }
                    }
                    if (worstArr != null && Math.abs(worstArr.getResidual()) > deferVal) {
                        worstArr.setActive(false);
                        float worstWeight = 1f;
                        totalWeight -= worstWeight;
                        LogFile.add("Defer " + worstArr.getShortString()
                                + ". Weight = " + worstWeight
                                + "  Total Arrival Weight =" + totalWeight);
                    } else {
                        stillHaveCrap = false;
                    }
                    // Any inactive P pick that now fits, including one switched off as a loner,
                    // becomes active again and regains its weight.
                    for (LocationArrival arr : loc._arrivalList) {
                        float residual = Math.abs(arr.getResidual());
                        if (arr.isP() && !arr.isActive() && residual < deferVal) {
                            arr.setActive(true);
                            totalWeight += 1f;
                            LogFile.add("UN-defer " + arr.getShortString()
                                    + "adding weight ." + "  Total Weight="
                                    + totalWeight);
                        }
                    }
                }
                loc = redoLocation(pos, constrain, hypo);
                GeoPosition locPos = loc.getPosition();
                GeoPosition firstSeisPos = loc._arrivalList.getFirstSeisPos();
                double dist = firstSeisPos.getDistance(locPos);
                // The threshold grows with distance from the first seismograph. For example, at
                // 400 the fudge is 1.1, and sd 1.6 then gives 4.4.
                fudge = 1.0f + dist / 4000.;
                deferVal = Math.min(Math.max(Math.abs(loc._stdDev
                        * 2.5), 3.), 5.) * fudge;
                for (LocationArrival arr : loc._arrivalList) {
                    if (arr.isPS() && !arr.isActive()
                            && Math.abs(arr.getResidual()) <= deferVal) {
                        arr.setActive(true);
                        LogFile.add("UN-defer2 " + arr.getShortString()
                                + "  Total Weight = " + totalWeight);
                    }
                }
                // Relocates so the returned location and the next iteration reflect the
                // reactivated picks.
                loc = redoLocation(pos, constrain, hypo);
            }
            LogFile.add("End Defer.  Total Arrival Weight = " + totalWeight
                    + ".  Minimum = " + _minArrivals);
        } else {
            LogFile.add("End Defer.  No Location.");
        }
        return loc;
    }

    void dumpArrivals(LinkedList arrs) {
        LocationArrival.dumpArrivals(arrs);
    }

    /**
     * True when no P pick from a different site (site codes compared ignoring case) lies closer
     * than _lonerKm. Non-P picks and picks from the same site are ignored, and an empty collection
     * gives true.
     */
    public boolean isLoner(Arrival arr, Collection arrs) {
        Seismograph seismo = arr.getSeismograph();
        GeoPosition pos = seismo.getPosition();
        Iterator iter2 = arrs.iterator();
        while (iter2.hasNext()) {
            Arrival arr2 = (Arrival) iter2.next();
            if (arr2.isP() && !arr2.getSiteCode().equalsIgnoreCase(arr.getSiteCode())) {
                Seismograph seismo2 = arr2.getSeismograph();
                GeoPosition pos2 = seismo2.getPosition();
                double dist = pos.getDistance(pos2);
                if (dist < _lonerKm) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns an empty list rather than null before the hypocenter exists.
     */
    public LinkedList<LocationArrival> getLocationArrivals() {
        if (_hypo == null) {
            return new LinkedList<LocationArrival>();
        }
        return _hypo.getLocationArrivalList();
    }

    /**
     * Only sites with a valid position contribute. Each arrival's seismograph is replaced by one
     * built from the site status, with elevation divided by 1000; for example, 1500 becomes 1.5.
     */
    public LinkedList<Arrival> getArrivals() {
        LinkedList<Arrival> arrs = new LinkedList<Arrival>();
        if (_sds == null) {
            return arrs;
        }
        SeisHash children = _sds.getChildren();
        Iterator e = children.values().iterator();
        ArrayList<String> doneMags = new ArrayList<String>();

        while (e.hasNext()) {
            SiteData site = (SiteData) e.next();

            if (site != null) {
                SiteStatus ss = site.getSiteStatus();
                if (GeoPosition.isValidGeoPosition(ss.fPosition)) {

                    AbstractList<Arrival> arrivals = site.getArrivals();
                    for (Arrival arr : arrivals) {
                        arr.setSeismograph(
                                new Seismograph(
                                        ss.fPosition, ss.fElevation / 1000., site.getName()));
                        arrs.add(arr);
                    }
                }
            }
        }
        return arrs;
    }

    public Location getLocation() {
        return _hypo.getLoc();
    }

    /**
     * Does nothing until the hypocenter exists. Constraining also resets the depth to the model's
     * preferred constrained depth, while unconstraining leaves the depth as it is.
     */
    public final void setDepthConstraint(boolean constrained) {
        if (_hypo == null) {
            return;
        }
        _hypo.setConstrained(constrained);
        if (constrained) {
            _hypo.setDepth(_layerModel.getPreferredConstrainedDepth());
        }
    }

    /**
     * The new dataset is kept only when a hypocenter exists. Otherwise the call is ignored and
     * _sds keeps its old value.
     */
    public void updateArrivals(SiteDataSet sds) {
        if (_hypo != null) {
            _sds = sds;
            _hypo.updateArrivals(getArrivals(), false);
            makeExpectedArrivals();
        }
    }

    /**
     * For each site, it adds predicted times for P, PG, S and SG. A phase is skipped when its time
     * is null or equal to the last time added, so if PG comes out equal to P, only P is added. It
     * then adds an AML arrival where none exists or its amplitude is zero, and finally reloads all
     * arrivals into the hypocenter and computes MLv.
     */
    public void makeExpectedArrivals() {
        if (getHypocenter() == null) {
            return;
        }
        for (SiteData site : _sds.getSites()) {
            String[] phases = {"P", "PG", "S", "SG"};
            // The times of one site are compared only with each other, so this is reset for every
            // site.
            SeisCalendar prevCal = new SeisCalendar();
            for (String phase : phases) {
                SiteStatus ss = site.getSiteStatus();
                Seismograph seis = new Seismograph(ss.fPosition, ss.fElevation / 1000., site.getName());
                SeisCalendar phaseCal = getHypocenter().getArrivalTime(site.getName(), phase, seis);
                if (phaseCal != null && !phaseCal.equals(prevCal)) {
                    prevCal = phaseCal;
                    WaveArrival wa = new WaveArrival();
                    wa.setSiteCode(site.getName());
                    wa.setTime(phaseCal);
                    wa.setPhase(phase);
                    site.addExpectedArrival(wa);
                }
            }
            WaveArrival arrival = site.getArrival("AML");
            if (arrival == null || arrival.amplitude == 0.f) {
                WaveArrival aml = site.makeAmlArrival(_amlFreq);
                site.addArrival(aml);
            }

        }
        // Runs after the AML arrivals are added, so the reloaded list includes them.
        _hypo.updateArrivals(getArrivals(), true);
        _hypo.getMagnitudeMLv();
    }

    /**
     * Copies the active flag of each locator arrival onto every site arrival that isTheSame
     * matches. If several match, the last one in the locator list wins.
     */
    public void updateSdsArrivals() {
        LinkedList<LocationArrival> locationArrivalList = getLocationArrivals();
        LinkedList<Arrival> arrivals = getArrivals();
        for (Arrival arr : arrivals) {
            for (LocationArrival larr : locationArrivalList) {
                if (LocationArrival.isTheSame(larr, arr)) {
                    arr.setActive(larr.isActive());
                }
            }
        }
    }

    /**
     * Affects only AML arrivals created by later calls to makeExpectedArrivals.
     */
    public void setAmlFreq(float freq) {
        _amlFreq = freq;
    }
}
