/*
 * Answers result-set metadata questions for a DML statement by reading its resultRow's column
 * names and values on every call. Callers pass 1-based column numbers, which two private helpers
 * check against colCount() and turn into array indexes. Type-related answers come from the type
 * object of the column's current value. Identity, nullability and writability answers are fixed
 * constants. Most methods log their call through AbstractConnection30.debug first.
 */
package com.syretec.javusql.driver;

import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.query.DbsDMLStatement;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class AbstractResultSetMetaData30
{
    /**
     * The statement whose resultRow supplies every answer, so results follow that row's current
     * state.
     */
    DbsDMLStatement ds;

    public AbstractResultSetMetaData30(DbsDMLStatement ds) {
        this.ds = ds;
    }

    private DbsVariant getColumnValue(int columnIndex)
        throws SQLException
    {
        // Pre-decrementing turns the 1-based number into an array index before the check: column 1
        // reads colValues[0], while 0 or colCount()+1 throws.
        if (--columnIndex < 0 || columnIndex >= ds.resultRow.colCount())
            throw new SQLException("Column index out of bounds");
        return ds.resultRow.colValues[columnIndex];
    }

    private String getColName(int columnIndex)
        throws SQLException
    {
        // Applies the same 1-based bounds rule as getColumnValue, but to colNames.
        if (--columnIndex < 0 || columnIndex >= ds.resultRow.colCount())
            throw new SQLException("Column index out of bounds");
        return ds.resultRow.colNames[columnIndex];
    }

    public int getColumnCount() throws SQLException {
        return ds.resultRow.colCount();
    }

    public String getColumnLabel(int column)
        throws SQLException
    {
        // Labels and names both come from colNames, so this method and getColumnName return the
        // same string.
        return getColName(column);
    }

    public String getColumnName(int column)
        throws SQLException
    {
        // The index is checked while the log message is built, so an out-of-range column throws
        // before any logging.
        AbstractConnection30.debug("getColumnName "+getColName(column));
        return getColName(column);
    }

    public int getColumnDisplaySize(int column)
        throws SQLException
    {
        AbstractConnection30.debug("getColumnDisplaySize "+getColName(column));
        return getColumnValue(column).type.getDisplaySize();
    }

    public boolean isAutoIncrement(int column)
        throws SQLException
    {
        AbstractConnection30.debug("isAutoIncrement");
        return false;
    }

    public boolean isCaseSensitive(int column)
        throws SQLException
    {
        AbstractConnection30.debug("isCaseSensitive");
        // Only BINARY columns report case-sensitive; every other type, strings included, reports
        // false.
        return getColumnValue(column).type.type == DbsType.BINARY;
    }

    public boolean isSearchable(int column)
        throws SQLException
    {
        AbstractConnection30.debug("isSearchable "+getColName(column));
        return true;
    }

    public boolean isCurrency(int column)
        throws SQLException
    {
        AbstractConnection30.debug("isCurrency "+getColName(column));
        return false;
    }

    public int isNullable(int column)
        throws SQLException
    {
        AbstractConnection30.debug("isNullable");
        // Nullability is not tracked, so every column reports the unknown constant.
        return ResultSetMetaData.columnNullableUnknown;
    }

    public boolean isSigned(int column)
        throws SQLException
    {
        AbstractConnection30.debug("isSigned "+getColName(column));
        // A bit test: any type code sharing a bit with NUMBER_KIND counts as signed.
        return (getColumnValue(column).type.type & DbsType.NUMBER_KIND) != 0;
    }

    public String getSchemaName(int column)
        throws SQLException
    {
        AbstractConnection30.debug("getSchemaName");
        return "";
    }

    public int getPrecision(int column)
        throws SQLException
    {
        AbstractConnection30.debug("getPrecision "+getColName(column));
        // Precision is taken from the type's length field, just as getScale reads its scale field.
        return getColumnValue(column).type.length;
    }

    public int getScale(int column)
        throws SQLException
    {
        AbstractConnection30.debug("getScale "+getColName(column));
        return getColumnValue(column).type.scale;
    }

    public String getTableName(int column)
        throws SQLException
    {
        AbstractConnection30.debug("getTableName "+getColName(column));
        return "";
    }

    public String getCatalogName(int column)
        throws SQLException
    {
        AbstractConnection30.debug("getColumnClassName "+getColName(column));
        return "";
    }

    public int getColumnType(int column)
        throws SQLException
    {
        AbstractConnection30.debug("getColumnType "+getColName(column));
        // The type code comes from the column type's getJavaType and is logged again after the
        // lookup.
        int ret = getColumnValue(column).type.getJavaType();
        AbstractConnection30.debug("  getColumnType "+ret);
        return ret;
    }

    public String getColumnTypeName(int column)
        throws SQLException
    {
        AbstractConnection30.debug("getColumnTypeName "+getColName(column));
        return getColumnValue(column).type.typeName();
    }

    public boolean isReadOnly(int column)
        throws SQLException
    {
        AbstractConnection30.debug("isReadOnly "+getColName(column));
        // Every column reports read-only, which agrees with isWritable and isDefinitelyWritable
        // both returning false.
        return true;
    }

    public boolean isWritable(int column)
        throws SQLException
    {
        AbstractConnection30.debug("isWritable "+getColName(column));
        return false;
    }

    public boolean isDefinitelyWritable(int column)
        throws SQLException
    {
        AbstractConnection30.debug("isDefinitelyWritable "+getColName(column));
        return false;
    }

    public String getColumnClassName(int column)
        throws SQLException
    {
        AbstractConnection30.debug("getColumnClassName "+getColName(column));
        int type = getColumnValue(column).type.type;
        // Maps each known type code to the class name a caller should expect, e.g. INTEGER to Long
        // and BINARY to Object. Any code not listed falls through to String.
        if (type == DbsType.INTEGER)
            return "java.lang.Long";
        else if (type == DbsType.NUMERIC)
            return "java.math.BigDecimal";
        else if (type == DbsType.FLOAT)
            return "java.lang.Float";
        else if (type == DbsType.DOUBLE)
            return "java.lang.Double";
        else if (type == DbsType.BINARY)
            return "java.lang.Object";
        else if (type == DbsType.DATETIME)
            return "java.sql.Timestamp";
        else if (type == DbsType.DATE)
            return "java.sql.Date";
        else if (type == DbsType.TIME)
            return "java.sql.Time";
        else
            return "java.lang.String";
    }
}
