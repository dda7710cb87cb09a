package com.syretec.javusql.dbms;

import com.syretec.javusql.DatabaseURL;
import com.syretec.javusql.DbsException;
import com.syretec.javusql.file.DbsSegment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton class responsible for opening/closing databases, basic concurrency control,
 * and managing server segment cache.
 */
public class Dbs {

    /**
     * List of running session.
     */
    public ArrayList<DbsSession> sessions = new ArrayList<DbsSession>();

    /**
     * Map of session IDs to DbsSession objects.
     */
    HashMap<Integer, DbsSession> sessionIds = new HashMap<Integer, DbsSession>();

    /**
     * Map of database paths to database objects.
     */
    public HashMap<String, DbsDatabase> dbPaths = new HashMap<String, DbsDatabase>();

    /**
     * Id of the last session created.
     */
    int lastId = 0;


    /**
     * List of hung sessions.
     */
    ArrayList<DbsSession> hungSessions = new ArrayList<DbsSession>();

    /**
     * Create new instance of Dbs with a 10 MB segment cache.
     */
    public Dbs() {
        cacheFree = 10 * 1024 * 1024;
    }

    /**
     * The shared instance of this class.
     */
    public static Dbs dbms = new Dbs();

    /**
     * Base path for paths in selected database URLs for session.
     */
    public String basePath;

    /**
     * Open database.
     * @param durl database URL
     * @param session session requesting database to be opened.
     * @return database object
     * @throws DbsException
     */
    public synchronized DbsDatabase openDatabase(DatabaseURL durl, DbsSession session) throws DbsException {
        // Keyed by the canonical path, so two spellings of one file share one database.
        String dbPath = durl.getCanonicalPath();
        DbsDatabase database = dbPaths.get(dbPath);
        if (database == null) {
            String fmode = durl.getFileMode();
            boolean checkPath = false;
            if (session.isServerSession && !session.isServerLocalSession) {
                if (fmode.indexOf((int)'c') != -1 ||
                    fmode.indexOf((int)'v') != -1 ||
                    fmode.indexOf((int)'d') != -1) {
                    throw new DbsException(7700, 1002, "Database open mode not authorized.");
                }
                checkPath = true;
            }
            if (durl.getFUser() != null || durl.getSFUser() != null) {
                checkPath = true;
            }
            String canPath = durl.getCanonicalPath();
            if (canPath == null) {
                throw new DbsException(7700, 1004, "Wrong database path.");
            }
            if (checkPath && basePath != null && !canPath.toLowerCase().startsWith(basePath)) {
                throw new DbsException(7700, 1005, "Database path not authorized.");
            }
            fmode = fmode.replace('d', ' ');
            int ltimeout = durl.getLTimeout();
            database = new DbsDatabase();
            database.open(dbPath, fmode, ltimeout);
            dbPaths.put(dbPath, database);
        }
        database.addSession(session);
        return database;
    }

    /**
     * Close database if no more sessions are using it.
     * @param database
     * @param session
     */
    public synchronized void closeDatabase(DbsDatabase database, DbsSession session) throws DbsException {
        database.removeSession(session);
        if (database.countSessions() == 0) {
            dbPaths.remove(database.dbPath);
            database.close();
        }
    }

    /**
     * Add new session to the list.
     * @param session
     */
    public synchronized void addSession(DbsSession session) {
        do {
            lastId++;
            if (lastId < 0) {
                lastId = 1;
            }
            int i;
            for (i = 0; i < sessions.size(); i++) {
                if (sessions.get(i).sessionId == lastId) break;
            }
            if (i == sessions.size()) break;
        } while (true);
        session.sessionId = lastId;
        sessions.add(session);
        sessionIds.put(session.sessionId, session);
    }

    /**
     * Remove session from the list.
     * @param session
     */
    public synchronized void removeSession(DbsSession session) {
        sessions.remove(session);
        sessionIds.remove(session.sessionId);
    }

    /**
     * Find session by its SessionId.
     * @param sessionId
     * @return session object or null.
     */
    public synchronized DbsSession findSession(int sessionId) {
        return sessionIds.get(sessionId);
    }

    /**
     * Follow the chain of waiting sessions; if it leads back to the given session
     * generate Db error 1001, otherwise record the session as waiting.
     * @param session
     * @param hangOnSessionId
     * @throws DbsException
     */
    public synchronized void detectDeadlock(DbsSession session, int hangOnSessionId) throws DbsException {
        int sessionId = hangOnSessionId;
        do {
            DbsSession hangOn = findSession(sessionId);
            if (hangOn == session) {
                throw new DbsException(7700, 1001,
                    "Deadlock detected while waiting for resource. session ID ="+session.sessionId+"  sessionID="+sessionId+"  hangOnSessionId="+hangOn.sessionId);
            }
            if (hangOn.hungOnSessionId == 0) {
                session.hungOnSessionId = hangOnSessionId;
                break;
            }
            sessionId = hangOn.hungOnSessionId;
        } while (true);
    }


    //---------------------------- CACHE ---------------------------//

    DbsSegment cacheListHead;
    DbsSegment cacheListTail;

    long cacheFree;

    /**
     * Add loaded segment to cache segments list. If there is not enough free
     * memory then release some old segments.
     * @param seg segment added to list
     */
    public synchronized void cacheAddSegment(DbsSegment seg) throws DbsException {
        cacheReleaseSpace(seg.data.length);
        if (cacheListTail != null) {
            cacheListTail.cacheNext = seg;
        }
        seg.cachePrevious = cacheListTail;
        cacheListTail = seg;
        seg.cacheNext = null;
        if (cacheListHead == null) {
            cacheListHead = seg;
        }
        cacheFree -= seg.data.length;
    }

    private void cacheReleaseSpace(int size) throws DbsException {
        while (cacheFree < size && cacheListHead != null) {
            cacheReleaseSegment(cacheListHead);
        }
    }

    /**
     * Release single segment from segments list.
     * @param seg
     */
    public synchronized void cacheReleaseSegment(DbsSegment seg) throws DbsException {
        if (seg.cachePrevious == null) {
            cacheListHead = seg.cacheNext;
        } else {
            seg.cachePrevious.cacheNext = seg.cacheNext;
        }
        if (seg.cacheNext == null) {
            cacheListTail = seg.cachePrevious;
        } else {
            seg.cacheNext.cachePrevious = seg.cachePrevious;
        }
        seg.cacheNext = null;
        seg.cachePrevious = null;
        if (seg.block != null) {
            seg.block.file().releaseSegment(seg);
        }
        cacheFree += seg.data.length;
    }

}
