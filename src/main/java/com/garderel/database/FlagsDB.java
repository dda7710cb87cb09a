package com.garderel.database;

import com.garderel.database.create.BuildDB;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named flags live in one table, each with a last-modified timestamp and a boolean. Rows are keyed
 * by flag name, so a flag has at most one row.
 */
public class FlagsDB {
	private static final String FLAG = "flag";
	private static final String DATE = "dateModified";
	private static final String BOOL = "bool"; // boolean value stored alongside the flag
	public static final String SEEDLINK_FLAG = "restartSeedlink"; // constant for the flag to know that
																						// the seedlink sites have changed
	final static String TABLE = "flags";
	private static final String FIELDS = FLAG + ", " + DATE + ", " + BOOL;

	/**
	 * Set true after the first create call whatever its outcome, so later calls never reach
	 * BuildDB again in this process.
	 */
	private static boolean _tableCreated = false;

	/**
	 * FLAG is the primary key, which is what lets the ON DUPLICATE KEY UPDATE statements below
	 * change an existing row instead of adding a second one.
	 */
	private static final String CREATE =
	   "CREATE TABLE " + TABLE + " ("
		+ FLAG     + " varchar(20) PRIMARY KEY,  "
		+ DATE     + " timeStamp NOT NULL, "
		+ BOOL + " tinyint default 0" 
		+ ")";

	
	/**
	 * Return the date stored for a particular flag
	 * @param flag
	 * @param conn
	 * @return
	 * @throws java.sql.SQLException
	 */
	public static Timestamp getDate(String flag, Connection conn)
			throws SQLException {
		if (conn == null) {
			throw new SQLException("FlagsDB.getDate's database connection is null");
		}
		// Ensures the table exists before querying, so a fresh database gives null rather than an
		// error.
		create(conn);
		String selectString =
			"SELECT " + DATE + " from " +
			TABLE + " where " +
			FLAG + "=?";
		PreparedStatement prep = conn.prepareStatement(selectString);
		StatementChecker.push(prep, "FlagsDB.getDate");
		prep.setString(1, flag);
		ResultSet result = null;
		try {
			result = prep.executeQuery();
		} catch (SQLException ex) {
			Logger.getLogger(FlagsDB.class.getName()).log(Level.SEVERE, null, ex);
			Utils.closeResultsAndPrep(result, prep);
			throw new java.sql.SQLException(ex.toString());
		}
		StatementChecker.push(result, "FlagsDB.getDate");
		// Stays null when the flag has no row; hasBeenModified treats that as modified.
		Timestamp time=null;
		if(result.next()){
			time = result.getTimestamp(DATE);
		}
      Utils.closeResultsAndPrep(result, prep);
		return time;
	}

	/**
	 * Return in boolean value of the flag
	 * @param flag
	 * @param conn
	 * @return
	 * @throws java.sql.SQLException
	 */
	public static boolean getFlagBoolean(String flag, Connection conn)
			throws SQLException {
		if (conn == null) {
			throw new SQLException("FlagsDB.getFlagBoolean's database connection is null");
		}
		create(conn); // just in case it isn't...
		String selectString =
			"SELECT " + BOOL + " from " +
			TABLE + " where " +
			FLAG + "=?";
		PreparedStatement prep = conn.prepareStatement(selectString);
		StatementChecker.push(prep, "FlagsDB.getDate");
		prep.setString(1, flag);
		ResultSet result = null;
		// A flag with no row reads as false.
		boolean flagResult = false;
		try {
			result = prep.executeQuery();
			StatementChecker.push(result, "FlagsDB.getDate");
			if(result.next()){
				flagResult = result.getBoolean(BOOL);
			}
		} catch (SQLException ex) {
			Logger.getLogger(FlagsDB.class.getName()).log(Level.SEVERE, null, ex);
			Utils.closeResultsAndPrep(result, prep);
			throw new java.sql.SQLException(ex.toString());
		}
    Utils.closeResultsAndPrep(result, prep);
		return flagResult;
	}

	/**
	 * Return whether the timeStamp stored for the flag is after the given date
	 * @param previousTime
	 * @param flag
	 * @param conn
	 * @return
	 */
	public static boolean hasBeenModified(Date previousTime, String flag,
			Connection conn) {
			create(conn);
		try {
			Timestamp modifiedTime = getDate(flag, conn);
			// No stored stamp means the flag was never updated, so callers are told to reload.
			if (modifiedTime == null) {
				return true;
			}

			// Strictly after: a stored stamp equal to previousTime counts as not modified.
			return modifiedTime.after(previousTime);
		} catch (SQLException ex) {
			Logger.getLogger(FlagsDB.class.getName()).log(Level.SEVERE, null, ex);
		}
		return true; // if there is an error, assume it has been modified so we read in values anyway.
	}
	
	
	/**
	 * Set the snapshot date to current time
	 * @param flag
	 * @param conn
	 */
	public static void updateTime(String flag, Connection conn) {

		PreparedStatement prep=null;
		try {
			create(conn);
			Date d = new Date();
			Timestamp time = new Timestamp(d.getTime());
			// First call for a flag inserts it with bool at its default 0. Later calls change only
			// the date and leave bool untouched.
			String insertString = "INSERT INTO " + TABLE + " (" 
								  + FLAG + ","
								  + DATE + ")"	+ " VALUES (?,?) ON DUPLICATE KEY UPDATE " + DATE + "=?";
			prep = conn.prepareStatement(insertString);
			StatementChecker.push(prep, "FlagsDB.updateTime");
										  
			prep.setString(1, flag);
			prep.setTimestamp(2,time);
			// The same time is bound twice, once for the insert values and once for the update
			// branch.
			prep.setTimestamp(3, time);
			prep.executeUpdate();
		} catch (SQLException ex) {
			LogFile.add("FlagsDB.updateTime: " + ex.getMessage());
		}
      // Runs on success and failure alike; prep is still null if create or prepareStatement threw.
      Utils.closeResultsAndPrep(null,prep);
	}

	/**
	 * Sets the boolean value of this flag, or adds it to the database
	 * with that value
	 * @param flag
	 * @param value
	 * @param conn
	 */
	public static void setFlag(String flag, boolean value, Connection conn) {

		PreparedStatement prep=null;
		try {
			create(conn);
			 				  
			// On an existing row only bool changes; dateModified keeps its previous value.
			String insertString = "INSERT INTO " + TABLE + " ("
								  + FLAG + ","
								  + BOOL + ")" + " VALUES (?,?) ON DUPLICATE KEY UPDATE " + BOOL + "=?";
			prep = conn.prepareStatement(insertString);
			StatementChecker.push(prep, "TriggersDb.addTrigger");
										  
			prep.setString(1, flag);
			prep.setBoolean(2,value);
			prep.setBoolean(3, value);

			prep.executeUpdate();
			
		} catch (SQLException ex) {
			Logger.getLogger(FlagsDB.class.getName()).log(Level.SEVERE, null, ex);
		}
      Utils.closeResultsAndPrep(null,prep);
	}

	/** Create FLAGS table */
	static void create(Connection conn) {
		if (!_tableCreated) {
			   BuildDB.createTable(conn, TABLE, CREATE);
				_tableCreated = true;
		}
	}
}
