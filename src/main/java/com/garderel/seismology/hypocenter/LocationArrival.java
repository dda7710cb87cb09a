/*
 * Extends a plain arrival with the state one hypocenter solution needs for it: the observed time
 * in seconds after the location's origin minute, a predicted time from TimeDetails plus the trial
 * origin time, the residual between them, a weight, travel-time partial derivatives and ray-path
 * angles copied from the location's local model. Observation times go in through setObsTime or
 * setTime. calcTime then recomputes distance, azimuth, predicted time, derivatives and residual
 * whenever the location or this arrival is marked stale. calcWeight uses the delta cached by
 * calcTime, so it should run after it. The nested comparators sort arrival lists, and most of them
 * start from defaultComparison.
 */
package com.garderel.seismology.hypocenter;

import com.garderel.seismology.Arrival;
import com.garderel.seismology.Seismograph;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An arrival is also known as a "pick", a "phase," or a "reading." An arrival
 * contains observations made from a seismogram about the arrival of the
 * interesting part of the seismic waveform
 *
 */
public class LocationArrival extends Arrival implements Serializable {

  /**
   * Return values shared by every comparison in this class.
   */
  private static final int ITEM1_GREATER_THAN_ITEM2 = 1;
  private static final int ITEM1_EQUAL_TO_ITEM2 = 0;
  private static final int ITEM1_LESS_THAN_ITEM2 = -1;
  /**
   * Sentinel for a travel time or predicted time that has not been computed yet.
   */
  private static final transient float NO_TIME = -99.0f;
  
  /**
   * First partial derivatives of the travel time (origin time, two horizontal
   * components, depth).
   */
  public float[] pd = new float[4];
  /**
   * Second partial derivatives of the travel time.
   */
  public float[][] pd2 = new float[4][4];
  /**
   * Not serialised, so after deserialisation it is null until setLocation is called; getDistance
   * then returns 0 and getObsTime falls back to the time's own seconds.
   */
  private transient Location location = null;
  /**
   * Working weight. calcWeight rebuilds it from _originalWeight unless _weightFixed is set.
   */
  private float _weight = 1.0f;
  /**
   * Set by setFixedWeight and cleared by setObsTime(float, float, float); while true, calcWeight
   * leaves _weight alone.
   */
  private boolean _weightFixed = false;
  private float _originalWeight = 1.0f;
  /**
   * Relative and normalised weights are only stored and returned here; other classes set them.
   */
  private float _relativeWeight = 1.0f;
  private float _normalisedWeight = 1.0f;
  
  /**
   * calcTime skips recomputation only while both this flag and the location's arrivals-up-to-date
   * flag are true.
   */
  private boolean _upToDate = true;
  private final TimeDetails _timeDetails = new TimeDetails();
  /**
   * Predicted arrival in seconds after the origin minute: travel time plus the location's trial
   * origin time. It becomes -100000 when that sum is NaN.
   */
  private float _calcTime = NO_TIME;
  /**
   * Epicentre-to-station distance cached by calcTime. DistanceOrder and QueryOrder sort on it,
   * whereas getDistance computes a fresh value.
   */
  private float _distance;
  private float delta;
  private float azimuth;
  private float _residual;
  /**
   * Ray-path details copied from the local model in calcTime. The copies need the model's path
   * arrays to fit in 40 entries.
   */
  public float[] _layerAngles = null;
  public int _sourceLayer = 0;
  public float[] _horizPath = new float[40];
  public float[] _vertPath = new float[40];
  public int _numPath = 0;
  public int _pathType = 1;
  /**
   * Observed S-P interval in seconds for S-P arrivals; it stays -1 until setSMinusPObsTime stores
   * a value.
   */
  private float sMinusPObsTimeSecs = -1f;

  public LocationArrival() {
    super();

    // Marks the travel time as not yet computed, so stale values are recognisable before the first
    // calcTime.
    _timeDetails.travelTime = NO_TIME;

    for (int i = 0; i < 4; i++) {
      pd[i] = 0;
      for (int j = 0; j < 4; j++) {
        pd2[i][j] = 0;
      }
    }

  }

  /**
   * Constructor for an arrival belonging to the given location.
   */
  public LocationArrival(Location loc) {
    this();
    location = loc;

  }

