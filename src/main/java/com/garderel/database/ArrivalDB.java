/*
 * Maps seismic arrival picks to and from rows of the arrival table over JDBC. Every select reads
 * the same column list in the same order, and readArrival turns one row into a LocationArrival by
 * column position. addArrival writes those columns back through the matching insert. The readers
 * filter by time window, site, phase, network, code range or location. Most of them then attach a
 * Seismograph to each arrival through a SiteDB lookup once their statements are closed. Most
 * statements and result sets are registered with StatementChecker when opened and popped when
 * closed. Writers first look for an identical stored arrival and reuse its code; otherwise they
 * take the highest code plus one. removeOldVersions reduces paired lists to the latest pick for
 * each phase and site.
 */
package com.garderel.database;

import com.garderel.seismology.Arrival;
import com.garderel.seismology.Network;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class allows retrieval and entry of arrivals into the database.
 * 
 */

public class ArrivalDB {

	/**
	 * Only gates the debug log lines in addArrival and readArrival.
	 */
	static boolean DEBUG = false;

	static final String fTable = "arrival";

	/**
	 * Primary key column; it is first in fFields, so readArrival takes the code from column 1.
	 */
	static final String fCode = "arrivalCode";

	/**
	 * The order of these 18 columns fixes the positional indexes used by readArrival and by the
	 * insert parameters in addArrival, so reordering here means renumbering both.
	 */
	static final String fFields = fCode
			+ ",site,arrivalDate,waveformURL,arrivalType,arrivalms"
			+ ",arrivalmsUncertainty,frequency,frequencyUncertainty"
			+ ",peakAmplitude,peakUnits,peakUncertainty,"
			+ "initials,authority,pickDate,motion,onset,network";

	/**
	 * Eighteen placeholders, one per column in fFields; the two counts must stay equal or the
	 * insert fails.
	 */
	static final String fParams = "?, ?, ?, ?, ?, ?, ?, ?, ?,"
			+ " ?, ?, ?, ?, ?, ?, ?, ?,?";

	static final String fInsertStr = "INSERT INTO " + fTable + " (" + fFields
			+ ") VALUES (" + fParams + ")";

	static final String fSelectStr = "SELECT " + fFields + " from " + fTable;

	/**
	 * Both time bounds are inclusive.
	 */
	static final String fSelectTimeStr = fSelectStr + " WHERE arrivalDate >= ?"
			+ " AND arrivalDate <= ?";

	/**
	 * A row matches if its network is NULL, 0 or the given code, so rows without a network are
	 * returned for every network.
	 */
	static final String fSelectNetworkStr = fSelectTimeStr
			+ " AND (network IS NULL OR network=? OR network=0)";

	/**
	 * Inclusive range of arrival codes.
	 */
	static final String fSelectCodeStr = fSelectStr + " WHERE "
			+ "arrivalCode >= ? AND arrivalCode <= ?";

	static final String fSelectSiteStr = fSelectTimeStr + " AND site = ?";

	static final String fSelectPhaseStr = fSelectTimeStr + " AND arrivalType = ?";

	/**
	 * Matches a stored pick on whole-second date, millisecond part, site, phase and network;
	 * addArrival uses it to avoid inserting the same pick twice.
	 */
	static final String fSelectExactStr = "Select arrivalCode from " + fTable
			+ " where arrivalDate = ? " + "and arrivalms = ? "
			+ "and site = ? and arrivalType = ? " + "and network = ?";

	static int CHUNK = 500;

	/** is meaningless - only static methods */
	ArrivalDB() {
	}

