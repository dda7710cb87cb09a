/*
 * Manages one database file as numbered blocks, each a chain of fixed-size segments stored at byte
 * offset segment index times segment size. open either builds a new file (config, MAT and GC
 * blocks, then a schema block) or locks an existing one and rebuilds the block list from the text
 * config at segment 0 and the MAT it points to. For blocks in the blocks vector, the vector index,
 * the block number and the MAT slot are the same number, and creating or freeing a block rewrites
 * its MAT entry. Freed segments go onto the GC block's chain, and allocSegment takes them from
 * there before growing the file. close flushes, closes blocks, releases the lock and may delete
 * the file.
 */
package com.syretec.javusql.file;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.Dbs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Vector;

public class DbsFile {
    public DbsFileConfig config = new DbsFileConfig();
    /**
     * MAT layout: a 16-byte header (header size, item size, block count, zero) followed by one
     * 32-byte entry per block number.
     */
    static int MAT_HEADER_SIZE = 16;
    static int MAT_ITEM_SIZE = 32;
    public String fileName;
    /**
     * Set when open gets a null name; the file then lives at a generated temp path, skips
     * createFile's exists check and is not flushed by updateSchema.
     */
    boolean isTemporary;
    boolean deleteOnClose;
    RandomAccessFile file;
    /**
     * Exclusive lock taken at open and held until close; while it is held, another opener's
     * tryLock fails.
     */
    FileLock lock;
    /**
     * Indexed by block number. A null entry is a free number that createBlock0 reuses, and loadMAT
     * keeps nulls for empty MAT entries so that numbers stay stable.
     */
    Vector blocks = new Vector();
    DbsBlock configBlock;
    DbsBlock matBlock;
    DbsBlock gcBlock; // garbage collection
    DbsBlock schemaBlock;
    /**
     * Number of segments the file spans: the next new segment gets this index, and it drops when
     * the last segment is freed. The config loader sets it from the file length.
     */
    int fileSegmentCount = 0;

    public void setDeleteOnClose(boolean deleteOnClose) {
        this.deleteOnClose = deleteOnClose;
    }

    public DbsFile() {
        deleteOnClose = false;
        isTemporary = false;
    }

    /**
     * A null fileName makes a temporary file. create chooses between building a new file and
     * opening an existing one, and ltimeout is how many milliseconds to keep retrying the lock.
     */
    public void open(String fileName, boolean create, boolean deleteOnClose, int ltimeout) throws DbsException {
        this.fileName = fileName;
        this.isTemporary = fileName == null;
        this.deleteOnClose = deleteOnClose;
        if (isTemporary) {
            this.fileName = getTmpFileName();
        }
        if (create) {
            createFile();
        } else {
            openFile(ltimeout);
        }
    }

    /**
     * File.createTempFile already creates the empty file, which is why createFile skips the exists
     * check for temporary files.
     */
    private String getTmpFileName() throws DbsException {
        try {
            File tmpfile = File.createTempFile("tmp", ".dbs");
            return tmpfile.getCanonicalPath();
        } catch (IOException e) {
            throw new DbsException(3100, 1001, "Can't create temporary file. " + e.getMessage());
        }
    }

    /**
     * Writes back every live block and its BAT, skipping freed slots.
     */
    public synchronized void flush() throws DbsException {
        for (int i = 0; i < blocks.size(); i++) {
            DbsBlock b;
            if ((b = (DbsBlock) blocks.elementAt(i)) != null) {
                b.flush();
                if (b.bat != null) {
                    b.bat.flush();
                }
            }
        }
    }

    private void closeBlocks() throws DbsException {
        for (int i = 0; i < blocks.size(); i++) {
            DbsBlock b;
            if ((b = (DbsBlock) blocks.elementAt(i)) != null) {
                b.close();
                if (b.bat != null) {
                    b.bat.close();
                }
            }
        }
    }

    /**
     * Returns at once if the file is already closed, so a second call does nothing. Flushing is
     * skipped when the file is about to be deleted.
     */
    public void close() throws DbsException {
        if (file == null) {
            return;
        }
        if (!deleteOnClose) {
            flush();
        }
        closeBlocks();
        try {
            if (lock != null) {
                lock.release();
            }
            file.close();
            lock = null;
            file = null;
            if (deleteOnClose) {
                File f = new File(fileName);
                f.delete();
            }
        } catch (IOException e) {
        }
    }

