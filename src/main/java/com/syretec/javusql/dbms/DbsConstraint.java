package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;

import java.util.Vector;

//DbsConstraint:
//  UNIQUE, PRIMARY KEY, FOREIGN KEY or REFERENCES constraint of a table
public class DbsConstraint {
    /**
     * Flags are bit masks: TYPE_PRIMARY is 0x0011 and TYPE_UNIQUE is 0x0021, so both carry the
     * UNIQUE bit, and is() matches when any bit overlaps.
     */
    public static int
            // Constraint for checking
            UNIQUE = 0x0001,
            // Constraint type
            TYPE_PRIMARY = UNIQUE | 0x0010,
            TYPE_PRIMARY_NOT_UNIQUE = 0x0010,
            TYPE_INDEX = 0x0020,
            TYPE_UNIQUE = UNIQUE | 0x0020,
            // foreign key related
            TYPE_FOREIGN_KEY = 0x0040, // column of the table is foreign key of other
            TYPE_REFERENCES = 0x0080; // column of other table is referenced by this

    // Info of constraint for creating
    public static class Info {
        public int type; // DbsConstraint.TYPE_xxxx
        public String name;
        // related with table & index
        public Vector colNames = new Vector();
        public Vector colAscending = new Vector();
        public int blockNo;
        // for foreign key, related with refered Table & Index
        public String refTable; // refered table name
        public Vector refColNames = new Vector();
        public int refBlockNo;

        public Info() {
            type = 0;
            blockNo = -1;
            refBlockNo = -1;
        }
    }

    public DbsTable table;

    public String name;

    public DbsTable table() {
        return table;
    }

    public DbsTable refTable() {
        return refTable;
    }

    public DbsIndex index;

    public boolean is(int t) {
        return (type & t) != 0;
    }

    public int type;

    public DbsTable refTable;

    public DbsIndex refIndex;

    public DbsTable forTable() {
        return forTable;
    } // for foreign key, reference to Table and index constraint of foreign table

    public Info info;

    public DbsTable forTable;
    public DbsIndex forIndex;

    // Methods

    public void checkInsert(DbsRow r, DbsSession dbsSession) throws DbsException {
        checkInsert(r, dbsSession, null);
    }

    /**
     * The changes array is indexed by table column number. A null array means every column counts
     * as changed, as on a plain insert.
     */
    public void checkInsert(DbsRow r, DbsSession dbsSession, boolean[] changes) throws DbsException {
        // Exact comparison, so TYPE_PRIMARY_NOT_UNIQUE and TYPE_INDEX constraints get no duplicate
        // check here.
        if ((type == TYPE_UNIQUE) || (type == TYPE_PRIMARY)) {
            if ((changes != null) && (!isIndexChanged(index, changes)))
                return;
            // A row already found under the same key means the new row would duplicate it.
            DbsRowPointer p = index.findRow(r);
            if (p != null)
                throw new DbsException(7600, 1001, "Duplicate key violates unique constraint: " + name);
        } else if (type == TYPE_FOREIGN_KEY) {
            if ((changes != null) && (!isIndexChanged(forIndex, changes)))
                return;
            // A foreign key with any null column is not checked and always passes.
            for (int i = 0; i < forIndex.indexColumnTableColNo.length; i++)
                if (r.colValues[forIndex.indexColumnTableColNo[i]].isNull())
                    return;
            // The key is copied by position into a row of the referenced table, as in checkDelete.
            if (findKey(r, forIndex, refTable(), refIndex) == null)
                throw new DbsException(7600, 1003, "Foreign key violation: " + name);
        }
    }

    public void checkDelete(DbsRow r, DbsSession dbsSession) throws DbsException {
        checkDelete(r, dbsSession, null);
    }

    /**
     * Refuses the delete while a row of the foreign table still holds this row's key.
     */
    public void checkDelete(DbsRow r, DbsSession dbsSession, boolean[] changes) throws DbsException {
        if (type == TYPE_REFERENCES) {
            if ((changes != null) && (!isIndexChanged(refIndex, changes)))
                return;
            // A referenced key with any null column cannot be matched, so the delete is allowed.
            for (int i = 0; i < refIndex.indexColumnTableColNo.length; i++)
                if (r.colValues[refIndex.indexColumnTableColNo[i]].isNull())
                    return;
            // Copies key columns by position: column i of refIndex goes to column i of forIndex.
            // This relies on the equal column counts that preSetReference enforces.
            DbsRowPointer forP = findKey(r, refIndex, forTable(), forIndex);
            if (forP != null)
                throw new DbsException(7600, 1004, "Foreign key violation: " + name);
        }
    }

    /**
     * Copies the key of r, read through fromIndex, by position into a new row of toTable at the
     * columns of toIndex, and looks that row up in toIndex. The column count is taken from
     * forIndex, the referencing side, for both checkInsert and checkDelete.
     */
    private DbsRowPointer findKey(DbsRow r, DbsIndex fromIndex, DbsTable toTable, DbsIndex toIndex) throws DbsException {
        DbsRow toRow = new DbsRow(toTable.meta.columns);
        for (int i = 0; i < forIndex.indexColumnTableColNo.length; i++)
            toRow.colValues[toIndex.indexColumnTableColNo[i]].setValue(r.colValues[fromIndex.indexColumnTableColNo[i]]);
        return toIndex.findRow(toRow);
    }

