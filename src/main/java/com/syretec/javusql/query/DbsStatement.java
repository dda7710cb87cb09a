package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsSession;

/**
 * A parsed statement. type holds its code; the 0x1000 bit marks a statement that yields a result
 * set.
 */
public abstract class DbsStatement {
    public int type;
    public long rowsAffected;

    public abstract void execute(DbsSession session) throws DbsException;
}
