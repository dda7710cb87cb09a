/*
 * Builds the JDBC 4 objects on top of AbstractConnection30. Statements are PreparedStatement40 and
 * are created only after checkClosed passes; result sets are ResultSet40 and metadata is
 * DatabaseMetaData40. Client info lives in a Properties field, while network timeouts and schemas
 * are accepted and ignored.
 */
package com.syretec.javusql.driver.jdbc40;

import com.syretec.javusql.NotImplementedException;
import com.syretec.javusql.driver.AbstractConnection30;
import com.syretec.javusql.query.DbsDMLStatement;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/** JDBC 4 connection; the Driver creates it by name with the no-argument constructor. */
public class Connection40 extends AbstractConnection30 implements java.sql.Connection {

    private Properties clientInfo = new Properties();

    public Connection40() {
    }

    /**
     * Passes no statement, so getStatement of such a result set returns null.
     */
    public ResultSet createResultSet(DbsDMLStatement qs) {
        return new ResultSet40(qs, null);
    }

    /** One statement class serves plain and prepared statements; a plain one has no SQL. */
    public Statement createStatement() throws SQLException {
        checkClosed();
        return new PreparedStatement40(this, null);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkClosed();
        return new PreparedStatement40(this, sql);
    }

    public DatabaseMetaData createMetaData() {
        return new DatabaseMetaData40(this);
    }

    /**
     * Ignores the timeout and answers the inverse of isClosed.
     */
    public boolean isValid(int timeout) throws SQLException {
        return !isClosed();
    }

    /**
     * A null value removes the name, so getClientInfo(name) gives null again.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        if (value == null) {
            clientInfo.remove(name);
        } else {
            clientInfo.setProperty(name, value);
        }
    }

    /**
     * Stores the caller's object itself rather than a copy, so later setClientInfo(name, value)
     * calls write into that object.
     */
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        clientInfo = properties;
    }

    public String getClientInfo(String name) {
        return clientInfo.getProperty(name);
    }

    /**
     * Returns the live field; changes made to it show in later lookups.
     */
    public Properties getClientInfo() {
        return clientInfo;
    }

    /** The database has no schemas. */
    public void setSchema(String schema) {
    }

    public String getSchema() {
        return null;
    }

    /**
     * Closes on the calling thread; the executor is not used.
     */
    public void abort(Executor executor) throws SQLException {
        close();
    }

    /**
     * Accepted and ignored; getNetworkTimeout reports 0 for no limit.
     */
    public void setNetworkTimeout(Executor executor, int milliseconds) {
    }

    public int getNetworkTimeout() {
        return 0;
    }

    public Clob createClob() throws SQLException {
        throw new NotImplementedException();
    }

    public Blob createBlob() throws SQLException {
        throw new NotImplementedException();
    }

    public NClob createNClob() throws SQLException {
        throw new NotImplementedException();
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new NotImplementedException();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new NotImplementedException();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new NotImplementedException();
    }

    /** As in ResultSetMetaData40, both wrapper methods throw. */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new NotImplementedException();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new NotImplementedException();
    }
}
