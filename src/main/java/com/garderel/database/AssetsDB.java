/*
 * Static helpers that build SQL for the assets table and the areaCoOrdinates table, read rows into
 * Site and Area objects, insert new ones and search for assets near a point. Each finder prepares
 * and binds a statement and hands it to statementToAssets, which turns rows into assets and then
 * loads each area's ordered coordinates through getPositions. The nearest-asset searches call
 * getAssetsInBoundary with boxes that grow around the point until enough assets turn up.
 * Statements and result sets are pushed to StatementChecker when opened and popped when closed.
 * The fRecent fields are static state that each nearest search overwrites.
 */
package com.garderel.database;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Area;
import com.garderel.seismology.Asset;
import com.garderel.seismology.Site;
import com.garderel.util.LogFile;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The assets DB class interfaces to the assets database, or to any database
 * table with which it shares the same structure, to provide easy access to the
 * fields of the assets table by providing insert, update, find, and their
 * associated field sql code. The class represents a 'cookbook' of one -- or
 * possible more -- ways of generating the SQL code to do that task, and saves
 * the user from having to remember exact write code for these actions multiple
 * times.
 *
 */

public class AssetsDB {
  static final boolean DEBUG = false;

  // variables for the field names
  private static final String RISK_COL = "risk";

  private static final String AUTHORITY_COL = "authShortName"; // Note in
                                                               // Database it's
                                                               // "authShortName"

  private static final String GROUP_COL = "groupId";

  private static final String LONGITUDE_COL = "longitude";

  private static final String LATITUDE_COL = "latitude";

  private static final String NAME_COL = "assetName";

  private static final String TYPE_COL = "type";

  private static final String AREA_ID_COL = "areaId";

  private static final String REGION_COL = "region";

  private static final String SHOW_COL = "showOnTemplate";

  public static final String MIN_MMI_COL = "minMmi";

  private static final String ID_COL = "_Id";

  // variables for the field types
  private static final String SITE_TYPE = "P"; // Point

  private static final String AREA_TYPE = "A";

  private static final String LINE_TYPE = "L";

  /**
   * Name of the table that every asset query and insert targets; the generalAssets variants join
   * it to generalgroups.
   */
  static final String TABLE = "assets";

  // must be same order in fields and in SELECT etc.
  static final String FIELDS;
  static {
    // Eleven column names, comma separated, in the same order as the column lists of the insert
    // statements in addAsset.
    StringBuilder sb = new StringBuilder();
    sb.append(NAME_COL).append(",");
    sb.append(LATITUDE_COL).append(",");
    sb.append(LONGITUDE_COL).append(",");
    sb.append(GROUP_COL).append(",");
    sb.append(AUTHORITY_COL).append(",");
    sb.append(RISK_COL).append(",");
    sb.append(TYPE_COL).append(",");
    sb.append(AREA_ID_COL).append(",");
    sb.append(REGION_COL).append(",");
    sb.append(SHOW_COL).append(",");
    sb.append(MIN_MMI_COL);
    FIELDS = sb.toString();
  }

  /**
   * Selects every column, so statementToAssets reads values by column name rather than by
   * position.
   */
  static final String SELECT = "SELECT * from " + TABLE;

  static final String FIELDS_JOIN;
  static {
    StringBuilder sb = new StringBuilder();
    sb.append(NAME_COL).append(",");
    sb.append(LATITUDE_COL).append(",");
    sb.append(LONGITUDE_COL).append(",");
    // The group and authority columns carry the alias A because the joined generalgroups table
    // also has groupId and authShortName, and unqualified names would be ambiguous.
    sb.append("A.").append(GROUP_COL).append(",");
    sb.append("A.").append(AUTHORITY_COL).append(",");
    sb.append(RISK_COL).append(",");
    sb.append(TYPE_COL).append(",");
    sb.append(AREA_ID_COL).append(",");
    sb.append(REGION_COL).append(",");
    sb.append(SHOW_COL).append(",");
    sb.append(MIN_MMI_COL);
    FIELDS_JOIN = sb.toString();
  }

  static final String SELECT_JOIN;
  static {
    StringBuilder sb = new StringBuilder();
    // Aliases assets as A and ends with a space so that a join clause can be appended directly, as
    // SELECT_BOX_SQL_GEN and getGeneralAreas do.
    sb.append("SELECT ").append(FIELDS_JOIN).append(" from ").append(TABLE).append(" A ");
    SELECT_JOIN = sb.toString();
  }

