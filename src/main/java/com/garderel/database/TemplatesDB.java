/*
 * Reads and writes rows of the templates table through JDBC prepared statements and turns rows
 * into Template objects. Most query methods append a WHERE clause to the shared SELECT, bind
 * parameters and pass the statement to statementToTemplates, which runs it, maps each row and
 * closes it, so callers must not reuse the statement afterwards. Each statement and result set is
 * pushed onto StatementChecker with a label when opened and popped when closed; the query methods
 * also do this on the error path, where the SQLException is logged and rethrown. Most methods
 * reject a null connection with an SQLException, and addTemplate calls hasTemplate first so an
 * authority never gets a second template with the same name.
 */
package com.garderel.database;

import com.garderel.seismology.Template;
import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 *  A class to access a SQL database containing notification templates
 *
 *
 */
public class TemplatesDB {
    static final boolean DEBUG = false;

    /**
     * Column names are used both to build SQL text and to read result columns by name, so a
     * renamed column must change here and in the hard-coded names inside FIELDS and the insert
     * statement.
     */
    private static final String ID_COL = "templateId";
    
    private static final String AUTHORITY_COL = "authShortName";
    
    private static final String TEMPLATE_COL = "templateName";
    
    private static final String MMI_COL = "minMmi";
    
    private static final String TYPE_COL = "type";
    
    private static final String SUBJECT_COL = "subject";
    
    private static final String TEMP_SUB_COL = "templateSubject";
    
    private static final String EMAILS_COL = "emails";
    
    private static final String RECIPIENT_COL = "recipient";
    
    private static final String FAX_COL = "fax";
    
    private static final String TASKS_COL = "tasks";
    
    private static final String INSPECT_COL = "inspections";
    
    private static final String GEN_COL = "general";
    
    private static final String SPEC_COL = "specificOut";
    
    private static final String PEAK_ACC_COL = "peakAcc";
    
    private static final String KML_COL = "kml";

    /**
     * The minAcc column is written only by the two min-peak-acceleration setters and read only by
     * getMinPeakAccelerationForTemplate; statementToTemplates does not copy it into Template.
     */
    private static final String MIN_ACC_COL = "minAcc";
    
    static final String TABLE = "templates";

    /**
     * The order of this list does not matter to the mapping, because statementToTemplates reads
     * each column by name rather than by position.
     */
    static final String FIELDS = AUTHORITY_COL+","+
        TEMPLATE_COL+",minMmi,type,templateId,recipient,subject,templateSubject,emails,fax,tasks,inspections,general,specificOut,peakAcc,minAcc,kml";

    /**
     * Expands to "SELECT authShortName,templateName,minMmi,... from templates"; callers append "
     * WHERE ..." directly, so the string must not end with a clause of its own.
     */
    static final String SELECT = "SELECT "+FIELDS+" from "+TABLE;

    /**
     * Returns the first mapped row for the id, or null when no row matches; statementToTemplates
     * closes and pops prep.
     */
    public static Template getTemplate(int id, Connection db) throws Exception {
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        String sql = SELECT+" WHERE "+ID_COL+"=?";
        PreparedStatement prep = db.prepareStatement(sql);
        StatementChecker.push(prep, "TemplatesDB.getTemplateWhere");
        prep.setInt(1, id);
        ArrayList<Template> templates = statementToTemplates(prep, db); 
        if(templates.size() > 0) {
            return templates.get(0);
        }
        return null;
    }
    
    /**
     * Selects every field but reads only type, returning "" when no row has the id; if several
     * rows matched, the last one read would win.
     */
    public static String getTemplateType(int id, Connection db) throws Exception {
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        String sql = SELECT+" WHERE "+ID_COL+"=?";
        PreparedStatement prep = db.prepareStatement(sql);
        StatementChecker.push(prep, "TemplatesDB.getTemplateType");
        prep.setInt(1, id);
        ResultSet result = null;
        try {
            result = prep.executeQuery();
        } catch(SQLException sqle) {
            if(result != null) result.close();
            StatementChecker.pop(prep);
            prep.close();
            LogFile.debug(sqle.getMessage()+"   "+sqle.getSQLState());
            throw sqle;
        }
        StatementChecker.push(result, "TemplatesDB.getTemplateType");
        String templateType = "";
        while(result != null && result.next()) {
            templateType = result.getString(TYPE_COL);
        }
        if(result != null) {
            result.close();
            StatementChecker.pop(result);
        }
        prep.close();
        StatementChecker.pop(prep);
        return templateType;
    }

    /**
     * Returns every row, or an empty list when the table has none.
     */
    public static ArrayList<Template> getTemplates(Connection db) throws SQLException {
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        String sql = SELECT;
        PreparedStatement prep = db.prepareStatement(sql);
        StatementChecker.push(prep, "TemplatesDB.getTemplates");
        ArrayList<Template> templates = statementToTemplates(prep, db); //closes prep

        return templates;
    }
    
