/*
 * Stores and reads per-network seismic trigger settings in the triggers table, one row per site
 * and network code, and turns rows into Trigger objects. Most public methods first call create,
 * which builds the table once while the class is loaded. They then run a prepared statement
 * registered with StatementChecker and close it through Utils.closeResultsAndPrep, both when done
 * and before rethrowing a SQLException. addTrigger and both removeSitesFromNetwork methods stamp
 * the table through FlagsDB.updateTime before writing, and addTrigger uses exists to choose
 * between update and insert. Readers that join the site table tell sites without a triggers row
 * apart by a network code read as 0, and getSite fills those with the table's column defaults.
 */
package com.garderel.database;

import com.garderel.database.create.BuildDB;
import com.garderel.seismology.Trigger;
import com.garderel.util.LogFile;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static, and the only shared state is the _tableCreated flag, which is common to
 * every caller and every connection.
 */
public class TriggersDB {

    /**
     * Column labels for reading joined result sets. CODE_COL, LONG_COL and LAT_COL carry the site
     * table prefix, so the site table's own columns are read rather than the triggers table's site
     * column.
     */
    private static final String CODE_COL = "site.site";
    private static final String LONG_COL = "site.longitude";
    private static final String LAT_COL = "site.latitude";
    private static final String TYPE_COL = "type";
    private static final String STA_COL = "sta";
    private static final String LTA_COL = "lta";
    private static final String THRESHOLD_COL = "threshold";
    private static final String LOW_FREQ_COL = "lowdispFreq";
    private static final String HIGH_FREQ_COL = "highdispFreq";
    private static final String LOW_TRIG_FREQ_COL = "lowtrigFreq";
    private static final String HIGH_TRIG_FREQ_COL = "hightrigFreq";
    private static final String WEIGHT_COL = "weight";
    private static final String DISPLAY_COL = "display";
    private static final String TRIGGER_COL = "trig";
    private static final String TRIGGER_CHANNEL_COL = "trigchan";
    /**
     * Holds the network code, and together with the site column forms the primary key. Readers
     * treat a 0 read from this column as a site that has no triggers row.
     */
    private static final String NETWORK_COL = "networkCode";
    private static final String AUTH_JOIN = " right join authsite on authsite.sitecode = site.site ";
    public static final String TABLE = "triggers";
    /**
     * Column order for the INSERT in addTrigger: parameter index n there fills the nth name here,
     * so index 6 is highdispFreq and index 13 is networkCode. Reordering this list means
     * reordering those setter calls to match.
     */
    private static final String FIELDS = "site" + "," + TYPE_COL + "," + STA_COL + "," + LTA_COL + "," + THRESHOLD_COL + "," + HIGH_FREQ_COL + ","
                                                + LOW_FREQ_COL + "," + WEIGHT_COL + "," + DISPLAY_COL + "," + TRIGGER_COL + "," + HIGH_TRIG_FREQ_COL + ","
                                                + LOW_TRIG_FREQ_COL + "," + NETWORK_COL + "," + TRIGGER_CHANNEL_COL;
    
    /**
     * Set once create has run. Because it is static, no later call reaches BuildDB again while the
     * class stays loaded, even on a different connection.
     */
    private static boolean _tableCreated = false;
    /**
     * The primary key (networkCode, site) allows one row per site in each network, while the same
     * site may belong to several networks. The column defaults here are repeated as literals in
     * getSite for sites that have no row.
     */
    private static final String CREATE = "CREATE TABLE " + TABLE + " (" + NETWORK_COL + " smallint(3) NOT NULL, "
            + " " + "site" + " varchar(5) NOT NULL, "
            + " " + TYPE_COL + " enum('continuous','triggered') DEFAULT 'continuous', "
            + " " + STA_COL + " float DEFAULT 2, "
            + " " + LTA_COL + " float DEFAULT 30, "
            + " " + THRESHOLD_COL + " float DEFAULT 3, "
            + " " + HIGH_FREQ_COL + " float DEFAULT 1, "
            + " " + LOW_FREQ_COL + " float DEFAULT 20, "
            + " " + WEIGHT_COL + " float DEFAULT 1, "
            + TRIGGER_COL + " tinyint(1) DEFAULT 0, "
            + TRIGGER_CHANNEL_COL + " varchar(10), "
            + " " + HIGH_TRIG_FREQ_COL + " float DEFAULT 5, "
            + " " + LOW_TRIG_FREQ_COL + " float DEFAULT 20, "
            + " " + DISPLAY_COL + " int(1) DEFAULT 1, "
            + "PRIMARY KEY (" + NETWORK_COL + "," + "site" + "))";

