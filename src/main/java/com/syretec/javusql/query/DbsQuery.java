package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.expressions.DbsExpressionVector;

import java.util.Vector;

public abstract class DbsQuery {

	/**
	 * With ALL_QUERIES every node adds itself; DbsJoinQuery adds nothing of its own for ALL_TABLES
	 * and only passes the request on to both sides.
	 */
	public final static int ALL_TABLES = 2;
	public final static int ALL_QUERIES = 3;

	/**
	 * A WHERE condition for this query (can be an ExpTrue where condition). The
	 * where condition is evaluated within this query.
	 */
	public DbsExpressionVector where;
	/* Binding environment */
	public long rownum = 0;
	public String corName; /* NULL for the main query */
	public DbsRow row;

	public DbsQuery() {
		where = new DbsExpressionVector();
	}
	public abstract void getAll(int type, Vector all);

	/**
	 * Every call builds a new vector from the current tree.
	 */
	public DbsQueryVector getAll(int type) {
		DbsQueryVector all = new DbsQueryVector();
		getAll(type, all.v);
		return all;
	}

	public DbsQueryVector getAllTables() {
		return getAll(DbsQuery.ALL_TABLES);
	}

	public DbsQueryVector getAllQueries() {
		return getAll(DbsQuery.ALL_QUERIES);
	}

	public abstract DbsNamespace prepareNamespaces() throws DbsException;

	/**
	 * Clear the namespaces created in "prepareNamespaces".
	 */
	public abstract void clearNamespaces();
	public abstract void prepareSetRefs(DbsNamespaceVector nsv)
			throws DbsException;
	public abstract void prepareAfterRefs() throws DbsException;
	public abstract void prepareQuery(DbsDMLStatement ds)
			throws DbsException;
	public abstract void prepareWhere() throws DbsException;

	/**
	 * Move the WHERE conditions from 'w' that are evaluated in this query into
	 * this query; the rest stays in 'w'.
	 */
	public abstract void consumeWhere(DbsExpressionVector w)
			throws DbsException;
	/* Bindings */
	public abstract void reset() throws DbsException;
	/**
	 * Advances to the next row and returns false once the rows run out; reset() must be called
	 * before the first call and before scanning again.
	 */
	public abstract boolean next() throws DbsException;

	/**
	 * Execute OUTER JOIN statement.
	 */
	public abstract void outer() throws DbsException;
}
