/*
 * Stack of namespaces used to resolve names, front first, plus the owning statement; the copy
 * constructor lets a scope push onto a copy without changing its parent's stack.
 */
package com.syretec.javusql.query;

import java.util.Vector;

/**
 * Namespace stack.
 */
public class DbsNamespaceVector {

	Vector v;
	public DbsDMLStatement ds;

	public DbsNamespaceVector(DbsDMLStatement ds) {
		v = new Vector();
		this.ds = ds;
	}

	public DbsNamespaceVector(DbsNamespaceVector src) {
		v = (Vector) src.v.clone();
		ds = src.ds;
	}

	public void insertElementAt(DbsNamespace ns, int i) {
		v.insertElementAt(ns, i);
	}
	public int size() {
		return v.size();
	}
	public DbsNamespace elementAt(int i) {
		return (DbsNamespace) v.elementAt(i);
	}
}
