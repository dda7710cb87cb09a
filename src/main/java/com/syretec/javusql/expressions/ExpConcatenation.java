/*
 * Joins the string values of both operands into the inherited value holder. The result type is
 * VARCHAR, sized to the sum of both operands' display sizes.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

/**
 * Expression for concatenation operator.
 * 
 */
public class ExpConcatenation extends ExpArgExpression {
	/**
	 * Constructs an expression for concatenation operator.
	 */
	public ExpConcatenation(DbsExpression arg1, DbsExpression arg2) {
		super(EXP_CONCATENATION, 0, arg1, arg2, null);
	}

	public void computeValue() throws DbsException {
		DbsVariant.strConcat(arg1.getValue(), arg2.getValue(), value);
	}

	public DbsType prepareType() throws DbsException {
		// For example, operand display sizes of 10 and 5 give VARCHAR(15).
		return new DbsType(DbsType.VARCHAR, arg1.getType().getDisplaySize()
				+ arg2.getType().getDisplaySize());
	}

}
