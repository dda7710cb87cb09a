/*
 * Reads, writes and deletes rows of the locationmagnitudes table, turning each row into one of
 * five Magnitude subclasses by its type code and back. The value column may be named differently,
 * so getValueColumnName looks it up through JDBC metadata and caches it in two static fields tied
 * to the last connection. Both getMagnitudes and addMagnitude call it before building their SQL.
 * put feeds a list of magnitudes through addMagnitude one at a time, and deleteMagnitude removes
 * every row for a location code. Each statement and result set is pushed to StatementChecker when
 * opened and popped after it is closed.
 */
package com.garderel.database;

import com.garderel.seismology.Magnitude;
import com.garderel.seismology.MagnitudeMB;
import com.garderel.seismology.MagnitudeMD;
import com.garderel.seismology.MagnitudeML;
import com.garderel.seismology.MagnitudeMLv;
import com.garderel.seismology.MagnitudeMS;
import com.garderel.seismology.Seismograph;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;

public class MagnitudeDB {

    /**
     * Cache for getValueColumnName: fValueKeyword holds the column name found for fLastConnection
     * and is cleared whenever a different connection is passed. Only one connection is remembered,
     * so alternating between two connections repeats the metadata query on every switch.
     */
    static String fValueKeyword = null;
    static Connection fLastConnection = null;
    /**
     * 1-based positions of columns in the select list built by getMagnitudes; they must stay in
     * step with that column order, e.g. the value column is sixth, so MAGVALUE is 6.
     */
    private static final int SG_STATION = 3;
    private static final int MAGNITUDE_TYPE = 5;
    private static final int MAGVALUE = 6;
    private static final int UNCERTAINTY = 7;
    private static final int ATTRIBUTE1 = 8;
    private static final int ATTRIBUTE1_UNCERT = 9;
    private static final int ATTRIBUTE2 = 10;
    private static final int ATTRIBUTE2_UNCERT = 11;
    private static final int COMMENT = 12;
    private static final int EQUATION = 13;
    private static final int USE = 14;

    /**
     * Derives the count from the next location code minus one, e.g. a next code of 42 gives 41; it
     * asks LocationDB, not the magnitudes table.
     */
    public int getNumRows(Connection db) throws SQLException {
        return LocationDB.getNextLocationCode(db) - 1;
    }

    /**
     * Shares the signature of MergeableTable.put. Each element must be a Magnitude or the cast
     * throws. It is stored under its own locationCode shifted by locOffset, so a magnitude with
     * code 5 and an offset of 100 lands under 105. Rows are inserted one at a time, each with its
     * own statement, and an SQLException stops the loop after the earlier rows have already been
     * sent.
     */
    public void put(LinkedList rows, int eventOffset, int locOffset,
            int arrOffset,
            Connection db) throws SQLException {
        Iterator iter = rows.iterator();
        while (iter.hasNext()) {
            Magnitude mag = (Magnitude) iter.next();
            addMagnitude(mag.locationCode + locOffset, mag, db);
        }
    }

    /** Gets the name of the value column in the database's location
     * magnitudes table. The column may be called either 'value' or
     * 'magValue'; 'magValue' is assumed if neither is found.
     * The result is cached per connection.
     * 
     * @param db Connection to the database
     * @return String containing the name of the magnitude value column.
     * @throws SQLException 
     */
    public static String getValueColumnName(Connection db) throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        // Reset the cache when the connection differs from the last one, since another database
        // may name the column differently.
        if (fLastConnection != db) {
            fValueKeyword = null;
            fLastConnection = db;
        }
        if (fValueKeyword != null) {
            return fValueKeyword;
        }