	/**
	 * Returns the code of the first stored row identical to arr, 0 when none matches, and 0 at
	 * once when arr is null.
	 */
	public synchronized static int getArrivalNum(Arrival arr, Connection conn)
			throws SQLException {
		if (arr == null)
			return 0;
		if (conn == null) {
			throw new SQLException("getArrivalNum:"
					+ " No connection to Database");
		}
		PreparedStatement prep = null;
		ResultSet result = null;
		int code = 0;
		try {
			prep = conn.prepareStatement(fSelectExactStr);
			StatementChecker.push(prep, "ArrivalDB.getArrivalNum");
			Timestamp stamp = arr.getTime().getTimestamp();
			// Sub-second time is held in arrivalms rather than in the date column, so nanos are
			// dropped to match how addArrival stored it. For example, 12:00:05.250 is compared as
			// 12:00:05 with arrivalms 250.
			stamp.setNanos(0);
			prep.setTimestamp(1, stamp);
			prep.setDouble(2, arr.getTime().getMillisecOfSecond());
			prep.setString(3, arr.getSiteCode());
			prep.setString(4, arr.getDBPhase());
			prep.setInt(5, arr.network);
			result = prep.executeQuery();
			StatementChecker.push(result, "ArrivalDB.getArrivalNum");
			if (result.next()) {
				code = result.getInt(1);
			}

		} catch (SQLException sqle) {
			// On failure, close and pop whatever was opened before rethrowing, so StatementChecker
			// stays balanced.
			if (result != null) {
				result.close();
				StatementChecker.pop(result);
			}
			if (prep != null) {

				prep.close();
				StatementChecker.pop(prep);
			}
			throw sqle;

		}
		result.close();
		StatementChecker.pop(result);

		prep.close();
		StatementChecker.pop(prep);

		return code;
	}

	/**
	 * Next free code is the current maximum plus one. On an empty table, MAX gives SQL NULL, which
	 * getInt reads as 0, so the first code is 1.
	 */
	public static int getNextCode(Connection conn) throws SQLException {
		if (conn == null) {
			throw new SQLException("getNextCode:" + " No connection to Database");
		}
		int code = 0;
		Statement state = conn.createStatement();
		StatementChecker.push(state, "ArrivalDB.getNextCode");
		ResultSet result = state.executeQuery("SELECT max(" + fCode + ") from "
				+ fTable);
		StatementChecker.push(result, "ArrivalDB.getNextCode");
		if (result.next()) {
			code = result.getInt(1);
			code++;
		}
		result.close();
		StatementChecker.pop(result);

		state.close();
		StatementChecker.pop(state);

		return code;
	}

	/**
	 * Collects arrivals whose date lies in [start, stop] and whose stored phase equals phase.
	 * Either output list may be null.
	 */
	public static void getPhase(Connection conn, SeisCalendar start,
			SeisCalendar stop, String phase, LinkedList<LocationArrival> arrs,
			LinkedList<Integer> arrivalCodes) throws SQLException {
		if (conn == null) {
			throw new SQLException("getPhase:" + " No connection to Database");
		}
		PreparedStatement prep = null;
		ResultSet result = null;
		try {
			prep = conn.prepareStatement(fSelectPhaseStr);
			StatementChecker.push(prep, "ArrivalDB.getPhase");
			Timestamp aStamp = start.getTimestamp();
			prep.setTimestamp(1, aStamp);
			aStamp = stop.getTimestamp();
			prep.setTimestamp(2, aStamp);
			prep.setString(3, phase);
			result = prep.executeQuery();
			StatementChecker.push(result, "ArrivalDB.getPhase");
			// Codes and arrivals are appended in lock-step, so position i in arrivalCodes belongs
			// to position i in arrs.
			while (result.next()) {
				LocationArrival arr = new LocationArrival();
				int code = readArrival(result, arr, conn);
				if (arrivalCodes != null) {
					arrivalCodes.add(Integer.valueOf(code));
				}
				if (arrs != null) {
					arrs.add(arr);
				}
			}
		} catch (SQLException sqle) {
			if (result != null) {
				result.close();
				StatementChecker.pop(result);
			}
			if (prep != null) {
				prep.close();
				StatementChecker.pop(prep);
			}
			throw sqle;
		}
		result.close();
		StatementChecker.pop(result);

		prep.close();
		StatementChecker.pop(prep);

		// Seismographs are looked up only after this query's statement is closed; a null arrs is a
		// no-op there.
		insertSeismographs(arrs, conn);
	}

