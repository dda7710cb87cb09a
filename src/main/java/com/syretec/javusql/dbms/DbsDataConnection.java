/*
 * Abstract connection to a data source, bound to an alias and a session; the static factory parses
 * a URL, picks a concrete local connection, attaches alias and session, then opens it. Subclasses
 * supply DDL execution, table iteration, transaction and isolation control, locking, sequences and
 * privilege checks.
 */
package com.syretec.javusql.dbms;

import com.syretec.javusql.DatabaseURL;
import com.syretec.javusql.DbsException;
import com.syretec.javusql.query.DbsDMLStatement;

import java.util.Properties;

public abstract class DbsDataConnection {
    public int type = -1;
    public String alias;
    /**
     * Package-private and filled only through setSession.
     */
    DbsSession session;

    /**
     * Server sessions are rejected whatever the URL. URL type TYPE_NULL returns null, so callers must
     * handle null. TYPE_LOCAL opens a local connection, and any other type throws.
     */
    public static DbsDataConnection connect(String url, Properties info, String alias, DbsSession session) throws DbsException {
        DbsDataConnection ret = null;
        DatabaseURL durl = new DatabaseURL(url, info);
        durl.processURL();
        int t = durl.getType();
        // The server-session check runs only after the URL has been parsed and its type read.
        if (session.isServerSession)
            throw new DbsException(4200, 1004, "Wrong url.");
        if (t == DatabaseURL.TYPE_NULL)
            return null;
        if (t == DatabaseURL.TYPE_LOCAL) {
            ret = new DbsLocalDC();
            // Alias and session are set before connect, so the subclass already has them while
            // opening the connection.
            ret.setSession(alias,session);
            ret.connect(durl);
        } else
            throw new DbsException(4200, 1003, "Wrong url.");
        return ret;
    }

    public void setSession(String alias, DbsSession session) {
        this.alias = alias;
        this.session = session;
    }

    /**
     * Package-private, so only code in this package can open or close a connection; outside
     * callers go through the static factory.
     */
    abstract void connect(DatabaseURL durl) throws DbsException;

    abstract void close() throws DbsException;

    public abstract void excuteDDL(String sql) throws DbsException;

    public abstract DbsTableIterator getTableIterator(String tableName) throws DbsException;

    public abstract void commit() throws DbsException;

    public abstract void autocommitDML() throws DbsException;

    public abstract void rollback() throws DbsException;

    public abstract void setAutocommit(boolean autocommit) throws DbsException;

    public abstract void setIsolationLevel(int level) throws DbsException;

    public abstract void setDbSchLocks(DbsDMLStatement stmt) throws DbsException;

    public abstract void clrDbLock() throws DbsException;

    public abstract void clrSchLock(DbsDMLStatement stmt) throws DbsException;

    public abstract long sequence(int option, String seq, long value, long setValue) throws DbsException;

    public abstract void checkPrivileges(int type, String name) throws DbsException;
}
