package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;

/**
 * Expression for logical AND operator.
 */
public class ExpLogicalAND extends ExpLogicalExpression {
	/**
	 * Constructs an expression for logical AND operator.
	 */
	public ExpLogicalAND(DbsExpression arg1, DbsExpression arg2) {
		super(EXP_LOGICALAND, 0, arg1, arg2, null);
	}

	/**
	 * A false operand wins over unknown, so false AND null is false. arg2 is not evaluated when
	 * arg1 is false.
	 */
	public int getBool() throws DbsException {
		int b1 = arg1.getBool();
		if (b1 == 0) // false
			return 0;
		int b2 = arg2.getBool();
		if (b2 == 0) // false
			return 0;
		if (b1 == 1 && b2 == 1) // true
			return 1;
		return -1; // unknown
	}

	public boolean is(int type, Object param) {
		if (type == IS_AND)
			return true;
		return super.is(type, param);
	}

}
