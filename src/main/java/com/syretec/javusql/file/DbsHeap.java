/*
 * Allocates variable-length items inside one block, which is used as a byte-addressed heap. The
 * block starts with a header (header size, top pointer, used and free counters) plus optional
 * extra bytes for index data. Each item begins with a column pointer holding its length: positive
 * while in use, negative once freed. allocItem rounds lengths to the grid and may scan free items
 * from reusePtr to reuse, split or merge them; otherwise it grows the heap at top. allocItem,
 * freeItem and clear rewrite the header, and create or open must run first to set the block and
 * grid.
 */
package com.syretec.javusql.file;

import com.syretec.javusql.DbsException;

public class DbsHeap {
    public DbsBlock block;
    static final int HEAP_HEADER_SIZE = 48;
    int headerSize;
    /**
     * Offset just past the last item; new items are appended here.
     */
    long top;
    public long usedItems;
    long usedSize;
    long freeItems;
    long freeSize;
    /**
     * Extra header bytes after the fixed 48, reached through setExtraLong and getExtraLong.
     */
    int extraSize = 0; // for indexes extra header size
    int grid = 0;
    /**
     * Where the next reuse scan starts. Long.MAX_VALUE forces a wrap to headerSize on the first
     * scan.
     */
    long reusePtr;
    /**
     * Indexed by colPtrSize. allocItem merges two free items only when both of their lengths are
     * below the entry for the configured size.
     */
    static int[] maxCat = null;

    public DbsHeap() {
        headerSize = 0;
        top = 0;
        if (maxCat == null) {
            maxCat = new int[5];
            maxCat[0] = 0;
            maxCat[1] = 0x40;
            maxCat[2] = 0x4000;
            maxCat[3] = 0x400000;
            maxCat[4] = 0x40000000;
        }
        usedItems = 0;
        usedSize = 0;
        freeItems = 0;
        freeSize = 0;
        reusePtr = Long.MAX_VALUE;
    }

    /**
     * Rounds up to a multiple of grid; for example, with grid 16, 50 becomes 64 and 48 stays 48.
     * grid must be nonzero, which create and open ensure.
     */
    int gridRound(int size) {
        if ((size % grid) != 0) {
            size += grid;
        }
        return (size / grid) * grid;
    }

    public void create(DbsFile file, int extraBytes, boolean isPrimary) throws DbsException {
        block = file.createBlock(
                isPrimary ? DbsBlock.TYPE_PRIMARY_INDEX : DbsBlock.TYPE_INDEX,
                DbsBlock.FLAG_OPTIONAL_BAT
        );
        grid = file.config.heapGrid;
        extraSize = extraBytes;
        // For example, 20 extra bytes with grid 16: 68 rounds up to 80, so headerSize and the
        // first item both start at 80.
        top = headerSize = gridRound(HEAP_HEADER_SIZE + extraSize);
        updateHeader();
    }

    public void open(DbsFile file, int blockNo) throws DbsException {
        block = file.getBlock(blockNo);
        grid = file.config.heapGrid;
        loadHeader();
    }

    /**
     * Drops every item by moving top back to the end of the header. The items' bytes are not
     * rewritten.
     */
    public void clear() throws DbsException {
        usedItems = 0;
        usedSize = 0;
        freeItems = 0;
        freeSize = 0;
        top = headerSize;
        reusePtr = Long.MAX_VALUE;
        updateHeader();
    }

    /**
     * Layout: int header size at 0, a zero int at 4, then top, used count, used size, free count
     * and free size as longs at 8 to 40.
     */
    private void updateHeader() throws DbsException {
        block.setInteger(0, headerSize);
        block.setInteger(4, 0);
        block.setLong(8, top);
        block.setLong(16, usedItems);
        block.setLong(24, usedSize);
        block.setLong(32, freeItems);
        block.setLong(40, freeSize);
    }

    private void loadHeader() throws DbsException {
        headerSize = block.getInteger(0);
        top = block.getLong(8);
        usedItems = block.getLong(16);
        usedSize = block.getLong(24);
        freeItems = block.getLong(32);
        freeSize = block.getLong(40);
        // Derived from the stored header size, so it includes the grid padding; a heap created
        // with 20 extra bytes reports 32 when reopened.
        extraSize = headerSize - HEAP_HEADER_SIZE;
    }

