/*
 * Base of the expression tree. Each node carries a kind code in expType, and every isXxx predicate
 * funnels into the single hook is(type, param). Evaluation goes through getValue and through
 * getBool, which uses three-valued logic, while getType is left to subclasses. The tree walks
 * getAll, replaceAll and prepareAfterRefs default to leaf behaviour here, so a node without
 * children answers only for itself.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.query.DbsQuery;
import com.syretec.javusql.query.DbsQueryVector;

import java.util.Vector;

public abstract class DbsExpression {
	/**
	 * Results of getBool in three-valued logic; BOOL_UNKNOWN is also the default for nodes that do
	 * not evaluate to a boolean.
	 */
	static final int BOOL_TRUE		= 1;
	static final int BOOL_FALSE		= 0;
	static final int BOOL_UNKNOWN	= -1;

	/**
	 * Flag bits OR-ed into IS_ codes: a PROP_AND property holds for a node with arguments only
	 * when every argument has it, and a PROP_OR property holds when any one argument has it.
	 */
	static final int PROP_AND				= 0x10000000;
	static final int PROP_OR				= 0x20000000;
	static final int PROP					= 0x30000000;

	/**
	 * Codes passed to is(); IS_CONST carries PROP_AND and the dependency codes carry PROP_OR, so
	 * argument-bearing nodes combine them across their arguments.
	 */
	static final int IS_ASTERISK			= 1;
	static final int IS_AND					= 2;
	static final int IS_PARAMETER			= 3;
	static final int IS_CONST_INT			= 4;
	static final int IS_CONST				= PROP_AND|5;
	static final int IS_CONST_NUM			= 6;
	static final int IS_INDEX_COMP			= 7;
	static final int IS_DEP_ROWNUM			= PROP_OR|13;
	static final int IS_DEP_QUERY			= PROP_OR|14;
	static final int IS_DEP_OUTER			= PROP_OR|15;
	static final int IS_DEP_SUBQUERY		= PROP_OR|16;

	protected static DbsType rowPtrType = new DbsType (DbsType.VARCHAR, 16);

	/**
	 * Kind codes stored in expType; getAll collects the nodes whose code equals the requested one.
	 */
	static final int EXP_AGGREGATE			=10;
	static final int EXP_BETWEEN			=15;
	static final int EXP_CONCATENATION		=20;
	static final int EXP_COMPARISON			=30;
	static final int EXP_COMPARISONIS		=40;
	static final int EXP_DISTINCT			=50;
	static final int EXP_LIKE				=60;
	static final int EXP_LITERAL			=70;
	static final int EXP_LOGICALAND			=80;
	static final int EXP_LOGICALNOT			=90;
	static final int EXP_LOGICALOR			=100;
	static final int EXP_MATHEXP			=110;
	public static final int EXP_PARAMETER	=120;
	static final int EXP_SCALARINEXP		=130;
	static final int EXP_STRFUNC1			=140;
	static final int EXP_SUBQUERYEXPRESSION =150;
	static final int EXP_SYSCOLS			=160;
	static final int EXP_ROWNUM				=170;
	static final int EXP_COMMIT_PARAM		=180;
	static final int EXP_UNARY_MINUS		=190;
	static final int EXP_FUNC_MATH			=200;
	static final int EXP_FUNC_ROUND			=210;
	static final int EXP_FUNC_TEXT			=220;
	static final int EXP_FUNC_CASE			=230;
	static final int EXP_FUNC_GROUP_NUM		=240;
	static final int EXP_TIMECOLS			=250;
	static final int EXP_FUNC_DATETIME		=260;
	static final int EXP_FUNC_CAST			=270;
	static final int EXP_FUNC_SEQ			=280;

	/**
	 * Pseudo-kinds for getAll that no EXP_ code equals, so the base getAll never matches them.
	 */
	static final int GET_AGTARGS			=5010;
	static final int GET_L2AGT				=5020;

	public int expType;

	public DbsExpression (int expType) {
		this.expType = expType;
	}

	public abstract boolean isEqual(DbsExpression ex) throws DbsException;
	/**
	 * Leaf version: adds only this node when its kind matches; nodes with children extend it to
	 * recurse.
	 */
	public void getAll (int type, Vector all) {
		if (type == expType) all.addElement (this);
	}
	public abstract DbsType getType () throws DbsException;
	public DbsVariant getValue () throws DbsException {
		return null;
	}
	public int getBool () throws DbsException {
		return BOOL_UNKNOWN;
	}
	/**
	 * Single hook behind all the isXxx predicates; a leaf reports no property, and param carries
	 * the query for the dependency checks.
	 */
	public boolean is (int type, Object param) {
		return false;
	}

	public boolean isAnd () {
		return is (IS_AND, null);
	}
	public boolean isConst () {
		return is (IS_CONST, null);
	}	
	public boolean isConstIntLiteral () {
		return is (IS_CONST_INT, null);
	}
	public boolean isConstNumLiteral () {
		return is (IS_CONST_NUM, null);
	}
	public boolean isAsterisk () {
		return is (IS_ASTERISK, null);
	}	
	public boolean isParameter () {
		return is (IS_PARAMETER, null);
	}	
	
	public boolean isRownumDependent () {
		return is (IS_DEP_ROWNUM, null);
	}
	
	public boolean isQueryDependent (DbsQuery query) {
		return is (IS_DEP_QUERY, query);
	}

	public boolean isOuterDependent (DbsQuery query) {
		return is (IS_DEP_OUTER, query);
	}

	public boolean isSubQueryDependent () {
		return is (IS_DEP_SUBQUERY, null);
	}
	public boolean isIndexComparison () {
		return is (IS_INDEX_COMP, null);
	}
	/**
	 * True if the expression depends on at least one query in the vector; an empty vector gives
	 * false.
	 */
	public boolean isQueryDependentV (DbsQueryVector v) {
		for (int i=0; i<v.size (); i++) {
			if (isQueryDependent (v.elementAt (i)))
				return true;
		}
		return false;
	}
	public boolean isOuterDependentV (DbsQueryVector v) {
		for (int i=0; i<v.size (); i++) {
			if (isOuterDependent (v.elementAt (i)))
				return true;
		}
		return false;
	}
	
	/**
	 * A leaf has height 1; DbsExpressionVector.replaceAll uses heights to replace larger subtrees
	 * first.
	 */
	public int getHeight () {
		return 1;
	}
	
	public void prepareAfterRefs () throws DbsException {
	}
	
	/**
	 * No-op for leaves: a match on the leaf itself is handled by its parent or vector, which holds
	 * the reference.
	 */
	public void replaceAll (DbsExpression find, DbsExpression with) throws DbsException {
	}
	
	public String getTmpName () {
		return "exp";
	}	
}