        ResultSet result;
        DatabaseMetaData dmd = db.getMetaData();
        // Lists every column of locationmagnitudes in the connection's catalog; column 4 of each
        // metadata row is COLUMN_NAME.
        result = dmd.getColumns(db.getCatalog(), null, "locationmagnitudes", null);
        StatementChecker.push(result, "MagnitudeDB.getValueColumnName");
        while (result.next()) {
            String columnName = result.getString(4);
            // The match ignores case, but the name is cached as the database spells it, e.g.
            // 'MAGVALUE', and that spelling is what later SQL splices in.
            if (columnName.equalsIgnoreCase("value")
                    || columnName.equalsIgnoreCase("magValue")) {
                result.close();
                StatementChecker.pop(result);
                fValueKeyword = columnName;
                return fValueKeyword;
            }
        }
        result.close();
        StatementChecker.pop(result);
        if (fValueKeyword == null) {
            // No matching column: fall back to 'magValue', which is cached too, so the metadata
            // query is not repeated for this connection.
            fValueKeyword = "magValue";
        }
        return fValueKeyword;
    }

    /** 
     * Get a linked list of all the magnitudes associated with a given event
     * Fills in a list of magnitudes
     * @param locationCode code of event
     * @param magnitudes list of magnitude objects
     * @param db database connection
     */
    public static void getMagnitudes(int locationCode,
            LinkedList<Magnitude> magnitudes,
            Connection db) throws SQLException {
        ResultSet results;

        // A null list is reported on standard output and the method returns without querying;
        // nothing is thrown.
        if (magnitudes == null) {
            System.out.println("NULL MAGS");
            return;
        }
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        String value = getValueColumnName(db);

        // The select order fixes the positions read through the constants above. The value
        // column's name is spliced in from getValueColumnName rather than bound, because a
        // parameter cannot name a column.
        String SELECT_STRING = "select locationCode,source,sgStation,magnitudeCalcDate,magnitudeType,"
                + value
                + ",uncertainty,attribute1,attribute1Uncertainty,attribute2,"
                + "attribute2uncertainty,comment,equation,active "
                + "from locationmagnitudes where locationCode = ? order by sgStation";
        int locationcodePosition = 1;
        // Called once before any row is read; each row's station is then looked up with
        // SiteDB.getSite.
        SiteDB.getSites(db);

        PreparedStatement statement;
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "MagnitudeDB.getMagnitudes");
        // If binding or executing fails, the statement is closed and popped here before the
        // rethrow, because the later cleanup only runs once a result set exists.
        try {
            statement.setInt(locationcodePosition, locationCode);

            results = statement.executeQuery();
        } catch (SQLException e) {
            statement.close();
            StatementChecker.pop(statement);
            throw e;
        }
        StatementChecker.push(results, "MagnitudeDB.getMagnitudes");
        try {
            while (results.next()) {
                // The type is trimmed and upper-cased before the switch, so ' mlv' and 'MLv' both
                // match 'MLV'. A type outside the five cases adds nothing, and the row is skipped
                // silently. A null type throws here.
                String magnitudeType = results.getString(MAGNITUDE_TYPE).trim().toUpperCase();
                // getFloat returns 0 for SQL NULL, so missing values and attributes arrive as 0.
                float magValue = results.getFloat(MAGVALUE);
                float uncert = results.getFloat(UNCERTAINTY);
                String equation = results.getString(EQUATION);
                float attrib1 = results.getFloat(ATTRIBUTE1);
                float attrib1Unc = results.getFloat(ATTRIBUTE1_UNCERT);
                float attrib2 = results.getFloat(ATTRIBUTE2);
                float attrib2Unc = results.getFloat(ATTRIBUTE2_UNCERT);
                String comment = results.getString(COMMENT);
                String sitename = results.getString(SG_STATION);
                Seismograph seismo = SiteDB.getSite(sitename, db);
                boolean use = results.getBoolean(USE);

                // Each constructor takes a different subset of the columns in its own order: MLv,
                // MD, MS and MB take no attribute2, and MS and MB take no equation.
                switch (magnitudeType) {
                    case "ML":
                        MagnitudeML magnitude = new MagnitudeML(seismo, magValue, uncert, equation,
                                attrib1, attrib1Unc, attrib2, attrib2Unc, comment);
                        magnitude.setUse(use);
                        magnitude.locationCode = locationCode;
                        magnitudes.add(magnitude);
                        break;
                    case "MLV":
                        MagnitudeMLv magnitudelv = new MagnitudeMLv(magValue, uncert, seismo, attrib1, attrib1Unc,
                                comment, equation);
                        magnitudelv.setUse(use);
                        magnitudelv.locationCode = locationCode;
                        magnitudes.add(magnitudelv);
                        break;
                    case "MD":
                        MagnitudeMD magnitudeMD = new MagnitudeMD(seismo, magValue, uncert, equation,
                                attrib1, attrib1Unc, comment);
                        magnitudeMD.setUse(use);
                        magnitudeMD.locationCode = locationCode;
                        magnitudes.add(magnitudeMD);
                        break;
                    case "MS":
                        MagnitudeMS magnitudeMS = new MagnitudeMS(seismo, magValue, uncert,
                                attrib1, attrib1Unc, comment);
                        magnitudeMS.setUse(use);
                        magnitudeMS.locationCode = locationCode;
                        magnitudes.add(magnitudeMS);
                        break;
                    case "MB":
                        MagnitudeMB magnitudeMB = new MagnitudeMB(seismo, magValue, uncert,
                                attrib1, attrib1Unc, comment);
                        magnitudeMB.setUse(use);
                        magnitudeMB.locationCode = locationCode;
                        magnitudes.add(magnitudeMB);
                        break;
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace(System.out);
            Utils.closeResultsAndPrep(results, statement);
            throw e;
        }
        Utils.closeResultsAndPrep(results, statement);
    }

    /**
     * Add a magnitude to the database
     * @param locationCode code for location
     * @param magnitude magnitude object to add
     * @param db database connection
     * @throws SQLException
     */
    public static void addMagnitude(int locationCode, Magnitude magnitude, Connection db)
            throws SQLException {
        // A null magnitude is ignored without touching the database.
        if (magnitude == null) {
            return;
        }

        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        String value = getValueColumnName(db);
        // The name is spliced into SQL, so it must end in "alue". "value" and "magValue" pass. The
        // check ignores case, as getValueColumnName does, so "VALUE" passes too.
        if (!value.toLowerCase().endsWith("alue")) {
            throw new SQLException("locationMagnitude.magValue has the name \"" + value + "\", which doesnt make sense.");
        }

        PreparedStatement insertMagnitude;

        // Fourteen placeholders in the same column order that getMagnitudes reads, so a row
        // written here maps back through the position constants.
        String insertString = "insert into locationmagnitudes (locationCode,source,sgStation,magnitudeCalcDate,"
                + "magnitudeType,"
                + value
                + ",uncertainty,attribute1,attribute1uncertainty,"
                + "attribute2,attribute2uncertainty,Comment,equation,active) "
                + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        insertMagnitude = db.prepareStatement(insertString);
        StatementChecker.push(insertMagnitude, "MagnituderDB.addMagnitude");

        // Added to every parameter index; at 0 the indices are the plain 1-based positions.
        int offset = 0;

        SeisCalendar cal = new SeisCalendar();

        insertMagnitude.setInt(1 + offset, locationCode);
        // The source column always gets a single space.
        insertMagnitude.setString(2 + offset, " ");
        // The station code is stored trimmed; a magnitude without a seismograph throws here before
        // anything is executed.
        String sitecode = magnitude.getSeismograph().getCode().trim();
        insertMagnitude.setString(3 + offset, sitecode);
        insertMagnitude.setTimestamp(4 + offset, cal.getTimestamp());

        insertMagnitude.setString(5 + offset, magnitude.getType().trim());
        insertMagnitude.setDouble(6 + offset, magnitude.getValue());

        insertMagnitude.setDouble(7 + offset, magnitude.getUnc());
        // Which attribute columns are filled depends on the type string, and the cast relies on
        // it, so a type code that disagrees with the object's class throws ClassCastException.
        // Only ML fills columns 10 and 11; the other four types set them to SQL NULL.
        if (magnitude.getType().equalsIgnoreCase("ML")) {
            MagnitudeML ml = (MagnitudeML) magnitude;
            insertMagnitude.setDouble(8 + offset, ml.getAmplitude());
            insertMagnitude.setDouble(9 + offset, ml.getAmplitudeUnc());
            insertMagnitude.setDouble(10 + offset, ml.getFrequency());
            insertMagnitude.setDouble(11 + offset, ml.getFrequencyUnc());
        }
        // This chain is separate from the ML test above; for 'ML' none of its branches match, so
        // the ML values stand.
        if (magnitude.getType().equalsIgnoreCase("MLv")) {
            MagnitudeMLv ml = (MagnitudeMLv) magnitude;
            insertMagnitude.setDouble(8 + offset, ml.getPeak());
            insertMagnitude.setDouble(9 + offset, ml.getPeakUnc());
            insertMagnitude.setNull(10 + offset, Types.DOUBLE);
            insertMagnitude.setNull(11 + offset, Types.DOUBLE);
        } else if (magnitude.getType().equalsIgnoreCase("MD")) {
            MagnitudeMD md = (MagnitudeMD) magnitude;
            insertMagnitude.setDouble(8 + offset, md.getDuration());
            insertMagnitude.setDouble(9 + offset, md.getDurationUnc());
            insertMagnitude.setNull(10 + offset, Types.DOUBLE);
            insertMagnitude.setNull(11 + offset, Types.DOUBLE);
        } else if (magnitude.getType().equalsIgnoreCase("MS")) {
            MagnitudeMS ms = (MagnitudeMS) magnitude;
            insertMagnitude.setDouble(8 + offset, ms.getAmp());
            insertMagnitude.setDouble(9 + offset, ms.getAmpUnc());
            insertMagnitude.setNull(10 + offset, Types.DOUBLE);
            insertMagnitude.setNull(11 + offset, Types.DOUBLE);
        } else if (magnitude.getType().equalsIgnoreCase("MB")) {
            MagnitudeMB mb = (MagnitudeMB) magnitude;
            insertMagnitude.setDouble(8 + offset, mb.getAmp());
            insertMagnitude.setDouble(9 + offset, mb.getAmpUnc());
            insertMagnitude.setNull(10 + offset, Types.DOUBLE);
            insertMagnitude.setNull(11 + offset, Types.DOUBLE);
        }

        // A null comment or equation is stored as a single space, so getMagnitudes later returns '
        // ' for it rather than null.
        if (magnitude.getComment() != null) {
            insertMagnitude.setString(12 + offset, magnitude.getComment());
        } else {
            insertMagnitude.setString(12 + offset, " ");
        }

        if (magnitude.getEquation() != null) {
            insertMagnitude.setString(13 + offset, magnitude.getEquation());
        } else {
            insertMagnitude.setString(13 + offset, " ");
        }

        insertMagnitude.setBoolean(14 + offset, magnitude.use());

        // On both success and failure the statement is closed and popped; a failure is logged with
        // its SQL state before being rethrown.
        try {
            insertMagnitude.executeUpdate();
            insertMagnitude.close();
            StatementChecker.pop(insertMagnitude);
        } catch (SQLException sqle) {
            LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
            insertMagnitude.close();
            StatementChecker.pop(insertMagnitude);
            throw sqle;
        }
    }

    /** Delete all the magnitudes associated with an event
     * 
     * @param locationCode code of the event's location
     * @param db Connection to the database
     */
    public static void deleteMagnitude(int locationCode, Connection db)
            throws SQLException {
        if (db == null) {
            throw new SQLException("No connection to Database");
        }

        // The int location code is concatenated into the SQL rather than bound. Every row with
        // that code is removed, and zero matching rows is not an error.
        PreparedStatement delete
                = db.prepareStatement("delete from locationmagnitudes where "
                        + "locationCode = " + locationCode);
        StatementChecker.push(delete, "MagnitudeDB.deleteMagnitude");
        // finally closes and pops the statement whether or not the delete succeeds.
        try {
            delete.executeUpdate();
        } finally {
            delete.close();
            StatementChecker.pop(delete);
        }
    }
}