	/**
	 * Collects every arrival in the inclusive time window, whatever its site or network, appending
	 * codes and arrivals in matching order.
	 */
	public synchronized static void getLocationArrivals(Connection conn,
			SeisCalendar start, SeisCalendar stop,
			LinkedList<LocationArrival> arrs, LinkedList<Integer> arrivalCodes)
			throws SQLException {
		if (conn == null) {
			throw new SQLException("getLocationArrivals:"
					+ " No connection to Database");
		}
		PreparedStatement prep = conn.prepareStatement(fSelectTimeStr);
		StatementChecker.push(prep, "ArrivalDB.getLocationArrivals");
		Timestamp aStamp = start.getTimestamp();
		prep.setTimestamp(1, aStamp);
		aStamp = stop.getTimestamp();
		prep.setTimestamp(2, aStamp);

		ResultSet result = null;
		try {

			result = prep.executeQuery();
			StatementChecker.push(result, "ArrivalDB.getLocationArrivals");
			while (result.next()) {
				LocationArrival arr = new LocationArrival();
				int code = readArrival(result, arr, conn);
				if (arrivalCodes != null) {
					arrivalCodes.add(Integer.valueOf(code));
				}
				if (arrs != null) {
					arrs.add(arr);
				}
			}
		} catch (SQLException sqle) {
			if (result != null) {
				result.close();
				StatementChecker.pop(result);
			}
			prep.close();
			StatementChecker.pop(prep);
			throw sqle;
		}
		result.close();
		StatementChecker.pop(result);

		prep.close();
		StatementChecker.pop(prep);

		insertSeismographs(arrs, conn);
	}

	/**
	 * Loads the arrivals linked to one location through the locationarrival table. Codes are not
	 * returned and no seismographs are attached. Rows are still read when the list is null.
	 */
	public static void getLocationArrivals(int locationCode,
			LinkedList<LocationArrival> locationArrivals, Connection db)
			throws SQLException {
		if (db == null) {
			throw new SQLException("getLocationArrivals2:"
					+ " No connection to Database");
		}
		String select = "SELECT " + fFields + " from locationarrival LEFT JOIN "
				+ fTable + " on " + fTable + "." + fCode + " = locationarrival."
				+ fCode + " WHERE locationCode=?";

		PreparedStatement selectLocationArrival = db.prepareStatement(select);
		StatementChecker.push(selectLocationArrival,
				"ArrivalDB.getLocationArrivals");
		selectLocationArrival.setInt(1, locationCode);
		ResultSet result = selectLocationArrival.executeQuery();
		StatementChecker.push(result, "ArrivalDB.getLocationArrivals");
		while (result.next()) {
			if (locationArrivals != null) {
				LocationArrival arr = new LocationArrival();
				ArrivalDB.readArrival(result, arr, db);
				locationArrivals.add(arr);
			}
		}
		result.close();
		StatementChecker.pop(result);

		selectLocationArrival.close();
		StatementChecker.pop(selectLocationArrival);

	}

	/**
	 * Filters in two stages. SQL keeps rows with NULL, 0 or this network's code, then Java keeps
	 * only sites the network contains. So a network-0 row at a site outside the network is
	 * dropped.
	 */
	public synchronized static void getLocationArrivals(Connection conn,
			SeisCalendar start, SeisCalendar stop,
			LinkedList<LocationArrival> arrs, LinkedList<Integer> arrivalCodes,
			Network network) throws SQLException {
		if (conn == null) {
			throw new SQLException("getLocationArrivals3:"
					+ " No connection to Database");
		}
		PreparedStatement prep = conn.prepareStatement(fSelectNetworkStr);
		StatementChecker.push(prep, "ArrivalDB.getLocationArrivals");
		Timestamp aStamp = start.getTimestamp();
		prep.setTimestamp(1, aStamp);
		aStamp = stop.getTimestamp();
		prep.setTimestamp(2, aStamp);
		prep.setInt(3, network.getNetworkCode());

		ResultSet result = null;
		try {

			result = prep.executeQuery();
			StatementChecker.push(result, "ArrivalDB.getLocationArrivals");
		} catch (SQLException sqle) {
			Utils.closeResultsAndPrep(result, prep);

			throw sqle;
		}
		// The loop runs outside the try, so a failure while reading rows propagates without
		// closing result or prep.
		while (result.next()) {
			LocationArrival arr = new LocationArrival();
			int code = readArrival(result, arr, conn);
			if (network.containsSite(arr.getSiteCode())) {
				if (arrivalCodes != null) {
					arrivalCodes.add(Integer.valueOf(code));
				}
				if (arrs != null) {
					arrs.add(arr);
				}
			}
		}
		Utils.closeResultsAndPrep(result, prep);

		insertSeismographs(arrs, conn);
	}

