/*
 * Holds the driver, URL and credentials for one database and hands out a JDBC connection through
 * connect(), which waits while the shared connected flag is set, and releases it through
 * disconnect(). The connected flag, the last loaded driver name and the last holder's stack trace
 * are static, so connect/disconnect pairs are serialized across all instances, while the
 * connection and holder thread belong to each instance. The first construction in a process runs a
 * one-time schema update that adds a column to the arrival table and creates the event network
 * table. Static helpers check or add columns, run existence queries, read timestamps, and copy
 * instances to and from DBProps slots.
 */
package com.garderel.database;

import com.garderel.props.DBProps;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Description: This class is used to connect to the database</p>
 */
public class OldSeisDB {

	// inintialize private variables:  conn (connection to database), serverURL (url of database to connect to)
	// user (user name for database connection), password (password for database connection)
	private String _serverUrl;
	private String _user;
	private String _password;
	private String _wantedDriver = null;
	/**
	 * Static name of the driver class last loaded with Class.forName; connect() compares against
	 * it to skip loading the same driver again.
	 */
	private static String _connectedDriver = null;

	private Connection _conn = null;

	/**
	 * Static, so while it is true, connect() on any instance waits until some disconnect() clears
	 * it.
	 */
	private static boolean _connected = false;
	/**
	 * Thread that last obtained a connection; connect() treats the connection as abandoned once
	 * this thread has died.
	 */
	private Thread _connectedThread = null;
	private static int _globalCounter = 0;
	/**
	 * Both are static, so after each construction _counter equals the number of instances built so
	 * far.
	 */
	private static int _counter = 0;
	/**
	 * Stack of the last thread to connect, logged alongside the waiting caller's stack when a
	 * later connect() is delayed.
	 */
	private static StackTraceElement[] _previousStackTrace = null;

	/**
	 * Set after the first schema update, including a failed one, so later constructions skip it
	 * until forceUpdate() clears it.
	 */
	private static boolean _updated = false;

	// constructor method
	public OldSeisDB(String driver, String url, String user, String password) {
		_wantedDriver = driver;
		_serverUrl = url;
		_user = user;
		_password = password;
		_globalCounter++;
		_counter = _globalCounter;

		// On the first construction this opens and closes a connection, so building the object can
		// block in connect().
		update();
	}

	/**
	 * connect() gets a connection to the database from which parameter information is read
	 */
	public synchronized Connection connect() throws SQLException {
		// Taking the class lock as well as the instance lock lets only one thread at a time,
		// across all instances, run the wait and open sequence.
		synchronized (OldSeisDB.class) {
		int counter = 0;
		// Polls every 250 ms, so 120 polls is 30 seconds. A connection still held by this instance
		// also keeps the loop waiting.
		while (_connected || _conn != null) {
			counter++;
			// After more than 120 polls, or once the holder thread has died, this instance's
			// disconnect() clears the static flag so the next check can leave the loop.
			if (counter > 120 || (_connectedThread != null && !_connectedThread.isAlive())) {
				if (counter > 120) {
					LogFile.debug("30 sec timeout waiting for connection");
					StackTraceElement[] c = Thread.currentThread().getStackTrace();
					for (StackTraceElement ele : c) {
						LogFile.debug(ele.toString());
					}
				} else {
					LogFile.debug("Dead thread holding up db connection");
				}
				disconnect();
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException ie) {
				// An interrupt returns null without opening a connection and without setting the
				// flag.
				return null;
			}
		}

		// A driver class that cannot be found becomes an SQLException, thrown before the flag is
		// set.
		if (!_wantedDriver.equals(_connectedDriver)) {
			try {
				Class.forName(_wantedDriver);
				_connectedDriver = _wantedDriver;
			} catch (ClassNotFoundException cnfe) {
				throw new SQLException(cnfe.getMessage());
			}
		}

		// Set before getConnection so other callers already wait while the connection is still
		// being opened.
		_connected = true;

		// counter counts 250 ms sleeps, so 4 means roughly a one second delay; the waiting stack
		// and the blocking holder's stack are both logged.
		if (counter > 1) {
			String now = new SeisCalendar().toString() + ": ";
			LogFile.debug(now + "Database Connection delayed by " + counter + " quarter seconds");
			LogFile.debug(now + "This stack:");
			StackTraceElement[] cause = Thread.currentThread().getStackTrace();
			for (StackTraceElement ele : cause) {
				LogFile.debug(now + ele);
			}
			if (_previousStackTrace != null) {
				LogFile.debug(now + "Blocking stack:");
				for (StackTraceElement ele : _previousStackTrace) {
					LogFile.debug(now + ele);
				}
			}
		}

		_connectedThread = Thread.currentThread();
		_previousStackTrace = _connectedThread.getStackTrace();

		try {
			String url = _serverUrl;
			// The 5 second login timeout is a DriverManager setting and applies to every later
			// getConnection in the process.
			java.sql.DriverManager.setLoginTimeout(5);
			if (url.indexOf("mysql") > 0) {
				url += (url.indexOf('?') >= 0 ? "&" : "?") + "connectTimeout=10000";
			}

			_conn = DriverManager.getConnection(url, _user, _password);
		} catch (SQLException sqle) {
			// Clearing the flag and holder on failure keeps waiting callers from blocking until
			// the 30 second timeout.
			_conn = null;
			_connected = false;
			_connectedThread = null;
			throw sqle;
		}
		if (_conn == null) {
			_connected = false;
			_connectedThread = null;
		}
		return _conn;
		}
	}

