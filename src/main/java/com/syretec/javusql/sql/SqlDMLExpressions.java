/*
 * Turns the token stream of the shared tokenizer t into DbsExpression trees using operator
 * precedence with two stacks: arg holds finished operands and op holds pending operator ids.
 * getExpression drives the loop. getFunction, getCaseExpression and getFlatFunc build operands,
 * and createExp pops operands off arg to build each operator node. getSubQueryFunction and
 * createScalarIn handle the forms that read a parenthesised subquery or value list. Every parser
 * here leaves t positioned so that its caller reads the token that ended it, which is why
 * getExpression ungets its final token.
 */
package com.syretec.javusql.sql;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.expressions.DbsExpression;
import com.syretec.javusql.expressions.DbsExpressionVector;
import com.syretec.javusql.expressions.DbsSubQueryExpression;
import com.syretec.javusql.expressions.ExpBetween;
import com.syretec.javusql.expressions.ExpComparison;
import com.syretec.javusql.expressions.ExpComparisonIs;
import com.syretec.javusql.expressions.ExpConcatenation;
import com.syretec.javusql.expressions.ExpLike;
import com.syretec.javusql.expressions.ExpLiteral;
import com.syretec.javusql.expressions.ExpLogicalAND;
import com.syretec.javusql.expressions.ExpLogicalNOT;
import com.syretec.javusql.expressions.ExpLogicalOR;
import com.syretec.javusql.expressions.ExpMathOperator;
import com.syretec.javusql.expressions.ExpParameter;
import com.syretec.javusql.expressions.ExpScalarIn;
import com.syretec.javusql.expressions.ExpUnaryMinus;
import com.syretec.javusql.expressions.FuncAggregate;
import com.syretec.javusql.expressions.FuncCase;
import com.syretec.javusql.expressions.FuncCast;
import com.syretec.javusql.expressions.FuncDateTime;
import com.syretec.javusql.expressions.FuncGroupNum;
import com.syretec.javusql.expressions.FuncMath;
import com.syretec.javusql.expressions.FuncRound;
import com.syretec.javusql.expressions.FuncSequence;
import com.syretec.javusql.expressions.FuncSysCols;
import com.syretec.javusql.expressions.FuncText;
import com.syretec.javusql.expressions.FuncTimeCols;
import com.syretec.javusql.query.DbsTopLevelQuery;

import java.util.Vector;

/**
 * Parses SQL expressions (class for parsing of SQL queries) 
 **/
public abstract class SqlDMLExpressions extends SqlDDL
{
	/**
	* start symbol
	**/
	@Override
	protected abstract DbsTopLevelQuery getSelectQuery() throws DbsException;