	/**
	 * Returns the arrival with this code, with its seismograph attached, or null if no row has it.
	 * The integer code is placed into the SQL text directly.
	 */
	public synchronized static LocationArrival getArrival(Connection conn,
			int arrivalCode) throws SQLException {
		if (conn == null) {
			throw new SQLException("getArrival:" + " No connection to Database");
		}
		String selectString = "select " + fFields + " from " + fTable
				+ " where " + fCode + " = " + arrivalCode;
		LocationArrival arr = null;

		PreparedStatement prep = conn.prepareStatement(selectString);
		StatementChecker.push(prep, "ArrivalDB.getArrival");
		ResultSet result = prep.executeQuery();
		StatementChecker.push(result, "ArrivalDB.getArrival");
		if (result.next()) {
			arr = new LocationArrival();
			readArrival(result, arr, conn);
		}
		result.close();
		StatementChecker.pop(result);

		prep.close();
		StatementChecker.pop(prep);

		if (arr != null) {
			insertSeismograph(arr, conn);
		}
		return arr;
	}

	/**
	 * Same as the time-window reader but restricted to one site code; these statements are not
	 * registered with StatementChecker.
	 */
	public synchronized static void getLocationArrivals(Connection conn,
			String siteCode, SeisCalendar start, SeisCalendar stop,
			LinkedList<LocationArrival> arrs, LinkedList<Integer> arrivalCodes)
			throws SQLException {
		if (conn == null) {
			throw new SQLException("getLocationArrivals4:"
					+ " No connection to Database");
		}
		PreparedStatement prep = conn.prepareStatement(fSelectSiteStr);
		ResultSet result = null;
		try {
			Timestamp aStamp = start.getTimestamp();
			prep.setTimestamp(1, aStamp);
			aStamp = stop.getTimestamp();
			prep.setTimestamp(2, aStamp);
			prep.setString(3, siteCode);
			result = prep.executeQuery();
			while (result.next()) {
				LocationArrival arr = new LocationArrival();
				int code = readArrival(result, arr, conn);
				if (arrivalCodes != null) {
					arrivalCodes.add(Integer.valueOf(code));
				}
				if (arrs != null) {
					arrs.add(arr);
				}
			}
		} catch (SQLException sqle) {
			if (result != null) {
				result.close();
			}
			prep.close();
			throw sqle;
		}
		result.close();
		prep.close();

		insertSeismographs(arrs, conn);
	}

	/**
	 * Gathers P arrivals for each listed site in the window. A site whose query fails is logged
	 * and skipped, so the result can be partial. The phase argument is not used in the filtering.
	 */
	public static LinkedList<Arrival> getArrivals(Connection conn,
			LinkedList<Seismograph> sites, SeisCalendar start, SeisCalendar stop,
			String phase) {
		LinkedList<LocationArrival> arrs = new LinkedList<LocationArrival>();
		LinkedList<Integer> arrCode = new LinkedList<Integer>();
		LinkedList<Arrival> allArrs = new LinkedList<Arrival>();
		if (sites != null) {
			for (Seismograph site:sites) {
				try {
					// only this site's arrivals are collected below
					arrs.clear();
					getLocationArrivals(conn, site.getSiteCode(), start, stop,
							arrs, arrCode);
					for (Arrival arr:arrs) {
						// Only arrivals reporting isP are kept.
						if (arr.isP()) {
							allArrs.add(arr);
						}
					}
				} catch (SQLException e) {
					LogFile.debug("ArrivalDb.getArrivals() error:"
							+ e.getMessage());
				}
			}
		}
		return allArrs;
	}