  /**
   * Constructor taking the observation time in seconds after the origin
   * minute.
   * 
   * @param loc
   *          Location.
   * @param theSeis
   *          Seismograph.
   * @param theAmp
   *          Amplitude.
   * @param theFreq
   *          Frequency.
   * @param theMotion
   *          First motion.
   * @param theOnset
   *          Onset.
   * @param thePhaseName
   *          Phase name.
   * @param theTime
   *          Phase onset time.
   * @param theTimeUnc
   *          Timing uncertainty.
   * @param theWeight
   *          Weight.
   */
  public LocationArrival(Location loc, Seismograph theSeis, float theAmp,
      float theFreq, char theMotion, char theOnset, String thePhaseName,
      float theTime, float theTimeUnc, float theWeight) {
    this();
    location = loc;
    if (theSeis != null) {
      seis = theSeis;
    }
    amplitude = theAmp;
    frequency = theFreq;
    setFirstMotion(theMotion);
    setOnset(theOnset);
    phase = thePhaseName;
    // theTime is taken as seconds after the origin minute. theWeight becomes the working weight,
    // not _originalWeight, which stays 1.0 for the next calcWeight.
    setObsTime(theTime, theTimeUnc,theWeight);

  }

   /**
   * Constructor taking the absolute observation time.
   * 
   * @param loc
   *          Location.
   * @param theSeis
   *          Seismograph.
   * @param theAmp
   *          Amplitude.
   * @param theFreq
   *          Frequency.
   * @param theMotion
   *          First motion.
   * @param theOnset
   *          Onset.
   * @param thePhaseName
   *          Phase name.
   * @param theTime
   *          Phase onset time.
   * @param theTimeUnc
   *          Timing uncertainty.
   * @param theWeight
   *          Original weight.
   */
  public LocationArrival(Location loc, Seismograph theSeis, float theAmp,
      float theFreq, char theMotion, char theOnset, String thePhaseName,
      SeisCalendar theTime, float theTimeUnc, float theWeight) {
    this();
    location = loc;
    if (theSeis != null) {
      seis = theSeis;
    }
    amplitude = theAmp;
    frequency = theFreq;
    setFirstMotion(theMotion);
    setOnset(theOnset);
    phase = thePhaseName;
    // Here theWeight is stored as the original weight, so _weight stays 1.0 until calcWeight
    // derives it from onset, uncertainty and delta.
    setTimeUnc(theTimeUnc);
    _originalWeight = theWeight;
    setTime(theTime);

  }

  /**
   * Constructor copying the data of a plain arrival.
   * 
   * @param arrival
   *          parent
   * @param seis
   *          station
   */
  public LocationArrival(Arrival arrival, Seismograph seis) {
    // Passes the absolute SeisCalendar, so this uses the constructor above with no location and an
    // original weight of 1.
    this(null, seis, arrival.amplitude,
        arrival.frequency, 
        arrival.getFirstMotion(), 
        arrival.getOnset(),
        arrival.phase, 
        arrival.getTime(), 
        arrival.getTimeUnc(),
        1f);
  }

  /**
   * Create a new object of this class, copying the contents of this one.
   * 
   * @return Object the new object.
   */
  public Object clone() {
    LocationArrival arr;
    // Copies the observation fields through setters. Weight, predicted time, partial derivatives
    // and path data keep their defaults, so calcTime and calcWeight must run on the copy. The
    // setTime call comes after setObsTime, so the absolute time it copies is what remains.
    arr = new LocationArrival(this.getLocation());

    arr.setAmplitude(this.getAmplitude());
    arr.setAmplitudeUnc(this.getAmplitudeUnc());
    arr.setActive(this.isActive());
    arr.setFirstMotion(this.getFirstMotion());
    arr.setFrequency(this.getFrequency());
    arr.setFrequencyUnc(this.getFrequencyUnc());
    arr.setPhase(this.getPhaseName());
    arr.setObsTime(this.getObsTime());
    arr.setOnset(this.getOnset());
    arr.setOperator(this.getOperator());
    arr.setOriginalWeight(this.getOriginalWeight());
    arr.setOwner(this.getOwner());
    arr.setPhase(this.getPhaseName());
    arr.setResidual(this.getResidual());
    arr.setSeismograph(this.getSeismograph());
    arr.setTime(this.getTime());
    arr.setTimeUnc(this.getTimeUnc());
    arr.setOffset(this.getOffset());

    return arr;
  }

  
  
