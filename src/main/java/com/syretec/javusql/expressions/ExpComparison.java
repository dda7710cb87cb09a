package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.query.DbsQuery;

/**
 * Expression for basic comparison operator.
 */
public class ExpComparison extends ExpIndexComparison {
	/**
	 * Constructs an expression for basic comparison operator.
	 */
	public ExpComparison(int id, DbsExpression arg1, DbsExpression arg2) {
		super(EXP_COMPARISON, id, arg1, arg2, null);
	}

	public int getBool() throws DbsException {
		int ret = 0;
		DbsVariant v1 = arg1.getValue();
		if (v1.isNull())
			return -1;
		DbsVariant v2 = arg2.getValue();
		if (v2.isNull())
			return -1;
		int c = DbsVariant.compare(v1, v2);
		// Each id accepts some of the less, equal and greater outcomes. The result is 1 when the
		// sign of c is accepted and 0 otherwise. Null on either side gives -1.
		if (c == 0 && (id == 43601 || id == 43605 || id == 43604))
			ret = 1;
		else if (c < 0 && (id == 43606 || id == 43602 || id == 43604))
			ret = 1;
		else if (c > 0 && (id == 43606 || id == 43603 || id == 43605))
			ret = 1;
		return ret;
	}

	/**
	 * Prepares comparison expression by moving param to arg1 and recomputing
	 * comparison accordingly.
	 * 
	 * @param srcQuery
	 *            source query that defines columns that are not parameters
	 *            (regard as constants)
	 * @return true if arg2 does not depend on source query
	 */
	private boolean normalize(DbsQuery srcQuery) {
		// Ids other than 43601 and 43606 depend on operand order and are flipped when swapped.
		// Those two accept the same outcomes either way round.
		if (arg2.isQueryDependent(srcQuery)) {
			if (id != 43601 && id != 43606)
				id = id ^ 1; // toggle < with > and <= with >=
			DbsExpression t = arg2;
			arg2 = arg1;
			arg1 = t;
		}
		// If both sides depend on srcQuery, swapping cannot help and the comparison cannot drive
		// an index.
		return !arg2.isQueryDependent(srcQuery);
	}

	/**
	 * normalize may swap arg1 and arg2 and change id for good. The swapped form gives the same
	 * getBool result.
	 */
	public int isIndexComp(DbsQuery srcQuery, int columnNo, boolean isAscending) {
		// Check if comparison expression can allow to use index with specified
		// column in serial, initial or final mode.
		if (!normalize(srcQuery))
			return IC_NONE;
		if (!equalParam(arg1, srcQuery, columnNo))
			return IC_NONE;
		if (id == 43601)
			return IC_BOTH_SERIAL;
		else if (id == 43605 || id == 43603) {
			// Ids whose getBool accepts c > 0 or c >= 0 bound the key from below. That is the
			// start of an ascending scan but the stop of a descending one.
			return isAscending ? IC_START_FINAL : IC_STOP_FINAL;
		} else if (id == 43604 || id == 43602) {
			return isAscending ? IC_STOP_FINAL : IC_START_FINAL;
		}
		return IC_NONE;
	}

	public boolean paramIsNull() throws DbsException {
		return arg2.getValue().isNull();
	}

	public boolean keyIsNull() throws DbsException {
		return arg1.getValue().isNull();
	}

	/**
	 * Maps c to the Set.compare convention: 0 inside the bound, -1 before a start bound, 1 past a
	 * stop bound. For 43603 with c == 0 the key is excluded and gives -1.
	 */
	public int indexCompare() throws DbsException {
		DbsVariant v1 = arg1.getValue();
		DbsVariant v2 = arg2.getValue();
		int c = DbsVariant.compare(v1, v2);
		if (id == 43601) {
			return c;
		} else if (id == 43603)
			return c > 0 ? 0 : -1;
		else if (id == 43605)
			return c >= 0 ? 0 : -1;
		else if (id == 43604) {
			return c > 0 ? 1 : 0;
		} else if (id == 43602)
			return c >= 0 ? 1 : 0;
		return 0;
	}

	/**
	 * Casts arg1 to ExpParameter, so call this only when arg1 passed equalParam.
	 */
	public ExpIndexComparison getCommitCopy(DbsRow commitRow) {
		ExpParameter p1 = (ExpParameter) arg1;
		ExpCommitParam cp1 = new ExpCommitParam(commitRow, p1.srcColumn);
		return new ExpComparison(id, cp1, arg2);
	}

}
