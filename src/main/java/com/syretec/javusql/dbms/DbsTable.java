/*
 * Keeps one table's column metadata, its indexes and its constraints, and runs row inserts,
 * deletes, updates and structure changes against them. Create or open must run first: applyInfo
 * builds meta and, through addConstraint, the index list and the primary index that every data
 * method relies on. Row changes go to the primary index first, and the row pointer it returns is
 * then handed to each secondary index. Adding or dropping a column builds a second DbsTable on the
 * same file, copies every row across through the primary index, moves the constraint list over,
 * asks the database to swap the tables and then drops the old indexes. The public data wrappers
 * choose a lock scope and delegate to worker methods whose names end in T.
 */
package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.file.DbsFile;

import java.util.Vector;

/**
 * Represents table data: its columns, indexes
 * and constraints.
 * 
 * <p>This offers all table data manipulation
 * methods from direct insert, delete, update 
 * methods up to create and drop methods.</p>
 *
 */
public class DbsTable {
    /**
     * File handed to every index on create or open; the alter methods build their replacement
     * table on this same file.
     */
    DbsFile          file;
    /**
     * Column metadata; null until create, open or an alter sets it.
     */
    public DbsTableMeta      meta;
    /**
     * Index used to walk all rows in the alter methods and fillNewIndex, and always written first
     * in insert0 and update0; addConstraint sets it for either primary constraint type.
     */
    DbsIndex         primaryIndex;
    /**
     * Every index of the table, primary included; constraints point at entries here, and freeIndex
     * removes one only when no constraint still uses it.
     */
    public Vector    indexes; // of DbsIndex
    public Vector    constraints; // of DbsConstraint
    /**
     * When set, the locking data wrappers lock the database before the table.
     */
    boolean          hasReferences; // True if a foreign key or references constraint is attached
    DbsDatabase      database;
    
    DbsDatabase database()
    {
        return database;
    }

    /**
     * Returns a copy of the column info, so structure
     * modifications do not touch the live table meta.
     */
    public DbsTableInfo getInfoCopy()
    {
        // Each column gets a new Meta, so flag edits on the copy stay off meta, but type and def
        // are the same objects as in the live columns; the info's name and constraints are not
        // filled here.
        DbsTableInfo ret = new DbsTableInfo();
        for (int i = 0; i < meta.columns.length; i++)
        {
            DbsColumn.Meta ci = new DbsColumn.Meta();
            ci.name = meta.columns[i].name;
            ci.type = meta.columns[i].type;
            ci.def = meta.columns[i].def;
            ci.constraints = meta.columns[i].constraints;
            ci.autoincrement = meta.columns[i].autoincrement;
            ret.columns.addElement(ci);
        }
        return ret;
    }
    
    /**
     * Constructs the table data object for specified
     * file and database.
     */
    public DbsTable(DbsFile dbf, DbsDatabase db)
    {
        // Only the empty lists are set here; meta and primaryIndex stay null until create, open or
        // an alter fills them.
        file = dbf;
        constraints = new Vector();
        indexes = new Vector();
        database = db;
        hasReferences = false;
    }

    /**
     * Creates the table indexes and initializes with 
     * specified info data.
     */
    public void create(DbsTableInfo info, DbsDatabase database)
    throws DbsException
    {
        // With loading false, constraint columns must exist and every index is created new in the
        // file.
        applyInfo(info, false, database);
    }

    /**
     * Opens an existing table and its index trees.
     * 
     * The column existence checks done at creation
     * are skipped here.
     */
    public void open(DbsTableInfo info, DbsDatabase database)
    throws DbsException
    {
        // With loading true, each constraint index is opened at its stored block number and
        // foreign key references are not set up.
        applyInfo(info, true, database);
    }

    /**
     * Column Meta objects are taken from info by reference, so the flag rewriting below also
     * changes the columns held by info.
     */
    void applyInfo(DbsTableInfo info, boolean loading, DbsDatabase database)
    throws DbsException
    {
        meta = new DbsTableMeta();
        meta.name = info.name;
        meta.columns = new DbsColumn.Meta[info.columns.size()];
        int i;
        for(i = 0;i < meta.columns.length;i++)
            meta.columns[i] = (DbsColumn.Meta)info.columns.elementAt(i);
        // Row size is checked before any constraint creates an index, so an oversized row fails
        // before anything is written to the file.
        checkRowSize();
        DbsConstraint   c = null;
        DbsConstraint   pc = null;
        DbsConstraint.Info ci;
        // Constraints are added in info order; the last one of type TYPE_PRIMARY, not
        // TYPE_PRIMARY_NOT_UNIQUE, marks its columns as primary key.
        for(i = 0;i < info.constraints.size();i++)
        {
            ci = (DbsConstraint.Info)info.constraints.elementAt(i);
            c = addConstraint(ci, loading, false);
            if(c.type == DbsConstraint.TYPE_PRIMARY)
                pc = c;
        }
        if(pc != null)
            for(i = 0;i < pc.index.indexColumnTableColNo.length;i++)
                meta.columns[pc.index.indexColumnTableColNo[i]].constraints |= DbsColumn.C_PRIMARY_KEY;
        DbsColumn.Meta   cm;
        // Collapses each column's flags to C_NOT_NULL or C_NONE, the two values insertT and
        // getHrSchema compare with ==. Explicit not null wins, then explicit null, then primary
        // key membership implies not null; for example a primary key column also flagged C_NULL
        // ends as C_NONE.
        for(i = 0;i < meta.columns.length;i++)
        {
            cm = meta.columns[i];
            if((cm.constraints & DbsColumn.C_NOT_NULL) != 0)
                cm.constraints = DbsColumn.C_NOT_NULL;
            else if((cm.constraints & DbsColumn.C_NULL) != 0)
                cm.constraints = DbsColumn.C_NONE;
            else if((cm.constraints & DbsColumn.C_PRIMARY_KEY) != 0)
                cm.constraints = DbsColumn.C_NOT_NULL;
            else
                cm.constraints = DbsColumn.C_NONE;
        }
    }
    