  public void setLocation(Location location) {
    this.location = location;
  }

  /**
   * Set a seismograph.
   * 
   * @param theSeis
   *          the seismograph
   */
  public void setSeismograph(Seismograph theSeis) {
    this.seis = theSeis;
  }

  public void setUpToDate(boolean value) {
    _upToDate = value;
  }

  public void setResidual(float residual) {
    _residual = residual;
  }

  /**
   * A null string is ignored. A blank one clears onset and first motion to spaces. Otherwise the
   * first character is the onset, and the second becomes the first motion only when exactly two
   * characters remain after trimming: "iC" gives onset 'i' and motion 'C', while "ipc" sets only
   * the onset.
   */
  public void setOnset(String s) {
    if (s == null) {
      return;
    }
    String ss = s.trim();
    if (ss.equals("")) {
      this.setOnset(' ');
      this.setFirstMotion(' ');
      return;
    }
    this.setOnset(ss.charAt(0));
    if (ss.length() == 2) {
      this.setFirstMotion(s.trim().charAt(1));
    }
  }

  public void setAmplitude(float value) {
    amplitude = value;
  }

  public void setAmplitudeUnc(float value) {
    ampUnc = value;
  }

  public void setFrequency(float value) {
    frequency = value;
  }

  public void setFrequencyUnc(float value) {
    freqUnc = value;
  }

  public void setOriginalWeight(float val) {
    _originalWeight = val;
  }

  public final void setObsTime(float theTime, float theTimeUnc,
      float theWeight) {
    setObsTime(theTime);
    setTimeUnc(theTimeUnc);
    this._weight = theWeight;
    this._weightFixed = false;

  }

  public void setFixedWeight(float weight) {
    this._weight = weight;
    this._weightFixed = true;
  }

  public void setObsTime(float theTime) {
    // For S-P arrivals the seconds are an interval: 12.5 becomes 12500 ms on the calendar, and
    // setSMinusPObsTime reads that back as 12.5 because it is below 1,000,000 ms.
    if (isSMinusP()) {
      long msecs = (long) (theTime * 1000f);
      setTime(new SeisCalendar(msecs));
      setSMinusPObsTime();

    } else {
      SeisCalendar cal;
      // Without a location the existing pick time supplies the minute. The seconds are zeroed and
      // then replaced, truncated to whole milliseconds: 35.2567 adds 35256 ms.
      if (location == null) {
        cal = this.getTime();
      } else {
        cal = new SeisCalendar(location._originMinute);
      }
      cal.setSecond(0.0);
      cal.addMilliseconds((int) (theTime * 1000f));
      setTime(cal);
    }
  }

  public Location getLocation() {
    return location;
  }

  /**
   * Get the seismograph.
   * 
   * @return the seismograph
   */
  public Seismograph getSeismograph() {
    return seis;
  }

  public float getObsTimeWeight() {
    return this._weight;
  }

  public boolean getUpToDate() {
    return _upToDate;
  }

  public TimeDetails getTimeDetails() {
    return _timeDetails;
  }

  public float getCalcTime() {
    return _calcTime;
  }

  /**
   * Needs a location. Before calcTime has run, _calcTime is -99, which gives 99 seconds before the
   * origin minute.
   */
  public SeisCalendar getCalcCal() {
    SeisCalendar cal = new SeisCalendar(location._originMinute);
    cal.setSecond(0.0);
    cal.addSeconds(this._calcTime);
    return cal;

  }

  public float getDistance() {
    float dist = 0.0f;
    if (location != null && this.getSeismograph() != null) {
      dist = (float) this.getSeismograph().getPosition().getDistance(location.getPosition());
    }

    return dist;
  }

  public float getDelta() {
    return delta;
  }

  public float getAzimuth() {
    return azimuth;
  }

  public float getResidual() {
    return _residual;
  }

  public float getAmplitude() {
    return amplitude;
  }

  public float getAmplitudeUnc() {
    return ampUnc;
  }

  public float getFrequencyUnc() {
    return freqUnc;
  }

