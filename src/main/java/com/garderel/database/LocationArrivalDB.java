/*
 * Reads and writes the locationarrival table, which pairs a location code with an arrival code,
 * through static JDBC methods that take the caller's Connection and throw SQLException when it is
 * null. Each method prepares a statement from the SQL text in the static fields, registers the
 * statement and any result set with StatementChecker.push, and calls StatementChecker.pop after
 * closing them. Lookups go in both directions: arrivals for a location, locations for an arrival,
 * or all pairs in an inclusive arrival-code range, returned as two parallel lists that put can
 * write back with offsets. getFirstLocation and both getFirstEvent variants return the sentinels
 * below when nothing matches.
 */
package com.garderel.database;

import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocationArrivalDB {

    /**
     * Sentinel -1 that getFirstLocation returns when no row links the arrival to any location;
     * getFirstEvent checks for it before looking up an event.
     */
    static public final int NO_LOCATION_CODE = -1;

    /**
     * Sentinel -1 that both getFirstEvent variants return when no event is found.
     */
    static public final int NO_EVENT_CODE = -1;

    /**
     * Column names shared by the WHERE clauses below and by the getInt calls that read results by
     * name.
     */
    private static final String LOCATION_CODE = "locationCode";

    private static final String ARRIVAL_CODE = "arrivalCode";

    private static final String table = "locationarrival";

    /**
     * Two placeholders for an INSERT with no column list, so bound values follow the table's
     * column order: location code first, arrival code second.
     */
    private static final String sqlParams = "?,?";

    static String insertString = "INSERT INTO " + table + " VALUES (" + sqlParams + ")";

    static String selectLocationString = "SELECT * FROM " + table + " WHERE "
            + LOCATION_CODE + " = ?";

    static String selectArrivalString = "SELECT * FROM " + table + " WHERE "
            + ARRIVAL_CODE + " = ?";

    /**
     * Both bounds are inclusive: firstArr 5 and lastArr 7 match arrival codes 5, 6 and 7.
     */
    static String selectArrivalRangeString = "SELECT * FROM " + table + " WHERE "
            + ARRIVAL_CODE + " >= ? AND " + ARRIVAL_CODE + " <= ?";

    static String deleteAllLocationArrivalString = "DELETE FROM " + table + " WHERE " +
              LOCATION_CODE + " = ?";

    static String deleteLocationArrivalString = "DELETE FROM " + table + " WHERE " +
            LOCATION_CODE + " = ? AND " + ARRIVAL_CODE + " = ?";

    /**
     * Appends the arrival code of every row for locationCode after any entries already in the
     * list; a null list still runs the query but collects nothing. The finally block closes the
     * result set before its statement and touches the result set only if executeQuery succeeded.
     */
    public static void getLocationArrivals(int locationCode, LinkedList<Integer>
                                           locationArrivals, Connection db) throws
            SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        final int CONDITION_VALUE = 1;

        PreparedStatement selectLocationArrival =
                db.prepareStatement(selectLocationString);
        StatementChecker.push(selectLocationArrival, "LocationArrivalDB." +
              "getLocationArrivals");
        ResultSet result = null;
        try {
            selectLocationArrival.setInt(CONDITION_VALUE, locationCode);
            result = selectLocationArrival.executeQuery();
            StatementChecker.push(result, "LocationArrivalDB.getLocationArrivals");
            while (result.next()) {
                if (locationArrivals != null) {
                    locationArrivals.add(result.getInt(ARRIVAL_CODE));
                }
            }
        } finally {
            if (result != null) {
                result.close();
                StatementChecker.pop(result);
            }
            selectLocationArrival.close();
            StatementChecker.pop(selectLocationArrival);
        }
    }

    /**
     * Appends one entry to each list per row, so index i of arrCodes and index i of locCodes
     * always come from the same row; put takes this parallel form back. Null lists are rejected
     * before any statement is prepared.
     */
    public static void get(LinkedList<Integer> arrCodes, LinkedList<Integer> locCodes,
            int firstArr, int lastArr, Connection db)
            throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        if (arrCodes == null) {
            throw new SQLException("arrNums == null");
        }
        if (locCodes == null) {
            throw new SQLException("locNums == null");
        }

        PreparedStatement select = db.prepareStatement(selectArrivalRangeString);
        StatementChecker.push(select, "LocationArrivalDB.get");
        select.setInt(1, firstArr);
        select.setInt(2, lastArr);
        ResultSet result = select.executeQuery();
        StatementChecker.push(result, "LocationArrivalDB.get");
        while (result.next()) {
            arrCodes.add(result.getInt("arrivalCode"));
            locCodes.add(result.getInt("locationCode"));
        }
        result.close();
        select.close();
        StatementChecker.pop(result);
        StatementChecker.pop(select);
    }

    /**
     * Same shape as getLocationArrivals in the other direction: each location code linked to
     * arrivalCode is appended, and a null list gets nothing.
     */
    public static void getLocations(int arrivalCode, LinkedList<Integer> locations,
             Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        final int CONDITION_VALUE = 1;

        PreparedStatement selectLocation = db.prepareStatement(selectArrivalString);
        StatementChecker.push(selectLocation, "LocationArrivalDB.getLocations");
        selectLocation.setInt(CONDITION_VALUE, arrivalCode);
        ResultSet result = selectLocation.executeQuery();
        StatementChecker.push(result, "LocationArrivalDB.getLocations");
        while (result.next()) {
            if (locations != null) {
                locations.add(result.getInt(LOCATION_CODE));
            }
        }
        result.close();
        StatementChecker.pop(result);
        selectLocation.close();
        StatementChecker.pop(selectLocation);

    }

    /**
     * Returns whichever linked location the database yields first; the query has no ORDER BY, so
     * with several locations the choice follows the database's row order.
     */
    public static int getFirstLocation(int arrivalCode, Connection db) throws
            SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        LinkedList<Integer> locs = new LinkedList<Integer>();
        getLocations(arrivalCode, locs, db);
        if (locs.isEmpty()) {
            return NO_LOCATION_CODE;
        } else {
            return locs.get(0);
        }
    }

    /**
     * Chains getFirstLocation and LocationDB.getEventCode; with no location, or when the event
     * lookup throws SQLException, the result stays NO_EVENT_CODE and no exception reaches the
     * caller.
     */
    public static int getFirstEvent(int arrivalCode, Connection db) throws
            SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        int loc = getFirstLocation(arrivalCode, db);
        int evt = NO_EVENT_CODE;
        if (loc != NO_LOCATION_CODE) {
            try {
                evt = LocationDB.getEventCode(loc, db);
            } catch (SQLException e) {
            }
        }
        return evt;
    }

    public static int getFirstEvent(int arrivalCode, int network, Connection conn) throws
            SQLException {
        if (conn == null) {
            throw new SQLException("Noooo connection to Database");
        }
        int eventCode = NO_EVENT_CODE;
        // Left joins from event through location to locationarrival and eventNetwork, then keeps
        // rows whose arrival code and network match; only the first row's event code is used, and
        // with no row NO_EVENT_CODE is returned.
        String selectString =
                "select event.eventCode from event"
                + " left join location on event.eventCode = location.eventCode "
                + "left join locationarrival on location.locationCode = locationarrival.locationCode "
                + "left join eventNetwork on event.eventCode = eventNetwork.eventCode "
                + "where arrivalcode=? and eventNetwork.network=?";
        PreparedStatement select = conn.prepareStatement(selectString);
        StatementChecker.push(select, "LocationArrivalDB.getFirstEvent");
        ResultSet result = null;
        try {
            select.setInt(1, arrivalCode);
            select.setInt(2, network);
            result = select.executeQuery();
            StatementChecker.push(result, "LocationArrivalDB.getFirstEvent");
            if (result.next()) {
                eventCode = result.getInt("event.eventCode");
            }
        } finally {
            // Close failures are logged at SEVERE rather than thrown, so the pops below still run;
            // the result set is popped only when it was pushed.
            try {
                if (result != null) {
                    result.close();
                }
                select.close();
            } catch (SQLException ex) {
                Logger.getLogger(LocationArrivalDB.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (result != null) {
                StatementChecker.pop(result);
            }
            StatementChecker.pop(select);
        }
        return eventCode;

    }

    /**
     * Walks both lists in step and stops at the shorter one, adding the offsets before each
     * insert; e.g. arrCodes [1,2], locCodes [10,20], arrOffset 100 and locOffset 5 insert (15,101)
     * and (25,102). Elements must be Integer or the cast throws ClassCastException.
     */
    public static void put(LinkedList arrCodes, LinkedList locCodes, int arrOffset,
                           int locOffset, Connection db) throws SQLException {
        Iterator arrIter = arrCodes.iterator();
        Iterator locIter = locCodes.iterator();
        while (arrIter.hasNext() && locIter.hasNext()) {
            int ac = ((Integer) arrIter.next()).intValue() + arrOffset;
            int lc = ((Integer) locIter.next()).intValue() + locOffset;
            addLocationArrival(lc, ac, db);
        }
    }

    /**
     * Errors from the insert, such as an already existing entry, are logged
     * rather than thrown.
     */
    
    public static void addLocationArrival(int locationCode, int arrivalCode, Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        String insertStr = "insert into " + table + " values (" + sqlParams + ")";
        PreparedStatement insertLocationArrival = db.prepareStatement(insertStr);
        StatementChecker.push(insertLocationArrival, "addLocationArrival");
        insertLocationArrival.setInt(1, locationCode);
        insertLocationArrival.setInt(2, arrivalCode);
        // Only the executeUpdate call is guarded, so the close and pop after it still run;
        // failures in prepareStatement or setInt propagate to the caller.
        try {
            insertLocationArrival.executeUpdate();
        } catch (SQLException sqle) {
            LogFile.add("addLocationArrival", sqle);
        }
        insertLocationArrival.close();
        StatementChecker.pop(insertLocationArrival);
    }

    /**
     * Removes every pairing for locationCode, whatever its arrival code.
     */
    public static void deleteLocationArrival(int locationCode, Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        final int CONDITION_VALUE = 1;
        PreparedStatement deleteLocationArrival = db.prepareStatement(
                deleteAllLocationArrivalString);
        StatementChecker.push(deleteLocationArrival, "deleteLocationArrival 1");
        deleteLocationArrival.setInt(CONDITION_VALUE, locationCode);
        deleteLocationArrival.executeUpdate();
        deleteLocationArrival.close();
        StatementChecker.pop(deleteLocationArrival);
    }

    /**
     * Removes only the single pairing of locationCode with arrivalCode.
     */
    public static void deleteLocationArrival(int locationCode, int arrivalCode,
                                             Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        final int LOCATION_CODE_VALUE = 1;
        final int ARRIVAL_CODE_VALUE = 2;
        PreparedStatement deleteLocationArrival = db.prepareStatement(
                deleteLocationArrivalString);
        StatementChecker.push(deleteLocationArrival, "deleteLocationArrival 2");
        deleteLocationArrival.setInt(LOCATION_CODE_VALUE, locationCode);
        deleteLocationArrival.setInt(ARRIVAL_CODE_VALUE, arrivalCode);
        deleteLocationArrival.executeUpdate();
        deleteLocationArrival.close();
        StatementChecker.pop(deleteLocationArrival);
    }
}
