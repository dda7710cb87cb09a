package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.query.DbsQuery;

/**
 * Expression for literal constant.
 */
public class ExpLiteral extends DbsExpression {
	/**
	 * Literal value.
	 */
	DbsVariant value;

	/**
	 * Constructs literal expression.
	 */
	public ExpLiteral(DbsVariant value) throws DbsException {
		super(EXP_LITERAL);
		this.value = value;
	}

	/**
	 * Creates literal expression for constant integer 1.
	 */
	public static ExpLiteral createIntegerOne() throws DbsException {
		DbsVariant v = new DbsVariant(new DbsType(DbsType.INTEGER, 4));
		v.setInteger(1L);
		return new ExpLiteral(v);
	}

	/**
	 * Two literals are equal when their values compare equal, even if they are different objects.
	 */
	public boolean isEqual(DbsExpression ex) throws DbsException {
		if (ex == this)
			return true;
		if (expType != ex.expType)
			return false;
		ExpLiteral exp = (ExpLiteral) ex;
		return DbsVariant.compare(value, exp.value) == 0;
	}

	/**
	 * Only a non-null value of type BOOLEAN gives a truth value; any other literal is unknown.
	 */
	public int getBool() throws DbsException {
		if (value.type.type == DbsType.BOOLEAN && !value.isNull())
			return value.getBoolean() ? 1 : 0;
		return -1;
	}

	public DbsVariant getValue() throws DbsException {
		return value;
	}

	public DbsType getType() {
		return value.type;
	}

	public boolean is(int type, Object param) {
		if (type == IS_CONST)
			return true;
		if (type == IS_CONST_INT)
			return value.type.type == DbsType.INTEGER;
		if (type == IS_CONST_NUM)
			return (value.type.type & DbsType.NUMBER_KIND) != 0;
		return false;
	}

	/**
	 * The INTERVAL_KIND mask covers both INTERVAL_DAY and INTERVAL_SECOND. Those types get the
	 * "interval " prefix and a unit suffix.
	 */
	public String getQueryString(DbsQuery query) {
		String r;
		if (value.type.type == DbsType.DATE)
			r = "date ";
		else if (value.type.type == DbsType.DATETIME)
			r = "timestamp ";
		else if (value.type.type == DbsType.TIME)
			r = "time ";
		else if ((value.type.type & DbsType.INTERVAL_KIND) != 0)
			r = "interval ";
		else
			r = "";
		r += value.getQueryString();
		if (value.type.type == DbsType.INTERVAL_SECOND)
			r += " second";
		else if (value.type.type == DbsType.INTERVAL_DAY)
			r += " day";
		return r;
	}

}
