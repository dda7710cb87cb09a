/*
 * Keeps one earthquake solution (origin minute plus seconds, position, depth, uncertainties) with
 * its arrivals, seismographs and magnitudes, and relocates it iteratively. updateArrivalData seeds
 * the start; each doLeastSquares call fills gradient and hessian through calcHessianAndGradient,
 * factorises them in place with factorise, solves with substitution, mixes in the calcSBFactors
 * direction and tries ten shrinking steps, keeping whichever lowers the misfit from calcStdDev.
 * uncertainties and calcSemiMajorMinorAndAzimuth reuse the same scratch arrays, so
 * calcHessianAndGradient must run before factorise and factorise before substitution. getSummary
 * and the arrival-time matrix methods turn the current state into text.
 */
package com.garderel.seismology.hypocenter;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.Magnitude;
import com.garderel.seismology.Seismograph;
import com.garderel.util.SeisCalendar;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.math3.exception.MathArithmeticException;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 * The Location class holds all the parameters required to describe the location
 * of an EQ. The hypocentral parameters (time, long, lat, depth, unc, etc.) are
 * actually stored in a class called LocationParams.
 *
 */
public class Location implements Serializable {

    // CONSTRAINT CODES
    public static final transient int CT_NONE = 0, CT_NORMAL = 1, CT_GEO = 2, CT_CONSTRAIN = 3, CT_UNKNOWN = 4;
    /**
     * Index i holds the letter for constraint code i, so CT_NONE maps to 'Z' and CT_UNKNOWN to
     * 'U'; both getConstraint overloads rely on this ordering.
     */
    public static char[] CONSTRAINT_CHAR = {'Z', 'N', 'G', 'C', 'U'};

    // LOCATED CODES
    public static final transient int LC_NEVER = 0, LC_NEEDS_UPDATING = 1, LC_DONE = 3;

   // line separator for text output
    static final String FN = System.getProperty("line.separator");
    // For least-squares routine.... etc
    private static final float MAX_CHANGE = 1000.0f; // km
    /**
     * Converts kilometre steps from the solver into degrees: latitude divides by this alone,
     * longitude also by the cosine of the current latitude.
     */
    private static final float KM_PER_DEG = 111.1F;
    // Define precision and small numbers
    private static final float PRECIS = Math.max(Float.MIN_VALUE, 2.938736e-39f);
    /**
     * Shared tiny threshold: the gradient-size test in doLeastSquares, the floor for zero or
     * negative pivots in factorise, and the fallback eigenvalue on overflow in calcSBFactors.
     */
    private static final float SMALL = 0.0000000001f;
    /**
     * Four solved quantities, indexed 0 time, 1 longitude, 2 latitude, 3 depth, as the update and
     * uncertainty code uses them.
     */
    private static final int NDF = 4;
    // data state variables:
    public int _eventCode = -1; // event code in the database
    public int _locationCode = -1; // location code in the database
    public String _authority = new String();
    public int _revision = 0;
    public String _place = new String();
    /**
     * Holds the origin time truncated to the minute; _param.time carries the seconds relative to
     * it and may drift below 0 or past 60 until adjustSeconds runs.
     */
    public SeisCalendar _originMinute = null; // Originating minute of earthquake.
    public LocationParams _param = new LocationParams();
    /**
     * One of the CT_ codes; getSummary adds "(Constrained)" for anything other than CT_NONE and
     * CT_UNKNOWN.
     */
    public int _constraint = CT_NORMAL;
    public float _nearest = 0.0f;     // Nearest station, in km
    public float _gapAngle = 0.0f; // Gap in radians.
    /**
     * One of the LC_ codes; updateArrivalData uses it to decide whether to reseed the start
     * position.
     */
    public int _located = LC_NEVER;
    /**
     * Weighted residual spread from calcStdDev; doLeastSquares accepts a trial step only when it
     * lowers this value.
     */
    public float _stdDev = 0.0f;
    public transient LayerModel _localModel = null; // Model parameters structure.
    public transient TableModel _regionalModel = null; // Model parameters structure.
    public ArrivalList _arrivalList = new ArrivalList();
    /**
     * Seismograph codes are kept unique here (trimmed, case-insensitive) by addSeismograph;
     * magnitudes are looked up through this list.
     */
    public transient LinkedList<Seismograph> _seisList = new LinkedList<>();

 /* Locator variables */
    public transient String _initials = new String();
    public transient SeisCalendar _locationDate = new SeisCalendar().getUtcTime();// date when location run

    public transient boolean _isLocationDateUTC = true; // if true then _locationDate is in UTC otherwise local time
    public transient boolean _checked = false;
    public transient String _accuracyCode = new String();
    public transient String _programName = "";
    public transient String nearestSgSite = new String();
    public transient int numberSg = 0;
    public transient int _numArrivals = 0;
    public transient String _sourceType = new String();
    public transient String _dependence = new String();
    public transient String _quality = new String();
    public transient String _effect = new String();
    /**
     * Hours added to UTC for the local time line in getSummary, converted there to whole minutes.
     */
    public transient float _localTimeOffset = 0.0f;
    public float _locationMag = 0.0f;
    public String _locMagType = "MLv";
    public int _maxIntensity = 0;
    public transient String eventName = "Unknown Event";
    public transient String _comment = null;
    public transient boolean _doingPDs;
    public transient boolean arrivalsUpToDate;
    /**
     * Number of solved parameters; clear sets 3 (time, longitude, latitude), while 4 also solves
     * depth.
     */
    public transient short numParam;
    public transient GeoPosition _position = new GeoPosition();
    /**
     * Scratch arrays shared by the solver: calcHessianAndGradient fills gradient and hessian,
     * factorise overwrites hessian with its factors, substitution turns a copy of gradient into
     * lsUpdate.
     */
    public transient float[] gradient = new float[NDF];
    public transient float[] lsUpdate = new float[NDF];
    /**
     * After factorise the lower triangle holds the unit-lower factor and the diagonal holds the
     * pivots; hessCopy keeps the unfactorised matrix.
     */
    public transient float[][] hessian = new float[NDF][NDF];
    public transient float[][] hessCopy = new float[NDF][NDF];
    /**
     * Amount factorise added to each pivot to keep it positive and large enough; calcSBFactors and
     * uncertainties add it back onto hessCopy.
     */
    public transient float[] diagonalMod = new float[NDF];
    /**
     * Direction and coefficients produced by calcSBFactors and consumed by the trial-step loop in
     * doLeastSquares.
     */
    public transient SBValues sbValues = new SBValues();
    /**
     * Set by doLeastSquares: true only when the final misfit is below the misfit at entry.
     */
    public boolean _improved = true;

    public boolean locationStarted = false; // if true then the location continues from the current hypocentre

    // Once the hypocentral solution is found, what was the final status..
    private transient String _finalStatusMessage = " ";

    // Used by uncertanty calculation
    private final transient float[][] crossCorrelation = new float[NDF][NDF];
    /**
     * Per-parameter half-widths filled by uncertainties in NDF order before being copied into
     * _param.
     */
    private final transient float[] uncertainties = new float[NDF];

    /**
     * Keeps only the field initialisers: no clear(), no models, and numParam stays at its default
     * until clear runs; methods that use _localModel need a model set first.
     */
    public Location() {
    } // constructor

    /**
     * clear runs before the models are stored, so the models survive the reset; the layer model
     * gets a back reference to this object.
     */
    public Location(LayerModel localModel, TableModel regonalModel) {
        clear();
        _localModel = localModel;
        if (localModel != null) {
            _localModel.setLocationObject(this); // so that the model can compute r if given delta
        }
        _regionalModel = regonalModel;
    } // constructor

    // SET METHODS
   public void setProgramName(String name) {
        _programName = name;
    }

    public String getProgramName() {
        return _programName;
    }

    public void setDoingPDs(boolean value) {
        _doingPDs = value;
    }

    /**
     * Splits the calendar into a whole minute and float seconds, e.g. 10:34:56.7 gives origin
     * minute 10:34:00 and time 56.7; dropping _eventTime forces getTime to rebuild.
     */
    public void setTime(SeisCalendar cal) {
        _originMinute = new SeisCalendar(cal);
        _originMinute.setSecond(0.0);
        float seconds = cal.getFloatSec();
        _param.time = seconds;
        _eventTime = null;
    } // setTime

    /**
     * Writes both _param and _position so the solver's numbers and the geographic object stay in
     * step.
     */
    public void setPosition(float latitude, float longitude) {
        _param.longitude = longitude;
        _param.latitude = latitude;
        _position.setGeo(latitude, longitude);
    }

    /**
     * A null position is ignored, leaving the current position unchanged.
     */
    public void setPosition(GeoPosition position) {
        if (position != null) {
            _param.longitude = (float) position.getLongitude();
            _param.latitude = (float) position.getLatitude();
            _position.setGeo(position);
        }
    }

    /**
     * Moves the solution to a fixed point: times are recomputed there, the origin time is shifted
     * by the mean residual, then times and misfit are recomputed so residuals reflect the new
     * origin time.
     */
    public void placePosition(GeoPosition pos) {
        setPosition(pos);
        arrivalsUpToDate = false;
        _arrivalList.calculateTimesAndWeight();
        // First misfit pass; arrivalsUpToDate was cleared above so calcStdDev also recomputes each
        // calculated time.
        calcStdDev();
        updateOriginTime();
        _arrivalList.calculateTimesAndWeight();
        calcStdDev();
        _located = LC_NEEDS_UPDATING;
    }

    /**
     * Picks the first model whose name equals modelName exactly (case-sensitive); returns false
     * and keeps the current model when none matches. Elements must be LayerModel or the cast
     * throws.
     */
    public boolean setLayerModel(String modelName, LinkedList modelList) {
        LayerModel obj;
        Iterator itm = modelList.iterator();
        while (itm.hasNext()) {
            obj = (LayerModel) itm.next();
            if (modelName.compareTo(obj._modelName) == 0) {
                _localModel = obj;
                _localModel.setLocationObject(this); // so that the model can compute r if given delta
                return true;
            }
        }
        return false;
    } // setLayerModel

    /**
     * Rejects null and keeps the current model; otherwise attaches the model and gives it the back
     * reference.
     */
    public boolean setLayerModel(LayerModel layerModel) {
        if (layerModel == null) {
            return false;
        }
        _localModel = layerModel;
        _localModel.setLocationObject(this); // so that the model can compute r if given delta
        return true;
    } // setLayerModel

    /**
     * Rejects null and keeps the current regional model.
     */
    public boolean setTableModel(TableModel tableModel) {
        if (tableModel == null) {
            return false;
        }
        _regionalModel = tableModel;
        return true;
    }

    public boolean getArrivalsUpToDate() {
        return arrivalsUpToDate;
    }

    /**
     * Counts every arrival, active or not, whose phase is not one of the amplitude or duration
     * labels below; e.g. P, S and MAX give 2.
     */
    public int getNumArrivals() {
        int count = 0;
        for(LocationArrival arr: _arrivalList) {
            String phase = arr.getPhaseName();
            // Comparison is case-insensitive, so "max" and "Peak" are excluded as well.
            if (!phase.equalsIgnoreCase("MAX") && !phase.equalsIgnoreCase("IVMs_BB")
                    && !phase.equalsIgnoreCase("s-amp") && !phase.equalsIgnoreCase("IVmB_BB")
                    && !phase.equalsIgnoreCase("DUR") && !phase.equalsIgnoreCase("PEAK")
                    && !phase.equalsIgnoreCase("F")) {
                count++;
            }
        }
        return count;
    } // getNumArrivals

    public GeoPosition getPosition() {
        return _position;
    }

    public boolean getDoingPDs() {
        return _doingPDs;
    }

