package com.garderel.database;

import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lists station codes from the triggers table, by network name or code and optionally by trigger
 * type.
 */
public class NetworkSitesDB {

    /**
     * These values are matched against the triggers.type column.
     */
    public static final String CONTINUOUS = "continuous";
    public static final String TRIGGERED = "triggered";

    public static String[] getContSites(String networkName, Connection conn) {
        return getSitesArray(networkName, CONTINUOUS, conn);
    }

    public static String[] getTrigSites(String networkName, Connection conn) {
        return getSitesArray(networkName, TRIGGERED, conn);
    }

    /**
     * "main" is matched case-sensitively and means every distinct site in all networks. On a
     * database error an empty array is returned, not null.
     */
    public static String[] getSites(String networkName, Connection conn) {
        if (networkName != null && networkName.equals("main")) {
            LinkedList<String> sites = new LinkedList<>();
            try {
                sites = getAllSites(conn);
            } catch (SQLException ex) {
                Logger.getLogger(NetworkSitesDB.class.getName()).log(Level.SEVERE, null, ex);
                LogFile.debug(ex.getMessage());
                ex.printStackTrace(System.out);
            }
            return sites.toArray(new String[sites.size()]);
        }
        return getSitesArray(networkName, null, conn);
    }

    /**
     * Zero and negative codes return an empty array without touching the database.
     */
    public static String[] getSites(int networkCode, Connection conn) {
        if (networkCode <= 0) {
            return new String[0];
        }

        return getSitesArray(networkCode, null, conn);
    }

    /**
     * Returns all of the sites associated with a network as a LinkedList. To
     * get all sites, use network name 'main'
     *
     * @param networkName Name of the seismic network
     * @param conn Database connection
     * @return LinkedList of seismic stations belonging to the network
     */
    public static LinkedList<String> getSitesList(String networkName, Connection conn) {
        if (networkName != null && networkName.equals("main")) {
            LinkedList<String> sites = new LinkedList<>();
            try {
                sites = getAllSites(conn);
            } catch (SQLException ex) {
                Logger.getLogger(NetworkSitesDB.class.getName()).log(Level.SEVERE, null, ex);
                LogFile.debug(ex.getMessage());
                ex.printStackTrace(System.out);
            }
            return sites;
        }
        // The null type returns sites of every type for the named network.
        return getSites(networkName, null, conn);
    }

    /**
     * Returns all of the sites associated with a network as a String[].
     *
     * @param networkName Name of the seismic network
     * @param type the type of network, one of 'continuous' or 'triggered' or
     * null (for all sites)
     * @param conn Database connection
     * @return Array of String containing the seismic stations of the network
     */
    public static String[] getSitesArray(String networkName, String type, Connection conn) {
        LinkedList<String> sites = getSites(networkName, type, conn);
        if (sites == null) {
            return null;
        } else {
            return sites.toArray(new String[sites.size()]);
        }
    }

    /**
     * Returns all of the sites associated with a network as a String[].
     *
     * @param networkCode Code of the seismic network
     * @param type the type of network, one of 'continuous' or 'triggered' or
     * null (for all sites)
     * @param conn Database connection
     * @return Array of String containing the seismic stations of the network
     */
    public static String[] getSitesArray(int networkCode, String type, Connection conn) {
        LinkedList<String> sites = getSites(networkCode, type, conn);
        if (sites == null) {
            return null;
        } else {
            return sites.toArray(new String[sites.size()]);
        }
    }

