package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;

/**
 * Expression for logical NOT operator.
 */
public class ExpLogicalNOT extends ExpLogicalExpression {
	/**
	 * Constructs an expression for logical NOT operator.
	 */
	public ExpLogicalNOT(DbsExpression arg1) {
		super(EXP_LOGICALNOT, 0, arg1, null, null);
	}

	public int getBool() throws DbsException {
		int b = arg1.getBool();
		// Unknown stays unknown; XOR with 1 swaps 0 and 1.
		return b == -1 ? b : b ^ 1;
	}

}
