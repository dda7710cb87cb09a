/*
 * Stores and reads site health rows in two tables that share one column layout: a history table
 * that gets a row per report, and a latest table that keeps the newest row for each site. Most
 * readers and writers first call createTable. It probes with a site query and creates both tables
 * when the probe fails, caching success in a static flag shared by every connection. Writers
 * prepare an insert and pass it to a positional binder, which registers it with StatementChecker
 * and executes it; the writer then closes and unregisters it. Readers run select * and map columns
 * by position, so the CREATE text, insert lists and read methods must keep one column order.
 */
package com.garderel.database;

import com.garderel.sitestatus.HistogramStatus;
import com.garderel.sitestatus.NamedSiteStatus;
import com.garderel.sitestatus.SiteStatusVector;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
	The HealthDB class writes site health statistics like 
	battery voltage and supply current to the Health table in the 
	seislog database. It also creates that table if necessary.

*/

public class HealthDB {

	/**If true, more info will go to the log file. */
	static boolean DEBUG = false;
	
	/**
	 * Both table names are joined straight into the SQL text below, so renaming a table here
	 * changes every statement built from it.
	 */
	static final String fTable = "health";
	static final String fLatestTable = "latesthealth";
	/**
	 * Twelve column names, matching the twelve placeholders in fQmarks and the parameter indexes 1
	 * to 12 bound by the NamedSiteStatus binder.
	 */
	static final String fParams =
		"date,site,voltage,supply,charge,totalbytes,percentfree,sync," +
		"synctime,ip,temperature,recorded";
	/**
	 * Seventeen column names for histogram rows, matching fQmarksHisto and indexes 1 to 17 in the
	 * HistogramStatus binder; both row kinds go into the same table.
	 */
	static final String fParamsHisto =
		"date,site,voltage,temperature,latitude,longitude,altitude,sats,hacc,vacc,vcxo,recorded,percentfree,sumval,sumunits,oval,ounits";
	static final String fQmarks = "?,?,?,?,?,?,?,?,?,?,?,?";
	static final String fQmarksHisto = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
	static final String fInsert = 
			"insert into "+fTable+
			"("+fParams+") "+
			"values ("+fQmarks+")";
	static final String fInsertHisto = 
			"insert into "+fTable+
			"("+fParamsHisto+") "+
			"values ("+fQmarksHisto+")";
	/**
	 * Same column list as fInsert, so one binder fills inserts for either table.
	 */
	static final String fInsertLatest = 
		"insert into "+fLatestTable+
				"("+fParams+") "+
				"values ("+fQmarks+")";
	static final String fSelect = "select * from "+fTable;
	static final String fSelectTime = fSelect+" WHERE recorded >= ? AND recorded <= ?";
	/**
	 * Filters and orders on the recorded column, while the site queries below filter on date.
	 */
	static final String fSelectTimeSite = fSelect+
		" WHERE recorded >= ? AND recorded <= ? AND site=?"+
		" order by recorded";
	/**
	 * get and getSites bind two timestamps to these as an inclusive range.
	 */
	static final String fSelectSites = "select distinct site from "+fTable+
		" where date >= ? AND date <= ?";
	static final String fSelectLatestSites = "select distinct site from "+fLatestTable+
	" where date >= ? AND date <= ?";
	static final String fSelectMostRecentDate =
		"select MAX(date) from "+fTable+
		" where site=?";
	static final String fSelectOneTimeSite = fSelect+
		" WHERE date=? AND site=?";
	/**
	 * Removes every row for a site, so a following insert leaves one row for it.
	 */
	static final String fDeleteLatest =	"delete from "+fLatestTable+" where site=?";
	static final String fSelectLatestSite = "select * from "+fLatestTable+" where site=?";
	static final String fDeleteBefore = "delete from "+fTable+" where date<?";

	/**
	 * fAvailable records that createTable has found the tables usable.
	 */
	static boolean fAvailable = false;

