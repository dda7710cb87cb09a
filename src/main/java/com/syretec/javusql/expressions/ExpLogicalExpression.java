package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;

/**
 * Base class for all logical condition expressions.
 * 
 */
public abstract class ExpLogicalExpression extends ExpArgExpression {
	/**
	 * Constructs an expression for logical expression.
	 */
	public ExpLogicalExpression(int expType, int id, DbsExpression arg1,
			DbsExpression arg2, DbsExpression arg3) {
		super(expType, id, arg1, arg2, arg3);
	}

	public int getBool() throws DbsException {
		return -1; // unknown by default
	}

	/**
	 * Subclasses only supply getBool. Here -1 is stored as null and 0 or 1 as a boolean.
	 */
	public void computeValue() throws DbsException {
		int b = getBool();
		if (b == -1)
			value.setNull();
		else
			value.setBoolean(b == 1);
	}

	public DbsType prepareType() {
		return DbsType.booleanType;
	}

}
