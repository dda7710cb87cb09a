package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.file.DbsBlock;
import com.syretec.javusql.file.DbsSegment;
import com.syretec.javusql.file.DbsSegmentLockSource;

/**
 * In-memory copy of one node of an index's red-black tree. On disk a node starts with its item
 * length (colPtrSize bytes, kept by the heap), then the left, right and parent pointers
 * (rowPtrSize bytes each), the color byte and, in a secondary index, the row's pointer in the
 * primary index. rowPtr -1 is the black nil node.
 */
public class DbsRowPointer implements DbsSegmentLockSource {
    public DbsIndex index;
    public long rowPtr, primaryRowPtr, left, right, parent;
    public byte color;
    public int allocSize;

    /** Segment holding the node while the row is locked; valid turns false when it changes. */
    DbsSegment lockSegment;
    boolean valid = true;

    public DbsRowPointer(DbsIndex index) {
        this.index = index;
        rowPtr = primaryRowPtr = left = right = parent = DbsIndex.PNULL;
        color = DbsIndex.BLACK;
    }

    public void load(long ptr) throws DbsException {
        rowPtr = ptr;
        if (ptr == DbsIndex.PNULL) {
            primaryRowPtr = left = right = parent = DbsIndex.PNULL;
            color = DbsIndex.BLACK;
            allocSize = 0;
            return;
        }
        DbsBlock b = index.block;
        int cp = b.fileConfig.colPtrSize, rp = b.fileConfig.rowPtrSize;
        allocSize = b.getColPtr(ptr);
        left = b.getRowPtr(ptr + cp);
        right = b.getRowPtr(ptr + cp + rp);
        parent = b.getRowPtr(ptr + cp + 2 * rp);
        color = b.getByte(ptr + cp + 3 * rp);
        primaryRowPtr = index.isPrimary ? ptr : b.getRowPtr(ptr + cp + 3 * rp + 1);
    }

    /** Writes the links and color; the nil node is never written. */
    public void save() throws DbsException {
        if (rowPtr == DbsIndex.PNULL)
            return;
        DbsBlock b = index.block;
        int cp = b.fileConfig.colPtrSize, rp = b.fileConfig.rowPtrSize;
        b.setRowPtr(rowPtr + cp, left);
        b.setRowPtr(rowPtr + cp + rp, right);
        b.setRowPtr(rowPtr + cp + 2 * rp, parent);
        b.setByte(rowPtr + cp + 3 * rp, color);
        if (!index.isPrimary)
            b.setRowPtr(rowPtr + cp + 3 * rp + 1, primaryRowPtr);
    }

    public void reload() throws DbsException {
        load(rowPtr);
    }

    public void set(DbsRowPointer p) {
        index = p.index;
        rowPtr = p.rowPtr;
        primaryRowPtr = p.primaryRowPtr;
        left = p.left;
        right = p.right;
        parent = p.parent;
        color = p.color;
        allocSize = p.allocSize;
    }

    public DbsRowPointer duplicate() {
        DbsRowPointer ret = new DbsRowPointer(index);
        ret.set(this);
        return ret;
    }

    public void findFirst() throws DbsException {
        index.findFirst(this);
    }

    public void findNext() throws DbsException {
        index.findNext(this);
    }

    public boolean isNull() {
        return rowPtr == DbsIndex.PNULL;
    }

    /** Loads the whole row; a secondary index reads it from the primary index. */
    public void loadRow(DbsRow r) throws DbsException {
        if (index.isPrimary)
            index.loadRow(rowPtr, r);
        else
            index.table.primaryIndex.loadRow(primaryRowPtr, r);
    }

    /** Loads the index columns; at the nil node there is nothing to load. */
    public void loadIndexRow(DbsRow r) throws DbsException {
        if (rowPtr != DbsIndex.PNULL)
            index.loadIndexRow(this, r);
    }

    /** Finds this row again by its key after the tree changed; false moves to the next row. */
    public boolean reFind(DbsRow r) throws DbsException {
        return index.reFind(this, r, false);
    }

    /** Watches the segment holding the node, so a change to it can be noticed. */
    public void setLock() throws DbsException {
        clrLock();
        valid = true;
        if (rowPtr == DbsIndex.PNULL)
            return;
        lockSegment = index.block.getSegment(rowPtr);
        lockSegment.setLock(this);
    }

    public void clrLock() {
        if (lockSegment != null)
            lockSegment.clrLock(this);
        lockSegment = null;
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidateLock(DbsSegment seg) {
        valid = false;
        lockSegment = null;
    }
}
