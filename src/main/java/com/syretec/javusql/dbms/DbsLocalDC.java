package com.syretec.javusql.dbms;

import com.syretec.javusql.DatabaseURL;
import com.syretec.javusql.DbsException;
import com.syretec.javusql.query.DbsDMLStatement;

/**
 * Connection of a session to a database file of this JVM. Statements take a schema share lock
 * each; the connection takes one database lock for its transaction: a share lock that ends with
 * the statement, or with isolation level 8 (serializable) an exclusive lock that ends with commit
 * or rollback.
 */
public class DbsLocalDC extends DbsDataConnection {
    public DbsDatabase database;
    /** The connected user; null when the database has no users, and everything is allowed. */
    public DbsAuth.Connection auth;
    boolean autocommit = true;
    boolean dbLocked;

    public DbsLocalDC() {
        type = 0;
    }

    void connect(DatabaseURL durl) throws DbsException {
        database = Dbs.dbms.openDatabase(durl, session);
        session.cleanTemp = durl.getCleanTemp();
        if (durl.getFileModeDelete())
            database.file.setDeleteOnClose(true);
        if (database.auth.hasAuth()) {
            DbsAuth.Identifier user = new DbsAuth.Identifier();
            DbsAuth.Identifier pass = new DbsAuth.Identifier();
            user.id = durl.getUser();
            pass.id = durl.getPassword(null);
            if (!database.auth.authUser(user, pass)) {
                Dbs.dbms.closeDatabase(database, session);
                throw new DbsException(8100, 1005, "Wrong user name or password.");
            }
            auth = new DbsAuth.Connection(user);
        }
    }

    void close() throws DbsException {
        commit();
        Dbs.dbms.closeDatabase(database, session);
    }

    public void excuteDDL(String sql) throws DbsException {
        session.execute(sql);
    }

    /** Null when the table does not exist; dbs_get_ names are the metadata pseudo tables. */
    public DbsTableIterator getTableIterator(String tableName) throws DbsException {
        boolean pseudo = tableName.startsWith("dbs_get_");
        DbsTable t = pseudo ? database.getPseudoTable(tableName, session) : (DbsTable) database.tables.get(tableName);
        if (t == null)
            return null;
        DbsLocalTI ti = new DbsLocalTI(t);
        ti.session = session;
        if (auth != null && !pseudo)
            ti.dc = this;
        return ti;
    }

    public void commit() throws DbsException {
        database.commit(session);
        releaseDbLock();
    }

    public void rollback() throws DbsException {
        database.rollback(session);
        releaseDbLock();
    }

    public void autocommitDML() throws DbsException {
        if (autocommit)
            commit();
    }

    public void setAutocommit(boolean autocommit) throws DbsException {
        this.autocommit = autocommit;
    }

    /** The session holds the level; the next transaction's lock follows it. */
    public void setIsolationLevel(int level) throws DbsException {
    }

    public void setDbSchLocks(DbsDMLStatement stmt) throws DbsException {
        database.setSchShareLock(stmt);
        if (dbLocked)
            return;
        if (session.isolationLevel == 8)
            database.setDbExclLock(session);
        else
            database.setDbShareLock(session);
        dbLocked = true;
    }

    public void clrDbLock() throws DbsException {
        if (session.isolationLevel != 8)
            releaseDbLock();
    }

    private void releaseDbLock() throws DbsException {
        if (!dbLocked)
            return;
        dbLocked = false;
        database.clrDbShareLock(session);
        database.clrDbExclLock(session);
    }

    public void clrSchLock(DbsDMLStatement stmt) throws DbsException {
        database.clrSchShareLock(stmt);
    }

    public long sequence(int option, String seq, long value, long setValue) throws DbsException {
        return database.sequence(option, seq, value, setValue);
    }

    public void checkPrivileges(int type, String name) throws DbsException {
        if (auth != null)
            auth.checkPriv(name, session, database, type, false);
    }

    public void setDDLLock() throws DbsException {
        database.setSchExclLock(session);
    }

    public void clrDDLLock() throws DbsException {
        database.clrSchExclLock(session);
    }

    public void createTable(DbsTableInfo info) throws DbsException {
        database.createTable(info, false);
    }

    public void dropTable(String name) throws DbsException {
        database.dropTable(name);
    }
}
