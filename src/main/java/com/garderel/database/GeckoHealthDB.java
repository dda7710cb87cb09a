package com.garderel.database;

import com.garderel.util.CalIntTuple;
import com.garderel.util.GeckoLogReader;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedList;

/**
 * Little database to record how many reconnects happened for a site in
 * a given hour.
 */
public class GeckoHealthDB {
   
   /**
    * Only governs logging of insert failures in the single-hour put.
    */
   static boolean DEBUG = false;
   public static final String fTable = "geckohealth";
   static final String fParams = "site,reconnectshour,reconnects";
   static final String fQmarks = "?,?,?";
   static final String fInsert = "insert into " + fTable + "(" + fParams + 
         ") values (" + fQmarks + ")";
   static final String fSelect = "select * from " + fTable;
   /**
    * Both time bounds are inclusive.
    */
   static final String fSelectTime = "select * from " + fTable + " WHERE reconnectshour >= ? AND reconnectshour <= ?";
   static final String fSelectTimeSite = "select * from " + fTable + " WHERE reconnectshour >= ? AND reconnectshour <= ? AND site=? order by reconnectshour";
   static final String fSelectSites = "select distinct site from " + fTable + " where reconnectshour >= ? AND reconnectshour <= ?";
   static final String fDeleteBefore = "delete from " + fTable + " where reconnectshour<?";

   /**
    * Cached for the life of the process: once set, createTable never checks the database again.
    */
   static boolean fGotten = false; // has the table been checked to see if it exists?
   /**
    * Stays false if the first check or create threw, and createTable then keeps reporting
    * unavailable.
    */
   static boolean fAvailable = false; // is the table available?
   
   final static String fCreateGuts =
  " (" +
  "   `site` varchar(5) NOT NULL DEFAULT ''," +
  "   `reconnectshour` datetime DEFAULT '1970-01-01 00:00:01'," +
  "   `reconnects` int(11) DEFAULT NULL" +
  " )";
   
   final static String fCreate = "CREATE TABLE " + fTable + " " + fCreateGuts;
   /* delete stuff earlier than this time */
   final static String fDeleteOld = "delete from " + fTable + " where reconnectshour<?";
   
   /**
    * Fetch reconnects in a time period for one site
    * @param start starting time
    * @param stop stopping time
    * @param siteCode site to fetch reconnects for
    * @param conn jdbc database connection
    * @return numbers of reconnects in each hour in time period
    * @throws SQLException if database problem
    */
   public static LinkedList<CalIntTuple> getReconnects(SeisCalendar start, SeisCalendar stop, String siteCode, Connection conn)
   throws SQLException {
      
      if (conn == null) {
         throw new SQLException("No connection to Database");
      }
      
      // Returned empty when the table is unavailable or no rows match.
      LinkedList<CalIntTuple> tallies = new LinkedList<CalIntTuple>();

      boolean available = createTable(conn);

      if (available) {
         ResultSet result = null;
         PreparedStatement prep = null;
         try {
				prep = conn.prepareStatement(fSelectTimeSite);
            StatementChecker.push(prep,"HealthDB.get");

				Timestamp aStamp = start.getUtcTime().getTimestamp();
				prep.setTimestamp(1, aStamp);
				aStamp = stop.getUtcTime().getTimestamp();
				prep.setTimestamp(2, aStamp);
            // site code may be null, in which case use a placeholder that matches no site
            if (siteCode != null) {
               prep.setString(3, siteCode );
            } else {
               prep.setString(3, "NUFFIN" );
            }
				result = prep.executeQuery();
            StatementChecker.push(result, "GeckoHealthDB.get");
            if (result != null) {
               while (result.next()) {
                  CalIntTuple hour = readReconnect(result, conn);
                  tallies.add(hour);
               }
            }
				Utils.closeResultsAndPrep(result, prep);
         } catch (SQLException sqle) {
            LogFile.add("HealthDB.get error:" + sqle.getMessage());
            LogFile.add( sqle.getStackTrace());
				Utils.closeResultsAndPrep(result, prep);
            throw sqle;
         } catch (Exception e) {
            LogFile.add("GeckoHealthDB.get error:" + e.getMessage());
            LogFile.add( e.getStackTrace());
            Utils.closeResultsAndPrep(result, prep);
         }
      }
      return tallies;
   }
   
   /**
    * Export reconnects from log files to a table. 
    * @param start starting time
    * @param stop stopping time
    * @param geckoPath path of the gecko logs
    * @param siteCode site to export reconnects for
    * @param conn jdbc database connection
    * @throws SQLException if database problem
    */
   public static void exportReconnectsFromLogsToDB( SeisCalendar start, SeisCalendar stop, String geckoPath, 
           String siteCode, java.sql.Connection conn ) throws java.sql.SQLException {
      if (conn == null) {
         throw new SQLException("No connection to Database");
      }
       GeckoLogReader logReader = new GeckoLogReader( geckoPath );
       // Each export inserts new rows; nothing here removes rows already stored for that site and
       // hour, so exporting the same period twice stores those hours twice.
       LinkedList<CalIntTuple> reconnectsPerHour = logReader.getReconnectsPerHour(siteCode, start, stop);
       put(siteCode, reconnectsPerHour, conn );
   }
    
   
   
