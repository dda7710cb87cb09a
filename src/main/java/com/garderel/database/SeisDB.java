package com.garderel.database;

import com.garderel.props.DBProps;
import com.garderel.util.LogFile;
import com.garderel.util.ResourceReader;
import com.garderel.util.SeisCalendar;
import org.apache.ibatis.jdbc.ScriptRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
* SeisDB is a class that encapsulates a java.sql.Connection and the login
* information (driver, url, user, password).
* Threads wanting the connection wait until it is released.
*
*/
public class SeisDB implements Serializable
{
	public static String AUTOINC = "AUTO_INCREMENT";
	private String _serverUrl;
	private String _user;
	private String _password;
	private String _wantedDriver = null;
	private static String _connectedDriver = null;
	/**
	 * Transient, so a deserialized SeisDB has no connection and must call connect again.
	 */
	transient private Connection _conn = null;
	/**
	 * Per-instance flag, used only when the driver name contains "mysql".
	 */
	private boolean _multiConnected = false;
	/**
	 * Static, so all non-MySQL instances share one connected flag. A second instance's connect
	 * waits until the first one disconnects.
	 */
	private static boolean _singleConnected = false;
	transient private Thread _connectedThread = null;
	transient private static StackTraceElement[] _previousStackTrace = null;
	/**
	 * Static, so update runs its column checks once per JVM until forceUpdate clears it.
	 */
	private static boolean _updated = false;
	private boolean _isMultiUser = false;

	public SeisDB(){}
	/** Non-default Constructor.  Records login for server that will not be
	connected until connect is called.
	* @param driver String name of jdbc driver.  Ex: "com.mysql.jdbc.Driver"
	* @param url String jdbc url.  Ex: "jdbc:mysql://db.example/seis"
	* @param user String user id for mysql connection.
	* @param password String password for mysql connection.
	*/
	public SeisDB(String driver, String url, String user, String password)
	{
		this(driver, url, user, password, true);
	}
	/**
	 * Non-default Constructor.  Records login for server that will not be
	 * connected until connect is called.
	 * @param driver String name of jdbc driver.  Ex: "com.mysql.jdbc.Driver"
	 * @param url String jdbc url.  Ex: "jdbc:mysql://db.example/seis"
	 * @param user String user id for mysql connection.
	 * @param password String password for mysql connection.
	 * @param doUpdate false means don't do updates.
	 */
	public SeisDB(String driver, String url, String user, String password, boolean doUpdate)
	{
		if(driver != null)
		{
			String d = driver.toLowerCase();
			// AUTOINC is static, so once any instance is built with an sqlite or javu driver,
			// every later AutoIncFix call uses AUTOINCREMENT for all instances. Nothing sets it
			// back.
			if(d.contains("sqlite") || d.contains("javu")){ AUTOINC = "AUTOINCREMENT"; }
		}
		_wantedDriver = driver;
		_serverUrl = url;
		_user = user;
		_password = password;
		// Must follow the _wantedDriver assignment, because isMultiUser reads it.
		_isMultiUser = isMultiUser();
		// Runs last because update connects using the login fields set above.
		if(doUpdate){ update(); }
	}

	/**
	 * Some databases want AUTO_INCREMENT but SQLite wants AUTOINCREMENT.  The latter applies
	 * to both SQLite and JavuSQL drivers.
	 */
	public static String AutoIncFix(String sql){
		return sql.replaceAll("AUTO_INCREMENT", AUTOINC);
	}