	/**
	 * One column body for both tables, so the latest table has the same 29 columns in the same
	 * order. read and readHisto depend on this order: date is 1, recorded 12, latitude 19, and
	 * ounits 29.
	 */
	static final String fCreateGuts=
				" ("+
				"   `date` datetime NOT NULL DEFAULT '1970-01-01 00:00:01', "+
				"  `site` varchar(5) NOT NULL DEFAULT '', "+
				"`voltage` double DEFAULT NULL, "+
				"  `supply` int(11) DEFAULT NULL, "+
				"`charge` int(11) DEFAULT NULL, "+
				"  `totalbytes` int(11) DEFAULT NULL, "+
				"`percentfree` float DEFAULT NULL, "+
				"  `sync` double DEFAULT NULL, "+
				"`synctime` datetime DEFAULT '1970-01-01 00:00:01', "+
				"  `ip` varchar(16) DEFAULT NULL, "+
				"`temperature` float DEFAULT '-999', "+
				"  `recorded` datetime DEFAULT '1970-01-01 00:00:01', "+
				"`maxz` double DEFAULT NULL, `minz` double DEFAULT NULL, `maxn` double DEFAULT NULL, "+
				"`minn` double DEFAULT NULL, `maxe` double DEFAULT NULL, `mine` double DEFAULT NULL, "+
				"  `latitude` float DEFAULT '-999', "+
				"`longitude` float DEFAULT '-999', "+
				"  `altitude` float DEFAULT NULL, "+
				"  `sats` int(3) DEFAULT NULL, "+
				"`hacc` float DEFAULT NULL, "+
				"  `vacc` float DEFAULT NULL, "+
				"`vcxo` float DEFAULT NULL, "+
				"`sumval` double DEFAULT NULL, `sumunits` varchar(16) DEFAULT NULL, "+
				"`oval` double DEFAULT NULL, `ounits` varchar(16) DEFAULT NULL"+
				")";
	
		static final String fCreate =
		"CREATE TABLE "+fTable+
			fCreateGuts;
	
	static final String fCreateLatest =
		"CREATE TABLE "+fLatestTable+
			fCreateGuts;

	static String fReceivedKeyword = null;
	
	static Connection fLastConnection = null;
	
	static final String fDeleteOld =
		"delete from "+fTable+
		" where date<? AND recorded<?";

	/**
	 * Binds the site twice: the first sets it to its own value, the second picks the row.
	 */
	static final String fUpdateLatest =
		"update "+fLatestTable+" set date=?, recorded=?, site=? where site=? ";
	
	/** The only constructor needed. Does nothing. */
	public HealthDB() {
	}

	
	/**
	Returns a Collection of all the NamedSiteStatus objects in the
	database for the given site recorded after the start time and before the stop time.
	*/
	 
	public static LinkedList<NamedSiteStatus> get(
			SeisCalendar start,
			SeisCalendar stop,
			String siteCode,
			Connection conn)
		throws SQLException
	{
		// Checked before the probe, so a missing connection is an exception rather than an empty
		// list.
		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		// The returned name is not used; the query text already names its columns.
		getReceivedColumnName(conn);
		LinkedList<NamedSiteStatus> ll = new LinkedList<NamedSiteStatus>();
		boolean available = createTable(conn);
		
		// When the tables can't be probed or created, the method returns an empty list and runs no
		// query.
		if (available) {
			PreparedStatement prep = null;
			ResultSet result = null;
			try {
				prep = conn.prepareStatement(fSelectTimeSite);
				StatementChecker.push(prep, "HealthDB.get");
				// Start and stop pass through getUtcTime before binding, whereas getSites binds
				// the calendars directly.
				Timestamp aStamp = start.getUtcTime().getTimestamp();
				prep.setTimestamp(1, aStamp);
				aStamp = stop.getUtcTime().getTimestamp();
				prep.setTimestamp(2, aStamp);
				// A null site code is bound as the literal "NUFFIN", so the query returns only
				// rows whose site equals that string.
				if (siteCode != null) {
					prep.setString(3, siteCode);
				} else {
					prep.setString(3, "NUFFIN");
				}
				result = prep.executeQuery();
				StatementChecker.push(result, "HealthDB.get");
				NamedSiteStatus ss;
				// Each row is turned into a full status by read, including its histogram part when
				// the result set is wide enough.
				while (result != null && result.next()) {
					ss = read(result, conn);
					ll.add(ss);
				} 
				Utils.closeResultsAndPrep(result, prep);
			} catch (SQLException sqle) {
				LogFile.add("HealthDB.get error:"+sqle.getMessage());
				LogFile.add(sqle.getStackTrace());
				Utils.closeResultsAndPrep(result, prep);
				//we want the caller to know!
				throw sqle;
			} catch (Exception e) {
				LogFile.add("HealthDB.get error:"+e.getMessage());
				LogFile.add(e.getStackTrace());
				Utils.closeResultsAndPrep(result, prep);
			}
		}
		return ll;
	}
	
