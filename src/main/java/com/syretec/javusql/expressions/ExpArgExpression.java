/*
 * Base for nodes with up to three child expressions. argnum fixes how many children each walk
 * visits, and isEqual, getAll, getHeight, replaceAll, prepareAfterRefs and is all recurse through
 * the same first argnum slots. getType creates the value holder lazily from the subclass's
 * prepareType.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

import java.util.Vector;

public abstract class ExpArgExpression extends ExpValueExpression {
    public DbsExpression arg1;
    public DbsExpression arg2;
    public DbsExpression arg3;
    int argnum;
    public ExpArgExpression (int expType, int id, DbsExpression arg1, DbsExpression arg2, DbsExpression arg3) {
        super (expType, id);
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        // Counts leading non-null arguments only: (a, null, c) gives 1, so c is never visited.
        argnum = arg1 == null ? 0 : arg2 == null ? 1 : arg3 == null ? 2 : 3;
    }
    public boolean isEqual (DbsExpression ex) throws DbsException {
        if (!super.isEqual (ex)) return false;
        ExpArgExpression exp = (ExpArgExpression) ex;
        if (argnum != exp.argnum) return false;
        if (argnum > 0 && !arg1.isEqual (exp.arg1)) return false;
        if (argnum > 1 && !arg2.isEqual (exp.arg2)) return false;
        if (argnum > 2 && !arg3.isEqual (exp.arg3)) return false;
        return true;
    }
    /**
     * Types the children first, then builds and caches the value holder from prepareType; later
     * calls return the cached type.
     */
    public DbsType getType () throws DbsException {
        if (value == null) {
            if (argnum > 0) arg1.getType ();
            if (argnum > 1) arg2.getType ();
            if (argnum > 2) arg3.getType ();
            value = new DbsVariant (prepareType ());
        }
        return value.type;
    }
    public void getAll (int type, Vector all) {
        super.getAll (type, all);
        if (argnum > 0) arg1.getAll (type, all);
        if (argnum > 1) arg2.getAll (type, all);
        if (argnum > 2) arg3.getAll (type, all);
    }
    /**
     * One more than the tallest child: f(a, g(b)) with leaves a and b has height 3, and a node
     * without children has height 1.
     */
    public int getHeight () {
        int h=0, h2=0, h3=0;
        if (argnum > 0) h = arg1.getHeight ();
        if (argnum > 1) h2 = arg2.getHeight ();
        if (argnum > 2) h3 = arg3.getHeight ();
        if (h2 > h) h = h2;
        if (h3 > h) h = h3;
        return h + 1;
    }

    /**
     * A match replaces the reference in this node's slot; otherwise the search continues inside
     * that child.
     */
    public void replaceAll (DbsExpression find, DbsExpression with) throws DbsException {
        if (argnum > 0) {
            if (arg1.isEqual (find)) arg1 = with;
            else arg1.replaceAll (find, with);
        }
        if (argnum > 1) {
            if (arg2.isEqual (find)) arg2 = with;
            else arg2.replaceAll (find, with);
        }
        if (argnum > 2) {
            if (arg3.isEqual (find)) arg3 = with;
            else arg3.replaceAll (find, with);
        }
    }
    public void prepareAfterRefs () throws DbsException {
        if (argnum > 0) arg1.prepareAfterRefs ();
        if (argnum > 1) arg2.prepareAfterRefs ();
        if (argnum > 2) arg3.prepareAfterRefs ();
    }

    /**
     * A PROP_AND code needs every child to agree, so a node without children qualifies. A PROP_OR
     * code needs just one child, so a node without children does not, and a code with neither bit
     * gives false.
     */
    public boolean is (int type, Object param) {
        if ((type & PROP_AND) != 0) {
            if (argnum > 0 && !arg1.is (type, param)) return false;
            if (argnum > 1 && !arg2.is (type, param)) return false;
            if (argnum > 2 && !arg3.is (type, param)) return false;
            return true;
        } else if ((type & PROP_OR) != 0) {
            if (argnum > 0 && arg1.is (type, param)) return true;
            if (argnum > 1 && arg2.is (type, param)) return true;
            if (argnum > 2 && arg3.is (type, param)) return true;
        }
        return false;
    }
}
