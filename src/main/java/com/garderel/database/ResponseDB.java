/*
 * Stores counts-per-unit values for each site and channel in the response table, each row valid
 * from startdate to enddate inclusive, and creates the table the first time it is needed.
 * getCountsPerUnit returns the value of a row covering a given time, or 1 when there is none. The
 * first addCountsPerUnit inserts a row with an explicit interval unless a row already covers its
 * start. The second opens a row that runs to END_DATE: when the value changes it closes the
 * covering row with closeSite, and on a first record it backdates the start five years.
 * hasChannel, getCountsPerUnit and closeSite share the same covering-interval condition. The
 * static _tableCreated flag is shared by all callers.
 */
package com.garderel.database;

import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class ResponseDB {
	private static final String TABLE = "response";
	private static final String SITE_COL = "site";
	private static final String CHANNEL_COL = "channel";
	private static final String COUNTS_COL = "countsPerUnit";
	private static final String START_COL = "startdate";
	private static final String END_COL = "enddate";
	private static final String FIELDS = SITE_COL + "," + CHANNEL_COL + "," + COUNTS_COL + "," + START_COL + "," + END_COL;
	/**
	 * Set once the table check succeeds and never reset, so the check runs only once for the
	 * loaded class, whatever connection is passed later.
	 */
	private static boolean _tableCreated = false;
	/**
	 * End date given to open-ended rows so they cover any later lookup time. It is parsed by
	 * SeisCalendar.
	 */
	private static final String END_DATE = "2999-12-31";
	/**
	 * The primary key is site, channel and startdate, so two rows for one channel must differ in
	 * start time.
	 */
	private static final String CREATE = "CREATE TABLE " + TABLE + " (" + 
		    SITE_COL + " varchar(10) NOT NULL, " + CHANNEL_COL + " varchar(10) NOT NULL, " +
		    COUNTS_COL + " double default 1, " + START_COL + " datetime, " +
		    END_COL + " datetime, PRIMARY KEY (" + SITE_COL + "," + CHANNEL_COL + "," + START_COL + ")" + ")";
	
           /**
            * Get CountsPerUnit
            * 
            * @param site
            * @param channel
            * @param date
            * @param conn
            * @return countsPerUnit for site/channel on date. Returns 1 if not found
            * @throws SQLException
            */
           public static float getCountsPerUnit(String site, String channel, SeisCalendar date, Connection conn) throws SQLException {
        	 // Runs on every call; after the first successful check it returns at once.
        	 createTable(conn);
             float countsPerUnit = 1;
             // A null site or channel returns the default 1 without touching the database.
             if (site == null || channel == null) {
                 return countsPerUnit;
             }
        	   
                if (conn == null) {
                    throw new SQLException("getCountsPerUnit's database connection is null");
                }
                // Both bounds are inclusive. For example, a row from 2020-01-01 to 2999-12-31
                // matches a date of 2024-06-01, and so does a date equal to either bound.
                String selectString = "SELECT " + COUNTS_COL + " from " + 
                   ResponseDB.TABLE + " WHERE " + SITE_COL + "=? AND " + CHANNEL_COL + "=? AND " + START_COL + "<=? AND " + END_COL + ">=?";
                PreparedStatement prep = conn.prepareStatement(selectString);
                StatementChecker.push(prep, "ResponseDB.getCountsPerUnit");
                ResultSet result = null;
                try {
                    prep.setString(1, site);
                    prep.setString(2, channel);
                    prep.setTimestamp(3, new Timestamp(date.getTimeInMillis()));
                    prep.setTimestamp(4, new Timestamp(date.getTimeInMillis()));
                    result = prep.executeQuery();
                    StatementChecker.push(result, "ResponseDB.getCountsPerUnit");
                    if (result != null) {
                        // Only the first matching row is used; the query has no ORDER BY, so when
                        // intervals overlap the row chosen depends on the database.
                        if (result.next()) {
                           countsPerUnit = result.getFloat(COUNTS_COL);
                        }
                        result.close();   
                    }
                }   catch (SQLException sqle) {
                    // On failure the result and statement are popped and closed, the error is
                    // logged, and the original exception is rethrown.
                    if (result != null) {
                    	StatementChecker.pop(result);
                        result.close();   
                    }
                    if (prep != null) {
                    	StatementChecker.pop(prep);
                        prep.close();
                    }
                    LogFile.debug("ResponseDB.getCountPerUnit:" + sqle.getMessage());
                    sqle.printStackTrace(System.out);
                    throw sqle;
                }
                StatementChecker.pop(result);
                prep.close();
                StatementChecker.pop(prep);
                return countsPerUnit;  
  
           }
           
   
           public static void addCountsPerUnit(String site, String channel, float countsPerUnit, SeisCalendar start, SeisCalendar end, Connection conn) throws SQLException {          
            createTable(conn); 
            
            boolean exists = false;
        	try {
        		// A lookup error is only logged and leaves exists false, so the insert below is
        		// still attempted.
        		exists = hasChannel(site, channel, start, conn);
        	} catch (SQLException e) {
        		LogFile.debug("RESPONSESDB - Error looking up channel " + site + " " + channel);        		
        	}
        	// If any row already covers start, nothing is written, even when its value differs
        	// from countsPerUnit.
        	if (exists) {
        		return;
        	}
            
            String addString = "INSERT INTO " + ResponseDB.TABLE + " (" + FIELDS + ") VALUES (?,?,?,?,?)";
                PreparedStatement statement = conn.prepareStatement(addString);
                statement.setString(1, site);
                statement.setString(2, channel);
                statement.setFloat(3, countsPerUnit);
                statement.setTimestamp(4, new Timestamp(start.getTimeInMillis()));
                statement.setTimestamp(5, new Timestamp(end.getTimeInMillis()));
                StatementChecker.push(statement, "ResponseDB.addCountsPerUnit");
                try {
                    statement.executeUpdate();
                    statement.close();
                    StatementChecker.pop(statement);
                } catch (SQLException sqle) {
                    LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
                    statement.close();
                    StatementChecker.pop(statement);
                    throw sqle;
                }
                return;
            }
           
           public static void addCountsPerUnit(String site, String channel, float countsPerUnit, Connection conn) throws SQLException {           
	            // 1 is never stored by this variant. It equals the default that getCountsPerUnit
	            // returns when no row matches.
	            if (countsPerUnit == 1) {
	                return;
	            }
	            
	            createTable(conn);      
	            
	            boolean exists = false;
	            
	            // The time from the no-argument SeisCalendar constructor is both the lookup time
	            // and, unless shifted below, the start of the new row.
	            SeisCalendar date = new SeisCalendar();

	        	try {
	        		exists = hasChannel(site, channel, date, conn);
	        	} catch (SQLException e) {
	        		LogFile.debug("RESPONSESDB - Error looking up channel " + site + " " + channel);        		
	        		throw e;
	        	}
	        	
		        String addString = "INSERT INTO " + ResponseDB.TABLE + " (" + FIELDS + ") VALUES (?,?,?,?,?)";
		        // For example, if the covering row holds 2.0 and 2.5 arrives at time D, closeSite
		        // sets that row's end to D and the new row runs from D to END_DATE. Because the
		        // bounds are inclusive, both rows match at exactly D.
		        if (exists) {
		        	// only add a new row if the value is different
		        	float oldCpu = getCountsPerUnit(site, channel, date, conn);
		        	if (oldCpu == countsPerUnit) {
		        		return;
		        	} else {
		        		// if it has changed, set the end date on the existing row to the start date
		        		// of the new row
		        		closeSite(site, channel, date, conn);
		        	}
		        } else {
	                // First record. Make it valid backwards 5 years.
	                date.addYears(-5);
		        }
		        
                PreparedStatement statement = conn.prepareStatement(addString);
                statement.setString(1, site);
                statement.setString(2, channel);
                statement.setFloat(3, countsPerUnit);
                // Start of validity for the new row
                statement.setTimestamp(4, new Timestamp(date.getTimeInMillis()));
                //This is END_DATE far in the future 
                statement.setTimestamp(5, new Timestamp(new SeisCalendar(END_DATE).getTimeInMillis()));
                StatementChecker.push(statement, "ResponseDB.addCountsPerUnit");
                try {
                    statement.executeUpdate();
                    statement.close();
                    StatementChecker.pop(statement);
                } catch (SQLException sqle) {
                    LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
                    statement.close();
                    StatementChecker.pop(statement);
                    throw sqle;
                }
                return;
           }
           
           private static boolean hasChannel(String site, String channel, SeisCalendar date, Connection conn) throws SQLException {
	           // Same covering condition as getCountsPerUnit, so hasChannel is true exactly when
	           // that method would find a stored row for the time.
	           String findStr = "select " + COUNTS_COL + " from " + ResponseDB.TABLE + " where " + SITE_COL + "=? AND " + CHANNEL_COL + "=? AND " + START_COL + "<=? AND " + END_COL + ">=?";
	           boolean found;
	
	           if (conn == null) {
	                throw new SQLException("No connection to Database");
	           } 
	           PreparedStatement prep = conn.prepareStatement(findStr);
	           StatementChecker.push(prep, "ResponseDB.hasChannel");
	           prep.setString(1, site);
	           prep.setString(2, channel);
	
	           prep.setTimestamp(3, new Timestamp(date.getTimeInMillis()));
	           prep.setTimestamp(4, new Timestamp(date.getTimeInMillis()));
	           ResultSet result = null;
	           try {
	        	   // A query failure closes and pops the statement, then rethrows the original
	        	   // exception.
	        	   result = prep.executeQuery();
	           } catch (SQLException sqle) {
	        	   if (result != null) {
	        		   result.close();
	        		   StatementChecker.pop(result);
	        	   }
	        	   StatementChecker.pop(prep);
	        	   prep.close();
	        	   throw sqle;
	           }
	           StatementChecker.push(result, "ResponseDB.hasChannel");
	           // True when at least one row covers the date.
	           found = result.next();
	           result.close();
	           prep.close();
	           StatementChecker.pop(result);
	           StatementChecker.pop(prep);
	           return found;
           }
            
           /**
            * Create the response table
            * 
            * @param conn Connection to db
            * @return True if the table exists or was created; false if it was already checked or on error
            */
           public static boolean createTable(Connection conn) {
                boolean exists = false;
                if (_tableCreated) {
                    return exists;
                }
                DatabaseMetaData meta = null;
                try {
                    exists = SeisDB.hasTable(conn, TABLE);
                    if (!exists) {
                       // try-with-resources closes the statement after the CREATE, whether it
                       // succeeds or throws.
                       try (Statement state = conn.createStatement()) {
                          state.executeUpdate(CREATE);
                       }
                       exists = true;
                    }
                    // The flag is set only when no exception occurred, so a failed check is tried
                    // again on the next call.
                    _tableCreated = true;
                } catch(SQLException sqle) {
                      LogFile.debug("Cannot access database: " + sqle.getMessage());
                }
                return exists;
           }
           
           private static void closeSite(String site, String channel, SeisCalendar date, Connection conn) throws SQLException {
        	   if (site == null || channel == null) {
                   return;
               }
                if (conn == null) {
                    throw new SQLException("closeSite's database connection is null");
                }
                // Every row for the site and channel that covers date gets date as its new end, so
                // all overlapping rows are closed at the same time.
                String updateStmt = "UPDATE " + ResponseDB.TABLE +
                           " SET " + END_COL + "=?" +
                           " WHERE " + SITE_COL + "=? AND " + CHANNEL_COL + "=?" + 
                            " AND " + START_COL + "<=? AND " + END_COL + ">=?";
                // try-with-resources closes the statement even if executeUpdate throws, but then
                // the pop below it does not run.
                try (PreparedStatement prep = conn.prepareStatement(updateStmt)) {
                     StatementChecker.push(prep, "ResponseDB.closeSite");
                     prep.setTimestamp(1, new Timestamp(date.getTimeInMillis()));
                     prep.setString(2, site);
                     prep.setString(3, channel);
                     prep.setTimestamp(4, new Timestamp(date.getTimeInMillis()));
                     prep.setTimestamp(5, new Timestamp(date.getTimeInMillis()));                     
                     prep.executeUpdate();                   
                     StatementChecker.pop(prep);
                }
           }
}