	/**
	Returns a LinkedList of all the site codes listed in the Health
	table of the seislog database.
	*/

	 
	public static LinkedList<String> getSites(
			SeisCalendar start, 
			SeisCalendar stop,
			Connection conn) 
		throws SQLException
	{
		// Defaults to the history table.
		return getSites(start, stop, false, conn);
	}
	
	/**
	Returns a LinkedList of all the site codes listed in the Health
	table or  LatestHealth table  of the seislog database.
	*/

	 
	public static LinkedList<String> getSites(
			SeisCalendar start, 
			SeisCalendar stop,
			boolean latestOnly,
			Connection conn) 
		throws SQLException
	{
		// getSites does not call createTable. That is what lets createTable call it as a probe
		// without recursing.
		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		
		PreparedStatement prep = null;
		ResultSet result = null;
		String select;

		select = fSelectSites;
		if (latestOnly) {
			select = fSelectLatestSites;
		}
		
		try {
			getReceivedColumnName(conn);
			// Ordering is appended here, so both select strings end at their date range.
			prep = conn.prepareStatement(
					select+" order by site"); 
			StatementChecker.push(prep, "HealthDB.getSites");
			// Both bounds are inclusive. createTable passes two fresh calendars, which gives a
			// near-empty range that still proves the table exists.
			Timestamp aStamp = start.getTimestamp();
			prep.setTimestamp(1, aStamp);
			aStamp = stop.getTimestamp();
			prep.setTimestamp(2, aStamp);
			result= prep.executeQuery();
			StatementChecker.push(result, "HealthDB.getSites");
			LinkedList<String> sites = new LinkedList<String>();
			String sitename;
			while (result.next()) {
				sitename = result.getString(1);
				sites.add(sitename);
			}
			result.close();
			StatementChecker.pop(result);
			prep.close();
			StatementChecker.pop(prep);
			return sites;
		} catch (SQLException sqle) {
			// On failure each handle is unregistered and closed if it was created, then the
			// exception is rethrown.
			if (prep != null) {
				StatementChecker.pop(prep);
				prep.close();
			} 
			if (result != null) {
				StatementChecker.pop(result);
				result.close();
			} 
			throw sqle;
		}
	}
	
	
	/**
	Retrieve the last recorded health values for the given site
	from the LatestHealth table of the seislog database.
	*/

	 
	public static NamedSiteStatus getMostRecent(String siteCode, Connection conn) 
		throws SQLException
	{
		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		
		PreparedStatement prep = null;
		ResultSet result = null;
		NamedSiteStatus status = null;
		// If the tables are unavailable, or no row matches the site, the result is null.
		boolean available = createTable(conn);
		
		if (available) {
			try {
				getReceivedColumnName(conn);
				 
				 prep = conn.prepareStatement(fSelectLatestSite );
				StatementChecker.push(prep, "HealthDB.getMostRecent");
				prep.setString(1, siteCode);
				result = prep.executeQuery();
				StatementChecker.push(result, "HealthDB.getMostRecent");
				// Only the first row is read. The latest table is kept at one row per site by
				// addToLatest.
				if (result.next()) {
					status = read(result, conn);
				} 
				result.close();
				StatementChecker.pop(result);
				prep.close();
				StatementChecker.pop(prep);
			} catch (SQLException sqle) {

				if (prep != null) {
					StatementChecker.pop(prep);
					prep.close();
				} 
				if (result != null) {
					StatementChecker.pop(result);
					result.close();
				} 
				throw sqle;
			}
		} 
		return status;
	}