	/**
	* Parses expression.
	* @param expType - if 1, a lone asterisk is accepted as the expression
	*/
	protected DbsExpression getExpression(int expType) throws DbsException
	{
		// type0 has every bit set except 0x40, so type0|0x40 is -1; type is reset to type0
		// wherever an operand is expected (start, after an opening parenthesis, after most
		// operators) and switched after an operand.
		int type0=-65, type=type0;
		Vector arg=new Vector();
		Vector op=new Vector();
		// parLevel counts opening parentheses pushed on op; a closing 3020 at level 0 is not ours
		// and ends the expression.
		for (int parLevel=0;;)
		{
			t.getToken(type);
			if (type==type0)
			{//at start only
				if (t.id==41201&&expType==1)
				{
					if (arg.size()>0||op.size()>0) t.throwSyntaxError(12600,1001);
					return new ExpParameter(null, "*");
				}
			}
			type=type0|0x40;
			if (t.id==2020)
			{
				String first=t.token.toString();
				// A name followed by 3080 and another token becomes a qualified reference, a
				// qualified asterisk or a qualified system column.
				t.getToken(64);
				if (t.id==3080)
				{
					t.getToken();
					if (t.id==2020)
					{
						arg.addElement(new ExpParameter(first, t.token.toString()));
					}
					else if (t.id==41201&&expType==1)
					{
						if (arg.size()>0||op.size()>0) t.throwSyntaxError(12600,1002);
						return new ExpParameter(first, "*");
					}
					else if (t.typeOf(2048))
					{
						arg.addElement(new FuncSysCols(t.id, first));
					}
					else t.throwSyntaxError(12600,1003);
				}
				else if (t.id==3010)
				{
					arg.addElement(getFunction(first, expType));
				}
				else
				{
					// Push back the token after a plain name so the loop reprocesses it as an
					// operator.
					t.ungetToken();
					arg.addElement(new ExpParameter(null,first));
				}
			}
			else if (t.typeOf(32))
			{
				arg.addElement(new ExpLiteral(getLiteral()));
			}
			else if (t.typeOf(2048))
			{
				arg.addElement(getFlatFunc(t.id));
			}
			else if (t.id==1063)
			{
				arg.addElement(getCaseExpression(expType));
			}
			else if (t.id==41601||t.id==41602||t.id==41603)
			{
				// At operand position these ids go through createExp to getSubQueryFunction, which
				// reads the parenthesised subquery itself.
				arg.addElement(createExp(t.id, op, arg));
			}
			else if (t.typeOf(448))
			{//operator
				if (t.id==3010)
				{//subquery or opening parenthesis
					// A 1370 right after the parenthesis starts a subquery, which must yield
					// exactly one column and be closed by 3020.
					if (t.getToken()==1370)
					{
						DbsTopLevelQuery query =getSelectQuery();
						if (query.result.size()!=1) t.throwSyntaxError(12600,1005);
						if (t.getToken()!=3020) t.throwSyntaxError(12600,1006);
						arg.addElement(new DbsSubQueryExpression(query, false, 0, null));
						continue;
					}
					else
					{
						t.ungetToken();
						op.addElement(new Integer(3010));
						type=type0; parLevel++;
						continue;
					}
				}
				else if (t.id==3020&&parLevel==0)
				{//possibly function call parameters
					break ;
				}
				else if (t.id==3020)
				{
					parLevel--;
					// Reduce pending operators until the matching 3010 is popped.
					for (;op.size()!=0;)
					{
						Integer rec=(Integer)op.lastElement();
						int lastop=(rec!=null?rec.intValue():49999);
						op.setSize(op.size()-1);
						if (lastop==3010) break;
						arg.addElement(createExp(lastop, op, arg));
					}
				}
				else if (t.typeOf(192))
				{
					// Lower id/100 means tighter binding: a stacked operator is reduced while its
					// group is not above the incoming one, e.g. math 41001 (group 410) over a
					// stacked AND 44801 (group 448) stops because 448>410, so the math operator is
					// pushed and binds first.
					if (t.id!=40101) type=type0; //outer join marker follows an identifier
					// reduce operators of not lower priority
					for (;op.size()!=0;)
					{
						Integer rec=(Integer)op.lastElement();
						int lastop=rec.intValue();
						// Consecutive NOT (44701) operators do not reduce each other, so they
						// stack and apply right to left.
						if (lastop==3010||lastop/100>t.id/100||(lastop==44701)&&lastop==t.id) break;
						op.setSize(op.size()-1);
						// A stacked 42401/42403 may only be closed by the incoming 44801, which is
						// absorbed: the operator becomes the three-operand 42402/42404
						// (ExpBetween) and is pushed in place of the 44801.
						if (lastop==42401||lastop==42403)
						{
							if (t.id!=44801) t.throwSyntaxError(12600,1007);
							t.id=lastop+1; break;
						}
						else if (t.id==42601&&(lastop==42501||lastop==42503))
						{
							t.id=lastop+1; break;
						}
						arg.addElement(createExp(lastop, op, arg));
					}
					// 41604 is built at once, taking the preceding operand from arg as its left
					// side.
					if (t.id==41604) arg.addElement(createExp(t.id, op, arg));
					else op.addElement(new Integer(t.id));
				}
				else break;
			}
			else break;
		}
		// Reduce whatever is still stacked, innermost last-pushed first.
		for (;op.size()>0;)
		{
			Integer rec=(Integer)op.lastElement();
			int lastop=rec.intValue();
			op.setSize(op.size()-1);
			arg.addElement(createExp(lastop, op, arg));
		}
		// A well-formed expression collapses to exactly one tree.
		if (arg.size()!=1) t.throwSyntaxError(12600,1008);
		t.ungetToken();
		return (DbsExpression)arg.firstElement();
	}

	private DbsExpression getFlatFunc(int id)
	{
		// Reads t.id rather than id; callers pass t.id, so both agree.
		if (id>=20010&&id<=20080) return new FuncSysCols(t.id, null);
		return new FuncTimeCols(t.id);
	}

