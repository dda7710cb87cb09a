/*
 * Parses statements that define, remove or change tables, and standalone table descriptions.
 * parseDDL dispatches on the current token id to three handlers that fill a DbsDDLStatement, while
 * loadDDLTable and parseDDLTable return a DbsTableInfo. getDDLTable walks the list between 3010
 * and 3020 tokens, using getColumnDefinition and getType for columns and getConstraintDefinition
 * with getIndexColumnNameList for constraints, and it keeps one primary constraint first in the
 * list. The fileLoad flag makes that list mandatory and requires block numbers after constraints.
 * The helpers share t and often read one token ahead, then push it back with ungetToken so the
 * caller reads it next.
 */
package com.syretec.javusql.sql;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.dbms.DbsColumn;
import com.syretec.javusql.dbms.DbsConstraint;
import com.syretec.javusql.dbms.DbsTableInfo;
import com.syretec.javusql.query.DbsDDLStatement;
import com.syretec.javusql.query.DbsStatement;
import com.syretec.javusql.query.DbsTopLevelQuery;

import java.util.Vector;

public abstract class SqlDDL extends SqlBasic {
    protected abstract DbsTopLevelQuery getSelectQuery() throws DbsException;

    /**
     * Expects the leading token to be current. For an unmatched id, null is returned only if
     * throwSyntaxError returns.
     */
    DbsStatement parseDDL() throws DbsException {
        if (t.id == 1110)
            return getCreateTable();
        else if (t.id == 1155)
            return getDropTable();
        else if (t.id == 1030)
            return getAlterTable();
        else {
            t.throwSyntaxError(12300, 1017);
            return null;
        }
    }

    /**
     * Stores the text from t.getRest() as body before parsing the optional column list. A 1035
     * token may then come before a 1370 token, which starts a query parsed by getSelectQuery;
     * otherwise the token is pushed back. This method does not check for trailing tokens itself.
     */
    private DbsStatement getCreateTable() throws DbsException {
        DbsDDLStatement st = new DbsDDLStatement();
        st.type = 131073;
        st.tbName = getQualifiedName();
        st.body = t.getRest();
        st.tbInfo = getDDLTable(false);

        if (t.getToken() == 1035)
            t.getToken();
        if (t.id == 1370) {
            st.tlq = getSelectQuery();
        } else
            t.ungetToken();
        return st;
    }

    /**
     * Takes only a table name, and nothing may follow it.
     */
    private DbsStatement getDropTable() throws DbsException {
        DbsDDLStatement st = new DbsDDLStatement();
        st.type = 131074;
        st.tbName = getQualifiedName();
        checkExtraText();
        return st;
    }

    private DbsStatement getAlterTable() throws DbsException {
        DbsDDLStatement st = new DbsDDLStatement();
        // Each branch that completes overwrites this type with the specific alteration type.
        st.type = 131076;
        st.tbName = getQualifiedName();
        st.body = t.getRest();

        DbsConstraint.Info cri = new DbsConstraint.Info();

        cri.type = 0;
        cri.name = null;
        t.getToken();
        // After 1020, an optional 1080 name may come before the constraint kind. A 1440 token
        // (optionally followed by 1252), a 1252 token or a 1178 token makes this a constraint of
        // type 131079, and a name with no kind is an error. Anything else is a column of type
        // 131077, with an optional 1065 token before the column name.
        if (t.id == 1020) {

            t.getToken();
            if (t.id == 1080) {
                if (t.getToken() != 2020)
                    t.throwSyntaxError(12300, 1028);
                cri.name = t.token.toString();
                t.getToken();
            }
            if (t.id == 1440) {
                cri.type = DbsConstraint.TYPE_UNIQUE;
                if (t.getToken() != 1252)
                    t.ungetToken(); // INDEX keyword is optional after UNIQUE
            } else if (t.id == 1252) {
                cri.type = DbsConstraint.TYPE_INDEX;
            } else if (t.id == 1178) {
                cri.type = DbsConstraint.TYPE_FOREIGN_KEY;
            } else if (cri.name != null)
                    t.throwSyntaxError(12300, 1029);
            if (cri.type != 0) {
                st.type = 131079;
                getConstraintDefinition(cri, false);
                st.cri = cri;
            } else {
                st.type = 131077;
                if (t.id == 1065)
                    t.getToken();
                st.ci = getColumnDefinition();
            }

        } else if (t.id == 1150) {

            // After 1150, a 1080 token records a constraint name with type 131080. Otherwise a
            // column name, optionally after a 1065 token, is recorded with type 131078.
            t.getToken();
            if (t.id == 1080) {
                st.type = 131080;
                if (t.getToken() != 2020)
                    t.throwSyntaxError(12300, 1030);
                cri.name = t.token.toString();
                st.cri = cri;
            } else {
                st.type = 131078;
                if (t.id == 1065)
                    t.getToken();
                if (t.id != 2020)
                    t.throwSyntaxError(12300, 1019);
                st.colName = t.token.toString();
            }

        } else
            t.throwSyntaxError(12300, 1018);

        checkExtraText();
        return st;
    }

