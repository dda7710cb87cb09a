/*
 * Checks the javusql embedded SQL engine through JDBC calls alone: table and row statements,
 * locks, reopening a file, foreign keys, generated keys and sequences, users and grants, LIKE,
 * HAVING and metadata. Each test makes its own database file in one shared temporary folder with
 * create, then talks to it through Statement, PreparedStatement and ResultSet, often flattening
 * results with rows for a single list comparison. Connections opened later without the create
 * option need the file to exist already.
 */
package com.syretec.javusql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The embedded engine, used as its callers use it, through DriverManager only. */
class JavusqlTest {
    /**
     * Static, so JUnit gives all tests in the class one folder, which is why each test uses a
     * different file name.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void load() throws ClassNotFoundException {
        // Runs once before any test, so DriverManager.getConnection can later be called with
        // jdbc:javusql URLs.
        Class.forName("com.syretec.javusql.Driver");
    }

    static Connection create(String name) throws SQLException {
        // The fmode option is added only here; opening a missing file without it fails, as the end
        // of reopenKeepsTheData checks.
        return DriverManager.getConnection("jdbc:javusql:" + new File(dir, name) + "?fmode=cv");
    }

    /** Rows as "a|b|c" lines. */
    static List<String> rows(Statement st, String sql) throws SQLException {
        List<String> ret = new ArrayList<>();
        try (ResultSet rs = st.executeQuery(sql)) {
            // Column indexes in JDBC start at 1, so the loop runs from 1 to n inclusive.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                // An SQL NULL comes back from getString as null, which StringBuilder writes as the
                // text "null", giving lines such as "11|null".
                ret.add(b.toString());
            }
        }
        return ret;
    }

    @Test
    void createInsertSelectUpdateDelete() throws SQLException {
        try (Connection c = create("dml.dbs"); Statement st = c.createStatement()) {
            st.executeUpdate("create table site (code varchar(8) primary key, name varchar(40))");
            st.executeUpdate("create table pick (id int primary key, site varchar(8), amp double, index (site))");
            // Value tuples follow one another with no comma between them, and the count returned
            // is the number of rows added.
            assertEquals(2, st.executeUpdate("insert into site values ('AAA', 'Alpha') ('BBB', 'Beta')"));
            PreparedStatement ps = c.prepareStatement("insert into pick values (?, ?, ?)");
            // Ids 3 and 6 go to BBB and the rest to AAA, with amp = id * 1.5: AAA sums 1.5 + 3 + 6
            // + 7.5 = 18.0 over 4 rows, BBB sums 4.5 + 9 = 13.5 over 2.
            for (int i = 1; i <= 6; i++) {
                ps.setInt(1, i);
                ps.setObject(2, i % 3 == 0 ? "BBB" : "AAA");
                ps.setObject(3, i * 1.5);
                assertEquals(1, ps.executeUpdate());
            }
            // Ordering by column 2 descending puts Alpha, with 4 picks, before Beta, with 2.
            assertEquals(List.of("Alpha|4|18.0", "Beta|2|13.5"), rows(st, "select s.name, count(*), sum(p.amp)"
                    + " from site s, pick p where s.code = p.site group by s.name order by 2 desc"));
            assertEquals(List.of("3|BBB", "6|BBB"), rows(st, "select id, site from pick where site = 'BBB'"));
            assertEquals(List.of("3", "4", "5"), rows(st, "select id from pick where id between 3 and 5"));
            // Only id 6, with amp 9.0, passes amp > 8, and it belongs to BBB, so only Beta is
            // returned.
            assertEquals(List.of("Beta"), rows(st, "select name from site where code in"
                    + " (select site from pick where amp > 8)"));
            // a key moved past the cursor is updated once
            assertEquals(6, st.executeUpdate("update pick set id = id + 100"));
            // Six rows updated once each leave ids 101 to 106.
            assertEquals(List.of("101|106"), rows(st, "select min(id), max(id) from pick"));
            PreparedStatement upd = c.prepareStatement("update pick set amp = ? where site = ?");
            upd.setDouble(1, 0);
            upd.setString(2, "AAA");
            // execute returns false for a statement that yields an update count instead of a
            // result set; the 4 AAA rows then show in getUpdateCount.
            assertFalse(upd.execute());
            assertEquals(4, upd.getUpdateCount());
            assertEquals(4, st.executeUpdate("delete from pick where amp = 0"));
            // The delete removes the four zeroed AAA rows, leaving the BBB rows 103 and 106 with
            // their amps.
            assertEquals(List.of("103|BBB|4.5", "106|BBB|9.0"), rows(st, "select * from pick"));
            // the statements above released their locks, so DDL goes through
            st.executeUpdate("alter table pick add column depth double");
            // A column added by ALTER reads as NULL in rows that existed before it.
            assertEquals(List.of("103|null"), rows(st, "select id, depth from pick where id < 104"));
        }
    }

    @Test
    void statementsReleaseTheirLocks() throws SQLException {
        try (Connection a = create("locks.dbs");
                Connection b = DriverManager.getConnection("jdbc:javusql:" + new File(dir, "locks.dbs"))) {
            // The table is made while autocommit is still on, before the insert below runs in an
            // open transaction.
            a.createStatement().executeUpdate("create table t (k int)");
            a.setAutoCommit(false);
            a.createStatement().executeUpdate("insert into t values (1)");
            // DDL of another session waits for locks still held
            assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> b.createStatement().executeUpdate("alter table t add column v int"));
        }
    }

    @Test
    void reopenKeepsTheData() throws SQLException {
        // Kept for the second open, which builds its URL from the path in the //-prefixed form.
        File f = new File(dir, "reopen.dbs");
        try (Connection c = create("reopen.dbs"); Statement st = c.createStatement()) {
            st.executeUpdate("create table event (id int primary key, t datetime, note varchar(20))");
            PreparedStatement ps = c.prepareStatement("insert into event values (?, ?, ?)");
            ps.setInt(1, 7);
            ps.setTimestamp(2, Timestamp.valueOf("2024-03-01 12:30:45"));
            // The apostrophe travels as a parameter, so it needs no quoting in the SQL text and
            // must come back unchanged.
            ps.setString(3, "it's");
            ps.executeUpdate();
        }
        // the form the database settings build: jdbc:javusql:// followed by the path
        try (Connection c = DriverManager.getConnection("jdbc:javusql://" + f.getPath());
                Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from event")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt("id"));
            assertEquals(Timestamp.valueOf("2024-03-01 12:30:45"), rs.getTimestamp("t"));
            assertEquals("it's", rs.getString("note"));
            assertFalse(rs.next());
        }
        // No create option and no file, so the open fails and the message names the cause.
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:javusql:" + new File(dir, "none.dbs")));
        assertTrue(e.getMessage().contains("not exists"), e.getMessage());
    }

    @Test
    void foreignKeyNeedsItsParent() throws SQLException {
        try (Connection c = create("fk.dbs"); Statement st = c.createStatement()) {
            st.executeUpdate("create table p (k int primary key)");
            st.executeUpdate("create table ch (id int primary key, pk int, foreign key (pk) references p)");
            st.executeUpdate("insert into p values (1)");
            assertEquals(1, st.executeUpdate("insert into ch values (10, 1)"));
            // A NULL foreign key needs no parent row.
            assertEquals(1, st.executeUpdate("insert into ch values (11, null)"));
            // No row in p has key 2, so the insert is refused.
            SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("insert into ch values (12, 2)"));
            assertTrue(e.getMessage().contains("Foreign key violation"), e.getMessage());
            assertThrows(SQLException.class, () -> st.executeUpdate("update ch set pk = 3 where id = 10"));
            // Row 10 still refers to k = 1, so deleting that parent fails.
            assertThrows(SQLException.class, () -> st.executeUpdate("delete from p where k = 1"));
            // The refused statements changed nothing.
            assertEquals(List.of("10|1", "11|null"), rows(st, "select * from ch"));
        }
    }

    @Test
    void autoincrementAndSequences() throws SQLException {
        try (Connection c = create("seq.dbs"); Statement st = c.createStatement()) {
            st.executeUpdate("create table net (id autoincrement primary key, code varchar(4))");
            PreparedStatement ps = c.prepareStatement("insert into net (code) values (?)", Statement.RETURN_GENERATED_KEYS);
            for (String code : new String[] {"AU", "NZ"}) {
                ps.setString(1, code);
                ps.executeUpdate();
            }
            // After two runs of the same statement, the key given back is that of the last insert,
            // 2.
            ResultSet keys = ps.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(2, keys.getLong(1));
            assertEquals(List.of("1|AU", "2|NZ"), rows(st, "select * from net"));
            st.executeUpdate("create table other (a int)");
            st.executeUpdate("insert into other values (1)");
            // A table without an autoincrement column gives the statement no generated keys.
            assertFalse(st.getGeneratedKeys().next());
            // Two nextval calls on s give 1 and 2, and currval then repeats the last value, 2; no
            // statement creates s first.
            assertEquals(List.of("1|2|2"), rows(st, "select nextval('s'), nextval('s'), currval('s')"));
        }
    }

    @Test
    void usersGetOnlyWhatIsGranted() throws SQLException {
        String url = "jdbc:javusql:" + new File(dir, "auth.dbs");
        try (Connection c = create("auth.dbs"); Statement st = c.createStatement()) {
            st.executeUpdate("create table t (k int primary key)");
            st.executeUpdate("insert into t values (1)");
            st.executeUpdate("create user admin password 'secret'");
            st.executeUpdate("create user bob password 'pw'");
            st.executeUpdate("grant select on t to bob");
        }
        // Once users exist, a wrong password and a missing user both refuse the connection.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "bob", "wrong"));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
        try (Connection c = DriverManager.getConnection(url, "bob", "pw"); Statement st = c.createStatement()) {
            assertEquals(List.of("1"), rows(st, "select * from t"));
            SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("insert into t values (2)"));
            assertTrue(e.getMessage().contains("Not enough privileges"), e.getMessage());
            assertThrows(SQLException.class, () -> st.executeUpdate("delete from t"));
            assertThrows(SQLException.class, () -> st.executeUpdate("create table z (a int)"));
        }
        // User and password can also be given as query parameters of the URL.
        try (Connection c = DriverManager.getConnection(url + "?user=admin&password=secret");
                Statement st = c.createStatement()) {
            st.executeUpdate("revoke select on t from bob");
            assertEquals(1, st.executeUpdate("insert into t values (2)"));
        }
        try (Connection c = DriverManager.getConnection(url, "bob", "pw"); Statement st = c.createStatement()) {
            // After the revoke, bob's select fails even though it was allowed before.
            assertThrows(SQLException.class, () -> rows(st, "select * from t"));
        }
    }

    @Test
    void grantsAndRevokesReachTheirUsers() throws SQLException {
        String url = "jdbc:javusql:" + new File(dir, "grant.dbs");
        try (Connection c = create("grant.dbs"); Statement st = c.createStatement()) {
            st.executeUpdate("create table t (k int primary key)");
            st.executeUpdate("create user admin password 'secret'");
            st.executeUpdate("create user bob password 'pw'");
            st.executeUpdate("create user carol password 'pw'");
            // One grant can name several users.
            st.executeUpdate("grant select on t to bob, carol");
            st.executeUpdate("grant insert on t to bob");
            st.executeUpdate("grant insert on t to bob with grant option");
        }
        try (Connection bob = DriverManager.getConnection(url, "bob", "pw");
                Connection admin = DriverManager.getConnection(url, "admin", "secret");
                Statement st = bob.createStatement()) {
            // Allowed only because of the grant option added for bob just above.
            st.executeUpdate("grant insert on t to carol");
            assertEquals(List.of(), rows(st, "select * from t"));
            // The revoke goes through the admin connection while bob's session stays open.
            admin.createStatement().executeUpdate("revoke select on t from bob");
            // the session still open loses the right too
            assertThrows(SQLException.class, () -> rows(st, "select * from t"));
        }
        try (Connection c = DriverManager.getConnection(url, "carol", "pw"); Statement st = c.createStatement()) {
            // Carol inserts with the right bob passed on, and reads with the select granted at the
            // start.
            assertEquals(1, st.executeUpdate("insert into t values (1)"));
            assertEquals(List.of("1"), rows(st, "select * from t"));
        }
    }

    @Test
    void likeMatchesAnEndingThatAlsoComesEarlier() throws SQLException {
        try (Connection c = create("like.dbs"); Statement st = c.createStatement()) {
            st.executeUpdate("create table place (name varchar(20))");
            st.executeUpdate("insert into place values ('Wellington') ('Nelson') ('Napier')");
            // Wellington holds an n in the middle and at its end, and still matches; Napier has no
            // final n and drops out.
            assertEquals(List.of("Wellington", "Nelson"), rows(st, "select name from place where name like '%n'"));
        }
    }

    @Test
    void havingWithoutGroupBy() throws SQLException {
        try (Connection c = create("having.dbs"); Statement st = c.createStatement()) {
            st.executeUpdate("create table pick (id int primary key, amp double)");
            st.executeUpdate("insert into pick values (1, 1.5) (2, 2.5)");
            // With no GROUP BY the whole table is one group: 1.5 + 2.5 = 4.0 passes > 3, but fails
            // > 5, giving no rows.
            assertEquals(List.of("4.0"), rows(st, "select sum(amp) from pick having sum(amp) > 3"));
            assertEquals(List.of(), rows(st, "select sum(amp) from pick having sum(amp) > 5"));
        }
    }

    @Test
    void metadataListsCreatedTables() throws SQLException {
        try (Connection c = create("meta.dbs"); Statement st = c.createStatement()) {
            st.executeUpdate("create table location (id int primary key, lat double not null)");
            assertEquals(List.of("location|TABLE"), rows(st, "select table_name, table_type from dbs_get_tables"));
            // The pattern is in capitals but finds the lowercase name, so table name matching here
            // ignores case.
            try (ResultSet rs = c.getMetaData().getTables(null, null, "LOCATION", null)) {
                assertTrue(rs.next());
                assertEquals("location", rs.getString("TABLE_NAME"));
            }
            // a table created later shows in the next call
            st.executeUpdate("create table magnitude (id int)");
            List<String> cols = new ArrayList<>();
            try (ResultSet rs = c.getMetaData().getColumns(null, null, "%", null)) {
                while (rs.next())
                    cols.add(rs.getString(3) + "." + rs.getString(4) + ":" + rs.getString("IS_NULLABLE"));
            }
            // The primary key and the NOT NULL column report NO; the plain column of the later
            // table reports YES.
            assertEquals(List.of("location.id:NO", "location.lat:NO", "magnitude.id:YES"), cols);
        }
    }
}
