/*
 * Rounds (27010) or truncates (27020) a number to a given count of decimal digits, where a
 * negative count acts left of the point. computeValue branches on the result type set by
 * prepareType. Integers use long arithmetic, float and double scale by a power of ten, and numeric
 * uses BigDecimal.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

import java.math.BigDecimal;

public class FuncRound extends ExpArgFunction 
{
	public FuncRound( int id, DbsExpression arg1, DbsExpression arg2 )
	{
		super( EXP_FUNC_ROUND, id, arg1, arg2, null );
	}

	public void computeValue() throws DbsException
	{
		int dig=0;
		DbsVariant v1,v2;
		// The digit count is read only for number-kind results; otherwise dig stays 0.
		boolean num = (value.type.type&DbsType.NUMBER_KIND) != 0;

		value.setNull();
	
		v1 = arg1.getValue();
		if( v1.isNull() ) return;
	
		if( argnum > 1 )
		{	v2 = arg2.getValue();
			if( v2.isNull() ) return;
			if(num) dig = (int)v2.getInteger();	}
		
		if( value.type.type == DbsType.INTEGER )
		{
			long v = v1.getInteger();

			if( dig < 0 && dig < -20 )
				v = 0;
			else if( dig < 0 )
			{
				long s;
				if( id == 27020 )
				{
					s = (long)Math.pow( 10, -dig );
					// Truncation drops digits toward zero: 1234 at -2 gives s=100 and then 1200.
					if( s != 0 ) v = v/s*s;
				}
				else
				{
					s = (long)Math.pow( 10, -dig ) / 2;
					if( s != 0 )
					{
						// Counts half-units and pushes an odd count away from zero before halving.
						// For 1250 at -2, s=50, so 25 becomes 27, and 26*50=1300; 1249 gives
						// 24*50=1200.
						v /= s;
						if( (v&1) != 0 ) v += v>0 ? 2 : -2;
						v = (v/2*2) * s;
					}
				}
			}
			value.setInteger( v );
		}
		else
		if( value.type.type == DbsType.FLOAT || value.type.type == DbsType.DOUBLE )
		{
			double v = v1.getDouble();
			double s = Math.pow( 10, dig );
			v *= s;
			// Math.round rounds ties upward: 1.25 at 1 digit gives 12.5, then 13, then 1.3.
			// Truncation uses ceil for negatives, so -1.27 gives -1.2.
			if( id == 27010 )
				v = Math.round( v );
			else v = v < 0 ? Math.ceil( v ) : Math.floor( v );
			v /= s;
			if( value.type.type == DbsType.DOUBLE )
				value.setDouble( v );
			else
				value.setFloat( (float)v );
		}
	
		if( value.type.type == DbsType.NUMERIC )
		{
			BigDecimal v = v1.getNumeric();
			int mode = id == 27010 ? BigDecimal.ROUND_HALF_UP
				: BigDecimal.ROUND_DOWN;
			if( dig >= 0 )
				v = v.setScale( dig, mode );
			else {
				// Negative digits move the point left, round at scale 0 and move it back: 1250 at
				// -2 becomes 12.50, then 13, then 1300.
				v = v.movePointLeft( -dig );
				v = v.setScale( 0, mode );
				v = v.movePointRight( -dig ); }
			value.setNumeric( v );
		}
	}

	public DbsType prepareType() throws DbsException
	{
		DbsType t = arg1.getType();
		if( t.type == DbsType.NUMERIC )
		{
			int dig = 0;
			if( argnum > 1 && arg2.isConstNumLiteral() )
				dig = (int)arg2.getValue().getInteger();
			// With a constant non-negative digit count, the scale follows it and the integer
			// digits are kept, so NUMERIC(10,4) rounded to 2 becomes NUMERIC(8,2).
			if( dig >= 0 && dig != t.scale )
				t = new DbsType( DbsType.NUMERIC, t.length-t.scale+dig, dig );
		}
		return t;
	}

	public String getFuncName()
	{
		if( id == 27010 ) return "round";
		if( id == 27020 ) return "trunc";
		return null;
	}
}
