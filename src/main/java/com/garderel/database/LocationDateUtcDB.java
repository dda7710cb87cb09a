/*
 * Records which location codes carry UTC dates in the locationdateutc table, one row per location
 * keyed by locationCode. isUTC and setToUtc both call create first, which runs BuildDB.createTable
 * with the CREATE text on its first call and afterwards relies on the static _tableCreated flag.
 * SQL errors inside either method are printed to standard output rather than thrown, so the only
 * SQLException they throw is for a null connection.
 */
package com.garderel.database;

import com.garderel.database.create.BuildDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class LocationDateUtcDB {

    /**
     * Set after the first create call whatever BuildDB.createTable did, so later calls skip table
     * creation for as long as the class stays loaded.
     */
    private static boolean _tableCreated = false;
    private static final String TABLE = "locationdateutc";
    private static final String FIELDS = "locationCode,isUTC";
    private static final String LOCATION_CODE = "locationCode";
    private static final String IS_UTC = "isUTC";
    private static final String PARAMS = "?,?";
    /**
     * The primary key on locationCode allows one row per location, so a second setToUtc for the
     * same code fails and that failure is printed.
     */
    private static final String CREATE
            = "CREATE TABLE locationdateutc (  locationCode INT NOT NULL,  isUTC INT NOT NULL,  PRIMARY KEY (locationCode));";

    /**
     * @return true if locationCode is marked as UTC; false if not, or if the lookup fails
     */
    public static boolean isUTC(int locationCode, Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }

        // Stays false when no row exists, so a location without a row reads as not UTC.
        boolean isUTC = false;

        PreparedStatement select = null;
        ResultSet result = null;
        try {
            create(db);

            select = db.prepareStatement("select isUTC from " + TABLE
                                             + " where " + LOCATION_CODE + " =" + locationCode);
            StatementChecker.push(select, "LocationTimeLocatedDB.isUTC");
            result = select.executeQuery();
            StatementChecker.push(result, "LocationTimeLocatedDB.isUTC");
            if (result.next()) {
                // The INT column is read as a boolean; setToUtc stores it with setBoolean(true).
                isUTC = result.getBoolean(IS_UTC);
            }
            // Utils.closeResultsAndPrep is called on both the success and error paths, with result
            // still null if the failure came before executeQuery.
            Utils.closeResultsAndPrep(result, select);
        } catch (SQLException e) {
            Utils.closeResultsAndPrep(result, select);
            System.out.println(e.getMessage());
            System.out.println(Arrays.toString(e.getStackTrace()));
            System.out.println("Exception in LocationTimeLocatedDB.setToUtc");
        }

        return isUTC;
    }

    /**
     * Inserts a row marking locCode as UTC; there is no update path, so a code already present
     * keeps its stored value.
     */
    public static void setToUtc(int locCode, Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        create(db);
            
        PreparedStatement prep = null;
        ResultSet result = null;

        try {
            prep = db.prepareStatement("insert into " + TABLE
                                         + " (" + FIELDS + ") VALUES (" + PARAMS + ")");
            StatementChecker.push(prep, "LocationTimeLocatedDB.setToUtc");
            prep.setInt(1, locCode);
            prep.setBoolean(2, true);
            prep.executeUpdate();
            // On success the statement is closed and popped here; on failure the catch passes it
            // to Utils.closeResultsAndPrep, with result always null since this method runs no
            // query.
            prep.close();
            StatementChecker.pop(prep);
        } catch (SQLException e) {
            Utils.closeResultsAndPrep(result, prep);
            System.out.println(e.getMessage());
            System.out.println(Arrays.toString(e.getStackTrace()));
            System.out.println("Exception in LocationTimeLocatedDB.setToUtc");
        }
    }

    public static void create(Connection conn) {
        if (!_tableCreated) {
            BuildDB.createTable(conn, TABLE, CREATE);

            _tableCreated = true; // assume success
        }
    }
    
}