  static final String CO_ORDS_TABLE = "areaCoOrdinates";

  // must be same order in fields and in SELECT etc.
  static final String CO_ORDS_FIELDS;
  static {
    StringBuilder sb = new StringBuilder();
    sb.append(AREA_ID_COL).append(",");
    sb.append(LATITUDE_COL).append(",");
    sb.append(LONGITUDE_COL).append(",");
    sb.append("_id");
    CO_ORDS_FIELDS = sb.toString();
  }

  static final String CO_ORDS_SELECT;
  static {
    StringBuilder sb = new StringBuilder();
    // Has no filter here; getPositions appends its own WHERE and ORDER BY to this text.
    sb.append("SELECT ").append(CO_ORDS_FIELDS).append(" from ").append(CO_ORDS_TABLE);
    CO_ORDS_SELECT = sb.toString();
  }

  static String SELECT_BOX_SQL_GEN;
  static {
    StringBuilder sb = new StringBuilder();
    sb.append(SELECT_JOIN);
    // The WHERE test on G.authShortName drops rows whose group has no generalgroups match, since
    // that column is NULL for them, so only assets whose group belongs to the given authority in
    // generalgroups are returned, whatever authority the asset row itself holds.
    sb.append("left join generalgroups G on A." + GROUP_COL + "=G." + GROUP_COL);
    // Five placeholders in this order: minimum latitude, maximum latitude, minimum longitude,
    // maximum longitude, authority; both ends of each range are inclusive, and getAssetsInBoundary
    // and getNearestGeneralOutcomes bind them in this order.
    sb.append(" WHERE Latitude >= ? AND Latitude <= ? AND Longitude >= ? AND Longitude <= ? AND G."+AUTHORITY_COL+"=?");
    SELECT_BOX_SQL_GEN = sb.toString();
  }

  /**
   * Same box and parameter order as SELECT_BOX_SQL_GEN, but it matches the authority stored on the
   * asset row itself, with no join.
   */
  static String SELECT_BOX_SQL = SELECT + " WHERE " + LATITUDE_COL + " >= ? AND " + LATITUDE_COL + " <= ? AND " + LONGITUDE_COL
      + " >= ? AND " + LONGITUDE_COL + " <= ? AND "+AUTHORITY_COL+"=?";

  /**
   * Starts at -1000, outside any valid latitude or longitude; nearestAsset and nearestAssets
   * overwrite both fields with the point of the latest search.
   */
  static double fRecentLat = -1000;

  static double fRecentLong = -1000;

  static double fRecentClass = 0;

  /**
   * The condition text is appended verbatim after WHERE, so it must be a complete SQL condition on
   * assets columns; no parameters are bound.
   */
  public static ArrayList<Asset> getAssetsWhere(String where, Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    String sql = "SELECT * from " + TABLE + " WHERE " + where;
    PreparedStatement prep = db.prepareStatement(sql);
    StatementChecker.push(prep, "AssetsDB.getAssetsWhere");
    return statementToAssets(prep, db);
  }

  /**
   * Matches the authority column on the asset row itself, not the generalgroups mapping.
   */
  public static ArrayList<Asset> getAssetsBelongingTo(String authShortName, Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    String sql = "SELECT * from " + TABLE + " WHERE " + AUTHORITY_COL + "=?";
    PreparedStatement prep = db.prepareStatement(sql);
    StatementChecker.push(prep, "AssetsDB.getAssetsBelongingTo");
    prep.setString(1, authShortName);
    return statementToAssets(prep, db);
  }

  public static ArrayList<Asset> getAssetsFromGroup(String authShortName, int group, Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    String sql = "SELECT * from " + TABLE + " WHERE " + AUTHORITY_COL + "=?" + " AND " + GROUP_COL + "=?";
    PreparedStatement prep = db.prepareStatement(sql);
    StatementChecker.push(prep, "AssetsDB.getAssetsFromGroup");
    prep.setString(1, authShortName);
    prep.setInt(2, group);
    return statementToAssets(prep, db);
  }