    private boolean isIndexChanged(DbsIndex index, boolean[] changes) {
        for (int i = 0; i < index.indexColumnTableColNo.length; i++)
            if (changes[index.indexColumnTableColNo[i]])
                return true;
        return false;
    }

    // returns false when rows of the foreign table still reference this table
    public boolean checkDeleteAll() throws DbsException {
        // A single row in the foreign index blocks deleting every row of this table.
        if ((type == TYPE_REFERENCES) && (forIndex.getItemCount() > 0))
            return false;
        return true;
    }

    /**
     * An update is checked as a delete of the old row followed by an insert of the new one.
     */
    public void checkUpdateBefore(DbsRow oldRow, DbsSession dbsSession, boolean[] changes) throws DbsException {
        checkDelete(oldRow, dbsSession, changes);
    }

    public void checkUpdateAfter(DbsRow newRow, DbsSession dbsSession, boolean[] changes) throws DbsException {
        checkInsert(newRow, dbsSession, changes);
    }

    public void checkBeforeDropTable() throws DbsException {
        if (type == TYPE_REFERENCES)
            throw new DbsException(7600, 1006, "Constraint violation: " + name);
    }

    /**
     * Resolves the referenced table. With no referenced columns given, they default to its primary
     * key, which must exist, be non-empty and be unique. Those column names are appended to
     * info.refColNames.
     */
    public void preSetReference(DbsDatabase database) throws DbsException {
        if (type != TYPE_FOREIGN_KEY)
            return;
        DbsTable rt = (DbsTable) database.tables.get(info.refTable);
        if (rt == null)
            throw new DbsException(7600, 1002, "Referenced table not exists: " + info.refTable);
        refTable = rt;
        if (info.refColNames.size() == 0) {
            if ((rt.primaryIndex == null) || (rt.primaryIndex.indexColumnTableColNo.length == 0) || (!rt.primaryIndex.isUnique))
                throw new DbsException(7600, 1007, "Referenced table " + info.refTable + " has no unique primary key.");
            for (int i = 0; i < rt.primaryIndex.indexColumnTableColNo.length; i++)
                info.refColNames.addElement(rt.meta.columns[rt.primaryIndex.indexColumnTableColNo[i]].name);
        } else {
            String s;
            for (int i = 0; i < info.refColNames.size(); i++) {
                s = (String) info.refColNames.elementAt(i);
                if (rt.meta.findColumn(s) == -1)
                    throw new DbsException(7600, 1009, "Column not exists: " + s);
            }
        }
        if (info.colNames.size() != info.refColNames.size())
            throw new DbsException(7600, 1008, "Number of referencing and referenced columns for foreign key disagree.");
    }

    /**
     * Links both sides. The referenced table gets a UNIQUE constraint when no unique index
     * matches, then a REFERENCES constraint with the same name.
     */
    public void setReference(DbsDatabase database, DbsTable forTable) throws DbsException {
        if (type != TYPE_FOREIGN_KEY)
            return;
        if (refTable == null)
            preSetReference(database);
        Info ci = new DbsConstraint.Info();
        ci.colNames = info.refColNames;
        // The sort order of the referencing columns is reused for the referenced columns.
        ci.colAscending = info.colAscending;
        ci.blockNo = info.refBlockNo;
        refIndex = refTable().findIndex(ci.colNames, ci.colAscending, ci.blockNo);
        if ((refIndex == null) || (!refIndex.isUnique)) {
            ci.type = DbsConstraint.TYPE_UNIQUE;
            refTable().addConstraint(ci, false, false);
        }
        ci.type = DbsConstraint.TYPE_REFERENCES;
        ci.name = info.name;
        DbsConstraint c = refTable().addConstraint(ci, false, false);
        this.forTable = forTable;
        // forIndex is the index on the referencing table, shared by this constraint and the
        // REFERENCES constraint.
        this.forIndex = this.index;
        this.refIndex = c.index;
        c.forTable = forTable;
        c.forIndex = this.index;
        c.refTable = refTable;
        c.refIndex = c.index;
        // Info is dropped once the links are set, so its fields cannot be read afterwards.
        info = null;
    }

    /**
     * For a table, only the first field that holds oldObj is replaced, checked in declaration order.
     * For an index, every field that holds oldObj is replaced.
     */
    public void replaceTableOrIndex(Object oldObj, Object newObj, boolean isTable) {
        if (isTable) {
            if (table == oldObj)
                table = (DbsTable) newObj;
            else if (forTable == oldObj)
                forTable = (DbsTable) newObj;
            else if (refTable == oldObj)
                refTable = (DbsTable) newObj;
        } else {
            if (index == oldObj)
                index = (DbsIndex) newObj;
            if (forIndex == oldObj)
                forIndex = (DbsIndex) newObj;
            if (refIndex == oldObj)
                refIndex = (DbsIndex) newObj;
        }
    }
}
