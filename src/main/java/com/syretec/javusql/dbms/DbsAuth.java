/*
 * Keeps users and privileges in two ordinary tables of the database, dbs_users and dbs_privileges,
 * keyed by the MD5 hash of the user name; a grantee of "public" is stored under the literal
 * "public" instead of a hash. The first createUser creates both tables, and checkAuth must then
 * bind them and build the fast queries that authUser, isUser, getPrivileges, grant and revoke read
 * through. Connection caches privileges for one connection, adding the user's rows and the public
 * rows together; it drops the cache whenever revokeCount has changed. Most public methods are
 * synchronized because they share the fast queries' parameter and cursor state.
 */
package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.query.DbsASLStatement;
import com.syretec.javusql.query.DbsDMLStatement;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.code.Md5;

public class DbsAuth {

    /**
     * Per-connection security state. Privileges of the currently connected user
     * are cached here.
     */
    public static class Connection {
        /**
         * ID of the user.
         */
        public Identifier user;
        /**
         * Granted privileges by table name.
         */
        SortMap priv;
        /**
         * The general privileges after expanding public ones.
         */
        Privilege general;
        /**
         * Revocation count the cached privileges were built against.
         */
        int revokeSeen;

        /**
         * Starts with empty caches and revokeSeen 0, which matches a fresh revokeCount, so the
         * cache stays valid until the first revocation.
         */
        public Connection(Identifier user) {
            this.user = user;
            priv = new SortMap();
            general = new Privilege();
        }

        /**
         * Check if current user has privilege to do some operation. If not throw exception.
         * @param tbName table or view name
         * @param session session object
         * @param database database object
         * @param check checked privilege
         * @param admin check admin privilege
         * @throws DbsException
         */
        public void checkPriv(String tbName, DbsSession session, DbsDatabase database, int check, boolean admin) throws DbsException {
            // Grants only add rows, and a cache miss re-queries the tables anyway, so only a
            // revocation can make the cache wrong; any change of the volatile counter throws both
            // caches away.
            int revoked = database.auth.revokeCount;
            if (revoked != revokeSeen) {
                priv = new SortMap();
                general = new Privilege();
                revokeSeen = revoked;
            }
            // Every requested bit must be present. For example, with check =
            // PRIV_SELECT|PRIV_UPDATE = 5 and privilege 1, 1 & 5 = 1, which is not 5, so the check
            // goes on.
            if ((!admin && (general.privilege & check) == check) ||
                (admin && (general.adminOption & check) == check)) {
                return;
            }
            // A null table name asks for a database-wide privilege only, so the per-table cache is
            // skipped.
            if (tbName != null) {
                Privilege tbPriv = (Privilege)priv.get(tbName);
                if (tbPriv == null) {
                    // An empty Privilege lets a table not seen before go through the same merge
                    // below.
                    tbPriv = new Privilege();
                }
                if ((!admin && (tbPriv.privilege & check) == check) ||
                    (admin && (tbPriv.adminOption & check) == check)) {
                    return;
                }
                // Unions the user's own rows with the public rows for this table; the map is
                // written only when something new was found.
                Privilege merged = tbPriv.add(database.auth.getPrivileges(user, tbName));
                merged = merged.add(database.auth.getPrivileges(null, tbName));
                if (!merged.isEqual(tbPriv)) priv.set(tbName, merged);
                tbPriv = merged;
                if ((!admin && (tbPriv.privilege & check) == check) ||
                    (admin && (tbPriv.adminOption & check) == check)) {
                    return;
                }
            }
            // Database-wide grants are the rows whose table_name is "dbs"; they accumulate into
            // general, so later calls can take the fast path at the top.
            general = general.add(database.auth.getPrivileges(user, null));
            general = general.add(database.auth.getPrivileges(null, null));
            if ((!admin && (general.privilege & check) == check) ||
                (admin && (general.adminOption & check) == check)) {
                return;
            }
            // privName names only the lowest set bit, so check = 6 (insert and update) is reported
            // as INSERT.
            throw new DbsException(8100, 1002, "Not enough privileges. Required: " +
                privName(check).toUpperCase() + (admin ? " WITH ADMIN OPTION" : "") +
                (tbName == null ? "" : " on table: " + tbName));
        }

    }

    /**
     * Bit flags combined with OR; 255 covers every bit, so an all-privileges grant satisfies any
     * check.
     */
    public static int PRIV_SELECT = 1;
    public static int PRIV_INSERT = 2;
    public static int PRIV_UPDATE = 4;
    public static int PRIV_DELETE = 8;
    public static int PRIV_ALL_PRIVILEGES = 255;


