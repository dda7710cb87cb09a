package com.syretec.javusql;

import com.syretec.javusql.driver.AbstractConnection30;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Picks the connection implementation from the Java version and registers itself with
 * DriverManager when the class loads.
 */
public class Driver implements java.sql.Driver {

	public static int JDBC_VERSION; // JDBC version number

	private static Class getConnectionClass() {
		try {
			// JDBC_VERSION must be set to one of the following values
			JDBC_VERSION = 10;
			String version = System.getProperty("java.version", "0");
			// This is a plain string comparison: "1.8", "9" and "11" all compare >= "1.6". If the
			// property cannot be read, the version stays 10.
			if (version.compareTo("1.6") >= 0)
				JDBC_VERSION = 40;
			else if (version.compareTo("1.4") >= 0)
				JDBC_VERSION = 30;
			else if (version.compareTo("1.2") >= 0)
				JDBC_VERSION = 20;
		} catch (SecurityException ex) {
		}
		String prefix = "com.syretec.javusql.driver.";
		Class connectionClass = null;
		// Prefer the JDBC 4.0 connection class and fall back to 3.0. If neither loads,
		// connectionClass stays null.
		if (JDBC_VERSION == 40) {
			try {
				connectionClass = Class.forName(prefix + "jdbc40.Connection40");
			} catch (ClassNotFoundException e) {
			}
		}
		if (connectionClass == null) {
			try {
				connectionClass = Class.forName(prefix + "jdbc30.Connection30");
			} catch (ClassNotFoundException e) {
			}
		}
		return connectionClass;
	}

	private final Class connectionClass;
	static {
		try {
			// register itself
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			System.out.println(e);
		}

	}

	public Driver() {
		connectionClass = getConnectionClass();
	}

	@Override
	public int getMajorVersion() {
		return 2;
	}

	@Override
	public int getMinorVersion() {
		return 1;
	}

	/**
	 * Try to make a database connection to the given URL. The driver should return "null" if it realizes it is the wrong kind of driver to connect to the given
	 * URL. This will be common, as when the JDBC driver manager is asked to connect to a given URL it passes the URL to each loaded driver in turn. <p>
	 * The driver should raise an SQLException if it is the right driver to connect to the given URL but has trouble connecting to the database.
	 *
	 * @param url The URL of the database.
	 * @param info A list of arbitrary string tag/value pairs as connection arguments. A "user" and "password" property should be included.
	 * @return a Connection to the URL
	 * @exception SQLException if a database access error occurs
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for a foreign URL lets DriverManager go on to the next registered driver.
		if (!acceptsURL(url)) {
			return null;
		}
		AbstractConnection30 ret = null;
		if (connectionClass != null) try {
			// Each connect creates a new connection instance. A missing connection class and
			// instantiation failures are reported by the SQLException below.
			ret = (AbstractConnection30) connectionClass.newInstance();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		if (ret == null) {
			throw new SQLException("No javusql driver found for JDBC" + JDBC_VERSION);
		}
		ret.connect(url, info);
		return (Connection) ret;
	}

	/**
	 * Returns true if this driver thinks it can open a connection to the given URL. Typically drivers will return true if they understand the subprotocol
	 * specified in the URL and false if they don't. <BR>
	 * 1) accept local file 2) accept null file for temp storage
	 *
	 * @param url The URL of the database.
	 * @return True if this driver can connect to the given URL. <BR>
	 */
	@Override
	public boolean acceptsURL(String url) {
		// The prefix check ignores case, so "JDBC:JAVUSQL:" is accepted too.
		return DatabaseURL.accept(url);
	}

	/**
	 * The getPropertyInfo method is intended to allow a generic GUI tool to discover what properties it should prompt a human for in order to get enough
	 * information to connect to a database. Note that depending on the values the human has supplied so far, additional values may become necessary, so it
	 * may be necessary to iterate. <p>
	 * Not implemented.
	 *
	 * @param url The URL of the database to connect to.
	 * @param info The proposed list of tag/value pairs that will be sent on connect open.
	 * @return An array of DriverPropertyInfo objects describing possible properties. This array may be an empty array if no properties are required.
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[] {};
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not supported yet.");
	}

}