    /**
     * Adds each column's maximum size to a fixed per-row overhead built from the file's pointer
     * sizes. The limit shrinks as colPtrSize falls: with colPtrSize 2 it is (Integer.MAX_VALUE >>
     * 2) - heapGrid, that is 536870911 - heapGrid; with colPtrSize 4 no shift is applied. Error
     * 1007 reports the computed byte count.
     */
    private void checkRowSize() throws DbsException
    {
        long l = 0;
        for(int i = 0;i < meta.columns.length;i++)
            l += meta.columns[i].type.getMaxSize();
        // Example with colPtrSize 2 and rowPtrSize 4: 2 + 12 + 1 + 4 = 19 bytes of overhead.
        l += file.config.colPtrSize + 3 * file.config.rowPtrSize + 1 + file.config.rowPtrSize;
        if(l > ((Integer.MAX_VALUE >> (4 - file.config.colPtrSize)) - file.config.heapGrid))
            throw new DbsException(7500, 
                    1007, "Wrong row size: " + l + " bytes");
    }
    
    /**
     * Checks whether a column with the same name exists.
     * If the name occurs more than once, the extra
     * columns are dropped so only one remains.
     */
    public boolean hasColumn(DbsColumn.Meta ci) 
    throws DbsException
    {
        // Counts case-insensitive name matches in meta; for n matches alterDropColumn is called n
        // - 1 times by name, so two matches give one drop and true, one match gives no drop and
        // true, none gives false.
        int num = 0;
        String name = ci.name;
        for(DbsColumn.Meta column:meta.columns) {
            if(column.name.equalsIgnoreCase(name)) {
                num++;
            }
        }
        for(int i=0;i<num-1;i++) {
            alterDropColumn(name);
        }
        
        return num > 0;
    }
    
    /**
     * Adds column to this table by adopting new table with 
     * different structure under the same name and with all indexes.
     * 
     * @return number of rows transferred
     */
    public long alterAddColumn(DbsColumn.Meta ci) throws DbsException
    {
        // Returns 0 and changes nothing when a column of that name is already present.
        long ra = 0;
        // check if column already exists.
        if(hasColumn(ci))
            return ra;
        
        DbsTable oldTable, newTable;
        oldTable = this;
        // The replacement shares this table's file and database; the old table stays registered
        // until replaceTable.
        newTable = new DbsTable(file, database());

        // build info structure
        int i;
        newTable.meta = new DbsTableMeta();
        newTable.meta.name = oldTable.meta.name;
        // The new column is appended last, so every existing column keeps its position and the
        // copied indexes need no renumbering.
        newTable.meta.columns = new DbsColumn.Meta[oldTable.meta.columns.length + 1];
        for(i = 0;i < oldTable.meta.columns.length;i++)
            newTable.meta.columns[i] = oldTable.meta.columns[i];
        newTable.meta.columns[i] = ci;
        // Checked before any new index is created, so a too-large row aborts with the old table
        // untouched.
        newTable.checkRowSize();
        // create indexes
        DbsIndex oldIndex, newIndex;
        for(i = 0;i < indexes.size();i++)
        {
            oldIndex = (DbsIndex)indexes.elementAt(i);
            // Each index is built anew in the file from the old one's definition; a primary one
            // counts one more stored column for the appended field.
            newIndex = new DbsIndex(oldIndex, newTable);
            if(newIndex.isPrimary)
                newIndex.storedColCount++;

            newIndex.create(file);
            newTable.indexes.addElement(newIndex);
            if(oldIndex == primaryIndex)
                newTable.primaryIndex = newIndex;
        }
        
        // transfer data
        DbsRowPointer oldRp = new DbsRowPointer(primaryIndex);
        // Rows are read through the old table's primary index.
        DbsRow        oldRow = new DbsRow(oldTable.meta.columns);
        DbsRow        newRow = new DbsRow(newTable.meta.columns);
        // newRow's slots hold the same objects as oldRow's; the sharing is set up once before the
        // loop, so each insert passes whatever those objects hold after loadRow. When ci.def is
        // null the last slot keeps what DbsRow's constructor put there.
        for(i = 0;i < oldRow.colCount();i++)
            newRow.colValues[i] = oldRow.colValues[i];
        if(ci.def != null)
            newRow.colValues[i] = ci.def;
        
        // Every row goes in through insert0, so no constraint checks or locking apply; ra counts
        // the rows copied.
        oldRp.findFirst();
        while(!oldRp.isNull())
        {
            oldRp.loadRow(oldRow);
            newTable.insert0(newRow, false);
            oldRp.findNext();
            ra++;
        }
        
        // grab constraints
        newTable.constraints = oldTable.constraints;
        oldTable.constraints = new Vector();
        
        // replace and drop old table
        database().replaceTable(oldTable, newTable);
        // Runs after replaceTable, so the database already points at the new table when the old
        // indexes are dropped.
        oldTable.drop();
        
        return ra;
    }
    