    /** Adds or updates the triggers of a network, looking up the network code by name.
     * @param triggers 
     * @param network
     * @param conn 
     */
    static void addTriggers(ArrayList<Trigger> triggers, String network, Connection conn) {
        // Stays 0 if the lookup throws. The code below treats a code of 0 as a network that could
        // not be found.
        int networkCode = 0;
        try {
            networkCode = NetworksDB.getNetworkCode(network, conn);
        } catch (Exception ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
            return;
        }
        if (networkCode == 0) {
            LogFile.debug("Error TriggersDB.addTriggers unable to find network: " + network);
            return;
        }
        // Each trigger is added or updated on its own; a failure is logged and the loop moves on,
        // so one bad trigger does not stop the rest.
        for (Trigger t : triggers) {
            try {
                addTrigger(t, networkCode, conn);
            } catch (SQLException ex) {
                LogFile.debug(ex.getMessage());
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Adds a trigger to the database, or updates it if it is already there.
     * @param site
     * @param networkCode
     * @param conn
     * @throws SQLException 
     */
    public static void addTrigger(Trigger site, int networkCode, Connection conn) throws SQLException {
        // Table creation and the FlagsDB change timestamp come before the existence check, so the
        // timestamp is updated even when the write below then fails.
        create(conn);
        FlagsDB.updateTime(TABLE, conn);
        // check that site isnt already there...
        try {
            // An existing (site, network) row is updated in place instead of inserted. If the
            // check itself throws, the error is logged and the insert is still tried. Should the
            // row exist, the primary key then makes the insert fail and that SQLException reaches
            // the caller.
            if (exists(site.getCode(), networkCode, conn)) {
                updateSite(site, networkCode, conn);
                return;
            }
        } catch (SQLException ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
        }

        // Fourteen placeholders, one for each name in FIELDS, in the same order.
        String insertString = "INSERT INTO " + TABLE + " (" + FIELDS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement prep = conn.prepareStatement(insertString);
        try {
        StatementChecker.push(prep, "TriggersDb.addTrigger");

        prep.setString(1, site.getCode());
        prep.setString(2, site.getType());
        prep.setFloat(3, site.getSta());
        prep.setFloat(4, site.getLta());
        prep.setFloat(5, site.getThreshold());
        // Indices 6 and 7 follow FIELDS, which lists highdispFreq before lowdispFreq; the trigger
        // band at 11 and 12 is ordered the same way, high before low.
        prep.setFloat(6, site.getDisplayHighFreq());
        prep.setFloat(7, site.getDisplayLowFreq());
        prep.setFloat(8, site.getWeight());
        prep.setInt(9, site.getDisplay());
        prep.setBoolean(10, site.isTrigger());
        prep.setFloat(11, site.getTrigHighFreq());
        prep.setFloat(12, site.getTrigLowFreq());
        // The network code comes from the argument, not from the Trigger, so the same object can
        // be written into any network.
        prep.setInt(13, networkCode);
        prep.setString(14, site.getTriggerChannel());
        prep.executeUpdate();
        } catch (SQLException sqle) {
            // The statement is closed before rethrowing, so a failed insert does not leave it
            // open.
            Utils.closeResultsAndPrep(null, prep);
            throw sqle;
        }

        Utils.closeResultsAndPrep(null, prep);
    }

    /**
     * Gets a trigger from the database.
     * @param siteCode
     * @param networkCode
     * @param conn
     * @return
     * @throws SQLException 
     */
    public static Trigger getTrigger(String siteCode, int networkCode, Connection conn) throws SQLException {

        // A null connection is reported as an SQLException, so callers handle it along with other
        // database errors.
        if (conn == null) {
            throw new SQLException("TriggersDB.exists's database connection is null");
        }
        create(conn);

        // The WHERE test on triggers.site drops site rows that have no matching triggers row, so
        // only sites with stored settings come back; the site table supplies latitude and
        // longitude.
        String selectString = "SELECT " + TABLE + ".*, site.site, site.latitude, site.longitude from site Left join " + TABLE + " on site.site = " + TABLE + ".site where " + TABLE + "." + "site" + "=?";
        // A networkCode of 0 or less leaves out the network filter. Any network's row for the site
        // may then match, and only the first row returned is used.
        if (networkCode > 0) {
            selectString += " AND " + NETWORK_COL + "=?";
        }
        // Stays null when no row matches, and null is then what the caller receives.
        Trigger site = null;
        PreparedStatement prep = conn.prepareStatement(selectString);

        StatementChecker.push(prep, "TriggersDB.getTrigger");
        prep.setString(1, siteCode);
        if (networkCode > 0) {
            prep.setInt(2, networkCode);
        }



        ResultSet result = null;
        try {
            result = prep.executeQuery();
            StatementChecker.push(result, "TriggersDB.getTrigger");
            if (result.next()) {
                site = getSite(result);
            }
        } catch (SQLException ex) {
            Utils.closeResultsAndPrep(result, prep);
            throw ex;
        }
        Utils.closeResultsAndPrep(result, prep);
        return site;
    }

    /**
     * Returns the triggers of a network, with the location of each site.
     * @param network - The name of the network.
     * @param conn - the database connection
     * @return - A list of triggers.
     * @throws Exception 
     */
    public static LinkedList<Trigger> getTriggers(String network, Connection conn) throws Exception {
        // The code for an unknown name is not checked here; it goes straight to the int overload,
        // whose query then matches only rows stored under that code.
        int networkCode = NetworksDB.getNetworkCode(network, conn);
        return getTriggers(networkCode, conn);
    }

    /**
     * Returns the triggers of a network given by its code, one per site code.
     * @param networkCode
     * @param conn
     */
    public static LinkedList<Trigger> getTriggers(int networkCode, Connection conn) throws Exception {
        if (conn == null) {
            throw new SQLException("TriggersDB.exists's database connection is null");
        }
        create(conn);
        // sites keeps the first Trigger for each site code, and added mirrors their codes for the
        // duplicate test.
        LinkedList<Trigger> sites = new LinkedList<>();
        LinkedList<String> added = new LinkedList<>();

        // The right join keeps every triggers row even when no site row matches. For such rows
        // latitude and longitude are NULL, which getFloat returns as 0.
        String selectString = "SELECT " + TABLE + ".*, site.site, site.latitude, site.longitude from site right join " + TABLE + " on site.site = " + TABLE + ".site";
        selectString += " where " + NETWORK_COL + "=?";
        PreparedStatement prep = conn.prepareStatement(selectString);

            StatementChecker.push(prep, "TriggersDB.getTriggers");
            prep.setInt(1, networkCode);



            ResultSet result = null;
            try {
                result = prep.executeQuery();
                StatementChecker.push(result, "TriggersDB.getTriggers");
                while (result.next()) {
                    try {
                        Trigger site = getSite(result);
                        // Duplicates arise when the site table holds several rows with the same
                        // code, because each of them joins the single triggers row. For example,
                        // two site rows for one code give two result rows, and only the first
                        // becomes a Trigger. The list scan makes this test linear in the number of
                        // sites already added.
                        if (!added.contains(site.getCode())) {
                            added.add(site.getCode());
                            sites.add(site);
                        }
                    } catch (SQLException ex) {
                        LogFile.debug(ex.getMessage());
                        ex.printStackTrace(System.out);
                    }
                }
            } catch (SQLException ex) {
                Utils.closeResultsAndPrep(result, prep);
                throw ex;
            }
            Utils.closeResultsAndPrep(result, prep);
        return sites;
    }

    /** Returns the triggers of a network, keyed by site code.
     * Does not pull geographic info from the site table.
     * @param networkName
     * @param conn
     * @return
     * @throws Exception
     */
    public static HashMap<String, Trigger> getSites(String networkName, Connection conn) throws Exception {
        if (conn == null) {
            throw new SQLException("TriggersDB.getTriggers database connection is null");
        }
        create(conn);
        HashMap<String, Trigger> sites = new HashMap<>();

        // Unlike the int overload of getTriggers, an unknown network is caught here and returns an
        // empty map.
        int networkCode = NetworksDB.getNetworkCode(networkName, conn);
        if (networkCode == 0) {
            return sites; // hit a unknown network, just return an empty list.
        }

        // Reads the triggers table alone, so the Triggers built by getSiteNoLatLong carry zero
        // coordinates.
        String selectString = "select " + TABLE + ".* FROM " + TABLE + " WHERE " + NETWORK_COL + "=?";

        PreparedStatement selectSites = null;
        ResultSet result = null;

        try {
            //create and run the select
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "TriggerDB.getSites");
            selectSites.setInt(1, networkCode);
            result = selectSites.executeQuery();

            StatementChecker.push(result, "TriggerDB.getSites");
            while (result.next()) {
                try {
                    Trigger site = getSiteNoLatLong(result);
                    // The primary key allows one row per site within a network, so no map entry is
                    // overwritten.
                    sites.put(site.getCode(), site);
                } catch (SQLException ex) {
                    LogFile.debug(ex.getMessage());
                    ex.printStackTrace(System.out);
                }
            }
        } catch (SQLException ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
            Utils.closeResultsAndPrep(result, selectSites);
            throw ex;
        }
        Utils.closeResultsAndPrep(result, selectSites);
        return sites;
    }

    /**
     * Groups by operator every site inside the rectangle: those with a triggers row in the named
     * network, plus those without one whose endDate is still in the future. bounds.x and bounds.y
     * are the minimum longitude and latitude. For example, x=170, width=5, y=-45 and height=3
     * select longitude 170 to 175 and latitude -45 to -42.
     */
    public static HashMap<String, ArrayList<Trigger>> getSitesInBoundaryForNetwork(Rectangle2D.Double bounds, String network, Connection conn) throws Exception {
        if (conn == null) {
            throw new SQLException("TriggersDB.getSitesInBoundaryForNetwork database connection is null");
        }
        create(conn);
        HashMap<String, ArrayList<Trigger>> operators = new HashMap<>();
        ResultSet result = null;
        PreparedStatement selectSites = null;

        try {
            int networkCode = NetworksDB.getNetworkCode(network, conn);
            // Also returns sites of the site table that are not yet triggers in this network.
            String selectString = "select site.site, site.latitude, site.longitude, "+TABLE+".*, operator, site.endDate FROM site "
                    + " LEFT OUTER JOIN triggers ON site.site = triggers.site "
                    + " AND triggers.networkCode = ? "
                    + " where longitude between ? and ? and latitude between ? and ?";
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "SiteDB.getSiteList");
            selectSites.setInt(1, networkCode);
            // Bindings follow the placeholder order: network code first, then the two longitude
            // bounds, then the two latitude bounds.
            selectSites.setDouble(2, bounds.x);
            selectSites.setDouble(3, bounds.x + bounds.width);
            selectSites.setDouble(4, bounds.y);
            selectSites.setDouble(5, bounds.y + bounds.height);

            result = selectSites.executeQuery();
            StatementChecker.push(result, "TriggersDB.getSitesInBoundaryForNetwork");
            // Taken once, so every row in this call is compared against the same instant.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            while (result.next()) {
                Trigger site;
                // A nonzero code means the site has a row in this network, and its Trigger is
                // built with the flag true. Sites without a row get default settings and the flag
                // false.
                if(result.getInt("networkCode") != 0){
                    site = getSite(result, true);
                } else if (result.getTimestamp("endDate").after(now)){
                    site = getSite(result, false);
                } else {
                    continue; // this site is being filtered out of this operator list
                }
                String operator = result.getString("operator");
                // Rows with a NULL or empty operator are grouped under the key "Other".
                if (operator == null || operator.length() == 0) {
                    operator = "Other";
                }
                if (operators.containsKey(operator)) {
                    operators.get(operator).add(site);
                } else {
                    ArrayList<Trigger> sites = new ArrayList<>();
                    sites.add(site);
                    operators.put(operator, sites);
                }
            }
        } catch (Exception ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
            Utils.closeResultsAndPrep(result, selectSites);
            throw ex;
        }
        Utils.closeResultsAndPrep(result, selectSites);
        return operators;
    }

