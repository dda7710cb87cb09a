/*
 * Implements the built-in scalar text functions of the SQL expression engine in one class: the
 * numeric id chooses the function, and getFuncName maps each id to its SQL name. prepareType
 * derives the result type once, from the argument types and any constant arguments. computeValue
 * evaluates the chosen function on the current argument values and stores the result in the
 * inherited value. Up to three arguments are held as arg1..arg3, and argnum tells how many are
 * present; a null in any present argument makes the result null.
 */
package com.syretec.javusql.expressions;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.Str;
import com.syretec.javux.util.code.Md5;

public class FuncText extends ExpArgFunction
{
    public FuncText(int id, DbsExpression arg1, DbsExpression arg2, DbsExpression arg3)
    {
        super(EXP_FUNC_TEXT, id, arg1, arg2, arg3);
    }

    public DbsType prepareType() throws DbsException
    {
        DbsType t = null;

        int len=0;
        // Declared length of the first argument. Most branches bound or scale the result length by
        // it, and a result length that stays at zero or below falls back to this argument's own
        // type.
        int len0 = arg1.getType().length;

        // ascii, char_length and instr give integers, chr gives a single CHAR and md5 a CHAR of
        // 32; every other id ends in the VARCHAR-or-arg1 choice at the end.
        if (id == 28010 || id == 28050 || id == 28030)
        {
            t = DbsType.integerType;
        }
        else if (id == 28020)
        {
            t = new DbsType(DbsType.CHAR, 1);
        }
        else if (id == 28040 || id == 28100)
        {
            // For left/right the length is known only when the count is a numeric constant, and it
            // is capped at the input length. For example, left(x, 5) on a VARCHAR(20) gives
            // VARCHAR(5) and left(x, 30) gives VARCHAR(20); a non-constant count keeps the arg1
            // type.
            if (arg2.isConstNumLiteral()) len = (int)arg2.getValue().getInteger();

            if (len > len0) len = len0;
        }
        else if (id == 28085)
        {
            t = new DbsType(DbsType.CHAR, 32);
        }
        else if (id == 28130)
        {
            int len3, len2=0;

            // For substr the length is a constant third argument, else the full input length; the
            // start is a constant second argument, else 0.
            if (argnum >= 3 && arg3.isConstNumLiteral())
            {
                len3 = (int)arg3.getValue().getInteger();
            }
            else
            {
                len3 = len0;
            }

            if (arg2.isConstNumLiteral()) len2 = (int)arg2.getValue().getInteger();

            // When start plus length reaches past the input, only the tail remains. With a
            // length-20 input, substr(x, 5, 10) gives 10, substr(x, 15, 10) gives 20-15 = 5, and
            // substr(x, 5) gives 15.
            if ((len3 + len2) >= len0)
            {
                len = len0 - len2;
            }
            else
            {
                len = len3;
            }
        }
        else if (id == 28070 || id == 28110)
        {
            // lpad/rpad never shorten, so the result is at least the input length: lpad(x, 30) on
            // length 20 gives VARCHAR(30), and a non-constant width gives VARCHAR(20).
            if (arg2.isConstNumLiteral()) len = (int)arg2.getValue().getInteger();

            if (len < len0) len = len0;
        }
        else if (id == 28090)
        {
            // For replace the worst case is that every search hit becomes the replacement; a
            // constant search string supplies its length, otherwise one character is assumed.
            int len2 = 1;
            int len3 = arg3.getType().length;

            if (arg2.isConst())
            {
                len2 = arg2.getType().length;
            }

            // Only a growing replacement widens the type: input 20, search length 2 and
            // replacement length 5 give 20*5/2 = 50. Otherwise len stays 0 and the arg1 type is
            // kept.
            if (len2 < len3)
            {
                len = (len0 * len3) / len2;
            }
        }

        // t is still null for the branches that only computed len. It is also null for lower,
        // ltrim, rtrim, trim and upper, which keep the arg1 type since their len is 0.
        if (t == null)
        {
            if (len > 0)
            {
                t = new DbsType(DbsType.VARCHAR, len);
            }
            else
            {
                t = arg1.getType();
            }
        }

        return t;
    }