  /**
   * Get the weight.
   * 
   * @return float weight
   */
  public float getWeight() {
    return this._weight;
  }

  /**
   * Get the relative weight.
   */
  public float getRelativeWeight() {
    return _relativeWeight;
  }

  public void setRelativeWeight(float _weight) {
    this._relativeWeight = _weight;
  }

  public float getNormalisedWeight() {
    return _normalisedWeight;
  }

  public void setNormaliseWeight(float _normWeight) {
    this._normalisedWeight = _normWeight;
  }

  public float getOriginalWeight() {
    return _originalWeight;
  }

  /**
   * Small millisecond values (under 1000 s) mean the calendar holds the interval itself, as
   * setObsTime stores it. Larger values are absolute times measured from the origin minute;
   * without a location they leave the field unchanged.
   */
  public void setSMinusPObsTime() {
    if (!isSMinusP()) {
      return;
    }
    long msecs = this.getTime().getMillisec();
    if (msecs < 1000000L) {
      sMinusPObsTimeSecs = ((float) msecs) / 1000f;
      return;
    }

    if (location != null) {
      long deltaMillisecs = location._originMinute.deltaMillisecs(this.getTime());
      sMinusPObsTimeSecs = ((float) deltaMillisecs) / 1000f;
    }

  }

  /**
   * S-P arrivals return the stored interval. Other arrivals return seconds from the origin minute,
   * for example 42.3 for a pick at 10:15:42.300 with origin minute 10:15. The result is -9999 when
   * the location has no origin minute.
   */
  public float getObsTime() {
    if (this.isSMinusP()) {
      return sMinusPObsTimeSecs;
    }

    float obs = -9999f;

    if (location != null) {
      if (location._originMinute != null) {
        long msecs = (this.getTime().getMillisec() - location._originMinute.getMillisec());
        obs = ((float) msecs) / 1000f;
      }
    } else {
      obs = this.getTime().getFloatSec();
    }

    return obs;
  }

  public SeisCalendar getAbsoluteTime() {
    return super.getTime();
  }

  /**
   * Seconds from the location's time to the pick. This needs a non-null location.
   */
  public float getTravelTime() {
    long arrMsec = this.getTime().getMillisec();
    long locMsec = location.getTime().getMillisec();
    float delt = ((float) (arrMsec - locMsec)) / 1000f;
    float tt = _timeDetails.travelTime;

    return delt;
  }

  /**
   * Builds the predicted absolute time from the minute of the location's time plus _calcTime, then
   * measures it from the location's time. With location time 10:15:07.5 and _calcTime 20.0 the
   * result is 12.5.
   */
  public float getCalcTravelTime() {
    SeisCalendar cal = new SeisCalendar(location.getTime());
    cal.setSecond(0.0);
    cal.addSeconds(this._calcTime);

    long locMsec = location.getTime().getMillisec();
    long arrMsec = cal.getMillisec();
    return ((float) (arrMsec - locMsec)) / 1000f;
  }

  /**
   * Reduces the residual by distance/1200 and clamps it at zero. A residual of 2.0 at distance 600
   * gives 1.5, and any negative residual gives 0.
   */
  public double getFudgedResidual() {
    double res = getResidual();
    double dist = getDistance();
    res -= (dist / 1200);
    if (res < 0) {
      res = 0;
    }
    return res;
  }

