/*
 * Base for value nodes with a variable-length argument list. It carries type preparation,
 * equality, tree walks, replacement and property tests down to every element of arg, so a subclass
 * such as ExpScalarIn only adds its own prepareType and evaluation.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

import java.util.Vector;

public abstract class ExpVarArgExpression extends ExpValueExpression {

    public DbsExpressionVector arg;
    
    //---------------------------------------------------------------------------
    public ExpVarArgExpression(int expType, int id, DbsExpressionVector arg) {
        super(expType, id);
        this.arg = arg;
    }
    
    //---------------------------------------------------------------------------
    public boolean isEqual(DbsExpression ex) throws DbsException {
        if(!super.isEqual(ex))
            return false;
        
        ExpVarArgExpression exp = (ExpVarArgExpression)ex;
        // Arguments must agree in count and then element by element in order.
        if(arg.size() != exp.arg.size())
            return false;
        
        for(int i = 0; i < arg.size(); i++)
            if(!arg.elementAt(i).isEqual(exp.arg.elementAt(i)))
                return false;

        return true;
    }
    
    //---------------------------------------------------------------------------
    public DbsType getType() throws DbsException {
        if(value == null) {
            // Each argument's type is prepared before this node's prepareType runs, so a subclass
            // can read argument types there.
            for(int i = 0; i < arg.size(); i++)
                arg.elementAt(i).getType();
            value = new DbsVariant(prepareType());
        }
        return value.type;
    }
    
    //---------------------------------------------------------------------------
    public void getAll(int type, Vector all) {
        
        super.getAll(type, all);
        
        for(int i = 0; i < arg.size(); i++)
            arg.elementAt(i).getAll(type, all);
    }
    
    //---------------------------------------------------------------------------
    public int getHeight() {
        int h = 0;
        int h2 = 0;
        for(int i=0; i < arg.size(); i++) {
            h2 = arg.elementAt(i).getHeight();
            if(h2 > h)
                h = h2;
        }
        // One more than the tallest argument, so an empty list gives 1.
        return h + 1;
    }
    
    //---------------------------------------------------------------------------
    public void replaceAll(DbsExpression find, DbsExpression with) throws DbsException{
        DbsExpression ex;
        
        for(int i=0; i < arg.size(); i++) {
            ex = arg.elementAt(i);
            // A matching element is swapped for with and not searched further; a non-matching one
            // is searched recursively.
            if(ex.isEqual(find)) {
                arg.setElementAt(with,i);
            }
            else
                ex.replaceAll(find, with);
        }
    }
    
    //---------------------------------------------------------------------------
    public void prepareAfterRefs() throws DbsException {
        for(int i=0; i < arg.size(); i++)
            arg.elementAt(i).prepareAfterRefs();
    }
    
    //---------------------------------------------------------------------------
    // PROP_AND: all arguments must match, PROP_OR: any argument may match
    public boolean is(int type, Object param) {
        // PROP_AND starts true and PROP_OR false, so an empty list is true under AND and false
        // under OR, and with neither flag the result is false. Each argument's is() runs before it
        // is combined with ret, so every argument is visited.
        boolean ret = ((type & PROP_AND) != 0);
        
        for(int i=0; i < arg.size(); i++) {
            if((type & PROP_AND) != 0)
                ret = arg.elementAt(i).is(type, param) && ret;
            else if((type & PROP_OR) != 0)
                ret = arg.elementAt(i).is(type, param) || ret;
            else
                return false;
        }
        return ret;
    }
}
