/*
 * Manages rows of the event table, which link an event code to a best location code and a name. A
 * new event takes the code one above the current maximum. Deleting an event first passes each of
 * its location codes from the location table to LocationDB.deleteLocation and only then removes
 * the event row. autoSetBestLocation keeps the stored best location only when that location's
 * event code matches the event, and otherwise picks the event's highest location code. Statements
 * and result sets are pushed to StatementChecker when opened, and they are closed either directly
 * with a matching pop or through Utils.closeResultsAndPrep.
 */
package com.garderel.database;

import com.garderel.seismology.hypocenter.Location;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

public class EventDB {
    private static final String TABLE = "event";
    private static final String SQLPARAMS = "?,?,?";
    private static final String FIELDS = "eventCode,bestLocationCode,eventName";

    /**
     * These positions serve both as insert parameter indexes and, in getEventName, as column
     * indexes into SELECT *. The table's columns must therefore be in the order eventCode,
     * bestLocationCode, eventName.
     */
    protected static final int EVENT_CODE = 1;
    protected static final int BEST_LOCATION = 2;
    protected static final int EVENT_NAME = 3;

    static String insertString = "INSERT INTO " + TABLE + " (" + FIELDS + ") VALUES (" + SQLPARAMS + ")";
    static String selectString = "SELECT * FROM " + TABLE + " WHERE " + "eventCode = ?";

    /**
     * Both codes are written into the SQL text rather than bound as parameters. The update count
     * is not checked, so an unknown event code changes nothing and raises no error.
     */
    public static void setBestLocation(int eventCode, int locationCode, Connection db) throws SQLException {
        if(db == null) {
            throw new SQLException("setBestLocation: No connection to Database");
        }
        String updateString = "update event set bestLocationCode = " + locationCode + " where eventCode = " + eventCode;
        PreparedStatement updateEvent = db.prepareStatement(updateString);
        StatementChecker.push(updateEvent, "setBestLocation");
        try {
            updateEvent.executeUpdate();
        } catch(SQLException ex) {
            Utils.closeResultsAndPrep(null, updateEvent);
            throw ex;
        }
        updateEvent.close();
        StatementChecker.pop(updateEvent);
    }

    public static void setEventName(int eventCode, String eventName, Connection db) throws SQLException {
        if(db == null) {
            throw new SQLException("setEventName: No connection to Database");
        }
        PreparedStatement updateEvent = db.prepareStatement("update event set eventName = ? where eventCode = ?");
        updateEvent.setString(1, eventName);
        updateEvent.setInt(2, eventCode);
        StatementChecker.push(updateEvent, "setEventName");
        try {
            updateEvent.executeUpdate();
        } catch(SQLException ex) {
            Utils.closeResultsAndPrep(null, updateEvent);
            throw ex;
        }
        updateEvent.close();
        StatementChecker.pop(updateEvent);
    }

    /**
     * Returns null when no event has this code, "Blank" when the row's name is null, and otherwise
     * the stored name. When a wrapper is supplied and the row exists, its value receives the best
     * location code, which getInt reports as 0 if that column is null.
     */
    public static String getEventName(int eventCode, IntWrapper bestLocationCode, Connection db) throws SQLException {
        final int VALUE = 1;
        String eventName = null;
        if(db == null) {
            throw new SQLException("getEventName: No connection to Database");
        }
        PreparedStatement selectEvent = db.prepareStatement(selectString);
        StatementChecker.push(selectEvent, "EventDB.getEventName");
        selectEvent.setInt(VALUE, eventCode);
        ResultSet result = null;
        try {
            result = selectEvent.executeQuery();
            StatementChecker.push(result, "EventDB.getEventName");
            if (result.next()) {
                eventName = result.getString(EVENT_NAME);
                if (eventName == null) {
                    eventName = "Blank";
                }
                if (bestLocationCode != null) {
                    bestLocationCode.value = result.getInt(BEST_LOCATION);
                }
            }
        } catch(SQLException ex) {
            Utils.closeResultsAndPrep(result, selectEvent);
            throw ex;
        }
        Utils.closeResultsAndPrep(result, selectEvent);
        return eventName;
    }


    /**
     * Returns -1 when no event row has this code, and 0 when the row's bestLocationCode is SQL
     * null, since getInt maps null to 0.
     */
    public static int getBestLocationCode(int eventCode, Connection db)  throws SQLException  {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        final int VALUE = 1;
        int bestLocationCode = -1;
        String selectStr = "Select bestLocationCode from event where eventCode = ?";
        PreparedStatement selectEvent = db.prepareStatement(selectStr);
        StatementChecker.push(selectEvent, "EventDB.getBestLocationCode");
        selectEvent.setInt(VALUE, eventCode);
        ResultSet result = null;
        try {
            result = selectEvent.executeQuery();
            StatementChecker.push(result, "EventDB.getBestLocationCode");
            if (result.next()) {
                bestLocationCode = result.getInt(VALUE);
            }
        } catch(SQLException ex) {
            Utils.closeResultsAndPrep(result, selectEvent);
            throw ex;
        }
        Utils.closeResultsAndPrep(result, selectEvent);
        return bestLocationCode;
    }