  public void calcWeight() {
    // Amplitude readings keep their weight
    if (this.phase.trim().equalsIgnoreCase("max")
        || this.phase.trim().equalsIgnoreCase("IVmB_BB")
        || this.phase.trim().equalsIgnoreCase("S-Amp")
        || this.phase.trim().equalsIgnoreCase("IVMs_BB")
        || this.phase.trim().equalsIgnoreCase("PEAK")) {
      return;
    }

    if (this._weightFixed) {
      return;
    }
    // Worked case: original weight 1, onset 'e' gives 0.7, time uncertainty 0.1 gives factor 1,
    // and delta 0.99 gives log10(1.0)=0 and a factor of 1.25, so the weight is 0.875.
    _weight = _originalWeight;

    if (this.getOnset() == 'i') {
      _weight *= 1.2f;
    }
    if (this.getOnset() == 'e') {
      _weight *= 0.7f;
    }
    if (this.getOnset() == 'w') {
      _weight *= 0.5f;
    }
    if (this.getTimeUnc() != 0.0) {
      // (0.1/unc)^0.2 rewards tight timing: an uncertainty of 0.1 gives 1.0, and 3.2 gives 0.5. A
      // zero uncertainty skips this factor.
      _weight *= Math.pow(0.1 / this.getTimeUnc(), 0.2);
    }
    // Uses the delta cached by calcTime. The log is capped at 1, so the factor 0.25*(5-f) falls
    // from 1.75 at delta 0 to 1.0 at delta of about 10 and beyond.
    float distanceFactor = (float) Math.log10(delta + 0.01);
    if (distanceFactor > 1.0f) {
      distanceFactor = 1.0f;
    }
    _weight *= 0.25 * (5.0 - distanceFactor);
    distanceFactor = Math.max(10.0f, (100.0f / (_distance + 0.01f)));

  }

  public boolean calcTime() {
    // Amplitude readings have no travel time, so they report success without any computation.
    if (this.getPhaseName().trim().equalsIgnoreCase("max")
        || this.phase.trim().equalsIgnoreCase("IVmB_BB")
        || this.phase.trim().equalsIgnoreCase("S-Amp")
        || this.phase.trim().equalsIgnoreCase("IVMs_BB")
        || this.phase.trim().equalsIgnoreCase("PEAK")) {
      return true;
    }
    // Recomputes only when the location or this arrival is stale. Otherwise the cached values and
    // residual stand.
    if (!(location.getArrivalsUpToDate() && _upToDate)) {
      _distance = (float) location.getPosition().getDistance(seis.getPosition());
      delta = (float) location.getPosition().getDelta();
      azimuth = (float) location.getPosition().getAzimuth();

      // On failure the previous predicted time, derivatives and residual are left in place and
      // false is returned.
      if (!_timeDetails.calc(location, seis, this.phase, _distance)) {
        return false;
      }

      
      // pd[0] is the derivative with respect to origin time. The horizontal derivatives project
      // the distance derivative through sin and cos of the azimuth, which Math.cos and Math.sin
      // take in radians.
      if (location.getDoingPDs()) {
        float cosAzim = (float) Math.cos(azimuth);
        float cosSqAzim = cosAzim * cosAzim;
        float sinAzim = (float) Math.sin(azimuth);
        float sinSqAzim = sinAzim * sinAzim;
        pd[0] = 1.0f;
        pd[1] = -sinAzim * _timeDetails.getPdDistance();
        if(Float.isNaN(pd[1])) { System.out.println("OI! NaN!!!! pd[1]");}
        pd[2] = -cosAzim * _timeDetails.getPdDistance();
        if(Float.isNaN(pd[2])) { System.out.println("OI! NaN!!!! pd[2]");}
        pd[3] = _timeDetails.pdDepth;
        if(Float.isNaN(pd[3])) { System.out.println("OI! NaN!!!! pd[3]");}
        for (int i = 0; i < 4; i++) {
          for (int j = 0; j < 4; j++) {
            pd2[i][j] = 0.0f;
          }
        }
        // The horizontal second derivatives divide by the distance. At zero distance they stay
        // zero, and only the depth-depth term is set. The mirrored assignments keep the matrix
        // symmetric.
        if (_distance != 0) {
          pd2[1][1] = (float) (((1.0 - sinSqAzim) * _timeDetails.getPdDistance() / _distance) + (sinSqAzim * _timeDetails.pd2DistDist));
          pd2[1][2] = cosAzim * sinAzim * (_timeDetails.pd2DistDist - _timeDetails.getPdDistance() / _distance);
          pd2[1][3] = -sinAzim * _timeDetails.pd2DistDepth;
          pd2[2][2] = (float) (((1.0 - cosSqAzim) * _timeDetails.getPdDistance() / _distance) + (cosSqAzim * _timeDetails.pd2DistDist));
          pd2[2][3] = -cosAzim * _timeDetails.pd2DistDepth;
          pd2[2][1] = pd2[1][2];
          pd2[3][1] = pd2[1][3];
          pd2[3][2] = pd2[2][3];
        }
        pd2[3][3] = _timeDetails.pd2DepthDepth;



      }

      // Predicted arrival in seconds after the origin minute: travel time plus the trial origin
      // time from the location parameters.
      _calcTime = _timeDetails.travelTime + location._param.time;

      if (Float.isNaN(_calcTime)) {
        System.out.println("NaN calcTime phase:<" + phase + "> traveltime:" + _timeDetails.travelTime + "  param.time:" + location._param.time);
        // On NaN the predicted time is marked -100000 and _upToDate is not set, so the next call
        // retries.
        _calcTime = -100000;
        return false;
      }
      _upToDate = true;

      // Residual is observed minus predicted, both in seconds after the origin minute.
      _residual = this.getObsTime() - _calcTime;
      getTravelTime();


      // With no local model, the angles and path from any earlier calculation are kept.
      if (location._localModel == null) return true;
      int numLayers = location._localModel.getNumLayers();
      _layerAngles = new float[numLayers];
      _sourceLayer = location._localModel.getSourceLayer();
      for (int i = 0; i < numLayers; i++) {
        _layerAngles[i] = location._localModel.getLayerAngle(i);

      }
      System.arraycopy(location._localModel._horizPath, 0, _horizPath, 0, location._localModel._horizPath.length);
      System.arraycopy(location._localModel._vertPath, 0, _vertPath, 0, location._localModel._vertPath.length);
      _pathType = location._localModel._pathType;
      _numPath = location._localModel._numPath;
        

    }

    return true;
  }

