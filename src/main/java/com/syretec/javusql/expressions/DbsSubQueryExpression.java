/*
 * Wraps a subquery as an expression node. In boolean mode it reports whether the query yields any
 * row; otherwise it yields the first result column of the single row, or NULL when there are no
 * rows. An optional left-hand argument is moved into the subquery by prepareAfterRefs as a
 * comparison on its WHERE list, after which the node has no arguments.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.query.DbsQuery;
import com.syretec.javusql.query.DbsTopLevelQuery;

import java.util.Vector;

public class DbsSubQueryExpression extends ExpArgExpression {
    public DbsTopLevelQuery query;
    boolean isBool;
    int cmp;

    public DbsSubQueryExpression (DbsTopLevelQuery query, boolean isBool, int cmp, DbsExpression arg) {
        super (EXP_SUBQUERYEXPRESSION, 0, arg, null, null);
        this.query = query;
        this.isBool = isBool;
        this.cmp = cmp;
    }
    public void getAll (int type, Vector all) {
        super.getAll (type, all);
    }
    /**
     * Identity only, so two separately built subqueries never compare equal.
     */
    public boolean isEqual (DbsExpression ex) {
        if (ex == this) return true;
        return false;
    }
    /**
     * Reruns the query from the start on each call; one row is enough for BOOL_TRUE.
     */
    public int getBool () throws DbsException {
        if (!isBool) return BOOL_UNKNOWN;
        query.reset ();
        return query.next () ? BOOL_TRUE : BOOL_FALSE;
    }
    public void computeValue () throws DbsException {
        if (isBool) {
            int b = getBool ();
            if (b != BOOL_UNKNOWN)
                value.setBoolean (b == BOOL_TRUE);
        } else {
            query.reset ();
            if (!query.next ()) { value.setNull (); } else {
                value.setValue (query.result.firstElement().getValue());
                // Reading a second row means the scalar subquery was not single-row, which raises
                // error 5500/1001.
                if (query.next ())
                    throw new DbsException (5500, 1001, "Not single row subquery.");
            }
        }
    }
    public DbsType prepareType () {
        if (isBool) return DbsType.booleanType;
        return query.row.colValues [0].type;
    }
    /**
     * Turns "arg1 cmp subquery" into a filter inside the subquery by appending the comparison with
     * the first result expression to query.where. arg1 is then dropped so tree walks no longer
     * reach it, and a second call returns at once.
     */
    public void prepareAfterRefs () throws DbsException {
        if (arg1 == null) return;
        arg1.prepareAfterRefs ();
        DbsExpression ex1 = query.result.firstElement();
        ex1 = new ExpComparison (cmp, arg1, ex1);
        query.where.addElement (ex1);
        arg1 = null;
        argnum = 0;
    }
    /**
     * Reports only subquery dependence and, unlike ExpArgExpression, does not combine its
     * argument.
     */
    public boolean is (int type, Object param) {
        if (type == IS_DEP_SUBQUERY) return true;
        return false;
    }
    public String getQueryString (DbsQuery query) throws DbsException {
        throw new DbsException (5500, 1002, "Query processing error."); }
}