   /**
    * Put the list of reconnects-by-hour counts into the database
    * @param site site name
    * @param hours reconnect counts per hour
    * @param conn database connection
    */
   public static synchronized void put( String site, LinkedList<CalIntTuple> hours, Connection conn ) 
   throws SQLException {
      // A null list does nothing and null entries are skipped; an exception stops the loop with
      // earlier hours already stored.
      if (hours != null) {
         for (CalIntTuple hour : hours) {
            if (hour != null) {
               put( site, hour, conn);
            }
         }
      }
   }
   
   
   /**
    * Place one hour's reconnect count into db
    * @param site site name
    * @param hour hour and its reconnect count
    * @param conn database connection
    * @throws SQLException when database error
    */
   public static synchronized void put(String site, CalIntTuple hour, Connection conn) 
   throws SQLException {
      if (conn == null) {
         throw new SQLException("No connection to Database");
      }
      
      // When the table cannot be made available the hour is dropped without an error.
      boolean available = createTable(conn);
      
      if (available) {
         PreparedStatement statement = null;
         try {
            statement = conn.prepareStatement(fInsert);  
            // The push for this statement happens inside the three-argument put, so the pops below
            // pair with it.
            put( statement, site, hour, conn);

            statement.close();
            StatementChecker.pop(statement);
         } catch (SQLException sqle) {
            if (statement != null) {
               if (DEBUG) LogFile.debug(sqle.getMessage());
               statement.close();
               StatementChecker.pop(statement);
            }
            throw sqle;
         }
      }
   }
   

   /**
    * Do the bulk of putting a geckohealth record into the database
    * with the given PreparedStatement
    * @param statement PreparedStatement to use
    * @param sitename name of site
    * @param hour Tuple
    * @param conn database connection
    * @throws SQLException if database error
    */
   public synchronized static void put(PreparedStatement statement, 
                                       String sitename, CalIntTuple hour,
                                       Connection conn) 
  throws SQLException {
      StatementChecker.push(statement, "GeckoHealthDB.put");
      statement.setString(1, sitename);
      // The row's hour is taken as the tuple's calendar time in milliseconds.
      statement.setTimestamp(2, new Timestamp( hour.getCalMillisec() ) );
      statement.setInt(3, hour.getCount());
      statement.execute();
     
   }

         
   /**
    * Do a delete to remove records older than <i>cal</i>.
    * @param cal SeisCalendar to delete all records before.
    * @param conn database connection to use
    * @throws java.sql.SQLException
    */
   public synchronized static void deleteBefore (
         SeisCalendar cal, Connection conn) throws java.sql.SQLException {
      
      /* only do if cal is at least two whole days earlier than right now */
      SeisCalendar now = new SeisCalendar();
      // Whole days, truncated: 86400000 ms is one day, so 47 hours gives 1 and skips the delete
      // while 48 hours gives 2.
      long days = (now.getMillisec() - cal.getMillisec()) / 86400000;
      if (days > 1) {
         
         PreparedStatement statement = null;
         try {
            statement = conn.prepareStatement(fDeleteBefore);  
            StatementChecker.push(statement, "GeckoHealthDB.deleteBefore.");
            statement.setTimestamp(1, cal.getTimestamp());
            statement.executeUpdate();
              statement.close();
              StatementChecker.pop(statement);
         } catch (SQLException sqle) {
            // Delete errors are swallowed after the statement is closed; the caller is never told.
            if (statement != null) {
               statement.close();
               StatementChecker.pop(statement);
            }
         }
         
      }

   }
   
   
   /**
    * Read one hour's reconnect count from the current row.
    * ResultSet must have been passed to next() before calling this.
    * @param result result set to be read from
    * @param conn database connection
    * @return hour and its reconnect count
    * @throws SQLException when database error
    */
   public static CalIntTuple readReconnect(ResultSet result, 
                                          Connection conn ) 
   throws SQLException {
      if (conn == null) {
         throw new SQLException("No connection to Database");
      }
      // conn is only checked for null; the values come from the current row of result.
      SeisCalendar cal = new SeisCalendar( SeisDB.getTimeStampResult(result, 2));
      return new CalIntTuple(cal, result.getInt(3) );
   }
   
   
   /**
    * Make sure the table exists in the database, create it if it doesn't.
    * Errors are logged rather than thrown.
    * @return whether the table is available
    */
    public static boolean createTable( Connection conn ) {
        if (!fGotten) {
            DatabaseMetaData meta = null;
            try {
                // An existing table is left as it is; only a missing one is created.
                fAvailable = SeisDB.hasTable(conn, fTable);
                if (!fAvailable) {
                        // create table
                    Statement state = conn.createStatement();
                    try {
                        state.executeUpdate(fCreate);
                    } finally {
                        state.close();
                    }
                    // Set only after the create succeeded; an exception above leaves it false.
                    fAvailable = true;
                }
            } catch (SQLException sqle2) {
                LogFile.debug(sqle2.getMessage());
            }

            // Set even after an exception, so the check is made once per process.
            fGotten = true;
        }
        return fAvailable;
    }
        
}
