/*
 * Adapts a DbsDMLStatement to the JDBC ResultSet getters. next advances the statement, and every
 * value getter goes through getValue, which reads ds.resultRow and records wasNull. All cursor
 * state is held in three fields: row, afterLast and closed. A value can be read only after next
 * has returned true and before it returns false. The label overloads turn the name into a 1-based
 * index with findColumn and call the index overload. The date and time getters share getMillis for
 * the time zone shift, while scrolling, updates, LOB types and cursor names throw
 * NotImplementedException.
 */
package com.syretec.javusql.driver;

import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.NotImplementedException;
import com.syretec.javusql.query.DbsDMLStatement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * ResultSet for version 3.0 of the driver: forward-only and read-only. The current row is the
 * statement's resultRow; column numbers start at 1.
 */
public abstract class AbstractResultSet30 {

    /**
     * Source of the rows: next delegates to ds.next, getters read ds.resultRow at call time, and
     * close closes it, so each value belongs to the row of the last successful next.
     */
    public DbsDMLStatement ds;

    /**
     * Returned by getStatement; it can be null, since Connection40.createResultSet passes null
     * here.
     */
    protected AbstractStatement30 statement;

    /**
     * Set once by close and never cleared; checkClosed tests it before any cursor or value access.
     */
    private boolean closed = false;

    /**
     * Becomes true the first time ds.next returns false; from then on next answers false without
     * asking ds, and getValue refuses to read.
     */
    private boolean afterLast = false;

    /**
     * Null flag of the column last read through getValue; a getValue that throws leaves the
     * previous flag unchanged.
     */
    private boolean wasNull = false;

    /**
     * Number of successful next calls, 0 before the first row; after three rows it is 3, which
     * getRow reports until the end is reached.
     */
    private int row = 0;

    /**
     * Only keeps both references; nothing is fetched until the first next.
     */
    public AbstractResultSet30(DbsDMLStatement ds, AbstractStatement30 statement) {
        this.ds = ds;
        this.statement = statement;
    }

    /**
     * Each subclass supplies the metadata object for its JDBC level.
     */
    public abstract ResultSetMetaData getMetaData() throws SQLException;

    public boolean next() throws SQLException {
        checkClosed();
        // Once the rows ran out the statement is not asked again.
        if (afterLast)
            return false;
        // row grows only on success, so two rows give true, true, false and leave row at 2.
        if (ds.next()) {
            row++;
            return true;
        }
        afterLast = true;
        return false;
    }