    /**
     * Returns the active sites within the bounds, grouped by operator.
     * @param bounds
     * @param conn
     * @return
     * @throws SQLException 
     */
    public static HashMap<String, ArrayList<Trigger>> getSitesInBoundary(Rectangle2D.Double bounds, Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("TriggersDB.getSitesInBoundary's database connection is null");
        }
        create(conn);
        HashMap<String, ArrayList<Trigger>> operators = new HashMap<>();
        // The left join keeps sites with no triggers row, which getSite fills with defaults. A
        // site with rows in several networks appears once per network. Only sites whose endDate is
        // after the current time are returned.
        String selectString = "select " + TABLE + ".*, operator, site.site, site.latitude, site.longitude from site "
                + "Left join " + TABLE + " on site.site = " + TABLE + ".site where longitude between ? and ? and latitude between ? and ? and endDate > ?";
        PreparedStatement selectSites = null;
        ResultSet result = null;
        try {
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "SiteDB.getSiteList");
            selectSites.setDouble(1, bounds.x);
            selectSites.setDouble(2, bounds.x + bounds.width);
            selectSites.setDouble(3, bounds.y);
            selectSites.setDouble(4, bounds.y + bounds.height);
            selectSites.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

            result = selectSites.executeQuery();
            StatementChecker.push(result, "SiteDB.getSiteList");
            while (result.next()) {
                // Same grouping as the network variant: a NULL or empty operator becomes "Other".
                String operator = result.getString("operator");
                if (operator == null || operator.length() == 0) {
                    operator = "Other";
                }
                if (operators.containsKey(operator)) {
                    operators.get(operator).add(getSite(result));
                } else {
                    ArrayList<Trigger> sites = new ArrayList<>();
                    sites.add(getSite(result));
                    operators.put(operator, sites);
                }
            }
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw sqle;
        }
        Utils.closeResultsAndPrep(result, selectSites);
        return operators;
    }

    /** Get a site from the result set 
     * @param result
     * @return
     * @throws SQLException 
     */
    private static Trigger getSite(ResultSet result) throws SQLException {
        // The short form always builds the Trigger with the flag false.
        return getSite(result, false);
    }
    
    /**
     * Chooses between a Trigger with default settings and one read from the row, based on the
     * network code. The use flag is passed to the Trigger constructor unchanged.
     */
    private static Trigger getSite(ResultSet result, boolean use) throws SQLException {
        // now pull building a site info from the result set
        int networkCode = result.getInt(NETWORK_COL);
        Trigger site;
        
        // a network code of 0 means the site has no triggers row
        if(networkCode == 0){
            // The code is read from the site table, since the triggers table's site column is NULL
            // for such a row.
            String siteCode = result.getString(CODE_COL);
            // defaults matching the table's column defaults
            String type =  "continuous";
            float sta =  2;
            float lta =  30;
            float threshold =  3;
            float lowdispFreq =  20;
            float highdispFreq =  1;
            float lowtrigFreq =  20;
            float hightrigFreq =   5;
            
            float longitude = result.getFloat(LONG_COL);
            float latitude = result.getFloat(LAT_COL);
            float weight = 1;
            int display = Trigger.DISPLAY_VERTICAL;
            boolean trigger = false;
            
            // Built with an empty trigger channel and network code 0.
            site = new Trigger(siteCode, type, sta, lta, threshold, lowdispFreq, highdispFreq, lowtrigFreq, hightrigFreq, weight, trigger, display, networkCode, longitude, latitude, use, "");
            
        } else {
            // Read with the table prefix so the triggers table's copy of the site column is used.
            String siteCode = result.getString(TABLE + ".site");
            String type;
            try{
                // A NullPointerException here falls back to "continuous"; a NULL type value itself
                // comes back from getString as null.
                type = result.getString(TYPE_COL);
            } catch (NullPointerException npe){
                type = "continuous";
            }
            float sta = result.getFloat(STA_COL);
            float lta = result.getFloat(LTA_COL);
            float threshold = result.getFloat(THRESHOLD_COL);
            float lowdispFreq = result.getFloat(LOW_FREQ_COL);
            float highdispFreq = result.getFloat(HIGH_FREQ_COL);
            float lowtrigFreq = result.getFloat(LOW_TRIG_FREQ_COL);
            float hightrigFreq = result.getFloat(HIGH_TRIG_FREQ_COL);
            // Coordinates come from the joined site table; under a right join with no matching
            // site row they read as 0.
            float longitude = result.getFloat(LONG_COL);
            float latitude = result.getFloat(LAT_COL);
            float weight = result.getFloat(WEIGHT_COL);
            int display = result.getInt(DISPLAY_COL);
            boolean trigger = result.getBoolean(TRIGGER_COL);
            String triggerChan = result.getString(TRIGGER_CHANNEL_COL);
            site = new Trigger(siteCode, type, sta, lta, threshold, lowdispFreq, highdispFreq, lowtrigFreq, hightrigFreq, weight, trigger, display, networkCode, longitude, latitude, use, triggerChan);
        }
        return site;
    }
    /** Finds out if a sitecode and network code are already in the table. 
     * @param siteCode
     * @param networkCode
     * @param conn
     * @return
     * @throws SQLException 
     */
    public static boolean exists(String siteCode, int networkCode, Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("TriggersDB.exists's database connection is null");
        }
        create(conn);
        boolean exists = false;
        
        // Only the two key columns are compared, so a single matching row is enough; the primary
        // key allows at most one.
        String selectString = "SELECT " + "site" + " FROM " + TABLE + " WHERE " + "site" + "=? AND " + NETWORK_COL + "=?";
        
        if (conn == null) {
            throw new SQLException("TriggersDB.exists's database connection is null");
        }
        PreparedStatement prep = null;
        ResultSet result = null;

        try {
            prep = conn.prepareStatement(selectString);
            StatementChecker.push(prep, "TriggersDB.exists");
            prep.setString(1, siteCode);
            prep.setInt(2, networkCode);
            result = prep.executeQuery();
            StatementChecker.push(result, "TriggersDB.exists");
            if (result.next()) {
                exists = true;
            }
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, prep);
            throw sqle;
        }

        Utils.closeResultsAndPrep(result, prep);
        return exists;
    }

    /**
     * Returns a list of all sites included in a network 
     * @param conn
     * @param networkCode
     * @return
     * @throws SQLException
     */
    public static LinkedList<String> getSiteNamesForNetwork(Connection conn, int networkCode) throws SQLException {
        if (conn == null) {
            throw new SQLException("TriggersDB.exists's database connection is null");
        }
        create(conn);
        PreparedStatement selectSites = null;
        ResultSet result = null;
        LinkedList<String> siteCodes = new LinkedList<>();
        try {
            // Codes are returned in whatever order the database yields them; a network code with
            // no rows gives an empty list.
            String selectString = "select " + "site" + " FROM " + TABLE + " WHERE " + NETWORK_COL + "=?";
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "TriggerDB.getSiteNamesForNetwork");
            selectSites.setInt(1, networkCode);

            result = selectSites.executeQuery();
            StatementChecker.push(result, "TriggerDB.getSiteNamesForNetwork");

            while (result.next()) {
                siteCodes.add(result.getString("site"));
            }
        } catch (SQLException ex) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw ex;
        }
        Utils.closeResultsAndPrep(result, selectSites);
        return siteCodes;
    }

    /**
     * For a network, returns the weighting of each component to the triggered plot. 
     * @param networkCode
     * @param conn
     * @return
     * @throws SQLException 
     */
    public static HashMap<String, Float> getWeights(int networkCode, Connection conn) throws SQLException {

        if (conn == null) {
            throw new SQLException("TriggersDB.getWeights's database connection is null");
        }
        create(conn);
        HashMap<String, Float> weights = new HashMap<>();
        // A code of 0 returns the empty map without running the query.
        if (networkCode == 0) {
            return weights; // hit a invalid networkCode, just return an empty list.
        }
        String selectString = "select site,weight FROM " + TABLE + " WHERE " + NETWORK_COL + "=?";

        PreparedStatement selectSites = null;
        ResultSet result = null;
        try {
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "TriggersDB.getWeights");
            selectSites.setInt(1, networkCode);

            result = selectSites.executeQuery();
            StatementChecker.push(result, "TriggersDB.getWeights");
            while (result.next()) {
                float weight = 1;
                String site = null;
                // Values are read into locals first, so the catch can still store a weight of 1
                // for a site whose code was already read. A NULL weight comes back from getFloat
                // as 0 and is stored as 0.
                try {
                    weight = result.getFloat("weight");
                    site = result.getString("site");
                    weights.put(site, weight);
                } catch (NullPointerException npe) {
                    // fall back to a weight of 1
                    if (site != null && site.length() > 0) {
                        weights.put(site, 1f);
                    }
                }
            }
        } catch (SQLException ex) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw ex;
        }

        Utils.closeResultsAndPrep(result, selectSites);
        return weights;
    }

    /**
     * Sets the sites for a specific network
     * @param triggers -  a list of all sites to be stuck in the db.
     * @param delete - A list of sites to be dumped.
     * @param networkName - the network to use
     * @param conn - db connection
     * @throws Exception 
     */
    static boolean setSitesForNetwork(ArrayList<Trigger> triggers, String[] delete, String networkName, Connection conn) throws Exception {
        int networkCode = NetworksDB.getNetworkCode(networkName, conn);
        // An unknown network returns false before anything is deleted or written.
        if (networkCode == 0) {
            LogFile.debug("Error TriggersDB.setSitesForNetwork unable to find network: " + networkName);
            return false;
        }

        // Deletion runs before the adds, so a site named both in delete and in triggers ends up
        // present with the new settings. For example, delete={"ABC"} together with a trigger for
        // ABC removes the old row and then inserts a fresh one.
        removeSitesFromNetwork(networkCode, delete, conn);

        // Failures for individual triggers are logged and skipped, and the method still returns
        // true.
        for (Trigger t : triggers) {
            try {
                addTrigger(t, networkCode, conn);
            } catch (SQLException ex) {
                LogFile.debug(ex.getMessage());
                ex.printStackTrace(System.out);
            }
        }
        return true;
    }

    /** 
     * Removes a list of sites from the network. 
     * @param networkCode
     * @param delete
     * @param conn 
     */
    public static void removeSitesFromNetwork(int networkCode, String[] delete, Connection conn) throws SQLException {
        // create and the FlagsDB timestamp run before the empty check, so even a call with nothing
        // to delete marks the table as changed.
        create(conn);
        FlagsDB.updateTime(TABLE, conn);
        String param = "";
        
        if(delete == null || delete.length == 0){
            return;
        }
        // Builds one placeholder per code: three codes give "?,?,?," and the trailing comma is cut
        // below, leaving "?,?,?". The empty check above ensures there is at least one character to
        // cut.
        for (String site : delete) {
            param += "?"; // Get a ? for each site code
            param += ",";
        }
        
            param = param.substring(0, param.length() - 1);
            String deleteString = "DELETE FROM " + TABLE + " WHERE " + NETWORK_COL + "=? AND " + "site" + " IN (" + param + ")";
            PreparedStatement prep = null;
            try {

                prep = conn.prepareStatement(deleteString);
                StatementChecker.push(prep, "TriggerDB.removeSitesFromNetwork");

                prep.setInt(1, networkCode);
                // setInt param 1 is the network code, sites are params 2-n
                int i = 2;
                // Both loops walk the array in the same order, so delete={"A","B"} binds A to
                // parameter 2 and B to parameter 3.
                for (String site : delete) {
                    prep.setString(i, site);
                    i++;
                }
                prep.executeUpdate();
            } catch (SQLException sqle) {
                Utils.closeResultsAndPrep(null, prep);
                throw sqle;
            }
            Utils.closeResultsAndPrep(null, prep);
    }

    /**
     * Removes all of the sites from this network. 
     * @param networkCode
     * @param conn
     * @throws SQLException 
     */
    public static void removeSitesFromNetwork(int networkCode, Connection conn) throws SQLException {
        create(conn);
        FlagsDB.updateTime(TABLE, conn);
        // Deletes every row of this network in one statement; rows of other networks are left
        // untouched.
        String deleteString = "DELETE FROM " + TABLE + " WHERE " + NETWORK_COL + "=?";
        PreparedStatement prep = null;
        try {
            prep = conn.prepareStatement(deleteString);
            StatementChecker.push(prep, "TriggerDB.removeSitesFromNetwork");

            prep.setInt(1, networkCode);
            prep.executeUpdate();


        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(null, prep);
            throw sqle;
        }
        Utils.closeResultsAndPrep(null, prep);
    }

    /**
     * Creates the Trigger Table
     * @param conn 
     */
    static void create(Connection conn) {
        // Only the first call reaches BuildDB, and the flag is set after that call whatever its
        // outcome.
        if (!_tableCreated) {
            BuildDB.createTable(conn, TABLE, CREATE);
            _tableCreated = true;
        }
    }

    /**
     * Rewrites every settings column of the row keyed by site and network code, and leaves the key
     * columns as they are. Its placeholders put low before high for both frequency bands, the
     * opposite of the order in FIELDS.
     */
    private static void updateSite(Trigger site, int networkCode, Connection conn) throws SQLException {
        create(conn);
        String updateString = "UPDATE " + TABLE + " SET type=?,sta=?,lta=?,threshold=?,lowdispFreq=?,highdispFreq=?,weight=?,display=?,trig=?,lowtrigFreq=?,hightrigFreq=?,trigchan=?"
                + " WHERE " + "site" + "=? AND " + NETWORK_COL + "=?";
        PreparedStatement prep = null;
        try {
            prep = conn.prepareStatement(updateString);
            StatementChecker.push(prep, "TriggersDb.addTrigger");

            prep.setString(1, site.getType());
            prep.setFloat(2, site.getSta());
            prep.setFloat(3, site.getLta());
            prep.setFloat(4, site.getThreshold());
            prep.setFloat(5, site.getDisplayLowFreq());
            prep.setFloat(6, site.getDisplayHighFreq());
            prep.setFloat(7, site.getWeight());
            prep.setInt(8, site.getDisplay());
            prep.setBoolean(9, site.isTrigger());
            prep.setFloat(10, site.getTrigLowFreq());
            prep.setFloat(11, site.getTrigHighFreq());
            prep.setString(12, site.getTriggerChannel());
            prep.setString(13, site.getCode());
            prep.setInt(14, networkCode);

            prep.executeUpdate();
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(null, prep);
            throw sqle;
        }
        Utils.closeResultsAndPrep(null, prep);
    }

    /**
     * Returns a list of trigger sites for a network
     * @param network
     * @param conn
     * @return 
     */
    public static LinkedList<String> getTriggerSites(String network, Connection conn) {
        try {
            // Trigger sites are rows whose trig column equals 1. On a database error the error is
            // logged and an empty list is returned.
            return getSitesWhere(network, TRIGGER_COL+"=1", conn);
        } catch (SQLException ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
        }
        return new LinkedList<>();
    }
    
    /**
     * Returns a list of all of the sites a network is displaying 
     * @param network
     * @param conn
     * @return 
     */
    public static LinkedList<String> getDisplayedSites(String network, Connection conn) {
        try {
            // Displayed sites are rows whose display value is above 0. Errors go to the
            // java.util.logging logger and an empty list is returned.
            return getSitesWhere(network, DISPLAY_COL+">0", conn);
        } catch (SQLException ex) {
            Logger.getLogger(TriggersDB.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new LinkedList<>();
    }
    
    /** 
     * used by getTriggerSites and getDisplayedSites
     * @param network
     * @param where - the bit you are trying to look up. 
     * @param conn
     * @return
     * @throws SQLException 
     */
        private static LinkedList<String> getSitesWhere(String network, String where, Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("TriggersDB.getSitesWhere's database connection is null");
        }

        create(conn);
        LinkedList<String> sites = new LinkedList<>();
        int networkCode;
        try {
            // A failed lookup or an unknown network returns an empty list rather than throwing.
            networkCode = NetworksDB.getNetworkCode(network, conn);
        } catch (Exception ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
            return sites;
        }

        if (networkCode == 0) {
            LogFile.debug("Error TriggersDB.getSitesWhere unable to find network: " + network);
            return sites; // hit a unknown network, just return an empty list.
        }

        ResultSet result = null;
        PreparedStatement selectSites = null;

        try {

            // The where fragment is appended to the SQL text as is rather than bound, so it must
            // be a complete condition such as trig=1; only the network code is a parameter.
            String selectString = "select " + "site" + " FROM " + TABLE + " WHERE " + NETWORK_COL + "=? AND "+where;
            selectSites = conn.prepareStatement(selectString);
            StatementChecker.push(selectSites, "TriggerDB.getSitesWhere");

            selectSites.setInt(1, networkCode);
            result = selectSites.executeQuery();
            StatementChecker.push(result, "TriggerDB.getSitesWhere");
            while (result.next()) {
                sites.add(result.getString("site"));
            }


        } catch (SQLException ex) {
            Utils.closeResultsAndPrep(result, selectSites);
            throw ex;
        }
        Utils.closeResultsAndPrep(result, selectSites);
        return sites;

    }
    
    /** 
     * Returns a trigger from the current row of a select on the triggers table only, without location.
     */
    private static Trigger getSiteNoLatLong(ResultSet result) throws SQLException {
        // now pull building a site info from the result set
        String siteCode = result.getString("site");
        // Unlike getSite for a missing row, no defaults apply here: a NULL numeric column reads as
        // 0.
        String type = result.getString(TYPE_COL);
        float sta = result.getFloat(STA_COL);
        float lta = result.getFloat(LTA_COL);
        float threshold = result.getFloat(THRESHOLD_COL);
        float lowdispFreq = result.getFloat(LOW_FREQ_COL);
        float highdispFreq = result.getFloat(HIGH_FREQ_COL);
        float lowtrigFreq = result.getFloat(LOW_TRIG_FREQ_COL);
        float hightrigFreq = result.getFloat(HIGH_TRIG_FREQ_COL);
        // Coordinates are zero because this query does not join the site table.
        float longitude = 0;
        float latitude = 0;
        float weight = result.getFloat(WEIGHT_COL);
        int display = result.getInt(DISPLAY_COL);
        boolean trigger = result.getBoolean(TRIGGER_COL);
        int networkCode = result.getInt(NETWORK_COL);
        String triggerChan;
        // A missing trigchan column is logged and treated as an empty channel, so rows still load.
        try {
            triggerChan = result.getString(TRIGGER_CHANNEL_COL);
        } catch (SQLException sqle) {
            triggerChan = "";
            LogFile.add("TriggersDB does not have column " + TRIGGER_CHANNEL_COL);
        }
        // Built with the flag true, as getSite does for rows that belong to a network.
        return new Trigger(siteCode, type, sta, lta, threshold, lowdispFreq, highdispFreq, lowtrigFreq, hightrigFreq, weight, trigger, display, networkCode, longitude, latitude, true, triggerChan);
    }

    /**
     * Looks up the network once, then changes only the display and trig columns of each listed
     * site. A failed lookup returns before any update. A code of 0 is not checked, so the updates
     * then match only rows stored under 0.
     */
    public static void updateTrigAndDisplayForNetwork(LinkedList<Trigger> sites, String networkName, Connection conn) {
        create(conn);
        int networkCode = 0;
        try {
            networkCode = NetworksDB.getNetworkCode(networkName, conn);
        } catch (Exception ex) {
            LogFile.debug(ex.getMessage());
            ex.printStackTrace(System.out);
            return;
        }
        // Each site is updated separately; failures are logged and the remaining sites are still
        // processed.
        for (Trigger site : sites) {
            try {
                updateTrigAndDisplayForNetwork(site, networkCode, conn);
            } catch (SQLException ex) {
                LogFile.debug(ex.getMessage());
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Calls neither create nor FlagsDB.updateTime, so the table must already exist and the change
     * timestamp is left alone. A site with no row in the network matches nothing and is left
     * unchanged without any error.
     */
    public static void updateTrigAndDisplayForNetwork(Trigger site, int networkCode, Connection conn) throws SQLException {
        String updateString = "UPDATE " + TABLE + " SET display=?, trig=?"
                + " WHERE " + "site" + "=? AND " + NETWORK_COL + "=?";
        PreparedStatement prep = null;
        try {
            prep = conn.prepareStatement(updateString);
            StatementChecker.push(prep, "TriggersDb.updateTrigAndDisplayForNetwork");

            prep.setInt(1, site.getDisplay());
            prep.setBoolean(2, site.isTrigger());
            prep.setString(3, site.getCode());
            prep.setInt(4, networkCode);

            prep.executeUpdate();
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(null, prep);
            throw sqle;
        }
        Utils.closeResultsAndPrep(null, prep);
    }

    // adds triggers with default settings for the sites not yet in the network
    static void addTriggersWithDefaultSettings(ArrayList<String> sitecodes, int networkCode, Connection conn) throws Exception {
         // Only codes without a row get a new default Trigger; existing rows keep their settings,
         // whereas addTrigger alone would overwrite them. addTrigger checks existence again before
         // it inserts.
         for (String siteCode : sitecodes) {
             if (!exists(siteCode, networkCode, conn)) {
                 Trigger newTrigger = new Trigger(siteCode);
                 addTrigger(newTrigger, networkCode, conn);
             }
         }
    }
}
