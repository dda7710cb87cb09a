/*
 * Contract for a table that can report its row count, read rows into a list and write a list back,
 * given code offsets.
 */
package com.garderel.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

public interface MergeableTable {

    public int getNumRows(Connection db) throws SQLException;

    void get(LinkedList rows, int eventOffset, int locOffset, Connection db) throws SQLException;

    void put(LinkedList rows, int eventOffset, int locOffset, int arrOffset, Connection db) throws SQLException;
}
