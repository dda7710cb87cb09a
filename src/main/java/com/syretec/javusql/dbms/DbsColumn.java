package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;

/**
 * DbsTable column meta information object.
 */
public class DbsColumn {
    public static class Meta {

        /**
         * Name of column.
         */
        public String name;

        /**
         * Column type.
         */
        public DbsType type;

        /**
         * Column default value.
         */
        public DbsVariant def;

        /**
         * Column constraints as a sum of C_xxx values.
         */
        public int constraints;

        /**
         * Does column have autoincrement feature.
         */
        public boolean autoincrement;

        public Meta() {
            constraints = C_NONE;
            autoincrement = false;
        }

        public Meta(String name, int type, int length) {
            this.name = name;
            this.type = new DbsType(type, length);
            constraints = C_NONE;
            autoincrement = false;
        }
    }

    /**
     * Constraint, indicating no constraints
     */
    public static int C_NONE = 0x0;
    /**
     * Constraint, column may be null
     */
    public static int C_NULL = 0x1;
    /**
     * Column constraint, column may not be null
     */
    public static int C_NOT_NULL = 0x2;
    /**
     * Column constraint, column is primary key
     */
    public static int C_PRIMARY_KEY = 0x4;
    /**
     * Column constraint, column has unique constraint
     */
    public static int C_UNIQUE = 0x8;

}