    // reuturns a message describing a condition at the end of locate when locate thinks no further improvemnets
    // can be made
    public String getFinalStatusMessage() {
        return _finalStatusMessage;
    }

    public boolean isImproved() {
        return _improved;
    }

    /**
     * Shifts the origin time by the mean arrival residual, so after recomputing times the
     * residuals centre on zero.
     */
    public void updateOriginTime() {
        float mean = _arrivalList.arrivalResidualMean();
        _param.time += mean;
    } // updateOriginTime

    /**
     * Seconds value the cached calendar was built from; getTime rebuilds when _param.time differs
     * from it.
     */
    float _prevTime = -99999.0f;
    SeisCalendar _eventTime = null;

    /**
     * The calendar is rebuilt when _param.time or the origin minute has changed. Callers get the cached object
     * itself. The result is null until an origin minute is set.
     */
    public SeisCalendar getTime() {
        // Without an origin minute no absolute time can be formed, so callers such as getSummary
        // get null.
        if (_originMinute == null) {
            return null;
        }

        // Rebuilds on first use, after setTime or moveLocationTime clear the cache, or when the
        // solver has changed the seconds.
        if (_eventTime == null || _prevTime != _param.time) {
            _eventTime = new SeisCalendar(_originMinute);
            _eventTime.addSeconds(_param.time); // is either + or - :-)
            _prevTime = _param.time;
        } // update
        return _eventTime;
    } // getTime

    /**
     * Matches on getCode, case-insensitively; the first match wins.
     */
    public Seismograph getSeismograph(String site) {
        Seismograph seismo;
        Iterator seis = _seisList.iterator();
        while (seis.hasNext()) {
            seismo = (Seismograph) seis.next();
            if (seismo.getCode().equalsIgnoreCase(site)) {
                return seismo;
            }
        } // while
        return null; // null means not found!
    } // getSeismograph

    /**
     * Builds a new calendar on each call rather than using the getTime cache; seconds are cut to
     * whole milliseconds, e.g. 12.3456 s adds 12345 ms.
     */
    public SeisCalendar getCalcedEventDate() {
        SeisCalendar tempDate = new SeisCalendar(_originMinute);
        tempDate.addMilliseconds((int) (_param.time * 1000));
        return tempDate;
    } // getCalcedEventDate

    public LinkedList<Magnitude> getMagnitudes(String type) {
        return getMagnitudes(type, true);
    } // getMagnitudes

    /**
     * Walks every seismograph's magnitude list; with includeUnused false a magnitude must be both
     * in use and have a value to be returned.
     */
    public LinkedList<Magnitude> getMagnitudes(String type, boolean includeUnused) {
        LinkedList<Magnitude> allMags = new LinkedList<>();
        for (Seismograph seismo : _seisList) {
            LinkedList mags = seismo.getMagnitudeList();
            if (mags != null) {
                Iterator iter = mags.iterator();
                while (iter.hasNext()) {
                    Magnitude mag = (Magnitude) iter.next();
                    if (mag.getType().equalsIgnoreCase(type)) {
                        if (includeUnused || (mag.use() && mag.hasValue())) {
                            allMags.add(mag);
                        }
                    }
                } // while
            }
        }
        return allMags;
    } // getMagnitudes

    /**
     * Matches by prefix, so "ABC" also selects site "ABCD"; the first matching seismograph
     * decides, even if it has no magnitude of that type.
     */
    public Magnitude getMagnitude(String sitename, String type) {
        for (Seismograph seis : _seisList) {
            if (seis.getSiteCode().startsWith(sitename)) {
                return seis.getMagnitude(type);
            }
        } // for each site
        return null; // not found
    } // getMagnitude

    /**
     * Averages only magnitudes that are in use and have a value; null when there are no
     * seismographs or no such magnitude.
     */
    public Float getMean(String type) {
        int numMagnitudes = 0;
        if (_seisList == null || _seisList.isEmpty()) {
            return null;
        }
        float sum = 0.0f;
        for (Seismograph seis : _seisList) {
            Magnitude magnitude = seis.getMagnitude(type);
            if (magnitude != null) {
                if (magnitude.use() && magnitude.hasValue()) {
                    numMagnitudes++;
                    sum += magnitude.getValue();
                }
            }
        } // outer loop
        if (numMagnitudes == 0) {
            return null;
        }
        // The rounding below keeps one decimal, e.g. 3.14 and 3.27 average 3.205, times 10 rounds
        // to 32, giving 3.2.
        float mean = sum / ((float) numMagnitudes);
        // Round mag to 1 dp
        mean = ((float) Math.round(mean * 10)) / 10.0f;
        return mean;
    } // getMean

    // return the average of the magnitudes that have diff less than 0.6
    public Float getInitialMean(String type) {
        // The rounded mean from getMean is the reference; magnitudes more than 0.6 away are
        // switched off as a side effect, and the returned average is not rounded. Values 3.0, 3.2,
        // 4.2 give reference 3.5, drop 4.2, and return 3.1.
        Float average = getMean(type);
        if (average == null) {
            return null;
        }
        int numMagnitudes = 0;
        float sum = 0.0f;
        for (Seismograph seis : _seisList) {
            Magnitude magnitude = seis.getMagnitude(type);
            if (magnitude != null) {
                if (magnitude.use()) {
                    // Strict test, so a value exactly 0.6 from the reference is dropped.
                    if (magnitude.hasValue() && Math.abs(magnitude.getValue() - average) < 0.6) {
                        numMagnitudes++;
                        sum += magnitude.getValue();
                    } else {
                        // A used magnitude with no value is also switched off here, which changes
                        // later getMean results.
                        magnitude.setUse(false);
                    }
                }
            }
        } // outer loop
        if (numMagnitudes == 0) {
            return null;
        }
        average = sum / ((float) numMagnitudes);
        return average;
    } // getInitialMean

    /**
     * Counts every magnitude in use, whether or not it has a value, and returns the plain average
     * of their uncertainties.
     */
    public Float getMeanUnc(String type) {
        int numMagnitudes = 0;
        if (_seisList == null || _seisList.isEmpty()) {
            return null;
        }
        float sum = 0.0f;
        for (Seismograph seis : _seisList) {
            Magnitude magnitude = seis.getMagnitude(type);
            if (magnitude != null) {
                if (magnitude.use()) {
                    numMagnitudes++;
                    sum += magnitude.getUnc();
                }
            }
        } // outer loop
        if (numMagnitudes == 0) {
            return null;
        }
        return sum / (float) (numMagnitudes);
    } // getMeanUnc



    /**
     * Returns null when no origin minute is set; otherwise builds a fixed-width report of the
     * solution, arrivals and magnitudes.
     */
    public String getSummary(int latLonDecPlaces, int depthDecPlaces) {
        StringBuffer buf = new StringBuffer();
        SeisCalendar cal = getTime();
        if (cal == null) {
            return null;
        }

        // Sorting a copy leaves the order of _arrivalList untouched.
        ArrivalList arrs = new ArrivalList();
        arrs.addAll(_arrivalList);
        Collections.sort(arrs, new LocationArrival.DistanceOrder());

        SeisCalendar now = new SeisCalendar();
        String nowText = now.getUtcTime().getDateTimeText("-", false, 0);
        buf.append("EARTHQUAKE LOCATION                          Printed on ");
        buf.append(nowText).append(" UTC");
        buf.append(FN).append(FN);

        String str;
        str = "EQ Date UTC:    " + cal.getDateTimeText("-", true, 2) + " ±  " + String.format("%.2f", _param.timeUnc) + FN;
        buf.append(str);
        SeisCalendar local = new SeisCalendar(cal);
        // The hour offset becomes whole minutes, e.g. 5.75 h adds 345 minutes; any fraction of a
        // minute is dropped.
        int offsetMinutes = (int) (_localTimeOffset * 60);
        local.addMinutes(offsetMinutes);
        str = "EQ Date Local:  " + local.getDateTimeText("-", true, 2) + " ±  " + String.format("%.2f", _param.timeUnc) + FN;
        buf.append(str);

        buf.append("Place:          ").append(_place).append(FN);
        str = "Magnitude:      " + _locMagType + " " + String.format("%.1f", _locationMag) + FN + FN;
        buf.append(str);

        // Uncertainties use two fewer decimals than the coordinates but at least one, e.g.
        // latLonDecPlaces 4 gives "%9.4f" and "%7.2f".
        int uncPlaces = Math.max(1, latLonDecPlaces - 2);
        String frm = "%" + (latLonDecPlaces + 5) + "." + latLonDecPlaces + "f";
        String unc = "%" + (uncPlaces + 5) + "." + uncPlaces + "f";

        str = String.format("Longitude: " + frm + "  ± " + unc + " km\n", _param.longitude, _param.longitudeUnc);
        buf.append(str);
        str = String.format("Latitude:  " + frm + "  ± " + unc + " km\n", _param.latitude, _param.latitudeUnc);
        buf.append(str);

        frm = "%" + (depthDecPlaces + 5) + "." + depthDecPlaces + "f";
        str = String.format("Depth:     " + frm + "  ± " + frm + " km\n", _param.depth, _param.depthUnc);
        buf.append(str);

        // Appended after the depth line's line break, so the label starts the next line.
        if (_constraint != CT_NONE && _constraint != CT_UNKNOWN) {
            buf.append(" (Constrained)");
        }
        buf.append(FN).append(FN);

        int numPS = arrs.getNumPSArrivals();
        buf.append("Arrivals: ").append(String.format("%3d", arrs.getNumActiveArrivals())).append("/");
        buf.append(numPS);
        // Pads one-digit counts so the StdDev column stays aligned.
        if (numPS < 10) {
            buf.append(" ");
        }
        buf.append("                StdDev: ").append(String.format("%6.3f", _stdDev));

        buf.append("    Sites:  ").append(String.format("%3d", arrs.getNumActiveSites())).append("/");
        buf.append(arrs.getNumSites()).append(FN);

        buf.append("Nearest:   ").append(String.format("%6.1f", _nearest)).append(" km (");
        buf.append(String.format("%4s", nearestSgSite)).append(")");

        // The gap is stored in radians and printed in degrees.
        buf.append("     Gap:    ").append(String.format("%5.1f", Math.toDegrees(_gapAngle))).append("°");
        buf.append("    Quality:  ").append(_quality);
        buf.append("   Accuracy:   ").append(_accuracyCode).append(FN);

        buf.append(String.format("SemiMajor:  %6.4f km           SemiMinor: %6.4f km   Azimuth: %6.4f°\n\n", _param.semiMajor, _param.semiMinor,  _param.azimuth));

        buf.append("Run:      ").append(String.format("%-4s", _authority));
        buf.append(String.format("%4d", _revision));
        buf.append("               Run by: ").append(String.format("%-4s", _initials));
        if (_locationDate != null) {
            buf.append("      Run Date: ").append(_locationDate.getDateTimeText("-", false, 0));
            if (_isLocationDateUTC) {
                buf.append(" UTC").append(FN);
            } else {
                buf.append(" local").append(FN);
            }
        }

        if (_programName != null && _programName.length() > 0) {
            buf.append("Program:  ").append(String.format("%-15s", _programName)).append("   ");
        } else {
            // Blank filler the width of the program field keeps "Earth Model" in the same column.
            buf.append(String.format("%28s", ""));
        }

        // Requires a local model; the name comes from it.
        buf.append("Earth Model: ").append(String.format("%-8s", _localModel.getName()));

        buf.append(FN).append(FN);

        // Now list the arrivals.
        String arrTitle = "site  phase     time             wt   calc  residual    dist  travTime  res/tt azim depart   AoI ";
        buf.append("ARRIVAL DATA").append(FN);
        // num counts active P and S arrivals for the heading; the loop below only writes rows and
        // its count is not printed.
        int num = 0;
        for (LocationArrival arr : arrs) {
            if (arr.isPS() && arr.isActive()) {
                num++;
            }
        }
        buf.append("Active Arrivals: ").append(num).append(FN);
        buf.append(arrTitle).append(FN);

        // Active P and S arrivals are listed first, in distance order from the sorted copy.
        for (LocationArrival arr : arrs) {
            if (arr.isPS() && arr.isActive()) {
                writeArrival(arr, buf);
                num++;
            }
        }

        // Now list the non active components
        if (arrs.getNumDeferredArrivals() > 0) {
            // Inactive P and S arrivals go in a separate section.
            buf.append(FN).append("Deferred Arrivals:").append(FN);
            buf.append(arrTitle).append(FN);
            for (LocationArrival arr : arrs) {
                if (arr.isPS() && !arr.isActive()) {
                    writeArrival(arr, buf);
                }
            }
        }

        buf.append(FN).append("MAGNITUDE DATA").append(FN);
        // Only magnitudes in use with a value are listed, so the statistics match what the mean
        // uses.
        LinkedList<Magnitude> list = getMagnitudes("ML", false);
        if (!list.isEmpty()) {
            // Collects the values for appendStats in the same distance order as the printed rows.
            double vals[] = new double[list.size()];
            int i = 0;
            Collections.sort(list, new Magnitude.MagnitudeDistanceComp());
            buf.append("ML            freq           Amp            dist");
            buf.append(FN);
            for (Magnitude mag : list) {
                buf.append(mag.toString()).append(FN);
                vals[i] = mag.getValue();
                i++;
            }
            buf.append(FN);
            appendStats(vals, buf);
        }

        // MLv section .
        list = getMagnitudes("MLv", false);
        if (!list.isEmpty()) {
            double vals[] = new double[list.size()];
            int i = 0;
            Collections.sort(list, new Magnitude.MagnitudeDistanceComp());
            buf.append("MLv             peak(um)     dist");
            buf.append(FN);
            for (Magnitude mag : list) {
                buf.append(mag.toString()).append(FN);
                vals[i] = mag.getValue();
                i++;
            }
            buf.append(FN);
            appendStats(vals, buf);
            String mlname = "";
            // The MLv equation name, text and reference come from the local model; empty name or
            // reference is left out.
            if (_localModel._mlName != null && _localModel._mlName.length() > 0) {
                mlname = "(" + _localModel._mlName + ")";
            }
            String eq = "MLv" + mlname + "=" + _localModel._mlEquation;

            buf.append(eq);
            if (_localModel._mlReference != null && _localModel._mlReference.length() > 0) {
                buf.append(FN);
                buf.append(_localModel._mlReference);
            }
            buf.append(FN);
            buf.append(FN);
        }

        // MD, MS and MB sections list rows only, without statistics.
        list = getMagnitudes("MD", false);
        if (!list.isEmpty()) {
            Collections.sort(list, new Magnitude.MagnitudeDistanceComp());
            buf.append("MD             dur        dist").append(FN);
            for (Magnitude mag : list) {
                buf.append(mag.toString()).append(FN);
            }
            buf.append(FN);
        }

        list = getMagnitudes("MS", false);
        if (!list.isEmpty()) {
            Collections.sort(list, new Magnitude.MagnitudeDistanceComp());
            buf.append("MS              amp(um)      dist").append(FN);
            for (Magnitude mag : list) {
                buf.append(mag.toString()).append(FN);
            }
            buf.append(FN);
        }

        list = getMagnitudes("MB", false);
        if (!list.isEmpty()) {
            Collections.sort(list, new Magnitude.MagnitudeDistanceComp());
            buf.append("Mb              amp(um)      dist").append(FN);
            for (Magnitude mag : list) {
                buf.append(mag.toString()).append(FN);
            }
            buf.append(FN);
        }

        // Final assigned magnitude line repeats the location magnitude with the authority code.
        str = "Assign:  " + _locMagType + " " + String.format("%.1f", _locationMag) + " " + String.format("%4s", _authority) + FN + FN;
        buf.append(str);

        // Intensity line is printed only when a positive value has been set.
        if (_maxIntensity > 0.0) {
            buf.append("Imax:       ").append(_maxIntensity).append(FN);
        }
        if (_comment != null && _comment.length() > 0) {
            buf.append("Comment:    ").append(_comment).append(FN);
        }
        buf.append(FN);

        return buf.toString();
    } // getSummary

