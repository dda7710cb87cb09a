/*
 * Plans and runs a SELECT with FROM, WHERE, GROUP BY, HAVING, ORDER BY and DISTINCT. prepareMain
 * fixes the order of planning: namespaces from the FROM sources and the expanded result list, then
 * binding of references, then typing of the row, then rewriting, where grouping and ordering are
 * each pushed into a new intermediate child query that takes over the current from and where, then
 * splitting of WHERE and building of the join tree. At run time next pulls rows from the from
 * children, filters them with where, distinct, rownum and outer conditions, and copies the result
 * values into row. The subquery list is cached and must be invalidated whenever expressions are
 * replaced.
 */
package com.syretec.javusql.query;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.dbms.DbsColumn;
import com.syretec.javusql.dbms.DbsConstraint;
import com.syretec.javusql.dbms.DbsLocalTI;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.dbms.DbsTable;
import com.syretec.javusql.dbms.DbsTableInfo;
import com.syretec.javusql.expressions.DbsExpression;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.ExpDistinct;
import com.syretec.javusql.expressions.ExpParameter;

import java.util.Vector;

/**
 * Top level selection query
 */
public class DbsTopLevelQuery extends DbsQuery {
    public boolean distinct = false;
    public ExpDistinct expDistinct;
    public DbsExpressionVector result = new DbsExpressionVector();
    public Vector resultNames = new Vector();
    public DbsExpressionVector groupBy;
    public Vector groupAscVector;
    public DbsExpressionVector having;
    public DbsExpressionVector orderBy;
    public Vector orderAscVector;
    public DbsExpressionVector staticWhere; //where without dependencies from other queries
    public DbsExpressionVector rownumWhere; //where clause with rownums
    public DbsExpressionVector outerWhere;  //where with dependencies from other queries
    public DbsQueryVector from;
    public DbsQueryVector subs;
    /**
     * Cache flag for subs; every rewrite that replaces expressions calls invalidSubs so the next
     * subQueries call collects the list again.
     */
    boolean subsValid;
    /**
     * Namespace joining all FROM sources; built in prepareNamespaces, read by expandAsterisks and
     * prepareSetRefs, and dropped in clearNamespaces.
     */
    DbsNamespace fromNs;

    public DbsTopLevelQuery() {
	from = new DbsQueryVector();
	groupBy = new DbsExpressionVector();
	groupAscVector = new Vector();
	having = new DbsExpressionVector();
	orderBy = new DbsExpressionVector();
	orderAscVector = new Vector();
	subs = new DbsQueryVector();
	staticWhere = new DbsExpressionVector();
	rownumWhere = new DbsExpressionVector();
	outerWhere = new DbsExpressionVector();
	subsValid = false;
    }

    @Override
	public void getAll(int type, Vector all) { 
	// Kind 3 collects this query and everything nested; kind 2 collects only the nested queries.
	if (type == 3) {
	    all.addElement(this);
	}
	if (type == 2 || type == 3) {
	    subQueries().getAll(type, all);
	    from.getAll(type, all);
	}
    }

    /** 
     * replace all parameters in every expressions
     */
    protected void replaceAll(DbsExpressionVector from, DbsExpressionVector with) throws DbsException {
	result.replaceAll(from, with);
	where.replaceAll(from, with);
	groupBy.replaceAll(from, with);
	having.replaceAll(from, with);
	orderBy.replaceAll(from, with);
    }

    protected DbsQueryVector subQueries() {
	if (subsValid) {
	    return subs;
	}
	subs.removeAllElements();
	result.getAllSubQueries(subs.v);
	where.getAllSubQueries(subs.v);
	groupBy.getAllSubQueries(subs.v);
	having.getAllSubQueries(subs.v);
	orderBy.getAllSubQueries(subs.v);
	subsValid = true;
	return subs;
    }

    protected void invalidSubs() {
	subsValid = false;
    }

