/*
 * Evaluates the conditional functions that getFuncName names case, coalesce, decode and nullif,
 * chosen by id, over a vector of argument expressions. prepareType folds the types of every
 * position that can become the result. computeValue starts from null and copies in the first
 * argument that matches, so a call with no match yields null.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

public class FuncCase extends ExpVarArgExpression 
{
	public FuncCase( int id, DbsExpressionVector arg )
	{
		super( EXP_FUNC_CASE, id, arg );
	}
	
	public DbsType prepareType() throws DbsException
	{
		if( id == 29050 )
			return arg.elementAt(0).getType();
		else 
		{ 
			int i=0, s=1;
			
			// Start index and stride of the result positions: 29010 takes (condition, result)
			// pairs, so results sit at 1, 3, ...; 29020 and 29040 skip the leading operand and
			// start at 2.
			if( id == 29030 ) { i=0; s=1; }
			else if( id == 29040 ) { i=2; s=2; }
			else if( id == 29020 ) { i=2; s=2; }
			else if( id == 29010 ) { i=1; s=2; }
    
			DbsType t = arg.elementAt(i).getType();
			for( i+=s; i<arg.size(); i+=s )
				t = DbsType.preceding( t, arg.elementAt(i).getType() );

			// Folds the last argument in again, so a trailing default value counts even when the
			// stride steps over it.
			t = DbsType.preceding( t, arg.elementAt(arg.size()-1).getType() );

			return t;		
		}
	}

	public void computeValue() throws DbsException
	{
		value.setNull();
		
		if( id == 29050 )
		{
			DbsVariant v1,v2;
		
			v1 = arg.elementAt(0).getValue();
			v2 = arg.elementAt(1).getValue();

			int cmp = DbsVariant.compare( v1, v2 );
			// The result stays null when both values compare equal; otherwise it is the first
			// argument.
			if( cmp != 0 )
				value.setValue( v1 );
		}
		else if( id == 29030 )
		{
			DbsVariant v;
		
			for( int i=0; i<arg.size(); i++ )
			{
				v = arg.elementAt(i).getValue();
				if( !v.isNull() ) 
				{	
					value.setValue( v ); 
					break; 
				}
			}
		}
		else if( id == 29040 ||id == 29020)
		{
			DbsVariant v0,v1;
			v0 = arg.elementAt(0).getValue();

			int i = 1;
			// After the operand come (match, result) pairs, and the loop stops before the last
			// element so i+1 stays in range. With [x,a,r1,b,r2,d] it tests a and b, ends at i=5
			// and returns d as the default; with five elements it ends at i=5 and the result stays
			// null.
			for( ; i<arg.size()-1; i+=2 )
			{
				v1 = arg.elementAt(i).getValue();
				if( DbsVariant.compare(v0,v1) == 0 )
				{
					value.setValue( arg.elementAt(i+1).getValue() );
					return;
				}
			}
			if( i < arg.size() )
				value.setValue( arg.elementAt(i).getValue() );
		}
		else // case with conditions
		{
			int i = 0;
			// Here the pairs are (condition, result) from index 0, with getBool()==1 taken as
			// true, and a lone trailing element is the else value.
			for( ; i<arg.size()-1; i+=2 )
				if( arg.elementAt(i).getBool() == 1 )
				{
					value.setValue( arg.elementAt(i+1).getValue() );
					return;
				}
			if( i < arg.size() )
				value.setValue( arg.elementAt(i).getValue() );
		}
	}
	
	public String getTmpName() { return getFuncName(); }
	
	String getFuncName()
	{
		if( id == 29010 ) return "case";
		if( id == 29020 ) return "case";
		if( id == 29030 ) return "coalesce";
		if( id == 29040 ) return "decode";
		if( id == 29050 ) return "nullif";
		return null;
	}
}
