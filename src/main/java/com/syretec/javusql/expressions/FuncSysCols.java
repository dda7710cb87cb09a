/*
 * Evaluates pseudo columns: rownum and the stored row fields, which are the row, parent, primary,
 * left and right pointers, color and allocation size. prepareSetRef binds the query from the
 * namespace, plus the local table iterator for the stored fields. prepareCheckRef rejects a column
 * left unbound, and computeValue then reads the current row through what was bound.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.dbms.DbsLocalTI;
import com.syretec.javusql.dbms.DbsTableIterator;
import com.syretec.javusql.query.DbsNamespace;
import com.syretec.javusql.query.DbsQuery;
import com.syretec.javusql.query.DbsTableQuery;
import com.syretec.javusql.sql.SqlConst;

public class FuncSysCols extends ExpValueExpression implements SqlConst
{
	/**
	 * Bound by prepareSetRef; null means the column is still unresolved.
	 */
	public DbsQuery query;
	String prefix;
	DbsLocalTI ti;
	final DbsQuery query() { return query; }

	public FuncSysCols( int id, String prefix )
	{
		super( EXP_SYSCOLS, id );
		this.prefix = prefix;
	}

	public boolean isEqual( DbsExpression ex ) throws DbsException
	{
		if( !super.isEqual( ex ) ) return false;
		// Two pseudo columns match only when both resolved to the same non-null query.
		return query == ((FuncSysCols)ex).query && query != null;
	}

	public void computeValue() throws DbsException
	{
		if( id == 20010 )
			value.setInteger( query().rownum );
		else if( id >= 20020 && id <= 20060 )
		{
			long p = 0;
			if( id == 20020 ) p = ti.getRowPtr().rowPtr;
			else if( id == 20050 ) p = ti.getRowPtr().parent;
			else if( id == 20060 ) p = ti.getRowPtr().primaryRowPtr;
			else if( id == 20030 ) p = ti.getRowPtr().left;
			else if( id == 20040 ) p = ti.getRowPtr().right;
			// Pads the hex text to 16 uppercase digits, so pointer 255 gives 00000000000000FF;
			// negative values already give 16 digits.
			String s = "0000000000000000" + Long.toHexString(p).toUpperCase();
			s = s.substring( s.length()-16 );
			value.setString( s );
		}
		else if( id == 20080 )
			value.setInteger( ti.getRowPtr().allocSize );
		else if( id == 20070 )
			value.setInteger( ti.getRowPtr().color );
		else value.setNull();
	}

	public DbsType prepareType() throws DbsException
	{
		DbsType t;
		if( id == 20070 )
			t = DbsType.tinyintType;
		else if( id == 20010 )
			t = DbsType.bigintType;
		else if( id == 20080 )
			t = DbsType.integerType;
		else if( id >= 20020 && id <= 20060 )
			t = rowPtrType;
		else t = DbsType.bigintType;
		return t;
	}

	public void prepareSetRef( DbsNamespace ns ) throws DbsException
	{
		// Already bound, so repeated calls keep the first resolution.
		if( query != null ) return;
		if( prefix != null )
		{
			ns = ns.getCorrelationNs( prefix );
			// An unknown correlation prefix leaves query null, which prepareCheckRef then reports.
			if( ns == null ) return;
		}
		if( id == 20010 )
		{
			// rownum needs only the namespace's rownum query, not a single table.
			query = ns.getRownumQuery();
			return;
		}
		// Stored fields need exactly one table behind the namespace and a local iterator of type
		// 0, because computeValue reads row pointers through DbsLocalTI.
		ns = ns.getSingleTableNs();
		if( ns == null )
			throw new DbsException( 20500, 1001,
				"Ambigous pseudo column: " + (prefix==null?"":prefix+".") + getTmpName() );
		query = ns.getRownumQuery();
		DbsTableIterator ti2 = ((DbsTableQuery)query()).ti;
		if( ti2.type != 0 )
			throw new DbsException( 20500, 1003, "Not local pseudo column: " + (prefix==null?"":prefix+".") + getTmpName() );
		ti = (DbsLocalTI)ti2;
	}

	public void prepareCheckRef() throws DbsException
	{
		if( query == null )
			throw new DbsException( 20500, 1002,
				"Wrong pseudo column: " + (prefix==null?"":prefix+".") + getTmpName() );
	}

	/**
	 * Reports dependencies: rownum for IS_DEP_ROWNUM, and the bound query for IS_DEP_QUERY.
	 */
	public boolean is( int type, Object param )
	{
		if( type == IS_DEP_ROWNUM )
			return id == 20010;
		else if( type == IS_DEP_QUERY )
			return query() == param;
		else return false;
	}

	public String getTmpName()
	{
		if( id == 20010 ) return "rownum";
		if( id == 20020 ) return "dbs_rowptr";
		if( id == 20050 ) return "dbs_parentptr";
		if( id == 20060 ) return "dbs_primaryptr";
		if( id == 20030 ) return "dbs_leftptr";
		if( id == 20040 ) return "dbs_rightptr";
		if( id == 20070 ) return "dbs_color";
		if( id == 20080 ) return "dbs_allocsize";
		return null;
	}

	public String getQueryString( DbsQuery query ) throws DbsException
	{
		// The pseudo column is written out by its name alone, and the query argument is ignored.
		return getTmpName();
	}
}