  /**
   * Returns the group's assets only where showOnTemplate is 1, across all authorities.
   */
  public static ArrayList<Asset> getSpecificOutcomeAssetsFromGroup(int group, Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    String sql = "SELECT * from " + TABLE + " WHERE " + GROUP_COL + "=? and " + SHOW_COL + "=1";
    PreparedStatement prep = db.prepareStatement(sql);
    StatementChecker.push(prep, "AssetsDB.getAssetsFromGroup");
    prep.setInt(1, group);
    return statementToAssets(prep, db);
  }

  /**
   * Matches the group alone, whatever the authority.
   */
  public static ArrayList<Asset> getAssetsFromGroup(int group, Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    String sql = "SELECT * from " + TABLE + " WHERE " + GROUP_COL + "=?";
    PreparedStatement prep = db.prepareStatement(sql);
    StatementChecker.push(prep, "AssetsDB.getAssetsFromGroup");
    prep.setInt(1, group);
    return statementToAssets(prep, db);
  }

  /**
   * Both the authority on the asset row and the region number must match.
   */
  public static ArrayList<Asset> getAssetsFromRegion(String authShortName, int region, Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    String sql = "SELECT * from " + TABLE + " WHERE " + AUTHORITY_COL + "=?" + " AND " + REGION_COL + "=?";
    PreparedStatement prep = db.prepareStatement(sql);
    StatementChecker.push(prep, "AssetsDB.getAssetsFromRegion");
    prep.setString(1, authShortName);
    prep.setInt(2, region);
    return statementToAssets(prep, db);
  }

  public static ArrayList<Asset> getAssetsInGroup(int groupId, Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    String sql = "SELECT * from " + TABLE + " WHERE " + GROUP_COL + "=?";
    PreparedStatement prep = db.prepareStatement(sql);
    StatementChecker.push(prep, "AssetsDB.getAssetsInGroup");
    prep.setInt(1, groupId);
    return statementToAssets(prep, db);
  }

  /**
   * Runs the prepared statement, closes it and returns the assets it produced; a failed query is
   * logged and yields an empty list rather than an exception.
   */
  public static ArrayList<Asset> statementToAssets(PreparedStatement prep, Connection db) throws SQLException {
    ArrayList<Asset> assets = new ArrayList<Asset>();
    ResultSet result = null;
    try {
      result = prep.executeQuery();
    } catch (SQLException sqle) {
      LogFile.debug(sqle.getMessage());
      if (result != null)
        result.close();
      if (prep != null) {
        StatementChecker.pop(prep);
        prep.close();
      }
      return assets;
    }
    StatementChecker.push(result, "AssetsDB.statementToAssets");
    // This one empty list is handed to every Area built below; each area then receives its own
    // list from getPositions in the loop after the result set is closed.
    ArrayList<GeoPosition> positions = new ArrayList<GeoPosition>();
    while (result != null && result.next()) {
      String type = result.getString(TYPE_COL);
      // Rows with a NULL type are skipped, and rows whose type is not P, A or L fall through the
      // switch and are skipped as well.
      if (type == null)
        continue;
      String name = result.getString(NAME_COL);
      String authName = result.getString(AUTHORITY_COL);
      int group = result.getInt(GROUP_COL);
      float risk = result.getFloat(RISK_COL);
      int region = result.getInt(REGION_COL);
      boolean showOnTemplate = result.getBoolean(SHOW_COL);
      double minMmi = result.getDouble(MIN_MMI_COL);
      switch (type) {
      case SITE_TYPE:
        // Coordinates are read as float and widened to double, so a site keeps only float
        // precision, about seven significant digits.
        double latit = result.getFloat(LATITUDE_COL);
        double longit = result.getFloat(LONGITUDE_COL);
        Site site = new Site(name, latit, longit, authName, group, risk, region, showOnTemplate, minMmi);
        assets.add(site);
        break;
      case AREA_TYPE:
      case LINE_TYPE:
        // The area id links this row to its vertices in areaCoOrdinates.
        int areaId = result.getInt(AREA_ID_COL);
        Area area = new Area(name, positions, authName, areaId, group, risk, type, region, showOnTemplate, minMmi);
        assets.add(area);
        break;
      }
    }
    if (result != null) {
      result.close();
      StatementChecker.pop(result);
    }
    prep.close();
    StatementChecker.pop(prep);
    // now get all area coordinates
    for (Asset a : assets) {
      if (a instanceof Area) {
        Area area = (Area) a;
        area.setPositions(getPositions(area.getAreaId(), db));
      }
    }
    return assets;
  }

