package com.syretec.javusql.file;

/** Holder of a "shared segment" lock, told when the segment changes or leaves the cache. */
public interface DbsSegmentLockSource {
    void invalidateLock(DbsSegment seg);
}
