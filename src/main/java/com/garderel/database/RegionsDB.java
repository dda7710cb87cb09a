/*
 * Reads and writes rows of the regions table through JDBC prepared statements and turns each
 * result row into a Region built from its name and id. The four lookups build a SELECT on the
 * shared column list, register the statement with StatementChecker and pass it to
 * statementToRegions, which runs the query, collects the rows and hands the result and statement
 * to Utils.closeResultsAndPrep. addRegions calls addRegion once per name. addRegion inserts only
 * when hasRegion finds no row with the same name and groupId. Every lookup and hasRegion throws
 * SQLException when the connection is null.
 */
package com.garderel.database;

import com.garderel.seismology.Region;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegionsDB {
    static final boolean DEBUG = false;
    private static final String ID_COL = "regionId";
    private static final String NAME_COL = "regionName";
    static final String TABLE = "regions";
    static final String FIELDS = "regionId,regionName";
    /**
     * Base query for every lookup: callers either append a WHERE clause or run it as it stands.
     */
    static final String SELECT = "SELECT " + FIELDS + " from " + TABLE;

   /**
    * Find regions that match a given string
    * 
    * @param where
    * @param db
    * @return
    * @throws SQLException 
    */
   public static ArrayList<Region> getRegionsWhere(String where, Connection db) throws SQLException {
        if (db == null) {
             throw new SQLException("No connection to Database");
        }
        // The where argument is appended verbatim after WHERE with nothing bound, so it must be a
        // complete SQL condition over the table's columns, for example groupId=3.
        String sql = SELECT + " WHERE " + where;
        PreparedStatement prep = db.prepareStatement(sql);
        // The statement is not closed here; statementToRegions closes it after reading the rows.
        StatementChecker.push(prep, "RegionsDB.getRegionsWhere");
        return statementToRegions(prep);
   }
   /**
    * Get a particular region
    * 
    * @param regionId
    * @param db
    * @return
    * @throws SQLException 
    */
   public static Region getRegion(int regionId, Connection db) throws SQLException {
        if (db == null) {
             throw new SQLException("No connection to Database");
        }
        String sql = SELECT + " WHERE " + ID_COL + "=?";
        PreparedStatement prep = db.prepareStatement(sql);
        prep.setInt(1, regionId);
        StatementChecker.push(prep, "RegionsDB.getRegion");
        // When several rows share the id only the first one read is returned; an empty result
        // gives null, so callers must check for null.
        ArrayList<Region> regions = statementToRegions(prep);
        if (regions.size() > 0) {
            return regions.get(0);
        }
        return null;
   }
   
   /**
    * Find group regions that match a given string
    * 
    * @param groupId
    * @param db
    * @return
    * @throws SQLException 
    */
   public static ArrayList<Region> getRegions(int groupId, Connection db) throws SQLException {
        if (db == null) {
             throw new SQLException("No connection to Database");
        }
        // The filter is on groupId, but the Regions built from the rows carry only the name and
        // regionId.
        String sql = SELECT + " WHERE groupId=?";
        PreparedStatement prep = db.prepareStatement(sql);
        prep.setInt(1, groupId);
        StatementChecker.push(prep, "RegionsDB.getRegion");
        return statementToRegions(prep);
   }
   
      /**
    * Find all regions 
    * 
    * @param db
    * @return
    * @throws SQLException 
    */
   public static ArrayList<Region> getRegions(Connection db) throws SQLException {
        if (db == null) {
             throw new SQLException("No connection to Database");
        }
        // No WHERE clause, so every row in the table becomes a Region.
        String sql = SELECT;
        PreparedStatement prep = db.prepareStatement(sql);
        StatementChecker.push(prep, "RegionsDB.getRegion");
        return statementToRegions(prep);
   }
   
    /**
    * Take a statement for getting regions and use to get full list
    * @param prep
    * @return ArrayList of regions
    * @throws SQLException 
    */
   private static ArrayList<Region> statementToRegions(PreparedStatement prep) throws SQLException {   
        ResultSet result = null;
        ArrayList<Region> regions = new ArrayList<Region>();
        try {
            result = prep.executeQuery();
            StatementChecker.push(result, "RegionsDB.statementToRegions");
            while (result != null && result.next()) {
                // A row whose columns cannot be read is logged and skipped, so the list can hold
                // fewer entries than the query returned instead of the whole call failing.
                try {
                    String name = result.getString(NAME_COL);
                    int id = result.getInt(ID_COL);
                    Region region = new Region(name, id);
                    regions.add(region);
                } catch (SQLException ex) {
                    LogFile.debug(ex.getMessage());
                    ex.printStackTrace(System.out);
                }
            }
         }  catch (SQLException ex) {
            // On a query failure the result and statement are closed, and the exception is
            // rethrown as a new SQLException built only from the text of the original.
            Logger.getLogger(RegionsDB.class.getName()).log(Level.SEVERE, null, ex);
            Utils.closeResultsAndPrep(result, prep);
            throw new SQLException(ex.toString());
        }
        // The success path also closes here, so callers of statementToRegions never close the
        // statement themselves.
        Utils.closeResultsAndPrep(result, prep);
        return regions;
   }

   /**
    * Add regions
    * @param regions
    * @param groupId
    * @param db
    * @throws SQLException 
    */
    public static void addRegions(String[] regions, int groupId, Connection db) throws SQLException {
       // A null array does nothing. Each name goes through addRegion, so names already present for
       // the group are skipped, and an exception on one name stops the loop without undoing
       // inserts made for earlier names.
       if (regions != null) {
           for (String r : regions) {
               addRegion(r, groupId, db);
           }
       }
    }
    
    public static void addRegion(String name, int groupId, Connection db) throws SQLException {
       // The existence check and the insert are separate statements. regionId is not supplied, so
       // its value comes from the table's definition.
       if (!hasRegion(name, groupId, db)) {
            String insertStr = "insert into " + RegionsDB.TABLE + " (regionName, groupId) values (?,?)";
            PreparedStatement statement = db.prepareStatement(insertStr);
            statement.setString(1, name);
            statement.setInt(2, groupId);
            StatementChecker.push(statement, "RegionDB.addRegion");
            // On both paths the statement is closed and popped from StatementChecker. A failure is
            // logged with its SQL state and rethrown unchanged.
            try {
                statement.executeUpdate();
                statement.close();
                StatementChecker.pop(statement);
            } catch (SQLException sqle) {
                LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
                statement.close();
                StatementChecker.pop(statement);
                throw sqle;
            }
       }
    }
   
    /**
     * Look up whether a region with the given name is present
     * @param name Name of region
     * @return True if region in database
     */
    public static boolean hasRegion(String name, int groupId, Connection db) throws SQLException {
        // The match needs both name and groupId, so the same name stored under another group
        // counts as absent.
        String findStr = "select regionName from " + RegionsDB.TABLE + " where regionName=? AND groupId=?";
        boolean found;
        if (db == null) {
             throw new SQLException("No connection to Database");
        } 
        PreparedStatement prep = db.prepareStatement(findStr);
        StatementChecker.push(prep, "RegionsDB.hasRegion");
        prep.setString(1, name);
        prep.setInt(2, groupId);
        ResultSet result = null;
        try {
            result = prep.executeQuery();
            StatementChecker.push(result, "RegionsDB.getRegions");
            // found is true when at least one matching row exists.
            found = result.next();
        } catch (SQLException ex) {
            Logger.getLogger(RegionsDB.class.getName()).log(Level.SEVERE, null, ex);
            Utils.closeResultsAndPrep(result, prep);
            throw new SQLException(ex.toString());
        }
        Utils.closeResultsAndPrep(result, prep);
        return found;
    }
}
