package com.garderel.hypocenter;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.Magnitude;
import com.garderel.seismology.MagnitudeMLv;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.ArrivalList;
import com.garderel.seismology.hypocenter.BadLocationException;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.seismology.hypocenter.LocationParams;
import com.garderel.seismology.hypocenter.Model;
import com.garderel.seismology.hypocenter.TableModel;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Locates an event as Hypocenter does, but without a database: each arrival carries its station
 * (Arrival.getSeismograph), and only the layer model is used (no regional table model).
 */
public class HypocenterWithoutDB {

	// Hypocenter without its database: the settings and the location passes are its own.
	private final Hypocenter _hypo;
	private final Location _location;

	public HypocenterWithoutDB(LayerModel layerModel) throws IOException, Model.BadModelFileException {
		try {
			_hypo = new Hypocenter("Waves");
		} catch (SQLException e) { // declared, but this constructor opens no database
			throw new IOException(e);
		}
		_location = _hypo.getLoc();
		setLayerModelObject(layerModel);
	}

	public Location getLoc() {
		return _location;
	}

	public LayerModel getLayerModelObject() {
		return _hypo.getLayerModelObject();
	}

	public TableModel getTableModelObject() {
		return _hypo.getTableModelObject();
	}

	public void setLayerModelObject(LayerModel layerModel) {
		_hypo.setLayerModelObject(layerModel);
	}

	public ArrivalList getLocationArrivalList() {
		return _hypo.getLocationArrivalList();
	}

	public void setDepth(float depth) {
		_hypo.setDepth(depth);
	}

	public void setConstrained(boolean flag) {
		_hypo.setConstrained(flag);
	}

	public boolean isConstrained() {
		return _hypo.isConstrained();
	}

	/** The MLv of the location: the mean of the station magnitudes of the AML arrivals. */
	public float getMagnitudeMLv() {
		LayerModel model = getLayerModelObject();
		String equation = model == null ? null : model._mlEquation;
		for (LocationArrival arr : _location._arrivalList) {
			if (!(arr.getPhaseName().equalsIgnoreCase("AML")))
				continue;

			Seismograph seis = arr.getSeismograph();
			float amplitude = arr.getAmplitude();
			float delta = (float) _location._position.getDistance(seis.getPosition());
			float depth = _location._param.depth;
			float hypoDist = (float) Math.sqrt(delta * delta + depth * depth);

			MagnitudeMLv magnitude = null;
			try {
				if (amplitude > 0.0f && (hypoDist < 1000.0f || MagnitudeMLv.getAllowDistant())) {
					magnitude = new MagnitudeMLv(seis, amplitude, hypoDist, delta, _location, equation);
				}
			} catch (Exception e) {
				LogFile.add("MLv: ERROR: " + e.getMessage());
				continue;
			}
			for (Seismograph s : _location._seisList) {
				if (s.getCode().trim().equalsIgnoreCase(seis.getCode().trim())) {
					s.setMagnitude(magnitude);
				}
			}
		}
		Float mean = _location.getMean("MLv");
		return mean == null ? 0 : mean;
	}

	/** Locates from the given arrivals, starting at pos (or at the first station when null). */
	public LocationParams doLocation(LinkedList<Arrival> rawArrivalList, GeoPosition pos) throws BadLocationException {
		Collections.sort(rawArrivalList, new Arrival.DateOrder());

		// A new location starts from scratch: the arrivals of an earlier one are dropped.
		_location._arrivalList.clear();
		_location._seisList.clear();
		_location._located = Location.LC_NEVER;
		_location.locationStarted = false;

		_location._originMinute = new SeisCalendar(rawArrivalList.getFirst().getTime());
		Magnitude.setEventDate(_location._originMinute);
		_location._originMinute.clear(Calendar.SECOND);
		_location._originMinute.clear(Calendar.MILLISECOND);

		if (pos != null)
			_location.setPosition(pos);

		for (Arrival arr : rawArrivalList) {
			LocationArrival locationArrival = convertArrival(arr);
			if (locationArrival == null)
				continue;
			if (pos == null && _location._arrivalList.isEmpty())
				_location.setPosition(locationArrival.getSeismograph().getPosition());
			_location._arrivalList.add(locationArrival);
			_location.addSeismograph(locationArrival.getSeismograph());
			_location.updateArrivalData();
		}

		return doLocation();
	}

	/** Do location, multiple passes if necessary for best location. */
	public LocationParams doLocation() throws BadLocationException {
		return _hypo.doLocation();
	}

	/**
	 * Replaces the location's arrivals with the given ones, keeping the active flag of those it
	 * had. With recalc the times and residuals are worked out again.
	 */
	public void updateArrivals(LinkedList<Arrival> arrivals, boolean recalc) {
		if (_location._originMinute == null)
			return;
		LinkedList<LocationArrival> old = new LinkedList<>(_location._arrivalList);
		_location._arrivalList.clear();
		_location._seisList.clear();
		for (Arrival arr : arrivals) {
			LocationArrival locationArrival = convertArrival(arr);
			if (locationArrival == null)
				continue;
			for (LocationArrival o : old) {
				if (LocationArrival.isTheSame(o, arr))
					locationArrival.setActive(o.isActive());
			}
			_location._arrivalList.add(locationArrival);
			_location.addSeismograph(locationArrival.getSeismograph());
		}
		if (recalc)
			_location.updateArrivalData();
	}

	/** The expected time of a phase at a station, or null before a location. */
	public SeisCalendar getArrivalTime(String site, String phase, Seismograph seis) {
		if (_location._originMinute == null)
			return null;
		Arrival arr = new Arrival();
		arr.setSeismograph(seis);
		arr.setSiteCode(site);
		arr.setPhase(phase);
		arr.setTime(_location._originMinute);
		try {
			LocationArrival locArr = convertArrival(arr);
			locArr.setUpToDate(false);
			locArr.calcTime();
			return locArr.getCalcCal();
		} catch (Exception e) {
			LogFile.add("HypocenterWithoutDB.getArrivalTime", e);
		}
		return null;
	}

	/** The arrival as a LocationArrival of this location, or null when it has no station. */
	private LocationArrival convertArrival(Arrival arrival) {
		Seismograph seis = arrival.getSeismograph();
		if (seis == null || seis.getPosition() == null)
			return null;
		// Arrival time in seconds after the origin minute.
		float time = _location._originMinute.deltaMillisecs(arrival.getTime()) / 1000.0f;
		return new LocationArrival(_location, seis, arrival.amplitude, arrival.frequency,
				arrival.getFirstMotion(), arrival.getOnset(), arrival.phase, time, arrival.getTimeUnc(), 1.0f);
	}
}