	/**
	 * disconnect() closes connection and
	 * prints a message if closing the connection failed
	 */
	public void disconnect() {
		// The static flag is cleared below even when this instance holds no connection.
		if (_conn != null) {
			try {
				_conn.close();
			} catch (SQLException sqle) {
				LogFile.debug("Failed SeisDB.disconnect(): " + sqle.getMessage());
			}
			_conn = null;
			_connectedThread = null;
		}
		_connected = false;
	}

	public static boolean isConnected() {
		return _connected;
	}

	public Connection getConnection() {
		return _conn;
	}

	public String getDriver() {
		return _wantedDriver;
	}

	public void setDriver(String driver) {
		_wantedDriver = driver;
	}

	public String getUrl() {
		return _serverUrl;
	}

	public String getHumanURL() {
		return getHumanURL(null);
	}

	public String getHumanURL(String tunnelServer) {
		String url = _serverUrl.substring(5);
		URI uri;
		String database, host;
		try {
			if (url.startsWith("javusql://")) {
				return "Default database";
			} else {
				uri = new URI(url);
				database = uri.getPath();
				host = uri.getHost();
			}
		} catch (URISyntaxException e) {
			// A URL that does not parse as a URI is shown unchanged.
			return _serverUrl;
		}
		String s = "";

		if (url.toLowerCase().contains("mysql")) {
			s = "MySQL - ";
			// The tunnel server replaces the host only for MySQL URLs.
			if (tunnelServer != null && tunnelServer.length() > 0) {
				host = tunnelServer;
			}
		}
		if (_user != null && _user.length() > 0) {
			s += _user + "@";
		}
		if (host != null && host.length() > 0) {
			s += host;
		}
		s += database;

		return s;
	}

	public void setUrl(String url) {
		_serverUrl = url;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		_user = user;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public int getMySQLPort() {
		int port = 0;
		String url = getUrl();
		if (url.startsWith("jdbc:mysql://")) {
			String str = url.substring("jdbc:mysql://".length());
			String[] pieces = str.split("[:/]+");
			if (pieces.length == 3) {
				String portStr = pieces[1];
				try {
					port = Integer.parseInt(portStr);
				} catch (NumberFormatException nfe) {
					LogFile.debug("Not a MySQL Port number: " + portStr + " from " + url);
				}
			}
		}
		return port;
	}

	/**
	 * Each close has its own try so a failure closing the result still closes the statement; the
	 * connection is left open.
	 */
	public static boolean hasColumn(String tableName, String columnName, Connection db) {
		PreparedStatement statement = null;
		ResultSet result = null;
		boolean found = false;
		try {
			// Matches the table name in the connected database only. Any SQL error counts as not
			// found.
			String select = "SELECT * FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?";
			statement = db.prepareStatement(select);
			statement.setString(1, tableName);
			statement.setString(2, columnName);
			result = statement.executeQuery();
			if (result.next()) {
				found = true;
			}
		} catch (SQLException sqle) {
			LogFile.debug(sqle.getMessage());
		}
		try {
			if (result != null) {
				result.close();
			}
		} catch (SQLException sqle) {
			LogFile.debug(sqle.getMessage());
		}
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException sqle) {
			LogFile.debug(sqle.getMessage());
		}
		return found;
	}