	/** Writes this list to the Health table in the seislog database.
	Each site status is a separate row in the table.
	*/

	public synchronized static void put(SiteStatusVector stats, Connection conn)
		throws SQLException
	{
	
		// A null vector or null element is skipped. An exception from one element stops the loop
		// and reaches the caller, so later elements are not written.
		if (stats != null) {
			Iterator<NamedSiteStatus> it = stats.iterator();

			while (it.hasNext()) {
				NamedSiteStatus ss = it.next();
				if (ss != null) {
					put(ss, conn);
				}
			}
		}
	}
	
		/**
		 * Unlike the vector form, a failure on one histogram is logged and the loop goes on to the
		 * next.
		 */
		public synchronized static void put(ArrayList<HistogramStatus> stats, Connection conn)
		{
			
			if (stats != null) {
				Iterator<HistogramStatus> it = stats.iterator();

				while (it.hasNext()) {
					HistogramStatus hs = it.next();
					if (hs != null) {
						try {
							put(hs, conn);
						} catch (Exception e) {
							LogFile.debug("Error adding histograms to Database in HealthDB.put: "+
									e.getMessage());
						}
					}
				}
			}
		}

	/** Inserts one histogram row into the Health table.
	*/

	public synchronized static void put(HistogramStatus hs, Connection conn)
		throws SQLException
	{
		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		// An unavailable table makes this a silent no-op.
		boolean available = createTable(conn);
		
		if (available) {
			PreparedStatement statement = null;
			
				try {
					statement = conn.prepareStatement(fInsertHisto);
					// The binder registers the statement; closing and unregistering stay with this
					// method.
					put(statement, hs, conn);
					statement.close();
					StatementChecker.pop(statement);
				} catch (SQLException sqle) {
					if (statement != null) {
						if (DEBUG) {
							LogFile.debug(sqle.getMessage());
						}
						
						statement.close();
						StatementChecker.pop(statement);
					}
					// The statement is closed and unregistered before the exception is rethrown.
					throw sqle;
				} 
		} 
	}	
	/** Replaces the site's row in the LatestHealth table and inserts
	a new row into the Health table.
	*/

	public synchronized static void put(NamedSiteStatus ss, Connection conn)
		throws SQLException
	{
		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		boolean available = createTable(conn);
		
		if (available) {
			PreparedStatement statement = null;
			try {
				// The latest table is written first. Its errors are logged here and do not stop
				// the history insert below.
				addToLatest(ss, conn);
			} catch (SQLException sqle) {
				LogFile.debug("No LatestHealth Database"+sqle.toString());
			}
				// History insert failures, unlike latest failures, are rethrown to the caller.
				try {
					statement = conn.prepareStatement(fInsert);
					put(statement, ss, conn);
					statement.close();
					StatementChecker.pop(statement);
				} catch (SQLException sqle) {
					if (statement != null) {
						if (DEBUG) {
							LogFile.debug(sqle.getMessage());
						}
						
						statement.close();
						StatementChecker.pop(statement);
					}
					throw sqle;
				} 
		} 
		
	}
	
