package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.expressions.ExpCommitParam;
import com.syretec.javusql.expressions.ExpComparison;
import com.syretec.javusql.expressions.ExpIndexComparison;
import com.syretec.javusql.expressions.ExpLiteral;

/**
 * Reusable parameterized index lookup: set params, call reset(), then read rows through ti, as
 * DbsDatabase.sequence does with its own cursor.
 */
public class DbsFastQuery
{
	public DbsLocalTI ti;
	public DbsVariant[] params;

	/**
	 * Returns the cursor's row buffer; its values change as the cursor moves.
	 */
	public DbsRow reset()
		throws DbsException
	{
		DbsRow r = ti.getRow();
		ti.reset();
		return r;
	}
	
	/**
	 * One parameter query helper
	 * @param table queried table
	 * @param index suits to lead searches
	 * @param searchColumn parameter column number
	 * @return parameterized query
	 * @throws DbsException
	 */
	public static DbsFastQuery query(DbsTable table, DbsIndex index, int searchColumn)
		throws DbsException
	{
		int[] searchCols = new int[1];
		searchCols[0] = searchColumn;
		return query(table, index, searchCols);
	}
	
	/**
	 * Two parameter query helper
	 * @param table queried table
	 * @param index suits to lead searches
	 * @param searchColumn1 first parameter column
	 * @param searchColumn2 second parameter column
	 * @return parameterized query
	 * @throws DbsException
	 */
	public static DbsFastQuery query(DbsTable table, DbsIndex index, int searchColumn1, int searchColumn2)
		throws DbsException
	{
		int[] searchCols = new int[2];
		searchCols[0] = searchColumn1;
		searchCols[1] = searchColumn2;
		return query(table, index, searchCols);
	}
	
	/**
	 * Flexible parameterized query builder.
	 * @param table - queried table
	 * @param index - must start with all columns involved in query fixed as equal to a parameter
	 * @param searchCols - corresponding parameterized columns in the prefix
	 * @return parameterized query
	 * @throws DbsException
	 */
	public static DbsFastQuery query(DbsTable table, DbsIndex index, int[] searchCols) 
		throws DbsException
	{
		// Adds one term per search column, comparing row column searchCols[i] with params[i],
		// which is typed like that column. The order must follow the index prefix. An empty array
		// gives no terms.
		DbsFastQuery ret = new DbsFastQuery();
		ret.ti = new DbsLocalTI( table );
		ret.ti.getRow();
		ret.ti.rp = new DbsRowPointer( index );
		ret.params = new DbsVariant[searchCols.length];
		ret.ti.exps = new ExpIndexComparison.Set();
		ret.ti.exps.equalExps = new ExpIndexComparison[searchCols.length];
		for (int i = 0; i < searchCols.length; i++)
		{
			ret.params[i] = 
				new DbsVariant( ret.ti.row.colValues[searchCols[i]].type );
			ret.ti.exps.equalExps[i] =
				new ExpComparison
					( 43601
					, new ExpCommitParam( ret.ti.row, searchCols[i] )
					, new ExpLiteral( ret.params[i] ) );
		}
		return ret;
	}
}
