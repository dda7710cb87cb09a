package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.dbms.DbsRow;
import com.syretec.javusql.query.DbsQuery;

/**
 * Expression for LIKE operator.
 */
public class ExpLike extends ExpIndexComparison {
	/**
	 * Special pattern string used for optimization of match run.
	 */
	char[] pat1;

	/**
	 * Special pattern string used for optimization of match run.
	 */
	String[] pat2;

	/**
	 * Number of prepared pattern elements.
	 */
	int patlen = 0;

	/**
	 * Flag that indicates that the pattern is constant.
	 */
	boolean constPattern = false;

	/**
	 * Flag that indicates if the last prepared pattern is null.
	 */
	boolean isNull = false;

	/** Escape parameter present flag. */
	boolean isEscape;

	/** Negation flag. */
	boolean negation;

	/**
	 * Constructs an expression for LIKE operator.
	 */
	public ExpLike(boolean negation, DbsExpression arg1, DbsExpression arg2, DbsExpression arg3) {
		super(EXP_LIKE, negation ? 0 : 1, arg1, arg2, arg3);
		isEscape = arg3 != null;
		this.negation = negation;
	}

	public int getBool() throws DbsException {
		if (!constPattern)
			preparePattern(); // dynamic pattern was not computed in
		// prepareAfterRefs
		if (isNull)
			return -1;
		DbsVariant v1 = arg1.getValue();
		if (v1.isNull())
			return -1;
		boolean ret = match(v1.getString());
		if (negation)
			ret = !ret;
		return ret ? 1 : 0;
	}

	/**
	 * When pattern and escape are constant the pattern is built once here. Otherwise getBool
	 * rebuilds it on every evaluation.
	 */
	public void prepareAfterRefs() throws DbsException {
		constPattern = arg2.isConst() && (!isEscape || arg3.isConst()); // may
		// convert
		// to
		// const
		// after
		// references
		if (constPattern)
			preparePattern();
		super.prepareAfterRefs();
	}

	/**
	 * Auxiliary method for pattern string transformation to special form used
	 * for optimization of match run.
	 */
	private void preparePattern() throws DbsException {
		// Splits the pattern into pat1 tokens: '%', '_' or 'c' for a literal run, whose lowercased
		// text is stored in pat2 at the same index. For example "ab%c_" gives c,%,c,_ with pat2
		// "ab" and "c". There are never more tokens than characters, which sizes both arrays.
		String esc = null;
		// Reset first so an earlier null pattern does not stay set.
		isNull = false;
		DbsVariant v2 = arg2.getValue();
		if (v2.isNull()) {
			isNull = true;
			return;
		}
		if (isEscape) {
			DbsVariant v3 = arg3.getValue();
			if (v3.isNull()) {
				isNull = true;
				return;
			}
			esc = v3.getString();
		}
		String s = v2.getString();
		char c, cesc = '\0';
		if (isEscape) {
			// The escape must be exactly one character and may only come before '%' or '_'. An
			// escape followed by the escape character itself is rejected.
			if (esc.length() != 1)
				throw new DbsException(20100, 1001, "Invalid escape character.");
			cesc = esc.charAt(0);
		}
		pat1 = new char[s.length()];
		pat2 = new String[s.length()];
		patlen = 0;
		boolean wasEsc = false;
		StringBuilder b = new StringBuilder(200);
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (wasEsc) {
				wasEsc = false;
				if (c == '%' || c == '_')
					b.append(c);
				else
					throw new DbsException(20100, 1002, "Invalid escape sequence.");
			} else if (isEscape && c == cesc) {
				wasEsc = true;
				continue;
			} else if (c == '%' || c == '_') {
				if (b.length() > 0) {
					pat1[patlen] = 'c';
					pat2[patlen++] = b.toString().toLowerCase();
					b.setLength(0);
				}
				pat1[patlen++] = c;
				continue;
			} else
				b.append(c);
		}
		if (b.length() > 0) {
			pat1[patlen] = 'c';
			pat2[patlen++] = b.toString().toLowerCase();
		}
	}

	/**
	 * Attempts to match this like expression for specified string.
	 * 
	 * @param s
	 *            string string to be matched.
	 * @return true if match is possible
	 */
	private boolean match(String s) {
		// Matching ignores case because the string and pat2 are both lowercased. wild records a
		// pending '%', so the next literal run may start anywhere from j on; without it the run
		// must start exactly at j. '_' moves on one character.
		int j = 0, slen = s.length();
		boolean wild = false;
		String e;
		s = s.toLowerCase();
		for (int i = 0; i < patlen; i++) {
			if (pat1[i] == '%') {
				wild = true;
			} else if (pat1[i] == '_') {
				j++;
			} else {
				e = pat2[i];
				if (wild) {
					if (i == patlen - 1)
						j = s.length() - e.length() >= j && s.endsWith(e) ? s.length() - e.length() : -1;
					else
						j = s.indexOf(e, j);
					if (j == -1)
						return false;
				} else if (!s.startsWith(e, j))
					return false;
				wild = false;
				j += e.length();
			}
			// Once the string is used up, only '%' tokens may remain.
			if (j == slen) {
				while (++i < patlen)
					if (pat1[i] != '%')
						return false;
				return true;
			}
		}
		// A trailing '%' accepts any remainder; otherwise the whole string must be used up.
		return wild || j == slen;
	}

	public int isIndexComp(DbsQuery srcQuery, int columnNo, boolean isAscending) {
		// Index use needs a constant pattern that starts with a literal run, because pat2[0] is
		// the fixed prefix the key is compared against.
		if (!constPattern || pat1 == null || pat1.length == 0 || pat1[0] != 'c')
			return IC_NONE;
		if (!equalParam(arg1, srcQuery, columnNo))
			return IC_NONE;
		if (arg2.isQueryDependent(srcQuery))
			return IC_NONE;
		if (arg3 != null && arg3.isQueryDependent(srcQuery))
			return IC_NONE;
		return IC_LIKE;
	}

	public int indexCompare() throws DbsException {
		DbsVariant v = arg1.getValue();
		// Compares only as many leading key characters as the prefix has, ignoring case. Key
		// "Abcd" with prefix "ab" compares "Ab" and gives 0.
		String s1 = v.getString(), s2 = pat2[0];
		if (s1.length() > s2.length())
			s1 = s1.substring(0, s2.length());
		return s1.compareToIgnoreCase(s2);
	}

	public boolean paramIsNull() throws DbsException {
		// Reports the null state of the last prepared pattern; it does not evaluate the arguments
		// again.
		return isNull;
	}

	public boolean keyIsNull() throws DbsException {
		return arg1.getValue().isNull();
	}

	public ExpIndexComparison getCommitCopy(DbsRow commitRow) {
		ExpParameter p1 = (ExpParameter) arg1;
		ExpCommitParam cp1 = new ExpCommitParam(commitRow, p1.srcColumn);
		return new ExpLike(negation, cp1, arg2, arg3);
	}
}
