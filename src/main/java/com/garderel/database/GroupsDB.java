/*
 * Reads and writes seismology Group records in the groups table and authority-to-group links in
 * the generalgroups table. Each read builds a PreparedStatement, registers it with
 * StatementChecker and passes it to statementToGroups or statementToGroupString, which run the
 * query, collect the rows and then close and pop both the result set and the statement. getGroup
 * and getGroups also attach priorities loaded through PrioritiesDB. The add methods first call
 * hasGroup or hasGeneralGroup and insert only when no matching row is found.
 */
package com.garderel.database;

import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GroupsDB {
   final static boolean DEBUG = false;
   private static final String NAME_COL = "groupName";
	private static final String AUTH_SHORTNAME_COL = "authShortName";
	private static final String ID_COL = "groupId";
	private static final String OUTCOMES_COL = "outcomes";
	/**
	 * The backquotes make the name a quoted identifier in every statement built from TABLE, FIELDS
	 * or SELECT.
	 */
	final static String TABLE = "`groups`";
	final static String FIELDS = NAME_COL + "," + AUTH_SHORTNAME_COL + "," + ID_COL + "," + OUTCOMES_COL;

	/**
	 * Holds only authority/group id pairs; it has no name or outcomes columns.
	 */
	final static String GEN_TABLE = "generalgroups";
	final static String GEN_FIELDS = AUTH_SHORTNAME_COL + "," + ID_COL;

	final static String SELECT = "SELECT " + FIELDS + " from " + TABLE;
	final static String GEN_SELECT = "SELECT " + GEN_FIELDS + " from " + GEN_TABLE;

	/**
	 * The caller's text is appended verbatim after WHERE and no parameters are bound; unlike
	 * getGroup and getGroups, this does not load priorities.
	 */
	public static ArrayList<com.garderel.seismology.Group>
		getGroupsWhere(String where, Connection db)
			throws SQLException {
		if (db == null)
			throw new SQLException("No connection to Database");

		String sql = SELECT + " WHERE " + where;
		PreparedStatement prep = db.prepareStatement(sql);
		StatementChecker.push(prep, "GroupsDB.getGroupsWhere");

		return statementToGroups(prep);
	}
   
   /**
    * Returns null when no row has the id; if several rows match, only the first is used.
    */
   public static com.garderel.seismology.Group
		getGroup(int groupId, Connection db)
			throws SQLException {
		if (db == null) {
			throw new SQLException("No connection to Database");
      }

		com.garderel.seismology.Group group = null;
		String where = ID_COL + "=?";
		String sql = SELECT + " WHERE " + where;
		PreparedStatement prep = db.prepareStatement(sql);
		prep.setInt(1, groupId);
		StatementChecker.push(prep, "GroupsDB.getGroup");

		// statementToGroups closes and pops prep, so it must not be used again after this call.
		ArrayList<com.garderel.seismology.Group> groups =  statementToGroups(prep);
		if (groups.size() > 0) {
			group = groups.get(0);
			if (group != null) {
				getGroupPriorities (group, db);
			}
		}

		return group;
	}

	/**
	 * Returns an empty list when the authority has no groups; every group returned has had its
	 * priorities loaded.
	 */
	public static ArrayList<com.garderel.seismology.Group>
		getGroups(String authShortName, Connection db)
			throws SQLException {
		if (db == null) {
			throw new SQLException("No connection to Database");
      }

		String where = AUTH_SHORTNAME_COL + "=?";
		String sql = SELECT + " WHERE " + where;
		PreparedStatement prep = db.prepareStatement(sql);
		prep.setString(1, authShortName);
		StatementChecker.push(prep, "GroupsDB.getGroup");

		ArrayList<com.garderel.seismology.Group> groups =  statementToGroups(prep);
		for(com.garderel.seismology.Group group : groups) {
			getGroupPriorities (group, db);
		}
		return groups;
	}

	/**
	 * A failure from PrioritiesDB is printed to standard output and not rethrown, so the group is
	 * still returned with its priorities unset.
	 */
	private static void getGroupPriorities (com.garderel.seismology.Group group, Connection conn) {
		if(group == null) {
			return;
		}
		try {
			group.setPriorities(PrioritiesDB.getPriorities(group.getGroupId(), conn));
		}
		catch(SQLException ex) {
			System.out.println(ex.getMessage());
			 ex.printStackTrace(System.out);
		}
	}

	
	/**
	 * The result is a comma-separated id list, e.g. rows 1, 2 and 3 give "1,2,3"; no rows give an
	 * empty string.
	 */
	public static String
		getGeneralOutcomeGroupIds(String authShortName, Connection db)
			throws SQLException {
		if (db == null) {
			throw new SQLException("No connection to Database");
      }

		String where = AUTH_SHORTNAME_COL + "=?";
		String sql = "SELECT " + ID_COL + " from " + GEN_TABLE + " WHERE " + where;

		PreparedStatement prep = db.prepareStatement(sql);
		prep.setString(1, authShortName);
		StatementChecker.push(prep, "GroupsDB.getGroup");

		String groups =  statementToGroupString(prep); // different than getting groups. turns a group of ints into a string "1,2,3"

		return groups;
	}


	private static String statementToGroupString(PreparedStatement prep)
		throws SQLException {
		ResultSet result = null;
		try {
			result = prep.executeQuery();
		} catch (SQLException sqle) {
			// If executeQuery throws, result is still null here, so only the statement is popped
			// and closed.
			if(result != null)
				result.close();
			if(prep != null) {
				StatementChecker.pop(prep);
				prep.close();
			}
			throw sqle;
		}

		StatementChecker.push(result, "GroupsDB.statementToGroupString");
		StringBuilder groups = new StringBuilder();

		// pile up the groups
		while (result != null && result.next()) {
			String id = Integer.toString(result.getInt(ID_COL));
			groups.append(id);
			groups.append(',');
		}

		if(result != null) {
			result.close();
			StatementChecker.pop(result);
		}

		if(prep != null)
			prep.close();
		StatementChecker.pop(prep);

		// Each row adds its digits plus a comma, so any non-empty builder ends in a comma. For
		// example, "1,2," (length 4) becomes "1,2" and "7," becomes "7", while an empty builder is
		// returned as "".
		if(groups.length() > 1) {
			return groups.substring(0,groups.length()-1);
		}
		else {
			return groups.toString();
		}
	}

	/**
	 * Builds one Group per row from the name, authority, id and outcomes columns. On success or
	 * failure, the result set and statement are closed before this returns.
	 */
	private static ArrayList<com.garderel.seismology.Group> statementToGroups(PreparedStatement prep)
		throws SQLException {
		ResultSet result = null;
		try {
			result = prep.executeQuery();
		} catch (SQLException sqle) {
			if(result != null)
				result.close();
			if(prep != null) {
				StatementChecker.pop(prep);
				prep.close();
			}
			throw sqle;
		}

		StatementChecker.push(result, "GroupsDB.statementToGroups");
		ArrayList<com.garderel.seismology.Group> groups = new ArrayList<>();

		// pile up the groups
		try {
		while (result != null && result.next()) {
			String name = result.getString(NAME_COL);
			String authShortName = result.getString(AUTH_SHORTNAME_COL);
			int groupId = result.getInt(ID_COL);
			String outcomeIds = result.getString(OUTCOMES_COL);

			com.garderel.seismology.Group group = new com.garderel.seismology.Group(name, authShortName, groupId, outcomeIds);
			groups.add(group);
		}
		} catch (SQLException sqle) {
			// A failure partway through the rows closes both resources and rethrows, so the caller
			// gets no partial list.
			Utils.closeResultsAndPrep(result, prep);
			throw sqle;
		}

		if(result != null) {
			result.close();
			StatementChecker.pop(result);
		}

		if(prep != null)
			prep.close();
		StatementChecker.pop(prep);

		return groups;
	}

	// adds each of the given outcome group ids as a general group of the authority
	public static void addGeneralGroups(String authName, String[] groupIds, Connection db)
			throws SQLException {
		// A null array adds nothing. A non-numeric id makes Integer.parseInt throw
		// NumberFormatException, which stops the loop after the earlier ids were already added.
		if (groupIds != null) {
			for(String g : groupIds) {
				addGeneralGroup(authName, Integer.parseInt(g), db);
			}
		}
	}
	
	/**
	 * A null list adds nothing; each group goes through addGroup, which skips any name already
	 * present.
	 */
	public static void addGroups(ArrayList<com.garderel.seismology.Group> groups, Connection db)
			throws SQLException {
		if (groups != null) {
			for(com.garderel.seismology.Group g : groups) {
				addGroup(g, db);
			}
		}
	}
	
	public static void addGroup(com.garderel.seismology.Group g, Connection db)
		throws SQLException {

		// Existence is checked by name alone, so a group whose name already exists under another
		// authority is not inserted.
		if(!hasGroup(g, db))
		{
			// The insert leaves groupId out, so its value comes from the table definition rather
			// than from g.
			String insertStr =
				"insert into " + TABLE +
				" (" + NAME_COL + "," + AUTH_SHORTNAME_COL + "," + OUTCOMES_COL +
				") values (?,?,?)";

			PreparedStatement statement = db.prepareStatement(insertStr);
			statement.setString(1, g.getName());
			statement.setString(2, g.getAuthShortName());
			statement.setString(3, g.getOutcomeIds());
			StatementChecker.push(statement, "GroupDB.addGroup");
			try {
				statement.executeUpdate();
				statement.close();
				StatementChecker.pop(statement);
			} catch (SQLException sqle) {
				 LogFile.debug( sqle.getMessage() + "   " + sqle.getSQLState());
				 statement.close();
				 StatementChecker.pop(statement);
				 throw sqle;
			}
		}
	}

	public static void addGeneralGroup(String authShortName, int groupId, Connection db)
		throws SQLException {
		// The pair is inserted only if that exact authority and id combination is absent, so
		// repeated calls add at most one row.
		if(!hasGeneralGroup(authShortName, groupId, db)) {
			String insertStr =
				"insert into " + GEN_TABLE +
				" (" + AUTH_SHORTNAME_COL + "," + ID_COL +
				") values (?,?)";

			PreparedStatement statement = db.prepareStatement(insertStr);
			statement.setString(1, authShortName);
			statement.setInt(2, groupId);

			StatementChecker.push(statement, "GroupDB.addGeneralGroup");
			try {
				statement.executeUpdate();
				statement.close();
				StatementChecker.pop(statement);
			} catch (SQLException sqle) {
				 LogFile.debug( sqle.getMessage() + "   " + sqle.getSQLState());
				 statement.close();
				 StatementChecker.pop(statement);
				 throw sqle;
			}
		}
	}

	/**
	 * Reports true when at least one row has this authority and group id together.
	 */
	public static boolean hasGeneralGroup(String authShortName, int groupId, Connection db)
        throws SQLException {
		  final String findStr = "select " + ID_COL + " from " + GEN_TABLE + " where " + AUTH_SHORTNAME_COL + "=? AND " + ID_COL + "=?";

        if (db == null)
            throw new SQLException("No connection to Database");

        PreparedStatement prep = db.prepareStatement(findStr);
        StatementChecker.push(prep, "GroupsDB.hasGroup");
        prep.setString(1, authShortName);
		  prep.setInt(2, groupId);
        ResultSet result = null;
        boolean found;
        try {
            result = prep.executeQuery();
            StatementChecker.push(result, "GroupsDB.hasGroup");
            // Only the presence of a first row matters; its value is never read.
            found = result.next();
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, prep);
            throw sqle;
        }
        Utils.closeResultsAndPrep(result, prep);
        return found;
	}

	/**
	 * Matches on the group name only; the authority and outcomes of g play no part in the lookup.
	 */
	public static boolean hasGroup(com.garderel.seismology.Group g, Connection db)
        throws SQLException {
        final String findStr = "select " + NAME_COL + " from " + TABLE + " where " + NAME_COL + "=?";

        if (db == null)
            throw new SQLException("No connection to Database");

        PreparedStatement prep = db.prepareStatement(findStr);
        StatementChecker.push(prep, "GroupsDB.hasGroup");
        prep.setString(1, g.getName());

        ResultSet result = null;
        boolean found;
        try {
            result = prep.executeQuery();
            StatementChecker.push(result, "GroupsDB.getGroups");
            found = result.next();
        } catch (SQLException sqle) {
            Utils.closeResultsAndPrep(result, prep);
            throw sqle;
        }
        Utils.closeResultsAndPrep(result, prep);
        return found;
	}
}