	private boolean isMultiUser(){

		if(_wantedDriver == null){ return false; }
		boolean multi = _wantedDriver.toLowerCase().contains("mysql");
		LogFile.debug("_wantedDriver ="+_wantedDriver);
		return multi;
	}
	private void setIsConnected(boolean connected){
		if(_isMultiUser){
			_multiConnected = connected;
		} else {
			_singleConnected = connected;
		}
	}
	private boolean isConnected(){
		boolean connected;
		if(_isMultiUser){
			connected = _multiConnected;
		} else {
			connected = _singleConnected;
		}
		return connected;
	}
	/**
	* Used by an application to get a connection to the database server.  An 
	* open multi-user connection is returned as is.  Otherwise this waits until
	* the connection is released, or disconnects it after a 30 second timeout
	* or when the owning thread has died, and then opens a new connection.
	* @return the connection, or null if interrupted while waiting.
	* @throws java.sql.SQLException
	*/
	public synchronized Connection connect() throws SQLException
	{
		// A connection closed elsewhere is forgotten here, so the wait loop below does not spin
		// until the timeout.
		if(_conn != null && _conn.isClosed())
		{
			setIsConnected(false);
			_conn = null;
		}
		// Only a MySQL instance hands its open connection to more than one caller. Other drivers
		// wait for a release.
		if(isConnected() && _isMultiUser && _conn != null && !_conn.isClosed()){
			return _conn;
		}
		int counter = 0;
		while(isConnected() || _conn != null)
		{
			if(counter == 0)
			{
				LogFile.debug("SeisDB.connect waiting. isConnected="+isConnected()+" _conn="+_conn);
			}
			counter++;
			// 120 passes of 250 ms each make the 30 second limit.
			if(counter > 120 || (_connectedThread != null && !_connectedThread.isAlive()))
			{	// 30 sec timeout or thread died while holding connection
				if(counter > 120)
				{
					LogFile.debug("30 sec timeout waiting for connection");
					LogFile.debugStackTrace();
				}
				else
				{
					LogFile.debug("Dead thread holding up db connection");
				}
				// disconnect clears _conn and the flag, so the loop ends on its next check.
				disconnect();
			}
			try
			{
				Thread.sleep(250); // wait 1/4 sec
			}
			catch(InterruptedException ie)
			{
				// Interrupted callers get null and never take the connection.
				return null;
			}
		}
		// _wantedDriver must be non-null here. _connectedDriver is static, so each driver class is
		// loaded only when it differs from the last one loaded.
		if(!_wantedDriver.equals(_connectedDriver))
		{
			try
			{
				Class.forName(_wantedDriver);
				_connectedDriver = _wantedDriver;
			} 
			catch(ClassNotFoundException cnfe)
			{
				throw(new SQLException(cnfe.getMessage()));
			}
		}
		// The flag is taken before the login attempt and given back on every failure path below.
		setIsConnected(true);
		if(counter > 0)
		{
			LogFile.debug("Database Connection delayed by "+counter+" quarter seconds");
			LogFile.debug("This stack:");
			LogFile.debugStackTrace();
			if(_previousStackTrace != null){
				LogFile.debug("Blocking stack:");
				LogFile.debug(_previousStackTrace);
			}
		}
		_connectedThread = Thread.currentThread();
		// Kept so a later caller that had to wait can log who held the connection.
		_previousStackTrace = _connectedThread.getStackTrace();
		try
		{
			String url = _serverUrl;
			// This login timeout is global to DriverManager and applies to every connection made
			// afterwards.
			DriverManager.setLoginTimeout(5);
			LogFile.debug("about connect to: "+url+"  "+_user);
			_conn = DriverManager.getConnection(url, _user, _password);
		}
		catch(SQLException sqle)
		{
			_conn = null;
			setIsConnected(false);
			_connectedThread = null;
			throw sqle;
		}
		if(_conn == null)
		{
			setIsConnected(false);
			_connectedThread = null;
		}
		LogFile.debug("Connected.");
		return _conn;
	}
	
	/**
	 * Call this when the database is no longer needed by this application.
	 * Closes the connection and marks it as released.
	 */
	public void disconnect()
	{
		if(_conn != null)
		{
			try
			{
				_conn.close();
				LogFile.debug("disconnected");
			}
			catch (SQLException sqle)
			{
				LogFile.debug("Failed SeisDB.disconnect(): "+sqle.getMessage());
			}
			_conn = null;
			_connectedThread = null;
		}
		setIsConnected(false);
	}
	
	public Connection getConnection()
	{
		return _conn;
	}
	
	public String getDriver()
	{
		return _wantedDriver;
	}
	public void setDriver(String driver)
	{
		_wantedDriver = driver;
	}
	public String getUrl()
	{
		return _serverUrl;
	}
	
