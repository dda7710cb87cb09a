/*
 * JDBC URL prefixes and driver class names for two database back ends, one of them MySQL.
 */
package com.garderel.database;

public class DBConstants {
    public static final String JAVU_URL_PREFIX = "jdbc:javusql://";
    public static final String JAVU_DRIVER = "com.syretec.javusql.Driver";

    public static final String MYSQL_URL_PREFIX = "jdbc:mysql://";
    public static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";
}
