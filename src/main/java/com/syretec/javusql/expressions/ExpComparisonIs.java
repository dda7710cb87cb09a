package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;

/**
 * Expression for is operator.
 */
public class ExpComparisonIs extends ExpLogicalExpression {
	/** Negation flag. */
	boolean negation;

	/** Is parameter: -1, 0, 1. */
	int expected;

	/**
	 * Constructs an expression for is operator.
	 */
	public ExpComparisonIs(boolean negation, DbsExpression arg1, int arg2) throws DbsException {
		super(EXP_COMPARISONIS, negation ? 0 : 1, arg1, null, null);
		this.negation = negation;
		expected = arg2;
	}

	/**
	 * Expected -1 tests nullness. Otherwise the three-valued result must equal expected, so
	 * unknown (-1) matches neither 0 nor 1.
	 */
	public int getBool() throws DbsException {
		if (expected == -1)
			return arg1.getValue().isNull() != negation ? 1 : 0;
		int arg1Bool = arg1.getBool();
		return arg1Bool == expected != negation ? 1 : 0;
	}

}
