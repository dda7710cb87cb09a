/*
 * Runs user and privilege statements on the session's main local connection. execute commits, then
 * runs one handler chosen by type, then commits again. Each handler passes this whole statement to
 * the database's auth object, which reads the user name, password, grantee list, privilege bits
 * and grant option from these public fields. A type that matches no handler runs nothing, but both
 * commits still happen.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsAuth;
import com.syretec.javusql.dbms.DbsDataConnection;
import com.syretec.javusql.dbms.DbsLocalDC;
import com.syretec.javusql.dbms.DbsSession;

import java.util.Vector;

/**
 * User and Privileges Management.
 * CREATE USER
 * ALTER USER
 * DROP USER
 * GRANT
 * REVOKE
 */

public class DbsASLStatement extends DbsStatement {
    public DbsAuth.Identifier userName;         // user name
    public DbsAuth.Identifier password;
    public String tableName;                    // ddl
    public Vector grantee;                      // grant / revoke
    public boolean withGrantOption = false;     // grant
    public String sql;

    public int priv = 0;                        // grant / revoke
    public DbsSession session;
    public DbsDataConnection mainDC;
    public DbsLocalDC ldc;

    public void execute (DbsSession session) throws DbsException {
	DbsException ee = null;
	this.session = session;
	mainDC = session.getConnection (null);
	// The cast requires the main connection to be a local one; otherwise a ClassCastException is
	// thrown before either commit.
	ldc = (DbsLocalDC) mainDC;
	// Committing first means any earlier pending work is committed before the user or privilege
	// change is made.
	ldc.commit ();
	try {
	    if (type == 2097153)
		createUser ();
	    else if (type == 2097154)
		alterUser ();
	    else if (type == 2097155)
		dropUser ();
	    else if (type == 2097156)
		grant ();
	    else if (type == 2097157)
		revoke ();
	} catch (DbsException e) {
	    // The exception is held rather than thrown so that the second commit and the clearing of
	    // mainDC still run; it is rethrown afterwards.
	    ee = e;
	}
	ldc.commit ();
	mainDC = null;	// clear main connection
	if (ee != null)
	    throw ee;
    }

    private void createUser () throws DbsException {
        ldc.database.auth.createUser (this);
    }

    private void alterUser ()  throws DbsException {
        ldc.database.auth.alterUser (this);
    }

    private void dropUser ()  throws DbsException {
        ldc.database.auth.dropUser (this);
    }

    private void revoke ()  throws DbsException {
        ldc.database.auth.revoke (this);
    }

    private void grant ()  throws DbsException {
        ldc.database.auth.grant (this);
    }

}