	/**
	 * Replaces a site's row in the latest table by deleting all its rows and then inserting the
	 * new one. Any SQLException after the null check is logged and not thrown, so callers see
	 * failures only as a missing row.
	 */
	public synchronized static void addToLatest(NamedSiteStatus ss, Connection conn) 
		throws SQLException 
	{
		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		boolean available = createTable(conn);
		if (available) {
			PreparedStatement statement = null;
			try {
				getReceivedColumnName(conn);
			
					// The delete must run before the insert so the site keeps one row. If the
					// insert then fails, the site is left with no row.
					statement = conn.prepareStatement(fDeleteLatest);
					StatementChecker.push(statement, "HealthDB.put... delete latesthealth");
					statement.setString(1, ss.fSitename);
					statement.executeUpdate();
					statement.close();
					StatementChecker.pop(statement);
					
					statement = conn.prepareStatement(fInsertLatest);
					put(statement, ss, conn);
					statement.close();
					StatementChecker.pop(statement);
			} catch (SQLException sqle) {
				if (statement != null) {
					statement.close();
					StatementChecker.pop(statement);
				}
				LogFile.debug("No LatestHealth Database"+sqle.toString());
			}
		}
	}

	/** Fills the given insert statement from the site status and executes it.
	Currents of 0 to 8 are taken as amps and converted to milliamps.
	*/

	public synchronized static void put(
			PreparedStatement statement,
			NamedSiteStatus ss,
			Connection conn)
		throws SQLException
	{
		// Pushed here but popped by the caller after it closes the statement.
		StatementChecker.push(statement, "HealthDB.put");

		// A current whose integer part is 0 to 8 is taken as amps. For example 1.5 truncates to 1,
		// which is in range, so 1500 is stored. A value of 2000 truncates to 2000, which is out of
		// range, so 2000 is stored unchanged.
		int supplyMilliamps = (int)ss.fSupplyCurrent;
		// The test uses the truncated value, so 8.9 becomes 8900, and -0.5 truncates to 0 and is
		// stored as -500.
		if (supplyMilliamps >= 0 && supplyMilliamps <= 8) {
			supplyMilliamps = (int)(ss.fSupplyCurrent*1000);
		}
		int chargeMilliamps = (int)ss.fChargerCurrent;
		if (chargeMilliamps >= 0 && chargeMilliamps <= 8) {
			chargeMilliamps = (int)(ss.fChargerCurrent*1000);
		}

		//1 datetime
		statement.setTimestamp(1, ss.fReceived.getTimestamp());
		//2 varchar(5)
		statement.setString(2, ss.fSitename);
		//3 double
		statement.setDouble(3, ss.fBatteryVoltage);
		//4 int
		statement.setInt(4, supplyMilliamps);
		//5 int
		statement.setInt(5, chargeMilliamps);
		//6 int
		statement.setInt(6, ss.fTotalBytes);
		//7 float
		statement.setDouble(7, ss.fPercentFree);
		//8 double
		if (ss.fSyncTime != null) {
			// Sync value and sync time are bound together only when a sync time exists.
			statement.setDouble(8, ss.getSync());
			//9 datetime
			statement.setTimestamp(9, ss.fSyncTime.getTimestamp());
		} else {
			// With no sync time, the sync is bound as 0.0 and the time as the start of 1970, built
			// from the calendar's "yyyyMMdd HHmm" style text.
			statement.setDouble(8, 0.0);
			SeisCalendar cal = new SeisCalendar("19700101 0000");
			statement.setTimestamp(9,  cal.getTimestamp());
		}
		//10 varchar(16)
		if (ss.fIPAddress != null) {
			// Cut to at most 16 characters to fit the varchar(16) ip column.
			statement.setString(10, ss.fIPAddress.substring(0, Math.min(16, ss.fIPAddress.length())));
		} else {
			statement.setString(10,  "");
		}
		
		//11 float
		try {
			// A failure binding the temperature is logged, and the insert still runs.
			statement.setFloat(11, (float)ss.fTemperature);
		} catch (SQLException e2) {
			LogFile.debug("No Temperature column in Health Table of Database: "+e2.getMessage());
		}
		
		//12 datetime
		try {
			// When fTime is null, parameter 12 is bound as SQL NULL.
			if (ss.fTime != null) {
				Timestamp stamp = ss.fTime.getTimestamp();			
				statement.setTimestamp(12, stamp);
				
			} else {
				statement.setNull(12, Types.TIMESTAMP);
			}
		} catch (SQLException e) {
			LogFile.debug("No Recorded column in Health Table of Database: "+e.getMessage());
		}
		

		// Runs even if parameter 11 or 12 failed to bind above.
		statement.execute();
	}
	