    /**
     * Removes column from this table by adopting new table with 
     * different structure under the same name and with all indexes.
     * 
     * @param colName
     * @return number of rows transferred
     * @throws DbsException
     *
     */
    public long alterDropColumn(String colName)
    throws DbsException
    {
        // find column to drop
        int k = meta.findColumn(colName);
        // An unknown column name fails with 1008 before anything changes.
        if(k == -1)
            throw new DbsException(
                    7500, 1008,
                        "Wrong column: " + colName);
        // check index violation
        int i, j;
        DbsIndex oldIndex;
        DbsConstraint c;
        
        // Any non-primary index containing the column blocks the drop: if a constraint uses that
        // index as its index, refIndex or forIndex, error 1009 names the constraint; otherwise
        // 1010 gives the column's 1-based position inside the index. The primary index is not
        // checked here.
        for(i = 0;i < indexes.size();i++)
        {
            oldIndex = (DbsIndex)indexes.elementAt(i);
            if(oldIndex != primaryIndex)
                for(j = 0;j < oldIndex.indexColumnTableColNo.length;j++)
                    if(oldIndex.indexColumnTableColNo[j] == k)
                    {
                        for(i = 0;i < constraints.size();i++)
                        {
                            c = (DbsConstraint)constraints.elementAt(i);
                            if((c.index == oldIndex) ||
                                    (c.refIndex == oldIndex) ||
                                        (c.forIndex == oldIndex))
                                throw new DbsException(7500, 1009,
                                        "Constraint violation: " + c.name);
                        }
                        throw new DbsException(7500, 1010,
                                "Index violation: " + String.valueOf(j + 1));
                    }
        }
        
        DbsTable oldTable, newTable;
        oldTable = this;
        // As in alterAddColumn, the replacement shares file and database and is swapped in only at
        // the end.
        newTable = new DbsTable(file, database());

        // build info structure
        newTable.meta = new DbsTableMeta();
        long ra = 0;
        newTable.meta.name = oldTable.meta.name;
        // Columns after k shift down one: with four columns and k = 1 the new columns are old 0, 2
        // and 3.
        newTable.meta.columns = new DbsColumn.Meta [oldTable.meta.columns.length - 1];
        for(i = 0;i < newTable.meta.columns.length;i++)
            if(i < k)
                newTable.meta.columns[i] = oldTable.meta.columns[i];
            else
                newTable.meta.columns[i] = oldTable.meta.columns[i + 1];
        
        // create indexes
        DbsIndex newIndex;
        for(i = 0;i < indexes.size();i++)
        {
            oldIndex = (DbsIndex)indexes.elementAt(i);
            newIndex = new DbsIndex(oldIndex, newTable);
            // Index column numbers at or above k move down one, so k = 2 turns {1, 3} into {1, 2};
            // a primary index stores one column fewer.
            for(j = 0;j < newIndex.indexColumnTableColNo.length;j++)
                if(newIndex.indexColumnTableColNo[j] >= k)
                    newIndex.indexColumnTableColNo[j]--;
            if(newIndex.isPrimary)
                newIndex.storedColCount--;
            
            newIndex.create(file);
            newTable.indexes.addElement(newIndex);
            if(oldIndex == primaryIndex)
                newTable.primaryIndex = newIndex;
        }
        
        // transfer data
        DbsRowPointer oldRp = new DbsRowPointer(primaryIndex);
        DbsRow        oldRow = new DbsRow(oldTable.meta.columns);
        DbsRow        newRow = new DbsRow(newTable.meta.columns);
        // newRow skips old slot k and shares every other slot's object with oldRow, so each loaded
        // row reaches insert0 through those shared objects.
        for(i = 0;i < newRow.colCount();i++)
            if(i < k)
                newRow.colValues[i] = oldRow.colValues[i];
            else
                newRow.colValues[i] = oldRow.colValues[i + 1];
        
        // Rows are copied through the old primary index with insert0, bypassing constraint checks.
        oldRp.findFirst();
        while(!oldRp.isNull())
        {
            oldRp.loadRow(oldRow);
            newTable.insert0(newRow, false);
            oldRp.findNext();
            ra++;
        }
        // move constraints
        newTable.constraints = oldTable.constraints;
        // Emptying the old list keeps the old table's drop from checking or unlinking the
        // constraints that moved.
        oldTable.constraints = new Vector();
        
        // replace and drop old table
        database().replaceTable(oldTable, newTable);
        // Runs after replaceTable, so only the detached old indexes are dropped.
        oldTable.drop();
        
        return ra;
    }
    
