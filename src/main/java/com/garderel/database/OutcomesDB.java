/*
 * Reads and writes rows of the outcomes table, where each row has an intensity, a maximum
 * intensity, a description, and an outcome id shared by a set of rows. Every query builds a
 * PreparedStatement from SELECT and passes it to statementToOutcomes, which runs it, turns each
 * row into an Outcome and closes the result and statement. Statements and results are registered
 * with StatementChecker when created and removed when closed. Group lookups go through GroupsDB to
 * a comma-separated id list, and each id is queried on its own for rows whose intensity range
 * covers a given MMI. A new set of outcomes shares one id, one greater than the current maximum.
 */
package com.garderel.database;

import com.garderel.seismology.Outcome;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class OutcomesDB {
	final static boolean DEBUG = false;
    private static final String INT_COL = "intensity";
    private static final String MAX_COL = "maxIntensity";
    private static final String OUTCOME_COL = "outcome";
    private static final String ID_COL = "outcomeId";
        
	final static String TABLE = "outcomes";
	/**
	 * statementToOutcomes reads columns by name, so the order here only sets the SELECT list.
	 */
	final static String FIELDS = INT_COL+","+MAX_COL+","+OUTCOME_COL+","+ID_COL;
	final static String SELECT = "SELECT "+FIELDS+" from "+TABLE;
        
    /**
     * The where text is appended verbatim after WHERE, so the caller supplies the complete
     * condition.
     */
    public static ArrayList<Outcome> getOutcomesWhere(
    			String where, Connection db) throws SQLException {

			if (db == null) {
				throw new SQLException("No connection to Database");
			}

			String sql = SELECT + " WHERE " + where;
        	PreparedStatement prep = db.prepareStatement(sql);
        	StatementChecker.push(prep, "OutcomesDB.getOutcomesWhere");
        	return statementToOutcomes(prep, db);
    }
        
    /**
     * Returns rows whose lower intensity is at or above the given value.
     */
    public static ArrayList<Outcome> getOutcomesWithMinIntensity(
    			int intensity, Connection db) throws SQLException {

			if (db == null) {
				throw new SQLException("No connection to Database");
			}

			String sql = SELECT + " WHERE " + INT_COL + " >=?";
        	PreparedStatement prep = db.prepareStatement(sql);
        	StatementChecker.push(prep, "OutcomesDB.getOutcomesWithMinIntensity");
        	prep.setInt(1, intensity);
        	return statementToOutcomes(prep, db);
    }
    
    /**
     * Keeps rows of the id whose range covers mmi, lower bound inclusive and upper exclusive: mmi
     * 5.5 matches a row with intensity 5 and maxIntensity 6, while mmi 6 does not match it.
     */
    private static ArrayList<Outcome> getOutcomesWithId(int outcomeId, double mmi, Connection db) throws SQLException {

			if (db == null) {
				throw new SQLException("No connection to Database");
			}

			String sql = SELECT + " WHERE " + ID_COL + "=? AND "+INT_COL+"<=? AND "+MAX_COL+">?";
        	PreparedStatement prep = db.prepareStatement(sql);
        	StatementChecker.push(prep, "OutcomesDB.getOutcomesWithId");
        	prep.setInt(1, outcomeId);
        	prep.setDouble(2, mmi);
        	prep.setDouble(3, mmi);
        	return statementToOutcomes(prep, db);
    }
    
    /**
     * Returns every row of the id, whatever its intensity range.
     */
    private static ArrayList<Outcome> getOutcomesWithId(int outcomeId, Connection db) throws SQLException {

			if (db == null) {
				throw new SQLException("No connection to Database");
			}

			String sql = SELECT + " WHERE " + ID_COL + "=?";
        	PreparedStatement prep = db.prepareStatement(sql);
        	prep.setInt(1, outcomeId);
        	StatementChecker.push(prep, "OutcomesDB.getOutcomesWithId");
        	return statementToOutcomes(prep, db);
    }
        
    public static ArrayList<Outcome> getOutcomes(Connection db) throws SQLException {

			if (db == null) {
				throw new SQLException("No connection to Database");
			}

			// Ordering by id keeps the rows of one set next to each other.
			String sql = SELECT + " ORDER BY " + ID_COL +" ASC";
        	PreparedStatement prep = db.prepareStatement(sql);
        	StatementChecker.push(prep, "OutcomesDB.getOutcomesWithId");
        	return statementToOutcomes(prep, db);
    }
        	
    public static ArrayList<Outcome> getOutcomesFromGroup(
    					int groupId, double mmi, Connection db) throws SQLException {

			if (db == null) {
				throw new SQLException("No connection to Database");
			}

			// The group supplies its outcome ids as one comma-separated string.
			String outcomeIds = GroupsDB.getGroup(groupId, db).getOutcomeIds();
			return getOutcomesForMmi(outcomeIds, mmi, db);
    }
        
    private static ArrayList<Outcome> getOutcomesForMmi(
    								String outcomeIds, double mmi, Connection db) throws SQLException {

			if (db == null) {
				throw new SQLException("No connection to Database");
			}

			ArrayList<Outcome> outcomes = new ArrayList<Outcome>();
			if (outcomeIds == null) {
				return outcomes;
			}
			// For "3,7,,9" the empty piece is skipped and ids 3, 7 and 9 are each queried, with
			// results appended in that order; a non-numeric piece throws NumberFormatException.
			String[] ids = outcomeIds.split(",");
			for (String s : ids) {
				if (s != null && !s.isEmpty()) {
					int id = Integer.parseInt(s.trim());
					outcomes.addAll(getOutcomesWithId(id, mmi, db));
				}
			}
			return outcomes;
    }
    
    public static ArrayList<Outcome> getOutcomes(String outcomeIds, Connection db) throws SQLException {

			if (db == null) {
				throw new SQLException("No connection to Database");
			}

			ArrayList<Outcome> outcomes = new ArrayList<Outcome>();
			if (outcomeIds == null) {
				return outcomes;
			}
			// Same parsing as getOutcomesForMmi, but every row of each id is returned with no
			// intensity filter.
			String[] ids = outcomeIds.split(",");
			for (String s : ids) {
				if (s != null && !s.isEmpty()) {
					int id = Integer.parseInt(s.trim());
					outcomes.addAll(getOutcomesWithId(id, db));
				}
			}
			return outcomes;
    }
    
    /**
     * Consumes the statement: it is closed after the rows are read, or closed before a failed
     * query's exception is rethrown.
     */
    public static ArrayList<Outcome> statementToOutcomes(PreparedStatement prep, Connection db) throws SQLException {
		ResultSet result = null;
		try {
			result = prep.executeQuery();
			StatementChecker.push(prep, "OutcomesDB.statementToOutcomes");
		} catch (SQLException sqle) {
			// A failed query is rethrown after the statement is closed.
			if (result!=null) result.close();
			if (prep!=null) prep.close();
			throw sqle;
		}
		StatementChecker.push(result, "OutcomesDB.statementToOutcomes");
		ArrayList<Outcome> outcomes = new ArrayList<Outcome>();
		while (result!=null && result.next()) {
			int intensity = result.getInt(INT_COL);
			int maxIntensity = result.getInt(MAX_COL);
			int id = result.getInt(ID_COL);
			String description = result.getString(OUTCOME_COL);
			Outcome outcome = new Outcome(intensity, maxIntensity, description, id);
			outcomes.add(outcome);
		}
		if (result!=null) {
    		result.close();
    		StatementChecker.pop(result);
    	}
		if (prep!=null) {
    		prep.close();
    		StatementChecker.pop(prep);
    	}
		return outcomes;
    }
        
    public static void addOutcomes(ArrayList<Outcome> outcomes, Connection db) throws SQLException {
        
			if (db == null) {
				throw new SQLException("No connection to Database");
			}

			// The id is computed once, so every outcome in the list is inserted under the same id;
			// an empty list inserts nothing.
			int outcomeId = getNextOutcomeId(db);
			for (Outcome outcome : outcomes) {
				addOutcome(outcome, outcomeId, db);
			}
    }
        
    public static boolean addOutcome(Outcome o, int outcomeId, Connection db) throws SQLException {

    	String insertStr = "insert into " + TABLE + " (" + INT_COL + "," + MAX_COL + "," 
    											+ OUTCOME_COL + "," + ID_COL + ") values (?,?,?,?)";
		PreparedStatement statement = db.prepareStatement(insertStr);
		// Intensities are bound as floats; the description and the shared id fill the other two
		// columns.
		statement.setFloat(1, o.getIntensity());
		statement.setFloat(2, o.getMaxIntensity());
		statement.setString(3, o.getDescription());
		statement.setInt(4, outcomeId);
 		StatementChecker.push(statement, "OutcomesDB.addOutcome");
 		// The statement is closed on success and on failure; a failed insert is logged with its
 		// SQL state and rethrown.
 		try {
			statement.executeUpdate();
			statement.close();
			StatementChecker.pop(statement);
			return true;

		} catch (SQLException sqle) {
			LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
			statement.close();
			StatementChecker.pop(statement);
			throw sqle;
		}
    }
        
    /**
     * Matches on description and lower intensity only; true if any such row exists.
     */
    public static boolean hasOutcome(Outcome o, Connection db) throws SQLException {
                
	 	String findStr = "select " + OUTCOME_COL + " from "
                 + TABLE + " where " + OUTCOME_COL +"=? and " +INT_COL+"=?";
             
         if (db == null) {
 			throw new SQLException("No connection to Database");
 		}

         PreparedStatement prep = db.prepareStatement(findStr);
         StatementChecker.push(prep, "OutcomesDB.hasOutcome");
        
         prep.setString(1,o.getDescription());
         prep.setFloat(2,o.getIntensity());

     	ResultSet result = null;
     	try {
     		result = prep.executeQuery();
     	} catch (SQLException sqle) {
     		if (result!=null) {
     			result.close();
     			StatementChecker.pop(result);
     		}
    		StatementChecker.pop(prep);
    		prep.close();
    		throw sqle;
    	}
    	StatementChecker.push(result, "OutcomesDB.getOutcomes");
 		boolean found = result.next();
  		result.close();
    	prep.close();
    	StatementChecker.pop(result);
    	StatementChecker.pop(prep);
    	return found;
    }

    public static int getNextOutcomeId(Connection db) throws SQLException {

			// MAX over an empty table gives one row holding NULL, which getInt reads as 0, so the
			// first id is 1; with a current maximum of 12 the next id is 13.
			String sql = "SELECT MAX(" + ID_COL + ") from " + TABLE;
        	PreparedStatement prep = db.prepareStatement(sql);
        	StatementChecker.push(prep, "OutcomesDB.getNextOutcomeId");

    		ResultSet result = null;
    		try {
    			result = prep.executeQuery();
    		} catch (SQLException sqle) {
    			if (result!=null) result.close();
    			if (prep!=null) prep.close();
    			throw sqle;
    		}

    		StatementChecker.push(result, "OutcomesDB.getNextOutcomeId");

    		// Stays -1 only when the query gave no row.
    		int maxId = -1;
    		while (result!=null && result.next()) {
    			maxId = result.getInt(1) + 1;   // +1 to increment to next unique id

    		}
    		if (result!=null) {
	    		result.close();
	    		StatementChecker.pop(result);
	    	}
    		if (prep!=null) {
	    		prep.close();
	    		StatementChecker.pop(prep);
    		}

    		return maxId;
    }
        
}
