package com.syretec.javusql;

/**
 * Checks a parsed database URL: 1 rejects the URL, 2 the path, 3 the open mode; any other value
 * accepts it.
 */
public interface DatabaseURLFilter {
    int processURL(DatabaseURL url);
}