    void createFile() throws DbsException {
        File f = new File(fileName);
        if (f.exists() && !isTemporary) {
            throw new DbsException(3100, 1002, "File " + fileName + " already exists.");
        }
        File pf = f.getParentFile();
        if (pf != null && !pf.exists()) {
            pf.mkdirs();
        }
        try {
            file = new RandomAccessFile(fileName, "rw");
            if ((lock = file.getChannel().tryLock()) == null) {
                file.close();
                throw new DbsException(3100, 1003, "Can't lock file " + fileName + " ");
            }
        } catch (IOException e) {
            throw new DbsException(3100, 1004, "File " + fileName + " open error.");
        }
        // The first three blocks are created as initial, skipping MAT updates, because
        // updateMATItem writes into matBlock, which does not exist until the second call returns.
        // config.save then records the MAT's head segment so that openFile can find it, and the
        // MAT header and these three entries are written explicitly.
        configBlock = createBlock0(DbsBlock.TYPE_HR_CONFIG, 0, true);
        matBlock = createBlock0(DbsBlock.TYPE_MAT, 0, true);
        gcBlock = createBlock0(DbsBlock.TYPE_GC, 0, true);
        config.save(configBlock, matBlock);
        updateMATHeader();
        updateMATItem(configBlock);
        updateMATItem(matBlock);
        updateMATItem(gcBlock);
        // The schema block is a normal block and gets its MAT entry through createBlock. The
        // schema written after it is only a blank line, so loadSchema on a new file returns an
        // empty string.
        schemaBlock = createBlock(DbsBlock.TYPE_HR_SCHEMA, 0);
        updateSchema("\r\n\r\n");
    }

    void openFile(int ltimeout) throws DbsException {
        File f = new File(fileName);
        if (!f.exists()) {
            throw new DbsException(3100, 1005, "file " + fileName + " not exists");
        }
        if (!f.canWrite()) {
            throw new DbsException(3100, 1006, "can't write file " + fileName + " ");
        }
        try {
            file = new RandomAccessFile(fileName, "rw");
            int t = ltimeout;
            // Retries every 80 ms while the remaining time t is positive. Example: ltimeout 200
            // gives t = 200, 120, 40, -40, so four tries and about 240 ms before error 1018.
            // ltimeout 0 tries once and fails with 1007. An interrupted sleep also ends the wait.
            while ((lock = file.getChannel().tryLock()) == null) {
                if (t > 0) {
                    try {
                        t -= 80;
                        Thread.sleep(80);
                        continue;
                    } catch (InterruptedException e) {
                    }
                }
                file.close();
                if (ltimeout > 0) {
                    throw new DbsException(3100, 1018, "Login timeout: Can't lock file " + fileName + " ");
                } else {
                    throw new DbsException(3100, 1007, "Can't lock file " + fileName + " ");
                }
            }
        } catch (IOException e) {
            throw new DbsException(3100, 1008, "File " + fileName + " open error.");
        }
        try {
            // The config must be loaded before the MAT block is built, because matSegment comes
            // from it. On any failure the file is closed, which also releases the lock held on its
            // channel.
            configBlock = createInitialBlock(0);
            config.load(configBlock, this);
            matBlock = createInitialBlock(config.matSegment);
            loadMAT();
        } catch (DbsException e) {
            try {
                file.close();
            } catch (IOException e1) {
            }
            throw e;
        }
    }

    /**
     * Builds a block outside the blocks vector (blockNo -1) that starts at a known head segment
     * and has an unknown segment count (-1). It is used to read the config and the MAT before the
     * MAT is loaded.
     */
    public DbsBlock createInitialBlock(int headSegment) //for HR config and MAT block
    {
        DbsBlock b = new DbsBlock(this, -1, false, DbsBlock.TYPE_INITIAL, 0);
        b.headSegment = headSegment;
        b.segmentCount = -1;
        return b;
    }

    public DbsBlock createBlock(int type, int flags) throws DbsException {
        return createBlock0(type, flags, false);
    }

    /**
     * Takes the lowest free block number, or appends a new one, so that block numbers match MAT
     * slots. Non-initial blocks get a MAT entry at once, and the header's block count is
     * refreshed.
     */
    DbsBlock createBlock0(int type, int flags, boolean initial) throws DbsException {
        int i;
        for (i = 0; i < blocks.size(); i++) {
            if (blocks.elementAt(i) == null) {
                break;
            }
        }
        if (i == blocks.size()) {
            blocks.addElement(null);
        }
        DbsBlock b = new DbsBlock(this, i, false, type, flags);
        blocks.setElementAt(b, i);
        if (!initial) {
            updateMATItem(b);
            updateMATHeader();
        }
        return b;
    }

