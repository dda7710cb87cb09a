package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsIndex;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.query.DbsQuery;

/**
 * Base class for all operators that may use index to evaluate comparison.
 * 
 */
public abstract class ExpIndexComparison extends ExpLogicalExpression {
	/**
	 * Auxiliary class that contains table column constant comparison
	 * expressions.
	 */
	static public class Set {
		/**
		 * Expressions for comparison to constants with equal operator.
		 */
		public ExpIndexComparison[] equalExps;

		/**
		 * Expressions for starting comparison.
		 */
		public ExpIndexComparison exStartExp;

		/**
		 * Expressions for stopping comparison.
		 */
		public ExpIndexComparison exStopExp;

		/**
		 * Compares parameters of equal and left "initial" or right "final"
		 * comparison expressions with key value of specified index.
		 * 
		 * @param isLeft
		 *            comparison expressions are to left of index column.
		 * @return 0 if key value equal to left parameters.
		 */
		public int compare(DbsIndex index, boolean isLeft) throws DbsException {
			// Equal expressions match the leading index columns 0..n-1 in order, and the start or
			// stop expression matches column n right after them. A null key returns 1. The sign is
			// flipped for descending columns so it follows index order. With no expressions at all
			// the result is 0.
			int n, c = 0;
			for (n = 0; equalExps != null && n < equalExps.length; n++) {
				if (equalExps[n].keyIsNull())
					return 1;
				c = equalExps[n].indexCompare();
				if (!index.indexColumnIsAscending[n])
					c = -c;
				if (c != 0)
					return c;
			}
			ExpIndexComparison ex = isLeft ? exStartExp : exStopExp;
			if (ex != null) {
				if (ex.keyIsNull())
					return 1;
				c = ex.indexCompare();
				if (!index.indexColumnIsAscending[n])
					c = -c;
			}
			return c;
		}

		/**
		 * Returns true if any of parameters of index comparison expressions is
		 * null.
		 */
		public boolean isParamNull() throws DbsException {
			// A null in any equal, start or stop parameter makes the whole set true.
			for (int n = 0; equalExps != null && n < equalExps.length; n++) {
				if (equalExps[n].paramIsNull())
					return true;
			}
			if (exStartExp != null && exStartExp.paramIsNull() || exStopExp != null
					&& exStopExp.paramIsNull())
				return true;
			return false;
		}
	}

	/**
	 * isIndexComp() result types.
	 */
	public static int 
    IC_NONE=0, 
    IC_START_FINAL=1, 
    IC_STOP_FINAL=2, 
    IC_BOTH_FINAL=3,
	IC_BOTH_SERIAL=4, 
    IC_LIKE=5;

	/**
	 * Constructs an expression for index comparison operator.
	 */
	public ExpIndexComparison(int expType, int id, DbsExpression arg1, DbsExpression arg2,
			DbsExpression arg3) {
		super(expType, id, arg1, arg2, arg3);
	}

	/**
	 * Prepares comparison expression by moving param to arg1 leaving other
	 * comparison values constant
	 * 
	 * @param srcQuery
	 *            source query that defines columns that are not parameters
	 * @return IC_NONE if comparison expression has form param comp param
	 */
	public abstract int isIndexComp(DbsQuery srcQuery, int columnNo, boolean isAscending);

	/**
	 * Compares current column value with comparing parameter.
	 */
	public abstract int indexCompare() throws DbsException;

	/**
	 * Returns true if current parameter is null
	 */
	public abstract boolean paramIsNull() throws DbsException;

	/**
	 * Returns true if current key value is null
	 */
	public abstract boolean keyIsNull() throws DbsException;
    
	/**
	 * Creates indexCompare expression for commit row comparison by replacing parameter with commit parameter
	 */
    public abstract ExpIndexComparison getCommitCopy(DbsRow commitRow);
	
    public boolean is(int type, Object param) {
		if (type == IS_INDEX_COMP)
			return true;
		return super.is(type, param);
	}

	/**
	 * Checks if argument is a parameter for specified query column.
     * 
	 * @param srcQuery
	 *            source query that defines columns that are not parameters
	 * @return false if expression is not parameter
	 */
	protected boolean equalParam(DbsExpression arg, DbsQuery srcQuery, int columnNo) {
		// Only a parameter from this same query and column qualifies; the same column number from
		// another query does not.
		if (!arg.isParameter())
			return false;
		ExpParameter p = (ExpParameter) arg;
		return p.srcQuery() == srcQuery && p.srcColumn == columnNo;
	}
}