    @Override
	public DbsNamespace prepareNamespaces() throws DbsException {
	fromNs = new DbsNamespace(null, this, false);
	for (int i = 0; i < from.size(); i++) {
	    DbsQuery q = from.elementAt(i);
	    DbsNamespace n = q.prepareNamespaces();
	    fromNs.crossJoin(n);
	}
	expandAsterisks();
	Vector colNames = makeRow();
	DbsNamespace r = DbsNamespace.create(corName, this, false, colNames, null);
	subQueries().prepareNamespaces();
	return r;
    }

    @Override
	public void clearNamespaces() {
	fromNs = null;
	subQueries().clearNamespaces();
	from.clearNamespaces();
    }

    @Override
	public void prepareSetRefs(DbsNamespaceVector nsv) throws DbsException {
	// Works on a copy so the namespaces inserted here reach only this query's clauses and
	// subqueries, not the caller's vector.
	nsv = new DbsNamespaceVector(nsv);
	nsv.insertElementAt(fromNs, 0);
	subQueries().prepareSetRefs(nsv);
	// FROM children get a vector built only from nsv.ds, without fromNs or the outer namespaces.
	from.prepareSetRefs(new DbsNamespaceVector(nsv.ds));
	result.prepareSetRefs(nsv);
	where.prepareSetRefs(nsv);
	// These clauses may also name result columns: number references are first replaced by the
	// result expression, then a namespace over resultNames and result is inserted at index 1, just
	// after fromNs.
	if (groupBy.size() > 0 || having.size() > 0 || orderBy.size() > 0) {
	    expandNumberRefs(groupBy);
	    expandNumberRefs(orderBy);
	    DbsNamespace semiNs = DbsNamespace.create(null, this, false, resultNames, result);
	    nsv.insertElementAt(semiNs, 1);
	    groupBy.prepareSetRefs(nsv);
	    having.prepareSetRefs(nsv);
	    orderBy.prepareSetRefs(nsv);
	}
    }

    public void prepareAfterRefs() throws DbsException { 
	from.prepareAfterRefs();
	result.prepareAfterRefs();
	where.prepareAfterRefs();
	groupBy.prepareAfterRefs();
	having.prepareAfterRefs();
	orderBy.prepareAfterRefs();
	subQueries().prepareAfterRefs();
	setRowTypes();
    }

    public void prepareQuery(DbsDMLStatement ds) throws DbsException {
	// Grouping is extracted first, so an ordering child, if any, is built over the grouping child
	// and sorts grouped rows.
	extractGroupQuery();
	extractOrderQuery(ds);
	from.prepareQuery(ds);
	subQueries().prepareQuery(ds);
	prepareDistinct(ds);
    }

    public void prepareWhere() throws DbsException {
	DbsExpressionVector subQueryWhere = new DbsExpressionVector();

	where.splitAnds();
	for (int i = 0; i < where.size(); i++) {
	    if (where.elementAt(i).isQueryDependent(this)) {
		outerWhere.addElement(where.elementAt(i));
	    } else if (where.elementAt(i).isRownumDependent()) {
		rownumWhere.addElement(where.elementAt(i));
	    } else if (where.elementAt(i).isSubQueryDependent()) {
		subQueryWhere.addElement(where.elementAt(i));
	    } else {
		// Skipping the removal keeps this conjunct in where for the FROM children and staticWhere.
		continue;
	    }
	    where.removeElementAt(i);
	    i--;
	}
	subQueries().prepareWhere();
	prepareFromClause();
	// The join tree is built first, so the single from child left after prepareFromClause takes
	// the conditions it depends on; what no child takes becomes staticWhere, checked once per
	// scan, and where then holds only the subquery conditions checked per row.
	from.consumeWhere(where);
	from.prepareWhere();
	staticWhere = where;
	where = subQueryWhere;
    }

    /**
     * Each step needs the one before it: references need namespaces, rewriting needs types, and
     * WHERE splitting needs the rewritten from.
     */
    void prepareMain(DbsDMLStatement ds) throws DbsException {
        prepareNamespaces();
        prepareSetRefs(new DbsNamespaceVector(ds));
        prepareAfterRefs();
        prepareQuery(ds);
        prepareWhere();
        clearNamespaces();
    }

