/*
 * Holds a table's column metadata; findColumn returns the first case-insensitive name match's
 * index, or -1.
 */
package com.syretec.javusql.dbms;

/** All table columns metadata */
public class DbsTableMeta {
    String  name;
    public DbsColumn.Meta[] columns;

    public int findColumn(String s) {
        int k;
        for (k = 0; k < columns.length; k++)
            if (columns[k].name.equalsIgnoreCase(s))
                return k;
        return -1;
    }
};