    /**
     * Prints mean, sample standard deviation, standard error and count; a zero-length array would
     * raise the declared library exception.
     */
    private void appendStats(double vals[], StringBuffer buf) throws MathIllegalArgumentException {
        // Commons Math's StandardDeviation is bias-corrected by default, so e.g. 3.0, 3.2, 3.4
        // give mean 3.2, deviation 0.2 and standard error 0.2/√3 ≈ 0.12.
        double stdDev = new StandardDeviation().evaluate(vals);
        double mean = new Mean().evaluate(vals);
        double stdErr = stdDev / Math.sqrt(vals.length);
        buf.append("Mean:               ").append(String.format("%.2f", mean)).append(FN);
        buf.append("Standard Deviation: ").append(String.format("%.2f", stdDev)).append(FN);
        buf.append("Standard Error:     ").append(String.format("%.2f", stdErr)).append(FN);
        buf.append("Num values:         ").append(vals.length).append(FN);
        buf.append(FN);
    } // appendStats

    /**
     * For each active P or S arrival, runs a forward travel-time calculation so the model's text
     * reflects that ray, then inverts the observed travel time to a distance.
     */
    public String getLayerModelText() {
        String s = "";
        for (Arrival arr : _arrivalList) {
            if (arr.isActive() && arr.isPS()) {
                LocationArrival locArr = (LocationArrival) arr;
                Seismograph seis = arr.getSeismograph();
                float dist = (float) seis.getPosition().getDistance(getPosition());
                float delta = (float) (seis.getPosition().getDelta());
                // Must come before toString below, because the model's text describes the last
                // calculation it ran.
                _localModel.travelTime(arr.phase, dist, delta, seis.getElevation(), _param.depth);
                s += seis.getSiteCode() + "." + arr.getPhaseName() + "  ";
                s += _localModel.toString();
                // Reverse calculation: the distance the model gives for the observed travel time,
                // compared with the geometric distance above.
                float obsDist = _localModel.calcDistance(locArr.getTravelTime(), locArr.getPhaseName(), delta, seis.getElevation(), _param.depth);
                s += "  obsdist=" + obsDist + "\n";
            }
        }
        return s;
    }

    /**
     * Writes one fixed-width arrival row; S-P rows show only seconds and blank the travel-time
     * columns.
     */
    void writeArrival(LocationArrival arr, StringBuffer buf) {
        String t;
        // Residual as a percentage of travel time, e.g. residual 0.3 s over 20 s travel time gives
        // 1.5.
        float residualTT = 100 * arr.getResidual() / arr.getTravelTime();
        buf.append(String.format("%5s", arr.getSiteCode().trim()));
        buf.append(" ").append(String.format("%5s", arr.getOnsetMotionPhase()));
        // An S-P entry stores an interval, so only its seconds field is printed, not a clock time.
        if (arr.getOnsetMotionPhase().equalsIgnoreCase("S-P")) {
            String spTime = String.format("%5.2f", arr.getTime().getFloatSec());
            buf.append("       ").append(spTime).append(" ± ");
        } else {
            t = arr.getTime().getTimeText(true, 2);
            buf.append("  ").append(t).append(" ± ");
        }
        buf.append(String.format("%4.1f", arr.getTimeUnc())).append("  ");
        buf.append(String.format("%.1f", arr.getWeight())).append("  ");
        buf.append(String.format("%6.2f", arr.getCalcTime())).append("  ");
        buf.append(String.format("%7.2f", arr.getResidual()));
        buf.append(String.format("%9.2f", arr.getDistance()));
        if (!"S-P".equals(arr.getPhaseName())) {
            buf.append(String.format("%8.2f", arr.getTravelTime())).append(" ");
            buf.append(String.format("%8.3f", residualTT));
        } else {
            buf.append("                 ");
        }
        // Azimuth is stored in radians and printed as whole degrees, truncated.
        int azimuth = (int) Math.toDegrees(arr.getAzimuth());
        buf.append(String.format(" %3d°", azimuth));
        buf.append(String.format(" %5.2f°", arr.departureAngle())); // Of the ray
        buf.append(String.format(" %5.2f°", arr.getAngleOfIncidence())); // of the ray
        buf.append(FN);
    } // writeArrival

    // set data module variables to zero where reasonable
    public final void clear() {
        // Resets the solution and empties both the seismograph and arrival lists; models,
        // _locationCode and _improved are left as they are.
        _authority = "";
        _initials = "";
        _revision = 1;
        _place = "Unknown Place";
        _originMinute = null;
        _locationDate = new SeisCalendar();
        _located = LC_NEVER;
        locationStarted = false;
        _param.time = 0.0f;
        _param.timeUnc = 0.0f;
        _param.longitude = 0.0f;
        _param.longitudeUnc = 0.0f;
        _param.latitude = 0.0f;
        _param.latitudeUnc = 0.0f;
        _param.depth = 0.0f;
        _param.depthUnc = 0.0f;
        _position.setGeo(0.0, 0.0);
        _constraint = CT_NORMAL;
        // Three parameters means depth is held fixed until a caller raises numParam to 4.
        numParam = 3;
        numberSg = 0;
        _sourceType = "U";
        _dependence = "U";
        _quality = "U";
        _effect = "U";
        _localTimeOffset = 0.0f;
        _nearest = 0.0f;
        _gapAngle = 0.0f;
        _stdDev = 0.0f;
        _checked = false;
        _accuracyCode = "X";
        nearestSgSite = "Unknown";
        eventName = "Unknown";
        _eventCode = -1;
        _comment = " ";
        _locationMag = 0.0f;
        _locMagType = "MLv";
        _maxIntensity = 0;
        _doingPDs = false;
        arrivalsUpToDate = false;
        // Both lists are emptied in place, so other holders of these list objects see them empty
        // too.
        _seisList.clear();
        _arrivalList.clear();
    }

    /**
     * Marks that the next updateArrivalData and doLeastSquares should continue from the current
     * hypocentre instead of reseeding.
     */
    public void locationStarted() {
        locationStarted = true;
    }


    // Returns true if the site code is found in the list of seismographs
    public boolean searchSeisList(String siteCode) {
        Iterator seis = _seisList.iterator();
        Seismograph obj;

        while (seis.hasNext()) {
            obj = (Seismograph) seis.next();
            // Uses getCode here, while getMagnitude matches on getSiteCode.
            if (obj.getCode().trim().equalsIgnoreCase(siteCode.trim())) {
                return true;
            }
        } // while
        return false;
    } // searchSeisList

    public boolean searchSeisList(Seismograph seis) {
        return searchSeisList(seis.getCode());
    }


    /**
     * Creates the list when absent and drops a seismograph whose code is already present.
     */
    public void addSeismograph(Seismograph seis) {
        if (_seisList == null) {
            _seisList = new LinkedList<>();
        }
        // The duplicate test is by code, not by object identity.
        if (searchSeisList(seis)) {
            return; // already added
        }
        _seisList.add(seis);
    } // addSeismograph