	/**
	 * Loads arrivals whose codes lie in the inclusive range [firstNum, lastNum].
	 */
	public static void get(Connection conn, int firstNum, int lastNum,
			LinkedList<LocationArrival> arrs, LinkedList<Integer> arrivalCodes)
			throws SQLException {
		if (conn == null) {
			throw new SQLException("get:" + " No connection to Database");
		}
		PreparedStatement prep = conn.prepareStatement(fSelectCodeStr);
		StatementChecker.push(prep, "ArrivalDB.getMostRecent");
		prep.setInt(1, firstNum);
		prep.setInt(2, lastNum);
		ResultSet result = prep.executeQuery();
		StatementChecker.push(result, "ArrivalDB.getMostRecent");
		while (result.next()) {
			LocationArrival arr = new LocationArrival();
			int code = readArrival(result, arr, conn);
			if (arrivalCodes != null) {
				arrivalCodes.add(Integer.valueOf(code));
			}
			if (arrs != null) {
				arrs.add(arr);
			}
		}
		result.close();
		StatementChecker.pop(result);

		prep.close();
		StatementChecker.pop(prep);

		insertSeismographs(arrs, conn);
	}

	/**
	 * Returns -1 when arr or its phase is null. When an identical pick is already stored, its code
	 * is returned without inserting; if one is stored as 57, the result is 57. Otherwise a new
	 * code is taken and the row inserted.
	 */
	public synchronized static int addArrival(Arrival arr, Connection conn)
			throws SQLException {
		if (conn == null) {
			throw new SQLException("addArrival:" + " No connection to Database");
		}
		int code = 0;
		if (DEBUG)
			LogFile.debug("ArrivalDB.addArrival start");
		if (arr != null && arr.phase != null) {
			code = getArrivalNum(arr, conn);
			if (code > 0) {
				if (DEBUG)
					LogFile.debug("ArrivalDB.addArrival existing");
				return code;
			} else {
				// Takes the maximum plus one and then inserts in a separate step.
				code = getNextCode(conn);
				return addArrival(arr, code, conn);
			}
		} else {
			if (DEBUG)
				LogFile.debug("ArrivalDB.addArrival nulls");
			return -1;
		}
	}

	/**
	 * Inserts arr under the given code and returns that code, or -1 when arr or its phase is null.
	 * It changes arr: empty picker initials become a space, and authority initials are trimmed,
	 * with null or empty becoming "_".
	 */
	public synchronized static int addArrival(Arrival arr, int arrCode,
			Connection conn) throws SQLException {
		if (conn == null) {
			throw new SQLException("addArrival2:"
					+ " No connection to Database");
		}
		if (DEBUG)
			LogFile.debug("ArrivalDB.addArrival start");
		if (arr != null && arr.phase != null) {

			PreparedStatement prep = null;
			try {
				prep = conn.prepareStatement(fInsertStr);
				StatementChecker.push(prep, "ArrivalDB.addArrival()");
				prep.setInt(1, arrCode);
				prep.setString(2, arr.getSiteCode());
				Timestamp stamp = arr.getTime().getTimestamp();
				stamp.setNanos(0);
				prep.setTimestamp(3, stamp);
				// The waveformURL column is always written as a single space.
				prep.setString(4, " ");
				prep.setString(5, arr.getDBPhase());
				prep.setInt(6, arr.getTime().getMillisecOfSecond());
				// Seconds to whole milliseconds with truncation; an uncertainty of 0.0125 s is
				// stored as 12.
				long msUnc = (long) (arr.getTimeUnc() * 1000.0F);
				prep.setInt(7, (int) msUnc);
				prep.setDouble(8, arr.frequency);
				prep.setDouble(9, arr.freqUnc);
				prep.setDouble(10, arr.amplitude);
				// The unit character is stored as a one-character string; readArrival takes back
				// only its first character.
				prep.setString(11, "" + arr.ampunits);
				prep.setDouble(12, arr.ampUnc);

				// pickerInitials must be non-null here, since its length is read before any check.
				if (arr.pickerInitials.length() <= 0) {
					arr.pickerInitials = " ";
				}
				prep.setString(13, arr.pickerInitials);
				if (arr.authorityInitials != null) {
					arr.authorityInitials = arr.authorityInitials.trim();
				}
				if (arr.authorityInitials == null
						|| arr.authorityInitials.length() <= 0) {
					arr.authorityInitials = "_";

				}
				prep.setString(14, arr.authorityInitials);
				prep.setTimestamp(15, arr.fTimeOfPick.getTimestamp());
				prep.setString(16, String.valueOf(arr.getFirstMotion()));
				prep.setString(17, String.valueOf(arr.getOnset()));
				prep.setInt(18, arr.network);

				prep.executeUpdate();

			} catch (SQLException sqle) {
				if (prep != null) {
					prep.close();

					StatementChecker.pop(prep);
				}
				throw sqle;
			}
			prep.close();

			StatementChecker.pop(prep);
			if (DEBUG)
				LogFile.debug("ArrivalDB.addArrival finish");
			return arrCode;
		} else {
			if (DEBUG)
				LogFile.debug("ArrivalDB.addArrival nulls");
			return -1;
		}
	}

