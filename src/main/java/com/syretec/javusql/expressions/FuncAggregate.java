/*
 * Accumulates the aggregate functions avg, count, max, min, stddev and sum over a group of rows.
 * agtReset clears the state, aggregate is called once per row and folds the argument into value,
 * denominator and sumOfSq, and computeValue turns that state into the final result. When DISTINCT
 * was given, prepareDistinct sets up a filter that aggregate consults before anything else.
 * prepareType fixes the result type that value carries through all these steps.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.query.DbsDMLStatement;
import com.syretec.javusql.sql.SqlConst;

import java.math.BigDecimal;
import java.util.Vector;

public class FuncAggregate extends ExpArgExpression implements SqlConst {
    
    boolean distinct;
    boolean asterisk;

    ExpDistinct expDistinct;
    /**
     * Rows counted: every row for count(*), otherwise only rows with a non-null argument that
     * passed the distinct filter.
     */
    long denominator;
    /**
     * Running sum of squared argument values, used only by stddev.
     */
    double sumOfSq;
    
    //---------------------------------------------------------------------------
    public FuncAggregate(int id, DbsExpression arg1, boolean distinct, boolean asterisk) {
        super(EXP_AGGREGATE, id, arg1, null, null);
        this.distinct = distinct;
        this.asterisk = asterisk;
        sumOfSq = 0.0;
        denominator = 0;
    }

    //---------------------------------------------------------------------------
    public boolean isEqual(DbsExpression ex) throws DbsException {
        if(!super.isEqual(ex))
            return false;
        
        FuncAggregate exp = (FuncAggregate)ex;
        return(distinct == exp.distinct) && (asterisk == exp.asterisk);
    }
    
    //---------------------------------------------------------------------------
    public void getAll(int type, Vector all) {
        
        // EXP_AGGREGATE yields this node without descending into it. GET_AGTARGS yields the argument
        // itself, and GET_L2AGT yields the EXP_AGGREGATE nodes inside the argument.
        if(type == EXP_AGGREGATE)
            all.addElement(this);
        else if(type == GET_AGTARGS) {
              if(arg1 != null)
                  all.addElement(arg1);
        }
        else if(type == GET_L2AGT) {
              if(argnum > 0)
                  arg1.getAll(EXP_AGGREGATE , all);
        }
        else super.getAll(type, all);
    }

    //---------------------------------------------------------------------------
    public DbsType prepareType() throws DbsException {
        DbsType t;
        // count gets bigint without reading arg1.
        if(id == 23020)
            return DbsType.bigintType;

        DbsType t1 = arg1.getType();
        // avg, max and min keep the argument type, so an integer avg truncates: a sum of 7 over 2
        // rows gives 3. sum widens INTEGER to bigint and NUMERIC(8,2) to NUMERIC(18,2).
        if((id == 23010) || (id == 23030) || (id == 23040))
            t = t1;
        else if(id == 23060)
            t = DbsType.doubleType;
        else if(t1.type == DbsType.INTEGER)
            t = DbsType.bigintType;
        else if(t1.type == DbsType.NUMERIC)
            t = new DbsType(DbsType.NUMERIC, t1.length + 10, t1.scale);
        else
            t = DbsType.doubleType;
        return t;
    }
    
    //---------------------------------------------------------------------------
    public void agtReset() throws DbsException {
        // Needed before each group, since aggregate builds on value and both counters.
        denominator = 0;
        value.setNull();
        sumOfSq = 0.0;
        if(expDistinct != null)
            expDistinct.resetDistinct();
    }
    
    //---------------------------------------------------------------------------
    public void aggregate() throws DbsException {
        // Rows the distinct filter rejects are neither counted nor added.
        if((expDistinct != null) && !expDistinct.checkDistinct())
            return;

        // count(*) counts the row even when its argument would be null.
        if((id == 23020) && asterisk) {
            denominator++;
            return;
        }

        DbsVariant v = arg1.getValue();
        // Null arguments are skipped and do not raise the denominator, so avg and stddev divide by
        // non-null rows only.
        if(v.isNull())
            return;
        denominator++;

        if(id == 23030) {
            if(value.isNull() || (DbsVariant.compare(v, value) > 0))
                value.setValue(v);
        }
        else if(id == 23040) {
            if(value.isNull() || (DbsVariant.compare(v, value) < 0))
                value.setValue(v);
        }
        else if((id == 23070) || (id == 23010) || (id == 23060)) {
            // The first non-null value seeds the sum and later ones are added in the result type;
            // for stddev value holds the plain sum beside sumOfSq.
            if(value.isNull())
                value.setValue(v);
            else if(value.type.type == DbsType.INTEGER)
                value.setInteger(value.getInteger() + v.getInteger());
            else if(value.type.type == DbsType.FLOAT)
                value.setFloat(value.getFloat() + v.getFloat());
            else if(value.type.type == DbsType.DOUBLE)
                value.setDouble(value.getDouble() + v.getDouble());
            else if(value.type.type == DbsType.NUMERIC)
                value.setNumeric(value.getNumeric().add(v.getNumeric()));
            if(id == 23060) {
               double d = v.getDouble();
                sumOfSq += (d * d);
            }
        }
    }
    
    //---------------------------------------------------------------------------
    public void computeValue()throws DbsException {
        // max, min and sum need no final step: value already holds the result, or stays null when
        // no row was added.
        if(id == 23020)
            value.setInteger(denominator);
        else if(id == 23010) {
            if(denominator > 0) {
                // An avg with no counted rows is null; a NUMERIC average keeps the sum's scale and
                // truncates, so 10.00 over 3 rows gives 3.33.
                if(value.type.type == DbsType.INTEGER)
                    value.setInteger(value.getInteger() / denominator);
                else if(value.type.type == DbsType.FLOAT)
                    value.setFloat(value.getFloat() / denominator);
                else if(value.type.type == DbsType.DOUBLE)
                    value.setDouble(value.getDouble() / denominator);
                else if(value.type.type == DbsType.NUMERIC)
                    value.setNumeric(value.getNumeric().divide(BigDecimal.valueOf(denominator), BigDecimal.ROUND_DOWN));
                else
                    value.setNull();
            }
            else
                value.setNull();
        }
        else if(id == 23060) {
			// sample standard deviation from the running sum and sum of squares
			if(denominator > 1) {
				// With values 2 and 4: n = 2, s = 6, s2 = 20, (2*20 - 36) / (2*1) = 2, and the
				// result is about 1.414; fewer than two rows give null.
				double n = (double)denominator;
				double s = value.getDouble();
				double s2 = sumOfSq;
				double r = Math.sqrt((n*s2 - s*s)/(n*(n-1)));
				value.setDouble(r);
			}
			else
				value.setNull();
        }
    }

    //---------------------------------------------------------------------------
    public void prepareDistinct(DbsDMLStatement ds) throws DbsException {
        if(!distinct)
            return;
        DbsExpressionVector ev = new DbsExpressionVector();
        ev.addElement(arg1);
        expDistinct = new ExpDistinct(ev);
        expDistinct.prepareDistinct(ds);
    }
    
    //---------------------------------------------------------------------------
    public String getTmpName() {
        // When the argument reports itself as a parameter its temp name is appended, giving for
        // example sum_price for a column price.
        String r = getFuncName();
        if((arg1 != null) && arg1.isParameter())
            r = r + "_" + arg1.getTmpName();
        return r;
    }

    //---------------------------------------------------------------------------
    public String getFuncName() {
        if(id == 23010)
            return "avg";
        else if(id == 23020)
            return "count";
        else if(id == 23030)
            return "max";
        else if(id == 23040)
            return "min";
        else if(id == 23060)
            return "stddev";
        else if(id == 23070)
            return "sum";
        else
            return null;
    }
    
}
