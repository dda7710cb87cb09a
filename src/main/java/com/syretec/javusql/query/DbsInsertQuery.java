/*
 * Inserts rows into dest and counts them in the statement's rowsAffected. setCols maps each
 * supplied value position to a dest column index, either from the named columns or in table order.
 * The values come either from select or from the expression rows in valueTable, and select is used
 * when present. For each row, dest is reset to defaults, the values are copied through setCols,
 * and dest.ti.insert is called.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsAuth;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.ExpLiteral;

import java.util.Vector;

public class DbsInsertQuery extends DbsTopLevelQuery {
    public String[] setColNames;
    int[] setCols;
    public Vector valueTable = new Vector();
    public DbsTableQuery dest;
    public DbsTopLevelQuery select;

    public void executeInsert (DbsDMLStatement ds) throws DbsException {
	ds.mainDC = dest.connection;
	ds.mainDC.checkPrivileges (DbsAuth.PRIV_INSERT, dest.tbName);
	// Without a column list the mapping is the identity: for 3 columns, {0,1,2}. With names (c,
	// a), where a is column 0 and c is column 2, the mapping is {2,0}.
	if (setColNames == null) {
	    setCols = new int[dest.row.colCount()];
	    for (int i = 0; i < setCols.length; i++)
		setCols[i] = i;
	} else {
	    setCols = new int[setColNames.length];
	    for (int i = 0; i < setColNames.length; i++) {
		int k = dest.row.findColumn(setColNames[i]);
		// An unknown column name throws before any row is inserted.
		if (k == -1)
		    throw new DbsException (25500, 1001, "Wrong column name: "+setColNames[i]);
		setCols[i] = k;
	    }
	}
	if (select != null) {
	    // insert into table2 (select * from table1 ...)
	    // insert into table2 (select * from table2 ...)
	    //  - when the select reads the dest table, it is ordered by the first column
	    DbsQueryVector at = select.getAllTables();
	    int i;
	    for (i = 0; i < at.size(); i++) {
		DbsTableQuery t = (DbsTableQuery)at.elementAt(i);
		if (t.ti.hasEqualTable(dest.ti)) {
		    select.orderBy.addElement(ExpLiteral.createIntegerOne());
		    select.orderAscVector.addElement(new Boolean(true));
		    // The break means only one ORDER BY term is added, however many of the select's tables
		    // match dest.
		    break;
		}
	    }
	    select.prepareMain(ds);
	    // The column count is checked after preparing the select and before any insert.
	    if (select.row.colCount() != setCols.length)
		throw new DbsException (25500, 1002, "Wrong number of columns.");
	    select.reset ();
	    while (select.next ()) {
		// Resetting on each row gives columns outside setCols their defaults instead of values
		// left from the previous row.
		dest.ti.setRowDefaults();
		for (i = 0; i < setCols.length; i++)
		    dest.row.colValues[setCols[i]].setValue(select.row.colValues[i]);
		dest.ti.insert(setCols);
		ds.rowsAffected++;
	    }
	    return;
	}
	for (int k = 0; k < valueTable.size(); k++) {
	    DbsExpressionVector ev = (DbsExpressionVector)valueTable.elementAt(k);
	    // Each values row is checked on its own, so a bad row throws only after the earlier rows
	    // are already inserted.
	    if (ev.size() != setCols.length)
		throw new DbsException (25500, 1003, "Wrong number of columns.");
	    ev.prepareSetRefs (new DbsNamespaceVector(ds));
	    dest.ti.setRowDefaults();
	    for (int i = 0; i < setCols.length; i++)
		dest.row.colValues[setCols[i]].setValue(ev.elementAt(i).getValue());
	    dest.ti.insert(setCols);
	    ds.rowsAffected++;
	}
    }

    public void getAll (int type, Vector all) {
	// Only dest and select are collected; the expressions in valueTable are not searched.
	dest.getAll (type, all);
	if (select != null)
	    select.getAll (type, all);
    }

}