  /**
   * Angle in the top layer, or 0 when no layer angles are stored.
   */
  float emergentAngle() {
    if (_layerAngles != null && _layerAngles.length > 0) {
      return _layerAngles[0];
    } else {
      return 0;
    }
  }

  /**
   * Angle in the source layer, negated unless the path type is 1, or 0 when the source layer has
   * no stored angle.
   */
  float departureAngle() {
    if (_layerAngles != null && _layerAngles.length > _sourceLayer) {
      if (_pathType == 1) {
        return _layerAngles[_sourceLayer];
      } else {
        return -_layerAngles[_sourceLayer];
      }
    } else {
      return 0;
    }
  }

  /**
   * An angle of 30 gives 120 for path type 1 and 60 otherwise.
   */
  public float getAngleOfIncidence() {
    if (_layerAngles == null) {
      return 0;
    }
    if (_pathType == 1) {
      return _layerAngles[_sourceLayer] + 90;
    } else {
      return 90 - _layerAngles[_sourceLayer];
    }


  }

  /**
   * Computes a fresh travel time without a distance argument and subtracts it from a clone of the
   * pick time: a pick at 10:15:42.3 with travel time 12.3 gives 10:15:30.0. It also writes this
   * arrival's saved path back into the location's local model, so it needs that model to be
   * non-null.
   */
  public SeisCalendar getLocationOriginTime() {

    TimeDetails td = new TimeDetails();
    td.calc(location, this.seis, this.phase);
    SeisCalendar cal = (SeisCalendar) this.getTime().clone();
    cal.addSeconds(-td.travelTime);
    System.arraycopy(_horizPath, 0, location._localModel._horizPath, 0, location._localModel._horizPath.length);
    System.arraycopy(_vertPath, 0, location._localModel._vertPath, 0, location._localModel._vertPath.length);
    location._localModel._pathType = _pathType;
    location._localModel._numPath = _numPath;
    return cal;

  }

