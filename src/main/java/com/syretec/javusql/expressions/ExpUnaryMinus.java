/*
 * Negates a single operand: the result type is the operand's own type, a null operand gives null,
 * and otherwise DbsVariant.negate writes the negated value into this node's value.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

public class ExpUnaryMinus extends ExpArgExpression {
    
    public ExpUnaryMinus(DbsExpression arg1) {
        super(EXP_UNARY_MINUS, 0, arg1, null, null);
    }
    
    //---------------------------------------------------------------------------
    public DbsType prepareType() throws DbsException {
        return arg1.getType();
    }
    
    //---------------------------------------------------------------------------
    public void computeValue() throws DbsException {
        DbsVariant v1 = arg1.getValue();
        if(v1.isNull())
            value.setNull();
        else
            DbsVariant.negate(v1, value);
    }
}
