package com.garderel.database;

import com.garderel.props.DBProps;
import com.garderel.util.SeisCalendar;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * The MariaDB that .ci/run starts (README "Database"), with the schema loaded. Test runs on one
 * machine share it, so each JVM holds a named lock while its tests run.
 */
public class TestDatabase {
	public static final String SCHEMA = "/com/garderel/database/eqsuite.sql";
	private static Connection lock;

	public static synchronized SeisDB open() throws SQLException {
		DBProps props = new DBProps("target/db.props");
		props.put("dburl", System.getProperty("dburl", "jdbc:mysql://localhost:3306/eqsuite"));
		props.put("dbuser", System.getProperty("dbuser", "eqtest"));
		props.put("dbpassword.0", "..." + System.getProperty("dbpassword", "eqtest"));
		SeisDB db = SeisDB.getSeisDB(props);
		if (lock == null) {
			lock = DriverManager.getConnection(db.getUrl(), db.getUser(), db.getPassword());
			lock.createStatement().executeQuery("select get_lock('eqsuite tests', 600)");
			db.connect();
			db.runScript(SCHEMA);
			db.disconnect();
		}
		return db;
	}

	/** Deletes the events of a day, with their locations, that earlier runs left. */
	public static void clearDay(String day, Connection conn) throws SQLException {
		LinkedList<Integer> events = new LinkedList<>();
		LocationDB.getEvents(new SeisCalendar(day + " 00:00:00"), new SeisCalendar(day + " 23:59:59"), events, conn);
		for (int event : events) {
			EventDB.deleteEvent(event, conn);
		}
	}
}
