/*
 * Stores per-site alert priority labels in the alertPriorities table, where each row ties a site
 * and a numeric level to a label and an emails id. The read and write methods first call create,
 * which builds the table once per run behind a static flag shared by all connections.
 * getPriorities reads a site's rows into a map keyed by emails id and then level number.
 * savePriorities and addPriority write levels one row at a time with an insert-or-update, and
 * getDefaultPriorities supplies the three stock labels used when none are given.
 */
package com.garderel.database.eqalert;

import com.garderel.database.StatementChecker;
import com.garderel.database.Utils;
import com.garderel.database.create.BuildDB;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrioritiesDB
{
	private static final String SITE="site";
	private static final String PRIORITY="priority";
	private static final String PRIORITY_NUM="priorityNum";
	private static final String EMAILS_ID="emailsId";
	private static final String TABLE="alertPriorities";
	private static final String FIELDS=SITE+","+PRIORITY+","+PRIORITY_NUM+","+EMAILS_ID;
	/**
	 * Set once the first create call returns, so later calls skip table creation even on a
	 * different Connection.
	 */
	private static boolean _tableCreated=false;
	private static final String PRIORITY_1="Level 1";
	private static final String PRIORITY_2="Level 2";
	private static final String PRIORITY_3="Level 3";
	/**
	 * The key is site plus level number, so one site holds at most one label per level; rows
	 * written without an emails id get 1.
	 */
	private static final String CREATE=
		"CREATE TABLE "+TABLE+" ("+
		SITE+" varchar(10) NOT NULL, "+
		PRIORITY+" varchar(20) NOT NULL, "+
		PRIORITY_NUM+" smallInt(2) NOT NULL, "+
		EMAILS_ID+" int default 1, "+
		"PRIMARY KEY ("+SITE+","+PRIORITY_NUM+"))";
	
	public static HashMap<Integer, HashMap<Integer, String>> getPriorities(String site,
		Connection db) throws SQLException
	{
		create(db);
		// Drops the first field from FIELDS, so the query reads priority, priorityNum and
		// emailsId; site is already fixed by the WHERE clause.
		String SELECT="SELECT "+FIELDS.substring(FIELDS.indexOf(",")+1)+" FROM "+TABLE+" WHERE "+SITE+"=?";
		PreparedStatement prep=db.prepareStatement(SELECT);
		StatementChecker.push(prep, "PrioritiesDB.getPriorities");
		prep.setString(1, site);
		ResultSet result=null;
		HashMap<Integer, HashMap<Integer, String>> allPriorities= new HashMap<Integer, HashMap<Integer, String>>();
		try
		{
			result=prep.executeQuery();
			StatementChecker.push(result, "PrioritiesDB.getPriorities");
			while(result.next())
			{
				// A row that fails to read is printed and skipped, so the returned map may hold
				// fewer rows than the query matched.
				try
				{
					addPriority(result, allPriorities);
				}
				catch(SQLException ex)
				{
					ex.printStackTrace(System.out);
				}
			}
		}
		catch(SQLException ex)
		{
			Logger.getLogger(PrioritiesDB.class.getName()).log(
				Level.SEVERE, null, ex);
			Utils.closeResultsAndPrep(result, prep);
			// Resources are closed before rethrowing, and the new exception carries only the
			// original's text.
			throw new SQLException(ex.toString());
		}
		Utils.closeResultsAndPrep(result, prep);
		return allPriorities;
	}

	private static void create(Connection db)
	{
		if(!_tableCreated)
		{
			BuildDB.createTable(db, TABLE, CREATE);
			_tableCreated=true;
		}
	}

	private static void addPriority(ResultSet result,
		HashMap<Integer, HashMap<Integer, String>> priorities) throws SQLException
	{
		int priorityNum=result.getInt(PRIORITY_NUM);
		String priority=result.getString(PRIORITY);
		int id=result.getInt(EMAILS_ID);
		// Groups rows by emails id: rows (id 1, level 2, "B") and (id 1, level 3, "C") give
		// {1={2=B, 3=C}}.
		HashMap<Integer, String> map=priorities.get(id);
		if(map==null)
		{
			map=new HashMap<Integer, String>();
			priorities.put(id, map);
		}
		map.put(priorityNum, priority);
	}
	
	public static void savePriorities(HashMap<Integer, String> priorityMap, String site, int id, Connection db)
	{
		create(db);
		// Each level is written by its own statement; a failure on one entry is logged and the
		// remaining entries are still written.
		for(int i: priorityMap.keySet())
		{
			try
			{
				addPriority(priorityMap.get(i), i, site, id, db);
			}
			catch(SQLException ex)
			{
				LogFile.debug(ex.getMessage());
				ex.printStackTrace(System.out);
			}
		}
	}
	public static void addPriority(String priorityStr, int priorityNum, String site,
		int id, Connection db) throws SQLException
	{
		create(db);
		// The key is (site, priorityNum), so saving an existing level again changes only its
		// priority text.
		// SQLite, EqAlert's default database, writes the same upsert in its own form.
		String upsert=db.getMetaData().getDatabaseProductName().equals("SQLite")
			? "ON CONFLICT("+SITE+","+PRIORITY_NUM+") DO UPDATE SET priority=?"
			: "ON DUPLICATE KEY UPDATE priority=?";
		String insertStr="insert into "+TABLE+" ("+FIELDS+") values (?,?,?,?) "+upsert;
		PreparedStatement statement = db.prepareStatement(insertStr);
		statement.setString(1, site);
		statement.setString(2, priorityStr);
		statement.setInt(3, priorityNum);
		statement.setInt(4, id);
		// Repeats the label for the placeholder in the update clause.
		statement.setString(5, priorityStr);
		StatementChecker.push(statement, "PrioritiesDB.addPriority");
		try
		{
			statement.executeUpdate();
		}
		catch(SQLException sqle)
		{
			LogFile.debug(sqle.getMessage());
			sqle.printStackTrace(System.out);
		}
		finally
		{
			// Closes and unregisters the statement whether or not the update failed; update errors
			// are logged, not thrown, so callers only see failures from preparing the statement or
			// reading metadata.
			statement.close();
			StatementChecker.pop(statement);
		}
	}

	/**
	 * Builds a new map on each call with levels 1 to 3, so a caller's changes never reach other
	 * callers.
	 */
	public static HashMap<Integer, String> getDefaultPriorities()
	{
		HashMap<Integer, String> priorities= new HashMap<Integer, String>();
		priorities.put(1, PRIORITY_1);
		priorities.put(2, PRIORITY_2);
		priorities.put(3, PRIORITY_3);
		return priorities;
	}
}
