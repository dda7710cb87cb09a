/*
 * Maps names to columns for one query scope. asteriskColumns keeps every column in order for "*",
 * uniqueColumns maps each name to its ColumnInfo or to null once the name occurs twice, and
 * correlations maps correlation names to child namespaces the same way. create builds a namespace
 * from one query's row; crossJoin and usingJoin merge two child namespaces, and the getters read
 * the result. A stored null marks ambiguity, so "absent" (find gives -1) and "ambiguous" differ.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javux.util.SortMap;

import java.util.Vector;

public class DbsNamespace {

	/**
	 * Where a visible column comes from: the query holding it, its index srcColumn in that query's
	 * row, and srcExp when the namespace was built from expressions.
	 */
	public static class ColumnInfo {
		public String name;
		public DbsQuery srcQuery;
		public String corName;
		public DbsExpressionVector srcExp;
		public int srcColumn = 0;
	}

	private SortMap correlations = new SortMap();
	private Vector asteriskColumns = new Vector();
	private SortMap uniqueColumns = new SortMap();

	private DbsQuery rownumQuery;
	private String corName;
	private boolean isTable;
	/**
	 * True when create got an expression vector.
	 */
	public boolean isSemiNs;

	public DbsNamespace(String corName, DbsQuery rownumQuery, boolean isTable) {
		this.corName = corName;
		this.isTable = isTable;
		this.rownumQuery = rownumQuery;
		isSemiNs = false;
	}

	/**
	 * Return true if this is an ambiguous column name (ambiguous means that
	 * there are several columns with the same name in different queries).
	 */
	public boolean isAmbiguous(String colName) {
		// An unknown name is not ambiguous; only a name stored with a null value is.
		int i = uniqueColumns.find(colName);
		if (i == -1)
			return false;
		if (uniqueColumns.value(i) == null)
			return true;
		return false;
	}
	public DbsQuery getRownumQuery() {
		return rownumQuery;
	}
	public void setCorName(String corName) {
		this.corName = corName;
	}

	public int getAsteriskSize() {
		return asteriskColumns.size();
	}

	public ColumnInfo getAsteriskInfo(int i) {
		return (ColumnInfo) asteriskColumns.elementAt(i);
	}

	public DbsNamespace getCorrelationNs(String name) throws DbsException {
		// The namespace's own name is matched before its child correlations.
		if ((name != null) && name.equals(corName))
			return this;

		int f = correlations.find(name);
		if (f == -1)
			return null;
		DbsNamespace ns = (DbsNamespace) correlations.value(f);
		// A null entry means two children share this name, so the lookup fails instead of picking
		// one.
		if (ns == null)
			throw new DbsException(5600, 1004,
					"Ambiguous correlation name: " + name);
		return ns;
	}

	public ColumnInfo getUniqueColumn(String colName) {
		// Gives null for an ambiguous name as well; isAmbiguous tells the cases apart.
		return (ColumnInfo) uniqueColumns.get(colName);
	}

	public int getUniqueColumnSize() {
		return uniqueColumns.size();
	}

	public ColumnInfo getUniqueColumn(int index) {
		return (ColumnInfo) uniqueColumns.value(index);
	}

	/**
	 * Returns this for a table; otherwise the single table namespace among the direct
	 * correlations, or null when there are none or more than one, e.g. a join of tables a and b.
	 */
	public DbsNamespace getSingleTableNs() {
		DbsNamespace ret = null;

		if (isTable)
			return this;
		for (int i = 0; i < correlations.size(); i++) {
			DbsNamespace n = (DbsNamespace) correlations.value(i);
			if (n != null) {
				if (n.isTable) {
					if (ret != null)
						return null;
					ret = n;
				}
			}
		}
		return ret;
	}

	private void addCorrelation(String corName, DbsNamespace ns)
			throws DbsException {
		// Unnamed namespaces and null names are not recorded, but a null ns under a name, an
		// ambiguity marker from a child, is carried up; a repeated name becomes null.
		if (((ns != null) && (ns.corName == null)) || (corName == null))
			return;
		if (correlations.find(corName) != -1)
			correlations.set(corName, null);
		else
			correlations.set(corName, ns);
	}

	/**
	 * Add the correlations from 'ns' to this casting null for the ambiguous (in
	 * 'ns').
	 */
	void addCorrelations(DbsNamespace ns) throws DbsException {
		if (corName != null)
			return; /* We are building a new corelation. */
		// Adds ns itself, then its own correlations, so names nested under unnamed joins stay
		// reachable.
		addCorrelation(ns.corName, ns);
		for (int i = 0; i < ns.correlations.size(); i++)
			addCorrelation(ns.correlations.key(i),
					(DbsNamespace) ns.correlations.value(i));
	}
	public void crossJoin(DbsNamespace ns) throws DbsException {
		addCorrelations(ns);
		// Columns are appended in join order and duplicates are kept, so "*" shows both copies.
		asteriskColumns.addAll(ns.asteriskColumns);
		for (int i = 0; i < ns.uniqueColumns.size(); i++) {
			String name = ns.uniqueColumns.key(i);
			// A second occurrence turns the entry into the ambiguity marker.
			if (uniqueColumns.find(name) != -1)
				uniqueColumns.set(name, null);
			else
				uniqueColumns.set(name, ns.uniqueColumns.value(i));
		}
	}
	public static DbsNamespace crossJoin(String corName,
			DbsQuery rownumQuery, DbsNamespace lns, DbsNamespace rns)
			throws DbsException {
		DbsNamespace ret = new DbsNamespace(corName, rownumQuery, false);
		ret.crossJoin(lns);
		ret.crossJoin(rns);
		return ret;
	}
	public static DbsNamespace usingJoin(String corName,
			DbsQuery rownumQuery, DbsNamespace lns, DbsNamespace rns,
			String[] colNames, boolean isRight) throws DbsException {
		DbsNamespace fns;
		if (isRight)
			fns = rns;
		else
			fns = lns;

		DbsNamespace ret = new DbsNamespace(corName, rownumQuery, false);
		SortMap nameMap = new SortMap();

		ret.addCorrelations(lns);
		ret.addCorrelations(rns);
		int i;
		// Join columns come first in "*" order, once each, and must exist and be unique on the
		// preserved side; e.g. left (id, a), right (id, b) USING id give id, a, b, with id taken
		// from fns.
		for (i = 0; i < colNames.length; i++) {
			String name = colNames[i];
			nameMap.set(name, name);

			int k = fns.uniqueColumns.find(name);
			if (k == -1)
				throw new DbsException(5600, 1002,
						"Wrong join column: " + name);
			ColumnInfo ci = (ColumnInfo) fns.uniqueColumns.value(k);
			if (ci == null)
				throw new DbsException(5600, 1003,
						"Ambiguous join column: " + name);
			ret.asteriskColumns.addElement(ci);
			ret.uniqueColumns.set(name, ci);
		}
		// Runs twice, first for lns, then for rns by moving rns into lns and setting rns to null.
		while (lns != null) {
			for (i = 0; i < lns.asteriskColumns.size(); i++) {
				ColumnInfo ci = (ColumnInfo) lns.asteriskColumns.elementAt(i);
				String name = ci.name;
				// An unnamed column cannot be compared against the join names, so it rejects the
				// join.
				if (name == null)
					throw new DbsException(5600, 1005,
							"Wrong join - unnamed expression.");
				// nameMap holds the join column names, so both sides' copies of them are dropped
				// here.
				if (nameMap.get(name) == null)
					ret.asteriskColumns.addElement(ci);
			}

			for (i = 0; i < lns.uniqueColumns.size(); i++) {
				String name = lns.uniqueColumns.key(i);
				if (nameMap.get(name) != null)
					continue;
				if (ret.uniqueColumns.find(name) != -1)
					ret.uniqueColumns.set(name, null);
				else
					ret.uniqueColumns.set(name, lns.uniqueColumns.value(i));
			}
			lns = rns;
			rns = null;
		}
		return ret;
	}

	/**
	 * Makes one ColumnInfo per column of query.row, named from colNames when given (which then
	 * needs an entry per column), else from the row; unnamed columns appear under "*" but cannot
	 * be looked up by name.
	 */
	public static DbsNamespace create(String corName, DbsQuery query,
			boolean isTable, Vector colNames, DbsExpressionVector exp)
			throws DbsException {
		DbsNamespace ret = new DbsNamespace(corName, query, isTable);
		DbsRow row = query.row;
		int i;

		ret.corName = corName;
		ret.isTable = isTable;
		ret.isSemiNs = (exp != null);

		/* Build asteriskColumns. */
		for (i = 0; i < row.colCount(); i++) {
			String name;
			if (colNames == null)
				name = row.colNames[i];
			else
				name = (String) colNames.elementAt(i);
			ColumnInfo ci = new ColumnInfo();
			ci.name = name;
			ci.srcQuery = query;
			ci.srcColumn = i;
			ci.srcExp = exp;
			ret.asteriskColumns.addElement(ci);
			if (name != null) {
				if (ret.uniqueColumns.find(name) != -1)
					ret.uniqueColumns.set(name, null);
				else
					ret.uniqueColumns.set(name, ci);
			}
		}
		return ret;
	}
}