    /**
     * Takes the current token as the column name. getType then reads the type and leaves the token
     * after it current, so a 1125 check can follow directly.
     */
    protected DbsColumn.Meta getColumnDefinition() throws DbsException {
        DbsColumn.Meta col = new DbsColumn.Meta();
        col.name = t.token.toString();
        col.type = getType(col);
        if (t.id == 1125) {
            // getLiteral works on the current token, so the token after 1125 is read before the
            // call and the one after the literal is read after it.
            t.getToken();
            col.def = getLiteral();
            t.getToken();
        }
        // ORs column flags until an unrecognised token appears, then pushes that token back for
        // the caller. A 44701 token must be followed by 1300 to set C_NOT_NULL, and a repeated
        // flag is simply ORed again.
        for (;;) {
            if (t.id == 44701) {
                if (t.getToken() != 1300)
                    t.throwSyntaxError(12300, 1009);
                col.constraints |= DbsColumn.C_NOT_NULL;
            } else if (t.id == 1300)
                col.constraints |= DbsColumn.C_NULL;
            else if (t.id == 1363)
                col.constraints |= DbsColumn.C_PRIMARY_KEY;
            else if (t.id == 1440)
                col.constraints |= DbsColumn.C_UNIQUE;
            else
                break;
            t.getToken();
        }
        t.ungetToken();
        return col;
    }

    /**
     * Maps the type token's id to a DbsType with a default length. bLength permits a length
     * suffix, bOptLength makes that suffix optional and bOptScale permits a scale. When col is
     * null, id 15160 is rejected because it has to set col.autoincrement.
     */
    protected DbsType getType(DbsColumn.Meta col) throws DbsException {
        DbsType type = new DbsType();
        boolean bOptScale = false;
        boolean bLength = false;
        boolean bOptLength = false;

        t.getTokenDatatype();

        if (t.id == 15010) {
            type.type = DbsType.INTEGER;
            type.length = 1;
        } else if (t.id == 15020) {
            type.type = DbsType.INTEGER;
            type.length = 2;
        }  else if (t.id == 15040) {
            type.type = DbsType.INTEGER;
            type.length = 4;
            bOptLength = true;
            bLength = true;
        } else if (t.id == 15030) {
            type.type = DbsType.INTEGER;
            type.length = 8;
        } else if (t.id == 15050) {
            type.type = DbsType.NUMERIC;
            bOptScale = true;
            bLength = true;
        } else if (t.id == 15060) {
            type.type = DbsType.FLOAT;
        } else if (t.id == 15070) {
            type.type = DbsType.DOUBLE;
        } else if (t.id == 15100) {
            type.type = DbsType.BOOLEAN;
        } else if (t.id == 15080) {
            type.type = DbsType.CHAR;
            type.length = 1;
            bOptLength = true;
            bLength = true;
        } else if (t.id == 15090) {
            type.type = DbsType.VARCHAR;
            bLength = true;
        } else if (t.id == 15095) {
            type.type = DbsType.BINARY;
            bLength = true;
        } else if (t.id == 15110) {
            type.type = DbsType.DATE;
        } else if (t.id == 15120) {
            type.type = DbsType.TIME;
        } else if (t.id == 15130) {
            type.type = DbsType.DATETIME;
        } else if (t.id == 15140) {
            type.type = DbsType.INTERVAL_DAY;
        } else if (t.id == 15150) {
            type.type = DbsType.INTERVAL_SECOND;
        } else if (t.id == 15160 && col != null) {
            type.type = DbsType.INTEGER;
            type.length = 8;
            col.autoincrement = true;
        } else
            throw new DbsException(6600, 1005, "Wrong data type: " + t.token.toString());
        t.getToken();

        // A 3010 token must be followed by a 2010 length, then 3070 and a 2010 scale when
        // bOptScale is set, then 3020. For example, for 15050 the tokens 3010, 10, 3070, 2, 3020
        // give length 10 and scale 2. Ids 15050, 15090 and 15095 require the suffix. Types without
        // bLength leave a 3010 token current.
        if (bLength) {
            if (t.id == 3010) {
                t.getToken();
                if (t.id != 2010)
                    t.throwSyntaxError(12300, 1006);
                type.length = t.tokenToInt();
                t.getToken();
                if (bOptScale && t.id == 3070) { // allow scale
                    t.getToken();
                    if (t.id != 2010)
                        t.throwSyntaxError(12300, 1031);
                    type.scale = t.tokenToInt();
                    t.getToken();
                }
                if (t.id != 3020)
                    t.throwSyntaxError(12300, 1007);
                t.getToken();
            } else if (!bOptLength)
                t.throwSyntaxError(12300, 1008);
        }
        return type;
    }