	/**
	 * Fills arr from the result set's current row using the column positions of fFields and
	 * returns the row's arrival code. The caller must already have positioned the cursor with
	 * next().
	 */
	public synchronized static int readArrival(ResultSet result,
			LocationArrival arr, Connection conn) throws SQLException {
		if (conn == null) {
			throw new SQLException("readArrival:"
					+ " No connection to Database");
		}
		int code = result.getInt(1);
		String siteCode = result.getString(2).trim();
		arr.setSiteCode(siteCode);
		SeisCalendar newStamp = SeisDB.getTimeStampResult(result, 3);
		// don't like milliseconds in calendar.
		newStamp.clear(Calendar.MILLISECOND);
		// Onset is read here but applied only at the end, after first motion.
		String onset = result.getString(17);
		arr.setDbPhaseName(result.getString(5).trim());
		int ms = result.getInt(6);
		// Rebuilds sub-second time from arrivalms; a date of 12:00:05 with 250 gives 12:00:05.250.
		newStamp.setMillisecOfSecond(ms);
		arr.setTime(newStamp);
		// Milliseconds back to seconds, so a stored 12 becomes 0.012.
		arr.setTimeUnc((float) result.getInt(7) / 1000.0F);
		arr.frequency = (float) result.getDouble(8);
		arr.freqUnc = (float) result.getDouble(9);
		arr.amplitude = (float) result.getDouble(10);
		arr.network = result.getInt(18);
		// Keeps only the first character of the units; a blank value becomes a space.
		String unitStr = result.getString(11).trim();
		if (unitStr.length() > 0) {
			arr.ampunits = unitStr.charAt(0);
		} else {
			arr.ampunits = ' ';
		}
		arr.ampUnc = (float) result.getDouble(12);
		String str = result.getString(13);
		if (str != null) {
			arr.pickerInitials = str.trim();
		} else {
			arr.pickerInitials = "";
		}

		// Authority initials are kept untrimmed on read, unlike picker initials; a NULL becomes
		// "_", matching what addArrival writes for empty values.
		str = result.getString(14);
		if (str != null) {
			arr.authorityInitials = str;
		} else {
			arr.authorityInitials = "_";
		}
		arr.fTimeOfPick = SeisDB.getTimeStampResult(result, 15);
		String motion = result.getString(16);
		// NULL or empty motion and onset both become a space character.
		if (motion != null && motion.length() != 0) {
			arr.setFirstMotion(motion.charAt(0));
		} else {
			arr.setFirstMotion(' ');
		}
		if (onset != null && onset.length() != 0) {
			arr.setOnset(onset.charAt(0));
		} else {
			arr.setOnset(' ');
		}
		if (arr.phase.equals("S-P") && DEBUG) {
			LogFile.debug("S-P Arrival:" + arr);
		}
		return code;
	}

	/**
	 * Same as put with an offset of 0.
	 */
	public static void put(LinkedList arrs, LinkedList arrivalCodes,
			Connection conn) throws SQLException {
		put(arrs, arrivalCodes, 0, conn);
	}

