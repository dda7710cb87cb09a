/*
 * Computes the current timestamp, or extracts a single field from a date-time argument, chosen by
 * id. prepareType fixes the result type for each id. computeValue reads DateTimeFields from the
 * argument and stores the chosen field.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

import java.util.Date;

public class FuncDateTime extends ExpArgFunction 
{
	public FuncDateTime( int id, DbsExpression arg )
	{
		super( EXP_FUNC_DATETIME, id, arg, null, null );
	}

	public DbsType prepareType() throws DbsException
	{
		DbsType t;

		if( id == 30090 ) t = DbsType.smallintType;
		else if( id == 30100 ) t = DbsType.datetimeType;
		else if( id == 30050 ) t = DbsType.doubleType;
		else if( id == 30060 ) t = DbsType.smallintType;
		else t = DbsType.tinyintType;

		return t;
	}

	public void computeValue() throws DbsException
	{
		int f=0;

		if( id == 30100 )
		{
			Date d = new Date();
			long now = d.getTime();
			// Shifts the epoch-based millisecond count by FIRST_MILLISECOND_OF_1970 onto the scale
			// that setDateTime expects; this path reads no argument.
			now += DbsVariant.FIRST_MILLISECOND_OF_1970;
			value.setDateTime( now );
			return;
		}

		DbsVariant v1 = arg1.getValue();

		if( v1.isNull() ) { value.setNull(); return; }
		DbsVariant.DateTimeFields df = v1.getDateTimeFields();

		if( id == 30010 ) f = df.day;
		else if( id == 30020 ) f = df.hour;
		else if( id == 30030 ) f = df.minute;
		else if( id == 30040 ) f = df.month;
		else if( id == 30050 ) 
		{ value.setDouble( df.second + df.millisecond / 1000.0 ); return; }
		else if( id == 30060 ) f = df.year;
		else if( id == 30070 ) f = df.tz / 60;
		else if( id == 30080 ) f = df.tz % 60;

		value.setInteger( f );
	}
	
	public String getFuncName()
	{
		if( id == 30010 ) return "day";
		if( id == 30090 ) return "extract";
		if( id == 30020 ) return "hour";
		if( id == 30030 ) return "minute";
		if( id == 30040 ) return "month";
		if( id == 30100 ) return "now";
		if( id == 30050 ) return "second";
		if( id == 30060 ) return "year";
		if( id == 30070 ) return "timezone_hour";
		if( id == 30080 ) return "timezone_minute";
		return null;
	}
}