    /**
     * An out-of-range number and a freed slot both raise a file error instead of returning null.
     */
    public DbsBlock getBlock(int blockNo) throws DbsException {
        DbsBlock b = null;
        if (blockNo >= 0) {
            if (blockNo < blocks.size()) {
                b = (DbsBlock) blocks.elementAt(blockNo);
            }
        }
        if (b == null) {
            throw new DbsException(3100, 1009, "Database file error.");
        }
        return b;
    }

    void updateMATItem(DbsBlock block) throws DbsException {
        // The entry sits at 16 + blockNo*32; for example, block 3 starts at 112. It holds type,
        // segment count, head, tail and flags, then the BAT count, head and tail at +20 to +28 (0,
        // -1, -1 when there is no BAT). A BAT shares its owner's block number, so only those last
        // three fields are written for it.
        long offset = MAT_HEADER_SIZE + block.blockNo * MAT_ITEM_SIZE;
        if (!block.isBat) {
            matBlock.setInteger(offset + 0, block.type);
            matBlock.setInteger(offset + 4, block.segmentCount);
            matBlock.setInteger(offset + 8, block.headSegment);
            matBlock.setInteger(offset + 12, block.tailSegment);
            matBlock.setInteger(offset + 16, block.flags);
            if (block.bat == null) {
                matBlock.setInteger(offset + 20, 0);
                matBlock.setInteger(offset + 24, -1);
                matBlock.setInteger(offset + 28, -1);
            } else {
                matBlock.setInteger(offset + 20, block.bat.segmentCount);
                matBlock.setInteger(offset + 24, block.bat.headSegment);
                matBlock.setInteger(offset + 28, block.bat.tailSegment);
            }
        } else {
            matBlock.setInteger(offset + 20, block.segmentCount);
            matBlock.setInteger(offset + 24, block.headSegment);
            matBlock.setInteger(offset + 28, block.tailSegment);
        }
    }

    void updateMATHeader() throws DbsException {
        matBlock.setInteger(0, MAT_HEADER_SIZE);
        matBlock.setInteger(4, MAT_ITEM_SIZE);
        // The count is blocks.size() and includes null slots, so loadMAT walks every slot.
        matBlock.setInteger(8, blocks.size());
        matBlock.setInteger(12, 0);
    }

    /**
     * Rebuilds blocks in MAT order, so each index equals its block number. Segment vectors are
     * sized to the recorded count, and a nonzero BAT count gives the block a BAT with the same
     * number.
     */
    void loadMAT() throws DbsException {
        int blockCount = matBlock.getInteger(8);
        long offset = MAT_HEADER_SIZE;
        for (int i = 0; i < blockCount; i++) {
            int type = matBlock.getInteger(offset + 0);
            DbsBlock b;
            if (type == DbsBlock.TYPE_EMPTY) {
                b = null;
            } else {
                int flags = matBlock.getInteger(offset + 16);
                b = new DbsBlock(this, i, false, type, flags);
                b.segmentCount = matBlock.getInteger(offset + 4);
                b.headSegment = matBlock.getInteger(offset + 8);
                b.tailSegment = matBlock.getInteger(offset + 12);
                b.segments.setSize(b.segmentCount);
                int j = matBlock.getInteger(offset + 20);
                if (j > 0) {
                    DbsBlock bb = new DbsBlock(this, i, true, DbsBlock.TYPE_BAT, 0);
                    bb.segmentCount = j;
                    bb.headSegment = matBlock.getInteger(offset + 24);
                    bb.tailSegment = matBlock.getInteger(offset + 28);
                    bb.segments.setSize(bb.segmentCount);
                    b.bat = bb;
                }
            }
            blocks.addElement(b);
            offset += MAT_ITEM_SIZE;
            // The initial config and MAT blocks are closed and replaced by the entries found in
            // the MAT, so later writes go through the real blocks.
            if (type == DbsBlock.TYPE_HR_CONFIG) {
                configBlock.close();
                configBlock = b;
            } else if (type == DbsBlock.TYPE_MAT) {
                matBlock.close();
                matBlock = b;
            } else if (type == DbsBlock.TYPE_GC) {
                gcBlock = b;
            } else if (type == DbsBlock.TYPE_HR_SCHEMA) {
                schemaBlock = b;
            }
        }
        // A file whose MAT lacks a GC or schema entry cannot be used and is rejected.
        if (gcBlock == null) {
            throw new DbsException(3100, 1016, "Database file error.");
        }
        if (schemaBlock == null) {
            throw new DbsException(3100, 1017, "Database file error.");
        }
    }

