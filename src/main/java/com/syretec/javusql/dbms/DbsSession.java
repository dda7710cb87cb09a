package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.query.DbsDMLStatement;
import com.syretec.javusql.query.DbsStatement;
import com.syretec.javusql.sql.DbsSql;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
   Database session - a set of data connections, selectable by alias,
   one of them being current.
   Every JDBC connection creates its own DbsSession.
*/
public class DbsSession {
    /**
     * A value of 0 is assigned at construction and never changed within this class.
     */
    public int      sessionId = 0;
    public int      hungOnSessionId = 0;
    public Vector       connections = new Vector(); // of DbsDataConnection
    public Hashtable    aliases = new Hashtable(); // alias -> DbsDataConnection
    DbsDataConnection   current;        // current connection
    public int          isolationLevel;
    public boolean      isServerSession;
    public boolean      isServerLocalSession;
    public boolean      cleanTemp = true;
    /** The last autoincrement value an INSERT of this session assigned, or null. */
    public Long         generatedKey;

    public DbsSession() {
        current = null;
        isServerSession = false;
        isServerLocalSession = false;
        isolationLevel = 2;
    }

    // connection management

    /** Makes one connection. */
    public void connect(String url, Properties info, String alias)
        throws DbsException
    {
        // A null connection leaves the session unchanged: nothing is registered and the current
        // connection stays as it was.
        DbsDataConnection con = DbsDataConnection.connect(url, info, alias,this);
        if (con == null)
            return;
        // A new connection always becomes current. A repeated alias replaces the earlier entry in
        // aliases, but the older connection stays in connections.
        connections.addElement(con);
        // make this connection be current
        current = con;
        // add to hash map
        if (alias != null)
            aliases.put(alias,con);
    }

    /** Disconnects current connection. */
    public void disconnectCurrent()
        throws DbsException
    {
        disconnect(current);
    }

    /** Disconnects all connections. */
    public void disconnectAll()
        throws DbsException
    {
        // This ends only because current is non-null whenever connections is non-empty. Each pass
        // removes one connection, and disconnect picks the next current.
        while (connections.size() > 0)
            disconnectCurrent();
    }

    /** Disconnects connection selected with alias. */
    public void disconnect(String alias)
        throws DbsException
    {
        DbsDataConnection con = (DbsDataConnection)aliases.get(alias);
        if (con == null)
            throw new DbsException
                (4900, 1001, "Wrong connection name: "+alias);
        disconnect(con);
    }

    /** @param con connection to disconnect. */
    private void disconnect(DbsDataConnection con)
        throws DbsException
    {
        if (con == null)
            return;
        connections.remove(con);
        if (con.alias != null && aliases.get(con.alias) == con)
            aliases.remove(con.alias);
        // When the current connection goes away, the first remaining connection becomes current.
        // If none remain, current becomes null.
        if (current == con)
            if (connections.isEmpty())
                current = null;
            else
                current = (DbsDataConnection)connections.firstElement();
        // Closing happens after unregistering, so a connection whose close throws is already gone
        // from connections and aliases.
        con.close();
    }

    /** If alias is null returns current connection, else with specified alias. */
    public DbsDataConnection getConnection(String alias)
        throws DbsException
    {
        DbsDataConnection ret;
        // A null alias selects the current connection.
        if (alias == null)
            ret = current;
        else
            ret = (DbsDataConnection)aliases.get(alias);
        if (ret == null)
            throw new DbsException(4900, 1003, "Connection is not open.");
        return ret;
    }

    /** Set current connection with specified alias. */
    public void setConnection(String alias)
        throws DbsException
    {
        current = getConnection(alias);
    }

    /** @return alias of current connection. */
    public String getCurrentAlias() {
        if (current == null)
            return null;
        return current.alias;
    }

    /** Removes session processor and disconnects all connections. */
    public void close()
        throws DbsException
    {
        // Connections are dropped before the session is removed. If a disconnect throws, the
        // session stays registered with the dbms.
        disconnectAll();
        Dbs.dbms.removeSession(this);
    }

    /** Closes the session when it is garbage collected. */
    protected void finalize() {
        try {
            close();
        } catch (DbsException e) {}
    }

    /**
     * Any parse or execution failure rolls back every connection. A failing rollback is ignored so
     * that the original exception reaches the caller.
     */
    public synchronized DbsStatement execute(String sql)
        throws DbsException
    {
        DbsSql s = new DbsSql();
        try {
            DbsStatement st = s.parseQuery(sql);
            st.execute(this);
            return st;
        } catch (DbsException e) {
            try {
                rollback();
            } catch (DbsException f) {}
            throw e;
        }
    }

    public DbsDMLStatement executeQuery(String sql)
         throws DbsException
     {
         DbsStatement st = execute(sql);
         // The statement has already run when this check fails. Only types with the 0x1000 bit set
         // are returned.
         if ((st.type & 0x1000) != 0)
             return (DbsDMLStatement)st;
         throw new DbsException(4900, 1004, "No resultset.");
     }

    public void commit()
        throws DbsException
    {
        // Stops at the first connection whose commit throws; later connections are not committed.
        for (int i = 0; i < connections.size(); i++)
            ((DbsDataConnection)connections.elementAt(i)).commit();
    }

    public void autocommitDML()
        throws DbsException
    {
        for (int i = 0; i < connections.size(); i++)
            ((DbsDataConnection)connections.elementAt(i)).autocommitDML();
    }

    public void rollback()
        throws DbsException
    {
        for (int i = 0; i < connections.size(); i++)
            ((DbsDataConnection)connections.elementAt(i)).rollback();
    }

    public void setAutocommit(boolean autocommit)
        throws DbsException
    {
        // Pending work is committed before the autocommit mode changes.
        commit();
        for (int i = 0; i < connections.size(); i++)
            ((DbsDataConnection)connections.elementAt(i)).setAutocommit(autocommit);
    }

    public void setIsolationLevel(int isolationLevel)
        throws DbsException
    {
        commit();
        // The field is updated before the connections. If one connection throws, later ones keep
        // the old level while this field holds the new one.
        this.isolationLevel = isolationLevel;
        for (int i = 0; i < connections.size(); i++)
            ((DbsDataConnection)connections.elementAt(i)).setIsolationLevel(isolationLevel);
    }
};