    /**
     * Matches authShortName exactly; an unknown authority gives an empty list rather than an
     * error.
     */
    public static ArrayList<Template> getTemplatesBelongingTo(String authShortName, Connection db) throws SQLException {
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        String sql = SELECT+" WHERE "+AUTHORITY_COL+"=?";
        PreparedStatement prep = db.prepareStatement(sql);
        StatementChecker.push(prep, "TemplatesDB.getTemplatesBelongingTo");
        prep.setString(1, authShortName);
        ArrayList<Template> templates = statementToTemplates(prep, db); //closes prep
        
        return templates;
    }

    /**
     * Also filters on groupId, a column that is not part of FIELDS, so the group is not visible in
     * the returned Template objects.
     */
    public static ArrayList<Template> getTemplatesInGroup(String authShortName, 
        int group, Connection db) throws SQLException {

        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        String sql = SELECT+" WHERE "+AUTHORITY_COL+"=? AND groupId=?";
        PreparedStatement prep = db.prepareStatement(sql);
        StatementChecker.push(prep, "TemplatesDB.getTemplatesInGroup");
        prep.setString(1, authShortName);
        prep.setInt(2, group);
        ArrayList<Template> templates = statementToTemplates(prep, db); //closes prep

        return templates;
    }

    /**
     * Precondition: prep has all its parameters bound and has already been pushed onto
     * StatementChecker. This method takes ownership of it and closes and pops it on both the
     * success and failure paths.
     */
    public static ArrayList<Template> statementToTemplates(PreparedStatement prep, 
        Connection db) throws SQLException {
        ResultSet result = null;
        try {
            result = prep.executeQuery();
        } catch(SQLException sqle) {
            if(result != null) result.close();
            if(prep != null) {
                StatementChecker.pop(prep);
                prep.close();
            }
            LogFile.debug(sqle.getMessage()+"   "+sqle.getSQLState());
            throw sqle;
        }
        StatementChecker.push(result, "TemplatesDB.statementToTemplates");
        ArrayList<Template> templates = new ArrayList<Template>();
        while(result != null && result.next()) {
            // By JDBC rules a SQL NULL reads as 0 from getInt and false from getBoolean, so
            // missing numbers and flags become 0 and false in the Template.
            int id = result.getInt(ID_COL);
            String authName = result.getString(AUTHORITY_COL);
            String templateName = result.getString(TEMPLATE_COL);
            int mmi = result.getInt(MMI_COL);
            String type = result.getString(TYPE_COL);
            String subject = result.getString(SUBJECT_COL);
            String templateSub = result.getString(TEMP_SUB_COL);
            String to = result.getString(RECIPIENT_COL);
            String emails = result.getString(EMAILS_COL);
            String fax = result.getString(FAX_COL);
            boolean hasTasks = result.getBoolean(TASKS_COL);
            boolean hasInspections = result.getBoolean(INSPECT_COL);
            boolean hasGeneral = result.getBoolean(GEN_COL);
            boolean hasSpecific = result.getBoolean(SPEC_COL);
            boolean hasPeakAcc = result.getBoolean(PEAK_ACC_COL);
            boolean hasKml = result.getBoolean(KML_COL);
            
            // Arguments follow Template's constructor order, not the order of the reads above:
            // recipient is fifth, subject eighth and type tenth.
            Template template = new Template(id, authName, templateName, mmi, to,
                emails, fax, subject, templateSub, type, hasTasks, hasInspections,
                hasGeneral, hasSpecific, hasPeakAcc, hasKml);
            templates.add(template);
        }
        if(result != null) {
            result.close();
            StatementChecker.pop(result);
        }
        // prep is closed only after the result set, because closing a statement also closes its
        // open result set.
        if(prep != null) prep.close();
        StatementChecker.pop(prep);
        return templates;
    }

    /**
     * count(*) always yields one row, so num stays 0 only when next() unexpectedly returns false.
     */
    public static int numTemplates(Connection db) throws SQLException {
        String sql = "select count(*) from templates";
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        PreparedStatement prep = db.prepareStatement(sql);
        StatementChecker.push(prep, "TemplatesDB.numTemplates");
        ResultSet result = null;
        try {
            result = prep.executeQuery();
        } catch(SQLException sqle) {
            if(result != null) {
                result.close();
                StatementChecker.pop(result);
            }
            if(prep != null) {
                StatementChecker.pop(prep);
                prep.close();
            }
            LogFile.debug(sqle.getMessage()+"   "+sqle.getSQLState());
            throw sqle;
        }
        StatementChecker.push(result, "TemplatesDB.numTemplates");
        int num = 0;
        if(result.next())
            num = result.getInt(1);
        result.close();
        prep.close();
        StatementChecker.pop(result);
        StatementChecker.pop(prep);
        return num;
    }

