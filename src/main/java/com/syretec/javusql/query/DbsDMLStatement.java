/*
 * Runs a query or data change from a parsed top-level query. execute first connects every table
 * that tlq reports, then picks by type: one type only prepares tlq and exposes its row as
 * resultRow, leaving the caller to read rows through next(); the other types cast tlq to a delete,
 * update or insert query and run it. Except for that row-returning type, execute then autocommits
 * and closes everything. Otherwise the connections stay open until close() runs. close also closes
 * the temporary database that getMidDb opens on first use.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsDataConnection;
import com.syretec.javusql.dbms.DbsDatabase;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.dbms.DbsSession;

/**
 * SELECT, INSERT, UPDATE, DELETE.
 */
public class DbsDMLStatement extends DbsStatement {
    public DbsSession session;
    public DbsQueryVector allTables;
    public DbsTopLevelQuery tlq;
    public DbsRow resultRow;

    public DbsDataConnection mainDC;
    DbsDatabase midDb;
    int midTable;
    public String sql;

    public DbsDMLStatement() {
	type = 0;
	midDb = null;
	midTable = 1;
    }

    public void execute (DbsSession session) throws DbsException {
	DbsException ee = null;
	this.session = session;
	// A session with no connections leaves mainDC null; the query classes set it later from their
	// own table connection.
	if (session.connections.size() > 0)
	    mainDC = session.getConnection (null);		// main connection
	else
	    mainDC = null; 		// no main connection
	try {
	    prepareTables ();
	    if (type == 69648) {
		tlq.prepareMain (this);
		resultRow = tlq.row;
	    } else if (type == 65808)
		((DbsDeleteQuery) tlq).executeDelete (this);
	    else if (type == 66064)
		((DbsUpdateQuery) tlq).executeUpdate (this);
	    else if (type == 66560)
		((DbsInsertQuery) tlq).executeInsert (this);
	} catch (DbsException e) {
	    ee = e;
	}
	// The autocommit runs even when the statement failed, before the exception is rethrown.
	if (type != 69648)
	    session.autocommitDML ();
	// The database lock is cleared while allTables still lists the tables; close() empties it.
	clrDbLock ();
	// A row-returning statement that succeeded keeps its table connections open for the next()
	// calls that follow.
	if (type != 69648 || ee != null) {
	    // not select -> must close any case, select -> must close if exception is thrown
	    close ();
	}
	if (ee != null)
	    throw ee;
    }

    public String getMidTableName(String prefix) {
	// The counter starts at 1 and rises on each call, so prefix "t" gives "t_1", then "t_2".
	return prefix + "_" + String.valueOf(midTable++);
    }

    public DbsDatabase getMidDb() throws DbsException {
	if (midDb == null) {
	    midDb = new DbsDatabase ();
	    // The temporary database is opened once and reused by every later call until close()
	    // closes it and sets it to null.
	    midDb.open (null, true, session.cleanTemp, 0);
	}
	return midDb;
    }

    void prepareTables () throws DbsException {
	// open local tables connections
	allTables = tlq.getAllTables ();
	for (int i = 0; i < allTables.size(); i++) {
	    DbsTableQuery t = (DbsTableQuery)allTables.elementAt(i);
	    t.connectTable (session, this);
	}
    }

    public void clrDbLock () throws DbsException {
	// clear database user lock
	for (int i = 0; i < allTables.size(); i++) {
	    DbsTableQuery t = (DbsTableQuery)allTables.elementAt(i);
	    t.clearDbLock();
	}
    }

    public void close() throws DbsException {
	mainDC = null; // clear main connection
	// close table connections
	if (allTables != null) {
	    for (int i = 0; i < allTables.size(); i++) {
		DbsTableQuery t = (DbsTableQuery)allTables.elementAt(i);
		t.closeConnection(this);
	    }
	    // Emptying the list means a second close(), such as the one from finalize, finds no
	    // connections to close again.
	    allTables.removeAllElements();
	}
	// close temp db
	if (midDb != null) {
	    midDb.close();
	    midDb = null;
	}
    }

    public void finalize () {
	// Any exception from close is discarded here.
	try { close (); } catch (DbsException e) {	}
    }

    public boolean next () throws DbsException {
	return tlq.next ();
    }
}
