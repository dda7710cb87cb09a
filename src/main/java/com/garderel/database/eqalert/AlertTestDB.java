/*
 * Stores alert tests, each a min/max range with a priority tied to a site name and a units id, in
 * the alertTests table. Reads filter by site or by units id and turn the rows into TestPOJO
 * objects through makeTestsFromResult, which also closes the statement and result. update replaces
 * all tests for one units id by deleting them and then inserting the new list, skipping any test
 * whose min equals its max. The table is created on first use through BuildDB, guarded by a static
 * flag that is set after the first attempt.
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
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Always access thru AlertUnitsDB, which keeps the ID#'s straight.
 *
 */
public class AlertTestDB {

  private static final String SITE = "site";
  private static final String MIN = "min";
  private static final String MAX = "max";
  private static final String UNITS_NUM = "unitsId";
  private static final String PRIORITY = "priority";
  private static final String TABLE = "alertTests";
  private static final String FIELDS = SITE + ","
          + MIN + "," + MAX + "," + UNITS_NUM + "," + PRIORITY;
  /**
   * Set after the first create attempt even if it failed, so creation is not retried in this class
   * load.
   */
  private static boolean _tableCreated = false;
  private static final String CREATE = "CREATE TABLE " + TABLE + " (" + SITE
          + " varchar(10) NOT NULL, " + MIN + " double, " + MAX + " double, "
          + UNITS_NUM + " int, " + PRIORITY + " SMALLINT(2), id INTEGER primary key AUTO_INCREMENT)";
  

  /**
   * Returns the tests whose site column equals siteName. On success makeTestsFromResult closes the
   * statement and result; on a query error they are closed here and the original exception is
   * rethrown.
   */
  public static ArrayList<TestPOJO> getTestsForSite(
          String siteName, Connection conn) throws SQLException {
    create(conn);
    String selectString = "SELECT * FROM " + TABLE + " WHERE " + SITE + "=?";
    PreparedStatement prep = conn.prepareStatement(selectString);
    StatementChecker.push(prep, "AlertSiteDB.getSite");
    prep.setString(1, siteName);
    ResultSet result = null;
    try {
      result = prep.executeQuery();
      StatementChecker.push(result, "AlertSiteDB.getSite");
      return makeTestsFromResult(result, prep);
    } catch (SQLException ex) {
      Logger.getLogger(AlertTestDB.class.getName())
              .log(Level.SEVERE, null, ex);
      Utils.closeResultsAndPrep(result, prep);
      throw ex;
    }

  }
  
    /**
     * Matches on the unitsId column, which holds the AlertUnitsDB row id. On failure the exception
     * is replaced by a new SQLException that carries only the original's text.
     */
    public static ArrayList<TestPOJO> getTestsForUnits(
          int unitsId, Connection conn) throws SQLException {
    create(conn);
    String selectString = "SELECT * FROM " + TABLE + " WHERE " + UNITS_NUM + "=?";
    PreparedStatement prep = conn.prepareStatement(selectString);
    StatementChecker.push(prep, "AlertTestDB.getTestsForUnits");
    prep.setInt(1, unitsId);
    ResultSet result = null;
    try {
      result = prep.executeQuery();
      StatementChecker.push(result, "AlertTestDB.getTestsForUnits");
      return makeTestsFromResult(result, prep);
    } catch (SQLException ex) {
     Utils.closeResultsAndPrep(result, prep);
    throw new SQLException(ex.toString());
    }

  }

  private static void create(Connection conn) {
    if (!_tableCreated) {
       BuildDB.createTable(conn, TABLE, CREATE);
      _tableCreated = true;
    }
  }

  /**
   * min and max are read as float although the columns are double, so values come back at float
   * precision; the site and id columns are not carried into the TestPOJO.
   */
  private static TestPOJO makeTest(ResultSet result) throws SQLException {
    int priority = result.getInt(PRIORITY);
    int unitsNum = result.getInt(UNITS_NUM);
    float min = result.getFloat(MIN);
    float max = result.getFloat(MAX);
    return new TestPOJO(priority, unitsNum, min, max);
  }
  
