/*
 * Base for computed expression nodes that keep their result in a reusable DbsVariant named value.
 * getType creates value on its first call from the subclass's prepareType. getValue makes sure
 * that has happened, then calls computeValue, which writes into value. Two such nodes are equal
 * when both expType and id match.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

public abstract class ExpValueExpression extends DbsExpression {
    
    protected DbsVariant value;
    protected int id;

    
    //---------------------------------------------------------------------------
    public ExpValueExpression(int expType, int id) {
        super(expType);
        this.id = id;
    }
    
    //---------------------------------------------------------------------------
    public boolean isEqual(DbsExpression ex) throws DbsException {
        if(ex == this)
            return true;
        if(expType != ex.expType)
            return false;
        
        return id == ((ExpValueExpression)ex).id;
    }
    
    //---------------------------------------------------------------------------
    public abstract DbsType prepareType() throws DbsException;
    
    //---------------------------------------------------------------------------
    public DbsVariant getValue() throws DbsException {
        if(value == null)
            getType();
        // computeValue runs on every call, so each call reflects the current operands rather than
        // a cached result.
        computeValue();
        return value;
    }
    
    //---------------------------------------------------------------------------
    public abstract void computeValue() throws DbsException;
    
    //---------------------------------------------------------------------------
    public DbsType getType() throws DbsException {
        if(value == null)
            value = new DbsVariant(prepareType());
        return value.type;
    }
    
}
