package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.expressions.DbsExpression;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.ExpIndexComparison;
import com.syretec.javusql.expressions.ExpLike;
import com.syretec.javusql.query.DbsTableQuery;

import java.util.Vector;

/**
 * Cursor over a table of a local database file. It walks one index, the primary one unless
 * consumeWhere finds a better one, optionally limited by exps. With a session it locks the segment
 * of the current row, so that a change made meanwhile makes it find its place again by key.
 */
public class DbsLocalTI extends DbsTableIterator {
    public DbsRow row;
    public DbsRowPointer rp;
    public ExpIndexComparison.Set exps;
    DbsTable table;
    /** Null for the engine's own tables: no locks, constraint checks or privileges then. */
    DbsSession session;
    /** Connection whose user needs SELECT rights to read rows; null when nothing is checked. */
    DbsLocalDC dc;

    boolean started;
    /** True when a delete or update already moved rp to the next row. */
    boolean advanced;
    /**
     * Heap top when the scan started: nodes from there on were written during the scan, such as
     * rows an update moved past the cursor, and are skipped.
     */
    long beyond;

    public DbsLocalTI(DbsTable table) {
        type = 0;
        this.table = table;
        rp = new DbsRowPointer(table.primaryIndex);
    }

    public DbsRow getRow() {
        if (row == null)
            row = new DbsRow(table.meta.columns);
        return row;
    }

    public void reset() throws DbsException {
        started = false;
        advanced = false;
        rp.clrLock();
    }

    /**
     * A session's scan holds the database and then the table, the order writers take them in, so
     * the tree does not change under it, also while a subquery of its range reads another table.
     */
    public boolean next() throws DbsException {
        if (session == null)
            return next0();
        synchronized (table.database) {
            synchronized (table) {
                return next0();
            }
        }
    }

    private boolean next0() throws DbsException {
        getRow();
        DbsIndex index = rp.index;
        if (!started) {
            if (dc != null)
                dc.checkPrivileges(DbsAuth.PRIV_SELECT, table.meta.name);
            started = true;
            if (!index.locks.contains(this))
                index.locks.addElement(this);
            beyond = index.heap.getTopPtr();
            if (exps != null)
                index.findFirst(rp, row, exps);
            else
                rp.findFirst();
        } else if (advanced) {
            if (session != null && !rp.isValid())
                rp.reFind(row);
        } else if (session != null && !rp.isValid())
            index.reFind(rp, row, true);
        else
            rp.findNext();
        advanced = false;
        for (;; rp.findNext()) {
            if (!rp.isNull() && exps != null) {
                rp.loadIndexRow(row);
                if (exps.compare(index, false) > 0)
                    rp.load(DbsIndex.PNULL);
            }
            if (rp.isNull()) {
                rp.clrLock();
                return false;
            }
            if (rp.rowPtr >= beyond)
                continue;
            rp.loadRow(row);
            if (session != null)
                rp.setLock();
            return true;
        }
    }

    public void close() throws DbsException {
        rp.clrLock();
        rp.index.locks.removeElement(this);
    }