    /**
     * expand asterisks in result clause
     */
    private void expandAsterisks() throws DbsException {
	DbsNamespace.ColumnInfo ci;
	DbsNamespace n;

	for (int i = 0; i < result.size(); i++) {
	    DbsExpression exp = result.elementAt(i);
	    if (exp.isAsterisk()) {
		// Example: result [a, *, b] with three columns in n becomes [a, c1, c2, c3, b]; inserting
		// moves i to 4 and the i-- leaves it at 3, so the loop resumes at b.
		result.removeElementAt(i);
		resultNames.removeElementAt(i);
		String corrName = ((ExpParameter)exp).prefix;
		if (corrName != null) {
		    n = fromNs.getCorrelationNs(corrName);
		    if (n == null) {
			throw new DbsException(25100, 
					       1001,
					       "Wrong asterisk qualifier: " 
					       + corrName + ".*");
		    }
		} else {
		    n = fromNs;
		}
		for (int j = 0; j < n.getAsteriskSize(); j++) {
		    ci = n.getAsteriskInfo(j);
		    exp = new ExpParameter(null, ci.name, ci.srcQuery, ci.srcColumn);
		    result.insertElementAt(exp, i); resultNames.insertElementAt(null, i);
		    i++;
		}
		i--;
	    }
	}
    }

    /**
     * expand column number references (e.g. in groupBy or orderBy)
     */
    private void expandNumberRefs(DbsExpressionVector ev) throws DbsException {
	for (int i = 0; i < ev.size(); i++) {
	    DbsExpression exp = ev.elementAt(i);
	    if (exp.isConstIntLiteral()) {
		// With three result columns, ORDER BY 2 becomes result.elementAt(1); 0 or 4 throws.
		int k = (int) exp.getValue().getInteger();
		if (k < 1 || k > result.size()) {
		    throw new DbsException(25100, 
					   1002,
					   "Wrong column number: " + String.valueOf(k));
		}
		exp = result.elementAt(k-1);
		ev.setElementAt(exp, i);
	    }
	}
    }

    /**
     * Example: usedNames [x, x_2] with baseName x tries x, then x_2, and returns x_3 after adding
     * it; suffixes start at 2.
     */
    public static String uniqueName(Vector usedNames, String baseName) {
	String name = baseName;
	int suffix = 2;
	while (usedNames.contains(name)) {
	    name = baseName + "_" + String.valueOf(suffix++);
	}
	usedNames.addElement(name);
	return name;
    }

    /**
     * make row from result clause
     */
    protected Vector makeRow() throws DbsException {
	String rowName, colName;
	Vector rowColNames = new Vector();
	Vector colNames = new Vector();
	Vector usedNames = new Vector();
	
	for (int i = 0; i < result.size(); i++) {
	    // An alias names both the namespace column and the row column; otherwise a parameter keeps
	    // its column name for the namespace while the row uses the temporary name, and other
	    // expressions have no namespace name. Only row names are made unique.
	    if (resultNames.size() > i && resultNames.elementAt(i) != null) {
		colName = rowName = (String) resultNames.elementAt(i);
	    } else {
		if (result.elementAt(i).isParameter()) {
		    colName = ((ExpParameter)result.elementAt(i)).colName;
		    rowName = result.elementAt(i).getTmpName();
		} else {
		    colName = null;
		    rowName = result.elementAt(i).getTmpName();
		}
	    }
	    colNames.addElement(colName);
	    rowColNames.addElement(uniqueName(usedNames, rowName));
	}
	row = new DbsRow(rowColNames);
	return colNames;
    }

    /**
     * set row types
     */
    protected void setRowTypes() throws DbsException {
	// Relies on makeRow having built one row column per result expression, in the same order.
	for (int i = 0; i < row.colCount(); i++) {
	    row.colValues[i] = new DbsVariant(result.elementAt(i).getType());
	}
    }

