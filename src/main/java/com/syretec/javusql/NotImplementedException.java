package com.syretec.javusql;

import java.sql.SQLFeatureNotSupportedException;

/** Thrown by the JDBC methods this driver does not offer. */
public class NotImplementedException extends SQLFeatureNotSupportedException {
    public NotImplementedException() {
        super("Not implemented.");
    }
}
