/*
 * Presents a chain of fixed-size file segments as one addressable byte range. Segments are linked
 * by file index through next/prev headers and cached by position in segments. They are found
 * either by walking the chain or, once a bat block exists, by a direct 4-byte lookup. Byte offsets
 * split into a segment position and an in-segment offset; writers request segments with extend
 * set, so the block grows on demand. Every change to the chain is reported to the file through
 * updateMATItem.
 */
package com.syretec.javusql.file;

import com.syretec.javusql.DArrayFuns;
import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.Dbs;

import java.util.Vector;

public class DbsBlock
{
    public static int TYPE_INITIAL = -3;
    public static int TYPE_BAT = -2;
    public static int TYPE_EMPTY = -1;
    public static int TYPE_HR_CONFIG = 1;
    public static int TYPE_MAT = 2;
    public static int TYPE_GC = 3;
    public static int TYPE_HR_SCHEMA = 4;
    public static int TYPE_PRIMARY_INDEX = 5;
    public static int TYPE_INDEX = 6;

    /* class constants */
    public static int FLAG_OPTIONAL_BAT = 0x001;

    DbsFile file;
    public DbsFileConfig fileConfig;

    int blockNo;
    boolean isBat;
    int type;
    public int flags;

    /**
     * File indices of the first and last segment; both are -1 while the block is empty.
     */
    int headSegment;
    int tailSegment;
    int segmentCount;
    /**
     * Loaded segments by position. Slots may be null until loaded, and the vector's size tracks
     * segmentCount except in TYPE_INITIAL blocks.
     */
    Vector segments;
    /**
     * Optional bat block holding each segment's file index at position*4; null until createBat
     * runs.
     */
    DbsBlock bat;

    int segmentDataSize;

    public DbsFile file()
    {
        return file;
    }

    public DbsBlock(DbsFile file, int blockNo, boolean isBat, int type, int flags)
    {
        this.file = file;

        fileConfig = file.config;
        segmentDataSize = file.config.segmentDataSize;

        this.blockNo = blockNo;
        this.isBat = isBat;
        this.type = type;
        this.flags = flags;

        headSegment = -1;
        tailSegment = -1;
        segmentCount = 0;

        segments = new Vector();
        bat = null;
    }

    /**
     * Unlinks and returns the last segment, or returns null when the block is empty. The new tail
     * gets next -1, and the returned segment is detached from this block.
     */
    DbsSegment detachTailSegment() throws DbsException
    {
        DbsSegment ret;

        if (headSegment == -1) return null;

        ret = getSegment(segmentCount-1, false);

        if (segmentCount == 1)
        {
            tailSegment = -1;
            headSegment = -1;
        }
        else
        {
            DbsSegment prevSeg = getSegment(segmentCount-2, false);
            prevSeg.setNext(- 1);

            tailSegment = prevSeg.segFileIndex;
        }

        segmentCount--;
        segments.setSize(segmentCount);

        file().updateMATItem(this);
        ret.block = null;

        return ret;
   }

    /**
     * Missing positions before segBlockIndex are appended first, one recursive call per gap, so
     * positions stay contiguous. For example, asking for 5 with 3 segments appends 3 and 4, then
     * 5.
     */
    public DbsSegment extendBlock(int segBlockIndex) throws DbsException
    {
        while (segBlockIndex > segmentCount)
        {
            extendBlock(segmentCount);
        }

        DbsSegment seg = file().allocSegment(this, segBlockIndex);

        appendSegment(seg);

        // With FLAG_OPTIONAL_BAT set, the bat is built once the count exceeds batThreshold, e.g.
        // on the ninth segment for a threshold of 8.
        if (bat == null && (flags & FLAG_OPTIONAL_BAT) != 0 && segmentCount > fileConfig.batThreshold)
        {
            createBat();
        }

        return seg;
    }

    /**
     * Builds the bat block by loading each segment along the chain (bat is still null here) and
     * recording its file index. The bat's own writes extend it as needed.
     */
    private void createBat() throws DbsException
    {
        bat = new DbsBlock(file(), blockNo, true, TYPE_BAT, 0);

        for (int i=0; i<segmentCount; i++)
        {
            DbsSegment seg = getSegment(i, false);
            bat.setInteger(i*4, seg.segFileIndex);
        }

        file().updateMATItem(this);
    }

    /**
     * Resets the segment, links it after the current tail and makes it the new tail; bat segments
     * are marked with flag 16.
     */
    public void appendSegment(DbsSegment seg) throws DbsException
    {
        seg.block = this;
        seg.segBlockIndex = segmentCount;
        seg.clear();

        seg.setBlockNo(blockNo);
        seg.setNext(- 1);
        seg.setPrev(tailSegment);
        seg.setFlags(isBat ? 16 : 0);

        tailSegment = seg.segFileIndex;

        if (segmentCount == 0)
        {
            headSegment = seg.segFileIndex;
        }
        else
        {
            // The old tail is fetched before segmentCount grows, so its position is still the last
            // one.
            DbsSegment prevSeg = getSegment(segmentCount-1, false);
            prevSeg.setNext( seg.segFileIndex);
        }

        segmentCount++;
        segments.addElement(seg);

        // Keeps an existing bat in step with the new position.
        if (bat != null)
        {
            bat.setInteger(seg.segBlockIndex * 4, seg.segFileIndex);
        }

        file().updateMATItem(this);
    }