    public static class Identifier {
        public String id;
        public String hashId;
        public boolean pub = false;

        public String getHashId() {
            if (hashId == null) {
                if (id == null) return null;
                // Computed once and kept; a null id yields a null hash and skips hashing.
                hashId = Md5.transform(id);
            }
            return hashId;
        }
    }

    public static class Privilege {
        public int privilege;
        public int adminOption = 0;

        public Privilege() {
            privilege = 0;
        }

        /**
         * Returns a new object and leaves both operands unchanged, which is why callers assign the
         * result back.
         */
        public Privilege add(Privilege p) {
            Privilege ret = new Privilege();
            ret.privilege = privilege | p.privilege;
            ret.adminOption = adminOption | p.adminOption;
            return ret;
        }

        public boolean isEqual(Privilege p) {
            return privilege == p.privilege && adminOption == p.adminOption;
        }
    }

    private DbsDatabase database;
    /**
     * Null until checkAuth finds the tables; userFQ searches on the first primary-key column
     * (user_hash), and privFQ on the first two (grantee_hash, table_name).
     */
    DbsTable userTable;
    DbsTable privTable;
    DbsFastQuery userFQ;
    DbsFastQuery privFQ;
    /**
     * Number of revocations, used to invalidate cached connection privileges.
     */
    volatile int revokeCount;

    private DbsDatabase database() {
        return database;
    }

    public DbsAuth(DbsDatabase database) {
        this.database = database;
    }

    /**
     * Create new user.
     * @param st
     * @throws DbsException
     */
    public synchronized void createUser(DbsASLStatement st) throws DbsException {
        // Bootstraps the auth system: the creating user receives all privileges with grant option
        // on "dbs", meaning database-wide. hasAuth turns true only once checkAuth binds the new
        // dbs_users table.
        if (!hasAuth()) {
            String sql = "create table dbs_privileges ("+
                "grantee_hash char(32) not null,"+
                "table_name varchar(1024) not null,"+
                "privilege_type varchar(40) not null,"+
                "is_grantable boolean not null,"+
                "grantee varchar(1024),"+
                "primary key(grantee_hash, table_name, privilege_type, is_grantable)"+
                ")";
            st.session.execute(sql);
            // Single quotes in the name are doubled for the SQL literal; a null id stores SQL null
            // in the readable grantee column.
            sql = "insert into dbs_privileges values('"+st.userName.getHashId()+"','dbs', 'all privileges', true, "+
                (st.userName.id != null ? "'"+st.userName.id.replace("'", "''")+"'" : "null" )+")";
            st.session.execute(sql);
            sql = "create table dbs_users ("+
                "user_hash char(32) not null,"+
                "pass_hash char(32) not null,"+
                "user_name varchar(1024),"+
                "primary key(user_hash, pass_hash)"+
                ")";
            st.session.execute(sql);
            // Gives the creator's connection a fresh privilege cache, so its next check reads the
            // newly inserted row.
            st.ldc.auth = new Connection(st.userName);
        }
        // Duplicates are detected by user hash, not by the stored name.
        if (checkUserExists(st)) {
            throw new DbsException(8100, 1001, "User already exists.");
        }
        String sql = "insert into dbs_users values('"+st.userName.getHashId()+"','"+st.password.getHashId()+"',"+
            (st.userName.id != null ? "'"+st.userName.id.replace("'", "''")+"'" : "null" )+")";
        st.session.execute(sql);
    }

    /**
     * Change user password.
     * @param st
     * @throws DbsException
     */
    public synchronized void alterUser(DbsASLStatement st) throws DbsException {
        if (!hasAuth()) {
            throw new DbsException(8100, 1002, "No authentication system.");
        }
        if (!checkUserExists(st)) {
            throw new DbsException(8100, 1003, "User not exists.");
        }
        // Only the password hash changes; the user_hash key stays the same.
        String sql = "update dbs_users set pass_hash='"+st.password.getHashId()+"' where user_hash='"+st.userName.getHashId()+"'";
        st.session.execute(sql);
    }

    /**
     * Drop user.
     * @param st
     * @throws DbsException
     */
    public synchronized void dropUser(DbsASLStatement st) throws DbsException {
        if (!hasAuth()) {
            throw new DbsException(25800, 1004, "No authentication system.");
        }
        // No existence check here: dropping an unknown user deletes zero rows. Privileges granted
        // to that hash are removed as well.
        String sql = "delete from dbs_users where user_hash='"+st.userName.getHashId()+"'";
        st.session.execute(sql);
        sql = "delete from dbs_privileges where grantee_hash='"+st.userName.getHashId()+"'";
        st.session.execute(sql);
    }

