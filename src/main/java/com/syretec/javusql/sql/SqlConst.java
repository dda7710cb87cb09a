package com.syretec.javusql.sql;

/** Marker shared by the parser and the expressions; the codes are written as literals. */
public interface SqlConst {
}