    /**
     * Resolves a position to a segment: the cache first, then the bat, else a walk along next
     * links. Positions past the end either extend the block or, when extend is false, raise a
     * damaged-file error; TYPE_INITIAL blocks skip that check.
     */
    public DbsSegment getSegment(int segBlockIndex, boolean extend) throws DbsException
    {
        Object o;

        if (segBlockIndex < segments.size())
        {
            o = segments.elementAt(segBlockIndex);
            if (o != null) return (DbsSegment)o;
        }

        if (segBlockIndex >= segmentCount && type != TYPE_INITIAL)
        {
            if (extend) return extendBlock(segBlockIndex);

            throw new DbsException(3300, 1001, "Damaged database file");
        }

        DbsSegment seg = null;
        int i;

        if (bat != null)
        {
            int segFileIndex = bat.getInteger(segBlockIndex * 4);

            seg = file().loadSegment(this, segBlockIndex, segFileIndex);
            segments.setElementAt(seg, segBlockIndex);
            return seg;
        }

        /* we load segments by following the chain
           from the nearest already loaded segment with index lower than segBlockIndex
         */

        if (type == TYPE_INITIAL)
        {
            // TYPE_INITIAL resumes from the last slot and grows the vector to cover the requested
            // position.
            i = segments.size()-1;

            segments.setSize(segBlockIndex+1);
        }
        else
        {
            // Otherwise this finds the nearest loaded lower position, or -1 to start from
            // headSegment. For example, with [s0, null, null] a request for 2 loads 1 from s0's
            // next link, then 2 from s1's.
            for (i=segBlockIndex-1; i >= 0; i--)
            {
                if (segments.elementAt(i) == null) continue;

                break;
            }
        }

        while (i < segBlockIndex)
        {
            int n = i == -1 ? headSegment : ((DbsSegment)segments.elementAt(i)).getNext();
            i++;

            seg = file().loadSegment(this, i, n);
            segments.setElementAt(seg, i);
        }

        return seg;
    }

    /**
     * Writes only loaded segments that are marked modified; unloaded slots are skipped.
     */
    public void flush() throws DbsException
    {
        int j = segments.size();

        for (int i=0; i<j; i++)
        {
            DbsSegment seg = (DbsSegment)segments.elementAt(i);
            if (seg == null) continue;

            if (seg.isModified()) seg.flush();
        }
    }

    /**
     * Releases each loaded segment to the shared DBMS cache.
     */
    public void close() throws DbsException
    {
        for (int i=0; i<segments.size(); i++)
        {
            DbsSegment seg = (DbsSegment)segments.elementAt(i);
            if (seg == null) continue;

            Dbs.dbms.cacheReleaseSegment(seg);
        }
    }

    public void freeBlock() throws DbsException
    {
        file().freeBlock(this);
    }

    public DbsSegment getSegment(long offset) throws DbsException
    {
        return getSegment((int)(offset / fileConfig.segmentDataSize), false);
    }

    /**
     * The offset splits into a segment position and an in-segment index: with segmentDataSize
     * 1000, offset 2500 is byte 500 of segment 2. Reading does not extend the block.
     */
    public byte getByte(long offset) throws DbsException
    {
        int off = (int)(offset % fileConfig.segmentDataSize);

        DbsSegment seg = getSegment((int)(offset / fileConfig.segmentDataSize), false);

        return seg.data[off];
    }


    /**
     * Writing grows the block if needed and marks the segment modified, so flush persists it.
     */
    public void setByte(long offset, byte value) throws DbsException
    {
        int off = (int)(offset % fileConfig.segmentDataSize);

        DbsSegment seg = getSegment((int)(offset / fileConfig.segmentDataSize), true);

        seg.data[off] = value;
        seg.setModified();
    }

    public int getInteger(long offset) throws DbsException
    {
        return getInteger(offset, 4);
    }

    public void setInteger(long offset, int value) throws DbsException
    {
        setInteger(offset, value, 4);
    }

    /**
     * The fast path fetches the segment with extend set, so even a read here can grow the block. A
     * value straddling a boundary is gathered with getBytes: offset 998 with size 4 and
     * segmentDataSize 1000 takes 2 bytes from segment 0 and 2 from segment 1.
     */
    public int getInteger(long offset, int size) throws DbsException
    {
        int off = (int)(offset % segmentDataSize);

        if (off + size <= segmentDataSize)
        {
            /* Value is contained in the current segment */

            DbsSegment seg = getSegment((int)(offset / segmentDataSize), true);

            return DArrayFuns.getInteger(seg.data, off, size);
        }

        byte[] buf = new byte[size];

        getBytes(offset, buf);

        return DArrayFuns.getInteger(buf, 0, size);
    }

