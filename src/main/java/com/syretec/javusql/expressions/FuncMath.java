/*
 * Evaluates scalar math chosen by id. Trigonometric, exponential and power functions work in
 * double, bitwise and/or/xor work on integers, and abs, ceiling, floor and sign stay in the
 * argument's own type. Any null argument leaves the null result set at the start. prepareType
 * fixes the result type that computeValue branches on.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

import java.math.BigDecimal;

public class FuncMath extends ExpArgFunction 
{
	public FuncMath( int id, DbsExpression arg1, DbsExpression arg2 )
	{
		super( EXP_FUNC_MATH, id, arg1, arg2, null );
	}

	public void computeValue() throws DbsException
	{
		DbsVariant v1=null, v2=null;
	
		value.setNull();
	
		// argnum is the number of arguments present, and only those are read and null-checked.
		if( argnum > 0 )
		{
			v1 = arg1.getValue();
			if( v1.isNull() ) return;
		}
		if( argnum > 1 )
		{
			v2 = arg2.getValue();
			if( v2.isNull() ) return;
		}
	
		if( id >= 26010 && id <= 26130 ) // math
		{
			double w2=0., w1=0., v=0.;

			if( argnum > 0 ) w1 = v1.getDouble();
			if( argnum > 1 ) w2 = v2.getDouble();
	
			if( id == 26010 ) v = Math.acos(w1);
			else if( id == 26020 ) v = Math.asin(w1);
			else if( id == 26030 ) v = Math.atan(w1);
			else if( id == 26040 ) v = Math.atan2(w1,w2);
			else if( id == 26050 ) v = Math.cos(w1);
			else if( id == 26060 ) v = Math.exp(w1);
			else if( id == 26070 ) v = Math.log(w1);
			else if( id == 26080 ) v = Math.PI;
			else if( id == 26100 ) { v = Math.pow(w1,w2); }
			else if( id == 26110 ) v = Math.sin(w1);
			else if( id == 26120 ) v = Math.sqrt(w1);
			else if( id == 26130 ) v = Math.tan(w1);
			value.setDouble(v);
		}
		else if( id >= 26210 && id <= 26230 )
		{
			int v=0, w1, w2;
		
			// Bitwise functions need both operands, and the values are narrowed to int, so bits
			// above 32 are dropped before the operation.
			if( argnum < 2 ) return;
		
			w1 = (int)v1.getInteger();
			w2 = (int)v2.getInteger();
		
			if( id == 26210 ) v = w1&w2;
			else if( id == 26220 ) v = w1|w2;
			else if( id == 26230 ) v = w1^w2;
			value.setInteger(v);			
		}
		else if( id >= 26310 && id <= 26350 ) // abs,ceiling,floor,sign
		{
			// Branches on the result type, which prepareType copies from the argument.
			if( argnum != 1 ) return;
		
			if( value.type.type == DbsType.INTEGER )
			{
				long w, v = w = v1.getInteger();
		
				// For integers, ceiling and floor leave the value as it is; sign maps to -1, 0 or
				// 1, so -7 gives -1.
				if( id == 26310 && w < 0 ) v = -w;
				else if( id == 26350 ) v = w < 0 ? -1 : w > 0 ? 1 : 0;
				value.setInteger(v);
			}
			else if( value.type.type == DbsType.FLOAT )
			{
				float v=0f, w = v1.getFloat();
		
				if( id == 26310 ) v = Math.abs(w);
				else if( id == 26330 ) v = (float)Math.ceil(w);
				else if( id == 26340 ) v = (float)Math.floor(w);
				else if( id == 26350 ) v = w < 0 ? -1 : w > 0 ? 1 : 0;
				value.setFloat(v);
			}
			else if( value.type.type == DbsType.DOUBLE )
			{
				double v=0., w = v1.getDouble();
				
				if( id == 26310 ) v = Math.abs(w);
				else if( id == 26330 ) v = Math.ceil(w);
				else if( id == 26340 ) v = Math.floor(w);
				else if( id == 26350 ) v = w < 0 ? -1 : w > 0 ? 1 : 0;
				value.setDouble(v);
			}
			if( value.type.type == DbsType.NUMERIC )
			{
				BigDecimal v=null, w = v1.getNumeric();
		
				if( id == 26310 ) v = w.abs();
				else if( id == 26330 ) v = w.setScale( 0, BigDecimal.ROUND_CEILING );
				else if( id == 26340 ) v = w.setScale( 0, BigDecimal.ROUND_FLOOR );
				else if( id == 26350 ) v = new BigDecimal( w.signum() );
				value.setNumeric(v);
			}
		}
	}
	
	/**
	 * Double for the 26010–26130 range, integer for the bitwise range, and otherwise the
	 * argument's own type, which the abs, ceiling, floor and sign branches match on.
	 */
	public DbsType prepareType() throws DbsException
	{
		if( id >= 26010 && id <= 26130 )
			return DbsType.doubleType;
		else if( id >= 26210 && id <= 26230 )
			return DbsType.integerType;
		else return arg1.getType();
	}

	public String getFuncName()
	{
		if( id == 26310 ) return "abs";
		if( id == 26010 ) return "acos";
		if( id == 26310 ) return "abs";
		if( id == 26010 ) return "acos";
		if( id == 26020 ) return "asin";
		if( id == 26030 ) return "atan";
		if( id == 26040 ) return "atan2";
		if( id == 26210 ) return "bitand";
		if( id == 26220 ) return "bitor";
		if( id == 26230 ) return "bitxor";
		if( id == 26330 ) return "ceiling";
		if( id == 26050 ) return "cos";
		if( id == 26060 ) return "exp";
		if( id == 26340 ) return "floor";
		if( id == 26070 ) return "ln";
		if( id == 26080 ) return "pi";
		if( id == 26100 ) return "power";
		if( id == 26350 ) return "sign";
		if( id == 26110 ) return "sin";
		if( id == 26120 ) return "sqrt";
		if( id == 26130 ) return "tan";
		return null;
	}
}
