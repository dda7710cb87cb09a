package com.syretec.javusql.sql;

/** A name with an optional prefix, such as alias.table. */
public class QualifiedName {
    public String prefix;
    public String name;
}
