/*
 * Presents a statement's rows as a JDBC 4 result set, adding the JDBC 4 methods on top of the
 * parent's row reading. The national-character getters return exactly what the plain getters give
 * for the same column. getMetaData builds its description from the statement data the parent
 * keeps. The typed getObject picks one plain getter by the requested class and maps SQL NULL to
 * null, and the label form resolves to the index form.
 */
package com.syretec.javusql.driver.jdbc40;

import com.syretec.javusql.NotImplementedException;
import com.syretec.javusql.driver.AbstractResultSet30;
import com.syretec.javusql.driver.AbstractStatement30;
import com.syretec.javusql.query.DbsDMLStatement;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.NClob;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/** JDBC 4 result set: forward-only and read-only. */
public class ResultSet40 extends AbstractResultSet30 implements java.sql.ResultSet {

    /**
     * The parent keeps ds, which getMetaData reads, together with the statement that owns these
     * rows.
     */
    public ResultSet40(DbsDMLStatement ds, AbstractStatement30 statement) {
        super(ds, statement);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // Each call builds a new metadata object over the same ds.
        return new ResultSetMetaData40(ds);
    }

    public int getHoldability() {
        // The same fixed answer is given for every result set of this class.
        return HOLD_CURSORS_OVER_COMMIT;
    }

    public String getNString(int columnIndex) throws SQLException {
        // A national string needs no separate handling here; the value is the one getString gives
        // for the same column.
        return getString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        // Likewise, the reader is the one getCharacterStream gives for that column.
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(columnLabel);
    }

    /** The value converted to the class asked for, as the getter of that class gives it. */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // The class is matched by identity, so only the listed classes are served. int.class,
        // Object.class or a subclass such as java.util.Date fall to the last branch and throw
        // before any column is read. For example, getObject(1, Integer.class) works, but
        // getObject(1, int.class) throws.
        Object o;
        // Each branch calls exactly one getter, so the wasNull check at the end reflects that
        // single read.
        if (type == String.class)
            o = getString(columnIndex);
        else if (type == Integer.class)
            o = Integer.valueOf(getInt(columnIndex));
        else if (type == Long.class)
            o = Long.valueOf(getLong(columnIndex));
        else if (type == Double.class)
            o = Double.valueOf(getDouble(columnIndex));
        else if (type == Float.class)
            o = Float.valueOf(getFloat(columnIndex));
        else if (type == Boolean.class)
            o = Boolean.valueOf(getBoolean(columnIndex));
        else if (type == BigDecimal.class)
            o = getBigDecimal(columnIndex);
        else if (type == java.sql.Date.class)
            o = getDate(columnIndex);
        else if (type == java.sql.Time.class)
            o = getTime(columnIndex);
        else if (type == java.sql.Timestamp.class)
            o = getTimestamp(columnIndex);
        else if (type == byte[].class)
            o = getBytes(columnIndex);
        else
            throw new NotImplementedException();
        // The primitive getters cannot return null, so wasNull is what turns a NULL column read as
        // Integer into null instead of a boxed default. For example, a NULL INTEGER column gives
        // null, while a column holding 5 gives Integer 5. The cast cannot fail, because each
        // branch produced a value of the requested class.
        return wasNull() ? null : type.cast(o);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        // findColumn turns the label into an index before the index form does the conversion, so
        // both overloads give the same result for the same column.
        return getObject(findColumn(columnLabel), type);
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw new NotImplementedException();
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw new NotImplementedException();
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new NotImplementedException();
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new NotImplementedException();
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw new NotImplementedException();
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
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
