/*
 * Keeps per-site wave-unit definitions (a units code of up to two characters, a frequency range in
 * Hz and an emailsId) in the alertUnits table, each row keyed by an auto-increment id.
 * getWavesAndTestsForSite loads a site's units and then fetches each one's tests from AlertTestDB
 * by that id, so the id links the two tables. update picks insert or update by whether the id is
 * zero and returns the generated key for new rows, so callers can store tests under it. As with
 * the sibling tables, create attempts the CREATE TABLE once per class load, and statements are
 * registered with StatementChecker and closed through Utils.closeResultsAndPrep.
 */
package com.garderel.database.eqalert;

import com.garderel.database.StatementChecker;
import com.garderel.database.Utils;
import com.garderel.database.create.BuildDB;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains the rules and thresholds for sending out email for a particular
 * seismograph_station (aka site)
 *
 */
public class AlertUnitsDB {

  private static final String SITE = "site";
  private static final String UNITS = "units";
  private static final String MIN_HZ = "minHz";
  private static final String MAX_HZ = "maxHz";
  private static final String ID = "id";
  private static final String EMAILS_ID = "emailsId";
  private static final String TABLE = "alertUnits";
  private static final String FIELDS = SITE + ","
          + UNITS + "," + MIN_HZ + "," + MAX_HZ + "," + EMAILS_ID;
  /**
   * Set after the first create attempt whether or not it succeeded, so creation is never retried.
   */
  private static boolean _tableCreated = false;

    /**
     * units holds up to two characters, which makeWaveUnitsPOJO splits into the units and
     * accelUnits characters.
     */
    private static final String CREATE = "CREATE TABLE " + TABLE + " (" + SITE
          + " varchar(10) NOT NULL, " + UNITS + " varchar(2) NOT NULL, " + MIN_HZ
          + " float, " + MAX_HZ + " float, " + EMAILS_ID 
          + " integer default 1, " + ID + " INTEGER PRIMARY KEY AUTO_INCREMENT);";

  /**
   * A row that fails conversion is logged and skipped; a failed query is logged and rethrown. The
   * finally block closes the result and statement on every path, including when either is still
   * null.
   */
  public static ArrayList<UnitsPOJO> getWaveUnitsForSite(
          String siteName, Connection conn) throws SQLException {
    create(conn);
     ResultSet result = null;
    PreparedStatement prep = null;
    ArrayList<UnitsPOJO> waveUnits = new ArrayList<>();
     try {
      String selectString = "SELECT * FROM " + TABLE + " WHERE " + SITE + "=?";
    	prep = conn.prepareStatement(selectString);
      StatementChecker.push(prep, "AlertUnitsDB.getWaveUnitsForSite");
      prep.setString(1, siteName);
      result = null;
        result = prep.executeQuery();
        StatementChecker.push(result, "AlertUnitsDB.getWaveUnitsForSite");
        while (result.next()) {
          try {
            UnitsPOJO wave = makeWaveUnitsPOJO(result);
            waveUnits.add(wave);
          } catch (SQLException ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
          }
        }
    } catch (SQLException sqle) {
      LogFile.debug(sqle.getMessage());
      sqle.printStackTrace(System.out);
      throw sqle;
    } finally {
      Utils.closeResultsAndPrep(result, prep);
    }
   return waveUnits; 
  }
  
  /**
   * If fetching tests for one units row fails, the error is logged, setTests is not called for
   * that row, and the remaining rows are still processed.
   */
  public static ArrayList<UnitsPOJO> getWavesAndTestsForSite(
          String site, Connection conn) throws SQLException {
    create(conn);
    ArrayList<UnitsPOJO> waves = getWaveUnitsForSite(site, conn);
    for (UnitsPOJO wave : waves) {
      try {
        wave.setTests(AlertTestDB.getTestsForUnits(wave.getId(), conn));
      } catch (SQLException ex) {
        Logger.getLogger(AlertUnitsDB.class.getName())
              .log(Level.SEVERE, null, ex);
      }
    }
    return waves;
  }
  