    /**
     * Looks for a row with the same templateName and authShortName; the template's id is not part
     * of the match, so an edited copy of an existing row counts as present.
     */
    public static boolean hasTemplate(Template template, Connection db) throws SQLException {
        String findStr =
            "select "+TEMPLATE_COL+" from templates where "+TEMPLATE_COL+
            "=? AND "+AUTHORITY_COL+"=?";
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        PreparedStatement prep = db.prepareStatement(findStr);
        StatementChecker.push(prep, "TemplatesDB.hasTemplate");
        prep.setString(1, template.getTemplateName());
        prep.setString(2, template.getAuthShortName());

        ResultSet result = null;
        try {
            result = prep.executeQuery();
        } catch(SQLException sqle) {
            if(result != null) {
                result.close();
                StatementChecker.pop(result);                    
            }
            StatementChecker.pop(prep);
            prep.close();
            LogFile.debug(sqle.getMessage()+"   "+sqle.getSQLState());
            throw sqle;
        }
        StatementChecker.push(result, "TemplatesDB.hasTemplate");
        // Only the presence of a row matters; its contents are never read.
        boolean found = result.next();
        result.close();
        prep.close();
        StatementChecker.pop(result);
        StatementChecker.pop(prep);
        return found;
    }

    /**
     * Rewrites the editable columns of the row with the template's id; authShortName and type are
     * left untouched. Parameter indexes 1 to 14 must match the order of the placeholders, with the
     * id last for the WHERE clause.
     */
    public static boolean editTemplate(Template newTemplate, Connection db) throws SQLException {
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        String sql =
            "UPDATE templates SET "+TEMPLATE_COL+"=?,"+MMI_COL+"=?,"+
            SUBJECT_COL+"=?,"+RECIPIENT_COL+"=?,"+
            TEMP_SUB_COL+"=?,"+TASKS_COL+"=?,"+
            INSPECT_COL+"=?,"+GEN_COL+"=?,"+
            SPEC_COL+"=?,"+EMAILS_COL+"=?,"+
            FAX_COL+"=?,"+PEAK_ACC_COL+"=?,"+KML_COL+"=? WHERE "+ID_COL+
            "=?";
        PreparedStatement prep = db.prepareStatement(sql);
        prep.setString(1, newTemplate.getTemplateName());
        prep.setInt(2, newTemplate.getMinMmi());
        prep.setString(3, newTemplate.getSubject());
        prep.setString(4, newTemplate.getRecipient());
        prep.setString(5, newTemplate.getTemplateSubject());
        prep.setBoolean(6, newTemplate.isTasks());
        prep.setBoolean(7, newTemplate.isInspections());
        prep.setBoolean(8, newTemplate.isGeneralOutcomes());
        prep.setBoolean(9, newTemplate.isSpecificOutcomes());
        prep.setString(10, newTemplate.getEmails());
        prep.setString(11, newTemplate.getFaxNums());
        prep.setBoolean(12, newTemplate.isPeakAcceleration());
        prep.setBoolean(13, newTemplate.isKml());
        prep.setInt(14, newTemplate.getId());
        int result;
        try {
            result = prep.executeUpdate();
            prep.close();
        } catch(SQLException sqle) {
            result = 0;
            prep.close();
            LogFile.debug(sqle.getMessage());
        }
        // True when the driver reports at least one affected row; an id with no row gives false.
        return result > 0;
    }
    
    /**
     * Stores the threshold and forces the peakAcc flag to 1, so setting a minimum also switches
     * peak acceleration on for that template.
     */
    public static boolean editTemplateMinPeakAcc(int templateId, 
                float minAcc, Connection db) throws SQLException { 
        if(db == null) {
            throw new SQLException("No connection to Database");
        }
        String sql =
            "UPDATE templates SET "+MIN_ACC_COL+"=?, "+
            PEAK_ACC_COL+"=1 "+
            "WHERE "+ID_COL+"=?";
        PreparedStatement prep = db.prepareStatement(sql);
        StatementChecker.push(prep, "TemplatesDB.editTemplateMinPeakAcc");
        prep.setFloat(1, minAcc);
        prep.setInt(2, templateId);
        int result;
        try {
            result = prep.executeUpdate();
            prep.close();
        } catch(SQLException sqle) {
            result = 0;
            prep.close();
            LogFile.debug(sqle.getMessage());
        }
        // Pops the StatementChecker entry pushed above; the statement was already closed on both
        // paths, and JDBC treats closing a closed statement as a no-op.
        Utils.closeResultsAndPrep(null, prep);
        return result > 0;
    }

