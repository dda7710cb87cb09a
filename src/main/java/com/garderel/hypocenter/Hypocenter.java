/*
 * Locates an earthquake hypocenter and computes magnitudes by driving one shared Location object.
 * The constructors create that Location and attach a layer model and a table model, with the table
 * model loaded over a database connection. The doLocation variants sort the raw arrivals by time
 * and fix an origin minute. They turn each arrival into a LocationArrival using station data
 * looked up in the database, then repeat least-squares passes until the location stops improving.
 * The magnitude getters and getSummary read the solved Location, so they are meant to run after
 * doLocation and need fDatabase set.
 */
package com.garderel.hypocenter;

import com.garderel.database.PlacesDB;
import com.garderel.database.SeisDB;
import com.garderel.database.SiteDB;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.Magnitude;
import com.garderel.seismology.MagnitudeMD;
import com.garderel.seismology.MagnitudeML;
import com.garderel.seismology.MagnitudeMLv;
import com.garderel.seismology.MagnitudeMS;
import com.garderel.seismology.Place;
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
import com.garderel.util.SeisFormat;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Each public method reads or changes _location, so one instance holds the state of one event at a
 * time.
 */
public class Hypocenter {

	/**
	 * A private SeisDB built from the credentials of the one passed in. It is null with the
	 * one-argument constructor and after setDatabase fails.
	 */
	private SeisDB fDatabase = null;
	/**
	 * Holds the arrivals, stations, models, constraint and solution that every other method here
	 * reads or updates.
	 */
	private Location _location = null;
	private LayerModel layerModel = null;
	private TableModel tableModel = null;
	/**
	 * Only stored and returned here; location does not read it.
	 */
	private LayerModel defaultModel = null;
	private String _reason = null; // status message of the last location
	static final boolean DEBUG = true;
	/**
	 * Platform line separator, used to end each line that getSummary and placeString build.
	 */
	static final String fn = System.getProperty("line.separator");

	/**
	 * Upper bound on least-squares passes in doLocation().
	 */
	private static final int MAX_COUNT = 20; // maximum number of location iterations

	/**
	 * Constructor
	 * 
	 * @param programName
	 *            program name
	 */
	public Hypocenter(String programName) throws SQLException {
		// The Location starts with no models; the other constructors and setters attach them
		// afterwards.
		_location = new Location(null, null);
		setProgramName(programName);
	}

	/**
	 * Constructor
	 * 
	 * @param modelFile
	 *            Name of existing model file
	 * @param db
	 *            database from which station data, places, etc. can be gotten
	 * @param programName
	 *            program name
	 */
	public Hypocenter(String modelFile, SeisDB db, String programName) throws Model.BadModelFileException, IOException,
			SQLException {
		this(programName);

		// A separate SeisDB is built from db's driver, URL, user and password, so connect and
		// disconnect act on this object's own handle.
		fDatabase = new SeisDB(db.getDriver(), db.getUrl(), db.getUser(), db.getPassword());
		// The model is tied to _location when it is created, then loaded from the file and
		// attached, so load errors propagate before the location sees it.
		layerModel = new LayerModel(_location, null);
		layerModel.loadModel(modelFile);
		_location.setLayerModel(layerModel);

		tableModel = new TableModel(_location, "IASPEI");
		// The connection stays open only while the table loads; finally disconnects even when
		// loadModel throws, and the exception then leaves the constructor.
		Connection conn = fDatabase.connect();
		try {
			tableModel.loadModel(conn);
		} finally {
			fDatabase.disconnect();
		}
		_location.setTableModel(tableModel);
	}

	/**
	 * Constructor
	 * 
	 * @param layerModel
	 *            layer model to locate with
	 * @param db
	 *            database from which station data, places, etc. can be gotten
	 * @param programName
	 *            program name
	 */
	public Hypocenter(LayerModel layerModel, SeisDB db, String programName) throws Model.BadModelFileException,
			IOException, SQLException {
		this(programName);

		// The link is set both ways: the location refers to the model and the model refers back to
		// the location.
		_location.setLayerModel(layerModel);
		layerModel.setLocationObject(_location);
		this.layerModel = layerModel;

		tableModel = new TableModel(_location, "IASPEI");
		// setDatabase loads tableModel, so the model must be created first; a false result is
		// ignored here.
		setDatabase(db);
		_location.setTableModel(tableModel);
		tableModel.setLocationObject(_location);
	}

