/*
 * Implements cast, to_char, to_date, to_integer and to_timestamp as one expression whose result
 * type prepareType chooses by id. computeValue hands the single argument's value to the result
 * unchanged, and this class does no conversion of its own.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;

public class FuncCast extends ExpArgFunction 
{
	DbsType t;

	public FuncCast( int id, DbsExpression arg1, DbsType type )
	{
		super( EXP_FUNC_CAST, id, arg1, null, null );
		this.t = type;
	}

	public boolean isEqual( DbsExpression ex ) throws DbsException
	{
		if( !super.isEqual(ex) ) return false;
		FuncCast exp = (FuncCast)ex;
		// The same reference counts as equal, including both null; otherwise the target types must
		// agree on type code, length and scale.
		if( t == exp.t ) return true;		
		if( t == null || exp.t == null ) return false;
		return t.type == exp.t.type && t.length == exp.t.length && t.scale == exp.t.scale;
	}

	public DbsType prepareType() throws DbsException
	{
		if( id == 30410 ) return t;
		// to_char sizes its VARCHAR by the argument's display size.
		if( id == 30420 ) return new DbsType( DbsType.VARCHAR, arg1.getType().getDisplaySize() );
		if( id == 30430 ) return DbsType.dateType;
		if( id == 30440 ) return DbsType.integerType;
		if( id == 30450 ) return DbsType.datetimeType;
		return null;
	}

	public void computeValue() throws DbsException
	{
		value.setValue( arg1.getValue() );
	}

	public String getFuncName()
	{
		if( id == 30410 ) return "cast";
		if( id == 30420 ) return "to_char";
		if( id == 30430 ) return "to_date";
		if( id == 30440 ) return "to_integer";
		if( id == 30450 ) return "to_timestamp";
		return null;
	}
}
