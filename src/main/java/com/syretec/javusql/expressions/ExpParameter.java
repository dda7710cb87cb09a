/*
 * Represents a column reference that is first bound to a source query and then read from that
 * query's current row. prepareSetRef resolves the name through a namespace and stores the source
 * query and column index. prepareCheckRef afterwards fails on a reference that is still unbound,
 * and getValue and getType need that binding. The second constructor binds at once, which makes
 * prepareSetRef return null for it.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.query.DbsNamespace;
import com.syretec.javusql.query.DbsQuery;

import java.util.Vector;

public class ExpParameter extends DbsExpression {
    
    public String prefix;
    public String colName;
    /**
     * Index into the source query's row.colValues.
     */
    int srcColumn;
    public boolean outerJoin = false;
    DbsQuery srcQuery;

    DbsQuery srcQuery() {
        return srcQuery;
    }
    
    //---------------------------------------------------------------------------
	public ExpParameter(String pPrefix, String pColName) {
		super(EXP_PARAMETER);
        prefix = pPrefix;
        colName = pColName;
        srcColumn = 0;
	}
    
	//---------------------------------------------------------------------------
    public ExpParameter(String pPrefix, String pColName, DbsQuery pSrcQuery, int pSrcColumn) {
		super(EXP_PARAMETER);
        prefix = pPrefix;
        colName = pColName;
        srcQuery = pSrcQuery;
        srcColumn = pSrcColumn;
	}
	
	//---------------------------------------------------------------------------
	public boolean isEqual(DbsExpression ex) {
        if(ex == this)
            return true;
        if(expType != ex.expType)
            return false;
        
        ExpParameter exp = (ExpParameter)ex;
        // Equality goes by binding, not by name: same source query object, same column index and
        // same outerJoin flag.
        return(srcQuery == exp.srcQuery) && (srcColumn == exp.srcColumn) && (outerJoin == exp.outerJoin);
	}

    //---------------------------------------------------------------------------
	public void getAll(int type, Vector all) {
		// As a leaf it can only add itself.
		if(expType == type)
			all.addElement(this);
	}
	
    //---------------------------------------------------------------------------
	public String getTmpName() {
		if(colName == null)
            return super.getTmpName();
		// For prefix t and column id the name is t_id.
		if(prefix != null)
			return prefix + "_" + colName;
		return colName;
    }
    
    //---------------------------------------------------------------------------
	public DbsNamespace.ColumnInfo prepareSetRef(DbsNamespace ns)
            throws DbsException {
		
        DbsNamespace.ColumnInfo ci;

		// Null comes back when the reference is already bound, when the prefix has no correlation
		// namespace or when the name is not found; only a new binding returns the ColumnInfo.
		if(srcQuery != null)
			return null;
        // A prefixed name is searched only in that correlation namespace, and an unprefixed one
        // must not be ambiguous in ns.
        if(prefix != null) {
            ns = ns.getCorrelationNs(prefix);
            if(ns == null)
                return null;
        }
        else if(ns.isAmbiguous(colName))
            throw new DbsException(20400, 1001, "Ambiguous column: " + colName);

        ci = ns.getUniqueColumn(colName);
		if(ci == null)
			return null;

		srcQuery = ci.srcQuery;
        srcColumn = ci.srcColumn;

		return ci;
	}

    //---------------------------------------------------------------------------
	public void prepareCheckRef() throws DbsException {

		if(srcQuery == null)
			throw new DbsException(20400, 1002, "Wrong column: " +
                (prefix == null ? "" : prefix + ".") +
                colName);
	}
    
    //---------------------------------------------------------------------------
	public DbsVariant getValue() throws DbsException {
		// Returns the variant stored in the row itself, not a copy.
		return srcQuery().row.colValues[srcColumn];
    }

	public DbsType getType() {
		return srcQuery().row.colValues[srcColumn].type;
    }
    
    //---------------------------------------------------------------------------
    public boolean is(int type, Object param){
        if(type == IS_ASTERISK)
            return colName.equals("*");
        if(type == IS_PARAMETER)
            return true;
        if(type == IS_DEP_QUERY)
            return srcQuery() == param;
        // An outer dependency also needs the outerJoin flag.
        if(type == IS_DEP_OUTER)
            return outerJoin && (srcQuery() == param);
       return false;
    }
	
	//---------------------------------------------------------------------------
	public String getQueryString(DbsQuery query) throws DbsException {
		// Inside its own query the reference prints as the bare column name; in any other query it
		// prints its current value as query text.
		if (srcQuery() == query)
			return colName;
		else
			return getValue().getQueryString();
	}

}
