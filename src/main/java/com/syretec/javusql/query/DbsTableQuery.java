/*
 * Turns one named table into a row source for a query. connectTable opens the table's connection
 * and iterator under schema and database locks, consumeWhere moves the WHERE conditions that
 * depend on this table into its own filter and passes them to the iterator, and next walks the
 * iterator, returning only rows that pass that filter. connectTable must run before consumeWhere,
 * next or outer, because they use ti and row; closeConnection and clearDbLock release what
 * connectTable took.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsDataConnection;
import com.syretec.javusql.dbms.DbsSession;
import com.syretec.javusql.dbms.DbsTableIterator;
import com.syretec.javusql.expressions.DbsExpression;
import com.syretec.javusql.expressions.DbsExpressionVector;

import java.util.Vector;

public class DbsTableQuery extends DbsQuery {
    public String tbPrefix;
    public String tbName;

    public DbsDataConnection connection;
    public DbsTableIterator ti;

    void connectTable(DbsSession session, DbsDMLStatement st) throws DbsException {
	connection = session.getConnection(tbPrefix);
	connection.setDbSchLocks(st);
	ti = connection.getTableIterator(tbName);
	// A missing table has both locks set above cleared before the exception, so a failed lookup
	// leaves nothing locked.
	if (ti == null) {
	    connection.clrSchLock(st);
	    connection.clrDbLock();
	    throw new DbsException(25600,
				   1001,
				   "Table " + tbName + " not exists.");
	}
	row = ti.getRow();
    }

    public void closeConnection(DbsDMLStatement st) throws DbsException {
	if (connection != null) {
	    connection.clrSchLock(st);
	}
	if (ti != null) {
	    ti.close();
	}
    }

    public void clearDbLock() throws DbsException {
	if (connection != null) {
	    connection.clrDbLock();
	}
    }

    @Override
	public void getAll(int type, Vector all) { 
	// Only kinds 2 and 3 collect this query; the top-level query passes the same kind down to its
	// children.
	if (type == 2 || type == 3) {
	    all.addElement(this);
	}
    }

    public DbsNamespace prepareNamespaces() throws DbsException {
	return DbsNamespace.create(corName, this, true, null, null);
    }

    @Override
	public void clearNamespaces() { }

    @Override
	public void prepareSetRefs(DbsNamespaceVector nsv) throws DbsException {
	where.prepareSetRefs(nsv);
    }

    public void prepareAfterRefs() throws DbsException { where.prepareAfterRefs(); }

    public void prepareQuery(DbsDMLStatement ds) throws DbsException {}

    public void prepareWhere() throws DbsException {}

    public void consumeWhere(DbsExpressionVector w) throws DbsException {
	for (int i = 0; i < w.size(); i++) {
	    DbsExpression ex = w.elementAt(i);
	    if (ex.isQueryDependent(this)) {
		where.addElement(ex);
		// Stepping i back after the removal keeps the element that slid into slot i from being
		// skipped.
		w.removeElementAt(i); i--;
	    }
	}
	ti.consumeWhere(this, where);
    }

    public void reset() throws DbsException {
	rownum = 0;
    }

    public boolean next() throws DbsException {
	rownum++;
	// The first call after reset rewinds the iterator and later calls continue from where it
	// stopped; rows failing the filter are skipped until one passes or the iterator runs out.
	if (rownum == 1) {
	    ti.reset();
	}
	while (true) {
	    if (!ti.next()) {
		return false;
	    }
	    if (where.checkWhere()) {
		return true;
	    }
	}
    }

    public void outer() throws DbsException {
	row.setOuter();
    }
}
