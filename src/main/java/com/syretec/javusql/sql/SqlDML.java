/*
 * Parses data-manipulation statements into query trees. parseDML chooses one of four sub-parsers
 * from t.id and wraps the DbsTopLevelQuery it returns in a DbsDMLStatement. The sub-parsers fill
 * vectors on the query objects, such as result, resultNames, from, where, groupBy, orderBy and
 * their ascending flags, by comparing t.id after each getToken. The methods share one lookahead
 * rule: a parser reads one token past what it needs, then either uses it or hands it back with
 * ungetToken, so the next parser starts on its own first token. Table sources go through
 * getTableRefSrc and getTableReference, which build left-deep join trees, while getSelectQuery
 * builds left-deep union trees.
 */
package com.syretec.javusql.sql;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.ExpParameter;
import com.syretec.javusql.query.DbsDMLStatement;
import com.syretec.javusql.query.DbsDeleteQuery;
import com.syretec.javusql.query.DbsInsertQuery;
import com.syretec.javusql.query.DbsJoinQuery;
import com.syretec.javusql.query.DbsQuery;
import com.syretec.javusql.query.DbsStatement;
import com.syretec.javusql.query.DbsTableQuery;
import com.syretec.javusql.query.DbsTopLevelQuery;
import com.syretec.javusql.query.DbsUnionQuery;
import com.syretec.javusql.query.DbsUpdateQuery;

import java.util.Vector;

public abstract class SqlDML extends SqlDMLExpressions {
	protected DbsStatement parseDML() throws DbsException {
		// get statement type (SELECT/UPDATE/...)
		DbsDMLStatement ds = null;
		// The four branches differ only in the type constant stored and the sub-parser called; if
		// t.id matches none of them, ds stays null and that null is returned after checkExtraText.
		if (t.id == 1265) {
			ds = new DbsDMLStatement();
			ds.sql = t.getText();
			ds.type = 66560;
			ds.tlq = getInsertQuery();
		} else if (t.id == 1370) {
			ds = new DbsDMLStatement();
			ds.sql = t.getText();
			ds.type = 69648;
			ds.tlq = getSelectQuery();
		} else if (t.id == 1130) {
			ds = new DbsDMLStatement();
			ds.sql = t.getText();
			ds.type = 65808;
			ds.tlq = getDeleteQuery();
		} else if (t.id == 1450) {
			ds = new DbsDMLStatement();
			ds.sql = t.getText();
			ds.type = 66064;
			ds.tlq = getUpdateQuery();
		}
		checkExtraText();
		return ds;
	}

	/**
	 * Reads one or more identifiers separated by id 3070 and returns them in source order. A
	 * missing identifier at the start or after a separator raises error 1001, so an empty array is
	 * never returned. The token after the last name is handed back, which leaves the closing check
	 * to the caller.
	 */
	private String[] getColumnNameList() throws DbsException {
		Vector cols = new Vector();
		do {
			if (t.getToken() != 2020) {
				t.throwSyntaxError(12200, 1001);
			}
			cols.addElement(t.token.toString());
			t.getToken();
		} while (t.id == 3070);
		t.ungetToken(); // comma no more

		String[] ret = new String[cols.size()];
		cols.copyInto(ret);
		return ret;
	}

