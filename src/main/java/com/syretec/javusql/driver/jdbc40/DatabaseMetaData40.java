/*
 * Answers JDBC metadata calls for one Connection40. The three lookups that return rows build a SQL
 * statement and bind the caller's patterns through query. They hand back that statement's result
 * set, so they go through the connection's normal statement path. Every other answer is fixed and
 * has to agree with the rest of the driver: forward-only read-only result sets, lower-case
 * identifiers without quoting, no schemas, and no procedures, privileges or key lists.
 */
package com.syretec.javusql.driver.jdbc40;

import com.syretec.javusql.NotImplementedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Metadata of a connection. Tables and columns are read from the engine's pseudo tables
 * dbs_get_tables, dbs_get_columns and dbs_get_best_row_identifier; the rest are constants.
 * Identifiers are stored in lower case and compared without case. The keys of the pseudo tables
 * give their rows in the order JDBC asks for.
 */
public class DatabaseMetaData40 implements java.sql.DatabaseMetaData {

    /**
     * The connection that query prepares statements on, and that getConnection and getURL report.
     */
    private final Connection40 connection;

    public DatabaseMetaData40(Connection40 connection) {
        this.connection = connection;
    }

    /** Runs a metadata query; each parameter is a LIKE pattern where null matches everything. */
    private ResultSet query(String sql, String... patterns) throws SQLException {
        // Parameters are bound from index 1 in the order given, so patterns must follow the ?
        // marks of sql; in getColumns the table pattern fills the first and the column pattern the
        // second.
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < patterns.length; i++)
            ps.setString(i + 1, patterns[i] == null ? "%" : patterns[i]);
        return ps.executeQuery();
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        // catalog, schemaPattern and types are not used; TABLE_CAT and TABLE_SCHEM come back null
        // under the labels JDBC asks for.
        return query("SELECT null AS TABLE_CAT, null AS TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS"
                + " FROM dbs_get_tables WHERE TABLE_NAME LIKE ?", tableNamePattern);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException {
        // Columns JDBC defines but the pseudo table lacks are supplied as null with the required
        // labels, which keeps JDBC's column positions. rtrim strips trailing blanks from
        // IS_NULLABLE.
        return query("SELECT null AS TABLE_CAT, null AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME,"
                + " COLUMN_SIZE, null AS BUFFER_LENGTH, DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, REMARKS,"
                + " null AS COLUMN_DEF, null AS SQL_DATA_TYPE, null AS SQL_DATETIME_SUB, CHAR_OCTET_LENGTH,"
                + " ORDINAL_POSITION, rtrim(IS_NULLABLE) AS IS_NULLABLE FROM dbs_get_columns"
                + " WHERE TABLE_NAME LIKE ? AND COLUMN_NAME LIKE ?", tableNamePattern, columnNamePattern);
    }

    /** The columns of the unique primary key, or all columns when the key is not unique. */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
            throws SQLException {
        // scope and nullable are not used. The table is matched with = rather than LIKE, after
        // lower() folds it to the stored case, so 'Emp' finds emp but 'em%' is compared literally.
        return query("SELECT SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, null AS BUFFER_LENGTH,"
                + " DECIMAL_DIGITS, PSEUDO_COLUMN FROM dbs_get_best_row_identifier WHERE TABLE_NAME = lower(?)", table);
    }

    public ResultSet getTableTypes() throws SQLException {
        // A SELECT with no FROM and no parameters yields one row, with TABLE_TYPE 'TABLE'.
        return query("SELECT 'TABLE' AS TABLE_TYPE");
    }

    public Connection getConnection() {
        return connection;
    }

    public String getURL() {
        // Reads the url field inherited from AbstractConnection30.
        return connection.url;
    }

    public String getUserName() {
        // No user is reported; the answer is always null.
        return null;
    }

    public String getDatabaseProductName() {
        return "javusql";
    }

