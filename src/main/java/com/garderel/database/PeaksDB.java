/*
 * Stores the site codes of each template's peaks as (site, templateId) rows in the peaks table,
 * which each public method creates on first use through create(). Sites travel as one
 * space-separated string: addPeakSites deletes the template's existing rows and inserts one row
 * per piece, and getPeakSitesForTemplate joins the rows back with a space after each site.
 */
package com.garderel.database;

import com.garderel.database.create.BuildDB;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the peak sites of templates in the peaks table.
 */
public class PeaksDB {
	
	private static final String SITE_COL = "site";
	private static final String TEMPLATE_COL = "templateId";
                
	public static final String TABLE = "peaks";
	
	/**
	 * Static, set after the first create() call so later calls skip BuildDB.createTable for the
	 * rest of the process.
	 */
	private static boolean _tableCreated = false;
	
	/**
	 * The composite key allows a site only once per template, so inserting it a second time fails.
	 */
	private static final String CREATE =
			"CREATE TABLE " +  TABLE +
			" (" + SITE_COL + " varchar(5) NOT NULL, " + 
			" " + TEMPLATE_COL + " int NOT NULL, " +
			" PRIMARY KEY (" + SITE_COL + "," + TEMPLATE_COL+"))";
			
	static void create(Connection conn) {
		if (!_tableCreated) {
			BuildDB.createTable(conn, TABLE, CREATE);
			_tableCreated = true;
		}
	}
	
	// Returns the peak sites of the template, each followed by a space
    public static String getPeakSitesForTemplate(int templateId, Connection conn) throws SQLException{ 	
		// Rows "AB" and "CD" give "AB CD ", with a trailing space; no rows gives an empty string.
		// No ORDER BY is used, so the order is whatever the database returns.
		String sites = "";

		if (conn == null) {
			throw new SQLException("No connection to Database");
		}
		create(conn);

		String sql = "SELECT " + SITE_COL + " FROM " + TABLE + " WHERE " + TEMPLATE_COL +"=?";
		PreparedStatement prep = conn.prepareStatement(sql);
		prep.setInt(1, templateId);
		StatementChecker.push(prep, "PrepareWavePeaksDB.getPeakSitesForTemplate");

		ResultSet result = null;
		try {
	    	result = prep.executeQuery();
	  		StatementChecker.push(result, "PrepareWavePeaksDB.getPeakSitesForTemplate");
	 		while (result.next()) {
	 			// A failure reading one row's site is printed, and that site is left out of the
	 			// result.
	 			try {
		 			String site = result.getString(SITE_COL);
		 			
		 			sites += site;
		 			sites += " ";

	     			}
	 			catch (SQLException ex) {
	 				System.out.println(ex.getMessage());
			     	ex.printStackTrace(System.out);
	     		}
			}
		} catch (SQLException ex) {
			// On query failure both result and statement are closed before the exception is
			// rethrown.
			Utils.closeResultsAndPrep(result, prep);
			LogFile.debug(ex.getMessage() + "   " + ex.getSQLState());
			throw ex;
		}
		Utils.closeResultsAndPrep(result, prep);
		return sites;
    } 
    
    /*
     * addPeakSites splits the sites param, which could have many site values
     * like "TEM1 TEM2 TEM3", into individual sites and writes each to the db.
     * The existing peak sites of the template are deleted first.
     */
    public static void addPeakSites(String sites, int templateId, Connection conn) throws SQLException {
	        		
        create(conn);

        //Delete existing peaks records for this templateId
        deletePeakSites(templateId, conn);
    	
		// An empty string yields no pieces, so the call only deletes the template's existing rows.
		String[] sitesArray = sites.isEmpty() ? new String[0] : sites.split(" ");
    	
		for (String site : sitesArray) {
			site = site.trim();
    		    		
			String insertStr = "insert into " + TABLE + " (" + SITE_COL + ","
								+ TEMPLATE_COL + ") values (?,?)";
	     	PreparedStatement statement = conn.prepareStatement(insertStr);
	    	statement.setString(1, site);
	    	statement.setInt(2, templateId);

			StatementChecker.push(statement, "PrepareWavePeaksDB.addPeakSites");
			try {
				statement.executeUpdate();
				statement.close();
				StatementChecker.pop(statement);
			} catch (SQLException sqle) {
				System.out.println("PrepareWavePeaksDB.addPeakSites: Unable to add peak site " + site);
				LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
				statement.close();
				StatementChecker.pop(statement);
			}
		}
	}
    
	/**
	 * The exception is rethrown after closing the statement, so addPeakSites stops before
	 * inserting anything.
	 */
	private static void deletePeakSites(int templateId, Connection conn) throws SQLException {
		create(conn);
    	
    	String deleteStr = "delete from " + TABLE + " where " + TEMPLATE_COL + "=?";
	 	PreparedStatement statement = conn.prepareStatement(deleteStr);
	    statement.setInt(1, templateId);
	    	
	    StatementChecker.push(statement, "PrepareWavePeaksDB.deletePeakSites");
    	try {
    		statement.executeUpdate();
    		statement.close();
    		StatementChecker.pop(statement);
    		return;

    	} catch (SQLException sqle) {
    		statement.close();
			StatementChecker.pop(statement);
    		LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
    		throw sqle;
    	}
    }
}