    /**
     * Mirror of getInteger: writes in place when the value fits, otherwise encodes into a buffer
     * and spreads it with setBytes.
     */
    public void setInteger(long offset, int value, int size) throws DbsException
    {
        int off = (int)(offset % segmentDataSize);

        if (off + size <= segmentDataSize)
        {
            /* Value is contained in the current segment */

            DbsSegment seg = getSegment((int)(offset / segmentDataSize), true);

            DArrayFuns.setInteger(seg.data, off, value, size);
            seg.setModified();
        }
        else
        {
            byte[] buf = new byte[size];

            DArrayFuns.setInteger(buf, 0, value, size);

            setBytes(offset, buf);
        }
    }

    /**
     * Same split as getInteger, for long values of size bytes.
     */
    public long getLong(long offset, int size) throws DbsException
    {
        int off = (int)(offset % segmentDataSize);

        if (off + size <= segmentDataSize)
        {
            /* Value is contained in the current segment */

            DbsSegment seg = getSegment((int)(offset / segmentDataSize), true);

            return DArrayFuns.getLong(seg.data, off, size);
        }

        byte[] buf = new byte[size];

        getBytes(offset, buf);

        return DArrayFuns.getLong(buf, 0, size);
    }

    public void setLong(long offset, long value, int size) throws DbsException
    {
        int off = (int)(offset % segmentDataSize);

        if (off + size <= segmentDataSize)
        {
            /* Value is contained in the current segment */

            DbsSegment seg = getSegment((int)(offset / segmentDataSize), true);

            DArrayFuns.setLong(seg.data, off, value, size);
            seg.setModified();
        }
        else
        {
            byte[] buf = new byte[size];

            DArrayFuns.setLong(buf, 0, value, size);

            setBytes(offset, buf);
        }
    }

    public long getLong(long offset) throws DbsException
    {
        return getLong(offset, 8);
    }

    public void setLong(long offset, long value) throws DbsException
    {
        setLong(offset, value, 8);
    }

    /**
     * Row and column pointers use the widths set in the file config.
     */
    public void setRowPtr(long offset, long value) throws DbsException
    {
        setLong(offset, value, fileConfig.rowPtrSize);
    }

    public long getRowPtr(long offset) throws DbsException
    {
        return getLong(offset, fileConfig.rowPtrSize);
    }

    public void setColPtr(long offset, int value) throws DbsException
    {
        setInteger(offset, value, fileConfig.colPtrSize);
    }

    public int getColPtr(long offset) throws DbsException
    {
        return getInteger(offset, fileConfig.colPtrSize);
    }

    /**
     * Copies value chunk by chunk, each chunk ending at a segment boundary, and every chunk after
     * the first starts at 0. With segmentDataSize 1000, 30 bytes at offset 1990 go 10 to segment 1
     * at 990 and 20 to segment 2 at 0.
     */
    public void setBytes(long offset, byte[] value) throws DbsException
    {
        int start = 0;
        int len = value.length;
        int off = (int)(offset % segmentDataSize);
        int nseg = (int)(offset / segmentDataSize);

        while (len > 0)
        {
            int l = segmentDataSize - off;
            if (l > len) l = len;

            DbsSegment seg = getSegment(nseg, true);
            seg.setBytes(off, l, start, value);


            start += l;
            len -= l;
            off = 0;
            nseg++;
        }
    }

    /**
     * Same chunking as setBytes but without extending, so for non-initial blocks reading past the
     * end raises the damaged-file error.
     */
    public void getBytes(long offset, byte[] dest) throws DbsException
    {
        int start = 0;
        int len = dest.length;
        int off = (int)(offset % segmentDataSize);
        int nseg = (int)(offset / segmentDataSize);

        while (len > 0)
        {
            int l = segmentDataSize - off;
            if (l > len) l = len;

            DbsSegment seg = getSegment(nseg, false);
            seg.getBytes(off, l, start, dest);

            start += l;
            len -= l;
            off = 0;
            nseg++;
        }
    }

    public byte[] getBytes(long offset, int len) throws DbsException
    {
        byte[] buf = new byte[len];
        getBytes(offset, buf);

        return buf;
    }

    /**
     * Same chunking as setBytes, writing value len times and extending as needed; a len of zero or
     * less writes nothing.
     */
    public void fillBytes(long offset, int len, byte value) throws DbsException
    {
        int off = (int)(offset % segmentDataSize);
        int nseg = (int)(offset / segmentDataSize);

        while (len > 0)
        {
            int l = segmentDataSize - off;
            if (l > len) l = len;

            DbsSegment seg = getSegment(nseg, true);
            seg.fillBytes(off, l, value);

            len -= l;
            off = 0;
            nseg++;
        }
    }
}
