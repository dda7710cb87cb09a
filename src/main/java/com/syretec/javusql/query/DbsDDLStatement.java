package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsAuth;
import com.syretec.javusql.dbms.DbsColumn;
import com.syretec.javusql.dbms.DbsConstraint;
import com.syretec.javusql.dbms.DbsLocalDC;
import com.syretec.javusql.dbms.DbsSession;
import com.syretec.javusql.dbms.DbsTable;
import com.syretec.javusql.dbms.DbsTableInfo;
import com.syretec.javusql.sql.QualifiedName;

/**
 * Table DDL.
 * CREATE TABLE
 * DROP TABLE
 * ALTER TABLE ADD COLUMN
 * ALTER TABLE DROP COLUMN
 * ALTER TABLE ADD CONSTRAINT
 * ALTER TABLE DROP CONSTRAINT
 */

public class DbsDDLStatement extends DbsDMLStatement {
    public QualifiedName tbName;                // ddl
    public DbsTableInfo tbInfo;                 // manual or from select
    public String colName;
    public DbsColumn.Meta ci;
    private DbsLocalDC ldc;
    public DbsConstraint.Info cri;
    public String body;

    public void execute (DbsSession session) throws DbsException {
	DbsException ee = null;
	this.session = session;
	mainDC = session.getConnection (tbName.prefix);
	// DDL needs all privileges on the target connection; this is checked before any commit or lock
	// is taken.
	mainDC.checkPrivileges (DbsAuth.PRIV_ALL_PRIVILEGES, null);
	ldc = (DbsLocalDC) mainDC;
	ldc.commit ();
	ldc.setDDLLock ();
	// The error is held back so clrDDLLock always runs before it is rethrown.
	try {
	    if (type == 131073)
		creteTable ();
	    else if (type == 131074)
		dropTable ();
	    else if (type == 131077)
		alterTable ();
	    else if (type == 131078)
		alterTable ();
	    else if (type == 131079)
		alterTable ();
	    else if (type == 131080)
		alterTable ();
	} catch (DbsException e) {
	    ee = e;
	}
	ldc.clrDDLLock ();
	mainDC = null;	// clear main connection
	if (ee != null)
	    throw ee;
    }

    private void creteTable () throws DbsException {
        DbsException ee = null;
        try {
	    // The select is prepared first because its row supplies the column names and types when no
	    // columns were given.
	    if (tlq != null) {
		// prepared CREATE TABLE ... AS SELECT
		prepareTables ();
		tlq.prepareMain (this);
	    }
	    if (tbInfo == null) {
		//stops here, no columns
		if (tlq == null)
		    throw new DbsException (25700, 1001, "Incomplete table definition");
		// create new table def
		tbInfo = new DbsTableInfo ();
		for (int i = 0; i < tlq.row.colCount(); i++) {
		    DbsColumn.Meta cm = new DbsColumn.Meta ();
		    cm.name = tlq.row.colNames[i];
		    cm.type = tlq.row.colValues[i].type;
		    tbInfo.columns.addElement(cm);
		}
		// primary constraint that allows duplicates
		DbsConstraint.Info pici = new DbsConstraint.Info ();
		// The derived table gets a primary constraint that allows duplicates, since copied rows
		// may repeat.
		pici.type = DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE;
		tbInfo.constraints.addElement(pici);
	    }
	    // This check runs before createTable, so on a mismatch no new table is left behind.
	    if (tlq != null && tlq.row.colCount() != tbInfo.columns.size())
		throw new DbsException (25700, 1005, "Wrong number of columns.");
	    // Create main table
	    tbInfo.name = tbName.name;
	    ldc.createTable (tbInfo);
	    // insert main select into main table
	    if (tlq != null) {
		DbsTableQuery dest = new DbsTableQuery();
		dest.tbName = tbName.name;
		dest.tbPrefix = tbName.prefix;
		// Listed in allTables so that clrDbLock and close also release the new table's connection.
		allTables.addElement(dest);			// prepare for execute
		dest.connectTable(session, this);		// connect main table
		dest.ti.setRowDefaults();
		tlq.reset ();
		while (tlq.next ()) {
		    // Values are copied by column position.
		    for (int i = 0; i < dest.row.colCount(); i++)
			dest.row.colValues[i].setValue(tlq.row.colValues[i]);
		    dest.ti.insert (null);
		    rowsAffected++;
		}
	    }
	} catch (DbsException e) {
	    ee = e;
	}
	// Only the AS SELECT path connected tables; lock clearing and closing run even after an error.
	if (tlq != null) {
	    clrDbLock ();
	    close ();
	}
        if (ee != null)
            throw ee;
    }

    private void dropTable () throws DbsException {
	ldc.dropTable (tbName.name);
    }

    private void alterTable () throws DbsException {
	DbsTable table;

        table = (DbsTable) ldc.database.tables.get (tbName.name);
        // Looked up by plain name; the prefix only chose the connection.
        if (table == null)
	    throw new DbsException (6600, 1002, "Table " + tbName.name + " not exists.");
        if (type == 131077)
	    rowsAffected = table.alterAddColumn (ci);
        else if (type == 131078)
	    rowsAffected = table.alterDropColumn (colName);
        else if (type == 131079)
	    table.addConstraint (cri, false, true);
        else if (type == 131080)
	    table.dropConstraint (cri.name, true);
    }
}