	/**
	 * Binds the seventeen fParamsHisto columns in order, registers the statement and executes it.
	 * The caller closes and pops the statement.
	 */
	public synchronized static void put(
			PreparedStatement statement,
			HistogramStatus hs,
			Connection conn)
		throws SQLException
	{
		StatementChecker.push(statement, "HealthDB.put(Histo)");

		//1 datetime
		try {
			// fReceived fills both date and recorded (parameter 12).
			statement.setTimestamp(1, hs.fReceived.getTimestamp());
			//2 varchar(5)
			statement.setString(2, hs.fSitename);
			//3 float
			statement.setFloat(3, hs.fVoltage);
			//4 float
			statement.setFloat(4, hs.fTemp);
			//5 double
			statement.setDouble(5, hs.fLat);
			//6 double
			statement.setDouble(6, hs.fLong);
			//7 float
			statement.setFloat(7, hs.fAlt);
			//8 int
			statement.setInt(8, hs.fSats);
			//9 float
			statement.setFloat(9, hs.fhAcc);
			//10 float
			statement.setFloat(10, hs.fvAcc);
			//11 int
			statement.setInt(11, hs.fVcxo);
			//12 datetime
			statement.setTimestamp(12, hs.fReceived.getTimestamp());
			//13 float
			statement.setFloat(13, hs.fPercentFree);
			//14 double
			statement.setDouble(14, hs.fSumValue);
			//15 string
			statement.setString(15, hs.fSumUnits);
			//16 double
			statement.setDouble(16, hs.fOValue);
			//17 string
			statement.setString(17, hs.fOUnits);
		} catch (SQLException e) {
			// A bind failure is only logged, and execute below still runs with whatever was bound.
			LogFile.debug("Error adding histogram to Health Table of Database: "+e.getMessage());
		}
		

		statement.execute();
	}
	
	/**
	 * Deletes history rows dated before cal, but only when cal is at least two whole days in the
	 * past. Any SQLException is swallowed without logging.
	 */
	public synchronized static void deleteBefore(SeisCalendar cal, Connection conn)
	throws SQLException
	{
		SeisCalendar now = new SeisCalendar();
		// Whole days by integer division: a cutoff 36 hours back gives 1 and nothing is deleted;
		// one 50 hours back gives 2 and the delete runs.
		long days = (now.getMillisec() - cal.getMillisec())/(24*3600*1000);
		if (days > 1) {
			PreparedStatement statement = null;
			try {
				statement = conn.prepareStatement(fDeleteBefore);
				StatementChecker.push(statement, "HealthDB.deleteBefore.");
				statement.setTimestamp(1, cal.getTimestamp());
				statement.executeUpdate();
				statement.close();
				StatementChecker.pop(statement);
			} catch (SQLException sqle) {
				if (statement != null) {
					statement.close();
					StatementChecker.pop(statement);
				}
			}
		}
	}

	/**
	Returns a complete NamedSiteStatus object based on the given result set
	from a query to the Health table of the seislog database.
	*/

