/*
 * getTmpName returns the subclass's getFuncName instead of the generic "exp" default.
 */
package com.syretec.javusql.expressions;

public abstract class ExpArgFunction extends ExpArgExpression {
	public ExpArgFunction (int expType, int id, DbsExpression arg1, DbsExpression arg2, DbsExpression arg3) {
		super (expType, id, arg1, arg2, arg3);
	}
	abstract public String getFuncName ();
	public String getTmpName () {
		return getFuncName ();
	}
}
