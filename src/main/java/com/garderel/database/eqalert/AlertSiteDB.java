/*
 * Stores alert sites (a name, an email list, an emailsId and a description) in the alertSites
 * table and keeps recently loaded or added sites in the static sitesCache. Every public method
 * first calls create, which attempts the CREATE TABLE through BuildDB once per class load.
 * getAllSites rebuilds the cache from the table and then attaches each site's priorities from
 * PrioritiesDB, picked by its emailsId. addSitesWithDelete empties the table and cache, then
 * inserts each site, assigning the next emailsId for that name when a site carries -1. Statements
 * and result sets are registered with StatementChecker and released through
 * Utils.closeResultsAndPrep.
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
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertSiteDB {
    
    private static final String NAME = "name";
    private static final String EMAILS = "emails";
    private static final String EMAILS_ID = "emailsId";
    private static final String DESCRIPTION = "description";
    private static final String TABLE = "alertSites";
    /**
     * Set after the first create attempt whether or not it succeeded, so later calls never retry
     * table creation.
     */
    private static boolean _tableCreated = false;
    private static final String FIELDS =
            NAME + "," + EMAILS + "," + EMAILS_ID + "," + DESCRIPTION;
    private static final String CREATE = "CREATE TABLE " + TABLE + "( " + 
            NAME + " varchar(10) NOT NULL, "+
            EMAILS + " varchar(255), " +
            EMAILS_ID + " int default 1, " + 
            DESCRIPTION + " varchar(255))";
    /**
     * Package-visible; cleared by deleteAllSites, appended to by addSite after each successful
     * insert, and replaced wholesale by getAllSites.
     */
    static ArrayList<SitePOJO> sitesCache = new ArrayList<>();


  
   /**
    * Returns every row whose name matches exactly; it neither touches sitesCache nor loads
    * priorities. A query error is logged and whatever rows were read so far, possibly none, are
    * returned.
    */
   public static ArrayList<SitePOJO> getSites(
           String name, Connection conn) {
     ArrayList<SitePOJO> sites = new ArrayList<>();
     create(conn);
     String selectString = "SELECT * FROM "
               + TABLE
               + " WHERE name=?";
     PreparedStatement selectSites = null;
     ResultSet result = null;
     SitePOJO site = null;
     try {
      selectSites = conn.prepareStatement(selectString);
      StatementChecker.push(selectSites, "AlertSiteDB.getSite");
      selectSites.setString(1, name);
      result = selectSites.executeQuery();
      StatementChecker.push(result, "AlertSiteDB.getSite");
      while (result.next()) {
        sites.add(makeSite(result));
      }
    } catch (SQLException ex) {
      Logger.getLogger(AlertSiteDB.class.getName())
              .log(Level.SEVERE, null, ex);
    }
    // Runs after the try/catch so the statement and result are released on success and after a
    // logged failure alike.
    Utils.closeResultsAndPrep(result, selectSites);
    return sites;
  }
  
  /**
   * Clear the database table of Sites, then add the list in
   * @param sites 
   */
  public static void addSitesWithDelete(ArrayList<SitePOJO> sites, Connection db) {
   
     create(db);
     try {
      // A failed delete is only logged; the inserts below still run, so old rows may remain next
      // to the new ones.
      deleteAllSites(db);
    } catch (SQLException ex) {
      LogFile.debug("Error deleting sites from DB" + ex.getMessage());
      LogFile.debug(ex.getStackTrace());
    }
    for (SitePOJO site : sites) {
     try {
        // Each insert stands alone: a failing site is logged and skipped, and the remaining sites
        // are still added.
        addSite(site, db);
      } catch (SQLException ex) {
        LogFile.debug("Error adding site to DB " + site.getCode() + ex.getMessage());
        LogFile.debug(ex.getStackTrace());
      }
    } 
  }

  
    private static void create(Connection conn) {
    if (!_tableCreated) {
      BuildDB.createTable(conn, TABLE, CREATE);
      _tableCreated = true;
    }
  }

  private static SitePOJO makeSite(ResultSet result) throws SQLException {
    String name = result.getString(NAME);
    String emails = result.getString(EMAILS);
    int emailsId = result.getInt(EMAILS_ID);
    String locString = result.getString(DESCRIPTION);
    return new SitePOJO(name, emails, emailsId, locString);
  }
  
  
  private static void addSite(SitePOJO site, Connection db) throws SQLException {
    // -1 marks an unassigned emailsId. For example, if rows for this name hold emailsIds 1 and 2,
    // MAX returns 2 and the site gets 3; getNextEmailId returns -1 itself on a query error, which
    // the second check turns into an exception.
    if (site.getEmailsId() == -1) {
      site.setEmailsId(getNextEmailId(site.getCode(), db));
      if (site.getEmailsId() == -1) {
        throw new SQLException("Could not get next emails id for " + site.getCode());
      }
    }
    String insertStr = "insert into " + TABLE + " (" + FIELDS + ")" + " values (?,?,?,?)";
    PreparedStatement statement = null;

    try {
      statement = db.prepareStatement(insertStr);
      statement.setString(1, site.getCode());
      statement.setString(2, site.getEmails());
      statement.setInt(3, site.getEmailsId());
      statement.setString(4, site.getDescription());
      StatementChecker.push(statement, "AlertSiteDB.addSite");
      statement.executeUpdate();
      // The cache only gains the site once the insert has succeeded.
      sitesCache.add(site);
    } catch (SQLException e) {
      Utils.closeResultsAndPrep(null, statement);
      throw e;
    }
    Utils.closeResultsAndPrep(null, statement);
  }
  
  public static void deleteAllSites(Connection db) throws SQLException {
    create(db);
    // The cache is emptied before the delete runs, so it is empty even if the delete then throws.
    sitesCache.clear();
    String deleteStr = "delete from " + TABLE;
    PreparedStatement statement = null;

    try {
      statement = db.prepareStatement(deleteStr);
      StatementChecker.push(statement, "AlertSiteDB.deleteAllSites");
      statement.executeUpdate();
    } catch (SQLException e) {
      Utils.closeResultsAndPrep(null, statement);
      throw e;
    }
    Utils.closeResultsAndPrep(null, statement);
  }
  
  public static ArrayList<SitePOJO> getAllSites(Connection conn) throws SQLException {
    create(conn);
    PreparedStatement selectSites = null;
    ResultSet result = null;
    // A new list replaces the cache rather than clearing it, so a list returned by an earlier call
    // is not emptied; the list returned here is the cache itself, so later addSite calls append to
    // it.
    sitesCache = new ArrayList<>();
    String selectString = "SELECT * FROM " + TABLE; 

    try {
      selectSites = conn.prepareStatement(selectString);
      StatementChecker.push(selectSites, "AlertSiteDB.getAllSites");
      result = selectSites.executeQuery();
      StatementChecker.push(result, "AlertSiteDB.getAllSites");
      // A row that fails conversion is logged and skipped; the rest are still loaded.
      while (result.next()) {
        try {
          SitePOJO site = makeSite(result);
          sitesCache.add(site);
        } catch (SQLException ex) {
          LogFile.add(ex.getMessage());
          LogFile.add(ex.getStackTrace());
        }
      }
    } catch (SQLException sqle) {
      LogFile.add(sqle.getMessage());
      LogFile.add(sqle.getStackTrace());
      Utils.closeResultsAndPrep(result, selectSites);
      throw sqle;
    }
    Utils.closeResultsAndPrep(result, selectSites);
    // Priorities are attached only after the select is closed, with one PrioritiesDB lookup per
    // site.
    addPriorities(sitesCache, conn);
    return sitesCache;
  }
  
  private static void addPriorities(ArrayList<SitePOJO> sites, Connection db) {
    create(db);
    for (SitePOJO site: sites) {
      try {
        HashMap<Integer, HashMap<Integer, String>> priorities =
                PrioritiesDB.getPriorities(site.getCode(), db);
        // The map is keyed by emails id; HashMap.get yields null when this site's emailsId has no
        // entry, and that null is what gets set.
        site.setPriorities(priorities.get(site.getEmailsId()));  
      } catch (SQLException ex) {
        LogFile.debug(ex.getMessage());
        LogFile.debug(ex.getStackTrace());
      }
    }
  }
  
  private static int getNextEmailId(String code, Connection conn) {
    String select = "SELECT MAX(" + EMAILS_ID + ") AS " + EMAILS_ID + 
            " FROM " + TABLE + " WHERE " + NAME + "=?";
    PreparedStatement selectId = null;
    ResultSet result = null;
    // The SQL MAX over no matching rows returns a single NULL, which getInt reads as 0, so a new
    // name gets 0 + 1 = 1.
    int id = 1; // Always start at 1, since that is always the default
    try {
      selectId = conn.prepareStatement(select);
      StatementChecker.push(selectId, "AlertSiteDB.getNextEmailId");
      selectId.setString(1, code);
      result = selectId.executeQuery();
      StatementChecker.push(result, "AlertSiteDB.getNextEmailId");
      if (result.next()) {
        int prev = result.getInt(EMAILS_ID);
        id = prev + 1;
      }
    } catch (SQLException ex) {
      Logger.getLogger(AlertSiteDB.class.getName())
              .log(Level.SEVERE, null, ex);
      // -1 tells addSite that no id could be computed.
      id = -1;
    }
    Utils.closeResultsAndPrep(result, selectId);
    return id;
  }
  
  
  
  
}