	private DbsExpression getFunction(String first, int expType) throws DbsException
	{
		DbsExpression result=null, arg1=null, arg2=null, arg3=null;
		DbsTokenizer.Keyword keyword=t.function(first);
		// Unknown names keep id 2040, which matches no range below, so their arguments are parsed
		// and then error 1010 is raised; requiredArgs is the low four bits of the keyword type.
		int id=2040, requiredArgs=0;
		if (keyword!=null)
		{
			id=keyword.id;
			requiredArgs=keyword.type&0x0F;
		}
		if (id>=23010&&id<=23070)
		{
			boolean distinct=false, asterisk=false;
			t.getToken();
			// 23020 accepts an asterisk in place of an argument, 1140 marks distinct, and 41603 is
			// consumed and ignored.
			if (id==23020&&t.id==41201) asterisk=true;
			else if (t.id==1140) distinct=true;
			else if (t.id!=41603) t.ungetToken();
			if (!asterisk) arg1=getExpression(expType);
			result= new FuncAggregate(id, arg1, distinct, asterisk);
		}
		else if (id==30090)
		{
			// The next name must map to a function id in 30010..30080; that inner id, not 30090,
			// is passed to FuncDateTime.
			if (t.getToken()!=2020) t.throwSyntaxError(12600,1028);
			keyword=t.function(t.token.toString());
			if (keyword==null||keyword.id<30010||keyword.id>30080) t.throwSyntaxError(12600,1029);
			if (t.getToken()!=1180) t.throwSyntaxError(12600,1030);
			arg1=getExpression(expType);
			result= new FuncDateTime(keyword.id, arg1);
		}
		else if (id==30410)
		{
			arg1=getExpression(expType);
			if (t.getToken() !=1035) t.throwSyntaxError(12600,1031);
			DbsType type=getType(null);
			t.ungetToken();
			result= new FuncCast(id, arg1, type);
		}
		else
		{
			// Arguments are separated by 3070; an immediate 3020 gives an empty list, which still
			// must meet requiredArgs.
			DbsExpressionVector operands=new DbsExpressionVector();
			if (t.getToken()!=3020)
			{
				t.ungetToken(); 
				do
				{
					operands.addElement(getExpression(expType));
				}
				while (t.getToken()==3070);
			}
			if (operands.size()<requiredArgs) t.throwSyntaxError(12600,1025);
			t.ungetToken();
			if (operands.size()>0) arg1=operands.elementAt(0);
			if (operands.size()>1) arg2=operands.elementAt(1);
			if (operands.size()>2) arg3=operands.elementAt(2);
			if (id>=26010&&id<=26350) result= new FuncMath(id, arg1, arg2);
			else if (id==27010||id==27020) result= new FuncRound(id, arg1, arg2);
			else if (id>=28010&&id<=28150) result= new FuncText(id, arg1, arg2, arg3);
			else if (id>=29010&&id<=29050) result= new FuncCase(id, operands);
			else if (id==29110||id==29120) result= new FuncGroupNum(id, arg1);
			else if (id>=30010&&id<=30100) result= new FuncDateTime(id, arg1);
			else if (id>=30420&&id<=30450) result= new FuncCast(id, arg1, null);
			else if (id>=30610&&id<=30630) result= new FuncSequence(id, arg1, arg2, arg3); 
			else t.throwSyntaxError(12600,1010);
		}
		// All branches must stop just before the 3020; getExpression stops on it at parLevel 0 and
		// ungets it.
		if (t.getToken() != 3020) t.throwSyntaxError(12600,1011);
		return result;
	}

	private DbsExpression getCaseExpression(int expType) throws DbsException
	{
		// operands holds an optional leading subject (id 29020 only), then condition/result pairs,
		// then an optional default, e.g. subject x with one pair gives [x, cond, result].
		DbsExpressionVector operands=new DbsExpressionVector();
		int id;
		if (t.getToken()==1475) id=29010;
		else
		{
			id=29020; t.ungetToken(); 
			operands.addElement(getExpression(expType));
			t.getToken();
		}
		for(;t.id==1475;)
		{
			operands.addElement(getExpression(expType));
			if (t.getToken() !=1405) t.throwSyntaxError(12600,1026);
			operands.addElement(getExpression(expType));
			t.getToken();
		}
		if (t.id==1160)
		{
			operands.addElement(getExpression(expType));
			t.getToken();
		}
		// 1165 must close the expression; nothing else ends it.
		if (t.id!=1165) t.throwSyntaxError(12600,1027);
		return new FuncCase( id, operands); 
	}

