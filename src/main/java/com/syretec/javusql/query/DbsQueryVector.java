/*
 * A list of queries that passes each prepare step to every element in order and gathers getAll
 * results across them. reset and next work only on a single element: with one they delegate, with
 * none reset does nothing and next returns false, and with more they throw.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.expressions.DbsExpressionVector;

import java.util.Vector;

/**
 * Queries vector.
 */
public class DbsQueryVector {

	Vector v;

	DbsQueryVector() {
		v = new Vector();
	}
	public int size() {
		return v.size();
	}
	public DbsQuery elementAt(int i) {
		return (DbsQuery) v.elementAt(i);
	}
	public void addElement(DbsQuery q) {
		v.addElement(q);
	}
	public DbsQuery firstElement() {
		return (DbsQuery) v.firstElement();
	}
	public void removeElementAt(int i) {
		v.removeElementAt(i);
	}
	public void removeAllElements() {
		v.removeAllElements();
	}
	public void addAll(DbsQueryVector src) {
		v.addAll(src.v);
	}
	public void getAll(int type, Vector all) {
		for (int i = 0; i < v.size(); i++)
			elementAt(i).getAll(type, all);
	}
	public DbsQueryVector getAllQueries() {
		DbsQueryVector r = new DbsQueryVector();
		getAll(DbsQuery.ALL_QUERIES, r.v);
		return r;
	}
	public DbsQueryVector getAllTables() {
		DbsQueryVector r = new DbsQueryVector();
		getAll(DbsQuery.ALL_TABLES, r.v);
		return r;
	}
	public void prepareNamespaces() throws DbsException {
		for (int i = 0; i < v.size(); i++)
			elementAt(i).prepareNamespaces();
	}
	public void clearNamespaces() {
		for (int i = 0; i < v.size(); i++)
			elementAt(i).clearNamespaces();
	}
	public void prepareSetRefs(DbsNamespaceVector nsv) throws DbsException {
		for (int i = 0; i < v.size(); i++)
			elementAt(i).prepareSetRefs(nsv);
	}
	public void prepareAfterRefs() throws DbsException {
		for (int i = 0; i < v.size(); i++)
			elementAt(i).prepareAfterRefs();
	}
	public void prepareQuery(DbsDMLStatement ds) throws DbsException {
		for (int i = 0; i < v.size(); i++)
			elementAt(i).prepareQuery(ds);
	}
	void prepareWhere() throws DbsException {
		for (int i = 0; i < v.size(); i++)
			((DbsQuery) v.elementAt(i)).prepareWhere();
	}
	public void consumeWhere(DbsExpressionVector w) throws DbsException {
		for (int i = 0; i < v.size(); i++)
			((DbsQuery) v.elementAt(i)).consumeWhere(w);
	}
	public void reset() throws DbsException {
		if (v.size() == 1)
			elementAt(0).reset();
		if (v.size() > 1)
			throw new DbsException(25300, 1001,
					"Query not correctly prepared");
	}
	public boolean next() throws DbsException {
		if (v.size() == 1)
			return elementAt(0).next();
		if (v.size() > 1)
			throw new DbsException(25300, 1002,
					"Query not correctly prepared");
		// An empty list yields no rows.
		return false;
	}
}
