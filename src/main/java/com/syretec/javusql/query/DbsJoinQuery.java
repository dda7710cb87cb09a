/*
 * Runs a join of two sub-queries as a nested loop. For each row of 'first' it scans 'second',
 * testing joinWhere and then where. For left and right joins it emits one outer row when no
 * 'second' row passed joinWhere. Before iteration, prepareNamespaces builds the combined namespace
 * and, for USING or NATURAL, the equality conditions; prepareSetRefs then resolves expressions
 * against 'ns' and prepareWhere pushes conditions down into the sub-queries, so these calls depend
 * on that order.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.expressions.DbsExpression;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.ExpComparison;
import com.syretec.javusql.expressions.ExpParameter;

import java.util.ArrayList;
import java.util.Vector;

public class DbsJoinQuery extends DbsQuery {

	public final static int JOIN_CROSS = 1;
	public final static int JOIN_LEFT = 2;
	public final static int JOIN_RIGHT = 3;
	public final static int JOIN_ON = 5;
	public final static int JOIN_USING = 6;
	public final static int JOIN_NATURAL = 7;

	/**
	 * left and right keep the written order for namespaces and correlation names, while first and
	 * second are the outer and inner loop of next.
	 */
	DbsQuery left, right, first, second;
	int joinType;

	public int mode;

	/**
	 * Set only when ownNamespace is true; prepareSetRefs then puts it at the front of the
	 * namespace stack.
	 */
	public DbsNamespace ns;
	public DbsExpressionVector joinWhere = new DbsExpressionVector();
	/**
	 * Shared column names for USING or NATURAL; must be non-null for USING, since
	 * prepareNamespaces loops over it.
	 */
	public String[] joinColumns;

	public boolean ownNamespace;

	/**
	 * Is set to true while iterating over 'second' if we are generating the
	 * outer.
	 */
	boolean isOuter = false;

	/**
	 * Is set to true for left or right joins after 'first' has been iterated
	 * ones and false otherwise.
	 */
	boolean allowOuter = false;

	public DbsJoinQuery(int joinType, DbsQuery left, DbsQuery right) {
		this.joinType = joinType;
		this.left = left;
		this.right = right;
		// The preserved side of a right join is the right one, so it must drive the outer loop to
		// get an outer row for each of its rows.
		if (joinType == JOIN_RIGHT) {
			this.first = right;
			this.second = left;
		} else {
			this.first = left;
			this.second = right;
		}
		mode = JOIN_ON;
		ownNamespace = false;
	}
	public void getAll(int type, Vector all) {
		if (type == ALL_QUERIES)
			all.addElement(this);
		left.getAll(type, all);
		right.getAll(type, all);
	}
	public DbsNamespace prepareNamespaces() throws DbsException {
		DbsNamespace lns = left.prepareNamespaces();
		DbsNamespace rns = right.prepareNamespaces();

		if ((mode == JOIN_NATURAL) && (joinColumns == null)) {
			ArrayList<String> v = new ArrayList<String>();
			// An index whose value is null is a name that occurs twice on the left and is skipped;
			// rns.getUniqueColumn also gives null for such a name, so only names unique on both
			// sides join, e.g. left (id, name) and right (id, price) give {"id"}.
			for (int i = 0; i < lns.getUniqueColumnSize(); i++) {
				if (lns.getUniqueColumn(i) == null)
					continue;
				String name = lns.getUniqueColumn(i).name;
				if (rns.getUniqueColumn(name) != null)
					v.add(name);
			}
			joinColumns = new String[v.size()];
			v.toArray(joinColumns);
		}

		if (((mode == JOIN_USING) || (mode == JOIN_NATURAL))
				&& (joinWhere.size() == 0)) {
			// Each join column becomes left.col = right.col, qualified by each side's correlation
			// name; nothing is added while joinWhere already holds conditions.
			for (int i = 0; i < joinColumns.length; i++) {
				ExpParameter leftParam = new ExpParameter(left.corName,
						joinColumns[i]);
				ExpParameter rightParam = new ExpParameter(right.corName,
						joinColumns[i]);
				// A side that cannot resolve the column in its own namespace rejects the join.
				if ((leftParam.prepareSetRef(lns) == null)
						|| (rightParam.prepareSetRef(rns) == null))
					throw new DbsException(25200, 1001, "Wrong join");

				DbsExpression ex = new ExpComparison(43601 /* '=' */, leftParam,
						rightParam);
				joinWhere.addElement(ex);
			}
		}

		DbsNamespace n;
		// ON and cross joins keep all columns of both sides; USING and NATURAL merge each join
		// column into one, taken from the right side for a right join.
		if ((mode != JOIN_USING) && (mode != JOIN_NATURAL))
			n = DbsNamespace.crossJoin(null, this, lns, rns);
		else
			n = DbsNamespace.usingJoin(null, this, lns, rns, joinColumns,
					(joinType == JOIN_RIGHT));
		if (ownNamespace)
			ns = n;
		// A named join gets a namespace of its own name; since addCorrelations returns early for a
		// named namespace, the inner correlation names are hidden behind it.
		if (corName == null)
			return n;
		DbsNamespace r = new DbsNamespace(corName, this, false);
		r.crossJoin(n);
		return r;
	}
	public void clearNamespaces() {
		ns = null;
		left.clearNamespaces();
		right.clearNamespaces();
	}
	public void prepareSetRefs(DbsNamespaceVector nsv) throws DbsException {
		if (ownNamespace) {
			// The stack is copied first so the pushed namespace is seen only by this join and its
			// children, not by the caller.
			nsv = new DbsNamespaceVector(nsv);
			nsv.insertElementAt(ns, 0);
		}
		joinWhere.prepareSetRefs(nsv);
		where.prepareSetRefs(nsv);
		left.prepareSetRefs(nsv);
		right.prepareSetRefs(nsv);
	}
	public void prepareAfterRefs() throws DbsException {
		joinWhere.prepareAfterRefs();
		where.prepareAfterRefs();
		left.prepareAfterRefs();
		right.prepareAfterRefs();
	}

	public void prepareQuery(DbsDMLStatement ds) throws DbsException {
		left.prepareQuery(ds);
		right.prepareQuery(ds);
	}
	public void prepareWhere() throws DbsException {
		where.splitAnds();
		joinWhere.splitAnds();
		left.prepareWhere();
		right.prepareWhere();

		// where conditions that depend on the second side's queries are kept in r, away from
		// first.consumeWhere, and appended back so next tests them after joinWhere, outer rows
		// included; only joinWhere is offered to second, as a WHERE condition moved there would
		// turn rejected rows into outer rows.
		if ((joinType == JOIN_LEFT) || (joinType == JOIN_RIGHT)) {
			DbsQueryVector secondQs = second.getAllQueries();
			DbsExpressionVector r = new DbsExpressionVector();
			for (int i = 0; i < where.size(); i++) {
				DbsExpression ex = where.elementAt(i);
				if (ex.isQueryDependentV(secondQs)) {
					/* Move dependent expression to the end. */
					r.addElement(ex);
					where.removeElementAt(i);
					// Steps back so the element shifted into slot i is not skipped.
					i--;
				}
			}
			second.consumeWhere(joinWhere);
			first.consumeWhere(where);
			where.addAll(r);
		} else {
			where.addAll(joinWhere);
			joinWhere.removeAllElements();
			second.consumeWhere(where);
			first.consumeWhere(where);
		}
	}
	public void consumeWhere(DbsExpressionVector w) throws DbsException {
		DbsQueryVector qs = getAllQueries();
		for (int i = 0; i < w.size(); i++) {
			DbsExpression ex = w.elementAt(i);
			// Takes every condition that depends on any query of this subtree, including the join
			// itself.
			if (ex.isQueryDependentV(qs)) {
				where.addElement(ex);
				w.removeElementAt(i);
				i--;
			}
		}
	}
	public void reset() throws DbsException {
		rownum = 0;
		left.reset();
		right.reset();
	}
	public boolean next() throws DbsException {
		rownum++;
		// The first call after reset positions 'first'; an empty 'first' gives no rows at all.
		if (rownum == 1) {
			if (!first.next())
				return false;
			isOuter = false;
			allowOuter = (joinType == JOIN_LEFT) || (joinType == JOIN_RIGHT);
		}

		for (;;) {
			if (!isOuter) {
				if (second.next()) {
					if (!joinWhere.checkWhere())
						continue;
					// A match on joinWhere cancels the outer row for this 'first' row even when
					// where then rejects the combination.
					allowOuter = false;
					if (!where.checkWhere())
						continue;
					return true;
				}

				// 'second' ran out with no joinWhere match: one outer row is produced, and isOuter
				// makes the next pass go straight to advancing 'first'.
				if (allowOuter) {
					second.outer();
					isOuter = true;
					allowOuter = false;
					if (!where.checkWhere())
						continue;
					return true;
				}
			}

			// 'second' starts over from its beginning for each new 'first' row.
			second.reset();
			if (!first.next())
				return false;
			isOuter = false;
			allowOuter = (joinType == JOIN_LEFT) || (joinType == JOIN_RIGHT);
		}
	}
	public void outer() throws DbsException {
		// Passes the outer state to both sides, as when this join is itself the inner side of an
		// outer join.
		left.outer();
		right.outer();
	}
}