  /**
   * Get all Wave unit definitions for all sites. NOTE- does not retrieve
   * the tests for those units.
   * @return ArrayList of all waveunits, one per site/definition
   * @throws SQLException 
   */
  public static ArrayList<UnitsPOJO> getAllUnits(Connection conn) throws SQLException {
     create(conn);
     ResultSet result = null;
    PreparedStatement prep = null;
    ArrayList<UnitsPOJO> waveUnits = new ArrayList<>();
     try {
      String selectString = "SELECT * FROM " + TABLE ;
    	prep = conn.prepareStatement(selectString);
      StatementChecker.push(prep, "AlertUnitsDB.getWaveUnitsForSite");
      result = null;
        result = prep.executeQuery();
        StatementChecker.push(result, "AlertUnitsDB.getWaveUnitsForSite");
        // As in getWaveUnitsForSite, a bad row is logged and skipped rather than aborting the
        // whole load.
        while (result.next()) {
          try {
            UnitsPOJO wave = makeWaveUnitsPOJO(result);
             waveUnits.add(wave);  
          } catch (SQLException ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
          }  
        }
    } catch (SQLException sqle) {
      LogFile.debug(sqle.getMessage());
      sqle.printStackTrace(System.out);
      throw sqle;
    } finally {
      Utils.closeResultsAndPrep(result, prep);
    }
   return waveUnits;   
  }

  private static void create(Connection conn) {
    if (!_tableCreated) {
       BuildDB.createTable(conn, TABLE, CREATE);
      _tableCreated = true;
    }
  }

  /**
   * Splits the units string by position: for example "XY" gives units 'X' and accelUnits 'Y', "X"
   * gives 'X' and a space, and an empty string leaves both as spaces.
   */
  private static UnitsPOJO makeWaveUnitsPOJO(ResultSet result) throws SQLException {
    String sitename = result.getString(SITE);
    String unitsStr = result.getString(UNITS);
    float min = result.getFloat(MIN_HZ);
    float max = result.getFloat(MAX_HZ);
    // This generated id is the key that getTestsForUnits, update and delete use.
    int id = result.getInt(ID);
    int emailsId = result.getInt(EMAILS_ID);
    char units = ' ';
    char accelUnits = ' ';
    if (unitsStr.length() > 0) {
      units = unitsStr.charAt(0);
    }
    if (unitsStr.length() > 1) {
      accelUnits = unitsStr.charAt(1);
    }
    return new UnitsPOJO(sitename, emailsId, units, accelUnits, min, max, id);
  }

  
  /**
   * Update the wave units database. If the waveUnits ID is 0, then it is treated
   * as a new item, otherwise it is updated in the db
   * @param waveUnits WaveUnitsPOJO with all fields filled in.
   * @param site Site this it associated with
   */
  public static int update(UnitsPOJO waveUnits, String site, Connection db) {
    create(db);
    int id = waveUnits.getId();
    // An id of 0 marks a units row not yet in the table. The id returned for a new row is the
    // generated key, or 0 if the insert failed.
    if (id == 0) {
      id = addWaveUnits(waveUnits, site, db);
    } else {
      updateWaveUnits(waveUnits, site, db);
    }
    return id;
  }
  
