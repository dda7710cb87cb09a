/*
 * Evaluates the sequence functions currval, nextval and setval through the statement's main data
 * connection. prepareSetRef must run first to bind that connection. computeValue then passes the
 * sequence name and the optional integer arguments to DbsDataConnection.sequence.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.dbms.DbsDataConnection;
import com.syretec.javusql.query.DbsDMLStatement;

public class FuncSequence extends ExpArgFunction 
{
	DbsDataConnection dc;
	public FuncSequence( int id, DbsExpression arg1, DbsExpression arg2, DbsExpression arg3 )
	{
		super( EXP_FUNC_SEQ, id, arg1, arg2, arg3 );
	}

	public DbsType prepareType() throws DbsException
	{
		return DbsType.bigintType;
	}

	public void computeValue() throws DbsException
	{
		long c=1, step=1;

		// nextval asks the connection on every evaluation, while the other ids ask only while
		// value is still null, so their first result is reused.
		if( id == 30620 ||	value.isNull() )
		{
			String s = arg1.getValue().getString();
			if( argnum >= 2 ) c = arg2.getValue().getInteger();
			// The second and third arguments default to 1 when absent.
			if( argnum >= 3 ) step = arg3.getValue().getInteger();
			value.setInteger( dc.sequence( id, s, c, step ) );
		}
	}

	public String getFuncName()
	{
		if( id == 30610 ) return "currval";
		if( id == 30620 ) return "nextval";
		if( id == 30630 ) return "setval";
		return null;
	}

	public void prepareSetRef( DbsDMLStatement ds ) throws DbsException
	{
		dc = ds.mainDC;
		// Rejects a missing connection or one whose type is not 0.
		if( dc == null || dc.type != 0 )
			throw new DbsException( 20600, 1001, "Wrong sequence use." );
	}
}