	public static void addColumn(String tableName, String columnName, String format, Connection db)
					throws SQLException {
		// Returns early when the column already exists, so repeated calls are no-ops; table,
		// column and format text go verbatim into the ALTER statement.
		if (hasColumn(tableName, columnName, db)) {
			return;
		}
		try (PreparedStatement statement = db.prepareStatement(
						"alter table " + tableName + " add " + columnName + " " + format);) {
			statement.executeUpdate();
			LogFile.debug(columnName + " column added to " + tableName + " table");
		}
	}

	/**
	 * Disconnects whether or not connect() succeeded; true means connect() threw no SQLException.
	 */
	public boolean test() {
		boolean ok = false;
		try {
			connect();
			ok = true;
		} catch (SQLException e) {
			LogFile.debug(e.getMessage());
		}
		disconnect();
		return ok;
	}

	// use this function to read a query result as time stamp
	// returns null if null in column or column not found
	public static SeisCalendar getTimeStampResult(ResultSet result, int columnNum) {
		SeisCalendar cal = null;
		try {
			Timestamp ts = result.getTimestamp(columnNum);
			if (ts != null) {
				cal = new SeisCalendar(ts);
			}
		} catch (SQLException e) {
			// field not found, just return null
		}
		return cal;
	}

	public static OldSeisDB getSeisDB(DBProps props) {
		// Uses the connection slot that props marks as current.
		return getSeisDB(props, props.getCurrent());
	}

	public static OldSeisDB getSeisDB(DBProps props, int i) {
		return new OldSeisDB(props.getDriver(i), props.getUrl(i), props.getUser(i), props.getPassword(i));
	}

	public void setSeisDB(DBProps props, int i) {
		props.setDriver(getDriver(), i);
		props.setUrl(getUrl(), i);
		props.setUser(getUser(), i);
		props.setPassword(getPassword(), i);
	}

	/**
	 * Builds one instance for each slot 0 to num-1, in slot order.
	 */
	public static OldSeisDB[] getSeisDBs(DBProps props, int num) {
		OldSeisDB[] dbs = new OldSeisDB[num];
		for (int i = 0; i < num; i++) {
			dbs[i] = OldSeisDB.getSeisDB(props, i);
		}
		return dbs;
	}

	public static void setSeisDBs(OldSeisDB[] dbs, DBProps props) {
		// Writes each instance back to the slot equal to its array index.
		for (int i = 0; i < dbs.length; i++) {
			dbs[i].setSeisDB(props, i);
		}
	}

	/**
	 * Reports whether the query returned at least one row; the statement is closed in both the
	 * success and failure paths and removed from StatementChecker, so the caller must not reuse
	 * it.
	 */
	public static boolean select(PreparedStatement prep, String method) throws SQLException {
		ResultSet result = null;
		try {
			result = prep.executeQuery();
		} catch (SQLException sqle) {
			if (result != null) {
				result.close();
				StatementChecker.pop(result);
			}
			StatementChecker.pop(prep);
			prep.close();
			throw sqle;
		}
		StatementChecker.push(result, method);
		boolean found = result.next();
		result.close();
		prep.close();
		StatementChecker.pop(result);
		StatementChecker.pop(prep);
		return found;
	}

	public static boolean tableExists(Connection conn, String tablename) throws SQLException {
		DatabaseMetaData dbm = conn.getMetaData();
		// check if the table is there
		ResultSet tables = dbm.getTables(conn.getCatalog(), null,
						tablename, null);
		boolean exists = tables.next();
		tables.close();
		return exists;
	}

	/**
	 * Errors are logged, and the connection is always released with disconnect() before _updated
	 * is set.
	 */
	private void update() {
		if (_updated) {
			return;
		}

		try {
			_conn = connect();
			addColumn("arrival", "network", "int default 0", _conn);
			EventNetworkDB.create(_conn);

		} catch (SQLException ex) {
			Logger.getLogger(OldSeisDB.class.getName()).log(Level.SEVERE, null, ex);
		}
		disconnect();
		_updated = true;
	}

	public void forceUpdate() {
		_updated = false;
		// Resetting the event network flag makes its create step run again instead of being
		// skipped.
		EventNetworkDB._tableCreated = false;
		update();
	}
}