  /**
   * Add wave units to database
   * @param waveUnits
   * @param site
   * @param db 
   */
  private static int addWaveUnits(UnitsPOJO waveUnits, String site, Connection db) {
   create(db);
   // Stays 0 if the insert or the key read fails, so the caller still sees the units as unsaved.
   int id = 0;
   PreparedStatement statement = null;
   ResultSet rs = null;
    try {
      String insertStr = "insert into " + TABLE + " (" + FIELDS + ")"
              + " values (?,?,?,?,?)";
      // RETURN_GENERATED_KEYS is needed so getGeneratedKeys can return the auto-increment id
      // below.
      statement = db.prepareStatement(insertStr, Statement.RETURN_GENERATED_KEYS);
      statement.setString(1, site);
      statement.setString(2, waveUnits.getUnitsString());
      statement.setFloat(3, waveUnits.getMinHz());
      statement.setFloat(4, waveUnits.getMaxHz());
      statement.setInt(5, waveUnits.getEmailsId());
      StatementChecker.push(statement, "AlertUnitsDB.addWaveUnits");
      statement.executeUpdate();
      // Unique id for the identifier that was inserted
      rs = statement.getGeneratedKeys();
      StatementChecker.push(rs, "AlertUnitsDB.addWaveUnits");
      // The result of next is not checked; if no key row comes back, getInt throws, the catch logs
      // it and 0 is returned.
      rs.next();
      id = rs.getInt(1);
    } catch (SQLException ex) {
      LogFile.debug("Error adding wave units to DB" + ex.getMessage());
      ex.printStackTrace(System.out);
    } finally {
      Utils.closeResultsAndPrep(rs, statement);
    }
    return id;
  }
  
  /**
   * Update existing waveUnits in db
   * @param waveUnits
   * @param db 
   */
  private static void updateWaveUnits(UnitsPOJO waveUnits, String site, Connection db) {
    create(db);
    try {
      String updateStmt = "UPDATE "  + TABLE +
              " SET " + SITE + "=?, " + UNITS + "=?, " +  MIN_HZ 
              + "=?, " + MAX_HZ + "=?, " + EMAILS_ID + "=? WHERE " + ID + "=?";

      // Matches the row by id and rewrites every column, including site. If no row has that id,
      // nothing changes and no error is raised.
      PreparedStatement prep = db.prepareStatement(updateStmt);
      StatementChecker.push(prep, "AlertUnitsDB.updateWaveUnits");
      // The inner finally closes the statement even when setting parameters or executing fails;
      // the outer catch only logs.
      try {

      prep.setString(1, site);
      prep.setString(2, waveUnits.getUnitsString());
      prep.setFloat(3, waveUnits.getMinHz());
      prep.setFloat(4, waveUnits.getMaxHz());
      prep.setInt(5, waveUnits.getEmailsId());
      prep.setInt(6, waveUnits.getId());
      prep.executeUpdate();
      } finally {
        Utils.closeResultsAndPrep(null, prep);
      }
    } catch (SQLException ex) {
      LogFile.debug("Error updating wave units in DB, id=" + waveUnits.getId() +
              ex.getMessage());
      ex.printStackTrace(System.out); 
    }  
  }
  
  /**
   * Removes one units row by id without calling create first. Tests stored in AlertTestDB under
   * this id are not removed here.
   */
  public static void delete(int id, Connection db) {
     PreparedStatement statement;
    try {
      String deleteStr = "delete from " + TABLE + " WHERE " + ID + "=?";
      statement = db.prepareStatement(deleteStr);
      StatementChecker.push(statement, "AlertUnitsDB.delete");
      try {
        statement.setInt(1, id);
        statement.executeUpdate();
      } finally {
        Utils.closeResultsAndPrep(null, statement);
      }
    } catch (SQLException ex) {
      LogFile.debug("Unable to delete old units" + ex.getMessage()); 
      ex.printStackTrace(System.out);
    }
  }
  
  /**
   * Delete all wave units
   * @param db 
   */
  public static void deleteAll(Connection db) throws SQLException {
    create(db);
    String deleteStr = "delete from " + TABLE;
    PreparedStatement statement = null;

    try {
      statement = db.prepareStatement(deleteStr);
      StatementChecker.push(statement, "AlertUnitsDB.deleteAll");
      statement.executeUpdate();
    } catch (SQLException e) {
      // On failure the statement is closed before rethrowing; on success it is closed after the
      // try.
      Utils.closeResultsAndPrep(null, statement);
      throw e;
    }
    Utils.closeResultsAndPrep(null, statement);
  }
  
}
