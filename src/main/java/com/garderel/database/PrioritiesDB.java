/*
 * Stores per-group priority titles and numeric thresholds in the priorities table, keyed by title
 * and groupId. The read and write paths call create first, so the table is built lazily on first
 * use. Each statement is registered with StatementChecker and unregistered when it is closed.
 */
package com.garderel.database;

import com.garderel.database.create.BuildDB;
import com.garderel.seismology.Priority;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class PrioritiesDB
{

	private static final String TITLE_COL = "title";
	private static final String THRESHOLD_COL = "threshold";

	public static final String TABLE = "priorities";
	private static final String FIELDS = TITLE_COL + "," + THRESHOLD_COL + ",groupId";

	/**
	 * Set once per JVM after the first create call, so later calls skip table creation even on a
	 * different connection.
	 */
	private static boolean _tableCreated = false;

	private static final String CREATE =
			"CREATE TABLE priorities (groupId int NOT NULL, "
					+ " title varchar(255) NOT NULL, "
					+ " threshold float DEFAULT 0, "
					+ " PRIMARY KEY (title,groupId))";

	/**
	 * The flag is set even if createTable fails, because createTable throws nothing here.
	 */
	static void create(Connection conn)
	{
		if (!_tableCreated)
		{
			BuildDB.createTable(conn, TABLE, CREATE);
			_tableCreated = true;
		}
	}

	public static ArrayList<Priority> getPriorities(int groupId, Connection conn) throws SQLException
	{
		ArrayList<Priority> priorities = new ArrayList<Priority>();
		if (conn == null)
		{
			throw (new SQLException("No connection to Database"));
		}

		create(conn);
		String sql = "SELECT * FROM priorities WHERE groupId=?";
		PreparedStatement prep = conn.prepareStatement(sql);
		prep.setInt(1, groupId);
		StatementChecker.push(prep, "PrioritiesDB.getPriorities");

		ResultSet result = null;
		try
		{
			result = prep.executeQuery();
			StatementChecker.push(result, "TriggersDB.getTriggers");
			// A row that fails to convert is printed and skipped, so the returned list can be
			// shorter than the result set.
			while (result.next())
			{
				try
				{
					Priority priority = getPriority(result);
					priorities.add(priority);
				}
				catch (SQLException ex)
				{
					System.out.println(ex.getMessage());
					ex.printStackTrace(System.out);
				}
			}
		}
		catch (SQLException ex)
		{
			Utils.closeResultsAndPrep(result, prep);
			throw ex;
		}
		Utils.closeResultsAndPrep(result, prep);

		return priorities;
	}

	private static Priority getPriority(ResultSet result) throws SQLException
	{
		// Reads columns by name; groupId is not carried into the Priority.
		String title = result.getString(TITLE_COL);
		float threshold = result.getFloat(THRESHOLD_COL);
		return new Priority(title, threshold);
	}

	public static void addPriority(Priority p, int groupId, Connection conn) throws SQLException
	{
		// Assure table exists
		create(conn);

		// Upsert in MySQL syntax: an existing title and groupId pair keeps its row and has only
		// its threshold replaced. That is why the threshold is bound twice.
		String insertString = "INSERT INTO priorities (title,threshold,groupId) "
				+ "VALUES (?,?,?) ON DUPLICATE KEY UPDATE threshold=?";
		PreparedStatement prep = conn.prepareStatement(insertString);
		StatementChecker.push(prep, "TriggersDb.addTrigger");
		try
		{
			prep.setString(1, p.getTitle());
			prep.setFloat(2, p.getThreshold());
			prep.setInt(3, groupId);
			prep.setFloat(4, p.getThreshold());
			prep.executeUpdate();
		}
		finally
		{
			StatementChecker.pop(prep);
			prep.close();
		}
	}

	/**
	 * Return whether or not this priority exists
	 *
	 */
	public static boolean exists(Priority p, int groupId, Connection db) throws SQLException
	{
		final String findStr = "select title from priorities where groupId=? AND title=?";

		if (db == null)
		{
			throw (new SQLException("No connection to Database"));
		}

		PreparedStatement prep = db.prepareStatement(findStr);
		StatementChecker.push(prep, "PrioritiesDB.exists");
		prep.setInt(1, groupId);
		prep.setString(2, p.getTitle());

		// The prepared statement is handed to SeisDB.select along with its label, and its result
		// is returned unchanged.
		return SeisDB.select(prep, "PrioritiesDB.exists");
	}
}