    /**
     * When no 3010 token follows, the token is pushed back and null is returned, unless fileLoad
     * is set, in which case the list is required.
     */
    private DbsTableInfo getDDLTable(boolean fileLoad) throws DbsException {
        DbsTableInfo ti = new DbsTableInfo();

        DbsConstraint.Info pici = new DbsConstraint.Info();

        t.getToken();
        t.getText();
        if (t.id == 3010) {
            // columns and constraints may appear in any order
            DbsConstraint.Info cri = new DbsConstraint.Info();
            // Each entry may start with a 1080 name, followed by a constraint keyword or a 2020
            // column name. cri carries over column entries until it gets a type, so a column
            // flagged C_UNIQUE turns it into a one-column UNIQUE constraint, which is stored and
            // replaced by a fresh Info.
            for (;;) {
                t.getToken();

                cri.type = 0;
                cri.name = null;
                if (t.id == 1080) {
                    if (t.getToken() != 2020)
                        t.throwSyntaxError(12300, 1020);
                    cri.name = t.token.toString();
                    t.getToken();
                }
                if (t.id == 1363) {
                    cri.type = DbsConstraint.TYPE_PRIMARY;
                    t.getToken();
                    // A 1363 token followed by 44701 then 1440 gives TYPE_PRIMARY_NOT_UNIQUE.
                    if (t.id == 44701) {
                        if (t.getToken() != 1440)
                            t.throwSyntaxError(12300, 1002);
                        cri.type = DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE;
                    } else // NOT UNIQUE is optional
                        t.ungetToken();
                } else if (t.id == 1440) {
                    cri.type = DbsConstraint.TYPE_UNIQUE;
                    if (t.getToken() != 1252)
                        t.ungetToken(); // INDEX keyword is optional after UNIQUE
                } else if (t.id == 1252) {
                    cri.type = DbsConstraint.TYPE_INDEX;
                } else if (t.id == 1178) {
                    cri.type = DbsConstraint.TYPE_FOREIGN_KEY;
                } else if (cri.name != null)
                    t.throwSyntaxError(12300, 1021);

                if (cri.type != 0) {
                    getConstraintDefinition(cri, fileLoad);
                } else if (t.id == 2020) {
                    DbsColumn.Meta cm = getColumnDefinition();
                    ti.columns.addElement(cm);
                    // Column-level primary key flags append the column, as ascending, to pici.
                    // Several flagged columns therefore form one composite key in declaration
                    // order.
                    if ((cm.constraints & DbsColumn.C_PRIMARY_KEY) != 0) {
                        pici.colNames.addElement(cm.name);
                        pici.colAscending.addElement(new Boolean(true));
                    }
                    if ((cm.constraints & DbsColumn.C_UNIQUE) != 0) {
                        cri.type = DbsConstraint.TYPE_UNIQUE;
                        cri.colNames.addElement(cm.name);
                        cri.colAscending.addElement(new Boolean(true));
                    }
                } else
                    t.throwSyntaxError(12300, 1010);
                if (cri.type != 0) {
                    // A table-level primary constraint replaces pici outright, dropping columns
                    // from earlier flags. Columns flagged later are added to that constraint.
                    // Other constraints are appended in order.
                    if (cri.type == DbsConstraint.TYPE_PRIMARY || cri.type == DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE)
                        pici = cri;
                    else
                        ti.constraints.addElement(cri);
                    cri = new DbsConstraint.Info();
                }
                t.getToken();
                if (t.id == 3070)
                    continue;
                break;
            }
            if (t.id != 3020)
                t.throwSyntaxError(12300, 1011);

            // pici still has type 0 only when no table-level primary constraint was given. It then
            // becomes TYPE_PRIMARY if columns were flagged and TYPE_PRIMARY_NOT_UNIQUE if none
            // were. It is inserted at index 0, so the primary entry leads ti.constraints even when
            // it has no columns.
            if (pici.type == 0) {
                if (pici.colNames.size() == 0) // empty key can only be not unique!
                    pici.type = DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE;
                else
                    pici.type = DbsConstraint.TYPE_PRIMARY;
            }
            ti.constraints.insertElementAt(pici, 0);
        } else {
            if (fileLoad)
                t.throwSyntaxError(12300, 1001);
            t.ungetToken();
            return null;
        }
        return ti;
    }