	public String getHumanURL()
	{
		return getHumanURL(null);
	}
	/**
	 * Add the user name to the host name and database path.
	 * @param tunnelServer server being tunneled to
	 * @return readable description of the database location
	 */
	public String getHumanURL(String tunnelServer)
	{
		String url = _serverUrl.substring(5);
		String database,host;
		try {
			if (url.startsWith("javusql://")){
				return "Default database";
			}
			URI uri = new URI(url);
			database = uri.getPath();
			host = uri.getHost();
		} catch (URISyntaxException e) {
			// An unparsable URL is shown unchanged.
			return _serverUrl;
		}
		String s = "";
		if(url.toLowerCase().contains("mysql") && tunnelServer != null && tunnelServer.length() > 0)
		{
			host = tunnelServer;
		}
		if(_user != null && _user.length() > 0)
		{
			s += _user+"@";
		}
		if(host != null && host.length() > 0){
			s += host;
		}
		s += database;
		// " (ssh)" is added for any non-null tunnelServer, even an empty one. The host is replaced
		// only for a non-empty tunnel.
		if(tunnelServer != null){ s += " (ssh)"; }
		return s;
	}
	public void setUrl(String url)
	{
		_serverUrl = url;
	}
	public String getUser()
	{
		return _user;
	}
	public void setUser(String user)
	{
		_user = user;
	}
	public String getPassword()
	{
		return _password;
	}
	public void setPassword(String password)
	{
		_password = password;
	}
	/**
	 * Parse the Mysql URL string
	 * @return value from URL or 0 if url or port number is invalid.
	 */
	public int getMySQLPort(){
		int port = 0;
		String url = getUrl();
		if(url.startsWith("jdbc:mysql://")) {
			String str = url.substring("jdbc:mysql://".length());
			// Splits on runs of ':' and '/'. "db.example:3306/seis" gives 3 pieces, so the port is
			// 3306. Without a port there are only 2 pieces, and 0 is returned.
			String pieces[] = str.split("[:/]+");
			if(pieces.length == 3) {
				String portStr = pieces[1];
				try { 
					port = Integer.parseInt(portStr);
				} catch(NumberFormatException nfe) {
					LogFile.debug("Not a MySQL Port number: "+portStr+" from "+url);
				}
			}
		}
		return port;
	}
	/**
	* @param tableName table name pattern.
	* @param columnName column name pattern.
	* @return number of columns with the given name.  Should be 0 or 1.
	*/
	public static int hasColumn(String tableName, String columnName, Connection conn)
	{
		ResultSet columns = null;
		int found = 0;
		try
		{
			String catalog = conn.getCatalog();
			String schemaPattern = null;
			String tablePattern = tableName;
			String columnPattern = columnName;
			DatabaseMetaData meta = conn.getMetaData();
			// The names are JDBC patterns, so '_' and '%' match as wildcards. On SQLException the
			// count is 0.
			columns = 
				meta.getColumns(catalog, schemaPattern, tablePattern, columnPattern);

			while (columns.next())
			{
				found++;
			}
		}
		catch (SQLException ex)
		{
			LogFile.add("SeisDB.hasColumn "+tableName+"."+columnName, ex);
		}
		try {
			if(columns != null){ columns.close(); }
		}catch(SQLException sqle) {
			LogFile.debug("SeisDB.hasColumn close "+sqle.getMessage());
		}
		return found;
	}
	/**
	 * add a Column to a table if it does not already exist
	 * @param format a type or type followed by other column parameters.
	 */
	public static void addColumn(String tableName, String columnName, 
			String format, Connection conn) throws SQLException {
		int n = hasColumn(tableName, columnName, conn);
		// Only an exact count of 1 skips the ALTER. Both 0 and several matches go on to try it.
		if(n == 1){ return; }
		if(hasTable(conn, tableName)){
			try(PreparedStatement statement = conn.prepareStatement("alter table " + tableName +
					" add "+ columnName +" "+ format)){
					statement.executeUpdate();
			} catch (Exception e) {
				String msg = e.getMessage();
				// Errors about a duplicate column are expected when the pattern check missed it,
				// and they are not logged.
				if(!msg.contains("Duplicate")) {
					LogFile.add("ADD FAIL:" + e.getMessage());
					LogFile.add(e.getStackTrace());
				}
			}
		}
	}
	
	/**
	 * Connect and disconnect and return true/false depending on if it worked.
	 * @return true if connected ok.
	 */
	public boolean test()
	{
		boolean ok = false;
		try
		{
			connect();
			ok = true;
		}
		catch(SQLException e)
		{
			LogFile.debug(e.getMessage());
		}
		// Runs on failure too, so the shared connected flag is always released.
		disconnect();
		return ok;
	}
	
