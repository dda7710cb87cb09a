package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsDatabase;
import com.syretec.javusql.dbms.DbsLocalTI;

public class DbsOrderQuery extends DbsTopLevelQuery {

	DbsDatabase midDb;
	boolean ready = false;
	DbsLocalTI lti;

	DbsOrderQuery() {
	}
	public void prepareQuery(DbsDMLStatement ds) throws DbsException {
		super.prepareQuery(ds);
	}
	/**
	 * Clearing the buffer makes the next call to next() run the query and buffer the rows again.
	 */
	public void reset() throws DbsException {
		rownum = 0;
		super.reset();
		lti.deleteAll();
		ready = false;
	}
	/**
	 * The first call drains super.next() into lti, then rows are served from lti; rownum restarts
	 * so that outerWhere counts the delivered rows.
	 */
	public boolean next() throws DbsException {
		for (;;) {
			if (!ready) {
				while (super.next())
					lti.insert(null);
				ready = true;
				lti.reset();
				rownum = 0;
			}

			rownum++;
			if (!lti.next())
				return false;
			if (outerWhere.checkWhere())
				return true; /* "rownum" can be modified. */
		}
	}

	public boolean next0() throws DbsException {
		for (;;) {
			rownum++;
			// staticWhere is checked once; if it fails, the query yields nothing and the FROM
			// clause is never read.
			if (rownum == 1) {
				if (!staticWhere.checkWhere())
					return false;
			}

			if (from.size() == 0) {
				/*
				 * We have to generate at least one row even if there is no
				 * FROM clause.
				 */
				if (rownum != 1)
					return false;
			} else {
				for (;;) {
					if (!from.next())
						return false;
					if (where.checkWhere() && checkDistinct())
						break;
				}
			}
			/* "rownum", "row" and "cs" can be modified. */
			if (rownumWhere.checkWhere())
				break;
		}
		copySrc();
		return true;
	}
}