  /**
   * Returns the assets whose stored point lies inside the rectangle, with x as longitude and y as
   * latitude; generalAssets chooses the generalgroups join over the asset's own authority column.
   * A null rectangle gives null, not an empty list.
   */
  public static ArrayList<Asset> getAssetsInBoundary(Rectangle2D bounds, String authShortName, boolean generalAssets, Connection db)
      throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");
    if (bounds == null)
      return null;
    PreparedStatement prep;
    if (generalAssets){
        prep = db.prepareStatement(SELECT_BOX_SQL_GEN);
    }else{
        prep = db.prepareStatement(SELECT_BOX_SQL);
    }
    StatementChecker.push(prep, "AssetsDB.getAssets");
    try {
      // For example, bounds at x 170, y -45 with width 2 and height 1 bind latitude -45 to -44 and
      // longitude 170 to 172.
      prep.setDouble(1, bounds.getMinY());
      prep.setDouble(2, bounds.getMaxY());
      prep.setDouble(3, bounds.getMinX());
      prep.setDouble(4, bounds.getMaxX());
      prep.setString(5, authShortName);
      return statementToAssets(prep, db);
    } catch (SQLException e) {
      StatementChecker.pop(prep);
      throw e;
    }
  }
  
  /**
   * Uses the generalgroups join. Latitudes are ordered so the smaller is bound first, e.g.
   * upper-left -40 and lower-right -45 bind -45 then -40; longitudes are bound as given, with the
   * upper-left one as the minimum.
   */
  public static ArrayList<Asset> getNearestGeneralOutcomes(GeoPosition upperLeft,GeoPosition lowerRight, String authShortName, Connection db)
      throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");
    if (upperLeft == null||lowerRight == null)
      return null;
    PreparedStatement prep = db.prepareStatement(SELECT_BOX_SQL_GEN);
    StatementChecker.push(prep, "AssetsDB.getAssets");
    
      if(upperLeft.getLatitude()>lowerRight.getLatitude()){
          prep.setDouble(1, lowerRight.getLatitude());
          prep.setDouble(2, upperLeft.getLatitude());
      }else{
          prep.setDouble(1, upperLeft.getLatitude());
          prep.setDouble(2, lowerRight.getLatitude());
      }
      prep.setDouble(3, upperLeft.getLongitude());
      prep.setDouble(4, lowerRight.getLongitude());
      prep.setString(5, authShortName);
      return statementToAssets(prep, db);
  }

  /**
   * Searches boxes of half-width 1 to 10 degrees of longitude around the point, one degree wider
   * each pass, and returns the closest asset from the first box that holds any; null comes back
   * when even the half-width 10 box is empty.
   */
  public static Asset nearestAsset(double latit, double longit, boolean generalAssets, String authShortName,Connection db) throws SQLException {
    ArrayList<Asset> assets = null;
    Asset best = null;
    if (best == null) {
      fRecentLat = latit;
      fRecentLong = longit;
      if (db == null)
        throw new SQLException("No connection to Database");
      // convert (latit,longit) to a size in Km -- based on the distance per
      // degree for both latitude and longitude
      GeoPosition pos = new GeoPosition();
      pos.setGeo(latit, longit);
      double latKm = pos.getOneLatDegreeAsKm();
      double lonKm = pos.getOneLonDegreeAsKm();
      // latitude is constant for every lon value a diff value for the same lat
      // distance
      double latMult = lonKm / latKm;
      double i;
      for (i = 1.0; i <= 10.0; i += 1.0) {
        // Corner at (longit - i, latit - i * latMult) with size 2i by 2i * latMult, so the box is
        // centred on the query point.
        Rectangle2D bounds = new Rectangle2D.Double(longit - i, latit - i * latMult, i * 2, i * 2 * latMult);
        assets = getAssetsInBoundary(bounds, authShortName, generalAssets, db);
        best = getNearestAsset(assets, latit, longit);
        if (best != null) {
          return best;
        }
      }

    }
    return best;
  }

  /**
   * Returns the index of the first null element, or -1 when there is none, including for an empty
   * array; nearestAssets uses it to tell whether all num slots were filled.
   */
  static int nullIndex(Object[] obj) {
    int result = -1;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] == null) {
        result = i;
        break;
      }
    }
    return result;
  }

  /**
   * Widens the box by two degrees of longitude per pass, half-widths 1, 3 and so on up to 43, 22
   * passes, and returns as soon as num assets are found. If no pass fills every slot, the last
   * array, partly null, is returned; with num 0 the empty array has no null and the first pass
   * returns it.
   */
  public static Asset[] nearestAssets(double latit, double longit, boolean generalAssets, int num, String authShortName,Connection db)
      throws SQLException {
    ArrayList<Asset> assets = null;
    Asset[] bests = null;
    if (bests == null || nullIndex(bests) >= 0) {
      fRecentLat = latit;
      fRecentLong = longit;
      if (db == null)
        throw new SQLException("No connection to Database");
      // convert (latit,longit) to a size in Km -- based on the distance per
      // degree for both latitude and longitude
      GeoPosition pos = new GeoPosition();
      pos.setGeo(latit, longit);
      double latKm = pos.getOneLatDegreeAsKm();
      double lonKm = pos.getOneLonDegreeAsKm();
      // latitude is constant for every lon value a diff value for the same lat
      // distance
      double latMult = lonKm / latKm;
      double i;
      for (i = 1.0; i < 45.0; i += 2) {
        Rectangle2D bounds = new Rectangle2D.Double(longit - i, latit - i * latMult, i * 2, i * 2 * latMult);
        assets = getAssetsInBoundary(bounds, authShortName, generalAssets, db);
        // Areas are stored with latitude and longitude 0, so the box query finds them only when
        // the box covers that point; adding every general area of the authority lets them compete
        // by their own distance.
        assets.addAll(AssetsDB.getGeneralAreas(authShortName, db));
        bests = getNearestAssets(assets, latit, longit, num);
        if (nullIndex(bests) < 0) {
          return bests;
        }
      }
    }
    return bests;
  }

  /**
   * Returns the area and line assets of each group that generalgroups assigns to the authority,
   * with their coordinates loaded.
   */
  public static ArrayList<Asset> getGeneralAreas(String authShortName, Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    String sql = SELECT_JOIN + " left join generalgroups G on A." + GROUP_COL + "=G." + GROUP_COL + " WHERE A." + TYPE_COL + " in ('" + LINE_TYPE
        + "','" + AREA_TYPE + "') AND G."+AUTHORITY_COL+"=?";
    PreparedStatement prep = db.prepareStatement(sql);
    StatementChecker.push(prep, "AssetsDB.getGeneralAreas");
    prep.setString(1, authShortName);
    return statementToAssets(prep, db);
  }

  /**
   * Returns the vertices of one area in ascending _Id order.
   */
  private static ArrayList<GeoPosition> getPositions(int areaId, Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    String sql = CO_ORDS_SELECT + " WHERE "
        + " + " + AREA_ID_COL + "=? " + " ORDER BY " + ID_COL + " ASC";
    PreparedStatement prep = db.prepareStatement(sql);
    prep.setInt(1, areaId);
    StatementChecker.push(prep, "AssetsDB.getPositions");
    return statementToPositions(prep);
  }

  /**
   * Unlike statementToAssets, a failed query here is rethrown after the statement is popped and
   * closed.
   */
  private static ArrayList<GeoPosition> statementToPositions(PreparedStatement prep) throws SQLException {
    ResultSet result = null;
    try {
      result = prep.executeQuery();
    } catch (SQLException sqle) {
      if (result != null)
        result.close();
      if (prep != null) {
        StatementChecker.pop(prep);
        prep.close();
      }
      throw sqle;
    }
    StatementChecker.push(result, "AssetsDB.statementToPositions");
    ArrayList<GeoPosition> positions = new ArrayList<GeoPosition>();
    while (result != null && result.next()) {
      double latitude = result.getDouble(LATITUDE_COL);
      double longitude = result.getDouble(LONGITUDE_COL);
      GeoPosition position = new GeoPosition(latitude, longitude);
      positions.add(position);
    }
    if (result != null) {
      result.close();
      StatementChecker.pop(result);
    }
    if (prep != null)
      prep.close();
    StatementChecker.pop(prep);
    return positions;

  }

  /**
   * Adds each asset in turn; ones whose name is already stored are skipped without notice, and a
   * null list does nothing.
   */
  public static void addAssets(ArrayList<Asset> assets, Connection db) throws SQLException {
    if (assets == null)
      return;

    for (Asset a : assets) {
      addAsset(a, db);
    }
  }

  /**
   * Returns false without writing when an asset with the same name is stored, whatever its type or
   * position.
   */
  public static boolean addAsset(Asset a, Connection db) throws SQLException {
    if (hasAsset(a, db))
      return false;

    PreparedStatement statement = null;
    if (a instanceof Site) {
      Site s = (Site) a;
      String insertStr = "insert into " + TABLE + " (" + NAME_COL + "," + LATITUDE_COL + "," + LONGITUDE_COL + "," + GROUP_COL + ","
          + AUTHORITY_COL + "," + RISK_COL + "," + TYPE_COL + "," + AREA_ID_COL + "," + REGION_COL + "," + SHOW_COL+","+MIN_MMI_COL
          + ") values (?,?,?,?,?,?,?,?,?,?,?)";
      statement = db.prepareStatement(insertStr);
      statement.setString(1, s.getName());
      statement.setDouble(2, s.getLatitude());
      statement.setDouble(3, s.getLongitude());
      statement.setInt(4, s.getGroup());
      statement.setString(5, s.getAuthorityShortName());
      statement.setFloat(6, s.getRisk());
      statement.setString(7, SITE_TYPE);
      // Sites have no area, so area id 0 is stored.
      statement.setInt(8, 0);
      statement.setInt(9, s.getRegion());
      statement.setBoolean(10, s.isShowOnTemplate());
      statement.setDouble(11, s.getMinMmi());
      StatementChecker.push(statement, "AssetDB.addAsset");
    } else if (a instanceof Area) {
      Area area = (Area) a;
      // The new area id is one more than the largest in areaCoOrdinates, and the vertices are
      // written under it before the asset row that refers to them.
      int areaId = getNextAreaId(db);
      addAreaCoOrds(area, db, areaId);
      String insertStr = "insert into " + TABLE + " (" + NAME_COL + "," + LATITUDE_COL + "," + LONGITUDE_COL + "," + GROUP_COL + ","
          + AUTHORITY_COL + "," + RISK_COL + "," + TYPE_COL + "," + AREA_ID_COL + "," + REGION_COL + "," + SHOW_COL+","+MIN_MMI_COL
          + ") values (?,?,?,?,?,?,?,?,?,?,?)";
      statement = db.prepareStatement(insertStr);
      statement.setString(1, area.getName());
      statement.setDouble(2, 0.0); // no lat and long
      statement.setDouble(3, 0.0);
      statement.setInt(4, area.getGroup());
      statement.setString(5, area.getAuthorityShortName());
      statement.setFloat(6, area.getRisk());
      statement.setString(7, area.getType());
      statement.setInt(8, areaId);
      statement.setInt(9, area.getRegion());
      statement.setBoolean(10, area.isShowOnTemplate());
      statement.setDouble(11, area.getMinMmi());
      StatementChecker.push(statement, "AssetDB.addAsset");
    }
    // The statement is closed and popped on both paths; an insert error is logged with its SQL
    // state and rethrown.
    if (statement != null) {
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
    return true;
  }

  /**
   * Inserts one coordinate row per position in list order, with a statement each; an error ends
   * the loop and is rethrown, and rows inserted before it are not removed here. An empty position
   * list writes nothing.
   */
  public static void addAreaCoOrds(Area area, Connection db, int areaId) throws SQLException {
    ArrayList<GeoPosition> positions = area.getPositions();
    for (GeoPosition p : positions) {
      String insertStr = "insert into " + CO_ORDS_TABLE + " (" + AREA_ID_COL + "," + LATITUDE_COL + "," + LONGITUDE_COL + ") values (?,?,?)";
      PreparedStatement statement = db.prepareStatement(insertStr);
      statement.setInt(1, areaId);
      statement.setDouble(2, p.getLatitude());
      statement.setDouble(3, p.getLongitude());
      StatementChecker.push(statement, "AssetDB.addAsset");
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
   * Matches by name only; the yes or no answer is taken from SeisDB.select on that query.
   */
  public static boolean hasAsset(Asset a, Connection db) throws SQLException {
    String findStr = "select " + NAME_COL + " from " + TABLE + " where " + NAME_COL + "=?";
    if (db == null)
      throw new SQLException("No connection to Database");
    PreparedStatement prep = db.prepareStatement(findStr);
    StatementChecker.push(prep, "AssetsDB.hasAsset");
    prep.setString(1, a.getName());
    return SeisDB.select(prep, "AssetsDB.hasAsset");
  }

  public static int numAssets(Connection db) throws SQLException {
    // The SQL statement we'll be using
    String sql = "select count(*) from " + TABLE;
    if (db == null)
      throw new SQLException("No connection to Database");

    PreparedStatement prep = db.prepareStatement(sql);
    StatementChecker.push(prep, "AssetsDB.numAssets");

    ResultSet result = null;
    try {
      result = prep.executeQuery();
    } catch (SQLException sqle) {
      if (result != null) {
        result.close();
        StatementChecker.pop(result);
      }
      if (prep != null) {
        StatementChecker.pop(prep);
        prep.close();
      }
      throw sqle;
    }
    StatementChecker.push(result, "AssetsDB.numAssets");
    int num = 0;
    if (result.next()) {
      num = result.getInt(1);
    }
    result.close();
    prep.close();
    StatementChecker.pop(result);
    StatementChecker.pop(prep);
    return num;
  }

  /**
   * In-memory check: true only when both assets are Sites whose latitudes and longitudes each
   * differ by less than 0.01 degree, e.g. 10.000, 20.000 and 10.005, 20.009 match; an Area never
   * matches.
   */
  public static boolean hasAsset(Asset wanted, ArrayList<Asset> assets) {
    for (Asset asset : assets) {
      if (asset.getName().indexOf("uyu") > 0 && wanted.getName().indexOf("uyu") > 0) {
        LogFile.debug(wanted.toString() + " compared to " + asset.toString());
      }
      if (wanted instanceof Site s && asset instanceof Site other && Math.abs(s.getLatitude() - other.getLatitude()) < .01
          && Math.abs(s.getLongitude() - other.getLongitude()) < .01)

        return true;
    }
    return false;
  }

  /**
   * Linear scan for the smallest getDistanceTo; on a tie the earlier asset wins, and a null or
   * empty list gives null.
   */
  static Asset getNearestAsset(ArrayList<Asset> assets, double latit, double longit) {
    GeoPosition pos = new GeoPosition();
    pos.setGeo(latit, longit);
    Asset best = null;
    double bestDist = 0;
    double dist;
    if (assets == null || assets.size() <= 0)
      return null;
    for (Asset asset : assets) {
      dist = asset.getDistanceTo(pos);
      if (best == null || dist < bestDist) {
        best = asset;
        bestDist = dist;
      }
    }
    return best;
  }

  /**
   * Returns an array of exactly num slots holding the first num assets in sorted order; slots past
   * the list's size stay null, e.g. num 5 with three assets leaves slots 3 and 4 null.
   */
  static Asset[] getNearestAssets(ArrayList<Asset> assets, double latit, double longit, int num) {
    GeoPosition pos = new GeoPosition();
    pos.setGeo(latit, longit);
    Asset[] bests = new Asset[num];
    // measure each asset against pos before the assets are sorted
    for (Asset asset : assets) {
      asset.getDistanceTo(pos);
    }
    if (assets == null || assets.size() <= 0)
      return bests;
    // Sorts by Asset's natural ordering and reorders the caller's list in place.
    Collections.sort(assets);
    for (int k = 0; k < num; k++) {
      if (k < assets.size()) {
        bests[k] = assets.get(k);
      }
    }
    return bests;
  }

  /**
   * Returns one more than the largest area id in areaCoOrdinates; on an empty table max is NULL,
   * getInt reads it as 0, and the result is 1.
   */
  public static int getNextAreaId(Connection db) throws SQLException {
    if (db == null)
      throw new SQLException("No connection to Database");

    int nextCode = 0;
    // Create a statement object.
    Statement statement = db.createStatement();
    StatementChecker.push(statement, "AssetsDB.getNextAreaId");

    String maxStr = "SELECT max(" + AREA_ID_COL + ") from " + CO_ORDS_TABLE;
    ResultSet result = statement.executeQuery(maxStr);
    StatementChecker.push(result, "AssetsDB.getNextAreaId");
    if (result.next()) {
      nextCode = result.getInt(1) + 1;
    }

    result.close();
    StatementChecker.pop(result);
    statement.close();
    StatementChecker.pop(statement);

    return nextCode;
  }
}
