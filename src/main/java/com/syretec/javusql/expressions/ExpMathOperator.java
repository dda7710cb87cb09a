/*
 * Evaluates the binary arithmetic operators, whose ids map to ^, *, /, %, + and - as getOpString
 * lists them. prepareType derives the result type from both operand types and rejects pairs it
 * does not support. computeValue then branches on the result type already held in value, reads
 * both operands in that form and writes the result back into value. Power ends up in the double
 * branch because prepareType gives it doubleType. Date/time and interval results are computed on
 * the long forms that DbsVariant returns.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

import java.math.BigDecimal;

public class ExpMathOperator extends ExpArgExpression {
    
    public ExpMathOperator(int id, DbsExpression arg1, DbsExpression arg2) {
        super(EXP_MATHEXP, id, arg1, arg2, null);
    }

    //---------------------------------------------------------------------------
    public void computeValue() throws DbsException {
        
        // A null on either side makes the result null, and the right side is not read when the
        // left one is null.
        DbsVariant v1 = arg1.getValue();
        if(v1.isNull()) {
            value.setNull();
            return;
        }
        DbsVariant v2 = arg2.getValue();
        if(v2.isNull()) {
            value.setNull();
            return;
        }

        // The branch is chosen by the result type, not the operand types, so each operand is
        // converted with the getter for that type.
        if(value.type.type == DbsType.DOUBLE) {
            double v;
            double w1 = v1.getDouble();
            double w2 = v2.getDouble();
            
            // Only this branch handles power, since prepareType gives every power (id 41101)
            // doubleType.
            if(id == 41101)
                v = Math.pow (w1, w2);
            else if(id == 41201)
                v = w1 * w2;
            else if(id == 41301)
                v = w1 + w2;
            else if(id == 41302)
                v = w1 - w2;
            else {
                // The zero check covers division and remainder before the two are told apart.
                if(w2 == 0.0)
                    throw new DbsException(20300, 1001, "Division by zero.");

                if(id == 41202)
                    v = w1 / w2;
                else if(id == 41203)
                    v = java.lang.Math.IEEEremainder(w1, w2);
                else
                    v = 0.0;
            }

            value.setDouble(v);
        }
        else if(value.type.type == DbsType.FLOAT) {
            float v;
            float w1 = v1.getFloat();
            float w2 = v2.getFloat();
            
            if(id == 41201)
                v = w1 * w2;
            else if(id == 41301)
                v = w1 + w2;
            else if(id == 41302)
                v = w1 - w2;
            else {
                if(w2 == 0.0F)
                    throw new DbsException(20300, 1002, "Division by zero.");

                if(id == 41202)
                    v = w1 / w2;
                else if(id == 41203)
                    v = (float)java.lang.Math.IEEEremainder((double)w1, (double)w2);
                else
                    v = 0.0F;
            }

            value.setFloat(v);
        }
        else if(value.type.type == DbsType.INTEGER) {
            // Integer arithmetic runs on long: multiplication, addition and subtraction wrap on
            // overflow as Java long does, and / and % truncate toward zero, so -7 / 2 gives -3 and
            // -7 % 2 gives -1.
            long v;
            long w1 = v1.getInteger();
            long w2 = v2.getInteger();
            
            if(id == 41201)
                v = w1 * w2;
            else if(id == 41301)
                v = w1 + w2;
            else if(id == 41302)
                v = w1 - w2;
            else {
                if(w2 == 0)
                    throw new DbsException(20300, 1003, "Division by zero.");

                if(id == 41202)
                    v = w1 / w2;
                else if(id == 41203)
                    v = w1 % w2;
                else
                    v = 0;
            }

            value.setInteger(v);
        }
        else if(value.type.type == DbsType.NUMERIC) {
            BigDecimal v;
            BigDecimal w1 = v1.getNumeric();
            BigDecimal w2 = v2.getNumeric();
            
            if(id == 41201)
                v = w1.multiply(w2);
            else if(id == 41301)
                v = w1.add(w2);
            else if(id == 41302)
                v = w1.subtract(w2);
            else {
                try {
                // Division keeps the scale of the result type and truncates toward zero, so 10 / 3
                // at scale 2 gives 3.33.
                if(id == 41202)
                    v =w1.divide(w2, value.type.scale, BigDecimal.ROUND_DOWN);
                else if(id == 41203)
                    v = new BigDecimal(w1.toBigInteger().remainder(w2.toBigInteger()));
                else
                    v = new BigDecimal(0);
                }
                catch(java.lang.ArithmeticException e) {
                    // A zero divisor makes divide or remainder throw ArithmeticException, which is
                    // reported here as division by zero.
                    throw new DbsException(20300, 1004, "Division by zero.");
                }
            }

            value.setNumeric(v);
        }
        else if((value.type.type & DbsType.DATETIME_KIND) != 0) {
            // date/time result
            long v;
            // True when the result has a TIME_KIND bit (types TIME or DATETIME below). getInterval
            // reads interval operands in the form that result needs.
            boolean second =  ((value.type.type & DbsType.TIME_KIND) != 0);
            
            // Each operand is read by its own date/time type, and any other operand is taken as an
            // interval, in seconds when the result has a TIME_KIND bit.
            long w1;
            if(v1.type.type == DbsType.DATE)
                w1 = v1.getDate();
            else if(v1.type.type == DbsType.TIME)
                w1 = v1.getTime();
            else if(v1.type.type == DbsType.DATETIME)
                w1 = v1.getDateTime();
            else
                w1 = v1.getInterval(second);
            
            long w2;
            if(v2.type.type == DbsType.DATE)
                w2 = v2.getDate();
            else if(v2.type.type == DbsType.TIME)
                w2 = v2.getTime();
            else if(v2.type.type == DbsType.DATETIME)
                w2 = v2.getDateTime();
            else
                w2 = v2.getInterval(second);
            
            // prepareType gives a date/time result only to + and -, so any operator other than +
            // is treated as subtraction here.
            if(id == 41301)
                v = w1 + w2;
            else
                v = w1 - w2;

            // setDateTime stores the result whatever the date/time result type is.
            value.setDateTime(v);
        }
        else if((value.type.type & DbsType.INTERVAL_KIND) != 0) {
            // interval result
            if((v1.type.type & DbsType.DATETIME_KIND) != 0) {
                // Date/time minus date/time reads both sides at the widest kind present: DATETIME if
                // either has it, else DATE, else TIME.
                if(((v1.type.type | v2.type.type) & DbsType.DATETIME) != 0)
                    value.setInterval(v1.getDateTime() - v2.getDateTime());
                else if(((v1.type.type | v2.type.type) & DbsType.DATE) != 0)
                    value.setInterval(v1.getDate() - v2.getDate());
                else
                    value.setInterval(v1.getTime() - v2.getTime());
            }
            else {
                // A numeric left side is read as a plain integer only for *, and a numeric right
                // side only for * or /, so interval * 3, 3 * interval and interval / 2 scale the
                // interval, while every other operand is read as an interval.
                long v = 0;
                long w2 = 0;
                long w1 = 0;
                // The INTERVAL_SECOND bit of the result decides the form passed to getInterval for
                // both operands.
                boolean second = ((value.type.type & DbsType.INTERVAL_SECOND) != 0);
                if(((v1.type.type & DbsType.NUMBER_KIND) != 0) && (id == 41201))
                    w1 = v1.getInteger();
                else
                    w1 = v1.getInterval(second);
                
                if(((v2.type.type & DbsType.NUMBER_KIND) != 0) &&
                        ((id == 41201) || (id == 41202)))
                    w2 = v2.getInteger();
                else
                    w2 = v2.getInterval(second);

                if(id == 41301) 
                    v = w1 + w2;
                else if(id == 41302)
                    v = w1 - w2;
                else if(id == 41201)
                    v =  w1 * w2;
                else if(id == 41202) {
                    // A zero divisor is turned into a DbsException before Java division could
                    // throw ArithmeticException.
                    if(w2 == 0)
                        throw new DbsException(20300, 1005, "Division by zero.");
                    else
                        v = w1 / w2;
                }

                value.setInterval(v);
            }
        }
    }

    //---------------------------------------------------------------------------
    public DbsType prepareType() throws DbsException {
        // t stays null for any combination no branch accepts, and the check near the end turns
        // that into an error.
        DbsType t =  null;
        DbsType tl = arg1.getType();
        DbsType tr = arg2.getType();
        
        // OR-ing the two type codes lets each test below ask whether either operand has a given
        // bit.
        int typelr = tl.type | tr.type;
        // This mask is tested first, so a pair that hits it is rejected even when a later branch
        // would accept it.
        if((typelr & 0x710)!= 0)
            throwNotAllowed();
        else if((typelr & DbsType.DATETIME_KIND) != 0) {
            // Time
            DbsType t1, t2;
            // t1 is always a date/time operand and t2 the other one, so date + interval and
            // interval + date reach the same checks.
            if((tl.type & DbsType.DATETIME_KIND) != 0) {
                t1 = tl;
                t2 = tr;
            }
            else {
                t1 = tr;
                t2 = tl;
            }

            // Two date/time operands only subtract. The interval is in seconds when either has a
            // TIME_KIND bit, else in days.
            if((t2.type & DbsType.DATETIME_KIND) != 0) {
                if(id != 41302)
                    throwNotAllowed();

                if((typelr & DbsType.TIME_KIND) != 0)
                    t = DbsType.intervalsecondType;
                else
                    t = DbsType.intervaldayType;
            }
            else if((t2.type & 0x3000f)!= 0) {
                if((id == 41302) || (id == 41301))
                    t = t1;
            }
        }
        else if((typelr & DbsType.NUMBER_KIND) != 0) {
            // Double wins over every other number type and power is always double; float comes
            // next, so FLOAT + NUMERIC gives FLOAT.
            if(((typelr & DbsType.DOUBLE) != 0) || (id == 41101))
                t = DbsType.doubleType;
            else if((typelr & DbsType.FLOAT) != 0)
                t = DbsType.floatType;
            else if((typelr & DbsType.NUMERIC) != 0) {
                // pl and pr count digits before the point, sl and sr the scale, and an INTEGER
                // counts as its display size plus one digit with scale 0; for multiplication both
                // add up, so NUMERIC(5,2) * NUMERIC(7,3) gives NUMERIC(12,5).
                int pr = 0, sr = 0, pl = 0, sl = 0;
                if(tl.type == DbsType.NUMERIC) {
                    sl = tl.scale;
                    pl = tl.length - sl;
                }
                else if(tl.type == DbsType.INTEGER)
                    pl = tl.getDisplaySize() + 1;
                else
                    throwNotAllowed();
                
                if(tr.type == DbsType.NUMERIC) {
                    sr = tr.scale;
                    pr = tr.length - sr;
                }
                else if(tr.type == DbsType.INTEGER)
                    pr = tr.getDisplaySize() + 1;
                else
                    throwNotAllowed();

                // Addition and subtraction take the wider integer part and the larger scale plus
                // one carry digit: NUMERIC(5,2) + NUMERIC(7,3) gives pl 4, sl 3 and NUMERIC(8,3).
                if((id == 41301) || (id == 41302)) {
                    if(pl < pr)
                        pl = pr;
                    if(sl < sr)
                        sl = sr;
                    t = new DbsType(DbsType.NUMERIC, pl + sl + 1, sl);
                }
                else if(id == 41201)
                    t = new DbsType(DbsType.NUMERIC, pl + pr + sl + sr, sl + sr);
                else if(id == 41202) {
                    // Division widens the integer part by the divisor's scale and keeps the larger
                    // scale, so NUMERIC(5,2) / NUMERIC(7,3) gives pl 6, sl 3 and NUMERIC(9,3);
                    // computeValue truncates the quotient to that scale.
                    pl += sr;
                    if(sl < sr)
                       sl = sr; 
                    t = new DbsType(DbsType.NUMERIC, pl + sl, sl);
                }
                else if(id == 41203) {
                    // Remainder keeps the smaller integer part and the larger scale, so the same
                    // pair gives NUMERIC(6,3).
                    if(pl > pr) 
                        pl = pr;
                    if(sl < sr)
                       sl = sr; 
                    t = new DbsType(DbsType.NUMERIC, pl + sl, sl);
                }
            }
            else if(((tl.type & DbsType.INTEGER) != 0) && 
                     ((tr.type & DbsType.INTEGER) != 0)) {
                // Two integers give an INTEGER as long as the longer of the two.
                int l = tl.length > tr.length ?  tl.length : tr.length;
                t = new DbsType(DbsType.INTEGER, l);
            }
        }
        
        // Reaching here with t unset, as for a date/time multiplied by a number, rejects the pair.
        if(t == null)
            throwNotAllowed();

        return t;
    }
    
    private void throwNotAllowed() throws DbsException {
        // The message names both operand types and the operator; an unknown id makes getOpString
        // throw its own error before this one is built.
        throw new DbsException(20300, 1007, "Data types not allowed: " +
            arg1.getType().getHrSchema() + " " + getOpString() + " " + arg2.getType().getHrSchema());
    }

    private String getOpString() throws DbsException {
        String cmp; 
        if(id == 41101)
            cmp = "^";
        else if(id == 41201) 
            cmp = "*";
        else if(id == 41301) 
            cmp = "+";
        else if(id == 41302) 
            cmp = "-";
        else if(id == 41202) 
            cmp = "/";
        else if(id == 41203) 
            cmp = "%";
        else
            throw new DbsException(20300, 1006, "Query processing error.");
        return cmp;
    }

}
