package com.syretec.javusql.dbms;

import java.util.Vector;

/** Definition of a table: its name, columns (DbsColumn.Meta) and constraints (DbsConstraint.Info). */
public class DbsTableInfo {
    public String name;
    public Vector columns = new Vector();
    public Vector constraints = new Vector();
}
