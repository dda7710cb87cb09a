/*
 * Holds an ordered list of expression trees and applies tree operations across all of them.
 * Preparation runs in stages: prepareSetRefs binds parameters, system columns and sequences
 * against namespaces, and prepareAfterRefs then lets each tree finish. xjoin merges lists without
 * duplicates and reports where each entry landed. replaceAll substitutes subtrees wherever isEqual
 * matches.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.query.DbsNamespace;
import com.syretec.javusql.query.DbsNamespaceVector;
import com.syretec.javusql.query.DbsQuery;

import java.util.Vector;

public class DbsExpressionVector {
    /**
     * When set, matching top-level entries are not replaced by replaceAll, though matches inside
     * them still are; both constructors start unlocked.
     */
    public boolean replaceLock;
    public Vector v;

    public DbsExpressionVector () {
        v = new Vector ();
        replaceLock = false;
    }

    /**
     * Shallow copy: the element list is cloned, so adding or removing entries leaves src alone,
     * but the expression nodes are shared.
     */
    public DbsExpressionVector (DbsExpressionVector src) {
        v = (Vector) src.v.clone ();
        replaceLock = false;
    }

    /**
     * Flattens AND chains in place by replacing each AND entry with its two operands. Example: [a
     * AND (b AND c)] becomes [a, b AND c], then [a, b, c].
     */
    public void splitAnds () {
        for (int i=0; i<v.size (); i++) {
            DbsExpression ex = (DbsExpression) v.elementAt (i);
            if (ex.isAnd ()) {
                ExpLogicalAND aex = (ExpLogicalAND) ex;
                v.removeElementAt (i);
                v.insertElementAt (aex.arg1, i);
                v.insertElementAt (aex.arg2, i+1);
                // Steps back so the operand just inserted at i is examined again, which is what
                // flattens nested ANDs.
                i--;
            }
        }
    }

    /**
     * Every entry must be BOOL_TRUE: BOOL_UNKNOWN rejects just as BOOL_FALSE does, and an empty
     * list accepts.
     */
    public boolean checkWhere () throws DbsException {
        for (int i=0; i<v.size (); i++) {
            DbsExpression ex = (DbsExpression) v.elementAt (i);
            if (ex.getBool () != DbsExpression.BOOL_TRUE)
                return false;
        }
        return true;
    }

    /**
     * Appends each src entry not already present by isEqual and returns each src entry's index in
     * this list. Example: this [x, y] and src [y, z] give [1, 2], and this becomes [x, y, z].
     * Duplicates within src also fold together, because appended entries are searched too.
     */
    public int[] xjoin (DbsExpressionVector src) throws DbsException {
        int pos [] = new int [src.size ()];
        for (int i=0; i<src.size (); i++) {
            int j=0;
            while (j<v.size () && !src.elementAt (i).isEqual ((DbsExpression) v.elementAt (j)))
                j++;
            pos [i] = j;
            if (j == v.size ()) {
                v.addElement (src.elementAt (i));
            }
        }
        return pos;
    }
    /**
     * Removes duplicates in place, keeping the first occurrence: the entries are copied out, the
     * list is cleared, and the copy is merged back.
     */
    public void xjoin () throws DbsException {
        DbsExpressionVector ret = new DbsExpressionVector (this);
        removeAllElements ();
        xjoin (ret);
    }

    public int size () {
        return v.size ();
    }
    public DbsExpression elementAt (int i) {
        return (DbsExpression) v.elementAt (i);
    }
    public void addElement (DbsExpression exp) {
        v.addElement (exp);
    }
    public void removeElementAt (int i) {
        v.removeElementAt (i);
    }
    public void insertElementAt (DbsExpression exp, int i) {
        v.insertElementAt (exp, i);
    }
    public DbsExpression firstElement () {
        return (DbsExpression) v.firstElement ();
    }
    public void removeAllElements () {
        v.removeAllElements ();
    }
    public void setElementAt (DbsExpression exp, int i) {
        v.setElementAt (exp, i);
    }
    public void addAll (DbsExpressionVector src) {
        v.addAll (src.v);
    }

    public void getAll (int type, Vector all) {
        for (int i=0; i<v.size(); i++) {
            elementAt (i).getAll (type, all);
        }
    }
    public DbsExpressionVector getAllAggregates () {
        DbsExpressionVector all = new DbsExpressionVector ();
        getAll (DbsExpression.EXP_AGGREGATE, all.v);
        return all;
    }
    public DbsExpressionVector getLevel2Aggregates () {
        DbsExpressionVector all = new DbsExpressionVector ();
        getAll (DbsExpression.GET_L2AGT, all.v);
        return all;
    }
    public DbsExpressionVector getAllAgtArgs () {
        DbsExpressionVector all = new DbsExpressionVector ();
        getAll (DbsExpression.GET_AGTARGS, all.v);
        return all;
    }
    /**
     * Gathers the subquery nodes anywhere in the trees, then hands back their top-level queries.
     */
    public void getAllSubQueries (Vector all) { // of DbsTopLevelQuery
        Vector subs = new Vector ();
        getAll (DbsExpression.EXP_SUBQUERYEXPRESSION, subs);
        for (int i=0; i<subs.size (); i++) {
            all.addElement (((DbsSubQueryExpression)subs.elementAt (i)).query);
        }
    }

    /**
     * Each parameter takes the first namespace in nsv that resolves it; ci keeps that resolution.
     */
    public void prepareSetRefs (DbsNamespaceVector nsv) throws DbsException {
        Vector all = new Vector ();
        DbsNamespace.ColumnInfo ci = null;
        getAll (DbsExpression.EXP_PARAMETER, all);
        for (int i=0; i<all.size (); i++) {
            ExpParameter p = (ExpParameter) all.elementAt (i);
            boolean isSemi = false;
            for (int j=0; j<nsv.size (); j++) {
                DbsNamespace ns = nsv.elementAt (j);
                if ((ci=p.prepareSetRef (ns)) != null) {
                    isSemi = ns.isSemiNs;
                    break;
                }
            }
            // A semi-namespace match replaces every occurrence of the parameter in this list by
            // the source expression at the resolved column. Otherwise the parameter checks its own
            // binding, which also happens when no namespace resolved it.
            if (isSemi) {
                replaceAll (p, ci.srcExp.elementAt (ci.srcColumn));
            } else p.prepareCheckRef ();
        }
        all.removeAllElements ();
        getAll (DbsExpression.EXP_SYSCOLS, all);
        for (int i=0; i<all.size (); i++) {
            FuncSysCols f = (FuncSysCols) all.elementAt (i);
            // Unlike parameters, a system-column node is offered every namespace, with no early
            // stop, before it checks.
            for (int j=0; j<nsv.size (); j++) {
                f.prepareSetRef (nsv.elementAt (j));
            }
            f.prepareCheckRef ();
        }
        all.removeAllElements ();
        getAll (DbsExpression.EXP_FUNC_SEQ, all);
        for (int i=0; i<all.size (); i++) {
            FuncSequence s = (FuncSequence) all.elementAt (i);
            s.prepareSetRef (nsv.ds);
        }

    }

	/**
	 * Top-level matches are swapped in the list itself, because a node cannot replace its own
	 * reference; otherwise the search descends into the entry.
	 */
	public void replaceAll (DbsExpression find, DbsExpression with) throws DbsException {
		for (int i=0; i<v.size (); i++) {
			DbsExpression ex = elementAt (i);
			if (!replaceLock && ex.isEqual (find))
				setElementAt (with, i);
			else
				ex.replaceAll (find, with);
		}
	}
	/**
	 * Replaces find[k] by with[k] for each k, working on copies so the arguments keep their
	 * contents, and taking the tallest remaining find first. Replacing a subexpression first would
	 * change the matching larger tree here, so that f(a) became f(x) and no longer equalled find
	 * f(a). with needs at least as many entries as find.
	 */
	public void replaceAll (DbsExpressionVector find, DbsExpressionVector with) throws DbsException {
		DbsExpressionVector f = new DbsExpressionVector (find);
		DbsExpressionVector w = new DbsExpressionVector (with);
		int ih = 0;
		while (f.size () > 0) {
			int i, h;
			h = 0;
			// The strict comparison keeps the first of several equal heights.
			for (i=0; i<f.size (); i++) {
				DbsExpression ex = f.elementAt (i);
				int h2 = ex.getHeight ();
				if (h2 > h) {
					h = h2;
					ih = i;
				}
			}
			DbsExpression fex = f.elementAt (ih);
			f.removeElementAt (ih);
			DbsExpression wex = w.elementAt (ih);
			w.removeElementAt (ih);
			replaceAll (fex, wex);
		}
	}

	public void prepareAfterRefs () throws DbsException {
		for (int i=0; i<v.size (); i++) {
			elementAt (i).prepareAfterRefs ();
		}
	}

	/**
	 * Builds one parameter per column of row, in column order, each carrying the column name and
	 * its index.
	 */
	public static DbsExpressionVector createParameters (DbsRow row, DbsQuery query) {
		DbsExpressionVector ret = new DbsExpressionVector ();
		for (int i=0; i<row.colCount (); i++)
			ret.addElement (new ExpParameter (null, row.colNames [i], query, i));
		return ret;
	}
}