    /**
     * Removes by equals; nothing is done when the seismograph is absent.
     */
    public void deleteSeismograph(Seismograph seis) {
        _seisList.remove(seis);
    }

  
    /**
     * Attaches the magnitude to every seismograph whose site code equals the magnitude's
     * seismograph code; types other than ML, MD, MS, MB and MLv are not attached.
     */
    public void addMagnitude(Magnitude magnitude) {
        //add and assign
        if (magnitude == null) {
            return;
        }

        // The back reference is set before any other check, so it is updated even when there are
        // no seismographs.
        magnitude.setLocation(this); // if mag moved to another location

        if (_seisList == null || _seisList.isEmpty()) {
            return;
        }

        for (Seismograph seis : _seisList) {
            if (seis == null) {
                System.out.println("null seis!!!");
                continue;
            }
            if (seis.getSiteCode() == null) {
                System.out.println("null seis.getSiteCode()!!!");
                continue;
            }
            if (magnitude.getSeismograph() == null) {
                System.out.println("null magnitude.getSeismograph()!!!");
                break;
            }
            if (magnitude.getSeismograph().getCode() == null) {
                System.out.println("null magnitude.getSeismograph().getCode()!!!");
                break;
            }   // assign mag if the sg code matches
            // No break after a match, so every seismograph with that site code receives the
            // magnitude.
            if (seis.getSiteCode().equalsIgnoreCase(magnitude.getSeismograph().getCode())) {
                if (magnitude.getType().equalsIgnoreCase("ML")) {
                    seis.setMagnitude(magnitude);
                } else if (magnitude.getType().equalsIgnoreCase("MD")) {
                    seis.setMagnitude(magnitude);
                } else if (magnitude.getType().equalsIgnoreCase("MS")) {
                    seis.setMagnitude(magnitude);
                } else if (magnitude.getType().equalsIgnoreCase("MB")) {
                    seis.setMagnitude(magnitude);
                } else if (magnitude.getType().equalsIgnoreCase("MLv")) {
                    seis.setMagnitude(magnitude);
                }

            }
        } // loop on seisList
    } // addMagnitude

    /**
     * Prepares arrivals before solving: chooses the start position, computes observed times and
     * weights, sets the origin time from the mean residual, then updates the misfit and nearest
     * distance.
     */
    public void updateArrivalData() {
          if (_arrivalList == null || _arrivalList.isEmpty()) {
             return;
         }

         // A completed solution is treated as a continuation, so its hypocentre and origin time
         // are kept.
         if (_located == LC_DONE) {
             locationStarted = true; // already located, so continue from the current hypocentre
         }
          // If never located then use position of first sg as starting position
         if ((_located == LC_NEVER || _located == LC_NEEDS_UPDATING) && !locationStarted) {
             // A fresh or stale solution starts at the position of the first seismograph in the
             // arrival list.
             this.setPosition(_arrivalList.getFirstSeisPos());
         }

         // recalculate the observed travel times and weights for all required arrivals
          _arrivalList.calculateTimesAndWeight();

         // Do not change hypocentre if we are in the middle of a relocation!
         if (!locationStarted)
         {
             // Start the origin time at the mean of the arrival residuals.
             _param.time = _arrivalList.arrivalResidualMean();

             // recalculate the observed travel times and weights for all required arrivals
             // Do this again with the initial time adjustment
             _arrivalList.calculateTimesAndWeight();
         }

        // Needs the weights just recomputed above.
        calcStdDev(); // Gets the misfit (uses the weights just calculated)

         // Nearest station distance at the chosen start, shown in summaries and used by
         // estimateAccuracyCode.
         _nearest = _arrivalList.calcNearest();
     } // updateArrivalData


    /**
     * Misfit over active, up-to-date P and S arrivals: N·sqrt(Σ(w·r)²/(N−1))/Σw. Weights 1 and
     * residuals 0.3 and −0.1 give 2·sqrt(0.1)/2 ≈ 0.316; with one or no usable arrival _stdDev is
     * left unchanged.
     */
    public void calcStdDev() {
        LocationArrival arr;

        // Calculate the calculated time, residual and weight of all arrivals
        if (!arrivalsUpToDate) {
            // Recomputes calculated times for P and S arrivals only when a position or time change
            // has cleared arrivalsUpToDate.
            Iterator arrivals = _arrivalList.iterator();
            while (arrivals.hasNext()) {
                arr = (LocationArrival) arrivals.next();
                if (!(arr.isPS()))
                    continue; // If its not a P or S phase then ignore it.

                arr.calcTime();
            } // while
            arrivalsUpToDate = true;
        } // if arrivals not up to date

        int lnumActive = 0;
        float lsumWeight = 0.0f;
        float lsumWtResSq = 0.0f;

        float ltheTime, ltheWeight, ldeltaTime;
        Iterator arrivals = _arrivalList.iterator();
        // Arrivals that are inactive, failed their time calculation or are not P or S add nothing.
        while (arrivals.hasNext()) {
            arr = (LocationArrival) arrivals.next();
            if (!(arr.isActive()) || !arr.getUpToDate() || !(arr.isPS()))
                continue;

            ltheTime = arr.getObsTime(); // Get the time and its reliability
            ltheWeight = arr.getObsTimeWeight();
            ldeltaTime = -arr.getCalcTime();
            // A calculated time of exactly zero is treated as having no calculation and skipped.
            if(ldeltaTime == 0) continue;

            ldeltaTime += ltheTime; // The above was calculated with origin time=0 so need to change
            // The residual is scaled by its weight before squaring, so the sum holds (w·r)².
            ldeltaTime *= ltheWeight;
            lsumWeight += ltheWeight; // Sum those weights
            lsumWtResSq += (ldeltaTime * ldeltaTime);
            lnumActive++;
        } // while

        float lfltNumActive = lnumActive;
        if (lnumActive > 1) {
            // N/Σw turns the weighted root-mean-square into a value on the residual scale; with
            // all weights 1 it is the plain sample standard deviation of the residuals.
            float sd = (float) (lfltNumActive * Math.sqrt(lsumWtResSq / (lfltNumActive - 1.0)) / lsumWeight);
            _stdDev = sd;
        }
    } // calcStdDev

    /**
     * ********************************************* do a single iteration of a
     * least squares location of the earthquake
     *
     * @return the updated LocationParams
     * ******************************************
     */
    public LocationParams doLeastSquares() throws BadLocationException {
        LocationParams oldParam;
        float maxChange, oldStdDev, changeAmount;
        float sumGradientSq;
        // Misfit at entry, compared at the end to set _improved.
        float startSd = _stdDev; //used to detect failure and prevent no improvement

        // No arrivals cannot be located and raise BadLocationException.
        if(_arrivalList.size() == 0)
         throw new BadLocationException("No arrivals.");

        // A single arrival puts the epicentre at its seismograph with depth 0; _position is
        // replaced, but _param is left unchanged and the caller gets the station-based copy.
        if (_arrivalList.size() == 1) {
            LocationArrival arr1 = _arrivalList.getFirst();
            Seismograph seismo = arr1.getSeismograph();
            if(seismo != null)
                _position = (GeoPosition)seismo.getPosition().clone();
            // Clone so the returned parameters do not share state with _param.
            LocationParams params = (LocationParams) _param.clone();
            params.latitude = (float)_position.getLatitude();
            params.longitude = (float)_position.getLongitude();
            params.depth = 0.0f;
            return params;
        }

        // Snapshot of the best parameters so far, restored whenever a trial step does not lower
        // the misfit.
        oldParam = (LocationParams) _param.clone();
        oldStdDev = _stdDev;
        maxChange = MAX_CHANGE;// restrict each iteration to a maximum change,
        // cut in half each iteration.
        locationStarted = true;

        // calc the hessian and gradient,  and do inverse iteration
        calcHessianAndGradient(numParam);

        // Squared length of the gradient over the solved parameters only.
        sumGradientSq = 0.0f;
        for (int i = 0; i < numParam; i++) {
            sumGradientSq += (gradient[i] * gradient[i]);
        }
        // A flat misfit surface ends the iteration without moving the solution.
        if (sumGradientSq < SMALL) {
            _finalStatusMessage = "No change needed.";
            _improved = false;
            // Restores from the snapshot so _param and _position agree.
            _param = (LocationParams) oldParam.clone();
            _position.setGeo(_param.latitude, _param.longitude);
            return oldParam;
        }

        // Factorises the Hessian in place; the same factors serve the least squares solve here and
        // the power iteration in calcSBFactors.
        factorise(numParam);
        // copy the gradient vector to the Update matrix
        System.arraycopy(gradient, 0, lsUpdate, 0, gradient.length);
        substitution(lsUpdate); // lsUpdate is now the update vector
        // changeAmount weights the time (and depth) updates by 4 against the horizontal shift
        changeAmount = (float) ((4 * Math.abs(lsUpdate[0]) + Math.sqrt(lsUpdate[1] * lsUpdate[1] + lsUpdate[2] * lsUpdate[2])));
        if (numParam == 4) {
            changeAmount += 4 * Math.abs(lsUpdate[3]);  // lsUpdate[3] is in km
        }
        // Both the step and the gradient are tiny, so the solution is treated as converged.
        if (changeAmount < 1.e-4f && sumGradientSq < 1.e-5f) {
            _finalStatusMessage = "Finished Locating";
            _param = (LocationParams) oldParam.clone();
            _position.setGeo(_param.latitude, _param.longitude);
            _improved = false;
            return oldParam;
        }

        // Also multiplies gradient in place by its scale factor, so gradient must not be reused
        // after this call.
        calcSBFactors();

        // With maxChange clamped to changeAmount, the first trial step is the full step when
        // changeAmount is below MAX_CHANGE; e.g. changeAmount 4000 gives a first fraction of 0.25.
        if (maxChange > changeAmount) {
            maxChange = changeAmount;
        }
        // Now calculate the new hypocentre
        for (int i = 0; i < 10; i++) {
            // Fraction of the full step tried this round; halving maxChange after each trial gives
            // 1, 0.5, 0.25 and so on.
            float lineStep;
            float beta, alpha;
            float stepSq;
            lineStep = (maxChange > changeAmount) ? 1.0f : maxChange / changeAmount;
            stepSq = lineStep * lineStep;
            // Beyond r0 the quadratic is solved for the weight beta of the second direction;
            // within r0 beta is 1 and alpha alone shortens the combined step.
            if (lineStep > sbValues.r0) {
                float tempVal = (float) (sbValues.b1 * sbValues.b1
                        - sbValues.b2 + stepSq * (sbValues.b2 - 2.0 * sbValues.b1 * sbValues.n + sbValues.n * sbValues.n)); // Solve quadratic for beta +ve root
                if (tempVal > 0.0f) {
                    beta = (float) (-(sbValues.b1 - sbValues.n * stepSq + Math.sqrt(tempVal)) / (sbValues.b2 - sbValues.n * sbValues.n * stepSq));
                } else {
                    beta = 0.0f;
                }
                if (beta < 0.0f) {
                    beta = 0.0f; // never subtract away the least squares step
                }
                // alpha shrinks the combined step as beta grows; beta 0 leaves the least squares
                // step unchanged.
                alpha = (float) (1.0 / (1.0 + sbValues.n * beta)); // correction to least squares step
            } else {
                // Inside r0 the combined step is scaled straight by lineStep.
                beta = 1.0f;
                alpha = (float) (lineStep / (sbValues.r0 * (1.0 + sbValues.n)));
            }
            // update the hypocentre
            _param.time += alpha * (beta * sbValues.update[0] + lsUpdate[0]);
            // Kilometres east to degrees, using the latitude before this step; at latitude 60,
            // 11.11 km becomes 11.11/(111.1·0.5) = 0.2°.
            _param.longitude += alpha * (beta * sbValues.update[1] + lsUpdate[1])
                    / (KM_PER_DEG * (float) Math.cos(Math.toRadians(_position.getLatitude())));
            // keep longitude within -180 to +180
            if (_param.longitude > 180.0f) {
                _param.longitude -= 360.0f;
            }
            if (_param.longitude < -180.0f) {
                _param.longitude += 360.0f;
            }
            // Kilometres north to degrees, e.g. 11.11 km becomes 0.1°.
            _param.latitude += alpha * (beta * sbValues.update[2] + lsUpdate[2]) / KM_PER_DEG;
            // keep latitude short of the poles
            if (_param.latitude >= 90.0f) {
                // Clamped just short of the pole because the longitude conversion divides by the
                // cosine of latitude.
                _param.latitude = 89.999f;
            }
            if (_param.latitude <= -90.0f) {
                _param.latitude = -89.999f;
            }

            if (numParam == 4) {
                _param.depth += alpha * (beta * sbValues.update[3] + lsUpdate[3]);
                // try to stop the optimisation allowing depths above the surface
                if (_param.depth < -5.0f) {
                    // Depth is not allowed above 5 km over the reference level.
                    _param.depth = -5.0f;
                }
            }
            // Update position variables
            _position.setGeo(_param.latitude, _param.longitude);
            // Forces calcStdDev to recompute every calculated time at the new position.
            arrivalsUpToDate = false; // invalidate arrivals data

            // now calculate the standard deviation of the residuals
            calcStdDev();
            _located = LC_DONE;
            // Improvements are kept and the next trial starts from them with half the step; the
            // loop always runs ten trials.
            if (_stdDev < oldStdDev) {
                oldStdDev = _stdDev;
                oldParam = (LocationParams) _param.clone();
                // Halved on both branches, so the step keeps shrinking whether or not the trial
                // helped.
                maxChange *= 0.5;
            } else {
                // no improvement, so revert to the previous parameters
                maxChange *= 0.5;
                // Reverting restores the snapshot, recomputes arrival times there so residuals
                // match, then pins _stdDev to the recorded best value.
                _param = (LocationParams) oldParam.clone();
                _position.setGeo(_param.latitude, _param.longitude);
                arrivalsUpToDate = false;
                calcStdDev();
                _stdDev = oldStdDev;
            }
      
        }
        LocationParams newParam = (LocationParams) _param.clone();
        // Improvement is judged against the misfit at entry, not against the start of the last
        // trial.
        _improved = (_stdDev < startSd);
        _located = LC_DONE;
        // Gap and nearest distance are refreshed for the final position.
        _gapAngle = _arrivalList.calcGap();
        _nearest = _arrivalList.calcNearest();
        return newParam;
    } //doLeastSquares