	/**
	 * Parses one branch without union. Each clause is optional and is tested in a fixed order
	 * against the token the previous clause left in t.id. A clause that appears out of this order
	 * is therefore not parsed here and reaches the final ungetToken. resultNames gets one entry
	 * per result expression, null when no alias follows, so the two vectors stay index-aligned.
	 */
	private DbsTopLevelQuery getSelectQueryU() throws DbsException {
		DbsTopLevelQuery topQuery = new DbsTopLevelQuery();

		t.getToken();
		// Only id 1140 sets distinct; any token other than the two qualifier ids is handed back as
		// the start of the first result expression.
		if (t.id == 41603) {
			/* do not flag as distinct */
		} else if (t.id == 1140) {
			topQuery.distinct = true;
		} else {
			t.ungetToken();
		}
		/* parse result columns */
		do {
			/* add result expression and its logical field name */
			topQuery.result.addElement(getExpression(1));
			/* logical field name */
			t.getToken();
			if (t.id == 1035) {
				t.getToken();
				// An alias needs keyword 1035 followed by an identifier (error 1002 otherwise).
				if (t.id != 2020) {
					t.throwSyntaxError(12200, 1002);
				}
				topQuery.resultNames.addElement(t.token.toString());
				t.getToken();
			} else
				topQuery.resultNames.addElement(null);

		} while (t.id == 3070);

		/* parse FROM clause */
		if (t.id == 1180) {
			// The getToken in the loop condition leaves the first non-separator id in t.id for the
			// WHERE test below.
			do {
				topQuery.from.addElement(getTableReference());
				/* check for more table references */
			} while (t.getToken() == 3070);
		}
		/* parse WHERE clause */
		if (t.id == 1480) {
			topQuery.where.addElement(getExpression(2));
			t.getToken();
		}
		/* parse GROUP BY clause */
		if (t.id == 1190) {
			do {
				topQuery.groupBy.addElement(getExpression(6));
				/* check for ASC/DESC */
				t.getToken();
				// groupAscVector parallels groupBy: id 1133 stores false, anything else stores
				// true, and id 1037 is skipped only in the true case. For example, three keys
				// where only the second carries 1133 give [true, false, true].
				if (t.id == 1133) {
					topQuery.groupAscVector.addElement(new Boolean(false));
					t.getToken(); // skip ASC/DESC
				} else {
					topQuery.groupAscVector.addElement(new Boolean(true));
					if (t.id == 1037) {
						t.getToken(); // skip ASC/DESC
					}
				}
				/* check for more GROUP BY fields */
			} while (t.id == 3070);
		}
		/* parse HAVING clause */
		if (t.id == 1200) {
			topQuery.having.addElement(getExpression(5));
			t.getToken();
		}
		/* parse ORDER BY clause (',' is allowed !) */
		if (t.id == 1340) {
			do {
				topQuery.orderBy.addElement(getExpression(6));
				/* check for ASC/DESC */
				t.getToken();
				if (t.id == 1133) {
					topQuery.orderAscVector.addElement(new Boolean(false));
					t.getToken(); // skip ASC/DESC
				} else {
					topQuery.orderAscVector.addElement(new Boolean(true));
					if (t.id == 1037)
						t.getToken(); // skip ASC/DESC
				}
				/* check for more ORDER BY fields */
			} while (t.id == 3070);
		}
		// This hands back the unconsumed token after the last clause, so getSelectQuery can test
		// it for 1430 and getTableRefSrc can check it for the closing id.
		t.ungetToken();
		return topQuery;
	}

	/**
	 * Builds a left-deep union tree. For A UNION B UNION C, the first DbsUnionQuery has left A and
	 * right B, and the second has left that union and right C. q tracks the newest union and tlq
	 * tracks the last branch.
	 */
	@Override
	protected DbsTopLevelQuery getSelectQuery() throws DbsException {
		DbsUnionQuery uq = null;
		DbsQuery q, tlq;
		q = tlq = getSelectQueryU();
		while (true) {
			t.getToken();
			if (t.id != 1430) {
				t.ungetToken();
				break;
			}
			uq = new DbsUnionQuery();
			// distinct is cleared and the token skipped only when 41603 follows; after that, id
			// 1370 must be next (error 1003).
			if (t.getToken() == 41603) {
				uq.distinct = false;
				t.getToken();
			}

			if (t.id != 1370) {
				t.throwSyntaxError(12200, 1003);
			}

			uq.left = q;
			tlq = getSelectQueryU();
			uq.right = tlq;
			q = uq;
		}
		if (uq == null)
			return (DbsTopLevelQuery) tlq;
		// got a UNION
		DbsTopLevelQuery r = new DbsTopLevelQuery();
		r.result.addElement(new ExpParameter(null, "*"));
		r.resultNames.addElement(null);
		// move orderBy to r
		r.orderBy.addAll(((DbsTopLevelQuery) tlq).orderBy);
		r.orderAscVector.addAll(((DbsTopLevelQuery) tlq).orderAscVector);
		((DbsTopLevelQuery) tlq).orderBy.removeAllElements();
		((DbsTopLevelQuery) tlq).orderAscVector.removeAllElements();
		r.from.addElement(uq);
		return r;
	}

