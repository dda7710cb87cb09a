/*
 * Manages product keys in the registration table. makeKey inserts a random eight-character key
 * marked available and records the name it is allocated to. isKeyValid reads the available flag
 * for a key and product pair. addUser uses isKeyValid as a gate, then writes the user's details
 * and the current time and clears the flag, so a key can be claimed only while it is still marked
 * available. Key creation makes up to three random attempts, each checked with isKeyUnique, before
 * the insert.
 */
package com.garderel.database;

import com.garderel.util.LogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public class RegistrationDB {
	private static final String KEY_COL = "productKey";
	private static final String AVAIL_COL = "available";
	private static final String NAME_COL = "name";
	/**
	 * Filled by makeKey with the name the key is issued to, separate from NAME_COL, which addUser
	 * fills at registration.
	 */
	public static final String NAME_ALLOCATED_COL = "AllocatedTo";
	private static final String EMAIL_COL = "email";
	private static final String COMPANY_COL = "company";
	private static final String PRODUCT_COL = "product";
	private static final String VERSION_COL = "version";
	private static final String DATE_COL = "date";
	public static final String TABLE = "registration";
	
	/**
	    * is a key valid?
	    * @param key 
	    * @param product
	    * @param db
	    * @return
	    * @throws SQLException 
	    */
       public static boolean isKeyValid(String key, String product, Connection db) throws SQLException {
            if (db == null) {
                 throw new SQLException("RegistrationDB.isKeyValid: No connection to Database");
            }
            
            // Only the available column is read; a key stored under a different product gives no
            // row and therefore false.
            String sql = "SELECT " + AVAIL_COL + " FROM " + TABLE + " WHERE " + KEY_COL + "=? AND " + PRODUCT_COL + "=?";
            PreparedStatement prep = db.prepareStatement(sql);
            
            prep.setString(1, key);
            prep.setString(2, product);
            
            StatementChecker.push(prep, "RegistrationDB.isKeyValid");     
            ResultSet result = null;
            // If the query throws, the exception is not rethrown and result stays null, so the
            // loop below is skipped and the method returns false.
            try {
                result = prep.executeQuery(); 
            } catch (SQLException sqle) {
                 if (result != null) {
                     result.close();
                 }
                 StatementChecker.pop(prep);
                 prep.close();
            }
            
            StatementChecker.push(result, "RegistrationDB.isKeyValid");
            boolean available = false;
            // If several rows match, the last one read decides; when no row matches, available
            // stays false.
            while (result != null && result.next()) {
                available = result.getBoolean(AVAIL_COL);
            }
            
            if (result != null) {
                result.close();
                StatementChecker.pop(result);
            
            }
            prep.close();

            StatementChecker.pop(prep);
            return available;
            
	}                   
	
	   public static boolean addUser(String product, String name, String email, String company, String version, String key, Connection db) throws SQLException {
           // Unknown keys, keys for another product and keys already claimed all return false with
           // nothing written.
           if (!RegistrationDB.isKeyValid(key, product, db)) {
               return false;
           }
           
          // Allocate the key to this user and mark it as no longer available
          String updateStr = "UPDATE " + TABLE + " SET " + NAME_COL + "=?," + EMAIL_COL + "=?," + COMPANY_COL + "=?," + VERSION_COL + "=?," + DATE_COL + "=?," + AVAIL_COL + "=? WHERE " + KEY_COL + "=?";
          PreparedStatement statement = db.prepareStatement(updateStr);
           statement.setString(1, name);
           statement.setString(2, email);
           statement.setString(3, company);
           statement.setString(4, version);
           // The registration time is taken when the update is prepared.
           statement.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
           // Clearing the flag makes later isKeyValid calls for this key return false, so a second
           // addUser with the same key returns false.
           statement.setBoolean(6, false);
           // The WHERE uses the key alone; the product was already matched by isKeyValid.
           statement.setString(7, key);
           StatementChecker.push(statement, "RegistrationDB.addUser");
           try {
               statement.executeUpdate();
               statement.close();
               StatementChecker.pop(statement);
           } catch (SQLException sqle) {
               LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
               statement.close();
               StatementChecker.pop(statement);
               throw sqle;
           }
           return true;
        }
	   
	   public static String makeKey(String product, String name, Connection db) throws SQLException {		   
           boolean unique = false;
           int count = 0;
           String key = "";
           // At most three keys are generated. If none is reported unique, the loop still ends and
           // the last generated key is inserted below.
           while (!unique && count < 3) {
        	   key  = generateRandomKey();
        	   count++;
        	   if (isKeyUnique(key, db))
        	   {
        		   unique = true;
        	   }
           }
          // The literal 1 inserts the key as available, ready for addUser.
          String insert = "INSERT INTO " + TABLE + " (" + KEY_COL + "," + PRODUCT_COL + "," + AVAIL_COL + "," + NAME_ALLOCATED_COL + ") values (?,?,1,?)";
          PreparedStatement statement = db.prepareStatement(insert);
          statement.setString(1, key);
          statement.setString(2, product);
          statement.setString(3, name);
          StatementChecker.push(statement, "RegistrationDB.addKey");
          try {
              statement.executeUpdate();
              statement.close();
              StatementChecker.pop(statement);
          } catch (SQLException sqle) {
              LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
              statement.close();
              StatementChecker.pop(statement);
              throw sqle;
          }
          return key;
       }
       
        private static String generateRandomKey()  
        {
        	// A random UUID without hyphens is 32 hex characters; keeping the first 8 gives 16^8,
        	// about 4.3 billion, possible keys.
        	String key = UUID.randomUUID().toString().replaceAll("-", "");
        	return key.substring(0,8);
        }
        
        private static boolean isKeyUnique(String key, Connection db) throws SQLException {
        	
    	   boolean unique = false;
           // The lookup is on the key alone, across all products, so a key counts as unique only
           // if no row of any product uses it.
           String select = "SELECT * FROM " + TABLE 		
						   + " WHERE " + KEY_COL + "=?";
           PreparedStatement statement = db.prepareStatement(select);
           statement.setString(1, key);
           StatementChecker.push(statement, "RegistrationDB.addKey");
           try {
               ResultSet result = statement.executeQuery(); 
               // The key is unique when no row already uses it
               unique = !(result != null && result.next());
               statement.close();
               StatementChecker.pop(statement);
           } catch (SQLException sqle) {
               LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
               statement.close();
               StatementChecker.pop(statement);
               throw sqle;
           }
           return unique; 
       }      
}