  /**
   * A row that fails conversion is logged and skipped. The result and statement are closed once
   * the loop ends, so callers must not use them afterwards.
   */
  private static ArrayList<TestPOJO> makeTestsFromResult(
          ResultSet result, PreparedStatement selectSites) throws SQLException {
    ArrayList<TestPOJO> tests = new ArrayList<>();
    while (result.next()) {

      try {
        TestPOJO test = makeTest(result);
        tests.add(test);
      } catch (SQLException ex) {
        LogFile.debug(ex.getMessage());
        ex.printStackTrace(System.out);
      }
    }
    Utils.closeResultsAndPrep(result, selectSites);
    return tests;
  }
  
  /**
   * Deletes before inserting, so if the inserts fail the old tests are already gone and the
   * failures are only logged.
   */
  public static void update(ArrayList<TestPOJO> tests, int waveId, String site,
          Connection db) {
    deleteTestsForRule(waveId, db);
    addTests(tests, site, waveId, db);
  }
  
  /**
   * waveId is matched against the unitsId column. Errors are logged, not thrown, so update
   * continues to the inserts regardless.
   */
  public static void deleteTestsForRule(int waveId, Connection db) {
    create(db);
    PreparedStatement statement = null;
    try {
      String deleteStr = "delete from " + TABLE + " WHERE " + UNITS_NUM + "=?";
      statement = db.prepareStatement(deleteStr);
      StatementChecker.push(statement, "AlertTestDB.deleteTestsForRule");
      statement.setInt(1, waveId);
      statement.executeUpdate();
      statement.close();
      // The statement is deregistered only after it closes; on failure the helper closes it
      // instead.
      StatementChecker.pop(statement);
    } catch (SQLException ex) {
      LogFile.debug("Unable to delete old tests" + ex.getMessage()); 
      Utils.closeResultsAndPrep(null, statement);
      ex.printStackTrace(System.out);
    }
  }
  
  /**
   * Removes every test for every site and units id.
   */
  public static void deleteAllTests(Connection db) throws SQLException {
    create(db);
    String deleteStr = "delete from " + TABLE;
    PreparedStatement statement = null;

    try {
      statement = db.prepareStatement(deleteStr);
      StatementChecker.push(statement, "AlertTestDB.deleteAllTests");
      statement.executeUpdate();
    } catch (SQLException e) {
      Utils.closeResultsAndPrep(null, statement);
      throw e;
    }
    Utils.closeResultsAndPrep(null, statement);
  }
  
  private static void addTests(ArrayList<TestPOJO> tests, String site,
          int waveId, Connection db) {
    create(db);
    for (TestPOJO test : tests) {
      try {
        // A range with min equal to max counts as no test; for example min 0 and max 0 is never
        // stored.
        if (test.getMin() != test.getMax()) { // don't save not test
          addTest(test, site, waveId, db);
        }
      } catch (SQLException ex) {
        LogFile.debug("Error adding test to DB " + ex.getMessage());
        ex.printStackTrace(System.out);
      }
    }
  }
  
  private static void addTest(TestPOJO test, String site,
          int waveId, Connection db) throws SQLException {
    // Placeholder order follows FIELDS: site, min, max, unitsId, priority.
    String insertStr = "insert into " + TABLE + " (" + FIELDS + ")"
            + " values (?,?,?,?,?)";
    PreparedStatement statement = db.prepareStatement(insertStr);
    statement.setString(1, site);
    statement.setDouble(2, test.getMin());
    statement.setDouble(3, test.getMax());
    // waveId goes into the unitsId column, linking this test to an AlertUnitsDB row.
    statement.setInt(4, waveId);
    statement.setInt(5, test.getPriority());
    StatementChecker.push(statement, "AlertTestDB.addSite");
    try {
      statement.executeUpdate();
    } catch (SQLException e) {
      Utils.closeResultsAndPrep(null, statement);
      throw e;
    }
    statement.close();
    StatementChecker.pop(statement);
  }
  
  
  
}