    /**
     * extract order query
     */
    protected void extractOrderQuery(DbsDMLStatement ds) throws DbsException {
	Vector indexCols = new Vector();
	Vector usedNames = new Vector();

	DbsTableInfo ti = new DbsTableInfo();

	DbsConstraint.Info constraint = new DbsConstraint.Info();

	if (orderBy.size() == 0) {
	    return;
	}

	// midResult holds the result expressions followed by the order expressions; orderPos is used
	// as indexes into the table columns built from it.
	DbsExpressionVector midResult = new DbsExpressionVector();
	midResult.xjoin(result);
	int[] orderPos = midResult.xjoin(orderBy);

	for (int i = 0; i < midResult.size(); i++) {
	    DbsExpression ex = midResult.elementAt(i);
	    DbsColumn.Meta cm = new DbsColumn.Meta();
	    cm.name = uniqueName(usedNames, ex.getTmpName());
	    cm.type = ex.getType();
	    ti.columns.addElement(cm);
	}

	for (int i = 0; i < orderPos.length; i++) {
	    indexCols.addElement(((DbsColumn.Meta) ti.columns.elementAt(orderPos[i])).name);
	}

	// The sort is described as a non-unique primary constraint over the order columns, with
	// directions from orderAscVector.
	constraint.type = DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE;
	constraint.colNames = indexCols;
	constraint.colAscending = orderAscVector;
	ti.constraints.addElement(constraint);

	ti.name = ds.getMidTableName("order");

	DbsTable t = ds.getMidDb().createTable(ti, false);

	DbsOrderQuery midQuery = new DbsOrderQuery();
	midQuery.lti = new DbsLocalTI(t);
	midQuery.row = midQuery.lti.getRow();
	midQuery.from = from;              //current child query
	midQuery.result = midResult;       //result and order clause expressions
	midQuery.where = where;            //current query where
	midQuery.setRowTypes();
	// The old from and where now belong to the child, so this query reads only the child and
	// starts with an empty where.
	from = new DbsQueryVector();
	from.addElement(midQuery); //new child
	where = new DbsExpressionVector();

	DbsExpressionVector replace = midResult;
	DbsExpressionVector replaceWith = DbsExpressionVector.createParameters(midQuery.row, midQuery);
	// Every occurrence of a midResult expression in this query's clauses becomes a parameter
	// reading the child's row column; the expression trees change, so both subquery caches are
	// invalidated.
	replaceAll(replace, replaceWith);
	midQuery.invalidSubs();
	invalidSubs();
    }

    /**
     * extract group query
     */
    private void extractGroupQuery() throws DbsException {

	DbsExpressionVector allAgt = result.getAllAggregates();
	// Nothing to group without GROUP BY or aggregates.
	if (groupBy.size() == 0 && allAgt.size() == 0) {
	    return;
	}

	DbsExpressionVector l2Agt = result.getLevel2Aggregates();
	// groupLevel holds when getLevel2Aggregates finds none; the child then sorts by groupBy and
	// HAVING becomes this query's where over the child's columns, otherwise the child takes
	// groupBy and having itself.
	boolean groupLevel = l2Agt.size() == 0;

	allAgt.xjoin();
	if (groupLevel) {
	    DbsExpressionVector havingAgt = having.getAllAggregates();
	    allAgt.xjoin(havingAgt);
	}

	DbsExpressionVector midResult0 = new DbsExpressionVector();
	DbsExpressionVector midResult1 = new DbsExpressionVector();

	DbsGroupQuery midQuery = new DbsGroupQuery();

	if (groupLevel) {
	    midResult0.xjoin(groupBy);
	    midResult1.addAll(midResult0);
	    midQuery.grouping = midResult0.size();
	}

	midQuery.aggregates = allAgt;		//aggregates
	midQuery.aggregates.replaceLock = true;
	DbsExpressionVector agtArgs = allAgt.getAllAgtArgs();
	agtArgs.xjoin();

	midResult0.addAll(allAgt);	//all agt for result (group queries)
	midQuery.result = midResult0;
	midQuery.from = from;		//current child queries
	midQuery.where = where;		//current query where

	if (groupLevel) {
	    midQuery.orderBy = groupBy;
	    midQuery.orderAscVector = groupAscVector;
	} else {
	    midQuery.groupBy = groupBy;
	    midQuery.groupAscVector = groupAscVector;
	}

	midQuery.makeRow();
	midQuery.setRowTypes();
 	from = new DbsQueryVector();
	from.addElement(midQuery);	//new from ref
	where = new DbsExpressionVector();
	if (groupLevel) {
	    where = having;
	} else {
	    midQuery.having = having;
	}
	groupBy = new DbsExpressionVector();

	DbsExpressionVector replace = midQuery.result;
	DbsExpressionVector replaceWith = DbsExpressionVector.createParameters(midQuery.row, midQuery);
	replaceAll(replace, replaceWith);
	// After replacement the child's result switches to the grouping columns plus the aggregate
	// arguments, which are read from its own from.
	midResult1.xjoin(agtArgs);
	midQuery.result = midResult1;

	// A parameter still pointing into the old FROM queries was neither grouped nor aggregated.
	checkAgt(midQuery.from);

	midQuery.invalidSubs();
	invalidSubs();
    }

