package com.garderel.database;

import com.garderel.util.LogFile;

import java.sql.ResultSet;
import java.sql.Statement;

public class StatementChecker {
    static Statement fStatement = null;  //unprotected static variables
    static long      fStatemsec = 0;
    static long      fResultmsec = 0;
    static String    fStateStr  = "???";
    static ResultSet fResultSet = null;
    static String    fResultStr = "???";

    /**
     * Register a Statement. Will be compared to a future pop()
     * @param st the statement
     * @param txt whatever string you want to compare with
     * @return false if there was a previous non-closed statement
     */
    public static boolean push(Statement st, String txt) {
        LogFile.debug("About to PUSH: "+ txt);
        boolean ok = true;
        if (fStatement != null) {
            LogFile.debug("--- New Statement when old not closed! Old: "+fStateStr+" New: "+txt+ " / ");
            ok = false;
        }
        fStatement = st;
        fStateStr = txt;
        fStatemsec = System.currentTimeMillis();
        return ok;
    }
    /**
     * Compare and unregister an Statement that is being closed
     * @param st the statement to compare with a previous push
     * @return false if not the correct statement
     */
    public static boolean pop(Statement st) {
        if (st == null) return true;
        boolean ok = true;
        LogFile.debug("About to POP: "+ fStateStr +"  msecs:"+ (System.currentTimeMillis()-fStatemsec));
        if (fStatement != st) {
            ok = false;
            if (fStatement == null)
                LogFile.add("--- Closing an already closed Statement: "+ st+" (maybe different thread?)");
            else
                if (fStatement != st)  LogFile.add("--- Closing the wrong Statement. closing=["+st+ "] but expecting=["+ fStateStr +"]");
        }
        fStatement = null;
        return ok;
    }

    /**
     * Register a ResultSet. Will be compared to a future pop()
     * @param rs the ResultSet
     * @param txt whatever string you want to compare with
     * @return false if there was a previous non-closed ResultSet
     */
    public static boolean push(ResultSet rs, String txt) {
        LogFile.debug("About to PUSH ResultSet: "+ txt);
        boolean ok = true;
        if (fResultSet != null) {
            LogFile.add("--- New ResultSet when old not closed! Old:"+fResultStr +" / New:"+ txt+ " (maybe different thread?)");
            ok =false;
        }
        fResultSet = rs;
        fResultStr = txt;
        fResultmsec = System.currentTimeMillis();
        return ok;
    }
    /**
     * Compare and unregister a ResultSet that is being closed
     * @param rs the ResultSet to compare with a previous push
     * @return false if not the correct ResultSet
     */

    public static boolean pop(ResultSet rs) {
        if (rs == null) return true;
        boolean ok = true;
        LogFile.debug("About to POP ResultSet: "+ fResultStr +"  msecs:"+ (System.currentTimeMillis()-fResultmsec));
        if (fResultSet != rs) {
            ok = false;
            if (fResultSet == null) {
                LogFile.debug("--- Closing an already closed ResultSet");
            } else
                if (fResultSet != rs)  LogFile.debug("--- Closing the wrong ResultSet. "+ fResultStr);
        }
        fResultSet = null;
        return ok;
    }
}