    /**
     * Lets a caller set the misfit baseline that trial steps and _improved are compared with.
     */
    public LocationParams doLeastSquares(float startingsd) throws BadLocationException {
        _stdDev = startingsd;
        return (doLeastSquares());
    }

    /**
     * Estimates an eigenvalue of the factorised Hessian by power iteration, then builds the second
     * search direction and the coefficients n, b1, b2, r0 for the step loop in doLeastSquares.
     */
    public void calcSBFactors() {
        float[] vec1 = new float[NDF];
        float[] vec2 = new float[NDF];

        // Starting e1 at 0 makes the relative-change test fail on the first pass, so at least two
        // iterations run unless overflow stops them.
        sbValues.e1 = 0.0f;
        // first calculate the maximum Eigen value of the inverse Hessian
        // start the iteration with a vector of ones, vec1

        int i;
        // Start vector of ones over the solved parameters.
        for (i = 0; i < numParam; i++) {
            vec1[i] = 1.0f;
        }

        float sum2 = 0.0f;
        boolean overflow;
        // max Eigen value to 1% accu
        short itNum;
        for (itNum = 0; itNum < 10; itNum++) {    // iterate a maximum of 10 times

            for (i = 0; i < numParam; i++) {
                vec2[i] = vec1[i];
            }
            // Applies the inverse of the factorised Hessian without forming it; vec2 holds the
            // product.
            substitution(vec2); // find inv(H)*vec1 storing in vec2

            float sum1; // normalisation (sum1) of vec1 squared
            overflow = false;
            sum1 = 0.0f;
            sum2 = 0.0f;
            for (i = 0; i < numParam; i++) {
                sum1 += (vec2[i] * vec2[i]);
                sum2 += (vec1[i] * vec2[i]);
                //  On overflow stop iterating and use a small eigen value
                if (Float.isInfinite(sum1)) {
                    sbValues.e1 = SMALL;
                    sum2 = SMALL;
                    overflow = true;
                    break;
                } // if
            } // for each param
            if (overflow) {
                break;
            }
            
            // For an exact eigenvector with inverse-Hessian eigenvalue μ, vec1·vec2/|vec2|² equals
            // 1/μ, since vec1 has unit length after the first pass.
            sum2 /= sum1; // sum2 is now the Eigenvalue of inv(hessian)
            
            // Stops when the estimate changes by at most 1%.
            if ( Math.abs((sum2 - sbValues.e1) / sum2) <= 0.01) {
                break;
            }
            // Normalises vec2 to unit length to become the next vec1.
            sum1 = (float) (1.0 / Math.sqrt(sum1));
            for (i = 0; i < numParam; i++) {
                vec1[i] = vec2[i] * sum1;
            }
            sbValues.e1 = sum2;
        }  // for each interation
        // The last ratio computed is kept even when the loop ran out of iterations.
        sbValues.e1 = sum2;
        float scale = 1.0f;
        // Small estimates raise the gradient scale, e.g. e1 0.5 gives scale 5; above 2 the scale
        // stays 1.
        if (sbValues.e1 <= 2.0f) {
            scale = (float) (2.5 / sbValues.e1);
        }

        // now let _param = _param + beta * update
        // where update is a linear combination of the least squares update and
        // the update* vector , with a range of values for beta.
        float lsDotLs = 0.0f;
        float upDotUp = 0.0f;
        float lsDotUp = 0.0f;
        float upHess = 0.0f;

        float sum1;
        for (i = 0; i < numParam; i++) {
            sum1 = lsUpdate[i];
            // Scales the gradient in place; doLeastSquares has already used the unscaled values.
            gradient[i] *= scale;
            // The second direction is the scaled gradient minus the least squares step.
            sum2 = gradient[i] - sum1;
            sbValues.update[i] = sum2;
            lsDotLs += sum1 * sum1;
            upDotUp += sum2 * sum2;
            lsDotUp += sum1 * sum2;
            if (upDotUp + lsDotUp == 0) {
                System.out.println("ZERO!!!");
            }
            // Builds uᵀ(H+diagonalMod)u from the diagonal plus twice the lower-triangle products
            // of the unfactorised copy.
            upHess += (hessCopy[i][i] + diagonalMod[i]) * sum2 * sum2;
            int j = 0;
            for (; j < i; j++) {
                upHess += (2.0 * sum2 * hessCopy[i][j] * sbValues.update[j]);
            }
        }
        // b2 = |u|²/|ls|² and b1 = ls·u/|ls|², both relative to the least squares step length.
        sum2 = upDotUp / lsDotLs;
        sum1 = lsDotUp / lsDotLs;
        // PRECIS keeps the denominator nonzero when u·u + ls·u is zero.
        scale *= upHess / (upDotUp + lsDotUp + PRECIS);
        sbValues.n = scale;
        sbValues.b1 = sum1;
        sbValues.b2 = sum2;
        // r0 is the root of the largest of three ratios; doLeastSquares compares each trial
        // fraction with it to choose between its two step formulas.
        float r1 = (float) ((sum2 - sum1 * sum1) / (sum2 + scale * (scale - 2.0 * sum1)));
        float r2 = sum2 / (scale * scale);
        scale += 1.0f;
        float r3 = (float) ((1.0 + 2.0 * sum1 + sum2) / (scale * scale));
        sbValues.r0 = (float) Math.sqrt(Math.max(Math.max(r1, r2), r3));
    }

    /**
     * **************************************** Calculate the gradient and
     * hessian for the least squares solution. Only the active P and S
     * arrivals are used.
     * *********************************************
     */
    public void calcHessianAndGradient(int ndf) {

        LocationArrival obj;

        int i, j;
        float weight, weightSq;
        float delta, obsTime;
        TimeDetails theDetails;

        // Clears the gradient and the lower triangle only; the upper triangle is rebuilt from the
        // lower one afterwards.
        for (i = 0; i < ndf; i++) {
            gradient[i] = 0.0f;
            for (j = 0; j <= i; j++) {
                hessian[i][j] = 0.0f;
            }
        }

        // Raised around the time calculations so the model knows derivative terms are wanted;
        // lowered again afterwards.
        _doingPDs = true;

        Iterator arrivals = _arrivalList.iterator();
        while (arrivals.hasNext()) {
            obj = (LocationArrival) arrivals.next();
            if (!(obj.isPS()) || !obj.isActive()) {
                continue;
            }

            // Forces each arrival to recalculate at the current hypocentre instead of reusing
            // cached values.
            obj.setUpToDate(false);
            // Arrivals whose time calculation fails add nothing to the sums.
            if (!obj.calcTime()) // so that PDs are calculated
            {
                continue;
            }

            theDetails = obj.getTimeDetails();
            // Zero reliability excludes the arrival from both sums.
            if (theDetails.reliability == 0.0f) {
                continue;
            }
            obsTime = obj.getObsTime();
            obj.getTimeUnc();
            weight = obj.getObsTimeWeight();
            // Observed minus calculated time, the residual the gradient is built from.
            delta = obsTime - obj.getCalcTime();
            weightSq = weight * weight;

            for (i = 0; i < ndf; i++) {
                // Each term carries the squared observation weight.
                gradient[i] += (obj.pd[i] * delta * weightSq);
                for (j = 0; j <= i; j++) {
                    // Lower triangle accumulates the product of the first-order terms minus the
                    // residual times the second-order term.
                    hessian[i][j] += (obj.pd[i] * obj.pd[j] - delta * obj.pd2[i][j]) * weightSq;
                }
            }
        }

        // Mirror the lower triangle into the upper triangle
        for (i = 0; i < (ndf - 1); i++) {
            for (j = i + 1; j < ndf; j++) {
                hessian[i][j] = hessian[j][i];
            }
        }

        _doingPDs = false;
        // Copies the whole NDF by NDF array, because factorise overwrites hessian in place and
        // later code needs the unfactorised values.
        for (i = 0; i < hessian.length; i++) {
            System.arraycopy(hessian[i], 0, hessCopy[i], 0, hessian[i].length);
        }

    } //calcHessianAndGradient

    /**
     * ******************************************* Modified Cholesky
     * decomposition of the hessian. Once computed it is used for both the
     * least squares and Shifted Bordering algorithm.
     * *****************************************
     */
    public void factorise(int ndf) {
        int i, j, k;
        float diagMax = 0.0f;
        float offMax = 0.0f;
        float beta;
        float val1;

        // Largest diagonal and off-diagonal magnitudes bound how much any pivot may be raised.
        for (i = 0; i < ndf; i++) {
            val1 = Math.abs(hessian[i][i]);
            if (val1 > diagMax) {
                diagMax = val1;
            }
            for (j = i + 1; j < ndf; j++) {
                val1 = Math.abs(hessian[i][j]);
                if (val1 > offMax) {
                    offMax = val1;
                }
            }
        }
        val1 = 1.0f;
        if (ndf > 1) {
            // For ndf 3 this is √8 ≈ 2.83, shrinking the off-diagonal bound.
            val1 = (float) Math.sqrt(ndf * ndf - 1);
        }
        // beta is the larger of the two bounds but at least PRECIS, so the division below never
        // has a zero denominator.
        beta = Math.max(Math.max((offMax / val1), diagMax), PRECIS);

        // Column by column: row i's entries left of the diagonal become multipliers by dividing by
        // earlier pivots, giving an LDLᵀ form stored in hessian.
        for (i = 0; i < ndf; i++) {
            for (j = 0; j < i; j++) {
                // A zero pivot is replaced by SMALL before dividing by it.
                if (hessian[j][j] == 0.0f) {
                    hessian[j][j] = SMALL;
                }
                hessian[i][j] /= hessian[j][j];
            }
            /* calculate the max off diagonal value for this column
             (taken as zero for the last one).
             */
            val1 = 0.0f;
            // Updates the entries below the pivot and tracks the largest of them.
            for (j = i + 1; j < ndf; j++) {
                float val2 = 0.0f;
                for (k = 0; k < i; k++) {
                    val2 += (hessian[i][k] * hessian[j][k]);
                }
                hessian[j][i] -= val2;
                val2 = Math.abs(hessian[j][i]);
                if (val2 > val1) {
                    val1 = val2;
                } // if val2 > max
            } // for j
            // The pivot becomes the largest of max²/beta, |current pivot| and SMALL; e.g. pivot
            // −2, largest entry below 3, beta 9 gives 1, raised to 2, so diagonalMod records 4.
            val1 = (val1 * val1) / beta;
            if (Math.abs(hessian[i][i]) > val1) {
                val1 = Math.abs(hessian[i][i]);
            }
            if (SMALL > val1) {
                val1 = SMALL;
            }
            // Records how much the pivot was raised, later added back in calcSBFactors and
            // uncertainties.
            diagonalMod[i] = val1 - hessian[i][i];
            hessian[i][i] = val1;

            // Now compute the new L-diagonal terms.
            for (j = i + 1; j < ndf; j++) {
                // Removes this column's contribution from the pivots still to come.
                hessian[j][j] -= ((hessian[j][i] * hessian[j][i]) / hessian[i][i]);
            }
        } // for i
    } // factorise

