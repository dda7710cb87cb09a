/*
 * Evaluates arg1 BETWEEN arg2 AND arg3, or its NOT form, with three-valued results: -1 for
 * unknown, 0 for false and 1 for true. The index hooks accept only the non-negated form, where
 * arg1 is a parameter for the indexed column and both bounds are constant. indexCompare then
 * places the key below, inside or above the range, and getCommitCopy rebinds arg1 to a committed
 * row column.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.query.DbsQuery;

/**
 * Expression for between operator.
 */
public class ExpBetween extends ExpIndexComparison {
	/** Negation flag. */
	boolean negation;

	/**
	 * Constructs an expression for between operator.
	 */
	public ExpBetween(boolean negation, DbsExpression arg1, DbsExpression arg2, DbsExpression arg3) {
		super(EXP_BETWEEN, negation ? 0 : 1, arg1, arg2, arg3);
		this.negation = negation;
	}

	public int getBool() throws DbsException {
		DbsVariant v1 = arg1.getValue();
		if (v1.isNull())
			return -1;
		DbsVariant v2 = arg2.getValue();
		if (v2.isNull())
			return -1;
		DbsVariant v3 = arg3.getValue();
		if (v3.isNull())
			return -1;
		if (!negation) {
			if (DbsVariant.compare(v1, v2) < 0)
				return 0;
			if (DbsVariant.compare(v1, v3) > 0)
				return 0;
			return 1;
		} else {
			// Both bounds are inclusive, so with v1=5, v2=1 and v3=5 the non-negated form gives 1
			// and this branch gives 0.
			if (DbsVariant.compare(v1, v2) < 0)
				return 1;
			if (DbsVariant.compare(v1, v3) > 0)
				return 1;
			return 0;
		}
	}

	public int isIndexComp(DbsQuery srcQuery, int columnNo, boolean isAscending) {
		// check supported cases of between
		if (negation)
			return IC_NONE;
		if (!equalParam(arg1, srcQuery, columnNo))
			return IC_NONE;
		if (arg2.isQueryDependent(srcQuery))
			return IC_NONE;
		if (arg3.isQueryDependent(srcQuery))
			return IC_NONE;
		return IC_BOTH_FINAL;
	}

	public boolean paramIsNull() throws DbsException {
		return arg2.getValue().isNull() || arg3.getValue().isNull();
	}

	public boolean keyIsNull() throws DbsException {
		return arg1.getValue().isNull();
	}

	public int indexCompare() throws DbsException {
		DbsVariant v1 = arg1.getValue();
		DbsVariant v2 = arg2.getValue();
		// The result is -1 when the key is below the lower bound, 1 when it is above the upper
		// bound, and 0 when it is inside; with bounds 3 and 7, key 2 gives -1.
		if (DbsVariant.compare(v1, v2) < 0)
			return -1;
		DbsVariant v3 = arg3.getValue();
		if (DbsVariant.compare(v1, v3) > 0)
			return 1;
		return 0;
	}

	public ExpIndexComparison getCommitCopy(DbsRow commitRow) {
		// The cast relies on arg1 being an ExpParameter, the condition that equalParam requires in
		// isIndexComp.
		ExpParameter p1 = (ExpParameter) arg1;
		ExpCommitParam cp1 = new ExpCommitParam(commitRow, p1.srcColumn);
		return new ExpBetween(negation, cp1, arg2, arg3);
	}

}