	public void setLocationObject(Location location) {
		// Replaces the location. Models already held are attached only where the new location has
		// none, and each attached model is then bound to the new location.
		_location = location;
		if (location._regionalModel == null && tableModel != null) {
			location.setTableModel(tableModel);
			location._regionalModel.setLocationObject(location);
		}
		if (location._localModel == null && layerModel != null) {
			location.setLayerModel(layerModel);
			location._localModel.setLocationObject(location);
		}
	}

	public void setLayerModelObject(LayerModel layerModel) {
		// Only the location's reference changes; the layerModel field keeps its old value, and
		// getLayerModelObject reads the location's copy.
		_location._localModel = layerModel;
		if (layerModel != null)
			layerModel.setLocationObject(_location);
	}

	public void setTableModelObject(TableModel tableModel) {
		// Only the location's reference changes; the model's own link to a location is left as it
		// is.
		_location._regionalModel = tableModel;
	}

	/**
	 * Sets the depth with constraint type 1.
	 * 
	 * @param depth
	 *            depth of the location
	 */
	public void setNormalDepth(float depth) {
		// setNormalDepth stores constraint 1 and setDepth stores 3. Both set numParam to 3,
		// against 4 for the unconstrained case.
		_location._param.depth = depth;
		_location._constraint = 1;
		_location.numParam = 3;
	}

	/**
	 * Sets the depth with constraint type 3.
	 * 
	 * @param depth
	 *            depth of the location
	 */
	public void setDepth(float depth) {
		_location._param.depth = depth;
		_location._constraint = 3;
		_location.numParam = 3;
	}

	/**
	 * Sets whether the depth is constrained.
	 */
	public void setConstrained(boolean flag) {
		if (flag) {
			_location._constraint = 3;
			_location.numParam = 3;
		} else {
			_location._constraint = 0;
			_location.numParam = 4;
		}
	}

	/**
	 * Set the depth constraint flag from a type code ("C", "G", "N", "U").
	 * 
	 * @param constraintType
	 */
	public void setConstrained(String constraintType) {
		// Case-insensitive mapping: C gives 3, G gives 2, N gives 1 and U gives 4, each with
		// numParam 3 except U, which keeps 4. A null code throws NullPointerException.
		if (constraintType.equalsIgnoreCase("C")) {
			_location._constraint = 3;
			_location.numParam = 3;
		} else if (constraintType.equalsIgnoreCase("G")) {
			_location._constraint = 2;
			_location.numParam = 3;
		} else if (constraintType.equalsIgnoreCase("N")) {
			_location._constraint = 1;
			_location.numParam = 3;
		} else if (constraintType.equalsIgnoreCase("U")) {
			_location._constraint = 4;
			_location.numParam = 4;
		} else {
			// any other type: unconstrained
			_location._constraint = 0;
			_location.numParam = 4;
		}
	}

	/**
	 * @param model
	 *            An instance of a Layer structure, defining the default model.
	 */
	public void setDefaultModel(LayerModel model) {
		defaultModel = model;
	}

	public Location getLoc() {
		return _location;
	}

	public LayerModel getLayerModelObject() {
		return _location._localModel;
	}

	public TableModel getTableModelObject() {
		return _location._regionalModel;
	}

	public ArrivalList getLocationArrivalList() {
		return _location._arrivalList;
	}

	/**
	 * @return the status message of the last location
	 */
	public String getStatusMessage() {
		return _reason;
	}

	/**
	 * Returns true if any depth constraint is set.
	 */
	public boolean isConstrained() {
		// Code 4 ("U") also counts as constrained here, even though it keeps numParam at 4.
		return (_location._constraint != 0);
	}

	/**
	 * @return
	 *         <p>
	 *         The value of the application-supplied default model, if any.
	 *         </p>
	 */
	public LayerModel getDefaultModel() {
		return defaultModel;
	}

	/**
	 * @return
	 *         <p>
	 *         The date of the event.
	 *         </p>
	 */
	public SeisCalendar getEventDate() {
		// Null before any doLocation call; afterwards seconds and milliseconds are zero.
		return _location._originMinute;
	}

