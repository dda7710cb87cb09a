/*
 * Holds the tokenizer t that the parser subclasses share, plus helpers for common pieces: a name
 * with an optional prefix, an end-of-input check and a literal. getLiteral starts from the token
 * already current in t, and for interval and date or time forms it reads further tokens. It then
 * hands an id and the collected text to literalToVariant, which builds a DbsType and a DbsVariant
 * for the value. Bad input goes to t.throwSyntaxError, and unparsable numbers raise DbsException
 * code 20200.
 */
package com.syretec.javusql.sql;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

public abstract class SqlBasic implements SqlConst {
    public DbsTokenizer t = new DbsTokenizer();

    /**
     * Reads the next token as a name, then looks one token ahead. If that token is 3080, the first
     * name becomes the prefix and a further 2020 token becomes the name; otherwise the lookahead
     * is pushed back. For example, tokens a, 3080, b give prefix a and name b.
     */
    protected QualifiedName getQualifiedName() throws DbsException {
        t.getToken();
        if (t.id != 2020)
            t.throwSyntaxError(12100, 1002);
        QualifiedName ret = new QualifiedName();
        String first = null;
        first = t.token.toString();
        t.getToken(64);
        if (t.id != 3080) {
            // simple table name
            t.ungetToken();
            ret.name = first;
        } else {
            t.getToken();
            if (t.id != 2020)
                t.throwSyntaxError(12100, 1003);
            ret.prefix = first;
            ret.name = t.token.toString();
        }
        return ret;
    }

    /**
     * Passes only when the next token has id 0, so it must run after the statement's last expected
     * token has been consumed.
     */
    protected void checkExtraText() throws DbsException {
        t.getToken();
        if (t.id != 0)
            t.throwSyntaxError(12100, 1004);
    }

    protected DbsVariant getLiteral() throws DbsException {
        if (t.id == 1270) { // interval: optional sign, count and optional unit
            String value = "";
            // The id starts as 15140 and changes to 15150 only when the unit word is second. Any
            // other 2020 word after the count is consumed but keeps 15140.
            int id = 15140;
            t.getToken();
            // A 40201 token puts a minus sign in front of the count text, while 40202 is skipped.
            // For example, 40201 then 5 gives the text -5.
            if (t.id == 40201) {
                value = "-";
                t.getToken();
            } else
                if (t.id == 40202)
                    t.getToken();
            if (t.id != 2030 && t.id != 2010)
                t.throwSyntaxError(12600, 1024);
            value += t.token.toString();
            t.getToken();
            if (t.id == 2020) { // unit keyword
                if (t.token.toString().equalsIgnoreCase("second"))
                    id = 15150;
            } else
                t.ungetToken();
            return literalToVariant(id, value);
        } else if (t.id == 15120 || t.id == 15130 || t.id == 15110) {
            // These three ids require the next token to be a 2030 token and pass the original id
            // through, so literalToVariant picks DATE, DATETIME or TIME.
            int id = t.id;
            if (t.getToken() != 2030)
                t.throwSyntaxError(12100, 1007);
            return literalToVariant(id, t.token.toString());
        }
        // Any other current token must be one of these ids. The null return is reached only if
        // throwSyntaxError returns.
        if (t.id != 2030 && t.id != 2010 && t.id != 2011 && t.id != 1300 && t.id != 1445 && t.id != 1420 && t.id != 1170) {
            t.throwSyntaxError(12100, 1006);
            return null;
        }
        return literalToVariant(t.id, t.token.toString());
    }

    /**
     * Picks the type and value from id, and parses s only for the numeric and interval ids. An id
     * outside the handled set raises 20200/1002.
     */
    public DbsVariant literalToVariant(int id, String s) throws DbsException {
        DbsType type = new DbsType();
        DbsVariant value = new DbsVariant(type);
        if (id == 2030) {
            // Strings longer than 4 characters get type VARCHAR, shorter ones CHAR. Either way the
            // length is the character count.
            type.type = s.length() > 4 ? DbsType.VARCHAR : DbsType.CHAR;
            type.length = s.length();
            value.setString(s);
        } else if (id == 2010) {
            long l;
            try {
                l = Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new DbsException(20200, 1001, "Wrong number format: " + s);
            }
            type.type = DbsType.INTEGER;
            value.setInteger(l);
            // Example: 300 / 256 gives 1, and 1 / 256 gives 0 at i = 2, so the length is 2. Values
            // from 0 to 255 give 1, the loop caps the length at 8, and negative values shrink
            // toward zero the same way because division truncates.
            int i;
            // smallest byte count that holds the value
            for (i = 1; i < 8; i++)
                if ((l /= 256) == 0)
                    break;
            type.length = i;
        } else if (id == 2011) {
            type.type = DbsType.DOUBLE;
            try {
                value.setDouble(Double.parseDouble(s));
            } catch (NumberFormatException e) {
                throw new DbsException(20200, 1003, "Wrong number format: " + s);
            }
        } else if (id == 1420) {
            type.type = DbsType.BOOLEAN;
            value.setBoolean(true);
        } else if (id == 1170) {
            type.type = DbsType.BOOLEAN;
            value.setBoolean(false);
        } else if (id == 1300 || id == 1445) {
            // Both ids give type BOOLEAN with no value set.
            type.type = DbsType.BOOLEAN;
        } else if (id == 15110 || id == 15130 || id == 15120) {
            type.type = id == 15110 ? DbsType.DATE : id == 15130 ? DbsType.DATETIME : DbsType.TIME;
            value.setString(s);
        } else if (id == 15140 || id == 15150) {
            // The count text is parsed as a long. A day interval is cast to int before it is
            // stored, while a second interval keeps the full long.
            long i = 0;
            try {
                i = Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new DbsException(20200, 1004, "Wrong number format: " + s);
            }
            if (id == 15140) {
                type.type = DbsType.INTERVAL_DAY;
                value.setIntervalDayBits((int)i);
            } else {
                type.type = DbsType.INTERVAL_SECOND;
                value.setIntervalSecondBits(i);
            }
        } else
            throw new DbsException(20200, 1002, "Wrong literal format: " + s);
        return value;
    }
}