	public static NamedSiteStatus read(ResultSet result, Connection conn) 
		throws SQLException
	{
		// read and readHisto use the connection only for this null check.
		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		NamedSiteStatus ss = new NamedSiteStatus();
		//1 time
		ss.fReceived = SeisDB.getTimeStampResult(result, 1);
		//2 site
		ss.fSitename = result.getString(2);
		//3 double
		ss.fBatteryVoltage = result.getDouble(3);
		//4 int
		ss.fSupplyCurrent = result.getInt(4);
		//5 int
		ss.fChargerCurrent = result.getInt(5);
		//6 int
		ss.fTotalBytes = result.getInt(6);
		//7 float
		ss.fPercentFree = result.getFloat(7);
		//8 double
		ss.setSync(result.getDouble(8));
		//9 time
		ss.fSyncTime = SeisDB.getTimeStampResult(result, 9);
		//10 varchar(16)
		ss.fIPAddress = result.getString(10);
		//11 float
		try {
			// If the temperature column can't be read, the value is set to -999, the same number
			// the column uses as its default.
			ss.fTemperature = result.getFloat(11);
		} catch (Exception e) {
			ss.fTemperature = -999;
		}
		//12 time
		ss.fTime = SeisDB.getTimeStampResult(result, 12);
		// When recorded is null, the received time stands in for it, so callers always get a
		// non-null fTime when fReceived is set.
		if (ss.fTime == null) {
			ss.fTime = ss.fReceived;
		}
		try {
			// Histogram read errors are printed to standard output, and the status is returned
			// without a histogram.
			ss.fHisto = readHisto(result, conn);
		} catch (SQLException e) {
			System.out.println("Error reading histogram data from health DB "+
					e.getMessage());

		}
		return ss;
	}
	
	public static HistogramStatus readHisto(ResultSet result,
			Connection conn) throws SQLException {
		
		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		// A narrower result set gives null, so statuses from tables without the histogram columns
		// carry no histogram.
		if (result.getMetaData().getColumnCount() < 26) {
			return null;
		} else {
			HistogramStatus hs = new HistogramStatus();
			//1 time
			hs.fReceived = SeisDB.getTimeStampResult(result, 1);
			//2 site
			hs.fSitename = result.getString(2);
			
			// Columns 3 to 18 are skipped; voltage and temperature are not copied into the
			// histogram here.
			hs.fLat = result.getFloat(19);
			hs.fLong = result.getFloat(20);
			hs.fAlt = result.getFloat(21);
			hs.fSats = result.getInt(22);
			hs.fhAcc = result.getFloat(23);
			hs.fvAcc = result.getFloat(24);
			hs.fVcxo = result.getInt(25);
			hs.fSumValue = result.getDouble(26);
			hs.fSumUnits = result.getString(27);
			hs.fOValue = result.getDouble(28);
			hs.fOUnits = result.getString(29);
			

			return hs;
		}
	}

	
	public static boolean createTable(Connection conn) {
		// The probe and create run until they succeed once. fAvailable is set only on success, so
		// later calls retry after a failure and return the cached result after a success.
		if (!fAvailable ) {
			DatabaseMetaData meta = null;
			try {
				// A successful site query over an empty range is taken as proof that the history
				// table exists; the latest table is not probed.
				getSites(new SeisCalendar(), new SeisCalendar(), conn);
				fAvailable = true;
			} catch (SQLException sqle) {
				LogFile.debug("Maybe no existing health table. "+sqle.getMessage());
				try {
					// The returned name is not used.
					getReceivedColumnName(conn);
					Statement state = conn.createStatement();
					try {
						// The history table is created first. If that fails, the latest table is
						// not attempted.
						state.executeUpdate(fCreate);
					} finally {
						state.close();
					}
					state = conn.createStatement();
					try {
						state.executeUpdate(fCreateLatest);
					} finally {
						state.close();
					}
					// Reached only when both CREATE statements succeed. If either fails,
					// fAvailable stays false and a later call tries again.
					fAvailable = true;
				} catch (SQLException sqle2) {
					LogFile.debug(sqle2.getMessage());
				}
			}
		}
			return fAvailable;
	}
	
