package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.query.DbsNamespace;
import com.syretec.javusql.query.DbsQuery;

import java.util.Vector;

/**
 * Special expression for getting actual value of commited row column that is
 * used when constructing update parameter condition.
 */
public class ExpCommitParam extends DbsExpression {
	/**
	 * Row used as source.
	 */
	DbsRow srcRow;

	/**
	 * Column in srcRow.
	 */
	int srcColumn;

	/**
	 * Constructs an expression for commit parameter with specified source.
	 *
	 */
	public ExpCommitParam(DbsRow srcRow, int srcColumn) {
		// Every getValue call reads the variant currently held in srcRow at srcColumn.
		super(EXP_COMMIT_PARAM);
		this.srcRow = srcRow;
		this.srcColumn = srcColumn;
	}

	/**
	 * Equal only when both refer to the very same row object and the same column.
	 */
	public boolean isEqual(DbsExpression ex) {
		if (ex == this)
			return true;
		if (expType != ex.expType)
			return false;
		ExpCommitParam exp = (ExpCommitParam) ex;
		return srcRow == exp.srcRow && srcColumn == exp.srcColumn;
	}

	public void getAll(int type, Vector all) {
		if (expType == type)
			all.addElement(this);
	}

	/**
	 * Has no name of its own, and getQueryString always throws, so this expression cannot be
	 * turned back into query text.
	 */
	public String getTmpName() {
		return "";
	}

	public DbsNamespace.ColumnInfo prepareSetRef(DbsNamespace ns) throws DbsException {
		return null;
	}

	public void prepareCheckRef() throws DbsException {
	}

	public DbsVariant getValue() throws DbsException {
		return srcRow.colValues[srcColumn];
	}

	public DbsType getType() {
		return srcRow.colValues[srcColumn].type;
	}

	public boolean is(int type, Object param) {
		if (type == IS_PARAMETER)
			return true;
		return false;
	}

	public String getQueryString(DbsQuery query) throws DbsException {
		throw new DbsException(0, 0, "Query processing error.");
	}

}