    /**
     * Builds a constraint from ci, attaches it to an index and records it. The index is reused
     * when findIndex matches; otherwise it is opened when loading, or created and, if the primary
     * index already holds rows, filled from them. With updateSchema the database schema is
     * rewritten at the end.
     */
    public DbsConstraint addConstraint(
        DbsConstraint.Info ci,
            boolean loading,
                boolean updateSchema)
    throws DbsException
    {
        DbsConstraint c;
        c = new DbsConstraint();
        c.table = this;
        c.name = ci.name;
        c.type = ci.type;
        
        // Given names are upper-cased, so every stored constraint name has one spelling.
        if(c.name != null) {
            c.name = c.name.toUpperCase();
        }
        // An unnamed constraint gets a prefix by type plus the table name, plus the referenced
        // table for a foreign key; any other type, primary ones included, gets DPK_.
        // getUniqueConstraintName then makes it unique in the database. A named REFERENCES
        // constraint may reuse an existing name; any other named type fails with 1002 if the name
        // is taken.
        if(c.name == null)
        {
            if(ci.type == DbsConstraint.TYPE_UNIQUE)
                c.name = "DUK_" + meta.name;
            else if(ci.type == DbsConstraint.TYPE_INDEX)
                c.name = "DIK_" + meta.name;
            else if(ci.type == DbsConstraint.TYPE_FOREIGN_KEY)
                c.name = "DFK_" + meta.name + "_" + ci.refTable;
            else
                c.name = "DPK_" + meta.name;
            // make it uppercase so we can be clear :)
            c.name = c.name.toUpperCase();
            c.name = database().getUniqueConstraintName(c.name);
        }
        else
        if((c.type != DbsConstraint.TYPE_REFERENCES) &&
            (database().findConstraint(c.name) != null))
            throw new DbsException(7500, 
                    1002, "Constraint name already exists: " + c.name);
        // Column existence is checked only on creation; a missing column fails with 1015 before
        // the constraint is recorded.
        if(!loading)
        {
            int i;
            String s;
            for(i = 0;i < ci.colNames.size();i++)
            {
                s = (String)ci.colNames.elementAt(i);
                if(meta.findColumn(s) == -1)
                    throw new DbsException(7500, 
                            1015, "Column not exists: " + s);
            }
        }
        if(c.type == DbsConstraint.TYPE_FOREIGN_KEY)
            // store info for setup of the reference
            // skip presetting when loading existing table
        {
            // The info keeps the final name for the later reference setup; preSetReference runs
            // only on creation.
            c.info = ci;
            ci.name = c.name;
            if(!loading)
                c.preSetReference(database());
        }
            
        // Recorded in the list before its index is found or created.
        constraints.addElement(c);

        // Find for constraint's index
        c.index = findIndex(ci.colNames, ci.colAscending,
            ci.blockNo);
        // ci.blockNo decides reuse: a positive number matches an index by block, otherwise by
        // columns and order.
        if(c.index == null)
        {
            c.index = new DbsIndex(this, ci);
            // When loading, the index is opened at ci's block; when creating, rows already in the
            // primary index are copied in, which is skipped while primaryIndex is still null or
            // empty.
            if(loading)
                c.index.open(file, ci.blockNo);
            else
            {
                c.index.create(file);
                if((primaryIndex != null) && (primaryIndex.getItemCount() > 0))
                    fillNewIndex(c.index);
            }
            indexes.addElement(c.index);
        }
            
        // The link to the parent table is made only after this constraint's own index exists, and
        // never while loading.
        if(c.type == DbsConstraint.TYPE_FOREIGN_KEY)
            // get parent index
        {
            if(!loading) {
                c.setReference(database(), this);
            }
        }

        // Either primary type becomes the table's primary index; a later one replaces an earlier
        // one.
        if((c.type == DbsConstraint.TYPE_PRIMARY) || 
            (c.type == DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE))
            primaryIndex = c.index;
                
        // Set after any fillNewIndex call above has already run.
        if(c.is(DbsConstraint.UNIQUE))
            c.index.isUnique = true;
        // Either reference type switches the data wrappers to database-level locking.
        if((c.type == DbsConstraint.TYPE_FOREIGN_KEY) ||
            (c.type == DbsConstraint.TYPE_REFERENCES))
            hasReferences = true;
        if(updateSchema)
            database().updateSchema();
        
        return c;
    }
    
    /**
     * Walks every row in primary index order and inserts it into index with the row's primary
     * pointer and mode -1, the same mode insert0 uses outside updates.
     */
    private void fillNewIndex(DbsIndex index)
    throws DbsException
    {
        DbsRowPointer rp;
        DbsRow        row;
        rp = new DbsRowPointer(primaryIndex);
        row = new DbsRow(meta.columns);
        rp.findFirst();
        while(!rp.isNull())
        {
            rp.loadRow(row);
            index.insert(row, rp.primaryRowPtr, -1);
            rp.findNext();
        }
    }
    