	public float getMagnitudeML(String equation) {
		Seismograph seis;
		float amplitude, frequency, delta, depth, distance;
		int index;
		Float mean;
		MagnitudeML magnitude;

		if (equation == null) {
			LogFile.add("ML: equation == null");
			return 0;
		}

		if (_location._arrivalList == null) {
			LogFile.add("ML: arrivals == null");
			return 0;
		}

		// Only "MAX" arrivals contribute to ML. A station whose site lookup fails is logged and
		// skipped.
		for (LocationArrival arr : _location._arrivalList) {
			if (!(arr.getPhaseName().equalsIgnoreCase("MAX")))
				continue;

			String code = arr.getSiteCode();

			try {
				seis = SiteDB.getSite(code, fDatabase);
			} catch (SQLException e) {
				LogFile.add("ML: sitecode " + code, e);
				continue;
			}

			frequency = arr.getFrequency();
			amplitude = arr.getAmplitude();
			// delta is the distance from the current solution to the station, and distance is the
			// hypocentral value; for example delta 30 and depth 40 give sqrt(900 + 1600) = 50.
			delta = (float) _location._position.getDistance(seis.getPosition());
			depth = _location._param.depth;
			distance = (float) Math.sqrt(delta * delta + depth * depth);

			magnitude = null;
			try {
				// magnitude stays null when the amplitude is not positive, or when distance is 600
				// or more and distant stations are not allowed. That null is still passed to
				// setMagnitude below.
				if (amplitude > 0.0f && (distance < 600.0f || MagnitudeML.getAllowDistant())) {
					magnitude = new MagnitudeML(seis, equation, frequency, amplitude, delta, distance, _location);
				}
			} catch (Exception e) {
				LogFile.add("ML: ERROR: " + e.getMessage());
				continue;
			}

			index = -1;

			// Codes are compared trimmed and case-insensitively; the loop does not stop early, so
			// the last matching entry wins.
			for (int j = 0; j < _location._seisList.size(); j++) {
				Seismograph jSeis = _location._seisList.get(j);
				String jCode = jSeis.getCode().trim();
				if (jCode.equalsIgnoreCase(seis.getCode().trim())) {
					index = j;
				}
			}

			// Arrivals whose station is not in the location's seismograph list are logged and
			// ignored.
			if (index == -1) {
				LogFile.add("ML: ERROR: index == -1");
				continue;
			}

			Seismograph s = _location._seisList.get(index);
			s.setMagnitude(magnitude);
		}

		// The location averages the stored ML values. A null mean is returned as 0, so 0 also
		// means no usable station.
		mean = _location.getMean("ML");
		if (mean == null)
			return 0;
		else
			return mean;
	}

	public float getMagnitudeMLv() {
		Seismograph seis;
		float amplitude, delta, depth, hypoDist;
		int index;
		Float mean;
		MagnitudeMLv magnitude;

		if (_location._arrivalList == null) {
			LogFile.add("MLv: arrivals == null");
			return 0;
		}

		// Uses "AML" arrivals and a 1000 cutoff on hypocentral distance. The equation comes from
		// the layerModel field rather than a parameter.
		for (LocationArrival arr : _location._arrivalList) {
			if (!(arr.getPhaseName().equalsIgnoreCase("AML")))
				continue;

			try {
				seis = SiteDB.getSite(arr.getSiteCode(), fDatabase);
			} catch (SQLException e) {
				LogFile.add("MLv: sitecode " + arr.getSiteCode(), e);
				continue;
			}

			amplitude = arr.getAmplitude();
			delta = (float) _location._position.getDistance(seis.getPosition());
			depth = _location._param.depth;
			hypoDist = (float) Math.sqrt(delta * delta + depth * depth);

			magnitude = null;
			try {
				if (amplitude > 0.0f && (hypoDist < 1000.0f || MagnitudeMLv.getAllowDistant())) {
					magnitude = new MagnitudeMLv(seis, amplitude, hypoDist, delta, _location, layerModel._mlEquation);
				}
			} catch (Exception e) {
				LogFile.add("MLv: ERROR: " + e.getMessage());
				continue;
			}

			index = -1;

			for (int j = 0; j < _location._seisList.size(); j++) {
				Seismograph jSeis = _location._seisList.get(j);
				String jCode = jSeis.getCode().trim();
				if (jCode.equalsIgnoreCase(seis.getCode().trim())) {
					index = j;
				}
			}

			if (index == -1) {
				LogFile.add("MLv: ERROR: index == -1");
				continue;
			}

			Seismograph s = _location._seisList.get(index);
			s.setMagnitude(magnitude);
		}

		mean = _location.getMean("MLv");
		if (mean == null)
			return 0;
		else
			return mean;
	}

