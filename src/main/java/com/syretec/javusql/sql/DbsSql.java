/*
 * Turns SQL text into statements. parseQuery loads the text into tokenizer t, reads the first
 * token and passes control to the sub-parser for its token type, and raises a syntax error when no
 * type matches. parseTable uses a fresh parser and calls the table parser without reading a token
 * first.
 */
package com.syretec.javusql.sql;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsTableInfo;
import com.syretec.javusql.query.DbsStatement;

public class DbsSql extends SqlASL
{
    public DbsStatement parseQuery(String sql) throws DbsException
    {
        t.setText(sql);
        t.getToken();
        if (t.typeOf(4)) return parseSCL();
        if (t.typeOf(1)) return parseDDL();
        if (t.typeOf(2)) return parseDML();
        if (t.typeOf(33554432)) return parseASL();
        t.throwSyntaxError(12500, 1001);
        return null;
    }
    
    /**
     * Converts a SQL CREATE TABLE statement ('s') to a table definition (returns DbsTableInfo).
     */
    public static DbsTableInfo parseTable(String s) throws DbsException
    {
        DbsSql sql = new DbsSql();
        sql.t.setText(s);
        return sql.parseDDLTable();
    }
}