    /**
     * Writes through the schema block's stream. Temporary files skip the flush.
     */
    public void updateSchema(String schema) throws DbsException {
        BlockOutputStream bos = new BlockOutputStream(schemaBlock);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeBytes(schema);
            dos.close();
        } catch (IOException e) {
            throw new DbsException(3100, 1012, "IO error: " + e.getMessage());
        }
        if (!this.isTemporary) {
            flush();
        }
    }

    /**
     * Joins lines with a space up to the first empty line or the end of the stream; for example,
     * lines A and B followed by a blank line give "A B ".
     */
    public String loadSchema() throws DbsException {
        BlockInputStream bis = new BlockInputStream(schemaBlock);
        BufferedReader dis = new BufferedReader(new InputStreamReader(bis));
        StringBuilder buf = new StringBuilder();
        try {
            String s;
            while ((s = dis.readLine()) != null && s.length() > 0) {
                buf.append(s);
                buf.append(" ");
            }
            return buf.toString();
        } catch (IOException e) {
            throw new DbsException(3100, 1013, "IO error: " + e.getMessage());
        }
    }

    void saveSegment(DbsSegment seg) throws DbsException {
        try {
            // Segment n lives at byte n*segmentSize. The cast to long keeps the product from
            // overflowing int for large indexes.
            file.seek((long) (seg.segFileIndex) * config.segmentSize);
            file.write(seg.data);
            seg.clrModified();
        } catch (IOException e) {
            throw new DbsException(3100, 1021, "IO error: " + e.getMessage());
        }
    }

    DbsSegment loadSegment(DbsBlock block, int segBlockIndex, int segFileIndex) throws DbsException {
        DbsSegment seg = new DbsSegment(block, segBlockIndex, segFileIndex);
        // Reading ahead past a chain's end (next link -1), as the config reader does, gets zeros.
        if (segFileIndex < 0) {
            return seg;
        }
        try {
            file.seek((long) (segFileIndex) * config.segmentSize);
            file.read(seg.data);
        } catch (IOException e) {
            throw new DbsException(3100, 1020, "IO error: " + e.getMessage());
        }
        return seg;
    }

    /**
     * Reuses the GC chain's tail segment first. Only when the GC chain is empty does it hand out a
     * new index at the end of the file, and the MAX_VALUE check stops the counter from wrapping.
     */
    synchronized DbsSegment allocSegment(DbsBlock block, int segBlockIndex)
            throws DbsException {
        DbsSegment seg = gcBlock.detachTailSegment();
        if (seg != null) {
            return seg;
        }
        if (fileSegmentCount == Integer.MAX_VALUE) {
            throw new DbsException(3100, 1014, "File too large.");
        }
        return new DbsSegment(block, segBlockIndex, fileSegmentCount++);
    }

    synchronized void freeSegment(DbsSegment seg) throws DbsException {
        seg.unlock();
        // Freeing the file's last segment shrinks the file instead of recording the segment in GC.
        // For example, with 4096-byte segments and a count of 10, freeing index 9 sets the count
        // to 9 and the length to 36864. Any other segment is appended to the GC chain for reuse.
        if (seg.segFileIndex == fileSegmentCount - 1) {
            Dbs.dbms.cacheReleaseSegment(seg);
            fileSegmentCount -= 1;
            try {
                file.setLength((long) fileSegmentCount * config.segmentSize);
            } catch (IOException e) {
            }
        } else {
            gcBlock.appendSegment(seg);
        }
    }

    /**
     * Writes the segment back if it was modified, then drops it from its block's segment vector,
     * leaving that slot null.
     */
    public synchronized void releaseSegment(DbsSegment seg) throws DbsException {
        if (seg.modified) {
            seg.flush();
        }
        seg.unlock();
        seg.block.segments.setElementAt(null, seg.segBlockIndex);
    }

    /**
     * Frees all data segments and then all BAT segments one at a time from the tail. It then marks
     * the block empty in its MAT entry, frees its number for reuse and flushes so the MAT change
     * reaches disk.
     */
    public synchronized void freeBlock(DbsBlock b) throws DbsException {
        while (b.segmentCount > 0) {
            freeSegment(b.detachTailSegment());
        }
        if (b.bat != null) {
            while (b.bat.segmentCount > 0) {
                freeSegment(b.bat.detachTailSegment());
            }
            b.bat = null;
        }
        b.type = DbsBlock.TYPE_EMPTY;
        updateMATItem(b);
        blocks.setElementAt(null, b.blockNo);
        flush();
    }
}
