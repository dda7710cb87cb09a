/*
 * Checks user credentials against the user table, issues random session hashes and creates the
 * table when it is missing. Both access checks call createTable first, look up the access level
 * stored for the username together with a matching password or hash, and compare it with the
 * requested level; a user with no matching row counts as level 0. getNewHash stores a fresh random
 * number as the user's hash together with the current time, and a later getUserHashAccess with
 * that number succeeds. The static _tableCreated flag is shared by all callers, so the existence
 * check is repeated only until it first succeeds.
 */
package com.garderel.database;

import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Random;

/**
 * A class for handling the data base table for users
 *
 */
public class UserDBOld {
    /**
     * One generator is shared by every call to getNewHash.
     */
    private static final Random _ramdomiser = new SecureRandom();
    
    /**
     * Becomes true only after the table is found or created; after a failed check it stays false,
     * so the next call tries again.
     */
    private static boolean _tableCreated = false;
    
    /**
     * The hash column defaults to "0", and getUserHashAccess refuses that value, so an account
     * that was never issued a hash cannot log in with the default.
     */
    private static final String CREATE = 
                    "create table user ("
                + "username varchar(64) not null unique, "
                + "password varchar(64) not null, "
                + "access int not null default 1, "
                + "hash varchar(16) not null default \"0\", "
                + "joindate datetime not null default \"2000-01-01 00:00:00\", "
                + "lastask datetime not null default \"2000-01-01 00:00:00\", "
                + "primary key(username));" ;

    /**
     * Get getUserPassAccess for a given authority and password
     * @param authority 
     * @param password
     * @param wantedAccess
     * @return true if the authority and password have access
     * @throws SQLException if cannot reach the database
     */
    public static boolean getUserPassAccess(String authority, 
                                    String password, 
                                    int wantedAccess,
                                    Connection conn)
                                    throws SQLException {
        createTable(conn);
        // Starts at 0 so that an unknown user or wrong password passes only when wantedAccess is 0
        // or less.
        int access = 0;
        if(authority != null && password != null){
            if(conn == null)
                throw new SQLException("UserDB.getUserPassAccess() db conn == null");
            String select = "SELECT access FROM user where username=? and password=?";
            PreparedStatement prep = null;
            StatementChecker.push(prep, "UserDB.getUserPassAccess");
            ResultSet result = null;
            try {
		prep = conn.prepareStatement(select);
                prep.setString(1, authority);
                prep.setString(2, password);
                result = prep.executeQuery();

                StatementChecker.push(result, "UserDB.getUserPassAccess");
                // Reads at most one row, since username is the table's primary key.
                if(result != null){
                    if(result.next()) 
		        access = result.getInt("access");
                    result.close();
                }
	    } catch (SQLException ex){
	        Utils.closeResultsAndPrep(result, prep);
	        throw ex;
	    }
	    Utils.closeResultsAndPrep(result, prep);
            // Higher stored levels grant lower requests: stored 2 with wanted 1 gives true, stored
            // 1 with wanted 2 gives false.
            return wantedAccess <= access;
        }
        return false;
    }
    
    /**
     * Get getUserHashAccess for a given authority and hash
     * @param authority 
     * @param hash
     * @param wantedAccess
     * @return true if the authority and hash have access
     * @throws SQLException if cannot reach the database
     */
    public static boolean getUserHashAccess(String authority, 
                                    String hash, 
                                    int wantedAccess,
                                    Connection conn)
                                    throws SQLException {
        createTable(conn);
        int access = 0;
        // A null hash or the column default "0" is refused before any query runs.
        if(authority != null && hash != null && !"0".equals(hash)){
            if(conn == null)
                throw new SQLException("UserDB.getUserHashAccess() db conn == null");
            String select = "SELECT access FROM user where username=? and hash=?";
            PreparedStatement prep = null;
            StatementChecker.push(prep, "UserDB.getUserHashAccess");
            ResultSet result = null;
            try {
		prep = conn.prepareStatement(select);
                prep.setString(1, authority);
                prep.setString(2, hash);
                result = prep.executeQuery();

                StatementChecker.push(result, "UserDB.getUserHashAccess");
                if(result != null){
                    if(result.next()) 
		        access = result.getInt("access");
                    result.close();
                }
	    } catch (SQLException ex){
	        Utils.closeResultsAndPrep(result, prep);
	        throw ex;
	    }
	    Utils.closeResultsAndPrep(result, prep);
            // The same level comparison as getUserPassAccess: stored 3 with wanted 3 gives true.
            return wantedAccess <= access;
        }
        return false;
    }
    
    /**
     * Get a new hash for the authority
     * @param authority authority we want to get the new hash fot
     * @param conn the database connection
     * @return the new hash
     * @throws SQLException if cannot connect to database
     */
    public static String getNewHash(String authority, 
                                  Connection conn) 
                                  throws SQLException {
        Timestamp now = new SeisCalendar().getTimestamp();
        // nextInt(Integer.MAX_VALUE-1) gives 0 to 2147483645, so adding 1 gives 1 to 2147483646.
        // The result is never "0", which getUserHashAccess refuses, and at most ten digits fits
        // the varchar(16) column.
        String newHash = ""+(1+_ramdomiser.nextInt(Integer.MAX_VALUE-1));
        String update = "UPDATE user SET lastask=?, hash=? where username=?";
        PreparedStatement prep = null;
        StatementChecker.push(prep, "UserDB.updateAccessDate");
        try {
            prep = conn.prepareStatement(update);
            prep.setTimestamp(1, now);
            prep.setString(2, newHash);
            prep.setString(3, authority);
            // If no row has this username nothing changes, but the new hash is still returned.
            prep.execute();
        } catch (SQLException ex){
	    Utils.closeResultsAndPrep(null, prep);
	    throw ex;
	}
	Utils.closeResultsAndPrep(null, prep);
        return newHash;
    }
    
    /**
     * Create a database table for users
     */
    public static boolean createTable(Connection conn){
        // Returns true once the table is known to exist. Any SQLException is logged and gives
        // false instead of propagating to the access checks.
        boolean exists = _tableCreated;
        if(!_tableCreated){
            DatabaseMetaData meta = null;
	    try {
		exists = SeisDB.hasTable(conn, "user");
                if(!exists) {
		    // The statement is closed by try-with-resources whether or not the create succeeds.
		    try(Statement state = conn.createStatement()) {
                        state.executeUpdate(CREATE);
                    }
                    exists = true;
                }
            }catch(SQLException sqle){
                LogFile.debug("Cannot access database: "+sqle.getMessage());
            }
            _tableCreated = exists;
        }
        return exists;
    }
}
