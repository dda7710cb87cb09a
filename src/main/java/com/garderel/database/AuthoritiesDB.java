/*
 * Reads and writes rows of the authorities table and maps each row to an Authority built from its
 * name, short name, SMS number, email and timezone columns. Most query methods build a statement,
 * push it to StatementChecker and pass it to statementToAuthoritys, which runs it, builds the
 * list, then closes and pops both the result set and the statement. getAuthorityName and
 * hasAuthority run and close their own queries instead. Statements and result sets are pushed to
 * StatementChecker when opened and popped when closed, on both normal and failure paths. Inserts
 * go through addAuthority, which calls hasAuthority first so an existing short name or name is not
 * inserted twice.
 */
package com.garderel.database;

import com.garderel.seismology.Authority;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class AuthoritiesDB {
    static final boolean DEBUG = false;

    private static final String NAME_COL = "authName";
    private static final String SHOTNAME_COL = "shortName";
    private static final String SMS_COL = "smsNum";
    private static final String EMAIL_COL = "email";
    public static final String TIMEZONE_COL = "timezone";

    /**
     * Passing this value as the customer short name to getAuthorities selects every row flagged
     * src=1 instead of matching a short name.
     */
    public static final String SRC_SHORTNAME = "src";

    static final String TABLE = "authorities";
    /**
     * The column order here fixes parameter positions 1 to 5 in addAuthority's insert, so the two
     * must change together. statementToAuthoritys reads columns by name and does not depend on
     * this order.
     */
    static final String FIELDS = NAME_COL + "," + SHOTNAME_COL + "," + SMS_COL + "," + EMAIL_COL + "," + TIMEZONE_COL;
    static final String SELECT = "SELECT " + FIELDS + " from " + TABLE;

    static ArrayList<Authority> fRecentAuthoritys = null;

    /**
     * The caller's text is appended verbatim after WHERE, so it must be a complete SQL condition
     * such as shortName='abc'. The statement is pushed here and then closed and popped inside
     * statementToAuthoritys.
     */
    public static ArrayList<Authority> getAuthoritysWhere(String where, Connection db) throws SQLException {
        PreparedStatement prep;
        String sql;

        if(db == null) {
            throw new SQLException("getAuthoritysWhere: No connection to Database");
        }

        sql = SELECT + " WHERE " + where;
        prep = db.prepareStatement(sql);
        StatementChecker.push(prep, "AuthoritysDB.getAuthoritysWhere");
        return AuthoritiesDB.statementToAuthoritys(prep);
    }

    /**
     * Returns the authName of the row whose short name matches, or an empty string when none
     * matches. If several rows match, the loop keeps the last one read, so rows A then B yield B's
     * name.
     */
    public static String getAuthorityName(String authShortName, Connection db) throws SQLException {
        ResultSet result;
        PreparedStatement prep;
        String sql;

        if(db == null) {
            throw new SQLException("getAuthorityName: No connection to Database");
        }

        sql = "SELECT authName FROM authorities WHERE " + SHOTNAME_COL +"=?";
        prep = db.prepareStatement(sql);
        prep.setString(1, authShortName);
        StatementChecker.push(prep, "AuthoritysDB.getAuthoritysWhere");

        result = null;
        try {
            result = prep.executeQuery();
        } catch (SQLException sqle) {
            if (result != null) {
                result.close();
            }
            // The statement is popped and closed before the exception is rethrown, so a failed
            // query leaves it neither open nor registered.
            StatementChecker.pop(prep);
            prep.close();
            throw sqle;
        }

        StatementChecker.push(result, "AuthoritysDB.statementToAuthoritys");
        String name = "";
        while (result != null && result.next()) {
            name = result.getString("authName");
        }

        if(result != null) {
            result.close();
            StatementChecker.pop(result);
        }
        prep.close();
        StatementChecker.pop(prep);

        return name;
    }

    /**
     * custShortName must not be null, because equals is called on it. Either branch prepares and
     * pushes a statement and leaves closing it to statementToAuthoritys. A short name that matches
     * no row gives an empty list.
     */
    public static ArrayList<Authority> getAuthorities(String custShortName, Connection db) throws SQLException {
        PreparedStatement prep;
        String sql;

        if(db == null) {
            throw new SQLException("getAuthorities: No connection to Database");
        }

        ArrayList<Authority> Authoritys;

        if (custShortName.equals(SRC_SHORTNAME)) {
            sql = SELECT + " WHERE src=1";
            prep = db.prepareStatement(sql);
            StatementChecker.push(prep, "AuthoritysDB.getAuthorities");
            Authoritys = AuthoritiesDB.statementToAuthoritys(prep);
        } else {
            sql = SELECT + " WHERE " + SHOTNAME_COL +"=?";
            prep = db.prepareStatement(sql);
            prep.setString(1, custShortName);
            StatementChecker.push(prep, "AuthoritysDB.getAuthorities");
            Authoritys = AuthoritiesDB.statementToAuthoritys(prep);
        }
        return Authoritys;
    }


    /**
     * Returns the first row whose short name matches, or null when none matches. Any further
     * matches are dropped.
     */
    public static Authority getAuthority(String authShortName, Connection db) throws SQLException {
        PreparedStatement prep;
        String sql;

        if(db == null) {
            throw new SQLException("getAuthority: No connection to Database");
        }

        sql = SELECT + " WHERE " + SHOTNAME_COL + "=?";
        prep = db.prepareStatement(sql);
        prep.setString(1, authShortName);
        StatementChecker.push(prep, "AuthoritysDB.getAuthority");
        ArrayList<Authority> authorities = AuthoritiesDB.statementToAuthoritys(prep);
        if (authorities.size() <1) { return null; }
        return authorities.get(0);
    }


    /*
     *  statementToAuthoritys runs the statement and builds an Authority from each row.
     */
    private static ArrayList<Authority> statementToAuthoritys(PreparedStatement prep) throws SQLException {

        // A failed query closes the statement, logs the failure and rethrows it.
        ResultSet result = null;
        try {
            result = prep.executeQuery();
        } catch (SQLException sqle) {
            if (result != null) {
                result.close();
            }
            if (prep != null) {
                StatementChecker.pop(prep);
                prep.close();
            }
            LogFile.debug(sqle.getMessage());
            throw sqle;
        }
        StatementChecker.push(result, "AuthoritysDB.statementToAuthoritys");

        ArrayList<Authority> authorities = new ArrayList<Authority>();
        // Each row becomes one Authority, in the order the database returns the rows, and no rows
        // give an empty list.
        while (result != null && result.next()) {
            String name = result.getString(NAME_COL);
            String shortName = result.getString(SHOTNAME_COL);
            String smsNum = result.getString(SMS_COL);
            String email = result.getString(EMAIL_COL);
            String timezone = result.getString(TIMEZONE_COL);

            Authority authority = new Authority(name, shortName, smsNum, email, timezone);
            authorities.add(authority);
        }
        if(result != null) {
            result.close();
            StatementChecker.pop(result);
        }
        // The statement is closed and popped here too, so callers hand over an already pushed
        // statement and must not use it afterwards.
        if(prep != null) {
            prep.close();
        }
        StatementChecker.pop(prep);
        return authorities;
    }


    /**
     * A null list is ignored. Each element goes through addAuthority, so entries already present
     * are skipped, and the first SQLException ends the loop without trying the later elements.
     */
    public static void addAuthoritys(ArrayList<Authority> authorities, Connection db) throws SQLException {
        if (authorities != null) {
            for (Authority authority : authorities) {
                AuthoritiesDB.addAuthority(authority, db);
            }
        }
    }

    /**
     * Returns false without writing when hasAuthority finds a row with the same short name or the
     * same name. Otherwise it inserts the five fields and returns true. A null db reaches
     * hasAuthority, which throws SQLException.
     */
    public static boolean addAuthority(Authority authority, Connection db) throws SQLException {

        if (AuthoritiesDB.hasAuthority(authority, db)) {
            return false;
        }
        String insertStr = "insert into " + AuthoritiesDB.TABLE + " (" + FIELDS + ") values (?,?,?,?,?)";
        PreparedStatement statement = db.prepareStatement(insertStr);
        statement.setString(1, authority.getName());
        statement.setString(2, authority.getShortName());
        statement.setString(3, authority.getSmsNumString());
        statement.setString(4, authority.getEmailString());
        statement.setString(5, authority.getTimezone());
        StatementChecker.push(statement, "AuthorityDB.addAuthority");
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


    public static boolean renameAuthority(String oldAuthShortName, String NewAuthShortName, String newAuthName, Connection conn) {
        boolean success = false;

        // Not implemented; always reports failure.

        return success;
    }


    /**
     * A row counts as a match when either its short name or its name equals the authority's, so an
     * authority with a known name but a new short name is still reported as present. The method
     * checks only whether at least one such row exists.
     */
    public static boolean hasAuthority(Authority authority, Connection db) throws SQLException {
        String findStr = "select " + SHOTNAME_COL + " from " + AuthoritiesDB.TABLE +
                " where " + SHOTNAME_COL + "=? or " + NAME_COL + "=?";
        PreparedStatement prep;
        ResultSet result;

        if(db == null) {
            throw new SQLException("hasAuthority: No connection to Database");
        }

        prep = db.prepareStatement(findStr);
        StatementChecker.push(prep, "AuthoritysDB.hasAuthority");
        prep.setString(1, authority.getShortName());
        prep.setString(2, authority.getName());

        result = null;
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

        StatementChecker.push(result, "AuthoritysDB.hasAuthority");
        boolean found = result.next();

        result.close();
        prep.close();
        StatementChecker.pop(result);
        StatementChecker.pop(prep);
        return found;
    }
}