    /**
     * Reads the column list between 3010 and 3020 into cri. Under fileLoad, a
     * TYPE_PRIMARY_NOT_UNIQUE list may be empty and a block number follows. A foreign key also
     * needs a 1364 token and a table name; its optional column list keeps only the names, because
     * the order flags go into a throwaway Vector, and fileLoad adds a second block number.
     */
    private void getConstraintDefinition(DbsConstraint.Info cri, boolean fileLoad) throws DbsException {
        t.getToken();
        if (t.id != 3010)
            t.throwSyntaxError(12300, 1003);
        getIndexColumnNameList(cri.colNames, cri.colAscending,
            fileLoad && cri.type == DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE);
        if (t.getToken() != 3020)
            t.throwSyntaxError(12300, 1004);
        if (fileLoad)
            cri.blockNo = getBlockNo();
        if (cri.type == DbsConstraint.TYPE_FOREIGN_KEY) {
            if (t.getToken() != 1364)
                t.throwSyntaxError(12300, 1023);
            if (t.getToken() != 2020)
                t.throwSyntaxError(12300, 1024);
            cri.refTable = t.token.toString();
            if (t.getToken() == 3010) { // column list is optional
                getIndexColumnNameList(cri.refColNames, new Vector(), false);
                if (t.getToken() != 3020)
                    t.throwSyntaxError(12300, 1025);
            } else
                t.ungetToken();
            if (fileLoad)
                cri.refBlockNo = getBlockNo();
        }
    }

    private int getBlockNo() throws DbsException {
        // Requires a 1045 token followed by a 2010 number.
        if (t.getToken() != 1045)
            t.throwSyntaxError(12300, 1026);
        if (t.getToken() != 2010)
            t.throwSyntaxError(12300, 1027);
        return t.tokenToInt();
    }

    /**
     * A name may be followed by 1133, recorded as false, or by an optional 1037, recorded as true,
     * so names and order grow together. With optional set, a non-name token ends the list and is
     * pushed back. Otherwise the token after the last entry is pushed back so the caller can check
     * it for 3020.
     */
    private void getIndexColumnNameList(Vector names, Vector order, boolean optional) throws DbsException {
        for (;;) {
            if (t.getToken() != 2020) {
                if (optional)
                    break;
                t.throwSyntaxError(12300, 1012);
            }
            names.addElement(t.token.toString());
            t.getToken();
            if (t.id == 1133) {
                order.addElement(new Boolean(false));
                t.getToken();
            } else {
                order.addElement(new Boolean(true));
                if (t.id == 1037)
                    t.getToken();
            }
            if (t.id == 3070)
                continue;
            break;
        }
        t.ungetToken();
    }

    /**
     * Requires a 1400 token and a table name, then parses with fileLoad set, so a missing list is
     * a syntax error rather than a null result.
     */
    public DbsTableInfo loadDDLTable() throws DbsException {
        DbsTableInfo ti = null;
        t.getToken();
        if (t.id == 1400) {
            if (t.getToken() != 2020)
                t.throwSyntaxError(12300, 1013);
            String tbName = t.token.toString();
            ti = getDDLTable(true);
            ti.name = tbName;
        } else {
            t.throwSyntaxError(12300, 1016);
        }
        return ti;
    }

    /**
     * Works like loadDDLTable but without fileLoad, so no block numbers are read. A null result
     * from a missing list is turned into error 1001.
     */
    public DbsTableInfo parseDDLTable() throws DbsException {
        DbsTableInfo ti = null;
        t.getToken();
        if (t.id == 1400) {
            if (t.getToken() != 2020)
                t.throwSyntaxError(12300, 1032);
            String tbName = t.token.toString();
            ti = getDDLTable(false);
            if (ti == null)
                t.throwSyntaxError(12300, 1001);
            ti.name = tbName;
        } else {
            t.throwSyntaxError(12300, 1033);
        }
        return ti;
    }
}