	/**
	 * Connects with fixed settings, reads the latest row for one site and logs it. A null result
	 * would make the toString call fail.
	 */
	public static void main(String[] s) {
		NamedSiteStatus ss = new NamedSiteStatus();
		ss.fBatteryVoltage = 12.3;
		ss.fChargerCurrent = 1000;
		ss.fSupplyCurrent = 2000;
		ss.fPercentFree = 95.0;
		ss.fTemperature = 30;
		ss.fTotalBytes = 20000;
		ss.fReceived = new SeisCalendar();
		ss.fSyncTime = new SeisCalendar();
		ss.fSyncTime.addHours(-10);
		ss.fIPAddress = "192.168.123.234";
		ss.fSitename = "ABCDE";
		ss.setSync(59.8);


		SeisDB db = new SeisDB("com.mysql.jdbc.Driver",
				"jdbc:mysql://dbhost.example:3306/mel", "dbuser", "PASSWORD", false);
		try {
			NamedSiteStatus nss = HealthDB.getMostRecent("POAT", db.connect());
			LogFile.debug(nss.toString(true));
			db.disconnect();
			
		} catch (SQLException sqle) {
			LogFile.debug(sqle.getMessage());
		}

	}
	
	public static void deleteHistogramsWithinXMinutes(int minutes, int numDays, 
			Connection conn) throws SQLException {
		// The result is ignored, so the delete is tried even when the tables are unavailable.
		createTable(conn);
		SeisCalendar endCal = new SeisCalendar();
		// The window ends numDays before now and starts six months before that end.
		endCal.addDays(-numDays);
		SeisCalendar startCal = new SeisCalendar(endCal);
		startCal.addMonths(-6);
		
		// The latitude test limits the delete to histogram rows, since rows from the twelve-column
		// insert keep the -999 default. With minutes of 10, a row at 12:30 is kept and one at
		// 12:37 is deleted.
		String delete = "Delete from health where date < ? and date > ? and latitude != -999 and "+
		"Mod(Minute(date),"+minutes+") != 0";
		
		PreparedStatement statement = null;
		try {
			// Errors are logged and not rethrown.
			statement = conn.prepareStatement(delete); 
			statement.setTimestamp(1, endCal.getTimestamp());
			statement.setTimestamp(2, startCal.getTimestamp());
			StatementChecker.push(statement, "HealthDB.put... deleteHistogramsWithinXMinutes");
			statement.executeUpdate();
			statement.close();
			StatementChecker.pop(statement);
		} catch (SQLException sqle) {
			if (statement != null) {
				statement.close();
				StatementChecker.pop(statement);
			}
			LogFile.debug("HealthDB.deleteHistogramsWithinXMinutes "+sqle.toString());
		}
		
	}
	
	public static void updateLatest(NamedSiteStatus ss, Connection conn) throws SQLException {
		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		boolean available = createTable(conn);
		if (available) {
			PreparedStatement statement = null;
			int executeUpdate = 0;
			try {
				statement = conn.prepareStatement(fUpdateLatest);
				StatementChecker.push(statement, "HealthDB.put... update latesthealth");
				// fReceived and fTime are dereferenced without checks, so both must be non-null.
				statement.setTimestamp(1, ss.fReceived.getTimestamp());
				statement.setTimestamp(2, ss.fTime.getTimestamp());
				statement.setString(3, ss.fSitename);
				statement.setString(4, ss.fSitename);
				// Holds the affected row count, or -1 after a failure, for the branch below.
				executeUpdate = statement.executeUpdate();
				statement.close();
				StatementChecker.pop(statement);

			} catch (SQLException e) {
				executeUpdate = -1;
				LogFile.debug("HealthDB.updateLatest "+e.toString());
				if (statement != null) {
					statement.close();
					StatementChecker.pop(statement);
				}

			}
			// A zero count comes from no existing row for the site and falls through to a full insert.
			// A failed update is logged and skips the insert. A successful update changes only date, recorded
			// and site and leaves the other columns as they were.
			if (executeUpdate == 0) {
				try {
					statement = conn.prepareStatement(fInsertLatest);
					put(statement, ss, conn);
					statement.close();
					StatementChecker.pop(statement);
				} catch (SQLException sqle) {
					if (statement != null) {
						statement.close();
						StatementChecker.pop(statement);
					}
					LogFile.debug("No LatestHealth Database"+sqle.toString());
				}
			}
		}	
	}

	
	/**
	 * Always returns "date" and does not use the connection; callers ignore the value.
	 */
	static public String getReceivedColumnName(Connection db) throws SQLException {
		return "date";
	}
}
