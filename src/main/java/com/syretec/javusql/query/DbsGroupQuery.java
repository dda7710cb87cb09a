/*
 * Turns filtered source rows into grouped rows. In row, the first grouping columns hold the group
 * keys copied from the result expressions, and the remaining columns hold aggregate values. next0
 * supplies filtered source rows. next folds a run of consecutive rows with equal keys into one
 * group, stops at the first row whose key differs, and keeps that row for the next call. rownum
 * and stop carry this state between calls; reset clears both. Rows with the same key that are not
 * adjacent become separate groups.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.FuncAggregate;

/** 
 *	Query block (select) with grouping and aggregates
 */
public class DbsGroupQuery extends DbsTopLevelQuery {
    public DbsExpressionVector aggregates = new DbsExpressionVector ();		// group by aggregates
    public int grouping = 0;
    boolean stop = false;

    DbsGroupQuery () {} 

    /**
     * The aggregates receive the same substitution as the base query's expressions.
     */
    protected void replaceAll (DbsExpressionVector from, DbsExpressionVector with) throws DbsException {
	super.replaceAll(from, with);
	aggregates.replaceAll(from, with);
    }

    public void prepareQuery (DbsDMLStatement ds) throws DbsException {
	super.prepareQuery(ds);
	// aggregates
	for (int i = 0; i < aggregates.size(); i++) {
	    FuncAggregate ex = (FuncAggregate)aggregates.elementAt(i);
	    // Each aggregate prepares its DISTINCT handling after the base query is prepared.
	    ex.prepareDistinct (ds);
	}
    }

    public void reset() throws DbsException {
	rownum = 0;
	from.reset ();
	stop = false;
    }

    public boolean next() throws DbsException {
	while (true) {
	    if (stop)
		return false;
	    agtReset();
	    // Only the first call fetches a row here. Later calls start from the row that ended the
	    // previous group, which next0 has already read.
	    if (rownum == 0) {
		if (!next0()) {
		    // With no grouping and no rows, one row of freshly reset aggregates is returned, and
		    // stop makes the following call return false.
		    if (grouping == 0) {
			// no rows and no grouping: return one row of empty aggregates
			rownum++;
			stop = true;
			copyAggregates ();
			return true;
		    }
		    return false;
		}
	    }
	    // This must run before the loop below, because isNext compares these copied keys with the
	    // next row's key values.
	    copyGrouping ();
	    agregate();
	    // aggregate following rows while they belong to the same group
	    while (true) {
		if (!next0()) {
		    stop = true;
		    break;
		}
		if (!isNext())
		    break;
		agregate();
	    } 
	    copyAggregates ();
	    // A group that outerWhere rejects is skipped, and the loop builds the next group; if stop
	    // is set, the next pass returns false.
	    if (outerWhere.checkWhere())
		return true;
	}
    }

    public boolean next0() throws DbsException {
	do {
	    rownum++;
	    // staticWhere is tested only on the first attempt; if it fails, the query yields no rows
	    // at all.
	    if (rownum == 1 && !staticWhere.checkWhere()) {
		return false; // -> no from
	    }
	    // Without source tables the query yields exactly one row, when rownum is 1.
	    if (from.size() == 0) {
		// only select const ...
		if (rownum != 1)
		    return false;
	    } else {
		do {
		    if (!from.next())
			return false;
		} while (!where.checkWhere() || !checkDistinct());
	    }
	} while (!rownumWhere.checkWhere());
	return true;
    }

    protected boolean isNext() throws DbsException {
	// Must do only for grouping
	for (int i = 0; i < grouping; i++) {
	    // With grouping 2, the group ends as soon as column 0 or column 1 differs from the new
	    // row's key value.
	    if (0 != DbsVariant.compare(row.colValues[i], result.elementAt(i).getValue()))
		return false;
	}
	return true;
    }

    private void agregate() throws DbsException {
	for (int i = 0; i < aggregates.size(); i++) {
	    FuncAggregate ex = (FuncAggregate)aggregates.elementAt(i);
	    ex.aggregate();
	}
    }

    private void agtReset() throws DbsException {
	for (int i = 0; i < aggregates.size(); i++) {
	    FuncAggregate ex = (FuncAggregate)aggregates.elementAt(i);
	    ex.agtReset();
	}
    }

    private void copyGrouping () throws DbsException {
	for (int i = 0; i < grouping; i++)
	    row.colValues[i].setValue(result.elementAt(i).getValue());
    }

    private void copyAggregates () throws DbsException {
	// With grouping 1 and 3 columns, column 1 gets aggregate 0 and column 2 gets aggregate 1.
	for (int i = grouping; i < row.colCount(); i++)
	    row.colValues[i].setValue(aggregates.elementAt(i - grouping).getValue());
    }

}
