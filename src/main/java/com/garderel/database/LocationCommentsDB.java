/*
 * Stores one HTML comment per location code in the locationcomments table and exposes it through
 * the MergeableTable methods get, put and getNumRows. get scans every code from first to last,
 * querying each one, and packs hits into a flat list of alternating Integer code and String
 * comment. put consumes that same alternating layout and inserts each comment under its code plus
 * locOffset, so a list produced by get can be written back with shifted codes.
 */
package com.garderel.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

public class LocationCommentsDB implements MergeableTable {

    /**
     * Issues one query per code in the inclusive range and skips codes with no comment; e.g. first
     * 1 and last 3 with a comment only at 2 give rows [2, text].
     */
    @Override
    public void get(LinkedList rows, int first, int last, Connection db) throws SQLException {
        for (int i = first; i <= last; i++) {
            String s = getLocationComments(i, db);
            if (s != null) {
                rows.addLast(i);
                rows.addLast(s);
            }
        }
    }

    @Override
    public int getNumRows(Connection db) throws SQLException {
        // Counts rows as one less than LocationDB.getNextLocationCode, so a next code of 51 gives
        // 50.
        return LocationDB.getNextLocationCode(db) - 1;
    }

    @Override
    public void put(LinkedList rows, int eventOffset, int locOffset, int arrOffset,
                    Connection db) throws SQLException {
        // The list must alternate Integer and String; with an odd count the second next() throws
        // NoSuchElementException. E.g. [3, "a"] with locOffset 100 inserts "a" at 103.
        Iterator iter = rows.iterator();
        while (iter.hasNext()) {
            int i = ((Integer) iter.next()).intValue();
            String s = (String) iter.next();
            addComment(i + locOffset, s, db);
        }
    }

    /**
     * Returns the first htmlComment for the code, or null when there is none, which is how get
     * tells absent comments apart.
     */
    public static String getLocationComments(int locationCode, Connection db)
            throws SQLException {

        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        String comment = null;
        PreparedStatement select = db.prepareStatement(
                "select htmlComment from locationcomments where locationCode ="
                + locationCode);
        StatementChecker.push(select, "LocationCommentDB.getLocationComments");
        ResultSet result = select.executeQuery();
        StatementChecker.push(result, "LocationCommentDB.getLocationComments");
        if (result.next()) {
            comment = result.getString("htmlComment");
        }
        result.close();
        StatementChecker.pop(result);
        select.close();
        StatementChecker.pop(select);
        return comment;
    }

    public static void addComment(int locCode, String comments,
                                                Connection db)
            throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        // Single quotes become backticks before storage, so it's is stored as it`s; a null
        // comments argument throws NullPointerException here.
        String cmt = comments.replace('\'', '`');
        
        PreparedStatement select = db.prepareStatement(
                "insert into locationcomments values (?,?)");
        StatementChecker.push(select, "LocationCommentsDB.addLocationComments");
        try {
            select.setInt(1, locCode);
            select.setString(2, cmt);
            select.executeUpdate();
        } finally {
            select.close();
            StatementChecker.pop(select);
        }
    }

    /**
     * Removes every comment row for locationCode.
     */
    public static void deleteLocationComments(int locationCode, Connection db)
            throws SQLException {
        PreparedStatement select = db.prepareStatement(
                "delete from locationcomments where locationCode =" + locationCode);
        StatementChecker.push(select, "LocationCommentsDB.deleteLocationComments");
        select.executeUpdate();
        select.close();
        StatementChecker.pop(select);
    }
}
