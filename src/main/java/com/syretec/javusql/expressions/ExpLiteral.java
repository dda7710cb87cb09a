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
		super(70);
		this.value = value;
	}

	/**
	 * Creates literal expression for constant integer 1.
	 */
	public static ExpLiteral createIntegerOne() throws DbsException {
		DbsVariant v = new DbsVariant(new DbsType(1, 4));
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
	 * Only a non-null value of type 16 gives a truth value; any other literal is unknown.
	 */
	public int getBool() throws DbsException {
		if (value.type.type == 16 && !value.isNull())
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
		if (type == 268435461)
			return true;
		if (type == 4)
			return value.type.type == 1;
		if (type == 6)
			return (value.type.type & 0xf) != 0;
		return false;
	}

	/**
	 * The 0x30000 mask covers both 65536 and 131072. Those types get the "interval " prefix and a
	 * unit suffix.
	 */
	public String getQueryString(DbsQuery query) {
		String r;
		if (value.type.type == 4096)
			r = "date ";
		else if (value.type.type == 16384)
			r = "timestamp ";
		else if (value.type.type == 8192)
			r = "time ";
		else if ((value.type.type & 0x30000) != 0)
			r = "interval ";
		else
			r = "";
		r += value.getQueryString();
		if (value.type.type == 131072)
			r += " second";
		else if (value.type.type == 65536)
			r += " day";
		return r;
	}

}
