/*
 * Evaluates SQL OR under three-valued logic: true from either side wins, false on both sides gives
 * false, and any other mix is unknown.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;

public class ExpLogicalOR extends ExpLogicalExpression {
    
    public ExpLogicalOR(DbsExpression arg1, DbsExpression arg2) {
        super(EXP_LOGICALOR, 0, arg1, arg2, null);
    }
    
    // three-valued logic: 1 = true, 0 = false, -1 = unknown
    @Override
    public int getBool() throws DbsException {
        
        // A true left side returns at once, so the right side is not evaluated.
        int left = arg1.getBool();
        if(left == 1)
            return 1;

        int right = arg2.getBool();
        if(right == 1)
            return 1;
        
        if(left == 0 && right == 0)
            return 0;
        else
            return -1;
    }
}
