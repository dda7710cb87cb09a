/*
 * Runs an UPDATE on the first table in the FROM list. It checks the update privilege, maps the SET
 * column names to positions in that table's row, then walks the result rows and writes
 * row.colValues through the table cursor. If the same table also appears among the subquery
 * tables, separateDest opens a second copy of it, adds its identifier columns to the result, and
 * for each result row moves the copy to the matching row before writing. rowsAffected counts only
 * writes that updateCurrent reports as done.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsAuth;
import com.syretec.javusql.expressions.DbsExpression;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.ExpComparison;
import com.syretec.javusql.expressions.ExpLiteral;
import com.syretec.javusql.expressions.ExpParameter;

import java.util.Vector;

public class DbsUpdateQuery extends DbsTopLevelQuery
{
    DbsTopLevelQuery target;
    public Vector uNames = new Vector();
    int[] colToUpdate;
    
    public void executeUpdate(DbsDMLStatement ds) throws DbsException
    {
        DbsTableQuery ut = (DbsTableQuery)from.elementAt(0);
        ds.mainDC = ut.connection;
        
        ds.mainDC.checkPrivileges(DbsAuth.PRIV_UPDATE, ut.tbName);
        // colToUpdate[i] is the position of uNames[i] in the table row.
        colToUpdate = new int[uNames.size()];
        for (int i=0; i < uNames.size(); i++)
            colToUpdate[i] = ut.row.findColumn((String)uNames.elementAt(i));
        // When separateDest returns false no second cursor exists, so the main query is prepared
        // here; when it returns true it has already prepared both queries.
        if (! separateDest(ut, ds))
        {
            prepareMain(ds);
            while (next())
                if (ut.ti.updateCurrent(colToUpdate, row.colValues))
                    ds.rowsAffected++;
        }
        else
        {
            // just update target for every result row
            ut = (DbsTableQuery)target.from.elementAt(0);
            while (next())
            {
                // Rerunning target applies its identifier equality to the current result row, and
                // only the first match is updated.
                target.reset();
                if (target.next())
                    // load ut with current target row
                    if (ut.ti.updateCurrent(colToUpdate, row.colValues))
                        ds.rowsAffected++;
            }
        }
    }

    boolean separateDest(DbsTableQuery ut, DbsDMLStatement ds) throws DbsException
    {
        DbsQueryVector at = subQueries().getAllTables();
        int i;
        for (i=0; i < at.size(); i++)
        {
            DbsTableQuery t = (DbsTableQuery)at.elementAt(i);
            if (t.ti.hasEqualTable(ut.ti))
                break;
        }
        // The loop ran to the end without a match, so updates can go through the main cursor.
        if (i==at.size())
            return false;
        target = new DbsTopLevelQuery();
        DbsTableQuery t = new DbsTableQuery();
        t.tbName = ut.tbName;
        t.tbPrefix = ut.tbPrefix;
        // The suffix keeps the copy's correlation name apart from the original's.
        t.corName = ut.corName + "_c";
        ds.allTables.addElement(t);
        t.connectTable(ds.session, ds);
        target.from.addElement(t);
        // compare identifier cols
        DbsExpressionVector vb = new DbsExpressionVector();
        String[] icols = ut.ti.getIndentifierCols();
        // d marks where the added identifier columns begin; with two result columns and one
        // identifier, d is 2 and the identifier is read from va.elementAt(2).
        int d = result.size();
        for (i=0; i < icols.length; i++)
        {
            result.addElement(new ExpParameter(ut.corName, icols[i]));
            resultNames.addElement(null);
            vb.addElement(new ExpParameter(t.corName, icols[i]));
        }
        orderBy.addElement(ExpLiteral.createIntegerOne());
        orderAscVector.addElement(new Boolean(true));
        prepareMain(ds);
        DbsExpressionVector va = DbsExpressionVector.createParameters(row, this);
        for (i=0; i < vb.size(); i++)
        {
            // Links each identifier column of the copy to the matching added result column.
            DbsExpression c = new ExpComparison(43601, vb.elementAt(i), va.elementAt(i+d));
            target.where.addElement(c);
        }
        target.prepareMain(ds);
        return true;        
    }
}
