/*
 * Runs SQL for a connection's session, either through the parent's prepared path or through
 * execute(String), and keeps either a result set or an update count from the last statement.
 * execute(String) closes the previous result and clears the count and the session's generated key,
 * then uses the returned statement's type bits to choose between a result set and a count. The
 * session's generatedKey is shared state: each execute call clears it, and getGeneratedKeys reads
 * it and returns it through a second prepared statement that this statement owns and closes.
 * setObject picks a typed setter from the value's runtime class.
 */
package com.syretec.javusql.driver.jdbc40;

import com.syretec.javusql.NotImplementedException;
import com.syretec.javusql.driver.AbstractConnection30;
import com.syretec.javusql.driver.AbstractPreparedStatement30;
import com.syretec.javusql.driver.AbstractResultSet30;
import com.syretec.javusql.query.DbsDMLStatement;
import com.syretec.javusql.query.DbsStatement;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * JDBC 4 statement. It is the prepared statement and, created without SQL, the plain statement
 * too.
 */
public class PreparedStatement40 extends AbstractPreparedStatement30 implements java.sql.PreparedStatement {

    /**
     * Update count from the last execute(String) that gave no result set; -1 means there is none,
     * and getUpdateCount reports it when no result set is open.
     */
    private int updateCount = -1;

    /**
     * Result of the latest getGeneratedKeys call, kept so that the next call or close can close
     * it.
     */
    private ResultSet keys;

    /**
     * Statement behind keys, opened on the connection by getGeneratedKeys and owned here, so it is
     * closed together with keys.
     */
    private PreparedStatement keysStatement;

    public PreparedStatement40(AbstractConnection30 conn, String sql) {
        super(conn, sql);
    }

    /**
     * Factory used by execute(String), so a query's rows come back as a ResultSet40 tied to this
     * statement.
     */
    public ResultSet createResultSet(DbsDMLStatement qs, AbstractPreparedStatement30 st) {
        return new ResultSet40(qs, st);
    }

    /**
     * Runs any statement: a query keeps its result set and returns true, any other statement keeps
     * its update count and returns false.
     */
    public boolean execute(String sql) throws SQLException {
        // The old result is closed and the count and key are cleared before running, so if
        // session.execute throws, no stale result, count or key is left behind.
        checkClosed();
        if (result != null)
            result.close();
        result = null;
        updateCount = -1;
        session.generatedKey = null;
        DbsStatement st = session.execute(sql);
        // Only a statement whose type has bit 0x1000 set is wrapped as a result set; every other
        // statement reports rowsAffected instead.
        if ((st.type & 0x1000) != 0) {
            result = (AbstractResultSet30) createResultSet((DbsDMLStatement) st, this);
            return true;
        }
        // The cast to int keeps only the low 32 bits of the long count.
        updateCount = (int) st.rowsAffected;
        return false;
    }

    public int executeUpdate(String sql) throws SQLException {
        // Clearing first means that if this statement assigns no key, getGeneratedKeys gives no
        // row rather than an earlier statement's key.
        session.generatedKey = null;
        return super.executeUpdate(sql);
    }

    public int executeUpdate() throws SQLException {
        session.generatedKey = null;
        return super.executeUpdate();
    }

    public int getUpdateCount() {
        // With an open result set the parent supplies the count; otherwise it is the count kept by
        // execute(String), for example 3 after an UPDATE that touched three rows, or -1.
        return result != null ? super.getUpdateCount() : updateCount;
    }

    public boolean getMoreResults() throws SQLException {
        // Drops the kept count before the parent moves on, so the old count is not reported again
        // for the next result.
        updateCount = -1;
        return super.getMoreResults();
    }

    /** One row with the autoincrement value the last INSERT assigned, or no row. */
    public ResultSet getGeneratedKeys() throws SQLException {
        // The previous keys result and its statement are closed first, so each statement has at
        // most one such pair open.
        checkClosed();
        if (keys != null)
            keys.close();
        if (keysStatement != null)
            keysStatement.close();
        // The key is read from the session once, so both parameters see the same value.
        Long key = session.generatedKey;
        PreparedStatement ps = connection.prepareStatement("SELECT ? AS GENERATED_KEY WHERE ?");
        keysStatement = ps;
        ps.setObject(1, key);
        // With no key the WHERE is false and the result is empty; with a key of 42 it has one row
        // whose GENERATED_KEY is 42. setObject binds a null key through setNull.
        ps.setBoolean(2, key != null);
        keys = ps.executeQuery();
        return keys;
    }

    public void close() throws SQLException {
        // The keys result and its statement are closed before the parent closes, and the fields
        // are nulled so that a repeated close skips them.
        if (keys != null)
            keys.close();
        keys = null;
        if (keysStatement != null)
            keysStatement.close();
        keysStatement = null;
        super.close();
    }

    /** Binds the value by its class; other objects are bound as their text. */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // Branch order matters: Timestamp, Time and java.sql.Date extend java.util.Date, so they
        // are tested before it, and BigInteger is tested before Number. Double and Float are
        // caught early, so they keep their fraction instead of going through longValue. For
        // example, Integer 7 goes to setLong(7), BigInteger 10 goes to setBigDecimal(10), and a
        // java.util.Date becomes a Timestamp with the same milliseconds.
        if (x == null)
            setNull(parameterIndex, 0);
        else if (x instanceof String)
            setString(parameterIndex, (String) x);
        else if (x instanceof BigDecimal)
            setBigDecimal(parameterIndex, (BigDecimal) x);
        else if (x instanceof Double)
            setDouble(parameterIndex, (Double) x);
        else if (x instanceof Float)
            setFloat(parameterIndex, (Float) x);
        else if (x instanceof BigInteger)
            setBigDecimal(parameterIndex, new BigDecimal((BigInteger) x));
        else if (x instanceof Number)
            setLong(parameterIndex, ((Number) x).longValue());
        else if (x instanceof Boolean)
            setBoolean(parameterIndex, (Boolean) x);
        else if (x instanceof Timestamp)
            setTimestamp(parameterIndex, (Timestamp) x);
        else if (x instanceof Time)
            setTime(parameterIndex, (Time) x);
        else if (x instanceof java.sql.Date)
            setDate(parameterIndex, (java.sql.Date) x);
        else if (x instanceof java.util.Date)
            setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
        else if (x instanceof byte[])
            setBytes(parameterIndex, (byte[]) x);
        else
            setString(parameterIndex, x.toString());
    }

    /**
     * The target type is ignored, and binding follows the value's class.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        setObject(parameterIndex, x);
    }

    /**
     * Both the target type and the scale are ignored.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
        setObject(parameterIndex, x);
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        setString(parameterIndex, value);
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new NotImplementedException();
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new NotImplementedException();
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new NotImplementedException();
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new NotImplementedException();
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new NotImplementedException();
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new NotImplementedException();
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new NotImplementedException();
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new NotImplementedException();
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new NotImplementedException();
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new NotImplementedException();
    }

    /** Statements are not pooled. */
    public void setPoolable(boolean poolable) {
    }

    /**
     * Matches setPoolable, which ignores its argument.
     */
    public boolean isPoolable() {
        return false;
    }

    /** Statements are not closed with their result sets. */
    public void closeOnCompletion() throws SQLException {
        throw new NotImplementedException();
    }

    public boolean isCloseOnCompletion() {
        return false;
    }

    /** As in ResultSetMetaData40, both wrapper methods throw. */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new NotImplementedException();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new NotImplementedException();
    }
}
