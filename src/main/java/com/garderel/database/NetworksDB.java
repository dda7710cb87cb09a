/*
 * Stores and loads seismic network definitions (a name, a longitude/latitude box, an event window,
 * a minimum trigger count and a wait time) in a "networks" table over JDBC, and links networks to
 * sites through TriggersDB. Most entry points call create first, which builds the table once per
 * JVM on first use. The network named "main" is never read from a row: getMainNetwork builds it as
 * the union of every other network's box and falls back to the whole globe. Adding sites can grow
 * a network's box and the main box, and both are written back through updateBounds. Each statement
 * and result set is registered with StatementChecker, then closed through
 * Utils.closeResultsAndPrep or popped.
 */
package com.garderel.database;

import com.garderel.database.create.BuildDB;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Network;
import com.garderel.seismology.Trigger;
import com.garderel.util.LogFile;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworksDB {

    /**
     * Column names serve both in the SQL text and as the labels makeNetwork reads, so renaming one
     * changes the schema and the row mapping together.
     */
    private static final String NAME = "name";
    private static final String LONG1 = "longitude1";
    private static final String LAT1 = "latitude1";
    private static final String LONG2 = "longitude2";
    private static final String LAT2 = "latitude2";
    private static final String EVENT_WINDOW = "eventWindow";
    private static final String MIN_TRIGS = "minTriggers";
    private static final String WAIT = "waitTime";
    private static final String NETWORK_CODE = "networkCode";

    private static final String TABLE = "networks";
    /**
     * Reserved name: the sub-network queries exclude rows with this name, and getNetwork(String)
     * answers it with the computed main network instead of a table lookup.
     */
    public static final String MAIN_NETWORK_NAME = "main";
    /**
     * Appended right after the table name, so the table gets the alias "n". Its single placeholder
     * is the authority code, bound as parameter 1 in getSubNetworks. The WHERE test on
     * auth.authcode drops rows with no matching authnetwork entry, so the LEFT JOIN keeps only
     * networks linked to that authority.
     */
    static final String AUTH_JOIN = " n LEFT JOIN authnetwork auth on n.networkcode = auth.networkcode where auth.authcode=?";

    /**
     * getMainNetwork returns this when it is non-null; updateNetwork and updateBounds reset it to
     * null before writing.
     */
    private static Network _mainNetworkCache = null;

    /**
     * Static, so it is shared by all connections: once one call has run create, later calls skip
     * table creation even on a different Connection.
     */
    private static boolean _tableCreated = false;
    /**
     * Order matches the eight INSERT placeholders in addOrUpdateNetwork. networkCode is left out
     * because the database generates it.
     */
    private static final String FIELDS = NAME + ","
            + LONG1 + ","
            + LAT1 + ","
            + LONG2 + ","
            + LAT2 + ","
            + EVENT_WINDOW + ","
            + MIN_TRIGS + ","
            + WAIT;

    /**
     * name is UNIQUE, so inserting a second network with an existing name, or renaming onto one,
     * fails with an SQLException. networkCode is the auto-increment primary key that
     * addOrUpdateNetwork reads back after an insert.
     */
    private static final String CREATE = "CREATE TABLE " + TABLE + "("
            + NAME + " varchar(60) NOT NULL UNIQUE, "
            + LONG1 + " float, "
            + LAT1 + " float, "
            + LONG2 + " float, "
            + LAT2 + " float, "
            + EVENT_WINDOW + " SMALLINT(4), "
            + MIN_TRIGS + " SMALLINT(3), "
            + WAIT + " SMALLINT(4),"
            + NETWORK_CODE + " SMALLINT(3) primary key AUTO_INCREMENT"
            + ")";

    /**
     * Returns 0 when no row has this name, so callers must treat 0 as "not found". Both the
     * success and the failure path close the result set and statement before returning or
     * rethrowing.
     */
    public static int getNetworkCode(String networkName, Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        int code = 0;
        ResultSet result = null;
        PreparedStatement selectSites = null;
        try {
            create(conn);
            String selectString = "SELECT " + NETWORK_CODE + " FROM " + TABLE + " WHERE " + NAME + "=?";
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "NetworksDB.getNetworkCode");
            selectSites.setString(1, networkName);
            result = selectSites.executeQuery();
            StatementChecker.push(result, "NetworksDB.getNetworkCode");
            if (result.next()) {
                code = result.getInt(NETWORK_CODE);
            }
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw sqle;
        }
        Utils.closeResultsAndPrep(result, selectSites);
        return code;
    }

    /**
     * Dispatches on the network's code: a code above 0 means the row exists and updateNetwork
     * rewrites it, returning true unless that call throws. Otherwise a new row is inserted and the
     * generated key is written back into the network object, so callers can use getNetworkCode
     * right afterwards. An SQLException during the insert, such as a duplicate name, is logged and
     * gives false rather than being thrown.
     */
    public static boolean addOrUpdateNetwork(Network network, Connection conn) throws Exception {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        boolean success = false;
        create(conn);
        int code = network.getNetworkCode();
        if (code > 0) {
            updateNetwork(network, conn);
            return true;
        }
        //addition
        String insertString = "INSERT INTO " + TABLE + " (" + FIELDS
                + ") VALUES (?,?,?,?,?,?,?,?)";
        // RETURN_GENERATED_KEYS is needed so getGeneratedKeys below yields the auto-increment
        // networkCode.
        PreparedStatement prep = conn.prepareStatement(insertString, Statement.RETURN_GENERATED_KEYS);
        StatementChecker.push(prep, "NetworksDB.addOrUpdateNetwork");
        prep.setString(1, network.getName());
        prep.setDouble(2, network.getLongitude1());
        prep.setDouble(3, network.getLatitude1());
        prep.setDouble(4, network.getLongitude2());
        prep.setDouble(5, network.getLatitude2());
        prep.setInt(6, network.getEventWindow());
        prep.setInt(7, network.getMinTriggers());
        prep.setInt(8, network.getWaitTime());

        try {
            prep.executeUpdate();
            success = true;
            ResultSet generatedKeys = prep.getGeneratedKeys();
            if (generatedKeys.next()) {
                // The key comes back as a long and is narrowed to int to match the Network code
                // field.
                network.setNetworkCode((int) generatedKeys.getLong(1));
            }
        } catch (SQLException ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
            Logger.getLogger(NetworksDB.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached on both the success and the failure path, so the statement is always popped once
        // the insert has been attempted.
        StatementChecker.pop(prep);
        return success;
    }

    /**
     * Grows the stored main box so it covers the given network. Nothing is written when it already
     * does. Example: main (-120,30,10,5) and network (-115,32,20,10) give the union
     * (-120,30,25,12), saved under the name "main".
     */
    public static void updateMainNetworkBoundary(Network network, Connection conn) throws SQLException {
        Network mainNetwork = getMainNetwork(conn, null);
        if (!mainNetwork.getBounds().contains(network.getBounds())) {
            Rectangle2D.Double newBounds = (Rectangle2D.Double) mainNetwork.getBounds().createUnion(network.getBounds());
            updateBounds(mainNetwork.getName(), newBounds, conn);
        }
    }

    /**
     * Lazy, one-time table creation guarded by _tableCreated. The flag is set after
     * BuildDB.createTable returns, so the create statement is not issued again in this JVM.
     */
    private static void create(Connection conn) {
        if (!_tableCreated) {
            BuildDB.createTable(conn, TABLE, CREATE);
            _tableCreated = true;
        }
    }

    /**
     * The network is saved first so its code is known before site links are added or removed. The
     * returned code is whatever the network holds afterwards; a failed save links nothing and
     * returns 0.
     */
    public static int addOrUpdateNetworkWithSitecodes(Network network, ArrayList<String> sitecodes, String[] delete, Connection conn) throws Exception {
        if (!addOrUpdateNetwork(network, conn)) {
            return 0;
        }
        TriggersDB.addTriggersWithDefaultSettings(sitecodes, network.getNetworkCode(), conn);
        TriggersDB.removeSitesFromNetwork(network.getNetworkCode(), delete, conn);
        return network.getNetworkCode();
    }

    /**
     * Unlike addOrUpdateNetworkWithSitecodes, this links sites by network name, and only when the
     * save reported success. A failed insert leaves the trigger list untouched.
     */
    public static void addNetworkWithSites(Network network, ArrayList<Trigger> triggers, String[] delete, Connection conn) throws Exception {
        boolean added = NetworksDB.addOrUpdateNetwork(network, conn);
        if (added) {
            TriggersDB.setSitesForNetwork(triggers, delete, network.getName(), conn);
        }
    }

    /**
     * Rewrites the box and timing fields of the row matched by networkCode. The name is not
     * updated here; only rename changes it. The network must already carry a code above 0, or no
     * row matches.
     */
    private static void updateNetwork(Network network, Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        String updateString;
        PreparedStatement prep;
        // Reset before the write so getMainNetwork does not return a main network computed from
        // the old boxes.
        _mainNetworkCache = null;
        create(conn);
        updateString = "UPDATE " + TABLE + " SET "
                + LONG1 + "=?,"
                + LAT1 + "=?,"
                + LONG2 + "=?,"
                + LAT2 + "=?,"
                + EVENT_WINDOW + "=?,"
                + MIN_TRIGS + "=?,"
                + WAIT + "=? WHERE "
                + NETWORK_CODE + "=?";

        prep = conn.prepareStatement(updateString);
        StatementChecker.push(prep, "TriggersDb.addTrigger");

        try {
            prep.setDouble(1, network.getLongitude1());
            prep.setDouble(2, network.getLatitude1());
            prep.setDouble(3, network.getLongitude2());
            prep.setDouble(4, network.getLatitude2());
            prep.setInt(5, network.getEventWindow());
            prep.setInt(6, network.getMinTriggers());
            prep.setInt(7, network.getWaitTime());
            prep.setInt(8, network.getNetworkCode());

            // On failure the statement is closed before rethrowing; on success it is only popped.
            prep.executeUpdate();
        } catch (SQLException ex) {
            Utils.closeResultsAndPrep(null, prep);
            throw ex;
        }
        StatementChecker.pop(prep);
    }

    /**
     * Convenience overload with no authority filter, so all sub-networks contribute to the main
     * box.
     */
    public static Network getMainNetwork(Connection conn) throws SQLException {

        return getMainNetwork(conn, null);
    }

    /**
     * Reads the sub-networks, optionally only those linked to an authority, and merges their boxes
     * with Rectangle2D union. The first box seeds the running rectangle, and every later box
     * widens it in place. With no sub-networks the result is the whole globe: x=-180, y=-90, width
     * 360, height 180. The result is a new Network named "main" built only from that rectangle.
     */
    public static Network getMainNetwork(Connection conn, String authority) throws SQLException {
        if (_mainNetworkCache != null) {
            return _mainNetworkCache;
        }
        ArrayList<Network> subNetworks = getSubNetworks(conn, authority);
        Rectangle2D.Double mainBounds = null;
        for (Network n : subNetworks) {
            if (mainBounds == null) {
                mainBounds = n.getBounds();
            }
            Rectangle2D.Double.union(mainBounds, n.getBounds(), mainBounds);
        }
        if (mainBounds == null) {
            mainBounds = new Rectangle2D.Double(-180., -90., 360., 180.);
        }
        return new Network(MAIN_NETWORK_NAME, mainBounds);
    }

    /**
     * Returns null when no row has this name and then skips the trigger lookup. Otherwise the
     * row's statement is closed first, and the triggers are loaded by network name through
     * TriggersDB.getSites.
     */
    public static Network getNetworkWithTriggers(String name, Connection conn) throws Exception {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        create(conn);
        String selectString = "SELECT * FROM " + TABLE
                + " WHERE " + NAME + "=?";
        PreparedStatement selectSites = null;
        ResultSet result = null;
        Network network = null;

        try {
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "NetworksDB.getNetworkWithTriggers");
            selectSites.setString(1, name);
            result = selectSites.executeQuery();
            StatementChecker.push(result, "NetworksDB.getNetworkWithTriggers");
            if (result.next()) {
                network = makeNetwork(result);
            }
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw sqle;
        }
        Utils.closeResultsAndPrep(result, selectSites);
        if (network != null) {
            HashMap<String, Trigger> sites = TriggersDB.getSites(name, conn);
            network.setSites(sites);
        }
        return network;
    }
    
    /**
     * Same row lookup as getNetworkWithTriggers, but it attaches only the site names, fetched by
     * networkCode rather than by name.
     */
    public static Network getNetworkWithSiteNames(String name, Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        create(conn);
        String selectString = "SELECT * FROM " + TABLE
                + " WHERE " + NAME + "=?";
        PreparedStatement selectSites = null;
        ResultSet result = null;
        Network network = null;

        try {
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "NetworksDB.getNetworkWithSites");
            selectSites.setString(1, name);
            result = selectSites.executeQuery();
            StatementChecker.push(result, "NetworksDB.getNetworkWithSites");
            if (result.next()) {
                network = makeNetwork(result);
            }
        } catch (SQLException e) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw e;
        }
        Utils.closeResultsAndPrep(result, selectSites);
        if (network != null) {
            LinkedList<String> sites = TriggersDB.getSiteNamesForNetwork(conn, network.getNetworkCode());
            network.setSiteCodes(sites);
        }
        return network;
    }
    
    /**
     * The name "main" is handled before the connection check and returns the computed main
     * network, not a stored row. Any other name returns the matching row, or null when there is
     * none.
     */
    public static Network getNetwork(String name, Connection conn) throws SQLException {
        if (name != null && name.equals(MAIN_NETWORK_NAME)) {
            return NetworksDB.getMainNetwork(conn, null);
        }
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        create(conn);
        Network network = null;
        PreparedStatement selectSites = null;
        ResultSet result = null;
        try {
            String selectString = "SELECT * FROM " + TABLE
                    + " WHERE " + NAME + "=?";
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "NetworksDB.getNetwork");
            selectSites.setString(1, name);
            result = selectSites.executeQuery();
            StatementChecker.push(result, "NetworksDB.getNetwork");
            if (result.next()) {
                network = makeNetwork(result);
            }
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw sqle;
        }
        Utils.closeResultsAndPrep(result, selectSites);

        return network;
    }

    /**
     * Looks a network up by its generated code and returns null when no row matches, for example
     * for code 0.
     */
    public static Network getNetwork(int networkCode, Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        create(conn);
        Network network = null;
        PreparedStatement selectSites = null;
        ResultSet result = null;
        try {
            String selectString = "SELECT * FROM " + TABLE
                    + " WHERE " + NETWORK_CODE + "=?";
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "NetworksDB.getNetwork 2");
            selectSites.setInt(1, networkCode);
            result = selectSites.executeQuery();
            StatementChecker.push(result, "NetworksDB.getNetwork 2");
            if (result.next()) {
                network = makeNetwork(result);
            }
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw sqle;
        }
        Utils.closeResultsAndPrep(result, selectSites);

        return network;
    }

    public static ArrayList<Network> getSubNetworks(Connection conn
    ) throws SQLException {
        return getSubNetworks(conn, null);
    }

    /**
     * With a null authority it returns every row except "main". With an authority it selects only
     * "n.*", so makeNetwork sees just the networks columns even though the join brings in
     * authnetwork.
     */
    public static ArrayList<Network> getSubNetworks(Connection conn, String authority
    ) throws SQLException {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        create(conn);
        PreparedStatement selectSites = null;
        ResultSet result = null;
        ArrayList<Network> networks = new ArrayList<Network>();
        String selectString = "SELECT * FROM " + TABLE + " WHERE " + NAME + "!='" + MAIN_NETWORK_NAME + "'";
        if (authority != null) {
            // the join has to come before the WHERE clause
            selectString = "SELECT n.* FROM " + TABLE + NetworksDB.AUTH_JOIN
                    + " AND n." + NAME + "!='" + MAIN_NETWORK_NAME + "'";
        }
        try {
            selectSites = conn.prepareStatement(selectString);
            if (authority != null) {
                selectSites.setString(1, authority);
            }
            StatementChecker.push(selectSites, "NetworksDB.getSubNetworks");
            result = selectSites.executeQuery();
            StatementChecker.push(result, "NetworksDB.getSubNetworks");
            // Each row becomes a Network through makeNetwork, in the order the database returns
            // them. An empty table gives an empty list, never null.
            while (result.next()) {
                networks.add(makeNetwork(result));
            }
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw sqle;
        }
        Utils.closeResultsAndPrep(result, selectSites);

        return networks;
    }

    /**
     * Returns names only, without building Network objects, and excludes "main". It is used to
     * drive the per-network loading loops further down.
     */
    public static String[] getSubNetworkNames(Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        create(conn);
        ArrayList<String> networks = new ArrayList<String>();
        PreparedStatement selectSites = null;
        ResultSet result = null;
        String selectString = "SELECT name FROM " + TABLE + " WHERE " + NAME + "!='" + MAIN_NETWORK_NAME + "'";
        try {
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "NetworksDB.getSubNetworks");
            result = selectSites.executeQuery();
            StatementChecker.push(result, "NetworksDB.getSubNetworks");
            while (result.next()) {
                networks.add(result.getString(NAME));
            }
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw sqle;
        }
        Utils.closeResultsAndPrep(result, selectSites);

        return networks.toArray(new String[networks.size()]);
    }

    /**
     * Reads every column by label, so it works for both "SELECT *" and "SELECT n.*" result sets.
     * The cursor must already be on a row.
     */
    static Network makeNetwork(ResultSet result) throws SQLException {
        String name = result.getString(NAME);
        float long1 = result.getFloat(LONG1);
        float long2 = result.getFloat(LONG2);
        float lat1 = result.getFloat(LAT1);
        float lat2 = result.getFloat(LAT2);
        int window = result.getInt(EVENT_WINDOW);
        int triggers = result.getInt(MIN_TRIGS);
        int wait = result.getInt(WAIT);
        int code = result.getInt(NETWORK_CODE);
        return new Network(name, long1, lat1, long2, lat2, window, triggers, wait, code);
    }

    /**
     * Resolves the current name to a code and delegates. An SQLException during the lookup gives
     * false.
     */
    public static boolean rename(String newName, String network, Connection conn) {
        try {
            int code = NetworksDB.getNetworkCode(network, conn);
            return rename(newName, code, conn);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Returns true once the UPDATE has run, which does not mean a row changed. Because name is
     * UNIQUE, renaming onto an existing name throws inside the try, is logged, and gives false.
     */
    public static boolean rename(String newName, int networkCode, Connection conn) {
        try {
            String updateString;
            PreparedStatement prep;
            create(conn);
            updateString = "UPDATE " + TABLE + " SET "
                    + NAME + "=? WHERE "
                    + NETWORK_CODE + "=?";

            prep = conn.prepareStatement(updateString);
            StatementChecker.push(prep, "TriggersDb.addTrigger");

            prep.setString(1, newName);
            prep.setInt(2, networkCode);
            prep.executeUpdate();
            StatementChecker.pop(prep);
            return true;
        } catch (SQLException ex) {
            Logger.getLogger(NetworksDB.class.getName()).log(Level.SEVERE, null, ex);
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
        }
        return false;
    }

    /**
     * Writes a Rectangle2D back as two corners. longitude1 is the left edge, latitude1 the top (y
     * + height), longitude2 the right edge and latitude2 the bottom (y). Example: x=-120, y=30,
     * width 10, height 5 stores long1=-120, lat1=35, long2=-110, lat2=30. The row is matched by
     * name.
     */
    public static void updateBounds(String name, Rectangle2D.Double bounds, Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        PreparedStatement prep;
        String updateString;
        _mainNetworkCache = null;
        create(conn);
        updateString = "UPDATE " + TABLE + " SET "
                + LONG1 + "=?,"
                + LAT1 + "=?,"
                + LONG2 + "=?,"
                + LAT2 + "=? WHERE "
                + NAME + "=?";

        prep = conn.prepareStatement(updateString);
        StatementChecker.push(prep, "TriggersDb.addTrigger");

        try {
            prep.setDouble(1, bounds.x);
            prep.setDouble(2, bounds.y + bounds.height);
            prep.setDouble(3, bounds.x + bounds.width);
            prep.setDouble(4, bounds.y);
            prep.setString(5, name);

            prep.executeUpdate();
        } catch (SQLException ex) {
            Utils.closeResultsAndPrep(null, prep);
            throw ex;
        }
        StatementChecker.pop(prep);
    }

    /**
     * Returns latitude before longitude for each corner, [lat1, long1, lat2, long2], unlike the
     * column order. It gives null for an unknown name or when the lookup throws. For "main" the
     * computed box is used.
     */
    public static float[] getMapCoords(String networkName, Connection conn) {
        Network network;
        try {
            network = NetworksDB.getNetwork(networkName, conn);
        } catch (SQLException ex) {
            return null;
        }
        if (network == null) {
            return null;
        }
        float[] coords = new float[4];
        coords[0] = (float) network.getLatitude1();
        coords[1] = (float) network.getLongitude1();
        coords[2] = (float) network.getLatitude2();
        coords[3] = (float) network.getLongitude2();

        return coords;
    }

    /**
     * Site links for this code are removed through TriggersDB first, then the network row is
     * deleted. Any exception from either step propagates.
     */
    public static void deleteNetwork(int networkCode, Connection conn) throws Exception {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        TriggersDB.removeSitesFromNetwork(networkCode, conn);
        String deleteStr = "DELETE FROM " + TABLE + " WHERE " + NETWORK_CODE + "=?";
        PreparedStatement prep = conn.prepareStatement(deleteStr);
        StatementChecker.push(prep, "NetworksDB.deleteNetwork");
        prep.setInt(1, networkCode);
        prep.executeUpdate();
        StatementChecker.pop(prep);
    }

    /**
     * Keyed by network name. A network whose load throws is logged and skipped so the rest still
     * load, and a name that yields no row is left out.
     */
    public static HashMap<String, Network> getAllNetworksWithTriggers(Connection conn) throws SQLException {
        HashMap<String, Network> networks = new HashMap<String, Network>();
        for (String name : getSubNetworkNames(conn)) {
            try {
                Network network = getNetworkWithTriggers(name, conn);
                if (network != null) {
                    networks.put(name, network);
                }
            } catch (Exception ex) {
                Logger.getLogger(NetworksDB.class.getName()).log(Level.SEVERE, null, ex);
                LogFile.debug(ex.getMessage());
                ex.printStackTrace(System.out);
            }

        }
        return networks;
    }
    
    /**
     * Same per-network skip-on-error loop as getAllNetworksWithTriggers, but it keeps name-query
     * order in a list and carries only site names.
     */
    public static LinkedList<Network> getAllNetworksWithSiteNames(Connection conn) throws SQLException {
        LinkedList<Network> networks = new LinkedList<Network>();
        for (String name : getSubNetworkNames(conn)) {
            try {
                Network network = getNetworkWithSiteNames(name, conn);
                if (network != null) {
                    networks.add(network);
                }
            } catch (SQLException ex) {
                Logger.getLogger(NetworksDB.class.getName()).log(Level.SEVERE, null, ex);
                LogFile.debug(ex.getMessage());
                ex.printStackTrace(System.out);
            }
        }
        return networks;
    }

    /**
     * Maps each non-main name to its code. Names are unique in the table, so no entry overwrites
     * another.
     */
    public static HashMap<String, Integer> getSubnetworkIds(Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("NetworksDB database connection is null");
        }
        HashMap<String, Integer> networkIds = new HashMap<String, Integer>();
        create(conn);
        String selectString = "SELECT " + NETWORK_CODE + "," + NAME + " FROM "
                + TABLE + " WHERE " + NAME + "!='" + MAIN_NETWORK_NAME + "'";

        PreparedStatement prep = conn.prepareStatement(selectString);
        StatementChecker.push(prep, "NetworksDB.getNetworkIds");
        ResultSet result = null;
        try {
            result = prep.executeQuery();
            StatementChecker.push(result, "NetworksDB.getNetworkIds");
            while (result.next()) {
                int code = result.getInt(NETWORK_CODE);
                String name = result.getString(NAME);
                networkIds.put(name, code);
            }
        } catch (SQLException ex) {
            Utils.closeResultsAndPrep(result, prep);
            throw ex;
        }
        Utils.closeResultsAndPrep(result, prep);

        return networkIds;
    }

    /**
     * Offers the site to every sub-network with expand set to false, so it is linked only where a
     * box already contains it. A failure for one network is printed and the loop moves on to the
     * next.
     */
    public static void addSiteToSubnetworks(Trigger trigger, Connection conn) {
        try {
            HashMap<String, Integer> subnetworkIds = getSubnetworkIds(conn);
            boolean expand = false;
            for (int id : subnetworkIds.values()) {
                try {
                    addSiteToNetwork(trigger, id, expand, conn);
                } catch (SQLException ex) {
                    System.out.println("NetworksDB.addSiteToSubnetworks - "
                            + " error adding site: " + trigger.getCode()
                            + " to network: " + id);
                    ex.printStackTrace(System.out);
                }
            }
        } catch (SQLException ex) {
            System.out.println("NetworksDB.addSiteToSubnetworks - "
                    + " error retrieving subnetworks");
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Resolves the name to a code with getNetworkCode and delegates to the code-based overload.
     */
    public static boolean addSiteToNetwork(Trigger trigger, String networkName, boolean expand, Connection conn) throws Exception {
        int code = NetworksDB.getNetworkCode(networkName, conn);
        return addSiteToNetwork(trigger, code, expand, conn);
    }

    /**
     * Only a change to the network's box sets the return value; linking the site does not. A site
     * already inside the box that is newly linked returns false. When the site lies outside the
     * box and expand is false, it returns false without linking. Example: box (-120,30,10,5) spans
     * longitudes -120 to -110, so a site at longitude -100, latitude 32 is outside.
     */
    public static boolean addSiteToNetwork(Trigger trigger, int networkCode, boolean expand, Connection conn) throws SQLException {
        // Margin passed to expandBoundary, both for the network box and for the main box.
        double buffer = 2;
        boolean modified = false;
        Network network = NetworksDB.getNetwork(networkCode, conn);
        GeoPosition sitePosition = new GeoPosition(trigger.getLatitude(), trigger.getLongitude());
        // Rectangle2D.contains takes x then y, so longitude goes first and latitude second.
        if (!network.getBounds().contains(trigger.getLongitude(), trigger.getLatitude())) {
            if (!expand) {
                return false;
            }
            // The box is widened in memory, then saved by name. A failed save is printed and
            // leaves modified false, but the site is still linked below.
            network.expandBoundary(sitePosition, buffer);
            try {
                NetworksDB.updateBounds(network.getName(), network.getBounds(), conn);
                modified = true;
            } catch (SQLException ex) {
                System.out.println("NetworksDB.addSiteToNetwork - "
                        + "error saving new network boundary for network"
                        + network.getName() + " while adding site: " + trigger.getCode());
                ex.printStackTrace(System.out);
            }
        }

        try {
            // The existence check prevents a duplicate link. The main box grows only when a new
            // link is actually made.
            if (!TriggersDB.exists(trigger.getCode(), network.getNetworkCode(), conn)) {
                TriggersDB.addTrigger(trigger, network.getNetworkCode(), conn);
                System.out.println("Adding " + trigger.getCode() + " to network " + networkCode);
                Network mainNetwork = NetworksDB.getMainNetwork(conn, null);
                mainNetwork.expandBoundary(sitePosition, buffer);
                NetworksDB.updateBounds(mainNetwork.getName(), mainNetwork.getBounds(), conn);

            }
        } catch (SQLException ex) {
            System.out.println("NetworksDB.addSiteToNetwork - "
                    + "error adding site: " + trigger.getCode() + " to network: " + network.getName());
            ex.printStackTrace(System.out);
        }
        return modified;
    }
}
