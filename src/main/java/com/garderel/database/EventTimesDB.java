/*
 * Stores time stamps with comments in the eventTimes table, where each row gets an auto-increment
 * id. getEventsBetween, addEvent and deleteEvent first call createTable, which checks for the
 * table and creates it at most once per class load because of the static _tableCreated flag. The
 * hasEventTime overloads prepare and push a statement and pass it to executeQuery, which runs it,
 * closes and pops both the statement and the result set, and reports whether any row came back.
 * addEvent uses this check to skip duplicates, and deleteEvent uses it to skip missing ids.
 */
package com.garderel.database;

import com.garderel.seismology.EventTime;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

public class EventTimesDB {
    private static final String TABLE = "eventTimes";
    private static final String FIELDS = "time,comment,id";
    private static boolean _tableCreated = false;
    private static final String CREATE = "CREATE TABLE " + TABLE + " (" +
            "time TIMESTAMP, comment VARCHAR(255), id INTEGER PRIMARY KEY AUTO_INCREMENT)";

    /**
     * Both ends are inclusive, so equal start and end times return the rows stored at exactly that
     * instant. A row whose columns fail to read is logged and skipped rather than ending the loop.
     */
    public static ArrayList<EventTime> getEventsBetween(Timestamp startTime,
            Timestamp endtime, Connection db) throws SQLException {
        createTable(db);
        PreparedStatement prep;
        String selectString = "SELECT " + FIELDS + " FROM " + TABLE
                + " WHERE time >=? AND time <=?";
        prep = db.prepareStatement(selectString);
        prep.setTimestamp(1, startTime);
        prep.setTimestamp(2, endtime);
        StatementChecker.push(prep, "getEventsBetween EventTimesDB.getEventsBetween");
        ArrayList<EventTime> events = new ArrayList<EventTime>();
        ResultSet result = null;
        try {
            result = prep.executeQuery();
        } catch (SQLException sqle) {
            if(result != null) {
                result.close();
                System.out.println("EventTimesDB.getEventsBetween: " + sqle.getMessage());
            }
            StatementChecker.pop(prep);
            prep.close();
            throw sqle;
        }
        StatementChecker.push(result, "EventTimesDB.getEventsBetween");

        while (result != null && result.next()) {
            try {
                Timestamp date = result.getTimestamp("time");
                String comment = result.getString("comment");
                int id = result.getInt("id");
                EventTime eventTime = new EventTime(date, comment, id);
                events.add(eventTime);
            }
            catch (SQLException ex) {
                LogFile.add(ex.getMessage());
                System.out.println("EventTimesDB.getEventsBetween: " + ex.getMessage());
            }
        }
        Utils.closeResultsAndPrep(result, prep);
        return events;
    }

    /**
     * Returns false without inserting when a row with the same time and comment exists. The id
     * column is left out of the insert so the database assigns it, which means any id held by the
     * passed EventTime is not stored.
     */
    public static boolean addEvent(EventTime event, Connection db) throws SQLException {
        createTable(db);
        if (hasEventTime(event, db)) {
            return false;
        }
        String insertStr = "insert into " + TABLE + " (time,comment) values (?,?)";
        PreparedStatement statement = db.prepareStatement(insertStr);
        statement.setTimestamp(1, new Timestamp(event.getDate().getTime()));
        statement.setString(2, event.getComment());
        StatementChecker.push(statement, "EventTimesDB.addEvent");
        try {
            statement.executeUpdate();
            statement.close();
            StatementChecker.pop(statement);
            return true;
        } catch (SQLException sqle) {
            LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
            statement.close();
            StatementChecker.pop(statement);
            throw sqle;
        }
    }

    /**
     * With a null comment the equality test matches no row under SQL null rules, so such an event
     * is never reported as present.
     */
    public static boolean hasEventTime(EventTime event, Connection db) throws SQLException {
        String findStr = "select " + FIELDS + " from " + TABLE
                + " where time=? AND comment=?";
        PreparedStatement prep;
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        prep = db.prepareStatement(findStr);
        StatementChecker.push(prep, "EventTimesDB.hasEventTime");
        prep.setTimestamp(1, new Timestamp(event.getDate().getTime()));
        prep.setString(2, event.getComment());
        return executeQuery(prep);
    }

    public static boolean hasEventTime(int id, Connection db) throws SQLException {
        String findStr = "select " + FIELDS + " from " + TABLE
                + " where id=?";
        PreparedStatement prep;
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        prep = db.prepareStatement(findStr);
        StatementChecker.push(prep, "EventTimesDB.hasEventTime");
        prep.setInt(1, id);
        return executeQuery(prep);
    }

    /**
     * Takes over the prepared statement and closes and pops it on both paths, so callers must push
     * it first and must not reuse it. Returns true when at least one row matches.
     */
    public static boolean executeQuery(PreparedStatement prep) throws SQLException {
        ResultSet result = null;
        try {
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
        StatementChecker.push(result, "EventTimesDB.executeQuery");
        boolean found = result.next();
        result.close();
        prep.close();
        StatementChecker.pop(result);
        StatementChecker.pop(prep);
        return found;
    }

    /**
     * Returns false when no row has this id, and true once the delete has run. The existence check
     * and the delete are separate statements.
     */
    public static boolean deleteEvent(int id, Connection db) throws SQLException {
        PreparedStatement statement;
        boolean success = false;
        createTable(db);
        if (!EventTimesDB.hasEventTime(id, db)) {
            return success;
        }
        String deleteStr = "delete from " + TABLE + " where id=?";
        statement = db.prepareStatement(deleteStr);
        statement.setInt(1, id);
        StatementChecker.push(statement, "EventTimesDB.deleteEvent");
        try {
            statement.executeUpdate();
            statement.close();
            StatementChecker.pop(statement);
            return true;
        } catch (SQLException sqle) {
            LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
            statement.close();
            StatementChecker.pop(statement);
            throw sqle;
        }
    }


    /**
     * The check runs only on the first call. _tableCreated is set even when the check or the
     * creation fails, so later calls return false without touching the database, and a failed
     * creation is not retried.
     */
    public static boolean createTable(Connection conn) {
        boolean exists = false;
        if (!_tableCreated) {
            //check if the table exists in the db and create it if it doesn't
            DatabaseMetaData meta = null;
             try {
                exists = SeisDB.hasTable(conn, TABLE);
                if (!exists) {
                    try (Statement state = conn.createStatement()) {
                        String create = CREATE;
                        create = SeisDB.AutoIncFix(create);
                        state.executeUpdate(create);
                    }
                    exists = true;
                }
            } catch (SQLException sqle) {
                LogFile.debug("Cannot access database: " + sqle.getMessage());
            }
            _tableCreated = true;
        }
        return exists;
    }

}