	private DbsExpression getSubQueryFunction(int id, Vector op, Vector arg) throws DbsException
	{
		// With 41601 there is no left operand and cmp keeps its default 43601.
		int cmp=43601; DbsExpression arg1=null;
		if (id==41602||id==41603)
		{
			if (op.size()==0) t.throwSyntaxError(12600,1012);
			cmp=((Integer)op.lastElement()).intValue();
			op.setSize(op.size()-1);
			// The popped operator must be a comparison in the ExpComparison range 43601..43606.
			if (cmp<43601||cmp>43606) t.throwSyntaxError(12600,1013);
		}
		if (id==41602||id==41603||id==41604)
		{
			if (arg.size()<1) t.throwSyntaxError(12600,1014);
			arg1=(DbsExpression)arg.lastElement();
			arg.setSize(arg.size()-1);
		}
		if (t.getToken()!=3010) t.throwSyntaxError(12600,1015);
		// For 41604, a parenthesis not followed by 1370 starts a value list instead of a subquery.
		if (t.getToken() !=1370)
		{
			if (id ==41604) return createScalarIn(arg1);
			t.throwSyntaxError(12600,1016);
		}
		DbsTopLevelQuery query =getSelectQuery();
		if (t.getToken()!=3020) t.throwSyntaxError(12600,1017);
		// inverted comparison, negated below
		if (id==41603) cmp=87207-cmp;
		DbsExpression expr=new DbsSubQueryExpression(query, true, cmp, arg1);
		if ((id==41602||id==41603||id==41604)&&query.result.size()!=1) t.throwSyntaxError(12600,1018);
		if (id==41603) expr=new ExpLogicalNOT(expr);
		return expr;
	}

	DbsExpression createScalarIn(DbsExpression arg) throws DbsException
	{
		DbsExpressionVector values=new DbsExpressionVector();
		values.addElement(arg);
		for (t.ungetToken();;)
		{
			values.addElement(getExpression(3));
			if (t.getToken()!=3070) break;
		}
		if (t.id!=3020) t.throwSyntaxError(12600,1019);
		return new ExpScalarIn(values);
	}

	DbsExpression createExp(int id, Vector op, Vector arg) throws DbsException
	{
		// The subquery forms manage their own operands and tokens, so they bypass the arity table
		// below.
		if (id==41604||t.id==41601||t.id==41602||t.id==41603) return getSubQueryFunction( id, op, arg);
		int args=0;
		DbsExpression f=null, f1=null, f2=null;
		if (id==44701||id==40101||id==40201||id==40202) args=1;
		else if (id==41401
				||(id>=43601&&id<=43606)
				||id==44801
				||id==44901
				||(id>=41001&&id<=41302)
				||id==42501 
				||id==42503
				||id==41501
				||id==41502) args=2;
		else if (id==42402||id==42404||id==42502||id==42504) args=3;
		// Operands come off the top of arg in source order: with [a,b,c] and three args, f1=a,
		// f2=b, f=c, and arg becomes empty.
		if (args>0)
		{
			int count=arg.size();
			if (count<args) t.throwSyntaxError(12600,1020);
			switch (args)
			{
			case 1:
				f1=(DbsExpression)arg.elementAt(count-1); break;
			case 2: 	
				f1=(DbsExpression)arg.elementAt(count-2);
				f2=(DbsExpression)arg.elementAt(count-1); break;
			case 3:
				f1=(DbsExpression)arg.elementAt(count-3);
				f2=(DbsExpression)arg.elementAt(count-2);
				f=(DbsExpression)arg.elementAt(count-1);
				break;
			}
			arg.setSize(count-args);
		}
		if (id==41401) return new ExpConcatenation(f1, f2);
		else if (id>=43601&&id<=43606) return new ExpComparison(id, f1, f2);
		else if (id==44801) return new ExpLogicalAND(f1, f2);
		else if (id==44901) return new ExpLogicalOR(f1, f2);
		else if (id==44701) return new ExpLogicalNOT(f1);
		else if (id==41501||id==41502)
		{
			// The right side of 41501/41502 must be a constant; its boolean value is stored, and
			// 41502 negates the test.
			if (!f2.isConst()) t.throwSyntaxError(12600,1021);
			return new ExpComparisonIs(id==41502, f1, f2.getBool());
		}
		else if (id==42501||id==42502) return new ExpLike(false, f1, f2, f);
		else if (id==42503||id==42504) return new ExpLike(true, f1, f2, f);
		else if (id==42402||id==42404) return new ExpBetween(id==42404, f1, f2, f);
		else if (id>=41001&&id<=41302) return new ExpMathOperator(id, f1, f2);
		else if (id==40101)
		{
			if (!f1.isParameter()) t.throwSyntaxError(12600,1022);
			((ExpParameter)f1).outerJoin=true;
			return f1;
		}
		else if (id==40202) return f1;
		else if (id==40201)
		{
			// A numeric literal is negated in place, so -5 becomes a single literal rather than an
			// ExpUnaryMinus node.
			if (f1.isConstNumLiteral()) 
			{
				DbsVariant.negate(((ExpLiteral)f1).getValue(), ((ExpLiteral)f1).getValue());
				return f1;
			}
			return new ExpUnaryMinus(f1);
		}
		t.throwSyntaxError(12600,1023);
		return null;
	}

}