	/******************************************************************************
	 * DELETE FROM <table> WHERE <cond>
	 * 
	 ******************************************************************************/
	private DbsTopLevelQuery getDeleteQuery() throws DbsException {
		// The source must follow id 1180 (error 1004) and cannot be a subselect; the WHERE part is
		// optional, and when it is absent its token is handed back.
		DbsTopLevelQuery topQuery = new DbsDeleteQuery();

		// table reference
		if ((t.getToken()) == 1180) {
			topQuery.from.addElement(getTableRefSrc(false));

		} else
			t.throwSyntaxError(12200, 1004);

		/* parse WHERE clause */
		if (t.getToken() == 1480) {
			topQuery.where.addElement(getExpression(2));
		} else
			t.ungetToken();
		return topQuery;
	}

	/******************************************************************************
	 * UPDATE <table> SET <name> = <value>,... WHERE <cond>
	 * 
	 ******************************************************************************/
	private DbsTopLevelQuery getUpdateQuery() throws DbsException {
		DbsUpdateQuery topQuery = new DbsUpdateQuery();

		// table reference
		topQuery.from.addElement(getTableRefSrc(false));
		// assigments

		if (t.getToken() != 1380)
			t.throwSyntaxError(12200, 1005);

		do {
			if (t.getToken() != 2020) {
				t.throwSyntaxError(12200, 1006);
			}

			// Each assignment adds one name to uNames, one value to result and a null to
			// resultNames, so all three stay the same length; two assignments leave two entries in
			// each.
			topQuery.uNames.addElement(t.token.toString());
			/* check for comparison operator */
			if (t.getToken(64) != 43601) {
				t.throwSyntaxError(12200, 1007);
			}
			/* assigned value */
			topQuery.result.addElement(getExpression(1));
			topQuery.resultNames.addElement(null);
			t.getToken();
		} while (t.id == 3070);

		/* parse WHERE clause */
		if (t.id == 1480) {
			topQuery.where.addElement(getExpression(2));
		} else
			t.ungetToken();

		return topQuery;
	}

	/******************************************************************************
	 * INSERT INTO <table> [ (col1,col2,...) ] (VALUES (row1val1,...) (row2val1,
	 * ...) | SELECT ...)
	 *
	 ******************************************************************************/
	private DbsTopLevelQuery getInsertQuery() throws DbsException {
		DbsInsertQuery topQuery = new DbsInsertQuery();

		// Get Destination table
		topQuery.dest = (DbsTableQuery) getTableRefSrc(false); // no mybe a sub select table
		// check for a parenthesis column list
		if (t.getToken() == 3010) {
			// setColNames is assigned only when a column list is present, and that list must then
			// close with 3020 (error 8).
			topQuery.setColNames = getColumnNameList();
			/* check for ')' */
			if (t.getToken() != 3020) {
				t.throwSyntaxError(12200, 8);
			}
		} else {
			t.ungetToken();
		}

		t.getToken();
		if (t.id == 1470) {
			// 3010 must follow 1470 (error 1009) and is then handed back so the row loop consumes
			// it, which guarantees at least one row.
			if (t.getToken() != 3010) {
				t.throwSyntaxError(12200, 1009);
			}
			t.ungetToken();

			// each row starts with '('
			while (t.getToken() == 3010) {
				/* get the row values and add to the value table */
				DbsExpressionVector values = new DbsExpressionVector();
				// Each row becomes one DbsExpressionVector, read until no separator follows, and
				// must end with 3020 (error 1010). Rows repeat while the next token is 3010, so
				// two parenthesised rows give two vectors in valueTable.
				do {
					values.addElement(getExpression(7));
					t.getToken();
				} while (t.id == 3070);

				if (t.id != 3020) {
					t.throwSyntaxError(12200, 1010);
				}

				topQuery.valueTable.addElement(values);
			}

		} else if (t.id == 1370) {
			topQuery.select = getSelectQuery();
		} else {
			// If neither 1470 nor 1370 follows, this method adds neither rows nor a select.
			t.ungetToken();

		}
		return topQuery;
	}