    /**
     * check all references using query (after exp.replaceAll)
     */
    public void checkAgt(DbsQueryVector prevFrom) throws DbsException {
	DbsQueryVector queries = prevFrom.getAllQueries();
	DbsExpressionVector allExprs = new DbsExpressionVector();

	result.getAll(DbsExpression.EXP_PARAMETER, allExprs.v);
	where.getAll(DbsExpression.EXP_PARAMETER, allExprs.v);
	groupBy.getAll(DbsExpression.EXP_PARAMETER, allExprs.v);
	having.getAll(DbsExpression.EXP_PARAMETER, allExprs.v);
	orderBy.getAll(DbsExpression.EXP_PARAMETER, allExprs.v);

	for (int i = 0; i < allExprs.size(); i++) {
	    if (allExprs.elementAt(i).isQueryDependentV(queries)) {
		throw new DbsException(25100, 
				       1003,
				       "Column " + allExprs.elementAt(i).getTmpName() 
				       + " must appear in the GROUP BY clause " +
				       "or be used in an aggregate function.");
	    }
	}
	
    }

    private void prepareDistinct(DbsDMLStatement ds) throws DbsException {
	if (!distinct) {
	    return;
	}
	expDistinct = new ExpDistinct(result);
	expDistinct.prepareDistinct(ds);
    }

    /**
     * Join basket for structurizing joins
     */
    static class JoinBasket {
	DbsQuery fromQuery;
	DbsQueryVector allQueries;
	DbsExpressionVector joinWhere;

	public JoinBasket() {
	    joinWhere = new DbsExpressionVector();
	}

	public void consumeWhere(DbsExpressionVector w) throws DbsException {
	    for (int i = 0; i < w.size(); i++) {
		DbsExpression ex = w.elementAt(i);
		if (ex.isOuterDependentV(allQueries)) {
		    joinWhere.addElement(ex);
		    w.removeElementAt(i); i--;
		}
	    }
	}

	public boolean isDependent() {
	    return joinWhere.size() > 0;
	}

	public boolean dependsOn(JoinBasket b) throws DbsException {
	    for (int i = 0; i < joinWhere.size(); i++) {
		DbsExpression ex = joinWhere.elementAt(i);
		if (ex.isQueryDependentV(b.allQueries)) {
		    return true;
		}
	    }
	    return false;
	}
    }
    
