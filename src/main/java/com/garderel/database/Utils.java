package com.garderel.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Utils - generic SQL scripts to do useful things
 *
 */
public class Utils {

    /** JDBC URL prefix of MySQL databases.
     */
    public static final String MYSQL_URL_PREFIX = "jdbc:mysql://";

    /** Return whether the given JDBC URL is intended to access
     * a MySQL database.
     * @param jdbcUrl The Java JDBC URL.
     * @return Whether the given JDBC URL is intended to access
     * a MySQL database.
     */
    public static boolean isMySQL(String jdbcUrl) {
        return ((jdbcUrl != null) && jdbcUrl.startsWith(MYSQL_URL_PREFIX));
    }

    /**
     * Release the database result and prepared statement after they've 
     * done their time.
     * @param result The ResultSet to be closed
     * @param prep The PreparedStatement to be closed
     */
    public static void closeResultsAndPrep(ResultSet result, PreparedStatement prep){
	if(prep != null) {
            StatementChecker.pop(prep);
	    try {
	        prep.close();
	    } catch (SQLException sqle1){
		System.out.println("Fail closing prep: "+sqle1.getMessage());
	    }
	}
	if(result != null) {
            StatementChecker.pop(result);
	    try {
		result.close();
	    } catch (SQLException sqle1){
		System.out.println("Fail closing result: "+sqle1.getMessage());
	    }
	}
    }
}
