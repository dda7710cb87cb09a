/*
 * Turns user, password and privilege statements into a DbsASLStatement, reading from the tokenizer
 * t that SqlSCL inherits from SqlBasic. parseASL relies on the statement's leading token already
 * being current, branches on its id, and calls getAuthIdentifier to read each user name, password
 * or grantee. Every branch that completes ends at checkExtraText, so any token left over raises a
 * syntax error.
 */
package com.syretec.javusql.sql;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.DbsAuth;
import com.syretec.javusql.query.DbsASLStatement;
import com.syretec.javusql.query.DbsStatement;

import java.util.Vector;

public class SqlASL extends SqlSCL {
    DbsStatement parseASL() throws DbsException {
        DbsASLStatement st = new DbsASLStatement();
        st.sql = t.getText();

        // Ids 1112 and 1032 share this branch and differ only in the type constant. Both need a
        // user name, then a 2020 token whose text is password in any case, then the password
        // identifier.
        if (t.id == 1112 || t.id == 1032) {
            st.type = t.id == 1112 ? 2097153 : 2097154;
            st.userName = getAuthIdentifier();
            t.getToken();
            if (t.id != 2020 || !t.token.toString().equalsIgnoreCase("password"))
                t.throwSyntaxError(12800, 1002);
            st.password = getAuthIdentifier();
        } else if (t.id == 1157) {
            st.type = 2097155;
            st.userName = getAuthIdentifier();
        } else if (t.id == 1185 || t.id == 1372) {
            st.type = t.id == 1185 ? 2097156 : 2097157;
            // Each pass reads one privilege token, ORs its flag into st.priv and reads the next
            // token, repeating while that token is 3070. Id 41603 assigns PRIV_ALL_PRIVILEGES
            // instead of ORing, so it replaces any flags gathered before it, while flags read
            // after it are ORed onto it.
            do {
                t.getToken();
                if (t.id == 1370)
                    st.priv |= DbsAuth.PRIV_SELECT;
                else if (t.id == 1260)
                    st.priv |= DbsAuth.PRIV_INSERT;
                else if (t.id == 1130)
                    st.priv |= DbsAuth.PRIV_DELETE;
                else if (t.id == 1450)
                    st.priv |= DbsAuth.PRIV_UPDATE;
                else if (t.id == 41603) {
                    st.priv = DbsAuth.PRIV_ALL_PRIVILEGES;
                    t.getToken(); //get PRIVILEGES keyword
                } else
                    t.throwSyntaxError(12800, 1003);
                t.getToken();
            } while (t.id == 3070);

            // The 1310 clause is optional, and a 1400 token may come before the table name. When
            // the clause is absent, st.tableName is not set.
            if (t.id == 1310) {
                t.getToken();
                if (t.id == 1400)
                    t.getToken();
                if (t.id != 2020)
                    t.throwSyntaxError(12800, 1004);
                st.tableName = t.token.toString();
                t.getToken();
            }
            if (t.id != 1410 && t.id != 1180)
                t.throwSyntaxError(12800, 1005);
            Vector grantees = new Vector();
            // At least one grantee is read. getAuthIdentifier reads the identifier token itself,
            // and the token after it decides whether another grantee follows.
            for (;;) {
                grantees.addElement(getAuthIdentifier());
                t.getToken();
                if (t.id != 3070)
                    break;
            }
            st.grantee = grantees;
            // Only type 2097156 accepts a trailing clause: three tokens are joined with single
            // spaces and compared to "with grant option", ignoring case. In every other case the
            // token read after the last grantee is pushed back, so checkExtraText sees it.
            if (t.id == 2020 && st.type == 2097156) {
                String s = t.token.toString();
                t.getToken();
                s += " " + t.token.toString();
                t.getToken();
                s += " " + t.token.toString();
                if (s.equalsIgnoreCase("with grant option"))
                    st.withGrantOption = true;
                else
                    t.throwSyntaxError(12800, 1006);
            } else
                t.ungetToken();
        }
        checkExtraText();
        return st;
    }

    /**
     * Reads the next token itself, so callers must not advance past the identifier first. A 2020
     * token or a 2030 token of any length other than 32 is stored in id, and pub is set when its
     * text is public in any case. Any other token is error 12800/1001.
     */
    private DbsAuth.Identifier getAuthIdentifier() throws DbsException {
        DbsAuth.Identifier ret = new DbsAuth.Identifier();
        t.getToken();
        String s = t.token.toString();
        // a 32-character quoted string is taken as an already hashed identifier
        if (t.id == 2030 && s.length() == 32)
            ret.hashId = s;
        else if (t.id == 2030 || t.id == 2020) {
            ret.id = s;
            if (s.equalsIgnoreCase("public"))
                ret.pub = true;
        } else
            t.throwSyntaxError(12800, 1001);
        return ret;
    }
}
