/*
 * Evaluates IN over a list whose first element is the tested value and whose remaining elements
 * are the candidates, using three-valued logic, and exposes the result as a boolean value that is
 * null when unknown.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

public class ExpScalarIn extends ExpVarArgExpression {
    
    public ExpScalarIn(DbsExpressionVector arg) {
        super(EXP_SCALARINEXP, 0, arg);
    }
    
    //---------------------------------------------------------------------------
    // three-valued logic: 1 = true, 0 = false, -1 = unknown
    public int getBool() throws DbsException {
        
        // A match returns true even after nulls, and without one a null candidate makes the result
        // unknown: 3 IN (1, NULL) gives -1, 3 IN (NULL, 3) gives 1, and a list holding only the
        // tested value gives 0.
        int ret = 0;
        DbsVariant v2 = null;
        DbsVariant v1 = arg.firstElement().getValue();
        if(v1.isNull())
            return -1;
        
        for(int i = 1; i < arg.size(); i++) {
            v2 = arg.elementAt(i).getValue();
            if(v2.isNull())
                ret = -1;
            else if(DbsVariant.compare(v1, v2) == 0)
                return 1;
        }

        return ret;
    }
    
    //---------------------------------------------------------------------------
    public void computeValue() throws DbsException {

        int b = getBool();
        if(b == -1)
            value.setNull();
        else
            value.setBoolean(b == 1);
    }
    
    //---------------------------------------------------------------------------
    public DbsType prepareType() throws DbsException {
        return DbsType.booleanType;
    }
}
