package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.dbms.DbsColumn;
import com.syretec.javusql.dbms.DbsConstraint;
import com.syretec.javusql.dbms.DbsLocalTI;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.dbms.DbsTable;
import com.syretec.javusql.dbms.DbsTableInfo;
import com.syretec.javusql.query.DbsDMLStatement;
import com.syretec.javusql.query.DbsQuery;
import com.syretec.javusql.query.DbsTopLevelQuery;

import java.util.Vector;

/**
 * Expression for DISTINCT aggregate operator.
 */
public class ExpDistinct extends ExpVarArgExpression {
	/**
	 * Checking row in prepared local temporary table.
	 */
	DbsRow row;

	/**
	 * Prepared local temporary table that holds previously processed values of arguments.
	 */
	DbsLocalTI lti;

	/**
	 * Constructs an expression for DISTINCT aggregate operator.
	 */
	public ExpDistinct(DbsExpressionVector arg) {
		super(EXP_DISTINCT, 0, arg);
	}

	/**
	 * Prepares distinct expression by creating corresponding temporary table.
	 */
	public void prepareDistinct(DbsDMLStatement ds) throws DbsException {
		// One nullable column per argument, and all columns form an ascending primary key, so a
		// repeated argument vector is found by a single key lookup.
		DbsTableInfo tinfo = new DbsTableInfo();
		DbsConstraint.Info pici = new DbsConstraint.Info();
		pici.type = DbsConstraint.TYPE_PRIMARY;
		Vector uc = new Vector();
		for (int i = 0; i < arg.size(); i++) {
			DbsExpression ex = arg.elementAt(i);
			// Names come from argument names and are made unique, because two arguments may give
			// the same temporary name.
			String name = DbsTopLevelQuery.uniqueName(uc, ex.getTmpName());
			DbsColumn.Meta cm = new DbsColumn.Meta();
			cm.type = ex.getType();
			cm.name = name;
			cm.constraints = DbsColumn.C_NULL;
			tinfo.columns.addElement(cm);
			pici.colNames.addElement(name);
			pici.colAscending.addElement(new Boolean(true));
		}
		tinfo.name = ds.getMidTableName("distinct");
		tinfo.constraints.addElement(pici);
		DbsTable t = ds.getMidDb().createTable(tinfo, false);
		lti = new DbsLocalTI(t);
		// row is the reusable buffer that copySrc fills before each lookup or insert.
		row = lti.getRow();
	}

	public DbsType prepareType() throws DbsException {
		return null;
	}

	public void computeValue() throws DbsException {
	}

	/**
	 * Reset processing before processing of next aggregation group.
	 */
	public void resetDistinct() throws DbsException {
		// Forgets all values seen so far, so each aggregation group is checked on its own.
		lti.deleteAll();
	}

	/**
	 * Copy source arguments to checking row.
	 */
	protected void copySrc() throws DbsException {
		for (int i = 0; i < arg.size(); i++) {
			row.colValues[i].setValue(arg.elementAt(i).getValue());
		}
	}

	/**
	 * Checks current value of source arguments for distinct condition.
	 * @return true if source vector of arguments is unique
	 */
	public boolean checkDistinct() throws DbsException {
		// Copy first: findRow and insert both use the values held in row. The first sight of a
		// vector records it and returns true. A repeat returns false.
		copySrc();
		if (lti.findRow()) {
			return false;
		} else {
			lti.insert(null);
			return true;
		}
	}

	public String getQueryString(DbsQuery query) throws DbsException {
		throw new DbsException(0, 0, "Query processing error.");
	}

}
