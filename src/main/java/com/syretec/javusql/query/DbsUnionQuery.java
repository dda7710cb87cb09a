/*
 * Merges the rows of two child queries into one result, first every row of the left query and then
 * every row of the right, and drops rows already seen when distinct is set. Each preparation step
 * runs on both children before the union adds its own work. prepareNamespaces builds the shared
 * row from the left side's column names, prepareAfterRefs gives it the left side's types, and
 * prepareQuery attaches the duplicate filter over it, so these calls must come in that order.
 * next() copies the active child's current row into the shared row by position.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.ExpDistinct;

import java.util.Vector;

public class DbsUnionQuery extends DbsQuery
{
    public DbsQuery left, right;
    public boolean distinct = true;
    ExpDistinct expDistinct;
    /**
     * False while rows come from the left query; set once the left side runs out and cleared only
     * by reset().
     */
    boolean fetchRight = false;

    @Override public DbsNamespace prepareNamespaces() throws DbsException
    {
        DbsNamespace lns = left.prepareNamespaces();
        DbsNamespace rns = right.prepareNamespaces();
        makeUnionRow(lns, rns);
        return DbsNamespace.create(null, this, false, null, null);
    }

    @Override public void clearNamespaces()
    {
        left.clearNamespaces();
        right.clearNamespaces();
    }

    @Override public void prepareSetRefs(DbsNamespaceVector nsv) throws DbsException
    {
        left.prepareSetRefs(nsv);
        right.prepareSetRefs(nsv);
    }
    
    @Override public void prepareAfterRefs() throws DbsException
    {
        left.prepareAfterRefs();
        right.prepareAfterRefs();
        setUnionRowTypes();
    }
    
    @Override public void prepareQuery(DbsDMLStatement ds) throws DbsException
    {
        left.prepareQuery(ds);
        right.prepareQuery(ds);
        prepareDistinct(ds);
    }
    
    @Override public void prepareWhere() throws DbsException
    {
        left.prepareWhere();
        right.prepareWhere();
    }
    
    @Override public void consumeWhere(DbsExpressionVector w) throws DbsException
    {
    }
   
    protected void makeUnionRow(DbsNamespace lns, DbsNamespace rns) throws DbsException
    {
        Vector colNames = new Vector();
        // Both sides must expose the same number of columns (3 against 2 raises the error), while
        // the column names come only from the left side.
        if (lns.getAsteriskSize()!=rns.getAsteriskSize())
            throw new DbsException(25400, 1001, "Different union resultsets.");
        for (int i=0; i < lns.getAsteriskSize(); i++)
        {
            DbsNamespace.ColumnInfo ci = lns.getAsteriskInfo(i);
            colNames.addElement(ci.name);
        }
        
        row = new DbsRow(colNames);
    }
    
    protected void setUnionRowTypes() throws DbsException
    {
        // Needs the row from makeUnionRow; the types come only from the left side's row.
        for (int i=0; i < row.colCount(); i++)
            row.colValues[i] = new DbsVariant(left.row.colValues[i].type);
    }
    
    private void prepareDistinct(DbsDMLStatement ds) throws DbsException
    {
        if (!distinct)
            return;
        // The duplicate check covers every column of the union row.
        expDistinct = new ExpDistinct(DbsExpressionVector.createParameters(row, this));
        expDistinct.prepareDistinct(ds);
    }
    
    @Override public void getAll(int type, Vector all)
    {
        left.getAll(type, all);
        right.getAll(type, all);
    }
    
    @Override public void reset() throws DbsException
    {
        left.reset(); right.reset();
        fetchRight = false;
        // Clears the remembered values so that a rerun does not drop rows returned in the previous
        // run.
        if (expDistinct!=null) expDistinct.resetDistinct();
        rownum = 0L;
    }
    
    @Override public boolean next() throws DbsException
    {
        // Counted before any filtering, so the call that finally returns false also raises rownum.
        rownum++;
        do
        {
            // Once the left side is exhausted it is not called again until reset(). The loop
            // repeats while the distinct filter rejects the copied row.
            if (!fetchRight && !left.next())
                fetchRight = true;
            if (fetchRight && !right.next())
                return false;
            copySrc();
        }
        while (expDistinct!=null && !expDistinct.checkDistinct());
        return true;
    }
    
    @Override public void outer() throws DbsException
    {
        row.setOuter();
    }
    
    /**
     * Copies column i of the active child into column i, so each child row needs at least as many
     * columns as the union row.
     */
    public void copySrc() throws DbsException
    {
        for (int i=0; i < row.colCount(); i++)
        {
            if (!fetchRight)
                row.colValues[i].setValue(left.row.colValues[i]);
            else
                row.colValues[i].setValue(right.row.colValues[i]);
        }
    }
}
