/*
 * Creates the eventNetwork table, which maps each event code to a network number, and inserts rows
 * into it. create passes the CREATE text to BuildDB.createTable and then sets _tableCreated.
 * addEvent does not call create, so it expects the table to exist already.
 */
package com.garderel.database;

import com.garderel.database.create.BuildDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class EventNetworkDB {
	   private static final String EVENT_CODE = "eventCode";
    private static final String NETWORK = "network";
	
	private static final String TABLE = "eventNetwork";
	
	protected static boolean _tableCreated = false;
	
	private static final String FIELDS = EVENT_CODE + "," + NETWORK;
	private static final String CREATE = "CREATE TABLE " + TABLE + "(" +
	      " eventCode INTEGER PRIMARY KEY NOT NULL UNIQUE, network INTEGER)";
	
	/**
	 * eventCode is the primary key, so inserting a second row for the same event fails, and the
	 * statement is closed and popped before the SQLException is rethrown. If prepareStatement
	 * itself throws, statement is still null and nothing is closed.
	 */
	public static void addEvent(int eventCode, int network, Connection conn)
			throws SQLException {
		String insert = "insert into " + TABLE + " (" + FIELDS + ") values (?,?)";

		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(insert);
			statement.setInt(1, eventCode);
			statement.setInt(2, network);
			StatementChecker.push(statement, "EventNetworkDB.addEvent");
			statement.executeUpdate();
		} catch (SQLException sqle) {
			if(statement != null) {
				statement.close();
				StatementChecker.pop(statement);
			}
			throw sqle;
		}
		statement.close();
		StatementChecker.pop(statement);
	}

	public static void create(Connection conn) {
		BuildDB.createTable(conn, TABLE, CREATE);
		_tableCreated = true;
	}
}