    public void computeValue() throws DbsException
    {
        // Cleared first so that every early return below yields SQL NULL.
        value.setNull();

        DbsVariant v1, v2=null, v3=null;

        v1 = arg1.getValue();
        if (v1.isNull()) return;

        // Only the arguments present are read, and any NULL one short-circuits to a NULL result.
        if (argnum > 1)
        {
            v2 = arg2.getValue();
            if (v2.isNull()) return;
        }

        if (argnum > 2)
        {
            v3 = arg3.getValue();
            if (v3.isNull()) return;
        }

        if (id == 28020)
        {
            // chr narrows the integer to a 16-bit char, so values above 65535 wrap.
            value.setString(String.valueOf((char)v1.getInteger()));
        }
        else
        {
            String s = v1.getString();


            if (id == 28010)
            {
                // ascii of an empty string is NULL; otherwise it is the UTF-16 code of the first
                // char.
                if (s.length() == 0)
                {
                    value.setNull();
                }
                else
                {
                    value.setInteger(s.charAt(0));
                }
            }
            else if (id == 28030)
            {
                String sub = v2.getString();
                // instr returns the zero-based position from String.indexOf, so a match at the
                // start is 0 and no match is -1. An empty search string also gives -1 rather than
                // indexOf's 0.
                if (sub.length() == 0)
                {
                    value.setInteger(-1);
                }
                else
                {
                    value.setInteger(s.indexOf(sub));
                }
            }
            else if (id == 28050)
            {
                value.setInteger(s.length());
            }
            else
            {
                if (id == 28040 || id == 28100)
                {
                    int len = (int)v2.getInteger();
                    int slen = s.length();

                    // Negative counts give an empty string, and counts beyond the length keep the
                    // whole string. For example, right("hello", 3) takes substring(2, 5) = "llo".
                    if (len < 0)
                    {
                        s = "";
                    }
                    else if (len <= slen)
                    {
                        if (id == 28040)
                        {
                            s = s.substring(0, len);
                        }
                        else
                        {
                            s = s.substring(slen - len, slen);
                        }
                    }
                }
                else if (id == 28060)
                {
                    s = s.toLowerCase();
                }
                else if (id == 28070 || id == 28110)
                {
                    int len = (int)v2.getInteger();
                    String f;
                    // The pad character defaults to a space; a third argument supplies its first
                    // char, and an empty one keeps the space.
                    char fill=' ';

                    if (argnum > 2)
                    {
                        f = v3.getString();
                        if (f.length() > 0) fill = f.charAt(0);
                    }


                    // Padding only lengthens: lpad("ab", 5, "*x") gives "***ab", while a width at
                    // or below the length returns s unchanged and never truncated.
                    if (len > s.length())
                    {
                        f = Str.fill(fill, len - s.length());

                        if (id == 28070)
                        {
                            s = f + s;
                        }
                        else
                        {
                            s = s + f;
                        }
                    }
                }
                else if (id == 28080)
                {
                    s = Str.trimLeft(s);
                }
                else if (id == 28085)
                {
                    // The result is whatever Md5.transform returns for the string; prepareType
                    // declares CHAR(32) for it.
                    s = Md5.transform(s);
                }
                else if (id == 28090)
                {
                    String ss = v2.getString();
                    String sr = v3.getString();
                    // An empty search string leaves s unchanged.
                    if (ss.length() > 0) s = Str.replace(s, ss, sr);
                }
                else if (id == 28120)
                {
                    s = Str.trimRight(s);
                }
                else if (id == 28130)
                {
                    // Start is zero-based: substr("hello", 1, 3) gives "ell" and substr("hello",
                    // 1) gives "ello".
                    int start = (int)v2.getInteger();

                    // A start equal to the length is allowed and yields an empty string; a
                    // negative or larger start also gives an empty string.
                    if (start >= 0 && start <= s.length())
                    {
                        if (argnum < 3)
                        {
                            s = s.substring(start);
                        }
                        else
                        {
                            int len = (int)v3.getInteger();

                            if (len < 0)
                            {
                                s = "";
                            }
                            else if (start + len > s.length())
                            {
                                s = s.substring(start);
                            }
                            else
                            {
                                s = s.substring(start, start+len);
                            }
                        }
                    }
                    else
                    {
                        s = "";
                    }
                }
                else if (id == 28140)
                {
                    s = s.trim();
                }
                else if (id == 28150)
                {
                    s = s.toUpperCase();

                }

                // Every text-returning function other than chr lands here, and an unmatched id
                // returns the input unchanged.
                value.setString(s);
            }
        }
    }

    /**
     * Maps each id to its SQL function name; ids not listed give null.
     */
    public String getFuncName()
    {
        if (id == 28010)
        {
            return "ascii";
        }
        else if (id == 28050)
        {
            return "char_length";
        }
        else if (id == 28020)
        {
            return "chr";
        }
        else if (id == 28030)
        {
            return "instr";
        }
        else if (id == 28040)
        {
            return "left";
        }
        else if (id == 28060)
        {
            return "lower";
        }
        else if (id == 28070)
        {
            return "lpad";
        }
        else if (id == 28080)
        {
            return "ltrim";
        }
        else if (id == 28085)
        {
            return "md5";
        }
        else if (id == 28090)
        {
            return "replace";
        }
        else if (id == 28100)
        {
            return "right";
        }
        else if (id == 28110)
        {
            return "rpad";
        }
        else if (id == 28120)
        {
            return "rtrim";
        }
        else if (id == 28130)
        {
            return "substr";
        }
        else if (id == 28140)
        {
            return "trim";
        }
        else if (id == 28150)
        {
            return "upper";
        }

        return null;
    }
}