	public float getMagnitudeMS() {
		Seismograph seis;
		float amp, deltaDeg, depth;
		int index;
		MagnitudeMS magnitude;

		if (_location._arrivalList == null)
			return 0;

		// Uses "IVMs_BB" arrivals; lookup or construction failures are skipped without logging.
		for (LocationArrival arr : _location._arrivalList) {
			if (!(arr.getPhaseName().equalsIgnoreCase("IVMs_BB")))
				continue;

			try {
				seis = SiteDB.getSite(arr.getSiteCode(), fDatabase);
			} catch (SQLException e) {
				continue;
			}

			amp = arr.getAmplitude();
			// The returned distance is discarded. The magnitude receives getDelta from the same
			// position together with the depth, not a hypocentral distance.
			_location._position.getDistance(seis.getPosition());
			deltaDeg = (float) _location._position.getDelta();
			depth = _location._param.depth;

			try {
				magnitude = new MagnitudeMS(seis, amp, deltaDeg, depth);
				magnitude.setLocation(getLoc());
			} catch (Exception e) {
				continue;
			}

			index = -1;

			for (int j = 0; j < _location._seisList.size(); j++) {
				String code1 = _location._seisList.get(j).getCode().trim();
				String code2 = seis.getCode().trim();
				if (code1.equalsIgnoreCase(code2)) {
					index = j;
				}
			}

			if (index == -1)
				continue;

			Seismograph s = _location._seisList.get(index);
			s.setMagnitude(magnitude);
		}

		// getMean("MS") is evaluated once for the test and again for the value.
		if (_location.getMean("MS") == null)
			return 0;
		else
			return _location.getMean("MS");
	}

	public float getMagnitudeMB() {
		return 0;
	}

	public float getMagnitudeMD(String equation) {
		Seismograph seis;
		float duration, delta, depth, distance;
		int index;
		MagnitudeMD magnitude;

		if (equation == null)
			return 0;

		if (_location._arrivalList == null)
			return 0;

		// Uses "DUR" arrivals, whose amplitude field carries the duration. No distance cutoff
		// applies, unlike ML and MLv.
		for (LocationArrival arr : _location._arrivalList) {
			if (!(arr.getPhaseName().equalsIgnoreCase("DUR")))
				continue;

			try {
				seis = SiteDB.getSite(arr.getSiteCode(), fDatabase);
			} catch (SQLException e) {
				continue;
			}

			duration = arr.getAmplitude();
			delta = (float) _location._position.getDistance(seis.getPosition());
			depth = _location._param.depth;
			distance = (float) Math.sqrt(delta * delta + depth * depth);

			try {
				magnitude = new MagnitudeMD(seis, equation, duration, delta, distance);
				magnitude.setLocation(getLoc());
			} catch (Exception e) {
				continue;
			}
			index = -1;

			for (int j = 0; j < _location._seisList.size(); j++) {
				String code1 = _location._seisList.get(j).getCode().trim();
				String code2 = seis.getCode().trim();
				if (code1.equalsIgnoreCase(code2)) {
					index = j;
				}
			}

			if (index == -1)
				continue;

			Seismograph s = _location._seisList.get(index);
			s.setMagnitude(magnitude);
		}

		if (_location.getMean("MD") == null)
			return 0;
		else
			return _location.getMean("MD");
	}

	/**
	 * getSummary
	 *
	 * 
	 * @return Summary
	 * 
	 */
	public String getSummary(int latlongDecPlaces, int depthDecPlaces) {
		// Returns "" when the location has no summary. Otherwise it appends, in order, nearby
		// places, an expected-arrival table and the layer model text.
		LogFile.debug("start Hypocenter.getSummary");

		String str = _location.getSummary(latlongDecPlaces, depthDecPlaces);
		if (str == null)
			return "";
		StringBuffer buf = new StringBuffer(str);

		try {
			Connection conn = fDatabase.connect();
			// Four nearestPlaces queries with different arguments share one connection, and their
			// results print in this order.
			Place[] p1 = PlacesDB.nearestPlaces(_location._param.latitude, _location._param.longitude, 1, 1, 1, conn);
			LogFile.debug("start Location.getSummary after p1");
			Place[] p2 = PlacesDB.nearestPlaces(_location._param.latitude, _location._param.longitude, 1, 2, 2, conn);
			LogFile.debug("start Location.getSummary after p2");
			Place[] p3 = PlacesDB.nearestPlaces(_location._param.latitude, _location._param.longitude, 3, 3, 3, conn);
			LogFile.debug("start Location.getSummary after p3");
			Place[] p4 = PlacesDB.nearestPlaces(_location._param.latitude, _location._param.longitude, 3, 4, 9, conn);
			LogFile.debug("start Location.getSummary after p4");
			// The connection is closed before formatting; on SQLException the catch closes it
			// instead and adds the error text, and the later sections are still built.
			fDatabase.disconnect();

			str = "NEARBY PLACES" + fn;
			buf.append(str);
			placeString(p1, _location, buf);
			placeString(p2, _location, buf);
			placeString(p3, _location, buf);
			placeString(p4, _location, buf);
		} catch (SQLException sqle) {
			fDatabase.disconnect();
			buf.append("Could not connect to db in Hypocenter.getSummary():");
			buf.append(sqle.getMessage());
		}

		buf.append(fn);
		buf.append("EXPECTED ARRIVAL TIMES").append(fn);

		// Rows of the expected-arrival table, in this column order.
		String[] phases = new String[] { "P", "S", "PG", "SG", "S-P" };
		buf.append(_location.getArrivalTimeMatrixText(phases));

		buf.append(fn).append(fn);
		buf.append(_location.getLayerModelText());
		buf.append("---END---").append(fn);

		return buf.toString();
	}