	/**
	 * Read a timestamp resultset column and return a SeisCalendar
	 * @return SeisCalendar with value from record.  Null if the value is null.
	 * On exception the time equals epoch (0).
	 */
	public static SeisCalendar getTimeStampResult(ResultSet result, int columnNum)
	{
		// A SQL NULL gives null. Any SQLException, or a null result set, gives a calendar at epoch
		// 0.
		SeisCalendar cal = null;
		try
		{
			Timestamp ts = result.getTimestamp(columnNum);
			if(ts != null)
			{
				cal = new SeisCalendar(ts);
			}
			else
			{
				System.out.println("SeisDB.getTimeStampResult: ts=null");
			}
		}
		catch(SQLException | NullPointerException e)
		{
			cal = new SeisCalendar(0L);
		}
		return cal;
	}

	/**
	* Access to the jdbc driver and mysql info contained in the DBProps.
	*/
	public static SeisDB getSeisDB(DBProps props)
	{
		// Uses the entry DBProps marks as current.
		return SeisDB.getSeisDB(props, props.getCurrent());
	}	
	public static SeisDB getSeisDB(DBProps props, int i)
	{
		// false keeps update from connecting while login entries are only being read.
		return new SeisDB(props.getDriver(i), props.getUrl(i), props.getUser(i), props.getPassword(i), false);
	}
	/** 
	* Copies this SeisDB's login info into entry i of a DBProps object.
	*/
	public void setSeisDB(DBProps props, int i)
	{
		props.setDriver(getDriver(), i);
		props.setUrl(getUrl(), i);
		props.setUser(getUser(), i);
		props.setPassword(getPassword(), i);
	}

	/**
	* Access to several jdbc drivers and mysql urls contained in the DBProps object.
	*/
	public static SeisDB[] getSeisDBs(DBProps props, int num)
	{
		// num must not exceed the number of entries in props.
		SeisDB[] dbs = new SeisDB[num];
		for(int i=0; i<num; i++)
		{
			dbs[i] = SeisDB.getSeisDB(props, i);
		}
		return dbs;
	}
	/** Copies an array of SeisDB objects into a DBProps object.
	*/
	public static void setSeisDBs(SeisDB[] dbs, DBProps props)
	{
		for(int i=0; i<dbs.length; i++)
		{
			dbs[i].setSeisDB(props, i);
		}
	}

	/** 
	 * Runs the query and closes the statement.
	 * @param prep
	 * @param method method calling.  Used for stuck locked ResultSet Reporting.
	 * @return true if the query returned at least one row.
	 * @throws SQLException 
	 */
	public static boolean select(PreparedStatement prep, String method) throws SQLException {
		ResultSet result = null;
		try {
			// The statement is closed and popped from StatementChecker on both the failure and
			// success paths. The caller gets only whether a row exists.
			result = prep.executeQuery();
		}catch(SQLException sqle) {
			if(result != null) {
				result.close();
				StatementChecker.pop(result);
			}
			StatementChecker.pop(prep);
			prep.close();
			throw sqle;
		}
		// Pushed only after a successful execute, and popped only after close.
		StatementChecker.push(result, method);
		boolean found;
		try {
			found = result.next();
		} finally {
			result.close();
			prep.close();
			StatementChecker.pop(result);
			StatementChecker.pop(prep);
		}
		return found;
	}      

