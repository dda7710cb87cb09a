/*
 * Numbers rows by runs of equal argument values: group_num counts the runs, and group_row counts
 * rows within the current run. prepareType resets the shared last and count state, so it must run
 * before the rows are evaluated in order.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

public class FuncGroupNum extends ExpArgFunction 
{
	DbsVariant last;
	int count=0;

	public FuncGroupNum( int id, DbsExpression arg1 )
	{
		super( EXP_FUNC_GROUP_NUM, id, arg1, null, null );
	}
	
	public DbsType prepareType() throws DbsException
	{
		last = new DbsVariant( arg1.getType() );
		count = 0;
		return DbsType.integerType;
	}

	public void computeValue() throws DbsException
	{
		boolean next;
		DbsVariant v = arg1.getValue();

		// The first row always starts a run, because count is still 0.
		next = count == 0 || DbsVariant.compare( last, v ) != 0;
		if( next ) last.setValue( v );

		if( id == 29110 )
		{
			// On a row in the same run, value is left as it was, which repeats the run number.
			if( next )
				value.setInteger( ++count );
		}
		else 
		{
			// For A, A, B this yields 1, 2, 1.
			if( next ) count = 1;
			else count ++;
			value.setInteger( count );
		}
	}

	public String getFuncName()
	{
		if( id == 29110 ) return "group_num";
		if( id == 29120 ) return "group_row";
		return null;
	}
}