	public LocationParams doLocation(LinkedList<LocationArrival> rawArrivalList) throws BadLocationException {
		// Sorts the caller's list in place. An empty list makes getFirst throw
		// NoSuchElementException.
		Collections.sort(rawArrivalList, new Arrival.DateOrder());

		// The earliest arrival sets the event date given to Magnitude. Its seconds and
		// milliseconds are then cleared, so 12:34:56.789 becomes the origin minute 12:34:00.000.
		_location._originMinute = new SeisCalendar(((Arrival) rawArrivalList.getFirst()).getTime());

		Magnitude.setEventDate(_location._originMinute);

		_location._originMinute.clear(Calendar.SECOND);
		_location._originMinute.clear(Calendar.MILLISECOND);

		// Arrivals whose station cannot be fetched come back null and are skipped.
		for (Object arr : rawArrivalList) {
			LocationArrival locationArrival = convertArrival((Arrival) arr, _location._originMinute);
			if (locationArrival == null)
				continue;

			// The first station successfully converted becomes the starting position of the
			// solution.
			if (_location._arrivalList.size() == 0)
				_location.setPosition(locationArrival.getSeismograph().getPosition());

			// Arrivals are appended to the existing list; nothing here empties it, so a second
			// call adds to the first call's arrivals.
			_location._arrivalList.add(locationArrival);

			_location.addSeismograph(locationArrival.getSeismograph());

			// Arrival data are refreshed after every addition, not once at the end.
			_location.updateArrivalData();
		}

		return doLocation();
	}

	/**
	 * doLocation
	 *
	 * 
	 * @param rawArrivalList
	 *            list of arrivals
	 * @param pos
	 *            initial location (if not null)
	 * @return LocationParams - Location parameters (coordinates, date, etc.)
	 * @throws BadLocationException
	 * 
	 */
	public LocationParams doLocation(LinkedList<LocationArrival> rawArrivalList, GeoPosition pos)
			throws BadLocationException {
		// Without a starting position this falls back to the first-station start.
		if (pos == null)
			return doLocation(rawArrivalList);

		Collections.sort(rawArrivalList, new Arrival.DateOrder());

		_location._originMinute = new SeisCalendar(((Arrival) rawArrivalList.getFirst()).getTime());
		Magnitude.setEventDate(_location._originMinute);

		_location._originMinute.clear(Calendar.SECOND);
		_location._originMinute.clear(Calendar.MILLISECOND);

		// The supplied position is set before the loop, so the first arrival does not replace it.
		_location.setPosition(pos);

		for (Object arr : rawArrivalList) {
			LocationArrival locationArrival = convertArrival((Arrival) arr, _location._originMinute);
			if (locationArrival == null)
				continue;

			_location._arrivalList.add(locationArrival);

			_location.addSeismograph(locationArrival.getSeismograph());

			_location.updateArrivalData();
		}

		return doLocation();
	}