    /**
     * Lookup is case-insensitive; when no name matches, i ends equal to the list size and error
     * 1006 is raised.
     */
    public void dropConstraint(String name, boolean updateSchema)
    throws DbsException
    {
        DbsConstraint c = null;
        int i;
        for(i = 0;i < constraints.size();i++)
        {
            c = (DbsConstraint)constraints.elementAt(i);
            if(c.name.equalsIgnoreCase(name))
                break;
        }
        if(i == constraints.size())
            throw new DbsException(7600, 
                    1006,
                "Wrong constraint name: " + name);
        // Primary constraints cannot be dropped (1011). A foreign key also removes the constraint
        // of the same name from the referenced table, without a schema update there.
        if((c.type == DbsConstraint.TYPE_PRIMARY) ||
                (c.type == DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE))
            throw new DbsException(7500,
                    1011,
                        "Can not drop primary key. Use DROP TABLE instead.");
        else if((c.type == DbsConstraint.TYPE_FOREIGN_KEY) &&
            (c.refTable() != null))
            c.refTable().dropConstraint(c.name, false);
        
        // The indexes are released only after the constraint leaves the list, so freeIndex no
        // longer counts it as a user.
        constraints.removeElementAt(i);
        freeIndex(c.index);
        freeIndex(c.forIndex);
        if(updateSchema)
            database().updateSchema();
    }
    
    /**
     * Drops index only when no remaining constraint uses it as index, forIndex or refIndex; a null
     * index does nothing.
     */
    private void freeIndex(DbsIndex index)
    throws DbsException
    {
        if(index == null)
            return;
            
        int i;
        DbsConstraint c;
        for(i = 0;i < constraints.size();i++)
        {
            c = (DbsConstraint)constraints.elementAt(i);
            if(c.index == index ||
                c.forIndex == index ||
                c.refIndex == index)
                return;
        }
        // no references
        indexes.removeElement(index);
        index.drop();
    }

    /**
     * Looks for an existing index by block number, or, when no
     * block number is given, by its columns and their ordering,
     * independent of the index name.
     * 
     * @param cs column names
     * @param asc ascending flags of the columns
     * @param blockNo
     */
    public DbsIndex findIndex(Vector cs, Vector asc, int blockNo)
    {
        // Only indexes with the same column count are considered. With blockNo > 0 only the block
        // is compared; otherwise cs {A, B} with asc {true, false} matches an index on A ascending
        // then B descending, names compared case-insensitively. Returns the first match or null.
        int i;
        DbsIndex ii;
        for(i = 0;i < indexes.size();i++)
        {
            ii = (DbsIndex)indexes.elementAt(i);
            if(ii.indexColumnTableColNo.length == cs.size())
            {
                if(blockNo > 0)
                {
                    if(ii.getBlockNo() == blockNo)
                        return ii;
                }
                else
                {
                    int k;
                    for(k = 0;k < ii.indexColumnTableColNo.length;k++)
                    {
                        if(!((String)cs.elementAt(k)).equalsIgnoreCase(meta.columns[ii.indexColumnTableColNo[k]].name) ||
                            (((Boolean)asc.elementAt(k)).booleanValue() != ii.indexColumnIsAscending[k]))
                            break;
                    }
                    if(k == ii.indexColumnTableColNo.length)
                        return ii;
                }
            }
        }
        return null;
    }
    
    public void drop()
    throws DbsException
    {
        int i;
        DbsIndex ii;
        DbsConstraint c;
        // All constraints are checked before anything is removed, so a failing check leaves the
        // table whole.
        for(i = 0;i < constraints.size();i++)
        {
            c = (DbsConstraint)constraints.elementAt(i);
            c.checkBeforeDropTable();
        }
        // Each foreign key removes its same-named constraint from the referenced table; this
        // table's own list is left as is.
        for(i = 0;i < constraints.size();i++)
        {
            c = (DbsConstraint)constraints.elementAt(i);
            if((c.type == DbsConstraint.TYPE_FOREIGN_KEY) &&
                (c.refTable() != null))
                c.refTable().dropConstraint(c.name, false);
        }
        // Every index, primary included, is dropped from the file.
        for(i = 0;i < indexes.size();i++)
        {
            ii = (DbsIndex)indexes.elementAt(i);
            ii.drop();
        }
    }

    // Data manipulation functions
    
    public void insert(DbsRow r, DbsSession session)
    throws DbsException
    {
        // No session, or isolation level 8, runs without Java locking. Otherwise a table with
        // references locks the database and then the table, and every locking data wrapper takes
        // the two locks in that same order.
        if ((session != null)
                && session.isolationLevel != 8) {
            if(hasReferences)
                synchronized(database())
            {
                synchronized(this)
                {
                    insertT(r, session);
                }
            }
            else
                synchronized(this)
            {
                insertT(r, session);
            }
        } else {
            insertT(r, session);
        }
    }

