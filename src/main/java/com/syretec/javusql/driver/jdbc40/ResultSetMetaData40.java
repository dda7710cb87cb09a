/*
 * Adapts the shared result-set metadata to the JDBC 4.0 ResultSetMetaData interface. The
 * constructor passes the DML statement to the superclass, and isWrapperFor and unwrap always throw
 * SQLFeatureNotSupportedException.
 */
package com.syretec.javusql.driver.jdbc40;

import com.syretec.javusql.driver.AbstractResultSetMetaData30;
import com.syretec.javusql.query.DbsDMLStatement;

import java.sql.SQLException;

public class ResultSetMetaData40 extends AbstractResultSetMetaData30 implements java.sql.ResultSetMetaData {

    public ResultSetMetaData40(DbsDMLStatement ds) {
        super(ds);
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    public Object unwrap(Class iface) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }
}