	/**
	 * doLocation
	 *
	 * Do location, multiple passes if necessary for best location.
	 * 
	 * @return LocationParams
	 *             - Location parameters (coordinates, date, etc.)
	 * @throws BadLocationException
	 * 
	 */
	public LocationParams doLocation() throws BadLocationException {
		boolean converged = false;
		LocationParams locationParameters = null;

		// Resets the iteration flags and arrival data, so this method can also be called on its
		// own after arrivals are added.
		_location._improved = true;
		_location._located = 0;
		_location.updateArrivalData();

		_reason = "Max number of iterations (" + MAX_COUNT + ") reached.";

		// Each pass runs one least-squares step and keeps its status message. The loop stops as
		// soon as isImproved() is false, and the parameters returned are those of the last pass.
		for (int i = 0; i < MAX_COUNT; ++i) {
			locationParameters = _location.doLeastSquares();
			_reason = _location.getFinalStatusMessage();
			converged = !_location.isImproved();

			if (converged)
				break;
		}

		// After 20 passes that all improved, the status from the last pass is replaced by the
		// iteration-limit message.
		if (!converged)
			_reason = "Max number of iterations (" + MAX_COUNT + ") reached.";

		// The uncertainty note is appended to the status message.
		if (!_location.uncertainties())
			_reason += " Uncertainties NOT calculated (insufficient data).";

		// MAX_COUNT is positive, so at least one pass has run and this holds its result.
		return locationParameters;
	}

	// getSummary() helper
	void placeString(Place[] places, Location loc, StringBuffer buf) {
		// Null entries are skipped. Each line gives distance, compass and azimuth truncated to
		// int, so 12.9 km prints as 12.
		for (Place p : places) {
			if (p != null) {
				double dist = p.getPosition().getDistance(loc.getPosition());
				String compass = p.getPosition().getPosition().getCompass();
				double azi = p.getPosition().getPosition().getAzimuth();
				double azimuth = GeoPosition.degrees(azi);
				String str = SeisFormat.d5.form((int) dist) + " km " + SeisFormat.s2.form(compass) + " ("
						+ SeisFormat.d3.form((int) azimuth) + "\u00b0) of " + p + fn;
				buf.append(str);
			}
		}
	}

	public final void setProgramName(String name) {
		_location.setProgramName(name);
	}

	public String getProgramName() {
		return _location.getProgramName();
	}

	/**
	 * Every arrival gets weight 1.0. A failed site lookup returns null, which callers treat as
	 * skip.
	 */
	private LocationArrival convertArrival(Arrival arrival, SeisCalendar startTime) {
		float weight = 1.0f;
		Seismograph seis;
		try {
			seis = SiteDB.getSite(arrival.getSiteCode(), fDatabase);
		} catch (SQLException e) {
			return null;
		}

		// Time is in seconds after startTime; an arrival at 12:34:56.789 with start 12:34:00 gives
		// 56.789.
		float time = startTime.deltaMillisecs(arrival.getTime()) / 1000.0f;

		LocationArrival locationArrival = new LocationArrival(_location, seis, arrival.amplitude, arrival.frequency,
				arrival.getFirstMotion(), arrival.getOnset(), arrival.phase, time, arrival.getTimeUnc(), weight);

		return locationArrival;
	}

	public SeisDB getDatabase() {
		return fDatabase;
	}

	public final boolean setDatabase(SeisDB db) {
		boolean ok = true;
		// A new SeisDB is always non-null, so the block below always runs.
		fDatabase = new SeisDB(db.getDriver(), db.getUrl(), db.getUser(), db.getPassword());

		if (fDatabase != null) {
			try {
				Connection conn = fDatabase.connect();
				// Reloads tableModel through the new database, so tableModel must already exist.
				// On failure fDatabase is set to null and false is returned.
				tableModel.loadModel(conn);
				ok = true;
				fDatabase.disconnect();
			} catch (SQLException | Model.BadModelFileException e) {
				fDatabase.disconnect();
				fDatabase = null;
				ok = false;
			}
		}

		return ok;
	}

	public SeisCalendar getArrivalTime(String sitecode, String phase) {
		// Builds a synthetic arrival at the origin minute for the given site and phase. It is
		// converted and its expected time is calculated from the current solution.
		Arrival arr = new Arrival();
		arr.setSiteCode(sitecode);
		arr.setPhase(phase);
		arr.setTime(_location._originMinute);

		if (_location != null && _location._originMinute != null) {
			try {
				LocationArrival locArr = convertArrival(arr, _location._originMinute);
				locArr.setUpToDate(false);
				locArr.calcTime();
				return locArr.getCalcCal();
			} catch (Exception e) {
				// Any failure, including a null result from convertArrival, is logged, and the
				// method returns null.
				LogFile.add("Hypocenter.getArrivalTime", e);
			}
		}

		return null;
	}

}