	/**
	 * @param tableName Table name.
	 * @return true if the table currently exists.
	 */
	public static boolean hasTable(Connection conn, String tableName) {
		boolean exists = false;
		ResultSet result = null;
		try {
			DatabaseMetaData dbm = conn.getMetaData();
			// tableName is a pattern too. Lookup failure reports false.
			result = dbm.getTables(conn.getCatalog(), null, tableName, null); 
			exists = result.next();
		}catch(SQLException e){
			LogFile.add("SeisDB.hasTable "+tableName+"  ", e);
		}
		try {
			if(result != null) {
				result.close();
			}
		} catch(SQLException e) {
			LogFile.add("SeisDB.hasTable close "+tableName, e);
		}
		return exists;
	} 

	
	/**
	 * Get connection and insert required fields when they are missing.
	 */
	public final void update()
	{
		// Shared static flag, so only the first instance with doUpdate does this work.
		if( _updated ) { return; }
		
		try 
		{
			System.out.println("Start SeisDB.update");
			// For non-MySQL drivers this waits on the shared flag like any connect call.
			_conn = connect();
			if(_conn == null){ return; }
			addColumn("arrival", "network", "int default 0", _conn);
			addColumn("triggers", "trigchan", "varchar(10)", _conn);
			addColumn("alertSites", "emailsId", "int default 1", _conn);
			addColumn("alertUnits", "emailsId", "int default 1", _conn);
			addColumn("alertPriorities", "emailsId", "int default 1", _conn);
			addColumn("site", "automatic", "boolean default false", _conn);
 			EventNetworkDB.create(_conn);
		} 
		catch(SQLException e)
		{
			LogFile.add("SeisDB.update can't connect.", e);
			LogFile.add(e.getStackTrace());
			// _updated stays false here, so the next instance built with doUpdate tries again.
			return;
		}

		// Add all columns in Health Table
		try {
			addColumn("health", "maxz", "double DEFAULT NULL", _conn);
			addColumn("health", "minz", "double DEFAULT NULL", _conn);
			addColumn("health", "maxn", "double DEFAULT NULL", _conn);
			addColumn("health", "minn", "double DEFAULT NULL", _conn);
			addColumn("health", "maxe", "double DEFAULT NULL", _conn);
			addColumn("health", "mine", "double DEFAULT NULL", _conn);
			addColumn("health", "latitude", "float DEFAULT '-999'", _conn);
			addColumn("health", "longitude", "float DEFAULT '-999'", _conn);
			addColumn("health", "altitude", "float DEFAULT NULL", _conn);
			addColumn("health", "sats", "int(3) DEFAULT NULL", _conn);
			addColumn("health", "hacc", "float DEFAULT NULL", _conn);
			addColumn("health", "vacc", "float DEFAULT NULL", _conn);
			addColumn("health", "vcxo", "float DEFAULT NULL", _conn);

			System.out.println("Finish SeisDB.update");
		} catch(SQLException e) {
			LogFile.add("SeisDB.update health columns", e);
			LogFile.add(e.getStackTrace());
		}
		// Health column failures still end in disconnect and count as updated.
		disconnect();
		_updated = true;
	}
	/**
	 * force update to occur.
	 */
	public void forceUpdate(){
		// Both flags are cleared before update, so its early return is skipped.
		_updated = false;
		EventNetworkDB._tableCreated = false;
		update();
	}
	/**
	 * Run a SQL script file.
	 * @param sqlPath path to sql script resource.
	 */
	public void runScript(String sqlPath) throws SQLException{
		// Uses whatever _conn holds, so connect must have been called first.
		ScriptRunner runner = new ScriptRunner(_conn);
		Reader r = ResourceReader.getReader(sqlPath);
		try {
			runner.runScript(r);
		} finally {
			try {
				if(r != null){ r.close(); }
			} catch(IOException e) {
				LogFile.debug("SeisDB.runScript close "+e.getMessage());
			}
		}
	}

	@Override
	public String toString() {
		String closedWords;
		if(_conn != null) {
			try {
				boolean closed = _conn.isClosed();
				closedWords = ""+closed;
			} catch (SQLException e) {
				closedWords = e.getMessage();
			}
		} else {
			closedWords = "_conn==null";
		}
		String s = _serverUrl+"  "+_user+":"+_password+"  "+_wantedDriver+
				"  connected:"+isConnected()+" isMulti:"+_isMultiUser+
				"  hasConn:"+(_conn != null)+" isClosed:"+closedWords;
		return s;
	}
	public static void main(String s[]){
		// Serializes a default instance. Transient and static fields are not written.
		SeisDB sdb = new SeisDB();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		   ObjectOutput out = null;
		   try {
		     out = new ObjectOutputStream(bos);   
		     out.writeObject(sdb);
		    
		   } catch (IOException e) {
		     e.printStackTrace(System.out);
		   } finally {
		     try {
		       if (out != null) {
		         out.close();
		       }
		     } catch (IOException ex) {
		       // ignore close exception
		     }
		     try {
		       bos.close();
		     } catch (IOException ex) {
		       // ignore close exception
		     }
		   }
	}
}