    public String getDatabaseProductVersion() {
        // Built from the numbers below, giving 2.1; getDriverVersion is put together the same way.
        return getDatabaseMajorVersion() + "." + getDatabaseMinorVersion();
    }

    public String getDriverName() {
        return "javusql";
    }

    public String getDriverVersion() {
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    public int getDriverMajorVersion() {
        return 2;
    }

    public int getDriverMinorVersion() {
        return 1;
    }

    public int getDatabaseMajorVersion() {
        return 2;
    }

    public int getDatabaseMinorVersion() {
        return 1;
    }

    public int getJDBCMajorVersion() {
        // The JDBC level is 4.0, separate from the 2.1 that the driver and the database report.
        return 4;
    }

    public int getJDBCMinorVersion() {
        return 0;
    }

    public boolean allProceduresAreCallable() {
        return false;
    }

    public boolean allTablesAreSelectable() {
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    /** Null sorts after every value. */
    public boolean nullsAreSortedHigh() {
        return true;
    }

    /**
     * Only nullsAreSortedHigh returns true among the four null-ordering answers.
     */
    public boolean nullsAreSortedLow() {
        return false;
    }

    public boolean nullsAreSortedAtStart() {
        return false;
    }

    public boolean nullsAreSortedAtEnd() {
        return false;
    }

    public boolean usesLocalFiles() {
        // Tables are kept in local files, but not one file per table.
        return true;
    }

    public boolean usesLocalFilePerTable() {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() {
        // Only lower case is stored, so the mixed-case and upper-case answers are false to match.
        return true;
    }

    public boolean storesMixedCaseIdentifiers() {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() {
        // Without quoting, every quoted-identifier answer is false.
        return false;
    }

    public boolean storesUpperCaseQuotedIdentifiers() {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() {
        return false;
    }

    /** Identifiers cannot be quoted. */
    public String getIdentifierQuoteString() {
        return " ";
    }

    public String getSQLKeywords() {
        return "";
    }

    public String getNumericFunctions() {
        // The function lists are fixed comma-separated strings, so a function added to or removed
        // from the engine has to be changed here by hand.
        return "abs,acos,asin,atan,atan2,bitand,bitor,bitxor,ceil,cos,exp,floor,ln,pi,power,round,sign,sin,sqrt,tan,trunc";
    }

    public String getStringFunctions() {
        return "ascii,char_length,chr,instr,left,lower,lpad,ltrim,md5,replace,right,rpad,rtrim,substring,trim,upper";
    }

    public String getSystemFunctions() {
        return "coalesce,decode,nullif,currval,nextval,setval";
    }

    public String getTimeDateFunctions() {
        return "current_date,current_time,current_timestamp,day,extract,hour,minute,month,now,second,year";
    }

    public String getSearchStringEscape() {
        // An empty escape string offers no escape character for the patterns that query binds. An
        // _ or % in a name therefore acts as a wildcard: 'my_t' also matches 'myxt'.
        return "";
    }

    public String getExtraNameCharacters() {
        return "";
    }

    public boolean supportsAlterTableWithAddColumn() {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() {
        return true;
    }

    public boolean supportsColumnAliasing() {
        return true;
    }

    public boolean nullPlusNonNullIsNull() {
        return true;
    }

    public boolean supportsConvert() {
        return false;
    }

    public boolean supportsConvert(int fromType, int toType) {
        return false;
    }

    public boolean supportsTableCorrelationNames() {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() {
        return true;
    }

    public boolean supportsOrderByUnrelated() {
        return true;
    }

    public boolean supportsGroupBy() {
        return true;
    }

    public boolean supportsGroupByUnrelated() {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() {
        return true;
    }

    public boolean supportsLikeEscapeClause() {
        return true;
    }

    public boolean supportsMultipleResultSets() {
        return false;
    }

    public boolean supportsMultipleTransactions() {
        return true;
    }

    public boolean supportsNonNullableColumns() {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() {
        return true;
    }

    public boolean supportsCoreSQLGrammar() {
        return false;
    }

    public boolean supportsExtendedSQLGrammar() {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() {
        return false;
    }

    public boolean supportsANSI92IntermediateSQL() {
        return false;
    }

    public boolean supportsANSI92FullSQL() {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() {
        return false;
    }

    public boolean supportsOuterJoins() {
        // Outer joins are reported as limited, not full: supportsFullOuterJoins is false while
        // supportsLimitedOuterJoins is true.
        return true;
    }

    public boolean supportsFullOuterJoins() {
        return false;
    }

    public boolean supportsLimitedOuterJoins() {
        return true;
    }

    public String getSchemaTerm() {
        // The schema and procedure terms are still reported, although neither kind of object
        // exists.
        return "schema";
    }

    public String getProcedureTerm() {
        return "procedure";
    }

    /** A catalog is the alias of one of the session's connections. */
    public String getCatalogTerm() {
        return "connection";
    }

    public boolean isCatalogAtStart() {
        // A catalog, when given, leads the name and is joined by '.', as in alias.table.
        return true;
    }

    public String getCatalogSeparator() {
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() {
        return false;
    }

    public boolean supportsSchemasInProcedureCalls() {
        return false;
    }

    public boolean supportsSchemasInTableDefinitions() {
        return false;
    }

    public boolean supportsSchemasInIndexDefinitions() {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() {
        return false;
    }

    public boolean supportsCatalogsInDataManipulation() {
        // Catalog names may appear in DML and table definitions, but not in index, privilege or
        // procedure statements.
        return true;
    }

    public boolean supportsCatalogsInProcedureCalls() {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() {
        return true;
    }

    public boolean supportsCatalogsInIndexDefinitions() {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() {
        return false;
    }

    public boolean supportsPositionedDelete() {
        return false;
    }

    public boolean supportsPositionedUpdate() {
        return false;
    }

    public boolean supportsSelectForUpdate() {
        return false;
    }

    public boolean supportsStoredProcedures() {
        return false;
    }

    public boolean supportsSubqueriesInComparisons() {
        return true;
    }

    public boolean supportsSubqueriesInExists() {
        return true;
    }

    public boolean supportsSubqueriesInIns() {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() {
        return true;
    }

    public boolean supportsUnion() {
        return true;
    }

    public boolean supportsUnionAll() {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit() {
        // Cursors and statements survive both COMMIT and ROLLBACK, in line with the single
        // holdability HOLD_CURSORS_OVER_COMMIT further down.
        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback() {
        return true;
    }

    public boolean supportsOpenStatementsAcrossCommit() {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() {
        return true;
    }

    // 0: no limit or not known

    public int getMaxBinaryLiteralLength() {
        return 0;
    }

    public int getMaxCharLiteralLength() {
        return 0;
    }

    public int getMaxColumnNameLength() {
        return 0;
    }

    public int getMaxColumnsInGroupBy() {
        return 0;
    }

    public int getMaxColumnsInIndex() {
        return 0;
    }

    public int getMaxColumnsInOrderBy() {
        return 0;
    }

    public int getMaxColumnsInSelect() {
        return 0;
    }

    public int getMaxColumnsInTable() {
        return 0;
    }

    public int getMaxConnections() {
        return 0;
    }

    public int getMaxCursorNameLength() {
        return 0;
    }

    public int getMaxIndexLength() {
        return 0;
    }

    public int getMaxSchemaNameLength() {
        return 0;
    }

    public int getMaxProcedureNameLength() {
        return 0;
    }

    public int getMaxCatalogNameLength() {
        return 0;
    }

    public int getMaxRowSize() {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() {
        return false;
    }

    public int getMaxStatementLength() {
        return 0;
    }

    public int getMaxStatements() {
        return 0;
    }

    public int getMaxTableNameLength() {
        return 0;
    }

    public int getMaxTablesInSelect() {
        return 0;
    }

    public int getMaxUserNameLength() {
        return 0;
    }

    public int getDefaultTransactionIsolation() {
        // READ_COMMITTED is the default; supportsTransactionIsolationLevel also accepts
        // SERIALIZABLE.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    /** COMMIT writes the file, but ROLLBACK undoes nothing. */
    public boolean supportsTransactions() {
        return false;
    }

    public boolean supportsTransactionIsolationLevel(int level) {
        // Any other level, such as TRANSACTION_REPEATABLE_READ or TRANSACTION_NONE, gives false.
        return level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_SERIALIZABLE;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() {
        // Both answers are false, in line with supportsTransactions.
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() {
        return false;
    }

    /** DDL commits the work before it. */
    public boolean dataDefinitionCausesTransactionCommit() {
        return true;
    }

    public boolean dataDefinitionIgnoredInTransactions() {
        return false;
    }

    public boolean supportsResultSetType(int type) {
        // Matches AbstractResultSet30.getType, which returns TYPE_FORWARD_ONLY.
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        // Only the pair FORWARD_ONLY with READ_ONLY gives true, the values AbstractResultSet30
        // reports; FORWARD_ONLY with CONCUR_UPDATABLE gives false.
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    public boolean ownUpdatesAreVisible(int type) {
        // A forward-only, read-only result set sees no changes, its own or others', and detects
        // none, so all nine answers here are false.
        return false;
    }

    public boolean ownDeletesAreVisible(int type) {
        return false;
    }

    public boolean ownInsertsAreVisible(int type) {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type) {
        return false;
    }

    public boolean othersDeletesAreVisible(int type) {
        return false;
    }

    public boolean othersInsertsAreVisible(int type) {
        return false;
    }

    public boolean updatesAreDetected(int type) {
        return false;
    }

    public boolean deletesAreDetected(int type) {
        return false;
    }

    public boolean insertsAreDetected(int type) {
        return false;
    }

    public boolean supportsBatchUpdates() {
        // Batch updates and generated keys are reported as supported; savepoints, named parameters
        // and multiple open results are not.
        return true;
    }

    public boolean supportsSavepoints() {
        return false;
    }

    public boolean supportsNamedParameters() {
        return false;
    }

    public boolean supportsMultipleOpenResults() {
        return false;
    }

    public boolean supportsGetGeneratedKeys() {
        return true;
    }

    public boolean supportsResultSetHoldability(int holdability) {
        // Only HOLD_CURSORS_OVER_COMMIT is accepted, the same value getResultSetHoldability
        // returns.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public int getResultSetHoldability() {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public int getSQLStateType() {
        // sqlStateSQL is the DatabaseMetaData constant for SQL-standard SQLSTATE codes.
        return sqlStateSQL;
    }

    public boolean locatorsUpdateCopy() {
        return false;
    }

    public boolean supportsStatementPooling() {
        return false;
    }

    public RowIdLifetime getRowIdLifetime() {
        // Row ids are not offered.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() {
        return false;
    }

    public boolean generatedKeyAlwaysReturned() {
        return false;
    }

    // Objects the database does not have

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getSchemas() throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getCatalogs() throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
            throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // Key columns are reachable only through getBestRowIdentifier; this and the other key and
        // index lookups throw.
        throw new NotImplementedException();
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getTypeInfo() throws SQLException {
        // getTypeInfo throws as well, so type names are known only from the TYPE_NAME column of
        // getColumns.
        throw new NotImplementedException();
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
            throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
            String attributeNamePattern) throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
            throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
            String columnNamePattern) throws SQLException {
        throw new NotImplementedException();
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        throw new NotImplementedException();
    }

    /** As in ResultSetMetaData40, both wrapper methods throw. */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new NotImplementedException();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new NotImplementedException();
    }
}
