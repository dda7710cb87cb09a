package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsAuth;
import com.syretec.javusql.expressions.DbsExpression;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.ExpComparison;
import com.syretec.javusql.expressions.ExpLiteral;
import com.syretec.javusql.expressions.ExpParameter;

public class DbsDeleteQuery extends DbsTopLevelQuery {
    DbsDeleteQuery target;		// join source to dest table, when dest table is in a subquery

    public void executeDelete (DbsDMLStatement ds) throws DbsException {
	DbsTableQuery dt = (DbsTableQuery)from.elementAt(0);
	ds.mainDC = dt.connection;
	ds.mainDC.checkPrivileges (DbsAuth.PRIV_DELETE, dt.tbName);
	// With no WHERE, a bulk delete is tried first; -1 means it could not be done, so rows are
	// scanned and only those deleteCurrent confirms are counted.
	if (where.size() == 0) {
	    // delete all
	    prepareMain(ds);
	    ds.rowsAffected = dt.ti.tryDeleteAll();
	    if (ds.rowsAffected == -1) {
		ds.rowsAffected = 0;		// delete row by row
		while (next()) {
		    if (dt.ti.deleteCurrent())
			ds.rowsAffected++;
		}
	    }
	} else {
	    // query when dest table is subquery
	    if (!separateDest (dt, ds)) {
		prepareMain(ds);
		while (next()) {
		    if (dt.ti.deleteCurrent())
			ds.rowsAffected++;
		}
	    } else { 
		dt = (DbsTableQuery)target.from.elementAt(0);	// the separate copy of dest table
		while (next()) {
		    // Each outer row re-runs the copy, filtered on that row's identifiers, and deletes at
		    // most its first match.
		    target.reset();
		    if (target.next() && dt.ti.deleteCurrent())
			ds.rowsAffected++;
		}
	    }

	}
    }

    boolean separateDest (DbsTableQuery dt, DbsDMLStatement ds) throws DbsException {
	DbsQueryVector at = subQueries().getAllTables();
	int i;
	for (i = 0; i < at.size(); i++) {
	    DbsTableQuery t = (DbsTableQuery)at.elementAt(i);
	    if (t.ti.hasEqualTable(dt.ti)) {
		break;
	    }
	}
	if (i == at.size())
	    return false;
	// Handled when dest table is subquery (the same).
	// where id in (select id from table1)
	// -> delete from table1 where id in (select id from table1_2)
	// where (id1, id2) in (select id1, id2 from table1)
	// -> delete from table1 where (id1, id2) in (select id1, id2 from table1_2)
	target = new DbsDeleteQuery ();			// copy of dest table

	DbsTableQuery t = new DbsTableQuery ();
	t.tbName = dt.tbName;
	t.tbPrefix = dt.tbPrefix;
	// The suffix keeps the copy's columns apart from the outer ones: "t" becomes "t_c".
	t.corName = dt.corName + "_c";
	// Listed in allTables so close() disconnects the copy too.
	ds.allTables.addElement(t);
	t.connectTable (ds.session, ds);
	target.from.addElement(t);				// source table

	// calc result to select
	DbsExpressionVector vb = new DbsExpressionVector ();
	String[] icols = dt.ti.getIndentifierCols();
	for (i = 0; i < icols.length; i++) {
	    // The outer query now returns the dest table's identifier columns, one per icols entry.
	    result.addElement(new ExpParameter(dt.corName, icols[i]));
	    resultNames.addElement(null);
	    vb.addElement(new ExpParameter(t.corName, icols[i]));
	}
	// The outer rows are ordered ascending by the first result column.
	orderBy.addElement(ExpLiteral.createIntegerOne());
	orderAscVector.addElement(new Boolean(true));
	prepareMain(ds);		// fill row parameter to create where
	DbsExpressionVector va = DbsExpressionVector.createParameters (row, this);

	for (i = 0; i < va.size(); i++) {
	    // One comparison per identifier column joins the copy's column to the current outer value.
	    DbsExpression c = new ExpComparison (43601, vb.elementAt(i), va.elementAt(i));
	    target.where.addElement(c);
	}
	target.prepareMain (ds);
	return true;
    }

}