	/**
	 * Inserts arrivals paired by position with their codes, adding offset to each code and
	 * stopping at the end of the shorter list. Codes 10 and 11 with offset 100 are stored as 110
	 * and 111. No duplicate lookup is made, unlike the two-argument addArrival.
	 */
	public static void put(LinkedList arrs, LinkedList arrivalCodes, int offset,
			Connection conn) throws SQLException {
		Iterator arrIter = arrs.iterator();
		Iterator codeIter = arrivalCodes.iterator();
		while (arrIter.hasNext() && codeIter.hasNext()) {
			Arrival arr = (Arrival) arrIter.next();
			int code = ((Integer) codeIter.next()).intValue() + offset;
			ArrivalDB.addArrival(arr, code, conn);
		}
	}

	/**
	 * Attaches a Seismograph to each arrival in the list; a null list does nothing.
	 */
	public static void insertSeismographs(LinkedList arrs, Connection conn)
			throws SQLException {
		if (conn == null) {
			throw new SQLException("insertSeismographs:"
					+ " No connection to Database");
		}
		if (arrs == null) {
			return;
		}
		Iterator iter = arrs.iterator();
		while (iter.hasNext()) {
			Arrival arr = (Arrival) iter.next();

			insertSeismograph(arr, conn);
		}
	}

	/**
	 * Looks the site up through SiteDB; an unknown site is only logged, and the arrival keeps
	 * whatever seismograph it had.
	 */
	public static void insertSeismograph(Arrival arr, Connection conn)
			throws SQLException {
		Seismograph seis = SiteDB.getSite(arr.getSiteCode(), conn);
		if (seis != null) {
			arr.setSeismograph(seis);
		} else {
			LogFile.debug("Unknown seismograph:" + arr.getSiteCode());
		}
	}

	/**
	 * Rebuilds both lists in place so that only one arrival per phase and site pair remains: the
	 * one with the latest time of pick. arrNums, when given, must pair with arrs by position. On
	 * equal pick times, the earlier entry stays. For example, two P picks at one site made at
	 * 10:00 and 10:05 leave only the 10:05 pick, which moves to the end of the list.
	 */
	public static void removeOldVersions(LinkedList<LocationArrival> arrs,
			LinkedList<Integer> arrNums) {
		LinkedList<LocationArrival> fullArrs = (LinkedList<LocationArrival>) arrs
				.clone();
		arrs.clear();
		Iterator<LocationArrival> fullIter = fullArrs.iterator();
		Iterator<Integer> numIter;
		Iterator<Integer> fullNumsIter = null;
		if (arrNums != null) {
			// Working from clones allows the originals to be cleared and refilled while the full
			// lists are walked.
			LinkedList<Integer> fullNums = (LinkedList<Integer>) arrNums.clone();
			arrNums.clear();
			fullNumsIter = fullNums.iterator();
		}
		Integer num = null, aNum;

		while (fullIter.hasNext()) {
			LocationArrival arr = fullIter.next();
			arrs.iterator();
			numIter = null;
			if (fullNumsIter != null && arrNums != null) {
				num = fullNumsIter.next();
				numIter = arrNums.iterator();
			}
			LocationArrival foundArr = null, anArr;
			Integer foundNum = null;
			aNum = null;
			// The scan advances the code iterator in step with the arrival iterator, so foundNum
			// is the code of foundArr. If several entries match, the last one wins.
			for (Iterator<LocationArrival> aIter = arrs.iterator(); aIter
					.hasNext();) {
				anArr = aIter.next();
				if (numIter != null) {
					aNum = numIter.next();
				}
				if (anArr.phase.equals(arr.phase)
						&& anArr.getSiteCode().equals(arr.getSiteCode())) {
					foundArr = anArr;
					foundNum = aNum;
				}
			}
			if (foundArr == null) {
				arrs.add(arr);
				if (arrNums != null) {
					arrNums.add(num);
				}
			} else {
				// Replaces the kept entry only when the new pick is strictly later; the newer pick
				// is appended at the end, not put in the old position.
				if (arr.fTimeOfPick.after(foundArr.fTimeOfPick)) {
					arrs.remove(foundArr);
					arrs.add(arr);
					if (arrNums != null) {
						// Removal is by Integer value, so the first code equal to foundNum is
						// removed, whatever its position.
						arrNums.remove(foundNum);
						arrNums.add(num);
					}
				}
			}
		}

	}
}
