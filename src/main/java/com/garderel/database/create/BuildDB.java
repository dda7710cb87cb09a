/*
 * Creates a database table only when SeisDB.hasTable reports it missing, passing the DDL through
 * SeisDB.AutoIncFix first; a failed create is logged and reported as false rather than thrown.
 */
package com.garderel.database.create;

import com.garderel.database.SeisDB;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class BuildDB {
  
 
  
  
  public static boolean createTable(Connection conn, String tableName,
                                  String createString) {
    // Starts true when the table already exists, so an existing table also yields true without
    // running any SQL.
    boolean createSuccess = SeisDB.hasTable(conn, tableName);
    if (!createSuccess) {
      String create = SeisDB.AutoIncFix(createString);
      try (Statement state = conn.createStatement()) {
        state.executeUpdate(create);
        state.close();
        createSuccess = true;
      } catch (SQLException sqle) {
        String err = "Error making DB table: \"" + tableName+ "\"\nusing [" +  create + "]" + sqle.getMessage();
        LogFile.add(err);
        LogFile.debug(sqle.getStackTrace());
      }
    }
    return createSuccess;
  }
  
}