	/**
	 * Returns a parenthesised source or a named table, then reads an optional correlation name.
	 */
	protected DbsQuery getTableRefSrc(boolean allowSubselect) throws DbsException {
		DbsQuery q;
		// The getToken on the left of && runs even when allowSubselect is false, so the else
		// branch must hand that token back before reading the qualified name.
		if ((t.getToken() == 3010) && allowSubselect) {
			if (t.getToken() == 1370) {
				q = getSelectQuery();
			} else {
				t.ungetToken();
				q = getTableReference();
			}
			if (t.getToken() != 3020) {
				t.throwSyntaxError(12200, 1011);
			}
		} else {
			t.ungetToken();
			DbsTableQuery tq = new DbsTableQuery();
			QualifiedName tbName = getQualifiedName();
			tq.tbPrefix = tbName.prefix;
			tq.tbName = tbName.name;
			// Only named tables get this default corName; parenthesised sources get none here.
			tq.corName = tq.tbName; // default correlation name
			q = tq;
		}
		/* check for correlation name */
		t.getToken();
		// Keyword 1035 is optional, but once it appears an identifier must follow (error 1012). A
		// bare identifier is also taken as the alias, and any other token is handed back.
		boolean rqAlias = (t.id == 1035);
		if (rqAlias) {
			t.getToken();
		}
		if (t.id == 2020) {
			q.corName = t.token.toString();
		} else {
			if (rqAlias) {
				t.throwSyntaxError(12200, 1012);
			}
			t.ungetToken();
		}
		return q;
	}

	/**
	 * Chains sources left-deep: for A J1 B J2 C it returns DbsJoinQuery(J2, DbsJoinQuery(J1, A,
	 * B), C). The flags set after one source apply to the next source, so each pass attaches its
	 * source, reads the pending join's spec, and then looks for the next join id.
	 */
	private DbsQuery getTableReference() throws DbsException {
		DbsQuery ret = null;
		DbsJoinQuery jq = null;

		int joinType = 0;
		boolean nextJoin = false;
		boolean rqJoinSpec = false;
		boolean naturalJoin = false;
		while (true) {
			DbsQuery q = getTableRefSrc(true);

			// join start?
			if (nextJoin) {
				ret = jq = new DbsJoinQuery(joinType, ret, q);

				if (naturalJoin)
					jq.mode = 7;
			} else {
				ret = q;
			}
			if (rqJoinSpec) {
				t.getToken();

				// A required spec is either 1310 with a condition or 1465 with a parenthesised
				// column list (errors 1013/1014); anything else is error 1015.
				if (t.id == 1310) {
					jq.joinWhere.addElement(getExpression(4));
				} else if (t.id == 1465) {
					if (t.getToken() != 3010) {
						t.throwSyntaxError(12200, 1013);
					}
					jq.joinColumns = getColumnNameList();
					jq.mode = 6;
					if (t.getToken() != 3020) {
						t.throwSyntaxError(12200, 1014);
					}
				} else {
					t.throwSyntaxError(12200, 1015);
				}

			}

			// More join!
			t.getToken();
			naturalJoin = (t.id == 1295);
			if (naturalJoin)
				t.getToken();

			// joinType becomes 2 for 1280, 3 for 1365, and 1 for 1115, 1255 and 1275. Ids 1255,
			// 1280, 1365 and 1275 need a spec unless natural; 1115 never needs one and cannot be
			// natural (error 1016).
			if (t.id == 1115 || t.id == 1255 || t.id == 1280 || t.id == 1365) {

				nextJoin = true;
				if (t.id == 1115 && naturalJoin) {
					t.throwSyntaxError(12200, 1016);
				}
				rqJoinSpec = !naturalJoin && (t.id == 1255 || t.id == 1280 || t.id == 1365);
				joinType = (t.id == 1280 ? 2
						: (t.id == 1365 ? 3 : 1));
			} else if (t.id == 1275) {
				nextJoin = true;
				rqJoinSpec = !naturalJoin;
				joinType = 1;
			} else {
				t.ungetToken();
				break;
			}

		}

		// set in a new namespace
		if (jq != null)
			jq.ownNamespace = true;

		// jq is the last join created, which is also ret, so only the outermost join gets
		// ownNamespace; a lone source is returned unchanged.
		return ret;
	}
}