  /**
   * Display the contents of this, with residual and weight.
   * 
   * @return string.
   */
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append(super.toString());
    s = s.append(" residual:").append(this._residual);
    s = s.append(" weight:").append(this._weight);
    return s.toString();
  }

  public String toShortString() {
    StringBuilder s = new StringBuilder();
    s.append(super.toShortString());
    s = s.append(" residual:").append(this._residual);
    s = s.append(" weight:").append(this._weight);
    return s.toString();
  }

  public static void dumpArrivals(Location loc) {
    dumpArrivals(loc._arrivalList);
  }

  /**
   * Every list element must be a LocationArrival. All lines go to the log in one call.
   */
  public static void dumpArrivals(LinkedList arrs) {
    String txt = "";
    Iterator iter = arrs.iterator();
    while (iter.hasNext()) {
      LocationArrival arr = (LocationArrival) iter.next();
      txt += arr.toShortString() + "\n";
    }
    LogFile.add(txt);

  }

  /**
   * Groups arrivals by isPS, with those arrivals ordered first. Any two in the same group compare
   * equal here.
   */
  public static int maxComparison(LocationArrival arr1, LocationArrival arr2) {
    if (arr1.isPS() && !arr2.isPS()) {
      return ITEM1_LESS_THAN_ITEM2;
    }
    if (!arr1.isPS() && arr2.isPS()) {
      return ITEM1_GREATER_THAN_ITEM2;
    }
    return ITEM1_EQUAL_TO_ITEM2;

  }

  /**
   * After the isPS grouping, orders by observation time only within the same site code, ignoring
   * case. Arrivals at different sites compare equal, so each comparator below breaks those ties.
   */
  public static int defaultComparison(LocationArrival arr1, LocationArrival arr2) {
    int answer = maxComparison(arr1, arr2);
    if (answer != ITEM1_EQUAL_TO_ITEM2) {
      return answer;
    }
    if (arr1.getSiteCode().equalsIgnoreCase(arr2.getSiteCode())) {
      if (arr1.getObsTime() < arr2.getObsTime()) {
        return ITEM1_LESS_THAN_ITEM2;
      } else if (arr1.getObsTime() > arr2.getObsTime()) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
    }

    return ITEM1_EQUAL_TO_ITEM2;
  }

  public static class ArrivalComp implements Comparator<LocationArrival> {

    @Override
    public int compare(LocationArrival arr1, LocationArrival arr2) {
      int result = defaultComparison(arr1, arr2);
      if (result != ITEM1_EQUAL_TO_ITEM2) { // if non-zero return result
        return result;
      }
      // Active arrivals come first, then site codes in case-sensitive order. Same-site arrivals
      // with equal phase names compare equal whatever their times.
      if (arr1.isActive() && !arr2.isActive()) {
        return ITEM1_LESS_THAN_ITEM2;
      } else if (!arr1.isActive() && arr2.isActive()) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
      if (arr1.getSiteCode().compareTo(arr2.getSiteCode()) > 0) {
        return ITEM1_GREATER_THAN_ITEM2;
      } else if (arr1.getSiteCode().compareTo(arr2.getSiteCode()) < 0) {
        return ITEM1_LESS_THAN_ITEM2;
      }
        if (arr1.phase.compareTo(arr2.phase) == 0) {
          return ITEM1_EQUAL_TO_ITEM2;
        } 
      
      if (arr1.getObsTime() > arr2.getObsTime()) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
      if (arr1.getObsTime() < arr2.getObsTime()) {
        return ITEM1_LESS_THAN_ITEM2;
      }
      

      if (arr1.phase.compareTo(arr2.phase) > 0) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
      if (arr1.phase.compareTo(arr2.phase) < 0) {
        return ITEM1_LESS_THAN_ITEM2;
      }

      return ITEM1_EQUAL_TO_ITEM2;
    }
  }

  public static class AzimuthOrder implements Comparator<LocationArrival> {

    @Override
    public int compare(LocationArrival arr1, LocationArrival arr2) {
      int result = defaultComparison(arr1, arr2);
      if (result != ITEM1_EQUAL_TO_ITEM2) {
        return result;
      }
      // Tie-break on the azimuth cached by the last calcTime.
      if (arr1.getAzimuth() > arr2.getAzimuth()) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
      if (arr1.getAzimuth() < arr2.getAzimuth()) {
        return ITEM1_LESS_THAN_ITEM2;
      }

      return ITEM1_EQUAL_TO_ITEM2;
    }
  }

  public static class QueryOrder implements Comparator<LocationArrival> {

    @Override
    public int compare(LocationArrival arr1, LocationArrival arr2) {
      int result = defaultComparison(arr1, arr2);
      if (result != ITEM1_EQUAL_TO_ITEM2) {
        return result;
      }
      // Tie-break on the distance cached by calcTime, which is 0 until calcTime has run.
      if (arr1._distance > arr2._distance) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
      if (arr1._distance < arr2._distance) {
        return ITEM1_LESS_THAN_ITEM2;
      }

      return ITEM1_EQUAL_TO_ITEM2;
    }
  }

  public static class SiteArrivalOrder implements Comparator<LocationArrival> {

    @Override
    public int compare(LocationArrival arr1, LocationArrival arr2) {
      int result = defaultComparison(arr1, arr2);
      if (result != ITEM1_EQUAL_TO_ITEM2) {
        return result;
      }
      // Needs a seismograph on both arrivals. It returns the raw case-insensitive comparison
      // value, not just -1, 0 or 1.
      int comp = arr1.getSeismograph().getCode().compareToIgnoreCase(arr2.getSeismograph().getCode());
      if (comp != ITEM1_EQUAL_TO_ITEM2) {
        return comp;
      }
      return arr1.getPhaseName().compareToIgnoreCase(arr2.getPhaseName());
    }
  }

  public static class PhaseOrder implements Comparator<LocationArrival> {

    @Override
    public int compare(LocationArrival arr1, LocationArrival arr2) {
      // Orders by phase name only, ignoring case.
      return arr1.getPhaseName().compareToIgnoreCase(arr2.getPhaseName());
    }
  }

  public static class ArrivalOrder implements Comparator<LocationArrival> {

    @Override
    public int compare(LocationArrival arr1, LocationArrival arr2) {
      int result = defaultComparison(arr1, arr2);
      if (result != ITEM1_EQUAL_TO_ITEM2) {
        return result;
      }
      // Orders by observation time across sites.
      if (arr1.getObsTime() > arr2.getObsTime()) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
      if (arr1.getObsTime() < arr2.getObsTime()) {
        return ITEM1_LESS_THAN_ITEM2;
      }
      return ITEM1_EQUAL_TO_ITEM2;
    }
  }

  public static class ActiveOrder implements Comparator<LocationArrival> {

    @Override
    public int compare(LocationArrival arr1, LocationArrival arr2) {
      int result = defaultComparison(arr1, arr2);
      if (result != ITEM1_EQUAL_TO_ITEM2) {
        return result;
      }
      // Active arrivals sort before inactive ones.
      if (arr2.isActive() && !arr1.isActive()) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
      if (arr1.isActive() && !arr2.isActive()) {
        return ITEM1_LESS_THAN_ITEM2;
      }
      return ITEM1_EQUAL_TO_ITEM2;
    }
  }

  public static class DistanceOrder implements Comparator<LocationArrival> {

    @Override
    public int compare(LocationArrival arr1, LocationArrival arr2) {
      int result = defaultComparison(arr1, arr2);
      if (result != ITEM1_EQUAL_TO_ITEM2) {
        return result;
      }
      if (arr1._distance > arr2._distance) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
      if (arr1._distance < arr2._distance) {
        return ITEM1_LESS_THAN_ITEM2;
      }

      return ITEM1_EQUAL_TO_ITEM2;
    }
  }

  public static class ResidualOrder implements Comparator<LocationArrival> {

    @Override
    public int compare(LocationArrival arr1, LocationArrival arr2) {
      // Skips the site and time ordering. Within each isPS group, the smallest absolute residual
      // comes first: -3 sorts after 2.
      int result = maxComparison(arr1, arr2);
      if (result != ITEM1_EQUAL_TO_ITEM2) {
        return result;
      }
      if (Math.abs(arr1._residual) > Math.abs(arr2._residual)) {
        return ITEM1_GREATER_THAN_ITEM2;
      }
      if (Math.abs(arr1._residual) < Math.abs(arr2._residual)) {
        return ITEM1_LESS_THAN_ITEM2;
      }

      return ITEM1_EQUAL_TO_ITEM2;
    }
  }

  public double[] getDoublePds() {
    // Widens the first derivatives to doubles for callers working in double precision.
    double[] doublePd = new double[pd.length];
    for (int i = 0; i < pd.length; i++) {
      doublePd[i] = pd[i];
    }
    return doublePd;
  }

  /**
   * Matches on exact, case-sensitive site code and phase name. If either argument is null the
   * result is false.
   */
  public static boolean isTheSame(LocationArrival larr, Arrival arr) {
    if (larr != null && arr != null) {
      if (larr.getSiteCode().equals(arr.getSiteCode()) && larr.getPhaseName().equals(arr.getPhaseName())) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

}
