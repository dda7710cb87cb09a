package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;

import java.util.Vector;

/**
 * A row buffer: column names and one value per column. Queries, cursors and indexes share these
 * arrays and fill the values in place.
 */
public class DbsRow {
    public String[] colNames;
    public DbsVariant[] colValues;

    /** Names of the columns and a null value of each column's type. */
    public DbsRow(DbsColumn.Meta[] cols) {
        colNames = new String[cols.length];
        colValues = new DbsVariant[cols.length];
        for (int i = 0; i < cols.length; i++) {
            colNames[i] = cols[i].name;
            colValues[i] = new DbsVariant(cols[i].type);
        }
    }

    /** Names only; the values are set later by the query that owns the row. */
    public DbsRow(Vector names) {
        colNames = new String[names.size()];
        names.copyInto(colNames);
        colValues = new DbsVariant[colNames.length];
    }

    /** Shares the names and makes new values of the same types as proto. */
    public DbsRow(String[] names, DbsVariant[] proto) {
        colNames = names;
        colValues = new DbsVariant[proto.length];
        for (int i = 0; i < proto.length; i++)
            colValues[i] = new DbsVariant(proto[i].type);
    }

    public int colCount() {
        return colNames.length;
    }

    /** Position of the column, ignoring case, or -1. */
    public int findColumn(String name) {
        for (int i = 0; i < colNames.length; i++)
            if (colNames[i].equalsIgnoreCase(name))
                return i;
        return -1;
    }

    /** Sets every value to null, as the missing side of an outer join. */
    public void setOuter() {
        for (int i = 0; i < colValues.length; i++)
            colValues[i].setNull();
    }

    /**
     * Bytes the stored record takes after the node header: the null mask, the fixed part of each
     * column, the pointer to the end of the varying data and the varying data itself. cols selects
     * the stored columns; null means all of them.
     */
    public int getLength(int[] cols, int colPtrSize, String encoding) throws DbsException {
        int n = cols == null ? colValues.length : cols.length;
        int len = (n + 7) / 8 + colPtrSize;
        for (int i = 0; i < n; i++) {
            DbsVariant v = colValues[cols == null ? i : cols[i]];
            len += v.type.getConstLength(colPtrSize) + v.type.getVarLength(v, encoding);
        }
        return len;
    }
}