    //*****************************************************
    // Uses the Cholesky factors found in 'factorise' to solve for the vector
    // in place: forward substitution with L, division by the diagonal,
    // then back substitution with L^T.
    //*********************************************************
    public void substitution(float[] vect) {
        int i;
        int j;
        float sum;

        /* Do the forward substitution, solving L * x = vect in place. */
        for (i = 1; i < numParam; i++) {
            // Starts at row 1 because the unit diagonal of L leaves element 0 as it is; uses
            // numParam, which must equal the ndf passed to factorise.
            sum = vect[i];
            for (j = 0; j < i; j++) {
                sum -= hessian[i][j] * vect[j];
            }
            vect[i] = sum;
        }

        /* Divide by the diagonal of L */
        for (i = 0; i < numParam; i++) {
            // Dividing by the pivots applies D⁻¹ between the two triangular solves.
            vect[i] /= hessian[i][i];
        }

        /* Now solve L^T * sol = vect. */
        boolean nonZeroFound = false;
        // The last element is already final, so the backward pass starts one row above it.
        for (i = (numParam - 2); i >= 0; i--) {
            sum = vect[i];
            for (j = (numParam - 1); j > i; j--) {
                sum -= hessian[j][i] * vect[j];
            }
            vect[i] = sum;
            if (vect[i] != 0.0f) {
                nonZeroFound = true;
            }
        }
    }

    /**
     * *******************************************************
     * Calculates confidence intervals using various matricies It uses the
     * Jacobi routines to compute the eigen values and eigen vectors based on
     * the inverse of the hessian multiplied by (... etc) Jacobi is used on the
     * transformed variables and not on the upper tri array!!!
     * ****************************************************
     */
    public boolean uncertainties() {

        float xc[][] = new float[NDF][NDF];
        int n;
        float val1, sumResidualSquared, avgWeight, wtie, residual;

        float tmp[][] = new float[NDF][NDF];
        float ck2;

        // Active arrival count from the list, compared with NDF before any work.
        int numActive = _arrivalList.getNumActiveArrivals();
        float floatNumActive = (float) numActive;

        // Four or fewer active arrivals leave no spare degrees of freedom, so all uncertainties
        // are zeroed and false is returned.
        if (numActive <= NDF) { // Case when there arent enough data points.
            _param.timeUnc = 0.0f;
            _param.longitudeUnc = 0.0f;
            _param.latitudeUnc = 0.0f;
            _param.depthUnc = 0.0f;
            return false;
        }

        n = NDF;

        // Residuals below an arrival's own timing uncertainty are raised to it, e.g. residual 0.05
        // s and uncertainty 0.2 s with weight 1 contribute 0.04.
        sumResidualSquared = 0.0f;
        avgWeight = 0.0f;

        for (LocationArrival arrival : _arrivalList) {
            if (!(arrival.isPS()) || !arrival.isActive()) {
                continue;
            }
            wtie = arrival.getObsTimeWeight();
            residual = arrival.getResidual();
            val1 = Math.max(Math.abs(residual), arrival.getTimeUnc()) * wtie;
            sumResidualSquared += val1 * val1;
            avgWeight += wtie;
        }
        // Average weight, used to remove the weight scale from the variance estimate.
        avgWeight /= floatNumActive;

        // Variance per degree of freedom; e.g. 10 arrivals summing 0.6 with average weight 1 gives
        // 0.6/6 = 0.1.
        float s2 = sumResidualSquared / ((floatNumActive - n) * avgWeight * avgWeight);

        // Rebuilds with all four parameters, depth included, regardless of numParam.
        calcHessianAndGradient(NDF);
        int i, j;
        // tmp and xc keep the unfactorised Hessian before factorise overwrites hessian.
        for (i = 0; i < n; i++) {
            for (j = 0; j < n; j++) {
                tmp[i][j] = hessCopy[i][j];
                xc[i][j] = hessCopy[i][j];
            }
        }
        // Run only to obtain diagonalMod; the factors themselves are not used here.
        factorise(n);
        for (i = 0; i < n; i++) {
            // tmp becomes the Hessian with the same pivot lift the solver used.
            tmp[i][i] += diagonalMod[i];
        }
        // After this call tmp's diagonal holds eigenvalues and hessCopy's columns hold the
        // matching eigenvectors.
        eleigv(tmp, hessCopy, n); // Finds the eigen vectors of the transformed upper triangular array

        // Scale factor for all axes: number of parameters times variance times the value elfdis
        // returns for this arrival count.
        ck2 = n * s2 * elfdis(numActive); // n is the number of degrees of freedom

        // Calculate the required distance along each axis
        for (i = 0; i < n; i++) {
            // Axis half-length sqrt(ck2/λ) stretches eigenvector column i; e.g. ck2 0.4 and
            // eigenvalue 10 give 0.2. A negative eigenvalue gives NaN, zeroed further down.
            float x = (float) Math.sqrt(ck2 / tmp[i][i]);
            for (j = 0; j < n; j++) {
                hessCopy[j][i] *= x;
            }
        }

        // A parameter's uncertainty is the largest absolute component it has across the scaled
        // axes.
        for (i = 0; i < n; i++) {
            float un = 0.0f;
            for (j = 0; j < n; j++) {
                float x = Math.abs(hessCopy[i][j]);
                if (x > un) {
                    un = x;
                }
            }
            uncertainties[i] = un;
        }

        // Set up the cross correlation matrix.
        for (i = 0; i < n; i++) {
            for (j = 0; j < n; j++) {
                // Correlation from the unfactorised copy, with the pivot lift in the denominator;
                // the diagonal is then set to exactly 1.
                crossCorrelation[i][j] = (float) (xc[i][j]
                        / Math.sqrt((xc[i][i] + diagonalMod[i]) * (xc[j][j] + diagonalMod[j])));
            }
            crossCorrelation[i][i] = 1.0f;
        }

        // Infinite or NaN values, e.g. from a zero or negative eigenvalue, are stored as 0.
        for (i = 0; i < NDF; i++) {
            if (Float.isInfinite(uncertainties[i]) || Float.isNaN(uncertainties[i])) {
                uncertainties[i] = 0.0f;
            }
        }

        // Copied in NDF order: time, longitude, latitude, depth.
        _param.timeUnc = uncertainties[0];
        _param.longitudeUnc = uncertainties[1];
        _param.latitudeUnc = uncertainties[2];
        _param.depthUnc = uncertainties[3];

        return true;
    } //uncertainties

    public void calcSemiMajorMinorAndAzimuth() {

        // Build double matrix
        int count = 0;

        // One row per active arrival from the list count; only active P and S rows are filled,
        // with the rest left at zero.
        double pdMatrix[][] = new double[_arrivalList.getNumActiveArrivals()][2];
        LocationArrival arrival;
        double arrivalPds[];
        Iterator arrivals = _arrivalList.iterator();
        while (arrivals.hasNext()) {
            arrival = (LocationArrival) arrivals.next();

            if (!arrival.isPS() || !arrival.isActive()) {
                continue;
            } // Only use active P and Ss

            arrivalPds = arrival.getDoublePds();
            // Entries 1 and 2 line up with the longitude and latitude indices of the NDF ordering.
            pdMatrix[count][0] = arrivalPds[1];
            pdMatrix[count][1] = arrivalPds[2];
            count++;
        }

        RealMatrix A, cOvi, ascO, ata, var;

        try {
            // The rows form the observation matrix A; the covariance is σ²(AᵀA)⁻¹.
            A = MatrixUtils.createRealMatrix(pdMatrix); //Observation matrix

            // Now compute (ATA)-1 * sigmadSqr  Covariance matrix
            RealMatrix transposeATA = A.transpose();

            ata = transposeATA.multiply(A);

            // Covariance Matrix
            cOvi = new LUDecomposition(ata).getSolver().getInverse(); // Inverse of the ATA matrix = V(Xi)

            var = MatrixUtils.createRealIdentityMatrix(2).scalarMultiply(_stdDev * _stdDev);

            ascO = var.multiply(cOvi); // This is the covariance matrix cx
            final double semiMaj = Math.sqrt(ascO.getEntry(0, 0));
            final double semiMin = Math.sqrt(ascO.getEntry(1, 1));
            // The eigenvalues of the 2×2 covariance give the squared semi-axes and the first
            // eigenvector gives the major-axis direction.
            EigenDecomposition e = new EigenDecomposition(ascO);
            RealVector eigenVector = e.getEigenvector(0);
            double smajor = Math.sqrt(e.getRealEigenvalue(0)); // Semi major axis
            double smin = Math.sqrt(e.getRealEigenvalue(1)); // Semi minor axis
            // the root of the eigenvalue is the semi axis

            double azmith = Math.toDegrees((Math.atan((eigenVector.getEntry(0) / eigenVector.getEntry(1)))));
            // Negative angles are shifted by 360, so e.g. an eigenvector (1, −1) gives −45 and is
            // stored as 315.
            if (azmith < 0) {
                azmith += 360.0;
            }

            // Stored axes are twice the square root of the eigenvalues.
            _param.semiMajor = smajor * 2;
            _param.semiMinor = smin * 2;
            _param.azimuth = azmith;
        } catch (MathArithmeticException | MathIllegalArgumentException ex) {
            // Any Commons Math failure leaves zero axes and azimuth instead of propagating.
            _param.semiMajor = 0;
            _param.semiMinor = 0;
            _param.azimuth = 0;
        }
    } // calcSemiMajorMinorAndAzimuth

    /**
     * Same shift by the mean residual as updateOriginTime.
     */
    public void updateLocationTime() {
        float mean = _arrivalList.arrivalResidualMean();
        _param.time += mean;
    }