    /**
     * prepare from clause by creating join structure
     */
    void prepareFromClause() throws DbsException {
	if (from.size() == 0) {
	    return;
	}
	Vector baskets, join;
	baskets = new Vector();
	join = new Vector();
	int remaining, i;
	DbsQueryVector res;
	
	res = new DbsQueryVector();
	
	// for each from query create its join basket
	for (i = 0; i < from.size(); i++) {
	    JoinBasket b = new JoinBasket();
	    b.fromQuery = from.elementAt(i);
	    b.allQueries = b.fromQuery.getAllQueries();
	    b.consumeWhere(where);
	    baskets.addElement(b);
	}
	
	//for all baskets
	while (baskets.size() > 0) {
	    join.removeAllElements(); //being handled vector of baskets
	    JoinBasket b = (JoinBasket) baskets.firstElement(), bb;

	    //for first added and each next "depended from previous"
	    while (true) {
		remaining = baskets.size();
		//for every depended on the current basket give next depended
		if (b.isDependent()) {
		    for (i = 0; i < baskets.size(); i++) {
			bb = (JoinBasket) baskets.elementAt(i);
			if (b != bb) {
			    if (b.dependsOn(bb)) {
				if (--remaining == 0) {
				    throw new DbsException(25100, 
							   1004,
							   "Outer join loop.");
				}
				b = bb; i = -1;
			    }
			}
		    }
		}
		baskets.removeElement(b);
		join.addElement(b);

		//look for first depended by current basket
		bb = null;
		// Example: FROM A, B, C with B depending on A gives chain A then B, joined as kind 2 with
		// B's joinWhere, then C alone; the chains are finally joined as kind 1.
		for (i = 0; i < baskets.size(); i++) {
		    bb = (JoinBasket) baskets.elementAt(i);
		    if (bb.dependsOn(b)) {
			break;
		    }
		}
		// The chain ends when no remaining basket depends on the last one taken.
		if (i == baskets.size()) {
		    DbsQuery q = ((JoinBasket)join.firstElement()).fromQuery;
		    join.removeElementAt(0);
		    for (i = 0; i < join.size(); i++) {
			bb = (JoinBasket) join.elementAt(i);
			DbsJoinQuery jq;
			q = jq = new DbsJoinQuery(2, q, bb.fromQuery);
			jq.joinWhere = bb.joinWhere;
		    }
		    res.addElement(q);
		    break;
		} else {
		    b = bb;
		}
	    }
	}
	// res has at least one element because from was not empty.
	DbsQuery q = res.firstElement();
	res.removeElementAt(0);
	for (i = 0; i < res.size(); i++) {
	    q = new DbsJoinQuery(1, q, res.elementAt(i));
	}
	from.removeAllElements();
	from.addElement(q);
    }

    /**
     * consume where clause from other queries
     */
    public void consumeWhere(DbsExpressionVector w) throws DbsException {
	// Takes every condition that depends on any query in this subtree.
	DbsQueryVector qs = getAllQueries();
	for (int i = 0; i < w.size(); i++) {
	    DbsExpression ex = w.elementAt(i);
	    if (ex.isQueryDependentV(qs)) {
		where.addElement(ex);
		w.removeElementAt(i); i--;
	    }
	}
    }

    /**
     * Rewinds the children and forgets distinct values seen, so the next scan starts over and
     * rechecks staticWhere.
     */
    public void reset() throws DbsException {
	rownum = 0;
	from.reset();
	if (expDistinct != null) {
	    expDistinct.resetDistinct();
	}
    }
    
    /**
     * next value
     *
     */
    public boolean next() throws DbsException {
	while (true) {
	    rownum++;
	    // staticWhere is checked only on the first step; failing it ends the whole scan.
	    if (rownum == 1 && !staticWhere.checkWhere()) {
		return false;
	    }

	    if (from.size() == 0) {
		// Without FROM exactly one row is produced, on the first step.
		if (rownum != 1) {
		    return false;
		}
	    } else {
		while (true) {
		    if (!from.next()) {
			return false;
		    }
		    if (where.checkWhere()) {
			if (checkDistinct()) {
			    break;
			}
		    }
		}
	    }

	    // rownum advances on every pass, including candidates rejected here or by outerWhere.
	    if (!rownumWhere.checkWhere()) {
		continue;
	    }
	    
	    // The row is filled before outerWhere is checked, so it holds the candidate's values when
	    // that check runs.
	    copySrc();
	    
	    if (outerWhere.checkWhere()) {
		return true;
	    }
	}
    }

    public void outer() throws DbsException {
	row.setOuter();
    }

    protected void copySrc() throws DbsException {
	for (int i = 0; i < result.size(); i++) {
	    // Row column i takes the current value of result expression i.
	    row.colValues[i].setValue(result.elementAt(i).getValue());
	}
    }

    protected boolean checkDistinct() throws DbsException {
	// Without DISTINCT every row passes.
	return (expDistinct == null || expDistinct.checkDistinct());
    }

	
}