    /**
     * Returns false without writing when hasTemplate finds the same name for the same authority.
     * templateId is not in the column list, so its value comes from the table itself.
     */
    public static boolean addTemplate(Template t, Connection db)
        throws SQLException {
        if(!hasTemplate(t, db)) {
            String insertStr =
                "insert into templates ("
                +AUTHORITY_COL+","+TEMPLATE_COL+",minMmi,type,"+
                RECIPIENT_COL+","+
                SUBJECT_COL+","+TEMP_SUB_COL+","+EMAILS_COL+","+FAX_COL+","+
                TASKS_COL+","+
                INSPECT_COL+","+GEN_COL+","+
                SPEC_COL+","+PEAK_ACC_COL+","+KML_COL+
                ") values "+
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            PreparedStatement statement = db.prepareStatement(insertStr);
            statement.setString(1, t.getAuthShortName());
            statement.setString(2, t.getTemplateName());
            statement.setInt(3, t.getMinMmi());
            statement.setString(4, t.getType());
            statement.setString(5, t.getRecipient());
            statement.setString(6, t.getSubject());
            statement.setString(7, t.getTemplateSubject());
            statement.setString(8, t.getEmails());
            statement.setString(9, t.getFaxNums());
            statement.setBoolean(10, t.isTasks());
            statement.setBoolean(11, t.isInspections());
            statement.setBoolean(12, t.isGeneralOutcomes());
            statement.setBoolean(13, t.isSpecificOutcomes());
            statement.setBoolean(14, t.isPeakAcceleration());
            statement.setBoolean(15, t.isKml());
            // On failure the statement is closed and popped before rethrowing, so the caller sees
            // the exception rather than a false result.
            StatementChecker.push(statement, "TemplatesDB.addTemplate");
            try {
                statement.executeUpdate();
                statement.close();
                StatementChecker.pop(statement);
            } catch(SQLException sqle) {
                LogFile.debug(sqle.getMessage()+"   "+sqle.getSQLState());
                statement.close();
                StatementChecker.pop(statement);
                throw sqle;
            }
            return true;
        }
        return false;
    }
    
        /**
     * Get the minimum peak acceleration from a template
     * @param templateId id of the template to get the minimum peak acceleration from
     * @param conn database connection to use
     * @return minimum peak acceleration for template.  
     * If the record does not exist returns 0, or null value, 
     * in database.
     */
    public static double getMinPeakAccelerationForTemplate(int templateId, Connection conn) throws SQLException {
        String sql = "select "+MIN_ACC_COL+" from templates WHERE "+ID_COL+"=?";
        if(conn == null) {
            throw new SQLException("No connection to Database");
        }
        // The value is bound as a parameter; getDouble on a SQL NULL gives 0.0, matching the
        // default when no row exists.
        PreparedStatement prep = conn.prepareStatement(sql);
        StatementChecker.push(prep, "TemplatesDB.getMinPeakAccelerationForTemplate");
        prep.setInt(1, templateId);
        ResultSet result = null;
        try {            
	    result = prep.executeQuery();
	} catch (SQLException sqle){
	    Utils.closeResultsAndPrep(result, prep);
	    LogFile.debug(sqle.getMessage()+"   "+sqle.getSQLState());
	    throw sqle;
	}

        StatementChecker.push(result, "TemplatesDB.getMinPeakAccelerationForTemplate");
        double min = 0.0d;
        if(result.next()) { 
	    min = result.getDouble(1);
	}
        // closeResultsAndPrep pops and closes both objects and prints, rather than throws, any
        // error from closing.
        Utils.closeResultsAndPrep(result, prep);
        return min;
    }
    
    /**
     * Sets the minimum peak acceleration for a template
     * @param templateId id of the template to be set the minimum peak acceleration
     * @param minPeakAcc minimum peak acceleration value
     * @param conn database connection to use
     */
    public static void setMinPeakAccelerationForTemplate(int templateId, double minPeakAcc, 
        Connection conn) throws SQLException {
        
        // Declared outside the try so the catch can release it; if prepareStatement itself fails
        // prep is still null and closeResultsAndPrep skips it.
        PreparedStatement prep = null;
        try {
            String updateString = "UPDATE templates SET "
                                   +MIN_ACC_COL+"=?, "
                                   +PEAK_ACC_COL+"=1 "
                                   +"WHERE "+ID_COL+"=?";
            prep = conn.prepareStatement(updateString);
            StatementChecker.push(prep, "TemplatesDB.setMinPeakAccelerationForTemplate");
            // Same statement as editTemplateMinPeakAcc, but the value is bound as a double instead
            // of a float.
            prep.setDouble(1, minPeakAcc);
            prep.setInt(2, templateId);
            // The update count is ignored, so an id with no row is not reported.
            prep.executeUpdate();
        } catch (SQLException ex){
            LogFile.debug(ex.getMessage());
	    Utils.closeResultsAndPrep(null, prep);
            throw ex;
        }
        Utils.closeResultsAndPrep(null, prep);
    }
}