    /**
     * ********** Moves the location time to newTime and shifts every arrival
     * time by the same amount.
     *
     * @param newTime the new location time
     * @param moveSeconds if true the seconds are moved as well, otherwise only
     * the origin minute is moved
     ************
     */
    public void moveLocationTime(SeisCalendar newTime, boolean moveSeconds) {
        // Copy so the caller's calendar is not changed by setSecond below.
        SeisCalendar newT = new SeisCalendar(newTime);
        long oldMillisecs, newMillisecs;
        int delta;
        // Full move: the shift is the difference between the current event time and the new time,
        // and setTime later takes the new seconds.
        if (moveSeconds) {
            oldMillisecs = getTime().getMillisec();
            newMillisecs = newT.getMillisec();
            // The shift is held in an int number of milliseconds, which covers about ±24.8 days.
            delta = (int) (newMillisecs - oldMillisecs);
        } else {
            // Minute-only move: both times are cut to the minute, e.g. 10:15 to 10:20 shifts by
            // 300000 ms, and _param.time keeps its seconds.
            newT.setSecond(0.0);
            _originMinute.setSecond(0.0); // ensure
            oldMillisecs = _originMinute.getMillisec();
            newMillisecs = newT.getMillisec();
            delta = (int) (newMillisecs - oldMillisecs);

        } // if movesecs
        /*
         * add delta milliseconds to each arrival.
         */

        SeisCalendar arrTime;
        // Every arrival moves by the same amount, so observed travel times relative to the origin
        // do not change.
        for (LocationArrival arr : _arrivalList) {
            arrTime = arr.getTimeNoOffset();
            arrTime.add(Calendar.MILLISECOND, delta);
            arr.setTimeNoOffset(arrTime);
        } // for each arrival

        // setTime splits the new time into minute and seconds and clears the cached event time.
        if (moveSeconds) {
            setTime(newT);
        } else {
            // The cache is cleared so getTime rebuilds from the new minute.
            newT.setSecond(0.0);
            _originMinute = newT;
            _eventTime = null;
        } // if

    } // moveLocationTime

    /**
     * Just write to stdout a listing of the current arrivals data
     *
     * @param hint is a string to print before the listing
     */
    public void printArrivals(String hint) {
        // Prints each arrival's toString between marker lines, for debugging.
        Iterator iter = _arrivalList.iterator();
        LocationArrival arr;
        System.out.println("*************" + hint + "*****************");
        while (iter.hasNext()) {
            arr = (LocationArrival) iter.next();
            System.out.println(arr);
        } // while each arr
    } // printArrivals

    /**
     * Jacobi rotations on the upper triangle of array1 in place; array2 starts as identity and
     * collects the rotations, so its columns end as eigenvectors and array1's diagonal as
     * eigenvalues. Returns false when 14 sweeps do not converge; d has four slots, so counter must
     * not exceed 4.
     */
    private boolean eleigv(float array1[][], float array2[][], int counter) {
        // Jacobi's method to find eigen values and vectors of
        // a 3x3 or 4x4 symetric matrix.

        int nm = 0;
        int k = 0;
        int j = 0;
        int jm = 0;
        int jp = 0;
        int km = 0;
        int kp = 0;
        int t = 0;
        int i = 0;
        int nsweep = 0;
        float tol = 0.0f;
        float eps = 0;
        float tt = 0.0f;
        float cost = 0.0f;
        float sint = 0.0f;
        float aj = 0.0f;
        float ak = 0.0f;
        float xj = 0.0f;
        float xk = 0.0f;
        float[] d = new float[4];

        // d keeps the previous diagonal for the convergence test after each sweep.
        for (i = 0; i < counter; i++) {
            d[i] = array1[i][i];
            for (j = 0; j < counter; j++) {
                array2[i][j] = 0.0f;
            }
            array2[i][i] = 1.0f;
        }

        // A 1×1 matrix is already diagonal, with the eigenvector set to 1.
        if (counter == 1) {
            return (true);
        }

        // Sweeps run with nsweep 1 to 14.
        nm = counter - 1;
        nsweep = 1;

        while (nsweep < 15) {
            // The skip threshold tightens each sweep: 1e-4 on the first, 1e-8 on the second.
            tol = (float) (Math.pow(0.01, (2 * nsweep)));
            for (j = 0; j < nm; j++) {
                jp = j + 1;
                for (k = jp; k < counter; k++) {
                    // A pair whose squared off-diagonal term is small against the product of its
                    // diagonal terms is left unrotated this sweep.
                    eps = (float) (Math.pow(array1[j][k], 2.0) / (array1[j][j] * array1[k][k]));
                    if (eps < tol) // Rotate 
                    {
                        continue;
                    }
                    eps = array1[j][j] - array1[k][k];
                    // Equal diagonal terms make the angle 45°, so cosine and sine are both 1/√2.
                    if (eps == 0.0f) {
                        cost = 0.70710677f;
                        sint = cost;
                    } else {
                        // Angle ½·atan(2a_jk/(a_jj−a_kk)) zeroes the off-diagonal term of the
                        // pair.
                        tt = (float) (0.5 * Math.atan(2.0 * array1[j][k] / eps));
                        cost = (float) Math.cos(tt);
                        sint = (float) Math.sin(tt);
                    }
                    // Only upper-triangle entries are stored, so the rows and columns above, below
                    // and between j and k are rotated through the index ranges that lie above the
                    // diagonal.
                    if (counter != 2) {

                        // Rotate rows and columns j and k
                        jm = j - 1;
                        kp = k + 1;
                        km = k - 1;
                        if (km != 0) {
                            for (i = 0; i <= jm; i++) {
                                aj = array1[i][j];
                                ak = array1[i][k];
                                array1[i][j] = cost * aj + sint * ak;
                                array1[i][k] = cost * ak - sint * aj;
                            }
                        }
                        if (kp < counter) {
                            for (i = kp; i < counter; i++) {
                                aj = array1[j][i];
                                ak = array1[k][i];
                                array1[j][i] = cost * aj + sint * ak;
                                array1[k][i] = cost * ak - sint * aj;
                            }
                        }
                        if (jp <= km) {
                            for (i = jp; i <= km; i++) {
                                aj = array1[j][i];
                                ak = array1[i][k];
                                array1[j][i] = cost * aj + sint * ak;
                                array1[i][k] = cost * ak - sint * aj;
                            }
                        } // if

                    }// if counter not equal 2

                    // New diagonal entries for the pair; the off-diagonal term is set to 0
                    // exactly.
                    ak = array1[k][k];
                    float ajk = array1[j][k];
                    aj = array1[j][j];
                    array1[j][j] = (float) (cost * cost * aj + 2.0 * sint * cost * ajk + sint * sint * ak);
                    array1[k][k] = (float) (sint * sint * aj - 2.0 * sint * cost * ajk + cost * cost * ak);
                    array1[j][k] = 0.0f;

                    // Applies the same rotation to the eigenvector columns j and k.
                    for (i = 0; i < counter; i++) {
                        xj = array2[i][j];
                        xk = array2[i][k];
                        array2[i][j] = cost * xj + sint * xk;
                        array2[i][k] = cost * xk - sint * xj;
                    } // for i

                } // for k
            } // for j

            // Has the diagonal settled since the last sweep?
            boolean diagonalChanged = false;
            // A diagonal entry that moved by more than 1e-4 of its previous value refreshes d and
            // triggers another sweep.
            for (i = 0; i < counter; i++) {
                tol = (float) (d[i] * 1.0e-4);
                if (Math.abs(d[i] - array1[i][i]) > tol) {
                    for (t = 0; t < counter; t++) {
                        d[t] = array1[t][t];
                    }
                    diagonalChanged = true;
                    break;
                }

            } // for i

            if (!diagonalChanged) {
                // When the diagonal has settled, every off-diagonal ratio must also be at most
                // 1e-10 before success is reported.
                tol = 1.e-10f;
                boolean offDiagonalLeft = false;
                offDiagonal:
                for (j = 0; j < nm; j++) {
                    jp = j + 1;
                    for (k = jp; k < counter; k++) {
                        eps = (float) (Math.pow(array1[j][k], 2.0) / (array1[j][j] * array1[k][k]));
                        if (eps > tol) {
                            // continue with another sweep
                            for (t = 0; t < counter; t++) {
                                d[t] = array1[t][t];
                            }
                            offDiagonalLeft = true;
                            break offDiagonal;
                        }
                    } // for k
                } // for j

                if (!offDiagonalLeft) {
                    return (true); // on confidence that we have an eigen value and vector +evec = array2
                }
            }

            nsweep++;
        } // while nsweep

        // Didnt converge in 15 iterations
        return (false);

    } // eleigv

    /**
     * Looks up the table factor by na = n − 4: zero for na ≤ 0, direct entries for 1 to 30, paired
     * entries for 31 to 50, linear interpolation between breakpoints 50 to 100, and a constant
     * beyond.
     */
    private float elfdis(int n) {

        // Will approximate the confidence interval for various numbers of DOF

        int i;
        int nav[] = {50, 55, 60, 65, 70, 80, 100};

        float fc[] = {225.0f, 19.25f, 9.12f, 6.39f, 5.19f, 4.53f, 4.12f, 3.84f, 3.63f, 3.48f, 3.36f, 3.26f, 3.18f, 3.11f, 3.06f, 3.01f,
            2.96f, 2.93f, 2.90f, 2.87f, 2.84f, 2.82f, 2.80f, 2.78f, 2.76f, 2.74f, 2.73f, 2.71f, 2.70f, 2.69f, 2.67f, 2.65f,
            2.63f, 2.62f, 2.61f, 2.59f, 2.58f, 2.57f, 2.56f, 2.56f, 2.54f, 2.52f, 2.51f, 2.50f,
        2.48f, 2.46f};

        // 0 here makes ck2 zero in uncertainties.
        int na = n - 4;
        if (na <= 0) {
            return (0.0f);
        }
        // For 1 to 30 the factor is read straight from fc[na].
        if (na <= 30) {
            return (fc[na]);
        }
        // For 31 to 50 entries advance every two counts; e.g. na 33 gives k 1 and averages fc[31]
        // and fc[32], while na 36 reads fc[33].
        if (na <= 50) {
            int k = (na - 30) / 2;
            float tmp = fc[k + 30];
            if (na % 2 != 0) { // odd, so interpolate
                tmp = (float) ((tmp + fc[k + 31]) * 0.5);
            }
            return (tmp);
        }

        // Above 50 finds the first breakpoint above na and interpolates; e.g. na 57 uses i 2 and
        // returns fc[40] + 2·(fc[41]−fc[40])/5.
        for (i = 1; i < 7; i++) {
            if (nav[i] > na) {
                return fc[38 + i] + (na - nav[i - 1]) * (fc[39 + i] - fc[38 + i]) / (nav[i] - nav[i - 1]);
            }
        }
        // na of 100 or more gets this fixed factor.
        return 2.37f;

    } // elfdis

    /**
     * Switches off in-use magnitudes of the given type whose value is exactly 0.
     */
    private void untickMagnitudeZeros(String type) {
        for (Seismograph seis : _seisList) {
            Magnitude magnitude = seis.getMagnitude(type);
            if (magnitude != null && magnitude.use() && magnitude.getValue() == 0.0f) {
                magnitude.setUse(false);
            }
        }
    }

    /**
     * ********** The Shifted bordering values. Defined and used internally
     * ***************
     */
    public class SBValues implements Serializable {

        /**
         * Second search direction: the scaled gradient minus the least squares step.
         */
        float update[] = new float[NDF];
        /**
         * Curvature coefficient n, built from uᵀ(H+diagonalMod)u and the gradient scale.
         */
        float n;
        /**
         * b1 = ls·u/|ls|².
         */
        float b1;
        /**
         * b2 = |u|²/|ls|².
         */
        float b2;
        /**
         * Step-fraction threshold choosing between the two trial-step formulas in doLeastSquares.
         */
        float r0;
        /**
         * Eigenvalue estimate from the power iteration, which sets the gradient scale.
         */
        float e1;

    }