    public void insertT(DbsRow r, DbsSession session)
    throws DbsException
    {
        // Rejects a null value in any column whose flag is exactly C_NOT_NULL (error 1001), then
        // runs each constraint's insert check only when a session is given, then stores the row.
        int i;
        DbsConstraint   c;
        for(i = 0;i < meta.columns.length;i++)
            if(
                (meta.columns[i].constraints == DbsColumn.C_NOT_NULL) && 
                r.colValues[i].isNull()
                )
                throw new DbsException(7500, 1001,
                        "Null value in column " + meta.columns[i].name + 
                            " violates not null constraint.");
        // call insert proc
        if(session != null)
            for(i = 0;i < constraints.size();i++)
            {
                c = (DbsConstraint)constraints.elementAt(i);
                c.checkInsert(r, session);
            }
        insert0(r, false);
    }
    
    public void insert0(DbsRow r, boolean forUpdate)
    throws DbsException
    {
        // -1 is the usual insert mode; with forUpdate, an index whose locks list is not empty gets
        // -2 instead.
        long    insertMode = -1;
        try
        {
            if(forUpdate && (primaryIndex.locks.size() > 0))
                insertMode = -2;
            // The primary index goes first with -1 as row pointer; the pointer it returns is
            // passed to each other index so their entries refer to the stored row.
            long prp = primaryIndex.insert(r, -1, insertMode);
            DbsIndex ii;
            for(int i = 0;i < indexes.size();i++)
            {
                ii = (DbsIndex)indexes.elementAt(i);
                // Recomputed per index only for updates; otherwise insertMode stays -1.
                if(forUpdate)
                    insertMode = ii.locks.size() > 0 ? -2 : -1;
                if(ii != primaryIndex)
                    ii.insert(r, prp, insertMode);
            }
        }
        catch(DbsException ex)
        {
            throw ex;
        }
    }
    
    public boolean deleteAndNext(DbsRowPointer rp, DbsRow r, 
        DbsSession session)
    throws DbsException
    {
        // Same lock choice as insert; returns deleteT's result.
        if ((session != null)
                && session.isolationLevel != 8) {
            if(hasReferences)
            {
                synchronized(database())
                {
                    synchronized(this)
                    {
                        return deleteT(rp, r, session);
                    }
                }
            }
            else
            {
                synchronized(this)
                {
                    return deleteT(rp, r, session);
                }
            }
        } else {
            return deleteT(rp, r, session);
        }
    }
    
    private boolean deleteT(DbsRowPointer rp, DbsRow r, DbsSession session)
    throws DbsException
    {
        // With a session, a valid pointer just drops its lock, and an invalid one is repositioned
        // on r. If r cannot be found, r is reloaded from the current index position, the lock is
        // set again and false reports that nothing was deleted.
        if(session != null)
            if(rp.isValid())
                rp.clrLock();
            else
                if(!rp.reFind(r))
                {
                    rp.loadIndexRow(r);
                    rp.setLock();
                    return false;
                }
        // The following position is saved before deleting, because delete0 removes the node rp
        // sits on.
        DbsRowPointer   rpNext = rp.duplicate();
        rpNext.findNext();
        // call delete proc
        int i;
        DbsConstraint   c;
        // Delete checks run only with a session, after the next position is known and before any
        // index changes.
        if(session != null)
            for(i = 0;i < constraints.size();i++)
            {
                c = (DbsConstraint)constraints.elementAt(i);
                c.checkDelete(r, session);
            }
        delete0(rp, r);
        // set next row
        rp.load(rpNext.rowPtr);
        // rp now points at the next row; with a session, r is refreshed from it and locked so the
        // caller can continue the scan.
        if(session != null)
        {
            rp.loadIndexRow(r);
            rp.setLock();
        }
        return true;
    }
    
    public void delete0(DbsRowPointer rp, DbsRow r)
    throws DbsException
    {
        try
        {
            int i;
            DbsIndex ii;
            DbsRowPointer   irp;
            // Removes the row from every index. The index rp walks loses rp's own node; each other
            // index must find the entry for r, and a missing one is error 1005 naming the index by
            // its list position.
            for(i = 0;i < indexes.size();i++)
            {
                ii = (DbsIndex)indexes.elementAt(i);
                if(rp.index == ii)
                    ii.deleteNode(rp);
                else
                {
                    irp = ii.findRow(r, rp);
                    if(irp == null)
                        throw new DbsException(7500, 1005, 
                                "Damaged index " + meta.name + "." + String.valueOf(i));
                    ii.deleteNode(irp);
                }
            }
        }
        catch(DbsException ex)
        {
            throw ex;
        }
    }

    public long tryDeleteAll(DbsSession session, DbsLocalTI ti)
    throws DbsException
    {
        // Same lock choice as insert.
        if ((session != null)
                && session.isolationLevel != 8) {
            if(hasReferences)
            {
                synchronized(database())
                {
                    synchronized(this)
                    {
                        return tryDeleteAllT(ti);
                    }
                }
            }
            else
            {
                synchronized(this)
                {
                    return tryDeleteAllT(ti);
                }
            }
        } else {
            return tryDeleteAllT(ti);
        }
    }
    