    /**
     * MAX over an empty table returns one row holding NULL, which getInt reads as 0, so the first
     * code handed out is 1. With codes up to 41 in the table, the next is 42.
     */
    public static int getNextEventCode(Connection db) throws SQLException {

        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        int nextEventCode = 0;
        Statement statement = db.createStatement();
        StatementChecker.push(statement, "EventDB.getNextEventCode");
        ResultSet result = statement.executeQuery("SELECT max(eventCode) from " + TABLE);
        StatementChecker.push(result, "EventDB.getNextEventCode");
        if (result.next()) {
            nextEventCode = result.getInt(1) + 1;
        }
        result.close();
        StatementChecker.pop(result);
        statement.close();
        StatementChecker.pop(statement);
        return nextEventCode;
    }

    /**
     * Takes the code from getNextEventCode, inserts it with the given best location and name, and
     * returns it. The code lookup and the insert run as separate statements.
     */
    public static int addEvent(int bestLocationCode, String eventName, Connection db) throws SQLException {
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        int nextEventCode = getNextEventCode(db);
        PreparedStatement insertEvent = db.prepareStatement(insertString);
        StatementChecker.push(insertEvent, "addEvent");
        try {
            insertEvent.setInt(EVENT_CODE, nextEventCode);
            insertEvent.setInt(BEST_LOCATION, bestLocationCode);
            insertEvent.setString(EVENT_NAME, eventName);
            insertEvent.executeUpdate();
        } catch(SQLException ex) {
            Utils.closeResultsAndPrep(null, insertEvent);
            throw ex;
        }
        insertEvent.close();
        StatementChecker.pop(insertEvent);
        return nextEventCode;

    }

    /**
     * Each matching location is passed to LocationDB.deleteLocation while the select is still
     * open, and the event row is deleted only after that. An exception while deleting a location
     * stops the loop and leaves the event row in place.
     */
    public static void deleteEvent(int eventCode, Connection db) throws SQLException {
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        PreparedStatement selectLocations = db.prepareStatement("select locationCode from location where eventCode = " + eventCode);
        StatementChecker.push(selectLocations, "deleteEvent 1");
        ResultSet result = null;
        try {
            result = selectLocations.executeQuery();
            StatementChecker.push(result, "EventDB.deleteEvent");
            while (result.next()) {
                int locationCode = result.getInt("locationCode");
                LocationDB.deleteLocation(locationCode, db);
            }
        } catch (SQLException ex) {
            Utils.closeResultsAndPrep(result, selectLocations);
            throw ex;
        }
        Utils.closeResultsAndPrep(result, selectLocations);
        PreparedStatement deleteEvent = null;
        try {
            deleteEvent = db.prepareStatement("delete from event where eventCode = " + eventCode);
            StatementChecker.push(deleteEvent, "deleteEvent 2");
            deleteEvent.executeUpdate();
        } catch(SQLException sqle) {
            Utils.closeResultsAndPrep(null, deleteEvent);
            throw sqle;

        }
        Utils.closeResultsAndPrep(null, deleteEvent);
    }

    /**
     * Event codes of zero or below are ignored. If the stored best location's own event code
     * equals this event, nothing changes. Otherwise the highest location code among the event's
     * locations becomes the best: locations 12, 30 and 17 give 30, and an event with no locations
     * gets 0.
     */
    public static void autoSetBestLocation(int eventCode, Connection db) throws SQLException {

        if(eventCode > 0) {
            Location loc = null;

            int best = EventDB.getBestLocationCode(eventCode, db);
            int evt = LocationDB.getEventCode(best, db);
            if (evt == eventCode) {
                return; //the event already had a best.
            }

            LinkedList<Integer> locCodes = new LinkedList<>();
            LocationDB.getLocations(eventCode, locCodes, db);
            int biggest = 0;

            for(Integer ii : locCodes) {
                if(ii > biggest) {
                    biggest = ii;
                }
            }

            EventDB.setBestLocation(eventCode, biggest, db);
        }
    }


    /**
     * Lets getEventName return the best location code alongside the name. Because it is a
     * non-static inner class, an instance can only be created through an EventDB instance.
     */
    public class IntWrapper {
        public int value;
    }
}