    /**
     * Returns all of the sites associated with a network as a LinkedList. Does
     * not check for specific keyword in networkName field, like 'main'.
     *
     * @param networkName Name of the seismic network
     * @param type the type of network, one of 'continuous' or 'triggered' or
     * null (for all sites)
     * @param conn Database connection
     * @return LinkedList containing the seismic stations of the network
     */
    public static LinkedList<String> getSites(String networkName, String type, Connection conn) {
        // Runs before any query on triggers, even when the network turns out to be unknown.
        TriggersDB.create(conn);
        LinkedList<String> sites = new LinkedList<>();
        PreparedStatement selectSites = null;
        ResultSet result = null;
        try {
            int networkCode = NetworksDB.getNetworkCode(networkName, conn);
            // An unknown network gives code 0 and an empty list. "main" has no special meaning
            // here.
            if (networkCode == 0) {
                return sites;
            }
            String selectString = "select site from triggers where networkCode=?";
            // The second placeholder exists only when type is non-null; this test and the binding
            // below must stay in step.
            if(type != null)
                selectString += " and type=?";
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "NetworkSitesDB.getSites");
            selectSites.setInt(1, networkCode);
            if(type != null)
                selectSites.setString(2, type);
            result = selectSites.executeQuery();
            StatementChecker.push(result, "NetworkSitesDB.getSites");
            while (result.next()) {
                sites.add(result.getString("site"));
            }
        } catch (Exception ex) {
            LogFile.debug("Error during NetworkSitesDB.getSites for network " + networkName);
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
            Logger.getLogger(NetworkSitesDB.class.getName()).log(Level.SEVERE, null, ex);
            Utils.closeResultsAndPrep(result, selectSites);
        }
        Utils.closeResultsAndPrep(result, selectSites);
        return sites;
    }

    /**
     * Returns all of the sites associated with a network as a LinkedList. Does
     * not check for specific keyword in networkName field, like 'main'.
     *
     * @param networkCode the network code
     * @param type the type of network, one of 'continuous' or 'triggered' or
     * null (for all sites)
     * @param conn Database connection
     * @return LinkedList containing the seismic stations of the network
     */
    public static LinkedList<String> getSites(int networkCode, String type, Connection conn) {
        LinkedList<String> sites = new LinkedList<>();
        // Only 0 is short-circuited; negative codes are queried.
        if (networkCode == 0) {
            return sites;
        }
        TriggersDB.create(conn);
        PreparedStatement selectSites = null;
        ResultSet result = null;
        try {
            String selectString = "select site from triggers where networkCode=?";
            if(type != null)
                selectString += " and type=?";
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "NetworkSitesDB.getSites");
            selectSites.setInt(1, networkCode);
            if(type != null)
                selectSites.setString(2, type);
            result = selectSites.executeQuery();
            StatementChecker.push(result, "NetworkSitesDB.getSites");
            while (result.next()) {
                sites.add(result.getString("site"));
            }
        } catch (Exception ex) {
            LogFile.debug("Error during NetworkSitesDB.getSites for networkCode " + networkCode);
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
            Logger.getLogger(NetworkSitesDB.class.getName()).log(Level.SEVERE, null, ex);
            Utils.closeResultsAndPrep(result, selectSites);
        }
        Utils.closeResultsAndPrep(result, selectSites);
        return sites;
    }

    /**
     * Get a list of every site in all of the database's networks. Convenience
     * function that calls getAllSitesOfType(null)
     *
     * @param conn Database connection
     * @return LinkedList of sites
     * @throws SQLException
     */
    public static LinkedList<String> getAllSites(Connection conn)
            throws SQLException {
        return getAllSitesOfType(null, conn);
    }

    /**
     * List all the sites that belong to a given network type
     *
     * @param type Name of the type, or null for all sites
     * @param conn Database connection
     * @return LinkedList of sites
     * @throws SQLException
     */
    public static LinkedList<String> getAllSitesOfType(String type, Connection conn)
            throws SQLException {
        // Unlike the per-network lookups, this one reports failures by throwing.
        if (conn == null) {
            throw new SQLException("NetworkSitesDB.exists's database connection is null");
        }

        ResultSet result = null;
        PreparedStatement selectSites = null;
        LinkedList<String> sites = new LinkedList<>();

        try {
            TriggersDB.create(conn);
            // distinct drops repeats when a site belongs to several networks or types. The
            // per-network queries do not, so one site listed under both types appears twice when
            // type is null.
            String selectString = "select distinct site from triggers";
            if (type != null) {
                selectString += " WHERE type=?";
            }
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, 
                    "NetworkSitesDB.getAllSitesOfType");
            if (type != null) {
                selectSites.setString(1, type);
            }
            result = selectSites.executeQuery();
            StatementChecker.push(result,
                    "NetworkSitesDB.getAllSitesOfType");
            while (result.next()) {
                sites.add(result.getString("site"));
            }
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw sqle;
        } finally {
            Utils.closeResultsAndPrep(result, selectSites);
        }
        return sites;
    }
}