    /**
     * Picks the index whose leading columns the most WHERE terms fix by equality, then the one
     * that bounds the next column, and limits the scan to the rows those terms allow.
     */
    public void consumeWhere(DbsTableQuery q, DbsExpressionVector where) throws DbsException {
        DbsIndex best = null;
        Vector bestEqual = null;
        ExpIndexComparison bestStart = null, bestStop = null;
        int bestScore = 0;
        for (int i = 0; i < table.indexes.size(); i++) {
            DbsIndex index = (DbsIndex) table.indexes.elementAt(i);
            Vector equal = new Vector();
            ExpIndexComparison start = null, stop = null;
            for (int k = 0; k < index.indexColumnTableColNo.length; k++) {
                int col = index.indexColumnTableColNo[k];
                boolean asc = index.indexColumnIsAscending[k];
                ExpIndexComparison eq = null;
                for (int j = 0; j < where.size() && eq == null; j++) {
                    DbsExpression ex = where.elementAt(j);
                    if (!ex.isIndexComparison())
                        continue;
                    ExpIndexComparison ic = (ExpIndexComparison) ex;
                    int kind = ic.isIndexComp(q, col, asc);
                    if (kind == ExpIndexComparison.IC_BOTH_SERIAL)
                        eq = ic;
                    else if (kind == ExpIndexComparison.IC_START_FINAL && start == null)
                        start = ic;
                    else if (kind == ExpIndexComparison.IC_STOP_FINAL && stop == null)
                        stop = ic;
                    else if ((kind == ExpIndexComparison.IC_BOTH_FINAL || kind == ExpIndexComparison.IC_LIKE)
                            && start == null && stop == null)
                        start = stop = ic;
                }
                if (eq == null)
                    break;
                equal.addElement(eq);
                start = stop = null;
            }
            int score = 2 * equal.size() + (start != null ? 1 : 0) + (stop != null ? 1 : 0);
            if (score > bestScore) {
                best = index;
                bestScore = score;
                bestEqual = equal;
                bestStart = start;
                bestStop = stop;
            }
        }
        if (best == null)
            return;
        getRow();
        exps = new ExpIndexComparison.Set();
        if (bestEqual.size() > 0) {
            exps.equalExps = new ExpIndexComparison[bestEqual.size()];
            for (int i = 0; i < exps.equalExps.length; i++)
                exps.equalExps[i] = ((ExpIndexComparison) bestEqual.elementAt(i)).getCommitCopy(row);
        }
        if (bestStart != null)
            exps.exStartExp = commitCopy(bestStart);
        if (bestStop == bestStart)
            exps.exStopExp = exps.exStartExp;
        else if (bestStop != null)
            exps.exStopExp = commitCopy(bestStop);
        rp = new DbsRowPointer(best);
    }

    private ExpIndexComparison commitCopy(ExpIndexComparison ic) throws DbsException {
        ExpIndexComparison ret = ic.getCommitCopy(row);
        // A LIKE copy builds its prefix pattern here; its pattern is constant.
        if (ret instanceof ExpLike)
            ret.prepareAfterRefs();
        return ret;
    }

    public void setRowDefaults() throws DbsException {
        getRow();
        for (int i = 0; i < row.colCount(); i++) {
            DbsVariant def = table.meta.columns[i].def;
            if (def == null)
                row.colValues[i].setNull();
            else
                row.colValues[i].setValue(def);
        }
    }

    /**
     * Inserts the row. With setCols given (an INSERT statement), a null autoincrement column gets
     * the next value of the sequence named table.column, and the session keeps it as the generated
     * key; with null the row goes in as it is.
     */
    public void insert(int[] setCols) throws DbsException {
        getRow();
        if (setCols != null)
            for (int i = 0; i < row.colCount(); i++) {
                DbsColumn.Meta cm = table.meta.columns[i];
                if (cm.autoincrement && row.colValues[i].isNull()) {
                    long id = table.database.sequenceNext(table.meta.name + "." + cm.name);
                    row.colValues[i].setInteger(id);
                    if (session != null)
                        session.generatedKey = id;
                }
            }
        table.insert(row, session);
    }

    public boolean deleteCurrent() throws DbsException {
        advanced = true;
        return table.deleteAndNext(rp, row, session);
    }

    public boolean updateCurrent(int[] cols, DbsVariant[] with) throws DbsException {
        advanced = true;
        return table.updateAndNext(rp, row, cols, with, session);
    }

    public long tryDeleteAll() throws DbsException {
        return table.tryDeleteAll(session, this);
    }

    public long deleteAll() throws DbsException {
        return table.deleteAll();
    }

    /** True when the table holds a row with the key of row in the scanned index. */
    public boolean findRow() throws DbsException {
        return rp.index.findRow(row) != null;
    }

    public DbsRowPointer getRowPtr() {
        return rp;
    }

    public String[] getIndentifierCols() {
        return table.getIndentifierCols();
    }

    public boolean hasEqualTable(DbsTableIterator ti) {
        return ti instanceof DbsLocalTI && ((DbsLocalTI) ti).table == table;
    }
}