    public long tryDeleteAllT(DbsLocalTI ti)
    throws DbsException
    {
        int i;
        
        // test for referential constraint violations
        DbsConstraint c;
        // -1 means nothing was deleted because a constraint refused a full delete.
        for(i = 0;i < constraints.size();i++)
        {
            c = (DbsConstraint)constraints.elementAt(i);
            if(!c.checkDeleteAll())
                return -1;
        }
        
        // verify only current transaction is locking
        DbsIndex ii;
        // Proceeds only if each index's locks list is empty or holds just ti; [ti] passes, while
        // [other] or [ti, other] returns -1.
        for(i = 0;i < indexes.size();i++)
        {
            ii = (DbsIndex)indexes.elementAt(i);
            if((ii.locks.size() > 1) ||
                ((ii.locks.size() == 1) && (ii.locks.firstElement() != ti)))
                return -1;
        }
        return deleteAll();
    }
    
    /**
     * Clears all indexes of this table.
     * 
     * @return number of rows before deletion
     * @throws DbsException
     */
    public long deleteAll()
    throws DbsException
    {
        // Counted on the primary index before clearing, so the result is the number of rows
        // removed.
        long    ret = primaryIndex.getItemCount();
        
        try
        {
            DbsIndex ii;
            // Every index, primary included, is emptied.
            for(int i = 0;i < indexes.size();i++)
            {
                ii = (DbsIndex)indexes.elementAt(i);
                ii.deleteAll();
            }
        }
        catch(DbsException ex)
        {
            throw ex;
        }
        
        return ret;
    }
    
    public boolean updateAndNext(DbsRowPointer rp, DbsRow oldRow, 
        int cols[], DbsVariant with[],
                DbsSession session)
    throws DbsException
    {
        // Same lock choice as insert; returns updateT's result.
        if ((session != null)
                && session.isolationLevel != 8) {
            if(hasReferences)
            {
                synchronized(database())
                {
                    synchronized(this)
                    {
                        return updateT(rp, oldRow, cols, with, session);
                    }
                }
            }
            else
            {
                synchronized(this)
                {
                    return updateT(rp, oldRow, cols, with, session);
                }
            }
        } else {
            return updateT(rp, oldRow, cols, with, session);
        }
    }

    private boolean updateT(DbsRowPointer rp, DbsRow oldRow, 
          int cols[], DbsVariant with[], 
                DbsSession session)
    throws DbsException
    {
        // One flag per column, set below only for columns whose new value differs from the stored
        // one.
        boolean changes[] = new boolean[oldRow.colCount()];
        // Same repositioning as deleteT: on failure oldRow is reloaded from the index, the lock is
        // set again and false means no update happened.
        if(session != null)
            if(rp.isValid())
                rp.clrLock();
            else
                if(!rp.reFind(oldRow))
                {
                    rp.loadIndexRow(oldRow);
                    rp.setLock();
                    return false;
                }
        // The next position is saved before update0 changes the indexes, and rp is moved to it
        // afterwards.
        DbsRowPointer rpNext = rp.duplicate();
        rpNext.findNext();
        // oldRow is filled from the stored row before values are compared.
        rp.loadRow(oldRow);
        int i;
        DbsConstraint   c;
        DbsRow          newRow;
        // find changes for build changes[] array
        for(i = 0;i < cols.length;i++)
        {
            // Example: cols {2} with with {5} while old column 2 is also 5 compares equal, so
            // changes[2] stays false and constraints see no change there.
            if(DbsVariant.compare(with[i], oldRow.colValues[cols[i]]) != 0)
                changes[cols[i]] = true;
        }
        // call update before procedure
        for(i = 0;i < constraints.size();i++)
        {
            // Unlike insertT, these checks run for every constraint even without a session; they
            // see oldRow and the change flags.
            c = (DbsConstraint)constraints.elementAt(i);
            c.checkUpdateBefore(oldRow, session, changes);
        }
        // copy old row to build new
        newRow = new DbsRow(oldRow.colNames, oldRow.colValues);
        for(i = 0;i < oldRow.colCount();i++)
            newRow.colValues[i].setValue(oldRow.colValues[i]);
        // update row
        for(i = 0;i < cols.length;i++)
            newRow.colValues[cols[i]].setValue(with[i]);
        // call update after proc
        for(i = 0;i < constraints.size();i++)
        {
            // After checks see the finished new row.
            c = (DbsConstraint)constraints.elementAt(i);
            c.checkUpdateAfter(newRow, session, changes);
        }
        // do physical update
        update0(rp, oldRow, newRow);
        // set next row
        rp.load(rpNext.rowPtr);
        // As in deleteT, with a session the next row's index values are loaded into oldRow and
        // locked.
        if(session != null)
        {
            rp.loadIndexRow(oldRow);
            rp.setLock();
        }
        return true;
    }
    
