package com.syretec.javusql.file;

import com.syretec.javusql.DArrayFuns;
import com.syretec.javusql.DbsException;
import com.syretec.javusql.dbms.Dbs;

import java.util.Vector;

/**
 * Memory copy of DbsFile segment.
 * DbsSegment is part of the cache data structure.
 */
public class DbsSegment {
    /** segment data (actual content)
    */
    public byte data[];
    /** Physical index in the database file
    */
    public int segFileIndex;
    /** Pointer to current block.
    */
    public DbsBlock block;
    /** Logical index of this segment inside a block.
    */
    public int segBlockIndex;
    /** The modified flag indicate that the segment is modified and must be
        saved to the disk file
    */
    boolean modified;
    /** Vector of segment locks (used by "shared segments")
     */
    Vector locks;
    /** Double ring backward
    */
    public DbsSegment cachePrevious;
    /** Double ring forward
    */
    public DbsSegment cacheNext;

    public DbsSegment (DbsBlock block, int segNo, int segFileIndex) throws DbsException
    {
	// The last segmentInfoSize bytes of this array are the info area: block number at +0, flags at
	// +4, prev link at +8 and next link at +12.
	this.data = new byte[block.fileConfig.segmentSize];
	this.segFileIndex = segFileIndex;
	this.block = block;
	this.segBlockIndex = segNo;
	modified = false;
	// Every new segment joins the dbms cache as soon as it is constructed.
	Dbs.dbms.cacheAddSegment (this);
    }
    /** Set modified flag */
    public void setModified() {
	// Any change drops every "shared segment" lock, so each lock source gets invalidateLock before
	// the segment content differs from what it saw.
	modified = true;
	if (locks != null)
	    unlock();
    }
    /** Is segment modified
     * @return true if segment is modified
     */
    public boolean isModified() {
	return modified;
    }
    /** Clear modified flag */
    public void clrModified() {
	modified = false;
    }
    /** Unlock segment.
     * Calls invalidateLock on every registered lock source, then clears the locks.
     */
    public synchronized void unlock () {
	if (locks == null)
	    return;
	for (int i = 0; i < locks.size(); i++) {
	    ((DbsSegmentLockSource) locks.elementAt(i)).invalidateLock(this);
	}
	locks.removeAllElements();
    }
    /** Set "shared segment" user lock
     */
    public synchronized void setLock (DbsSegmentLockSource lock) {
	if (locks == null)
	    locks = new Vector();
	locks.addElement(lock);
    }
    /** Clear "shared segment" user lock
     */
    public synchronized void clrLock (DbsSegmentLockSource lock) {
	// Call only after setLock, because the locks vector is created lazily there.
	locks.removeElement (lock);
    }

    public void setBytes (int segOffset, int len, int offset, byte[] value) {
	// Marks the segment modified and drops its locks before copying, so the flag is set even if
	// the copy throws on bad bounds.
	setModified();
	System.arraycopy(value, offset, data, segOffset, len);
    }
    public void getBytes (int segOffset, int len, int offset, byte[] dest) {
        System.arraycopy (data, segOffset, dest, offset, len);
    }

    public void fillBytes (int offset, int len, byte val) {
	while (len-- > 0)
	    data[offset++] = val;
	setModified();
    }

    /** Write logical segment number into the segment info area
	@param segBlockNo logical number
     */
    public void setBlockNo (int segBlockNo) {
	// Example: with 512 data bytes and segmentInfoSize 16, the number goes at byte 496.
	DArrayFuns.setInteger(data, data.length - block.fileConfig.segmentInfoSize + 0, segBlockNo);
	setModified();
    }

    /** Next segment (Physical index in the database file)
     */
    public int getNext() throws DbsException {
	// A segment linked to itself means file damage; rejecting it keeps a walk along the chain from
	// looping forever on one segment.
	int ret = DArrayFuns.getInteger(data, data.length - block.fileConfig.segmentInfoSize + 12);
	if (ret == segFileIndex)
	    throw new DbsException (3200, 1001, "Damaged database file");
	return ret;
    }
    /** Next segment (Physical index in the database file)
     */
    public void setNext (int next) throws DbsException {
	// The same self-link rule applies on write; codes 1001 to 1004 tell which accessor found it.
	if (next == segFileIndex)
	    throw new DbsException (3200, 1002, "Damaged database file");
	DArrayFuns.setInteger(data, data.length - block.fileConfig.segmentInfoSize + 12, next);
	setModified();
    }
    /** Prev segment (Physical index in the database file)
     */
    public int getPrev() throws DbsException {
	int ret = DArrayFuns.getInteger(data, data.length - block.fileConfig.segmentInfoSize + 8);
	if (ret == segFileIndex)
	    throw new DbsException (3200, 1003, "Damaged database file");
	return ret;
    }
    /** Prev segment (Physical index in the database file)
     */
    public void setPrev (int prev) throws DbsException {
	if (prev == segFileIndex)
	    throw new DbsException (3200, 1004, "Damaged database file");
	DArrayFuns.setInteger(data, data.length - block.fileConfig.segmentInfoSize + 8, prev);
	setModified();
    }
    /** Set flags in the segment info area at the end of the segment
     */
    public void setFlags (int flags) {
	DArrayFuns.setInteger(data, data.length - block.fileConfig.segmentInfoSize + 4, flags);
	setModified();
    }
    /** Clear all segment which include it's header
     */
    public void clear() {
	// This zeroes the info area too: block number, flags, prev and next links.
	for (int f = 0; f < data.length; f++)
	    data[f] = 0;
	setModified();
    }
    // Fill with zero all the segment data except flags and segment link pointers
    public void clearData() {
	// Relies on segmentDataSize ending where the info area starts.
	for (int i = 0, k = block.fileConfig.segmentDataSize; i < k; i++)
	    data[i] = 0;
	setModified();
    }
    /** Save segment into disk file
     */
    public void flush() throws DbsException {
	block.file().saveSegment(this);
    }
}
