/*
 * Reads and writes rows of the tasks table and converts them to and from Task objects. Each query
 * method appends its own WHERE clause to SELECT, prepares it, registers the statement with
 * StatementChecker.push and passes it to statementToTasks. That method runs the query, registers
 * the ResultSet, builds one Task per row, and then closes and pops both. The writes in editTask
 * and addTask push and pop around executeUpdate. StatementChecker keeps a single static slot for
 * statements and another for result sets, so every push should be popped before the next one, or a
 * mismatch is logged.
 */
package com.garderel.database;

import com.garderel.seismology.Task;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class TasksDB {
	static final boolean DEBUG = false;
	
	private static final String ID_COL = "taskId";
	private static final String DEPENDS_ON_COL = "dependsOn";
	private static final String GROUP_COL = "groupId";
	private static final String AUTHORITY_COL = "authShortName";
	private static final String TYPE_COL = "thresholdType";
	private static final String THRESHOLD_COL = "threshold";
	private static final String MAX_THRESHOLD_COL = "maxThreshold";
	private static final String PRIORITY_COL = "priority";
	private static final String MSG_COL = "message";
	private static final String SMS_COL = "smsMsg";
	private static final String SHOW_COL = "showAssets";
	private static final String TEMPLATE_COL = "template";
	private static final String TITLE_COL = "title";
	private static final String TEMPLATE_ID_COL = "templateId";
	
	static final String TABLE = "tasks";
	/**
	 * statementToTasks reads columns by name, so this list only fixes which columns the SELECT
	 * returns, not the order they are read in.
	 */
	static final String FIELDS = ID_COL+","+DEPENDS_ON_COL+","+GROUP_COL+","+AUTHORITY_COL+","+TYPE_COL+","+THRESHOLD_COL+","+MAX_THRESHOLD_COL+","+PRIORITY_COL+","+MSG_COL+","+SMS_COL+","+SHOW_COL+","+TEMPLATE_COL+","+TITLE_COL+","+TEMPLATE_ID_COL;
	/**
	 * There is no WHERE clause here, so every query method must append " WHERE " followed by a
	 * condition.
	 */
	static final String SELECT = "SELECT "+ FIELDS +" from "+ TABLE;
	
	/**
	 * The where text is appended verbatim, so the caller supplies a complete SQL condition; for
	 * example "groupId=3" gives "SELECT ... from tasks WHERE groupId=3".
	 */
	public static ArrayList<Task> getTasksWhere(String where, Connection db) throws SQLException{
		if (db == null) throw new SQLException("No connection to Database");
		String sql = SELECT+ " WHERE " + where;
		PreparedStatement prep = db.prepareStatement(sql);
		// Only the push happens here; statementToTasks closes and pops this statement on both its
		// success path and its failure path, so the push/pop pair spans the two methods.
		StatementChecker.push(prep,"TasksDB.getTasksWhere"); //<=
		return statementToTasks(prep, db);
	}
	
	public static ArrayList<Task> getSrcTasks(Connection db) throws SQLException{
		if (db == null) throw new SQLException("No connection to Database");
		// The src column separates source tasks (1) from the rest (0); addTask writes it from its
		// src argument.
		String sql = SELECT+" WHERE src=1";
		PreparedStatement prep = db.prepareStatement(sql);
		StatementChecker.push(prep,"TasksDB.getTasks"); //<=

		return statementToTasks(prep, db);
	}
	
	public static ArrayList<Task> getTasksContaining(String text, Connection db) throws SQLException{
		if (db == null) throw new SQLException("No connection to Database");
		
		String sql = SELECT+" WHERE "+MSG_COL+" LIKE ? OR "+AUTHORITY_COL+"=?";
		PreparedStatement prep = db.prepareStatement(sql);
		StatementChecker.push(prep,"TasksDB.getTasks"); //<=
		// Wrapping the text in % makes the message test a substring match, while the authority
		// test stays exact; for example "quake" matches the message "big quake alert" or the
		// authority "quake".
		prep.setString(1, "%"+text+"%");
		prep.setString(2, text);
		return statementToTasks(prep, db);
	}
	
	public static ArrayList<Task> getTasksBelongingTo(String authShortName, Connection db) throws SQLException{
		if (db == null) throw new SQLException("No connection to Database");
		
		// src=0 leaves out source tasks; getSrcTasksBelongingTo is the same query with src=1.
		String sql = SELECT+" WHERE "+AUTHORITY_COL+"=? AND src=0";
		PreparedStatement prep = db.prepareStatement(sql);
		StatementChecker.push(prep,"TasksDB.getTasksBelongingTo"); //<=
		prep.setString(1, authShortName);
		return statementToTasks(prep, db);
	}
	
	public static ArrayList<Task> getSrcTasksBelongingTo(String authShortName, Connection db) throws SQLException{
		if (db == null) throw new SQLException("No connection to Database");
		
		String sql = SELECT+" WHERE "+AUTHORITY_COL+"=? AND src=1";
		PreparedStatement prep = db.prepareStatement(sql);
		StatementChecker.push(prep,"TasksDB.getSrcTasksBelongingTo"); //<=
		prep.setString(1, authShortName);
		return statementToTasks(prep, db);
	}

	public static ArrayList<Task> getTasksInGroup(int group, Connection db) throws SQLException{
		if (db == null) throw new SQLException("No connection to Database");
		
		String sql = SELECT+" WHERE "+GROUP_COL+"=?";
		PreparedStatement prep = db.prepareStatement(sql);
		StatementChecker.push(prep,"TasksDB.getTasksInGroup"); //<=
		prep.setInt(1, group);
		return statementToTasks(prep, db);
	}
	
	/**Edit the Message for a given task*/
	public static boolean editTaskMessage(int taskId, String msg, Connection db) throws SQLException{
		// Returns true only when at least one row was updated; an SQLException from executeUpdate
		// is logged and becomes false, but a null connection or a failed prepare still throws.
		int result;
		if (db == null) throw new SQLException("No connection to Database");
		String sql = "UPDATE "+TABLE+" SET "+MSG_COL+"=? WHERE "+ID_COL+"=?";
		PreparedStatement prep = db.prepareStatement(sql);

		prep.setString(1, msg);
		prep.setInt(2, taskId);
		try {
		result = prep.executeUpdate();
		prep.close();
		} catch (SQLException sqle){
			result = 0;
			prep.close();
			LogFile.debug(sqle.getMessage());
		}
		return (result > 0);
	}
	
	/**
	 * Same pattern as editTaskMessage: deleting an id that matches no row returns false rather
	 * than throwing.
	 */
	public static boolean deleteTask(int taskId, Connection db) throws SQLException{
		int result;
		if (db == null) throw new SQLException("No connection to Database");
		String sql = "DELETE FROM "+TABLE+" WHERE "+ID_COL+"=?";
		PreparedStatement prep = db.prepareStatement(sql);
		prep.setInt(1, taskId);
		try {
		result = prep.executeUpdate();
		prep.close();
		} catch (SQLException sqle){
			result = 0;
			prep.close();
			LogFile.debug(sqle.getMessage());
		}
		return (result > 0);
	}
	
	/**
	 * Takes ownership of prep, closing it on every path; an empty result gives an empty list, and
	 * an execute failure is rethrown after cleanup.
	 */
	public static ArrayList<Task> statementToTasks(PreparedStatement prep, Connection db) throws SQLException {
		
		ResultSet result = null;
		try {
			result = prep.executeQuery();
		} catch (SQLException sqle){
			if (result != null) result.close();
			if (prep != null) {
				StatementChecker.pop(prep); //=>
				prep.close();
			};
			LogFile.debug(sqle.getMessage());
			throw sqle;
		}
		// Registered only after executeQuery succeeds, so the failure path above has no ResultSet
		// to pop.
		StatementChecker.push(result, "TasksDB.statementToTasks"); //<=
		ArrayList<Task> tasks = new ArrayList<Task>();
		try {
		while (result != null && result.next()) {
			int taskId = result.getInt(ID_COL);
			String dependsOn = result.getString(DEPENDS_ON_COL);
			int groupId = result.getInt(GROUP_COL);
			String authShortName = result.getString(AUTHORITY_COL);
			// JDBC getters return 0 or false for SQL NULL, so missing numeric or flag values reach
			// Task as 0 or false, while NULL strings stay null.
			float priority = result.getFloat(PRIORITY_COL);
			float threshold = result.getFloat(THRESHOLD_COL);
			float maxThreshold = result.getFloat(MAX_THRESHOLD_COL);
			String thresholdType = result.getString(TYPE_COL);
			String message = result.getString(MSG_COL);
			String smsMessage = result.getString(SMS_COL);
			String template = result.getString(TEMPLATE_COL);
			boolean show = result.getBoolean(SHOW_COL);
			String title = result.getString(TITLE_COL);
			int templateId = result.getInt(TEMPLATE_ID_COL);
			
			// Arguments follow the Task constructor's order, not the column order in FIELDS; for
			// example threshold and show come earlier here than in the table list.
			Task task = new Task(taskId, dependsOn, groupId, authShortName, thresholdType, threshold, maxThreshold, priority, show,
					message, smsMessage, template, templateId, title);
			tasks.add(task);
		}
		} finally {
		
		// The finally block runs after the loop ends or throws, so the ResultSet and statement are
		// closed and popped either way before any exception propagates.
		if (result != null) {
			result.close();
			StatementChecker.pop(result);  //=>
		}
		if (prep != null) prep.close();
		// pop returns at once for a null argument, so this call needs no null guard.
		StatementChecker.pop(prep);  //=>
		}
		return tasks;
	}
	
	
	/**
	 * Counts every row in the table whatever its src value.
	 */
	public static int numTasks(Connection db) throws SQLException {
        String sql = "select count(*) from "+TABLE;
        if (db == null) throw new SQLException("No connection to Database");

        PreparedStatement prep = db.prepareStatement(sql);
        StatementChecker.push(prep,"TasksDB.numTasks");  //<=
        ResultSet result = null;

        try {
                result = prep.executeQuery();
        } catch (SQLException sqle){
                if (result != null) {
                        result.close();
                        StatementChecker.pop(result); //=>
                }
                if (prep != null) {
                	StatementChecker.pop(prep); //=>
                	prep.close();
                }
                LogFile.debug(sqle.getMessage());
                throw sqle;
        }
        StatementChecker.push(result,"TasksDB.numTasks");  //<=
        
        int num = 0;
        try {
        // count(*) yields exactly one row; num starts at 0 only as a fallback if no row is
        // returned.
        if (result.next()) {
                num = result.getInt(1);
        }
        } finally {

        result.close();
        prep.close();
        StatementChecker.pop(result); //=>
        StatementChecker.pop(prep); //=>
        }
        return num;
	}
	
	public static void editTask(Task task, Connection conn) throws SQLException {
		// Placeholders 1 to 13 set the columns and placeholder 14 is the id in the WHERE clause;
		// the setX indices below must follow this exact order.
		String updateStr = "update "+TABLE + " set "+GROUP_COL+"=?,"+AUTHORITY_COL+"=?,"+TYPE_COL+"=?,"+
		THRESHOLD_COL+"=?,"+MAX_THRESHOLD_COL+"=?,"+PRIORITY_COL+"=?,"+MSG_COL+"=?,"+SHOW_COL+"=?,"+TEMPLATE_COL+"=?,"+
		TITLE_COL+"=?,"+TEMPLATE_ID_COL+"=?,"+DEPENDS_ON_COL+"=?,"+SMS_COL+"=? where "+ID_COL+"=?";
		
		PreparedStatement statement = conn.prepareStatement(updateStr);
		statement.setInt(1, task.getGroupId());
		statement.setString(2, task.getAuthShortName());
		statement.setString(3, task.getThresholdType());
		statement.setFloat(4, task.getThreshold());
		statement.setFloat(5, task.getMaxThreshold());
		statement.setFloat(6, task.getPriority());
		statement.setString(7, task.getMessage());
		statement.setBoolean(8, task.isShow());
		statement.setString(9, task.getTemplateType());
		statement.setString(10, task.getTitle());
		statement.setInt(11, task.getTemplateId());
		statement.setString(12, task.getDependsOnStr());
		statement.setString(13, task.getSmsMessage());
		statement.setInt(14, task.getId());
		// Pushed after all parameters are bound, so the registered statement is the one that is
		// executed.
		StatementChecker.push(statement,"TasksDB.editTask");  //<=
		try {
			// The update count is ignored, so a task id that matches no row completes silently.
			statement.executeUpdate();
			statement.close();
			StatementChecker.pop(statement);  //=>
		} catch (SQLException sqle){
			LogFile.debug(sqle.getMessage()+"   "+sqle.getSQLState());
			statement.close();
			StatementChecker.pop(statement);  //=>
			throw sqle;
		}
	}
	
	/**
	 * taskId is not in the column list, so this insert never sets it from task.getId().
	 */
	public static void addTask(Task task, boolean src, Connection db) throws SQLException {
		String insertStr = "insert into "+TABLE+" ("+GROUP_COL+","+AUTHORITY_COL+","+TYPE_COL+
		","+THRESHOLD_COL+","+MAX_THRESHOLD_COL+","+PRIORITY_COL+","+MSG_COL+","+SHOW_COL+","+TEMPLATE_COL+","+TITLE_COL+","+TEMPLATE_ID_COL+",src,"+DEPENDS_ON_COL+","+SMS_COL+") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement statement = db.prepareStatement(insertStr);
		statement.setInt(1, task.getGroupId());
		statement.setString(2, task.getAuthShortName());
		statement.setString(3, task.getThresholdType());
		statement.setFloat(4, task.getThreshold());
		statement.setFloat(5, task.getMaxThreshold());
		statement.setFloat(6, task.getPriority());
		statement.setString(7, task.getMessage());
		statement.setBoolean(8, task.isShow());
		statement.setString(9, task.getTemplateType());
		statement.setString(10, task.getTitle());
		statement.setInt(11, task.getTemplateId());
		// The read methods filter this column with src=1 or src=0 to tell the two kinds of task
		// apart.
		statement.setBoolean(12, src);
		statement.setString(13, task.getDependsOnStr());
		statement.setString(14, task.getSmsMessage());
		StatementChecker.push(statement,"TasksDB.addTask");  //<=
		
		try {
			statement.executeUpdate();
			statement.close();
			StatementChecker.pop(statement);  //=>
		} catch (SQLException sqle){
			// Logs the SQL state along with the message, then cleans up as editTask does before
			// rethrowing.
			LogFile.debug(sqle.getMessage()+"   "+sqle.getSQLState());
			statement.close();
			StatementChecker.pop(statement);  //=>
			throw sqle;
		}
	}
}