    /**
     * Check if user exists.
     * @param st
     * @throws DbsException
     * @return true if exists
     */
    private boolean checkUserExists(DbsASLStatement st) throws DbsException {
        // count(*) is column 0 of the single result row.
        String sql = "select count(*) from dbs_users where user_hash='"+st.userName.getHashId()+"'";
        DbsDMLStatement query = st.session.executeQuery(sql);
        query.next();
        boolean ret = query.resultRow.colValues[0].getInteger() > 0;
        query.close();
        return ret;
    }

    /**
     * Check if authentication table exist.
     * @return true if authentication table exist
     */
    public boolean hasAuth() {
        return userTable != null;
    }

    /**
     * Check if authentication table was created or deleted.
     * @param tbName name of table checked
     * @throws DbsException
     */
    public void checkAuth(String tbName) throws DbsException {
        // Matched case-insensitively; any other table name leaves the auth state untouched.
        boolean isUsers = tbName.equalsIgnoreCase("dbs_users");
        if (!isUsers && !tbName.equalsIgnoreCase("dbs_privileges")) {
            return;
        }
        DbsTable table = (DbsTable)database().tables.get(tbName);
        // A dropped table unbinds its fast query; a created one rebinds it and rebuilds the query
        // with its key columns as parameters.
        if (table == null) {
            if (isUsers) {
                userTable = null;
                userFQ = null;
            } else {
                privTable = null;
                privFQ = null;
            }
        } else {
            if (isUsers) {
                userTable = table;
                userFQ = DbsFastQuery.query(userTable, userTable.primaryIndex, 0);
            } else {
                privTable = table;
                privFQ = DbsFastQuery.query(privTable, privTable.primaryIndex, 0, 1);
            }
        }
    }


