/*
 * Keeps the locationarrivaldeferred table of location-code/arrival-code pairs behind static JDBC
 * methods that take the caller's Connection and throw SQLException when it is null. Every
 * statement and result set is pushed onto StatementChecker when created and popped after it is
 * closed. Pairs can be inserted singly or from two parallel lists with offsets, read back by
 * location or by an inclusive arrival-code range, and deleted per location or per pair. Columns
 * are addressed by position rather than by name, with the location code first and the arrival code
 * second.
 */
package com.garderel.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

public class LocationArrivalDeferredDB {

    /**
     * 1-based position of the location code, used both as the INSERT parameter index and as a
     * result column index; the INSERT with no column list relies on it being the table's first
     * column.
     */
    private static final int LOCATION_CODE = 1;

    /**
     * Position 2 of the arrival code, bound by addLocationArrivalDeferred and read by
     * getLocationArrivalsDeferred.
     */
    private static final int ARRIVAL_CODE = 2;

    private static final String table = "locationarrivaldeferred";

    private static final String sqlParams = "?,?";

    static String insertString = "INSERT INTO " + table + " VALUES (" + sqlParams + ")";

    static String selectLocationString = "SELECT * FROM " + table + " WHERE locationCode = ?";

    static String deleteAllLocationArrivalDeferredString = "DELETE FROM " + table + " WHERE locationCode = ?";

    static String deleteLocationArrivalDeferredString = "DELETE FROM " + table + " WHERE locationCode = ? AND "
            + "arrivalCode = ?";

    /**
     * Inclusive on both ends: firstArr 3 and lastArr 3 match only arrival code 3.
     */
    static String selectArrivalRangeString = "SELECT * FROM " + table + " WHERE "
            + "arrivalCode >= ? AND arrivalCode <= ?";

    /**
     * Fills two parallel lists from the inclusive range, reading column 2 as the arrival code and
     * column 1 as the location code, so the table's column order matters here; null lists are
     * rejected before any statement is prepared.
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
        StatementChecker.push(select, "LocationArrivalDeferredDB.get");
        select.setInt(1, firstArr);
        select.setInt(2, lastArr);
        ResultSet result = select.executeQuery();
        StatementChecker.push(result, "LocationArrivalDeferredDB.get");
        while (result.next()) {
            arrCodes.add(result.getInt(2));
            locCodes.add(result.getInt(1));
        }
        result.close();
        select.close();
        StatementChecker.pop(result);
        StatementChecker.pop(select);
    }

    /**
     * Appends each arrival code deferred for locationCode after any existing entries; with a null
     * list the rows are read and dropped.
     */
    public static void getLocationArrivalsDeferred(int locationCode, LinkedList<Integer> locationArrivalsDeferred,
            Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        final int CONDITION_VALUE = 1;

        PreparedStatement selectLocationArrivalDeferred = db.prepareStatement(
                selectLocationString);
        StatementChecker.push(selectLocationArrivalDeferred, "getLocationArrivalDeferred");
        selectLocationArrivalDeferred.setInt(CONDITION_VALUE, locationCode);
        ResultSet result = selectLocationArrivalDeferred.executeQuery();
        StatementChecker.push(result, "LocationArrivalDeferredDB.getLocationArrivalDeferred");
        while (result.next()) {
            if (locationArrivalsDeferred != null) {
                locationArrivalsDeferred.add(new Integer(result.getInt(ARRIVAL_CODE)));
            }
        }
        result.close();
        StatementChecker.pop(result);
        selectLocationArrivalDeferred.close();
        StatementChecker.pop(selectLocationArrivalDeferred);
    }

    /**
     * Pairs elements of both lists in order until either runs out, shifting each by its offset;
     * e.g. arrCodes [4], locCodes [9,10], arrOffset 0 and locOffset 3 insert only (12,4).
     */
    public static void put(LinkedList arrCodes, LinkedList locCodes, int arrOffset,
            int locOffset, Connection db) throws SQLException {
        Iterator arrIter = arrCodes.iterator();
        Iterator locIter = locCodes.iterator();
        while (arrIter.hasNext() && locIter.hasNext()) {
            int ac = ((Integer) arrIter.next()).intValue() + arrOffset;
            int lc = ((Integer) locIter.next()).intValue() + locOffset;
            addLocationArrivalDeferred(lc, ac, db);
        }
    }

    /**
     * A failed insert propagates as SQLException, unlike addLocationArrival which logs it; the
     * finally block still closes and pops the statement.
     */
    public static void addLocationArrivalDeferred(int locationCode, int arrivalCode,
                                                  Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        PreparedStatement insertLocationArrivalDeferred = db.prepareStatement(
                insertString);
        StatementChecker.push(insertLocationArrivalDeferred, "addLocationArrivalDeferred");
        try {
            insertLocationArrivalDeferred.setInt(LOCATION_CODE, locationCode);
            insertLocationArrivalDeferred.setInt(ARRIVAL_CODE, arrivalCode);
            insertLocationArrivalDeferred.executeUpdate();
        } finally {
            insertLocationArrivalDeferred.close();
            StatementChecker.pop(insertLocationArrivalDeferred);
        }
    }

    /**
     * Deletes all deferred pairs for locationCode.
     */
    public static void deleteLocationArrivalDeferred(int locationCode,
                                                     Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        final int CONDITION_VALUE = 1;
        PreparedStatement deleteLocationArrivalDeferred = db.prepareStatement(
                deleteAllLocationArrivalDeferredString);
        StatementChecker.push(deleteLocationArrivalDeferred,
                "deleteLocationArrivalDeferred 1");
        deleteLocationArrivalDeferred.setInt(CONDITION_VALUE, locationCode);
        deleteLocationArrivalDeferred.executeUpdate();
        deleteLocationArrivalDeferred.close();
        StatementChecker.pop(deleteLocationArrivalDeferred);
    }

    /**
     * Deletes only the one deferred pair matching both codes.
     */
    public static void deleteLocationArrivalDeferred(int locationCode,
            int arrivalCode, Connection db)
            throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        final int LOCATION_CODE_VALUE = 1;
        final int ARRIVAL_CODE_VALUE = 2;
        PreparedStatement deleteLocationArrivalDeferred = db.prepareStatement(
                deleteLocationArrivalDeferredString);
        StatementChecker.push(deleteLocationArrivalDeferred,
                "deleteLocationArrivalDeferred 2");
        deleteLocationArrivalDeferred.setInt(LOCATION_CODE_VALUE, locationCode);
        deleteLocationArrivalDeferred.setInt(ARRIVAL_CODE_VALUE, arrivalCode);
        deleteLocationArrivalDeferred.executeUpdate();
        deleteLocationArrivalDeferred.close();
        StatementChecker.pop(deleteLocationArrivalDeferred);
    }
}