    /** Closing the statement releases its schema lock, which DDL of the session waits for. */
    public void close() throws SQLException {
        // A second close returns at once, so ds.close runs only once; close itself does not go
        // through checkClosed.
        if (closed)
            return;
        closed = true;
        ds.close();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Called by every method that reads the cursor or a value; wasNull, isClosed and the constant
     * getters skip it.
     */
    void checkClosed() throws SQLException {
        if (closed)
            throw new SQLException("No operations allowed after result set closed");
    }

    /** Value of a column of the current row; records whether it is null. */
    DbsVariant getValue(int columnIndex) throws SQLException {
        checkClosed();
        // Rejects reads before the first next (row 0) and after the end (afterLast), which covers
        // an empty result where next returned false at once.
        if (row == 0 || afterLast)
            throw new SQLException("No current row");
        // Turns the 1-based JDBC index into the array index before checking it: with 3 columns,
        // index 1 reads colValues[0] and 3 reads colValues[2], while 0 and 4 throw.
        if (--columnIndex < 0 || columnIndex >= ds.resultRow.colCount())
            throw new SQLException("Column index out of bounds");
        DbsVariant v = ds.resultRow.colValues[columnIndex];
        // Setting the flag here lets every typed getter report null correctly, including those
        // that return 0 or false for it.
        wasNull = v.isNull();
        return v;
    }

    public boolean wasNull() {
        return wasNull;
    }

    /**
     * The row lookup answers with a 0-based position or -1, so adding 1 gives the JDBC index. For
     * example, the first column yields 1. Only closed is tested, not the cursor position.
     */
    public int findColumn(String columnLabel) throws SQLException {
        checkClosed();
        int i = ds.resultRow.findColumn(columnLabel);
        if (i == -1)
            throw new SQLException("Column not found: " + columnLabel);
        return i + 1;
    }

    public String getString(int columnIndex) throws SQLException {
        return getValue(columnIndex).getString();
    }

    /**
     * A null column gives false without calling getBoolean on the value.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        DbsVariant v = getValue(columnIndex);
        return !v.isNull() && v.getBoolean();
    }

    /**
     * getByte, getShort and getInt narrow the long from getLong with a plain cast that keeps the
     * low bits: 300 read as a byte gives 44, and 70000 read as a short gives 4464.
     */
    public byte getByte(int columnIndex) throws SQLException {
        return (byte) getLong(columnIndex);
    }

    public short getShort(int columnIndex) throws SQLException {
        return (short) getLong(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException {
        return (int) getLong(columnIndex);
    }

    /**
     * Calls getInteger without testing isNull first, unlike getFloat and getDouble, so the result
     * for a null column comes from DbsVariant.
     */
    public long getLong(int columnIndex) throws SQLException {
        return getValue(columnIndex).getInteger();
    }

    /**
     * Null reads as 0, and wasNull tells it apart from a stored 0.
     */
    public float getFloat(int columnIndex) throws SQLException {
        DbsVariant v = getValue(columnIndex);
        return v.isNull() ? 0 : v.getFloat();
    }

    public double getDouble(int columnIndex) throws SQLException {
        DbsVariant v = getValue(columnIndex);
        return v.isNull() ? 0 : v.getDouble();
    }

    /**
     * Null gives null rather than a zero BigDecimal.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        DbsVariant v = getValue(columnIndex);
        return v.isNull() ? null : v.getNumeric();
    }

    /**
     * Rescales with ROUND_HALF_UP: at scale 2, 2.345 gives 2.35, 2.344 gives 2.34 and 7 gives
     * 7.00; null passes through as null.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(columnIndex);
        return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Null gives null; otherwise the result is whatever getBinary returns.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        DbsVariant v = getValue(columnIndex);
        return v.isNull() ? null : v.getBinary();
    }

    /**
     * Milliseconds since 1970 of a date or time value. DATETIME is kept as UTC; DATE and TIME
     * hold the wall clock, which is read in the default time zone.
     */
    private Long getMillis(int columnIndex) throws SQLException {
        DbsVariant v = getValue(columnIndex);
        if (v.isNull())
            return null;
        // The value from getTime is used unchanged for TIME. Every other type takes getDateTime
        // shifted by FIRST_MILLISECOND_OF_1970, so the result counts from 1970.
        int type = v.type.type;
        long t = type == DbsType.TIME ? v.getTime() : v.getDateTime() - DbsVariant.FIRST_MILLISECOND_OF_1970;
        // The offset is looked up at t itself, so daylight saving follows that instant. In a zone
        // one hour ahead of UTC, a t of 28,800,000 (08:00 read as UTC) becomes 25,200,000, which
        // is 07:00 UTC and prints as 08:00 locally.
        if (type == DbsType.DATE || type == DbsType.TIME)
            t -= TimeZone.getDefault().getOffset(t);
        return t;
    }

    /**
     * getDate, getTime and getTimestamp differ only in the wrapper class. None of them checks the
     * column type; each takes whatever getMillis yields.
     */
    public Date getDate(int columnIndex) throws SQLException {
        Long t = getMillis(columnIndex);
        return t == null ? null : new Date(t);
    }

    public Time getTime(int columnIndex) throws SQLException {
        Long t = getMillis(columnIndex);
        return t == null ? null : new Time(t);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Long t = getMillis(columnIndex);
        return t == null ? null : new Timestamp(t);
    }

    /**
     * The Calendar is ignored, so the default time zone used in getMillis applies.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return getDate(columnIndex);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    /**
     * The bytes come from String.getBytes in the platform default charset, not ASCII as such; when
     * getString gives null, the stream is null.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        return s == null ? null : new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Gives the same bytes as getAsciiStream.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return getAsciiStream(columnIndex);
    }

    /**
     * Wraps the array from getBytes; a null column gives a null stream.
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] b = getBytes(columnIndex);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    /**
     * A null string gives a null reader.
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        return s == null ? null : new StringReader(s);
    }

    /** Objects of the classes that getColumnClassName of the metadata names. */
    public Object getObject(int columnIndex) throws SQLException {
        DbsVariant v = getValue(columnIndex);
        if (v.isNull())
            return null;
        int type = v.type.type;
        // Branches are tested in order and each one returns. INTEGER comes back as a Long and
        // FLOAT as a Float, and any type not listed falls through to getString.
        if (type == DbsType.INTEGER)
            return Long.valueOf(v.getInteger());
        if (type == DbsType.NUMERIC)
            return v.getNumeric();
        if (type == DbsType.FLOAT)
            return Float.valueOf(v.getFloat());
        if (type == DbsType.DOUBLE)
            return Double.valueOf(v.getDouble());
        if (type == DbsType.BINARY)
            return v.getBinary();
        // Date and time types go back through the public getters, which read the column a second
        // time to apply getMillis.
        if (type == DbsType.DATETIME)
            return getTimestamp(columnIndex);
        if (type == DbsType.DATE)
            return getDate(columnIndex);
        if (type == DbsType.TIME)
            return getTime(columnIndex);
        return v.getString();
    }

    /**
     * The type map is ignored.
     */
    public Object getObject(int columnIndex, Map map) throws SQLException {
        return getObject(columnIndex);
    }

    /**
     * Each label overload resolves the name with findColumn and then calls the index form, so an
     * unknown label throws before any value is read.
     */
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    /**
     * As in the index forms, the Calendar is dropped.
     */
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getUnicodeStream(findColumn(columnLabel));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel, Map map) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    /**
     * None of Ref, Blob, Clob, Array or URL is produced; binary and text values are read through
     * getBytes, getString and the stream getters.
     */
    public Ref getRef(int columnIndex) throws SQLException {
        throw new NotImplementedException();
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        throw new NotImplementedException();
    }

    public Clob getClob(int columnIndex) throws SQLException {
        throw new NotImplementedException();
    }

    public Array getArray(int columnIndex) throws SQLException {
        throw new NotImplementedException();
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw new NotImplementedException();
    }

    public Ref getRef(String columnLabel) throws SQLException {
        throw new NotImplementedException();
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        throw new NotImplementedException();
    }

    public Clob getClob(String columnLabel) throws SQLException {
        throw new NotImplementedException();
    }

    public Array getArray(String columnLabel) throws SQLException {
        throw new NotImplementedException();
    }

    public URL getURL(String columnLabel) throws SQLException {
        throw new NotImplementedException();
    }

    /**
     * No warnings are collected, so this is null and clearWarnings has nothing to clear.
     */
    public SQLWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    public String getCursorName() throws SQLException {
        throw new NotImplementedException();
    }

    /**
     * The cast is needed because the field has the abstract type; a null field yields null.
     */
    public Statement getStatement() {
        return (Statement) statement;
    }

    // cursor position: forward only

    public boolean isBeforeFirst() throws SQLException {
        // Stays true until next first succeeds; on an empty result it is still true after next
        // returned false, because row never leaves 0.
        checkClosed();
        return row == 0;
    }

    public boolean isAfterLast() throws SQLException {
        checkClosed();
        // The row > 0 test keeps an empty result from counting as after the last row.
        return afterLast && row > 0;
    }

    public boolean isFirst() throws SQLException {
        checkClosed();
        // True only while the cursor is on the first row.
        return row == 1 && !afterLast;
    }

    /**
     * isLast throws, and so does every method below that moves the cursor other than next.
     */
    public boolean isLast() throws SQLException {
        throw new NotImplementedException();
    }

    public int getRow() throws SQLException {
        checkClosed();
        // Gives 0 once past the end, otherwise the count of rows read; after the third row it is
        // 3.
        return afterLast ? 0 : row;
    }

    public void beforeFirst() throws SQLException {
        throw new NotImplementedException();
    }

    public void afterLast() throws SQLException {
        throw new NotImplementedException();
    }

    public boolean first() throws SQLException {
        throw new NotImplementedException();
    }

    public boolean last() throws SQLException {
        throw new NotImplementedException();
    }

    public boolean absolute(int row) throws SQLException {
        throw new NotImplementedException();
    }

    public boolean relative(int rows) throws SQLException {
        throw new NotImplementedException();
    }

    public boolean previous() throws SQLException {
        throw new NotImplementedException();
    }

    /**
     * Only FETCH_FORWARD is accepted, the one direction next moves; any other value throws.
     */
    public void setFetchDirection(int direction) throws SQLException {
        if (direction != ResultSet.FETCH_FORWARD)
            throw new NotImplementedException();
    }

    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * The hint is ignored; getFetchSize reports 1, since ds yields one row per next.
     */
    public void setFetchSize(int rows) {
    }

    public int getFetchSize() {
        return 1;
    }

    /**
     * Both constants agree with DatabaseMetaData40.supportsResultSetType and
     * supportsResultSetConcurrency.
     */
    public int getType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    // updates: the result set is read-only

    public boolean rowUpdated() {
        // No row can change through this result set, so all three report false.
        return false;
    }

    public boolean rowInserted() {
        return false;
    }

    public boolean rowDeleted() {
        return false;
    }

    /**
     * Every update method, by index or by label, throws NotImplementedException, because there is
     * no buffered row to write back.
     */
    public void updateNull(int columnIndex) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateNull(String columnLabel) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateObject(String columnLabel, Object x, int scale) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new NotImplementedException();
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw new NotImplementedException();
    }

    /**
     * insertRow through moveToCurrentRow also throw; there is no insert row to move to.
     */
    public void insertRow() throws SQLException {
        throw new NotImplementedException();
    }

    public void updateRow() throws SQLException {
        throw new NotImplementedException();
    }

    public void deleteRow() throws SQLException {
        throw new NotImplementedException();
    }

    public void refreshRow() throws SQLException {
        throw new NotImplementedException();
    }

    public void cancelRowUpdates() throws SQLException {
        throw new NotImplementedException();
    }

    public void moveToInsertRow() throws SQLException {
        throw new NotImplementedException();
    }

    public void moveToCurrentRow() throws SQLException {
        throw new NotImplementedException();
    }
}