    /**
     * Authorize user using the user name and password.
     * @param user
     * @param pass
     * @return true if the password matches
     */
    public synchronized boolean authUser(Identifier user, Identifier pass) throws DbsException {
        // Requires hasAuth, since userFQ is null otherwise. Column 1 is pass_hash, compared
        // ignoring case; an unknown user or a wrong password both give false.
        userFQ.params[0].setString(user.getHashId());
        DbsRow r = userFQ.reset();
        if (userFQ.ti.next()) {
            if (r.colValues[1].getString().equalsIgnoreCase(pass.getHashId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if user exists.
     * @param user
     * @return true if exists
     */
    public synchronized boolean isUser(Identifier user) throws DbsException {
        userFQ.params[0].setString(user.getHashId());
        userFQ.reset();
        // Looks up the same row as authUser but only tests whether it is present.
        return userFQ.ti.next();
    }

    /**
     * Get user privileges.
     * @param user
     * @param tbName
     * @return granted privileges
     */
    public synchronized Privilege getPrivileges(Identifier user, String tbName) throws DbsException {
        Privilege pp = new Privilege();
        // A null or public user reads the "public" rows; a null table reads the database-wide
        // "dbs" rows.
        privFQ.params[0].setString(user == null || user.pub ? "public" : user.getHashId());
        privFQ.params[1].setString(tbName != null ? tbName : "dbs");
        DbsRow r = privFQ.reset();
        // Each row sets one bit, and also sets it in adminOption when is_grantable is true. For
        // example, rows select(false) and update(true) give privilege 5 and adminOption 4.
        // Unrecognized type strings are skipped.
        while (privFQ.ti.next()) {
            String p = r.colValues[2].getString();
            boolean g = r.colValues[3].getBoolean();
            int i;
            if (p.equalsIgnoreCase("select")) {
                i = PRIV_SELECT;
            } else if (p.equalsIgnoreCase("insert")) {
                i = PRIV_INSERT;
            } else if (p.equalsIgnoreCase("update")) {
                i = PRIV_UPDATE;
            } else if (p.equalsIgnoreCase("delete")) {
                i = PRIV_DELETE;
            } else if (p.equalsIgnoreCase("all privileges")) {
                i = PRIV_ALL_PRIVILEGES;
            } else {
                continue;
            }
            pp.privilege |= i;
            if (g) {
                pp.adminOption |= i;
            }
        }
        return pp;
    }


    /**
     * Grant privileges to list of users.
     * @param st
     */
    public synchronized void grant(DbsASLStatement st) throws DbsException {
        // The grantor must hold every requested bit with admin option, on the table or
        // database-wide, before any row is written.
        st.ldc.auth.checkPriv(st.tableName, st.session, database(), st.priv, true);
        for (int i = 0; i < st.grantee.size(); i++) {
            grantToUser(st, (Identifier) st.grantee.elementAt(i));
        }
    }

    private void grantToUser(DbsASLStatement st, Identifier user) throws DbsException {
        if (!user.pub && !isUser(user)) {
            throw new DbsException(8100, 1004, "User not exists.");
        }
        Privilege p = getPrivileges(user, st.tableName);
        // Only missing bits are written. For example, st.priv = 3 with held = 1 gives setPriv = 3
        // & ~1 = 2, so only an insert row is added. A request for all privileges writes one row
        // unless held is exactly 255.
        int held = st.withGrantOption ? p.adminOption : p.privilege;
        if (held == st.priv) {
            return;
        }
        int setPriv;
        if (st.priv == PRIV_ALL_PRIVILEGES) {
            setPriv = PRIV_ALL_PRIVILEGES;
        } else {
            setPriv = st.priv & ~held;
        }
        if (setPriv == 0) {
            return;
        }
        // Reuses the table iterator's row buffer; colValues 0 to 4 follow the dbs_privileges
        // column order, and only column 2 changes between inserts.
        DbsRow r = privFQ.ti.getRow();
        r.colValues[0].setString(user.pub ? "public" : user.getHashId());
        r.colValues[1].setString(st.tableName == null ? "dbs" : st.tableName);
        // is_grantable is part of the primary key, so a grant with grant option and a plain grant
        // are separate rows.
        r.colValues[3].setBoolean(st.withGrantOption);
        r.colValues[4].setString(user.id);
        if (setPriv == PRIV_ALL_PRIVILEGES) {
            r.colValues[2].setString("all privileges");
            privFQ.ti.insert(null);
            // Cleared so the single-privilege rows below are not written as well.
            setPriv = 0;
        }
        if ((setPriv & PRIV_SELECT) != 0) {
            r.colValues[2].setString("select");
            privFQ.ti.insert(null);
        }
        if ((setPriv & PRIV_INSERT) != 0) {
            r.colValues[2].setString("insert");
            privFQ.ti.insert(null);
        }
        if ((setPriv & PRIV_UPDATE) != 0) {
            r.colValues[2].setString("update");
            privFQ.ti.insert(null);
        }
        if ((setPriv & PRIV_DELETE) != 0) {
            r.colValues[2].setString("delete");
            privFQ.ti.insert(null);
        }
    }

    /**
     * Revoke privileges from list of users.
     * @param st
     */
    public synchronized void revoke(DbsASLStatement st) throws DbsException {
        st.ldc.auth.checkPriv(st.tableName, st.session, database(), st.priv, true);
        for (int i = 0; i < st.grantee.size(); i++) {
            revokeFromUser(st, (Identifier) st.grantee.elementAt(i));
        }
    }

    private void revokeFromUser(DbsASLStatement st, Identifier user) throws DbsException {
        // Rows are deleted whatever their is_grantable value. An "all privileges" row is removed
        // only when st.priv is exactly 255.
        privFQ.params[0].setString(user.pub ? "public" : user.getHashId());
        privFQ.params[1].setString(st.tableName != null ? st.tableName : "dbs");
        DbsRow r = privFQ.reset();
        while (privFQ.ti.next()) {
            String p = r.colValues[2].getString();
            if ((p.equalsIgnoreCase("select") && (st.priv & PRIV_SELECT) != 0) ||
                (p.equalsIgnoreCase("insert") && (st.priv & PRIV_INSERT) != 0) ||
                (p.equalsIgnoreCase("update") && (st.priv & PRIV_UPDATE) != 0) ||
                (p.equalsIgnoreCase("delete") && (st.priv & PRIV_DELETE) != 0) ||
                (p.equalsIgnoreCase("all privileges") && st.priv == PRIV_ALL_PRIVILEGES)) {
                privFQ.ti.deleteCurrent();
                // Each deleted row bumps the counter, so every Connection rebuilds its cache on
                // its next checkPriv.
                revokeCount++;
            }
        }
    }

    /**
     * Return privilege name string.
     * @param p
     * @return privilege name or null
     */
    private static String privName(int p) {
        // Returns the name of the lowest set bit only, or null when none of the four bits is set
        // and p is not 255, as for 16.
        if (p == PRIV_ALL_PRIVILEGES) {
            return "all privileges";
        }
        if ((p & PRIV_SELECT) != 0) {
            return "select";
        }
        if ((p & PRIV_INSERT) != 0) {
            return "insert";
        }
        if ((p & PRIV_UPDATE) != 0) {
            return "update";
        }
        if ((p & PRIV_DELETE) != 0) {
            return "delete";
        }
        return null;
    }


}