    // ----------------------------------------------------------------------------
    // | Return 2D array[p][s] of the calculated arrival times of the model
    // | phases at the current location.  Rows: phases & Cols:  sites
    // |
    // | Usage e.g. :
    // |  array[0][0] is the phase (0) and station (0)
    // |  array[0][1] is phase (0) and station (1)
    // |  array[0][2] is phase (0) and station (2)
    // |  array[1][0]  is phase  (1) and site (0)
    // | The array is in the same order as the localModel phase list and
    // | the _seisList. A phase with no calculated arrival at any site has
    // | -999999 in its first entry.
    // ----------------------------------------------------------------------------
    public float[][] getArrivalTimeMatrix() {
        // Columns follow the current order of _seisList and rows the order of the local model's
        // phase list.
        int numSeis = _seisList.size();
        int numPhase = _localModel._phaseList.size();
        float m[][] = new float[numPhase][numSeis]; // to return
        float calcSecs;
        // One TimeDetails object is reused for every site and phase.
        TimeDetails td = new TimeDetails();
        // accross ...
        for (int s = 0; s < numSeis; s++) {
            // down
            for (int p = 0; p < numPhase; p++) {
                Model.Phase phase = _localModel._phaseList.get(p);
                // A false result from calc marks that phase and site as having no arrival.
                boolean ok = td.calc(this, _seisList.get(s), phase.getPhaseName());
                if (ok) {
                    // Absolute seconds from the origin minute: origin seconds plus model travel
                    // time.
                    calcSecs = _param.time + td.travelTime;
                    m[p][s] = calcSecs;
                } else {
                    // -99999 marks a single missing entry.
                    m[p][s] = -99999.0f;
                }
            }
        }

        // check there is at least one determined arrival per phase
        for (int p = 0; p < numPhase; p++) {
            // A phase with no value at any site gets -999999 in column 0, which
            // getArrivalTimeMatrixText uses to leave the phase out.
            boolean found = false;
            for (int s = 0; s < numSeis; s++) {
                if (m[p][s] > -99999f) {
                    found = true;
                }
            }
            // With no seismographs the rows have zero length, so no marker is written.
            if (!found && numSeis > 0) {
                m[p][0] = -999999f;
            }

        }
        return m;
    } // getArrivalTimeMatrix

    /**
     * Return a string suitable for printing a simple table of the expected
     * arrival times vs site
     */
    public String getArrivalTimeMatrixText(String phases[]) {
        // First pass only decides which phase headings to print.
        float m[][] = getArrivalTimeMatrix();
        Model.Phase phase;
        StringBuilder buf = new StringBuilder();

        Iterator pIter = _localModel._phaseList.iterator();

        if (phases != null) {
            // Sorts the caller's array in place, because binarySearch below needs it sorted with
            // the same case-insensitive order.
            Arrays.sort(phases, String.CASE_INSENSITIVE_ORDER);
        }

        // title
        buf.append("         dist ");
        int i = 0;
        while (pIter.hasNext()) {
            phase = (Model.Phase) pIter.next();
            // A heading appears only for phases with at least one value and, when phases is given,
            // a name in that list; a null list keeps pos 0 and shows all.
            if (m[i].length > 0 && m[i][0] > -999999.0) {
                int pos = 0;
                if (phases != null) {
                    pos = Arrays.binarySearch(phases, phase.getPhaseName(), String.CASE_INSENSITIVE_ORDER);
                }
                // binarySearch returns a negative index for names not in the list.
                if (pos >= 0) {
                    buf.append(String.format("%8s", phase.getPhaseName())).append(" ");
                }
            }

            i++;
        }
        buf.append(FN);
        Seismograph seis;
        // fill it up
        Collections.sort(_seisList, new Seismograph.SeismographDistanceComp(getPosition()));
        m = getArrivalTimeMatrix();
        for (int s = 0; s < _seisList.size(); s++) {
            seis = _seisList.get(s);
            buf.append(String.format("%5s", seis.getSiteCode())).append(" ");
            buf.append(String.format("%8d", (int) seis.getPosition().getDistance(getPosition()))).append(" ");
            for (int p = 0; p < _localModel._phaseList.size(); p++) {
                phase = _localModel._phaseList.get(p);
                int pos = 0;
                if (phases != null) {
                    pos = Arrays.binarySearch(phases, phase.getPhaseName(), String.CASE_INSENSITIVE_ORDER);
                }
                // Exist
                if (m[p][0] > -999999f && pos >= 0) {
                    // Missing values print a dash so columns stay aligned.
                    if (m[p][s] > -99999f) {
                        buf.append(String.format("%8.2f", m[p][s])).append(" ");
                    } else {
                        buf.append("    -    ");
                    }
                }
            } // p
            buf.append(FN);
        } // s
        return buf.toString();
    } //getArrivalTimeMatrixText

    /**
     * Epicentral distance from the current position to the seismograph.
     */
    public double getEpiDistance(Seismograph seis) {
        return _position.getDistance(seis.getPosition());
    }

    /**
     * Distance uncertainty from the latitude and longitude uncertainties.
     */
    public double getEpiDistanceUnc(Seismograph seis) {
        return _position.getDistanceUnc(seis.getPosition(), _param.latitudeUnc, _param.longitudeUnc);
    }

    public double getFocalDistance(Seismograph seis) {
        return _position.getDistance(seis.getPosition(), _param.depth);
    }

    public double getFocalDistanceUnc(Seismograph seis) {
        return _position.getDistanceUnc(seis.getPosition(), _param.latitudeUnc, _param.longitudeUnc, _param.depth, _param.depthUnc);
    }

    /**
     * Under 100 km one decimal is shown, otherwise both values are truncated to whole numbers,
     * e.g. 123.9 ± 4.6 prints "123 ± 4".
     */
    public String getEpiDistanceText(Seismograph seis) {
        String str;
        double dist = getEpiDistance(seis);
        double unc = getEpiDistanceUnc(seis);
        if (dist < 100.0) {
            str = String.format("%.1f", dist) + " ± " + String.format("%.1f", unc);
        } else {
            str = (int) dist + " ± " + (int) unc;
        }
        return str;
    } // getEpiDistanceText

    public String getFocalDistanceText(Seismograph seis) {
        String str;
        double dist = getFocalDistance(seis);
        double unc = getFocalDistanceUnc(seis);
        if (dist < 100.0) {
            str = String.format("%.1f", dist) + " ± " + String.format("%.1f", unc);
        } else {
            str = (int) dist + " ± " + (int) unc;
        }
        return str;
    } // getFocalDistanceText

    /**
     * Normalises the seconds into [0, 60) by moving the origin minute; e.g. −5 s becomes 55 s in
     * the minute before, 75 s becomes 15 s in the next. Nothing happens without an origin minute.
     */
    public void adjustSeconds() {
        if (_originMinute != null) {
            while (_param.time < 0.0) {
                _originMinute.addMinutes(-1);
                _param.time += 60.0;
            }
            while (_param.time >= 60.0) {
                _originMinute.addMinutes(1);
                _param.time -= 60.0;
            }
        }
    } // adjustSeconds

    /**
     * Returns the CT_ constraint code for a constraint letter, or 0 if the
     * letter is not known.
     */
    public static int getConstraint(char letter) {
        // The index found equals the CT_ code; an unknown letter gives 0, i.e. CT_NONE.
        for (int i = 0; i < CONSTRAINT_CHAR.length; i++) {
            if (letter == CONSTRAINT_CHAR[i]) {
                return i;
            }
        }
        return 0;
    } // getConstraint

    /**
     * Given the constraint limit return the char
     */
    public static char getConstraint(int index) {
        // Out-of-range codes give 'Z', the letter for CT_NONE.
        if (index < 0 || index >= CONSTRAINT_CHAR.length) {
            return CONSTRAINT_CHAR[0];
        }
        return CONSTRAINT_CHAR[index];
    } // getConstraint

    public int getLocationCode() {
        return _locationCode;
    }

    public String getPlace() {
        return _place;
    }

    public float getMagnitude() {
        return _locationMag;
    }


    public String getMagnitudeType() {
        return _locMagType;
    }

    public String getAuthority() {
        return _authority;
    }


    /**
     * Orders locations from shallow to deep; equal or incomparable depths count as equal.
     */
    public static class DepthOrder implements Comparator<Location> {

        @Override
        public int compare(Location loc1, Location loc2) {
            if (loc1._param.depth > loc2._param.depth) {
                return 1;
            } else if (loc1._param.depth < loc2._param.depth) {
                return -1;
            } else {
                return 0;
            }
        }
    } // DepthOrder

    /**
     * Grades the solution A to F with the first matching rule winning; A needs local true and B
     * needs local false. E.g. local, largest uncertainty 1.5, gap 120°, nearest 8 km, depth 5 km
     * gives A because 8 < 10.
     */
    public String estimateAccuracyCode(boolean local) {
        String accuracyCode = "F";
        // The largest of the depth, longitude and latitude uncertainties is tested against each
        // grade.
        float uncertainty = Math.max(_param.depthUnc, Math.max(_param.longitudeUnc, _param.latitudeUnc));
        double azimuthGap = Math.toDegrees(_gapAngle);
        float nearestDist = _nearest;
        float depth = _param.depth;
        float sd = _stdDev;
        float sMinusP = getMinSminusPtime();

        System.out.println(_param.depthUnc + " " + _param.longitudeUnc + " " + _param.latitudeUnc);
        // The nearest-station tests scale with depth, so at depth 0 grades A to D cannot be
        // reached and only E or F remain.
        if (local && uncertainty < 2.0 && azimuthGap < 150.0 && nearestDist < 2 * depth) {
            accuracyCode = "A";
        }else if (!local && uncertainty < 2.0 && (azimuthGap < 150.0 || sMinusP < 0.25) && nearestDist < 2 * depth) {
            accuracyCode = "B";
        }else if (uncertainty < 5.0 && (azimuthGap < 180.0 || sMinusP < 0.6) && nearestDist < 3 * depth) {
            accuracyCode = "C";
        }else if (uncertainty < 10.0 && azimuthGap < 270.0  && nearestDist < 3 * depth) {
            accuracyCode = "D";
        }else if (uncertainty < 50.0 && azimuthGap < 330.0 && sd < 1) {
            accuracyCode = "E";
        }
        System.out.println(accuracyCode + " code");
        return accuracyCode;
    } // estimateAccuracyCode

    // Find the smallest s-p time that has p,s and s-p phase.
    public float getMinSminusPtime() {
        float min = 999;
        LocationArrival phase1, phase2;
        float sMinusP;
        LinkedList<LocationArrival> tempList = new LinkedList<>();
        for(LocationArrival phase : _arrivalList) {
            // Only active P, S and S-P arrivals are considered.
            if (phase.isActive()
                    && (phase.getPhaseName().equalsIgnoreCase("P")
                    || phase.getPhaseName().equalsIgnoreCase("S")
                    || phase.getPhaseName().equalsIgnoreCase("S-P"))) {
                tempList.add(phase);
            }
        }
        // After this sort a P and its S are compared only when they are adjacent entries.
        Collections.sort(tempList, new LocationArrival.SiteArrivalOrder());
        for (int i = 0; i < tempList.size(); i++) {
            phase1 = tempList.get(i);
            // An S-P arrival supplies its interval directly as its observed time.
            if (phase1.getPhaseName().equalsIgnoreCase("S-P") && (sMinusP = phase1.getObsTime()) < min) {
                min = sMinusP;
            } else if (i + 1 < tempList.size()) {
                phase2 = tempList.get(i + 1);
                // Requires the same seismograph code, P first and S second; e.g. P at 10.0 s and S
                // at 14.5 s give 4.5 s.
                if (phase1.getSeismograph().getCode().equalsIgnoreCase(phase2.getSeismograph().getCode())
                        && phase1.getPhaseName().equalsIgnoreCase("P")
                        && phase2.getPhaseName().equalsIgnoreCase("S")) {
                    sMinusP = phase2.getObsTime() - phase1.getObsTime();
                    if (sMinusP < min) {
                        min = sMinusP;
                    }
                }

            }
        }
        // Smallest interval found, or 999 when none was.
        return min;
    }
} // Class Location
