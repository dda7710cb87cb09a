/*
 * Runs session-control statements by choosing, from the numeric statement type, one action on the
 * DbsSession: connect, disconnect, commit, rollback, autocommit, current connection or isolation
 * level, using the public fields set beforehand; other type values do nothing.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DatabaseURL;
import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsSession;

import java.util.Properties;

public class DbsSCLStatement extends DbsStatement {
	public Properties p;
	public boolean all;
	public boolean current;
	public String alias;
	public String fileName;
	public int transactionIsolation = 0;
	public boolean autocommit = false;

	public DbsSCLStatement() {
		p = new Properties();
		all = false;
		current = false;
	}
	public void execute(DbsSession session) throws DbsException {
		if (type == 262145) {
			connect(session);
		} else if (type == 262146) {
			disconnect(session);
		} else if (type == 262147) {
			session.commit();
		} else if (type == 262148) {
			session.rollback();
		} else if (type == 262149) {
			session.setAutocommit(autocommit);
		} else if (type == 262150) {
			session.setConnection(alias);
		} else if (type == 262151) {
			session.setIsolationLevel(transactionIsolation);
		}
	}
	private void connect(DbsSession session) throws DbsException {
		// The field is replaced by its prefixed form, so it still holds that form after the call.
		fileName = DatabaseURL.addPrefix(fileName);
		session.connect(fileName, p, alias);
	}
	private void disconnect(DbsSession session) throws DbsException {
		// current wins over alias, and alias over all; with none of them set nothing is
		// disconnected.
		if (current) {
			session.disconnectCurrent();
		} else if (alias != null) {
			session.disconnect(alias);
		} else if (all) {
			session.disconnectAll();
		}
	}
}
