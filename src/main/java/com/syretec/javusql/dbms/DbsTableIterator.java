package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.query.DbsTableQuery;

/** Cursor over the rows of one table; type 0 is a table of a local database file. */
public abstract class DbsTableIterator {
    public int type;

    public abstract DbsRow getRow();

    public abstract void close() throws DbsException;

    /** Chooses how to scan from the WHERE terms; the terms stay in where. */
    public abstract void consumeWhere(DbsTableQuery q, DbsExpressionVector where) throws DbsException;

    public abstract void reset() throws DbsException;

    public abstract boolean next() throws DbsException;

    public abstract void setRowDefaults() throws DbsException;

    public abstract void insert(int[] setCols) throws DbsException;

    /** Deletes the current row and moves to the next one. */
    public abstract boolean deleteCurrent() throws DbsException;

    /** Updates the current row and moves to the next one. */
    public abstract boolean updateCurrent(int[] cols, DbsVariant[] with) throws DbsException;

    /** Deletes every row at once, or returns -1 when that is not possible now. */
    public abstract long tryDeleteAll() throws DbsException;

    public abstract String[] getIndentifierCols();

    public abstract boolean hasEqualTable(DbsTableIterator ti);
}