    public void update0(DbsRowPointer rp, DbsRow oldRow, 
      DbsRow newRow)
    throws DbsException
    {
        try
        {
            // get index row pointer for primary index
            DbsRowPointer   irp;
            // The primary index is updated first; when rp walks another index, the primary entry
            // is found from oldRow, and a miss is error 1012.
            if(rp.index == primaryIndex)
                irp = rp;
            else
            {
                irp = primaryIndex.findRow(oldRow, rp);
                if(irp == null)
                    throw new DbsException(7500, 1012, 
                            "Damaged primary index " + meta.name);
            }
            // update primary index
            long    prp = primaryIndex.update(irp, oldRow, newRow, -1);
            
            DbsIndex   ii;
            // Every other index is updated with the primary pointer prp; rp is reused for the
            // index it walks, the rest are searched, and a miss is error 1013 with the list
            // position.
            for(int i = 0;i < indexes.size();i++)
            {
                ii = (DbsIndex)indexes.elementAt(i);
                if(ii != primaryIndex)
                {
                    if(rp.index == ii)
                        irp = rp;
                    else
                    {
                        irp = ii.findRow(oldRow, rp);
                        if(irp == null)
                            throw new DbsException(7500, 1013, 
                                    "Damaged index " + meta.name + "." + String.valueOf(i));
                    }
                    ii.update(irp, oldRow, newRow, prp);
                }
            }
        }
        catch(DbsException ex)
        {
            throw ex;
        }
    }

    // Information functions
    
    public String[] getIndentifierCols()
    {
        String[]    ret;
        
        // A unique primary index identifies a row, so its column names are returned in index
        // order; otherwise every column name is returned in table order.
        if(primaryIndex.isUnique)
        {
            ret = new String[primaryIndex.indexColumnTableColNo.length];
            for(int i = 0;i < primaryIndex.indexColumnTableColNo.length;i++)
                ret[i] = meta.columns[primaryIndex.indexColumnTableColNo[i]].name;
        }
        else
        {
            ret = new String[meta.columns.length];
            for(int i = 0;i < meta.columns.length;i++)
                ret[i] = meta.columns[i].name;
        }
        return ret;
    }
    
    public int[] getIndentifierColIndex()
    {
        int[]   ret;
        
        // Same choice as getIndentifierCols but with positions: a unique primary index on columns
        // 3 then 0 gives {3, 0}, otherwise {0, 1, ..., n-1}.
        if(primaryIndex.isUnique)
        {
            ret = new int[primaryIndex.indexColumnTableColNo.length];
            for(int i = 0;i < primaryIndex.indexColumnTableColNo.length;i++)
                ret[i] = primaryIndex.indexColumnTableColNo[i];
        }
        else
        {
            ret = new int[meta.columns.length];
            for(int i = 0;i < meta.columns.length;i++)
                ret[i] = i;
        }
        return ret;
    }

    public void getHrSchema(StringBuffer out)
    {
        // Writes a table definition text with CRLF line ends: one line per column with its type or
        // the word autoincrement, optional default and not null, then one line per constraint with
        // its columns, desc markers and block number.
        out.append("table ");
        out.append(meta.name);
        out.append(" (\r\n ");
        int i;
        for(i = 0;i < meta.columns.length;i++)
        {
            if(i > 0)
                out.append(",\r\n ");
            out.append(meta.columns[i].name);
            out.append(" ");
            if(meta.columns[i].autoincrement)
                out.append("autoincrement");
            else
                out.append(meta.columns[i].type.getHrSchema());
            if(meta.columns[i].def != null)
            {
                out.append(" default ");
                out.append(meta.columns[i].def.getQueryString());
            }
            // applyInfo leaves the flag as C_NOT_NULL or C_NONE, so equality is the test.
            if(meta.columns[i].constraints == DbsColumn.C_NOT_NULL)
                out.append(" not null");
        }
        int j;
        DbsConstraint   c;
        for(j = 0;j < constraints.size();j++)
        {
            c = (DbsConstraint)constraints.elementAt(j);
            // REFERENCES constraints get no line; a foreign key line instead names the referenced
            // table with its index columns and block.
            if(c.type != DbsConstraint.TYPE_REFERENCES)
            {
                out.append(",\r\n constraint ");
                out.append(c.name);
                out.append(" ");
                if(c.type == DbsConstraint.TYPE_UNIQUE)
                    out.append("unique");
                else if(c.type == DbsConstraint.TYPE_INDEX)
                    out.append("index");
                else if(c.type == DbsConstraint.TYPE_PRIMARY)
                    out.append("primary key");
                else if(c.type == DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE)
                    out.append("primary key not unique");
                else if(c.type == DbsConstraint.TYPE_FOREIGN_KEY)
                    out.append("foreign key");
                out.append(" (");
                for(i = 0;i < c.index.indexColumnTableColNo.length;i++)
                {
                    if(i > 0)
                        out.append(",");
                    out.append(meta.columns[c.index.indexColumnTableColNo[i]].name);
                    if(!c.index.indexColumnIsAscending[i])
                        out.append(" desc");
                }
                out.append(") block ");
                out.append(Integer.toString(c.index.getBlockNo()));
                if(c.type == DbsConstraint.TYPE_FOREIGN_KEY)
                {
                    out.append(" references ");
                    out.append(c.refTable().meta.name);
                    out.append(" (");
                    for(i = 0;i < c.refIndex.indexColumnTableColNo.length;i++)
                    {
                        if(i > 0)
                            out.append(",");
                        out.append(c.refTable().meta.columns[c.refIndex.indexColumnTableColNo[i]].name);
                        if(!c.refIndex.indexColumnIsAscending[i])
                            out.append(" desc");
                    }
                    out.append(") block ");
                    out.append(Integer.toString(c.refIndex.getBlockNo()));
                }
            }
        }
        out.append("\r\n);\r\n");
    }

}