    public void setExtraLong(int offset, long value) throws DbsException {
        // offset is relative to the extra area, and the 8 bytes must fit inside it; for example,
        // extraSize 16 allows offsets 0 to 8.
        if (extraSize < offset + 8) {
            throw new DbsException(4500, 1001, "Index error");
        }
        block.setLong(HEAP_HEADER_SIZE + offset, value);
    }

    public long getExtraLong(int offset) throws DbsException {
        if (extraSize < offset + 8) {
            throw new DbsException(4500, 1002, "Index error");
        }
        return block.getLong(HEAP_HEADER_SIZE + offset);
    }

    public int getBlockNo() {
        return block.blockNo;
    }

    public long getTopPtr() {
        return top;
    }

    public long allocItem(int len, long insertPtr) throws DbsException {
        int s, ps = 0;
        int s1;
        long ptr = -1, t;
        len = gridRound(len);
        // The reuse budget t counts the free items the scan may try, and it depends on the free
        // share. For example, usedSize 1000 and freeSize 100 give t = 1; when freeSize is at least
        // usedSize, every item plus one may be tried.
        if (freeSize < len) {
            t = 0; //don't try reuse
        } else if (freeSize < usedSize / 20) {
            t = 0; //don't try reuse
        } else if (freeSize < usedSize / 5) {
            t = 1; //try reuse one place
        } else if (freeSize < usedSize) {
            t = 5; //try reuse five places
        } else {
            t = usedItems + 1; //try reuse all objects + 1 additional
        }
        // insertPtr -2 disables reuse, -3 keeps the budget chosen above, and any other value
        // allows a single try only when it equals reusePtr.
        if (insertPtr == -2) //don't reuse
        {
            t = 0;
        } else if (insertPtr != -3) //try reuse only at the current reuse position
        {
            t = 1;
            if (insertPtr != reusePtr) {
                t = 0;
            }
        }
        // The loop keeps going past the budget while the previous item was free, so runs of
        // adjacent free items are still merged and may satisfy the request.
        while (t > 0 || ps < 0) {
            // Wraps to the first item. After a wrap with no budget left, the scan stops.
            if (reusePtr >= top) {
                reusePtr = headerSize;
                ps = 0;
                if (t <= 0) {
                    break;
                }
            }
            s = block.getColPtr(reusePtr);
            // For two adjacent free items, steps back to the earlier one and stores their combined
            // negative length; for example, -32 and -48 become -80, with one free item fewer.
            if (s < 0 && ps < 0 && -s < maxCat[block.fileConfig.colPtrSize]
                    && -ps < maxCat[block.fileConfig.colPtrSize]) //merge free segments
            {
                reusePtr += ps;
                s += ps;
                freeItems -= 1;
                block.setColPtr(reusePtr, s);
            }
            // A used item (positive s) always counts as too small. Either way, the pointer moves
            // past the item by its absolute length.
            if (-s < len) //free block too small
            {
                ps = s;
                if (s < 0) {
                    reusePtr -= s;
                } else {
                    reusePtr += s;
                }
                t -= 1;
                continue;
            }
            // now we have enough space in free segment
            ptr = reusePtr;
            // For example, a free item of -64 with len 32: -32 is written at reusePtr+32, and
            // freeItems nets to no change.
            if (-s > len) //must split free segment
            {
                s1 = s + len; //remaining len (negative)
                freeItems += 1;
                block.setColPtr(reusePtr + len, s1);
            }
            reusePtr += len;
            freeItems -= 1;
            freeSize -= len;
            break;
        }
        // No reusable space was found, so the item is appended at top after checking that top+len
        // cannot overflow.
        if (ptr == -1) //allocate new
        {
            if (Long.MAX_VALUE - top - len < 0) {
                throw new DbsException(4500, 1003, "File error: no enough space");
            }
            ptr = top;
            top += len;
        }
        usedItems += 1;
        usedSize += len;
        // Stores the rounded length as a positive column pointer, which marks the item used.
        block.setColPtr(ptr, len);
        updateHeader();
        return ptr;
    }

    public void freeItem(long ptr) throws DbsException {
        // A negative length means the item is already free, so freeing it twice changes nothing.
        // Otherwise the length is negated in place, and reusePtr points at the item so that the
        // next reuse scan starts there; top never shrinks.
        int len = block.getColPtr(ptr);
        if (len < 0) {
            return;
        }
        usedItems -= 1;
        usedSize -= len;
        block.setColPtr(ptr, -len);
        freeItems += 1;
        freeSize += len;
        reusePtr = ptr;
        updateHeader();
    }
}
