package com.garderel.database;

import com.garderel.seismology.Arrival;
import com.garderel.seismology.Magnitude;
import com.garderel.seismology.Place;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.seismology.hypocenter.Model;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * The class LocationDB is an access to the LOCATION table
 */
public class LocationDB implements MergeableTable {
   
    /**
     * These 1-based indexes serve two purposes. They are the parameter positions in insertString,
     * and they are the column positions in the "select *" result that get() and getLocation()
     * read. Both uses rely on the location table listing its columns in exactly this order. If a
     * column is added or moved, the constants, insertString and sqlParams must all change
     * together.
     */
    private static final int    LOCATION_CODE           = 1;
    private static final int    EVENT_CODE              = 2;
    private static final int    DATE_OF_EVENT           = 3;
    private static final int    EVENT_MS                = 4;
    private static final int    EVENT_MS_UNCERTAINTY    = 5;
    private static final int    LONGITUDE               = 6;
    private static final int    LONGITUDE_UNCERTAINTY   = 7;
    private static final int    LATITUDE                = 8;
    private static final int    LATITUDE_UNCERTAINTY    = 9;
    private static final int    DEPTH                   = 10;
    private static final int    DEPTH_UNCERTAINTY       = 11;
    private static final int    DEPTH_RESTRAINT         = 12;       
    private static final int    INITIALS                = 13;
    private static final int    AUTHORITY               = 14;
    private static final int    LOCATION_DATE           = 15;
    private static final int    CHECKED                 = 16;   
    private static final int    ACCURACY_CODE           = 17;     
    private static final int    PLACE_NAME              = 18;
    private static final int    SD_ARRIVAL_RESIDUALS    = 19;
    private static final int    PROGRAM_NAME            = 20;
    private static final int    DISTANCE_TO_NEAREST_SG  = 21;
    private static final int    NEAREST_SG_SITE         = 22;
    private static final int    GAP_ANGLE               = 23;
    private static final int    NUMBER_SG               = 24;
    private static final int    NUMBER_OF_ARRIVALS      = 25;      
    private static final int    EARTH_MODEL             = 26;
    private static final int    SOURCE_TYPE             = 27;
    private static final int    DEPENDENCE              = 28;
    private static final int    QUALITY                 = 29;
    private static final int    EFFECT                  = 30;
    private static final int    REVISION                = 31;
    private static final int    LOCAL_TIME_OFFSET       = 32;
    private static final int    LOCATION_MAGNITUDE      = 33;
    private static final int    LOCATION_MAGNITUDE_TYPE = 34;
    private static final int    MAXIMUM_OBSERVED_INTENSITY = 35;

    private static final String table                   = "location";
    private static final String locationCode            = "locationCode";
    private static final String eventCode               = "eventCode";
    /**
     * There are 35 placeholders, one for each index constant from LOCATION_CODE to
     * MAXIMUM_OBSERVED_INTENSITY. The count must stay equal to the column list in insertString.
     */
    private static final String sqlParams               = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
    private static final String insertString             = "INSERT INTO " + table               + "(" +
                                                                       locationCode         + ", " +
                                                                       eventCode            + ", " +
                                                                       "dateOfEvent"        + ", " +
                                                                       "eventms"            + ", " +
                                                                       "eventmsUncertainty" + ", " +
                                                                       "longitude"          + ", " +
                                                                       "longitudeUncertainty"   + ", " +
                                                                       "latitude"           + ", " +
                                                                       "latitudeUncertainty"    + ", " +
                                                                       "depth"              + ", " +
                                                                       "depthUncertainty"   + ", " +
                                                                       "depthRestraint"     + ", " +
                                                                       "initials"           + ", " +
                                                                       "authority"          + ", " +
                                                                       "locationDate"       + ", " +      
                                                                       "checked"            + ", " +   
                                                                       "accuracyCode"       + ", " +   
                                                                       "placeName"          + ", " +       
                                                                       "sdArrivalResiduals" + ", " +
                                                                       "programName"        + ", " +
                                                                       "distanceToNearestSg"  + ", " +
                                                                       "nearestSgSite"      + ", " +
                                                                       "gapAngle"           + ", " +
                                                                       "numberSg"           + ", " +
                                                                       "numberOfArrivals"   + ", " +
                                                                       "earthModel"         + ", " +
                                                                       "sourceType"         + ", " +
                                                                       "dependence"         + ", " +
                                                                       "quality"            + ", " +
                                                                       "effect"             + ", " +
                                                                       "revision"           + ", " +
                                                                       "localTimeOffset"    + ", " +
                                                                       "locationMagnitude"  + ", " +
                                                                       "locationMagnitudeType"  + ", " +
                                                                       "maximumObservedIntensity"  + 
                                                 ") VALUES (" + sqlParams + ")";
    /**
     * Only eventCode is changed. The location code stays as the permanent key.
     */
    private static final String CHANGEEVENTCODE         = "UPDATE location SET eventCode = ? WHERE locationCode = ?";

    public static final int NO_NETWORK = 0;
    /**
     * NO_EVENT is negative, which makes addLocation() create a new event.
     */
    public static final int NO_EVENT   = -1;
    
    public LocationDB() {}
    
    /**
    * returns a vector of locations locations[startCode..endCode]
    */    

    @Override
    public void get (LinkedList locs, int firstLocCode, int lastLocCode, Connection db) throws SQLException {

        Location loc;
        int  i;

        // Every code from firstLocCode to lastLocCode inclusive is fetched with its own query.
        // Codes with no row are skipped. When firstLocCode is greater than lastLocCode, nothing is
        // added.
        for (i=firstLocCode;i<=lastLocCode;i++) {
            loc = get(i, db);
            if (loc != null) locs.add(loc);
        }

        return;
    }

    /**
     * this routine counts the number of rows in the table. This is useful for knowing what
     * will be the new range code when adding to the database using the put method.
     * Because we want to have the same mapping for all tables, this routine is not so useful
     * The method getNextLocation code should be used.
     */
    @Override
    public int getNumRows (Connection db) throws SQLException {

        // This is the highest location code in use, not a row count. An empty table gives 0,
        // because the next code would be 1.
        return getNextLocationCode(db) - 1;
    }

    /**
    * this routine puts a list of locations into the database
    */    

    @Override
    public void put (LinkedList rows, int eventOffset, int locOffset, int arrOffset, Connection db) throws SQLException {

        Iterator iter = rows.iterator();
        
        while (iter.hasNext()) {
            Location loc = (Location) iter.next();
            // The offsets are passed in the order the single-location put() expects: location
            // offset first, then event offset.
            put(loc, locOffset, eventOffset, db);
        }
    }
    
    /**
 *change the event code for a location. Note that location codes and event codes
 in the database are permanent identifiers. You can never change a locationCode once in the database
 nor can you change an eventCode.
    * @param locationCode the locationCode
    * @param eventCode the eventCode
     * @param db the JDBC connection to the database
     * @return true if event code changed successfully
     * @throws SQLException on all database errors
     */
    
    public static boolean changeEventCode (int locationCode,
        int eventCode, Connection db) throws SQLException {
        
        PreparedStatement statement;
        int oldEventCode;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        // The old event code is read before the update, so that both the old and the new event can
        // have their best location recomputed afterward. It is 0 when the location is not in the
        // table.
        oldEventCode = getEventCode(locationCode, db);
        // Moving a location to the event it already has is a no-op and does not reset the best
        // location.
        if (oldEventCode == eventCode) return true;
        statement   = db.prepareStatement(CHANGEEVENTCODE);
        StatementChecker.push(statement, "locationDB.changeEventCode");
        statement.setInt(1, eventCode);
        statement.setInt(2, locationCode);        
        int updated;
        try {
            updated = statement.executeUpdate();
        } catch (SQLException sqle) {
            // The statement is closed and popped before rethrowing, so each StatementChecker.push
            // stays paired with a pop.
            statement.close();
            StatementChecker.pop(statement);
            throw new SQLException("Record Not found.");
        }  
        statement.close();
        StatementChecker.pop(statement);
        if (updated == 0) return false;
    //  we now must make sure that the BEST location is set for the old event and the new one.
    //  We do this here.
        EventDB.autoSetBestLocation(oldEventCode, db);
        EventDB.autoSetBestLocation(eventCode, db);
       
        return true;
    }
    
    /**
     * returns the event code for a location
     * @param locationCode location code
     * @param db the JDBC connection to the database
     * @return the event code. 0 if the location is not in the database
     * @throws SQLException on all database errors
     */
    
    public static int getEventCode(int locationCode, Connection db) throws SQLException {
        
        PreparedStatement statement;
        ResultSet result;
        int code;
        // Only the first event code returned is used. 0 means no row, so an event code of 0 cannot
        // be told apart from a missing location.
        final String SELECT_STRING      = "select distinct eventCode from " + table + " where locationCode = ?";
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }      

        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getEventCode");
        statement.setInt(1, locationCode);
        result = statement.executeQuery();
        StatementChecker.push(result, "LocationDB.getEventCode");
        
        if (result.next()) {
            code     = result.getInt(1);
        } else {
            code = 0;
        }
        result.close();
        StatementChecker.pop(result);
        statement.close();
        StatementChecker.pop(statement);
        
        return code;        
    }
     
    public static void getEvents (SeisCalendar startDate, SeisCalendar endDate,
        LinkedList<Integer> eventCodes, Connection db) throws SQLException {

        PreparedStatement statement;
        ResultSet result;
        // Both ends of the date range are inclusive. Each event appears once, however many of its
        // locations fall in the range.
        final String SELECT_STRING      = "select distinct eventCode from " + table + " where dateOfEvent >= ? and dateOfEvent <= ?";
        final int START_DATE            = 1;
        final int END_DATE              = 2;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }           

        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getEvents");
        statement.setTimestamp(START_DATE, startDate.getTimestamp());
        statement.setTimestamp(END_DATE, endDate.getTimestamp());
        result = statement.executeQuery();
        StatementChecker.push(result, "LocationDB.getEvents");
        // With a null list, the query still runs and its result is discarded.
        if (eventCodes == null) {
            result.close();       
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return;
        }
        while (result.next()) {
            Integer i = result.getInt(1);
            eventCodes.add(i);
        }  
        result.close();
        StatementChecker.pop(result);
        statement.close();
        StatementChecker.pop(statement);
        
        return;        
    }      
    /**
     * returns the location object closest in time to the file time passed in.  If you pass
     * in a file start time, this routine will return the location time that is closest.
     * If you pass in a filename end time, then this routine will return the event that finished recording
     * closest to the event time. 
     * @return the location object closest in time to the fileTime.
     * @param eventTime file start time or file end time
     * @param fileTime usually a file start time of the recording file.
     * @param fullLocation true if you want a full location reading. false if you want a short one.
     * @param conn the connection to the SQL database
     * @throws SQLException on all database errors
     */
    
    public static Location getClosestLocation(SeisCalendar eventTime, SeisCalendar fileTime,
        boolean fullLocation, Connection conn) throws SQLException{
        
        SeisCalendar end, start;
        AbstractList<Location> locs;
        long fileMsec, closeDelta, delta;
        Location close;
        Location l;
        String closeText;
        
        // Events whose origin falls from 15 minutes before eventTime to 3 minutes after it are
        // considered.
        start = new SeisCalendar(eventTime);
        start.addMinutes(-15);

        end = new SeisCalendar(eventTime);
        end.addMinutes(3);
        locs = getBestLocations(start, end, fullLocation, conn);
        close = null;
        fileMsec = fileTime.getMillisec();
        if (locs.size() > 0) {              
            close = locs.get(0);
            // Candidates are compared by the date each location was computed, not by origin time.
            // On a tie the earlier entry is kept, because only a strictly smaller delta replaces
            // it. With location dates of 10:00:05 and 10:00:20 and a file time of 10:00:12, the
            // deltas are 7000 and 8000 ms, and the first entry wins.
            closeDelta = Math.abs(close._locationDate.getMillisec() - fileMsec);
            for (int i = 1; i < locs.size(); i++) {
                l = locs.get(i);
                delta = Math.abs(l._locationDate.getMillisec() - fileMsec);
                LogFile.debug("Compare: " + l._locationDate.getTimeStampText() + " to " + fileTime.getTimeStampText() + " delta=" + delta);
                if (delta  < closeDelta) { 
                    closeDelta = delta;
                    close = l;
                }
            }
        }
        // null is returned when no event falls in the window.
        closeText = "NULL";
        if (close != null) closeText = "time=" + close.getTime().getTimeStampText() + "," + close._locationDate.getTimeStampText();       
        LogFile.debug("Closest Loc for " + eventTime.getTimeStampText() + "," + fileTime.getTimeStampText() + " = " + closeText);
        return close;
    }
    
    /**
     *returns the "Best" locations for events in a given time range
     * @param start the start date for the range
     * @param fin the end date for the range
     * @param fullLocation true to read full locations with arrivals and magnitudes
     * @param conn the JDBC connection to the database
     * @return the list of Location objects. The best locatio nfor each event is returned
     * @throws SQLException on all database errors
     */
    public static AbstractList<Location> getBestLocations (SeisCalendar start, SeisCalendar fin,  boolean fullLocation, Connection conn) throws SQLException {
        
        LinkedList<Location> locs;
        LinkedList<Integer> eventCodes;
        int best;
        Location loc;
        
        locs = new LinkedList<>();
        eventCodes = new LinkedList<>();
        getEvents(start, fin, eventCodes, conn);
        for (Integer evt : eventCodes) {
            // One location is returned per event: the one EventDB names as best. fullLocation
            // controls both arrivals and magnitudes.
            best = EventDB.getBestLocationCode(evt, conn);
            loc = LocationDB.getLocation(best, null, null, fullLocation, fullLocation, conn);
            locs.add(loc);
        }
        
        return locs;
    }
    
    /**
 *returns the location with the locationCode 'locationCode'
 * @param locationCode the location code of the desired location object
    * @param fullLocation a boolean flag. If true, this will return the full location. If false, this will return a "short" location
    * @param getMagnitudes a boolean flag. If true, this will construct the magnitudes for each seismograph
     * @param db the JDBC connection to the database
     * @return the location with its locationCode 'locationCode'
     * @throws SQLException on all database errors
     */

    public static Location getLocation(int locationCode, boolean fullLocation, boolean getMagnitudes, Connection db) throws SQLException {
        
        return getLocation(locationCode, null, null, fullLocation, getMagnitudes, db);
    
    }
    
 
    /**
 *returns the location with the locationCode 'locationCode'
 * @param locationCode the location code of the desired location object
     * @param fullLocation a boolean flag. If true this method returns a Location object in which arrival objects are filled in. If false
    * the arrivals are not read
     * @param db the JDBC connection to the database
    * @return a Location object with all arrivals filled in
    *@throws SQLException on all database error
     */

    public static Location getLocation(int locationCode, boolean fullLocation, Connection db) throws SQLException {
        
        return getLocation(locationCode, null, null, fullLocation, fullLocation, db);
    
    }

/**
 *returns the location with the locationCode 'locationCode'
 * @param locationCode the location code of the desired location object
 * @param locationObject the Location object
 * @param layeredModels the list of LayeredModel objects
 * @param fullLocation a boolean flag. If true this method returns a Location object in which arrival objects are filled in. If false
    * the arrivals are not read
 * @param getMagnitudes a boolean flag. If true, this will construct the magnitudes for each seismograph
 * @param db the JDBC connection to the database
 * @return a Location object with all arrivals filled in
 * @throws SQLException on all database error
 */
    
    public static Location getLocation(int locationCode, Location locationObject,
        LinkedList layeredModels,  boolean fullLocation, boolean getMagnitudes, Connection db) throws SQLException {

        PreparedStatement statement;
        ResultSet result;    
        LinkedList<LocationArrival> rawArrivals;
        Location location;
        String modelName;
        Model layeredModel;
        LocationArrival aRawArrival;
        int theEventCode;
        LinkedList<Magnitude> magList;
        float stdDev, millisec, lm;
        String restraint;
        String proggie; 
        LinkedList<Integer> arrivalCodes;
        LinkedList<Integer> deferredArrivalCodes;

        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        int locationCodePosition = 1;
        String selectString = "select * from location where locationCode = ?";
        rawArrivals = new LinkedList<LocationArrival>();;
   
        // When a Location object is passed in, it is filled in place and returned. Without one, a
        // new object is built.
        location = locationObject;
        if (location == null) location = new Location (null, null);

        statement   = db.prepareStatement(selectString );
        StatementChecker.push(statement, "locationDB.getLocation 1");
        statement.setInt(locationCodePosition, locationCode);
        result = statement.executeQuery();
        StatementChecker.push(result, "locationDB.getLocation 1");
        
        if (result.next()) {
            theEventCode      = result.getInt(EVENT_CODE);
            location._locationCode = locationCode;
            location._authority  = result.getString(AUTHORITY);
            if (location._authority == null) {
                location._authority = "UNK";
            } else {
                location._authority = location._authority.trim();
            }
            location._revision     = result.getInt(REVISION); 
            location._place        = result.getString(PLACE_NAME); 
            if (location._place == null) {
                location._place = "Unknown";                
            } else {
                location._place = location._place.trim();
            }
            // The origin is held in two parts. _originMinute is truncated to the minute, and
            // _param.time holds the seconds within that minute. A row with 12:34:56 and eventms
            // 789 gives _originMinute 12:34:00 and time 56.789.
            location._originMinute = SeisDB.getTimeStampResult(result, DATE_OF_EVENT);
            if (location._originMinute == null) {
                System.out.println ("location err=" + location._locationCode + "  " + location._place);
            }
            location._param.time   = (float)location._originMinute.getSecond();
            millisec = (float)result.getInt(EVENT_MS);
            location._param.time += (millisec/1000.f);
            location._originMinute.setSecond (0.0f);
            // The stored uncertainty is in milliseconds: 250 becomes 0.25 s.
            location._param.timeUnc = result.getInt(EVENT_MS_UNCERTAINTY)/1000.f;
            location._param.longitude   = (float) result.getDouble(LONGITUDE);
            location._param.longitudeUnc   = (float) result.getDouble(LONGITUDE_UNCERTAINTY);
            location._param.latitude   = (float) result.getDouble(LATITUDE);        
            location._param.latitudeUnc   = (float) result.getDouble(LATITUDE_UNCERTAINTY);
            location._param.depth   = (float) result.getDouble(DEPTH);        
            location._param.depthUnc   = (float) result.getDouble(DEPTH_UNCERTAINTY);
            location._position.setGeo (location._param.latitude, location._param.longitude);
            restraint = result.getString(DEPTH_RESTRAINT); 
            if (restraint == null) {
                restraint = "";
            } else {
                restraint = restraint.trim();
            }
            // depth restraint codes N, G, C and U map to constraints 1, 2, 3 and 4
            switch (restraint) {
            // numParam is 3 for N, C and G and 4 for U or any other code, including an empty one.
            case "N" : 
                location._constraint = 1;
                location.numParam  =   3;
                break;
            case "C" : 
                location._constraint    = 3;
                location.numParam       = 3;
                break;
            case "G" : 
                location._constraint    = 2;
                location.numParam       = 3;
                break;
            case "U" : 
                location._constraint    = 4;
                location.numParam      = 4;
                break;
            default: 
                location._constraint    = 0;
                location.numParam      = 4;
                break;
            }    
            location._nearest      = (float) result.getDouble(DISTANCE_TO_NEAREST_SG);
            location._gapAngle     = (float) result.getDouble(GAP_ANGLE);
            location._located      = 3;
            stdDev            = (float) result.getDouble(SD_ARRIVAL_RESIDUALS);
            location._localModel    = null;
            modelName        = result.getString(EARTH_MODEL);
            // Both names are trimmed and compared ignoring case. A null modelName never matches,
            // and the first matching model wins. The model object from the list is attached as-is
            // and bound to this location.
            if (modelName != null) modelName = modelName.trim();
            if (layeredModels != null) {
                for(Object layeredModel1 : layeredModels) {
                    layeredModel = (Model) layeredModel1;
                    if (layeredModel.getName().trim().equalsIgnoreCase (modelName)) {
                        location._localModel = (LayerModel) layeredModel;
                        location._localModel.setLocationObject (location);
                        break;
                    }
                }
            }
        // regionalModel
            location._regionalModel = null;
            location._locationDate  = SeisDB.getTimeStampResult (result, LOCATION_DATE);
            location._initials      = result.getString (INITIALS);
            if (location._initials == null) {
                location._initials = "UNK";
            } else {
                location._initials = location._initials.trim();
            }
            location._checked       = result.getBoolean(CHECKED);
            location._accuracyCode  = result.getString (ACCURACY_CODE);
            if (location._accuracyCode == null) {
                location._accuracyCode  = "";
            } else {
                location._accuracyCode  = location._accuracyCode.trim();
            }
            proggie = result.getString (PROGRAM_NAME);
            // An empty or null program name in the row keeps the name already on a passed-in
            // object. "Unknown" is used only when that name is also null.
            if (proggie != null && proggie.length() > 0) location._programName = proggie;
            if (location._programName == null) {
                location._programName = "Unknown";
            } else {
                location._programName = location._programName.trim();
            }
            location.nearestSgSite = result.getString (NEAREST_SG_SITE);
            if (location.nearestSgSite == null) {
                location.nearestSgSite = "";
            } else {
                location.nearestSgSite = location.nearestSgSite.trim();
            }
            location.numberSg = result.getInt(NUMBER_SG);
            location._sourceType = result.getString(SOURCE_TYPE);
            if (location._sourceType == null) {
                location._sourceType = "U";
            } else {
                location._sourceType = location._sourceType.trim();
            }
            location._dependence = result.getString(DEPENDENCE);
            if (location._dependence == null) {
                location._dependence = "U";
            } else {
                location._dependence = location._dependence.trim();
            }
            
            location._quality = result.getString(QUALITY);
            if (location._quality == null) {
                location._quality = "U";
            } else {
                location._quality = location._quality.trim();
            }

            location._effect = result.getString(EFFECT);
            if (location._effect == null) {
                location._effect = "U";
            } else {
                location._effect = location._effect.trim();
            }

            location._localTimeOffset = result.getFloat(LOCAL_TIME_OFFSET);
            location._located = 3;
            // If reading the magnitude columns throws SQLException, the location gets magnitude 0
            // and type "ML". The stored magnitude is rounded to one decimal: 3.46 becomes 3.5.
            try {
                lm = result.getFloat(LOCATION_MAGNITUDE);
                lm  = (float) Math.round(lm*10f)/10f;
                location._locationMag = lm;
                String magType = result.getString (LOCATION_MAGNITUDE_TYPE);
                location._locMagType = (magType == null) ? "ML" : magType.trim();
            } catch (SQLException e) {
                location._locationMag = 0f;
                location._locMagType = "ML";
            }
            
            // Intensity is truncated to an int, so 4.7 becomes 4.
            location._maxIntensity = (int) result.getFloat(MAXIMUM_OBSERVED_INTENSITY);
            // The row is closed before the nested reads below, so this statement is not still open
            // while other tables are queried on the same connection.
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            location.eventName  =  EventDB.getEventName (theEventCode, null, db); 
            location._eventCode = theEventCode;
            if (fullLocation) {
            
  // now get the arrivals and attach them to the location
  // first, let's get the list of active and deferred arrivals codes for the new location object
                arrivalCodes = new LinkedList<Integer>();
                // Active and deferred arrival codes are read separately. Arrivals whose codes no
                // longer resolve are skipped.
                LocationArrivalDB.getLocationArrivals (locationCode, arrivalCodes, db);
                deferredArrivalCodes = new LinkedList<Integer>();
                LocationArrivalDeferredDB.getLocationArrivalsDeferred(locationCode, deferredArrivalCodes, db);
    // the following loop adds arrivals to the list
                for (int arrivalCode : arrivalCodes) {
                    LocationArrival anArrival =  ArrivalDB.getArrival(db, arrivalCode);
                    if (anArrival == null) continue;
                    anArrival.setActive(true);
                    rawArrivals.add(anArrival);
                }
                for (Object deferredArrivalCode : deferredArrivalCodes) {
                    LocationArrival anArrival =  ArrivalDB.getArrival(db, ((Number) deferredArrivalCode).intValue());
                    if (anArrival == null) continue;
                    anArrival.setActive(false);
                    rawArrivals.add(anArrival);
                }
        
    // this loop adds Seismograph object   
                location._arrivalList.clear();
                for (LocationArrival raw : rawArrivals) {
                    aRawArrival = raw;
                    Seismograph seis = SiteDB.getSite(aRawArrival.getSiteCode().trim(), db);
                    // An arrival whose site code is not found in SiteDB is left out of the
                    // location.
                    if (seis != null) {
                        location.addSeismograph(seis);
                        aRawArrival.setLocation (location);
                        aRawArrival.setSeismograph (seis); 
                        // The phase is rebuilt from the arrival's own first motion, onset and
                        // phase. This happens after the location and seismograph have been
                        // attached to it.
                        aRawArrival.setPhase (aRawArrival.getFirstMotion(),
                            aRawArrival.getOnset(), aRawArrival.phase);
                        aRawArrival.setSMinusPObsTime();
                        location._arrivalList.add(aRawArrival);  
                    }
                }
    // now we must initialize the adjusted times, residuals, etc.
                location._arrivalList.calculateTimesAndWeight();
            }
            // The stored residual standard deviation is assigned after the arrival calculation. It
            // is therefore the value the object ends with, even when arrivals were recalculated
            // above.
            location._stdDev = stdDev;
            location._located      = 3;
            location._comment = LocationCommentsDB.getLocationComments(locationCode, db);
            if (getMagnitudes) {
                magList = new LinkedList<>();
                // A failure reading magnitudes is logged and dropped. The location is still
                // returned, without the magnitudes from the failed read.
                try {
                    MagnitudeDB.getMagnitudes (locationCode, magList, db);
                    for(Magnitude magList1 : magList) {
                        location.addMagnitude(magList1);
                    }
                }  catch (SQLException sqle) {
                    LogFile.debug("LocationsDB error getting magnitudes " + sqle.getMessage() + "  " +  sqle.getSQLState());
                }
            }
        } else { 
            // When no row is found, null is returned and a passed-in object is left unchanged.
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return null;
        }
    
       // The UTC flag for the location date is read on every successful load. A failure there is
       // printed, not thrown.
       getLocationDateUtcOrLocal(location, locationCode, db);

        return location;
    }
    
    
    /**
     *returns a list of location codes for a particular event 
     * @param eventCode event code
     * @param locationCodes the list of location codes getLocation objects corresponding to the list of location codes are returned
     * @param conn the JDBC connection to the database
     * @throws SQLException in all database errors
     */
    
    public static void getLocations(int eventCode,LinkedList<Integer> locationCodes, Connection conn) throws SQLException {
        
        PreparedStatement statement;
        ResultSet result;    
        int eventCodePosition = 1;
        String SELECT_STRING = "select locationCode from location where eventCode = ? order by locationCode";
        
        if (conn == null) {
            throw new SQLException("No connection to Database");
        }     
       
        statement   = conn.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getLocations");
        statement.setInt(eventCodePosition, eventCode);
        result = statement.executeQuery();
        StatementChecker.push(result, "LocationDB.getLocations");
        // With a null list, the query still runs and its result is discarded. Codes are added in
        // ascending order.
        if (locationCodes == null) {
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return;
        }
        while (result.next()) {
            locationCodes.add(result.getInt(1));
        }
        result.close();
        StatementChecker.pop(result);
        statement.close();
        StatementChecker.pop(statement);
        return;
        
    }
    
    /**
     * returns the locationCode of a particular revision of an event's location
     * @param eventCode event code
    * @param revision the revision number
     * @param conn the JDBC connection to the database
    * @return the location code of the revision of the event
     * @throws SQLException on all database errors
     */
    
    public static int getLocation(int eventCode, int revision, Connection conn) throws SQLException {
        
        PreparedStatement statement;
        ResultSet result;
        // -1 means no location has this event and revision. With several matching rows, the first
        // is used.
        int locCode = -1;
        
        if (conn == null) {
            throw new SQLException("No connection to Database");
        }     
       
        Location loc = null;
        final String sql = "select locationCode from " + table + " where eventCode = ? and revision = ?";
        
        statement   = conn.prepareStatement(sql);
        StatementChecker.push(statement, "locationDB.getRevision");
        statement.setInt(1, eventCode);
        statement.setInt(2, revision);
        result = statement.executeQuery();
        StatementChecker.push(result, "LocationDB.getRevision");
        if (result.next()) {
            locCode = result.getInt(1);
        }
        result.close();
        StatementChecker.pop(result);
        statement.close();
        StatementChecker.pop(statement);
        return  locCode;
    }
    
    /**
     * deletes the nth revision of the location
     * @param eventCode event code
     * @param revision the revision number
     * @param conn the JDBC connection to the database
     * @return true if the revision was found and deleted. False if the revision was not found
     * @throws SQLException on all database errors
     */
    
    public static boolean deleteRevision(int eventCode, int revision, Connection conn) throws SQLException{
        
        int locCode;
        boolean deleted;
        
        deleted = false;
        locCode = getLocation(eventCode, revision, conn);
        // Only a positive code is deleted, so the -1 "not found" result returns false.
        if (locCode > 0) {
            deleteLocation (locCode, conn);
            deleted = true;
        }
        
        return deleted;        
    }    
     
    
    /**
     *this method returns the date of an event. if there is no location with 'locationCode' in the database, it returns null.
     * @param locationCode location code
     * @param db the JDBC connection to the SQL database
     * @return the SeisCalendar object with the date of the event
     * @throws SQLException on all database errors
     */
    
    public static SeisCalendar getEventDate(int locationCode, Connection db) throws SQLException {
        
        SeisCalendar dateOfEvent;
        PreparedStatement statement;
        ResultSet result;
        int locationCodePosition = 1;
        final String SELECT_STRING = "select dateOfEvent from location where locationCode = ?";
        
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getEventDate");
        statement.setInt(locationCodePosition, locationCode);
        result = statement.executeQuery();
        StatementChecker.push(result, "LocationDB.getEventDate");
        if (result.next()) {
            // The timestamp alone is returned. The milliseconds kept in eventms are not added.
            dateOfEvent= SeisDB.getTimeStampResult(result, 1);
            
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return dateOfEvent;
            
        } else { 
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return null;
        }
    }
     
    
    /**
     * 
     *this method returns the longitude for the solution with 'locationCode' code
     * @param locationCode location code
     * @param db connection to the JDBC database
     * @return the longitude
     * @throws SQLException in all database errors
     */
    
    public static float getLongitude(int locationCode, Connection db) throws SQLException {
        
        PreparedStatement statement;
        ResultSet result;
        float longitude;
        int locationCodePosition = 1;
        final String SELECT_STRING = "select longitude from location where locationCode = ?";
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getLongitude");
        statement.setInt(locationCodePosition, locationCode);
        result = statement.executeQuery();
        StatementChecker.push(result, "LocationDB.getLongitude");
        if (result.next()) {
            longitude = result.getFloat(1);
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return longitude;
        } else { 
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            // Unlike getEventDate() and getEventLocation(), a missing location is reported by
            // throwing rather than by returning a sentinel.
            throw new SQLException("location not found");
        }
    }    
    
    /**
     *this method returns the lattitude for the solution with 'locationCode' code
     * @param locationCode location code
     * @param db connection to the JDBC database
     * @return the latitude for the location code
     * @throws SQLException on all database errors
     */
    
    public static float getLatitude(int locationCode, Connection db) throws SQLException {
        
        PreparedStatement statement;
        ResultSet result;
        float latitude;
        int locationCodePosition = 1;
        final String SELECT_STRING = "select latitude from location where locationCode = ?";
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getLatitude");
        statement.setInt(locationCodePosition, locationCode);
        result = statement.executeQuery();
        StatementChecker.push(result, "LocationDB.getLatitude");
        if (result.next()) {
            latitude = result.getFloat(1);
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return latitude;
        } else { 
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            throw new SQLException("location not found");
        }
    }    
    
    /**
     *this method returns the depth for the solution with 'locationCode' code
     * @param locationCode location code
     * @param db the connecion to the JDBC database
     * @return the depth
     * @throws SQLException on all database errors
     */
    
    public static float getDepth(int locationCode, Connection db) throws SQLException {
        
        PreparedStatement statement;
        ResultSet result;
        float depth;
        int locationCodePosition = 1;
        final String SELECT_STRING = "select depth from location where locationCode = ?";
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getDepth");
        statement.setInt(locationCodePosition, locationCode);
        result = statement.executeQuery();
        StatementChecker.push(result, "locationDB.getDepth");
        if (result.next()) {
            depth = result.getFloat(1);
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return depth;
        } else { 
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            throw new SQLException("location not found");
        }
    }    
    
    /**
     *this method returns the authority code for the solution with 'locationCode' code
     * @param locationCode location code
     * @param db the connecion to the JDBC database
     * @return the authority code for the location object
     * @throws SQLException on all database errors
     */
    
    public static String getAuthority(int locationCode, Connection db) throws SQLException {
        
        PreparedStatement statement;
        ResultSet result;
        String authority;
        int locationCodePosition = 1;
        final String SELECT_STRING = "select authority from location where locationCode = ?";
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getAuthority");
        statement.setInt(locationCodePosition, locationCode);
        result = statement.executeQuery();
        StatementChecker.push(result, "LocationDb.getAuthority");
        if (result.next()) {
            authority = result.getString(1).trim();
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return authority;
        } else { 
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            throw new SQLException("location not found");
        }
    }    
    
    /**
     *this method returns the standard deviation of all the arrivals used in the location with 'locationCode' code
     * @param locationCode location code
     * @param db the connection to the JDBC database
     * @return the standard deviation of the arrivals
     * @throws SQLException on all database errors
     */
    
    public static float getSdArrivals(int locationCode, Connection db) throws SQLException {
        
        PreparedStatement statement;
        ResultSet result;        
        float sdArrivals;
        final String SELECT_STRING = "select sdArrivalResiduals from location where locationCode = " + locationCode;
               
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getSdArrivals");
        result = statement.executeQuery();
        StatementChecker.push(result, "LocationDb.getSdArrivals");
        if (result.next()) {
            sdArrivals = result.getFloat(1);
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return sdArrivals;
        } else { 
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            throw new SQLException("location not found");
        }
    }
     
    
    /**
    * this method returns the initials stored with the location with 'locationCode' code
    * @param locationCode location code
    * @param db    the connection to the SQL database
    * @return     String value
    */
    
    public static String getInitials(int locationCode, Connection db)
            throws SQLException {
        PreparedStatement statement;
        ResultSet result;
        String initials;
        
        final String SELECT_STRING = "select initials from location where locationCode = " + locationCode;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getInitials");
        result    = statement.executeQuery();
        StatementChecker.push(result, "LocationDb.getInitials");
        if (result.next()) {
            initials        = result.getString(1).trim();
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return initials;
        } else {
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            throw new SQLException("location not found");
        }
    }
    
    
 /**
  * this method returns the number of seismographs used in the location with the "locationCode" code
  * @param locationCode location code
  * @param db    the connection to the SQL database
  * @return     number of seismographs used in locationCode
  */
    
    public static int getNumberSG(int locationCode, Connection db) throws SQLException {
        PreparedStatement statement;
        ResultSet result;
        int numberSG;
        final String SELECT_STRING = "select numberSg from location where locationCode = ?";
        int locationCodePosition = 1;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getNumberSG");
        statement.setInt(locationCodePosition, locationCode);
        result    = statement.executeQuery();
        StatementChecker.push(result, "LocationDb.getNumberSG");
        if (result.next()) {      
            numberSG          = result.getInt(1);
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return numberSG;
        } else {
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            throw new SQLException("location not found");
        }
    }
    
    
 /**
  * this method returns the number of arrivals used in the location with the "locationCode" code
  * @param locationCode location code
  * @param db    the connection to the SQL database
  * @return     number of Arrivals used in locationCode
  */
    
    public static int getNumberOfArrivals(int locationCode, Connection db) throws SQLException {
        PreparedStatement statement;
        ResultSet result;
        int numberOfArrivals;
        final String SELECT_STRING = "select numberOfArrivals from location where locationCode = ?";
        
        int locationCodePosition = 1;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getNumberOfArrivals");
        statement.setInt(locationCodePosition, locationCode);
        result    = statement.executeQuery();
        StatementChecker.push(result, "LocationDb.getNumberOfArrivals");
        if (result.next()) {      
            numberOfArrivals          = result.getInt(1);
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return numberOfArrivals;
        } else {
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            throw new SQLException("location not found");
        }
    }
    
   /**
    * This method returns a string containing longitude and latitude of the location for the given locationCode
    * @param locationCode location code
    * @param db    the connection to the SQL database
    * @return    String value. This returns a null if location code does not exist     
    */
    
    public static String getEventLocation(int locationCode, Connection db)throws SQLException{
        PreparedStatement statement;
        ResultSet result;
        String location;
        final String SELECT_STRING = "select longitude, latitude from location where locationCode = ?";
        
        int locationCodePosition = 1;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        statement = db.prepareStatement(SELECT_STRING);
        StatementChecker.push(statement, "locationDB.getEventLocation");
        statement.setInt(locationCodePosition, locationCode);
        result    = statement.executeQuery();
        StatementChecker.push(result, "LocationDb.getEventLocation");
        if (result.next()) {      
            // The result looks like "Longitude : -123.5 Latitude : 49.25". null means the location
            // does not exist.
            location = "Longitude : " + String.valueOf(result.getDouble(1)) + " Latitude : " + String.valueOf(result.getDouble(2));
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return location;
        } else {
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
            return null;
        }
    }    
 
    /**
     * returns the locationCode following the highest one used in the database
     * @param db connection to the database
     * @return the next available locationCode for insert into the database
     * @throws SQLException on all database errors
     */
    
    public static int getNextLocationCode(Connection db) throws SQLException {
        
        int nextLocationCode;
        Statement statement;
        ResultSet result;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        nextLocationCode = 0;
        
        statement   = db.createStatement();
        StatementChecker.push(statement, "locationDB.getNextLocationCode");
        // On an empty table max() yields SQL NULL, which getInt reads as 0, so the first code
        // handed out is 1. The value is only read, not reserved. The insert that uses it has to
        // happen before any other insert takes the same maximum.
        result      = statement.executeQuery("SELECT max(locationCode) from location");
        StatementChecker.push(result, "LocationDb.getNextLocationCode");
        if (result.next()) {
            nextLocationCode    = result.getInt(1)+1;
        }
        result.close();
        StatementChecker.pop(result);
        statement.close();
        StatementChecker.pop(statement);
        return nextLocationCode;
    }        

   /**
    * this method returns a unique revision code that is a unique inverse key inside the eventCode.
    * We have to create this code by looking in the database for the max(revisionCode)
     * @param eventCode event code
     * @param db connection to the database
     * @return a revision code not currently used in the database for that event
     * @throws SQLException  on all other database errors
    */
    public static int getNextRevisionCode(int eventCode, Connection db)
            throws SQLException {
        
        int nextRevisionCode;
        Statement statement;
        ResultSet result;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        nextRevisionCode = 0;
        // An eventCode of zero or less returns 0 without querying. For an event with no location
        // rows, max() is NULL and getInt gives 0, so the result is 1. For an event whose revisions
        // are 0, 1 and 2, the result is 3.
        if (eventCode > 0) {
            statement   = db.createStatement();
            StatementChecker.push(statement, "locationDB.getNextRevisionCode");
            result      = statement.executeQuery("SELECT max(revision) from location where location.eventCode = " + eventCode);
            StatementChecker.push(result, "LocationDb.getNextRevisionCode");
            if (result.next()) {
                nextRevisionCode    = result.getInt(1)+1;
            }
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
        }
        return nextRevisionCode;
    }
    
    /**
 *returns the location with the locationCode 'locationCode'
 * @param locationCode the location code of the desired location object
 * @param db the JDBC connection to the database
 * @return a Location object without arrivals, or null if the location is not found
 * @throws SQLException on all database error
 */

    public static Location get (int locationCode,Connection db) throws SQLException {

        PreparedStatement statement;
        ResultSet result;    
        Location location;
        float stdDev, millisec, lm;
        String restraint;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        int locationCodePosition = 1;
        String selectString = "select * from location where locationCode = ?";
        

        location = new Location (null, null);

        statement   = db.prepareStatement(selectString );
        StatementChecker.push(statement, "locationDB.get 1");
        statement.setInt(locationCodePosition, locationCode);
        result = statement.executeQuery();
        StatementChecker.push(result, "locationDB.get 1");
        if (result.next()) {
            location._eventCode  = result.getInt(EVENT_CODE);
            location._locationCode = locationCode;
            location._authority  = result.getString(AUTHORITY);
            if (location._authority == null) {
                location._authority = "UNK";
            } else {
                location._authority = location._authority.trim();
            }
            location._revision     = result.getInt(REVISION); 
            location._place        = result.getString(PLACE_NAME); 
            if (location._place == null) {
                location._place = "Unknown";                
            } else {
                location._place = location._place.trim();
            }
            // get() returns a short location. It has no arrivals, models, event name, comments or
            // magnitudes.
            result.getTimestamp(DATE_OF_EVENT).toString();
            location._originMinute = SeisDB.getTimeStampResult(result, DATE_OF_EVENT);
            location._param.time   = (float)location._originMinute.getSecond();
            millisec = (float)result.getInt(EVENT_MS);        
            location._param.time += (millisec/1000.f);
            // _originMinute is truncated to the minute. The seconds and milliseconds live in
            // _param.time.
            location._originMinute.clear(Calendar.SECOND);
            location._originMinute.clear(Calendar.MILLISECOND);
            location._param.timeUnc = result.getInt(EVENT_MS_UNCERTAINTY)/1000.f;
            location._param.longitude   = (float) result.getDouble(LONGITUDE);
            location._param.longitudeUnc   = (float) result.getDouble(LONGITUDE_UNCERTAINTY);
            location._param.latitude   = (float) result.getDouble(LATITUDE);        
            location._param.latitudeUnc   = (float) result.getDouble(LATITUDE_UNCERTAINTY);
            location._param.depth   = (float) result.getDouble(DEPTH);        
            location._param.depthUnc   = (float) result.getDouble(DEPTH_UNCERTAINTY);
            location._position.setGeo (location._param.latitude, location._param.longitude);
            
            restraint = result.getString(DEPTH_RESTRAINT); 
            if (restraint == null) {
                restraint = "";
            } else {
                restraint = restraint.trim();
            }
            
            // depth restraint codes N, G, C and U map to constraints 1, 2, 3 and 4
            switch (restraint) {
            case "N" : 
                location._constraint = 1;
                location.numParam  = 3;
                break;
            case "C" : 
                location._constraint     = 3;
                location.numParam      = 3;
                break;
            case "G" : 
                location._constraint       = 2;
                location.numParam      = 3;
                break;
            case "U" : 
                location._constraint    = 4;
                location.numParam      = 4;
                break;
            default: 
                location._constraint    = 0;
                location.numParam      = 4;
                break;
            }    
            location._nearest      = (float) result.getDouble(DISTANCE_TO_NEAREST_SG);
            location._gapAngle     = (float) result.getDouble(GAP_ANGLE);
            location._located      = 3;
            stdDev            = (float) result.getDouble(SD_ARRIVAL_RESIDUALS);
            location._localModel    = null;
            location._regionalModel = null;
            location._locationDate  = SeisDB.getTimeStampResult (result, LOCATION_DATE);
            location._initials      = result.getString (INITIALS);
            if (location._initials == null) {
                location._initials = "UNK";
            } else {
                location._initials = location._initials.trim();
            }
            location._checked       = result.getBoolean(CHECKED);
            location._accuracyCode  = result.getString (ACCURACY_CODE);
            if (location._accuracyCode == null) {
                location._accuracyCode  = "";
            } else {
                location._accuracyCode  = location._accuracyCode.trim();
            }
            // Unlike getLocation(), a null program name always becomes "Unknown" here.
            location._programName = result.getString (PROGRAM_NAME);
            if (location._programName == null) {
                location._programName = "Unknown";
            } else {
                location._programName = location._programName.trim();
            }
            location.nearestSgSite = result.getString (NEAREST_SG_SITE);
            if (location.nearestSgSite == null) {
                location.nearestSgSite = "";
            } else {
                location.nearestSgSite = location.nearestSgSite.trim();
            }
            location.numberSg = result.getInt(NUMBER_SG);
            location._sourceType = result.getString(SOURCE_TYPE);
            if (location._sourceType == null) {
                location._sourceType = "U";
            } else {
                location._sourceType = location._sourceType.trim();
            }
            location._dependence = result.getString(DEPENDENCE);
            if (location._dependence == null) {
                location._dependence = "U";
            } else {
                location._dependence = location._dependence.trim();
            }
            
            location._quality = result.getString(QUALITY);
            if (location._quality == null) {
                location._quality = "U";
            } else {
                location._quality = location._quality.trim();
            }

            location._effect = result.getString(EFFECT);
            if (location._effect == null) {
                location._effect = "U";
            } else {
                location._effect = location._effect.trim();
            }
            location._localTimeOffset = result.getFloat(LOCAL_TIME_OFFSET);
            location._located = 3;
            try {
                lm = result.getFloat(LOCATION_MAGNITUDE);
                lm  = (float) Math.round(lm*10f)/10f;
                location._locationMag = lm;
                String magType = result.getString (LOCATION_MAGNITUDE_TYPE);
                location._locMagType = (magType == null) ? "ML" : magType.trim();
            } catch (SQLException e) {
                location._locationMag = 0f;
                location._locMagType = "ML";
            }
            location._maxIntensity = (int) result.getFloat(MAXIMUM_OBSERVED_INTENSITY);
            result.close();
            StatementChecker.pop(result);
            statement.close();
            StatementChecker.pop(statement);
        } else { 
            StatementChecker.pop(result);
            result.close();
            StatementChecker.pop(statement);
            statement.close();
            return null;
        }
    
       getLocationDateUtcOrLocal(location, locationCode, db);

        return location;
    }  
    
    /**
     * If the UTC lookup fails, _isLocationDateUTC keeps whatever value the object already had.
     */
    private static void getLocationDateUtcOrLocal(Location location, int locationCode, Connection db) {
        try {
            location._isLocationDateUTC = LocationDateUtcDB.isUTC(locationCode, db);
        } catch (SQLException e) {
            System.out.println(e);
        }
    }   

     
    /**
     *this method puts a location in the database and returns the locationCode. 
     * Note that all revision codes are assigned. The locationCode is also assigned.
     * The revision code is assigned the next code starting at zero for the eventCode.
     * The revision code is an inverse key within the table with the eventCode. The event
     * code should be pre-set in the location object before calling this method
     *
     * @param loc the location object
     * @param event the event code
     * @param network the network code
     * @param db the connection to the JDBC database
     * @return   locationCode the new locationCode
     * @throws SQLException on all other database errors
     */

    public static synchronized int addLocation (Location loc, int event,
            int network, Connection db) throws SQLException {
        
        PreparedStatement       insertLoc;
        SeisCalendar            arrStartDate;
        LocationArrival         thisArr;
        int                     arrivalCode, evtCode;
        int                     numArrivals;
        LinkedList<LocationArrival> arrivalsDB;
        boolean                 inDataBaseFlag; 
        Seismograph             seis;
        SeisCalendar                   calcEventtDate, newArrDate;
        LinkedList<Integer>     arrivalCodes;
        
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        // arrStartDate is the origin truncated to the minute. All arrival times below are offsets
        // from it.
        arrStartDate = new SeisCalendar(loc._originMinute);
        arrStartDate.clear(Calendar.SECOND);
        arrStartDate.clear(Calendar.MILLISECOND);
        numArrivals = loc._arrivalList.size();
        // An empty arrival list falls back to the count kept in _numArrivals. This lets a location
        // without loaded arrivals keep its arrival count.
        if (numArrivals == 0) numArrivals = loc._numArrivals;
        arrivalCode = 0;
        // The code is read before any event is created, because a new event is created with the
        // code this location is about to receive.
        int nextLocCode = getNextLocationCode(db);
        // Only a negative event code, such as NO_EVENT, creates a new event. Zero is used as
        // given. This differs from put(int eventCode, ...), which creates an event for zero as
        // well.
        if (event < 0) {
            evtCode = EventDB.addEvent (nextLocCode, loc.eventName, db);
            try {
                // A failure to link the new event to the network is only logged. The event row
                // remains, and the location is still inserted.
                EventNetworkDB.addEvent(evtCode, network, db); 
            } catch (SQLException sqle) {
                LogFile.debug("Not added to table EventNetwork: " + sqle.getMessage() + "  " + sqle.getSQLState());
            }
        } else {
            evtCode = event;
        }
        // The revision is taken after the event code is settled, so it counts only rows of the
        // event actually used.
        loc._revision = getNextRevisionCode(evtCode, db);
        
// now insert the location in the table
        insertLoc = db.prepareStatement(insertString);
        StatementChecker.push(insertLoc, "LocationDB.addLocation");
        insertLoc.setInt(LOCATION_CODE, nextLocCode);
        insertLoc.setInt(EVENT_CODE, evtCode);
        // The origin time is split in two. For 12:34:56.789, the timestamp column gets
        // 12:34:56.000 and eventms gets 789. getLocation() reassembles the two parts.
        calcEventtDate = loc.getCalcedEventDate();
        int ms = calcEventtDate.getMillisecOfSecond();
        calcEventtDate.setMillisecOfSecond(0);
        insertLoc.setTimestamp(DATE_OF_EVENT, calcEventtDate.getTimestamp());
        insertLoc.setInt(EVENT_MS, ms);
        // The uncertainty is converted from seconds to whole milliseconds, and the fraction is
        // truncated: 0.2507 s is stored as 250.
        insertLoc.setInt(EVENT_MS_UNCERTAINTY, (int) (loc._param.timeUnc * 1000f));
        insertLoc.setDouble(LONGITUDE, loc._param.longitude);
        insertLoc.setDouble(LONGITUDE_UNCERTAINTY, loc._param.longitudeUnc);
        insertLoc.setDouble(LATITUDE, loc._param.latitude);
        insertLoc.setDouble(LATITUDE_UNCERTAINTY, loc._param.latitudeUnc);
        insertLoc.setDouble(DEPTH, loc._param.depth);
        insertLoc.setDouble(DEPTH_UNCERTAINTY, loc._param.depthUnc);
        // constraints 1, 2, 3 and 4 are stored as depth restraint codes N, G, C and U
        switch (loc._constraint) {
        case 2 : 
            insertLoc.setString(DEPTH_RESTRAINT, "G");
            break;
        case 3  : 
            insertLoc.setString(DEPTH_RESTRAINT, "C");
            break;
        case 1  : 
                insertLoc.setString(DEPTH_RESTRAINT, "N");     
                break;
        case 4  : 
                insertLoc.setString(DEPTH_RESTRAINT, "U");     
                break;
        default: 
            insertLoc.setString(DEPTH_RESTRAINT, ""); 
            break;
        }
        // Initials and authority are cut to 4 characters on the loc object itself, not only in the
        // insert. "ABCDE" becomes "ABCD", and the arrivals below pick up the shortened authority
        // and initials.
        if (loc._initials.length() > 4) {
            loc._initials = loc._initials.substring(0, 4);
        }
        insertLoc.setString(INITIALS, loc._initials);
        if (loc._authority.length() > 4) {
            loc._authority = loc._authority.substring(0, 4);
        }
        insertLoc.setString(AUTHORITY, loc._authority);
        insertLoc.setTimestamp(LOCATION_DATE, loc._locationDate.getTimestamp());
        insertLoc.setBoolean(CHECKED, loc._checked);
        insertLoc.setString(ACCURACY_CODE, loc._accuracyCode);
        insertLoc.setString(PLACE_NAME, loc._place);
        insertLoc.setDouble(SD_ARRIVAL_RESIDUALS, loc._stdDev);
        insertLoc.setString(PROGRAM_NAME, loc._programName);
        insertLoc.setDouble(DISTANCE_TO_NEAREST_SG, loc._nearest);
        insertLoc.setString(NEAREST_SG_SITE, loc.nearestSgSite);
        insertLoc.setDouble(GAP_ANGLE, loc._gapAngle);
        // When no active sites can be counted from the arrival list, the numberSg value already on
        // the object is stored instead.
        int numactive = loc._arrivalList.getNumActiveSites();
        if (numactive == 0) numactive = loc.numberSg;
        insertLoc.setInt(NUMBER_SG, numactive);
        insertLoc.setInt(NUMBER_OF_ARRIVALS, numArrivals);
        if (loc._localModel == null) {
            insertLoc.setString(EARTH_MODEL, "UNKNOWN");
        } else {
            insertLoc.setString(EARTH_MODEL, loc._localModel.getName()); 
        }
        insertLoc.setString(SOURCE_TYPE, loc._sourceType);
        insertLoc.setString(DEPENDENCE, loc._dependence);
        insertLoc.setString(QUALITY, loc._quality);
        insertLoc.setString(EFFECT, loc._effect);
        insertLoc.setInt(REVISION, loc._revision);
        insertLoc.setDouble(LOCAL_TIME_OFFSET, loc._localTimeOffset);
        // Magnitude and magnitude type are stored only when the type starts with "M"; otherwise
        // both are stored as null. The magnitude is rounded to one decimal: 3.46 becomes 3.5.
        if (loc._locMagType.startsWith("M")) {
            double lm  = (double) Math.round(loc._locationMag*10.) / 10.;
            insertLoc.setDouble(LOCATION_MAGNITUDE, lm);
            insertLoc.setString(LOCATION_MAGNITUDE_TYPE, loc._locMagType);
        } else {
            insertLoc.setNull(LOCATION_MAGNITUDE, Types.DOUBLE);
            insertLoc.setNull(LOCATION_MAGNITUDE_TYPE, Types.VARCHAR);
        }
        insertLoc.setDouble(MAXIMUM_OBSERVED_INTENSITY, loc._maxIntensity);
       
        insertLoc.executeUpdate(); 
        insertLoc.close();
        StatementChecker.pop(insertLoc);
// add locationCode and eventCode to global Location object, loc.
// At the end of the method, these fields are returned to the caller.
        if (loc._comment != null)  LocationCommentsDB.addComment(nextLocCode, loc._comment, db);        
        if (loc._seisList != null && ! loc._seisList.isEmpty()) {
            
            for(Object _seisList : loc._seisList) {
                seis = (Seismograph) _seisList;
                if (seis.getMagnitudeList() == null) {
                    continue;
                }
                for (int j = 0; j < seis.getMagnitudeList().size(); j++) {
                    Magnitude magnitude = seis.getMagnitudeList().get(j);
                    if (magnitude != null)  MagnitudeDB.addMagnitude(nextLocCode, magnitude, db);
                }
            }
        }
// now do the arrivals      
        inDataBaseFlag = false;
        arrivalsDB = new LinkedList<LocationArrival>();
        arrivalCodes = new LinkedList<Integer>();
        if (loc._arrivalList != null) {
    // first check if  the arrivals are in the database. If they are NOT we will add them now
            for (LocationArrival arrival : loc._arrivalList) {
                thisArr = arrival;
                    /* create the location arrival date from the location object origin hour
                    */
                newArrDate = new SeisCalendar(arrStartDate);
                // Each arrival's absolute time is the origin minute plus its observed offset in
                // seconds. With an origin minute of 12:34 and an obsTime of 65.25, the time is
                // 12:35:05.250. Any fraction of a millisecond is truncated by the int cast.
                newArrDate.addMilliseconds( (int)(thisArr.getObsTime() * 1000f));
                thisArr.setOperator(loc._authority);
                thisArr.setSiteCode (thisArr.getSeismograph().getCode());
                thisArr.phase = thisArr.phase;
                thisArr.setTime(newArrDate);
                thisArr.setTimeUnc(thisArr.getTimeUnc());
            //  setTimeResidual ... missing
                thisArr.fTimeOfPick = loc._locationDate;
                thisArr.authorityInitials = loc._authority;
                thisArr.pickerInitials = loc._initials; 
                arrivalsDB.clear();
                arrivalCodes.clear();
                // Arrivals already stored for this site at exactly this time are looked up. A
                // stored arrival is reused only if its time, site code and trimmed phase name all
                // match.
                ArrivalDB.getLocationArrivals (db, thisArr.getSeismograph().getCode(),
                    thisArr.getAbsoluteTime(), thisArr.getAbsoluteTime(), arrivalsDB, arrivalCodes);
                for (int j = 0; j < arrivalsDB.size(); j++) {

                    if ( arrivalsDB.get(j).getTime().equals(thisArr.getAbsoluteTime()) &&
                                    arrivalsDB.get(j).getSiteCode().equals(thisArr.getSeismograph().getCode()) &&
                                    arrivalsDB.get(j).phase.trim().equals(thisArr.getPhaseName().trim())) {
                        arrivalCode = arrivalCodes.get(j);
                        inDataBaseFlag = true;
                        break;
                    }
                }
    // if, after looking through all the arrivals in the database this is not found, we will add this arrival to the database
                if (! inDataBaseFlag) {
                    // An arrival with no matching stored row is inserted, and its new code is
                    // linked below.
                    arrivalCode = ArrivalDB.addArrival(thisArr, db);
                }
                // The flag is reset for every arrival, so one arrival's match cannot carry over to
                // the next.
                inDataBaseFlag = false;
                // An arrival code of 0 counts as a failed save. The exception is raised after the
                // location row and any earlier arrival links have been written, and this method
                // does not remove them.
                if (arrivalCode == 0) {
                    throw new SQLException("Database error when saving arrivals. Location NOT saved");
                }
                // Active arrivals go to the LocationArrival link table and inactive ones to the
                // deferred table. getLocation() reads the two tables back and sets the active flag
                // to match.
                if (thisArr.isActive()) {
                    LocationArrivalDB.addLocationArrival(nextLocCode, arrivalCode, db);
                } else {
                    LocationArrivalDeferredDB.addLocationArrivalDeferred( nextLocCode, arrivalCode, db);
                }
            }      
        }
        addLocationDateUTC(nextLocCode, db);
        // The caller's object gets the assigned codes only after everything has been written. On
        // an exception it keeps its old codes.
        loc._locationCode = nextLocCode;
        loc._eventCode = evtCode;
        return nextLocCode;
    }
    
    /**
     *deletes the location with 'locationCode' from the database
     * @param locationCode the location code to be deleted
     * @param db the connection to the database
     * @throws SQLException on all database errors
     */
    
    public static void deleteLocation(int locationCode, Connection db) throws SQLException {
        
        int theEventCode;
        PreparedStatement delete;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        // The event code is read before the delete, because the event's best location has to be
        // recomputed once the row is gone.
        theEventCode = getEventCode(locationCode, db);

        // Rows in the magnitude, arrival link and comment tables that are keyed by the location
        // code are removed before the location row itself.
        MagnitudeDB.deleteMagnitude(locationCode, db);
        LocationArrivalDB.deleteLocationArrival(locationCode, db);
        LocationArrivalDeferredDB.deleteLocationArrivalDeferred(locationCode, db);
        LocationCommentsDB.deleteLocationComments(locationCode, db);
        delete = db.prepareStatement("delete from " + table + " where locationCode = " + locationCode);
        StatementChecker.push(delete, "LocationDB.deleteLocation");
        delete.executeUpdate();
        delete.close();  
        StatementChecker.pop(delete);
    
    //  we now must make sure that the BEST location is set for this  event.
    //  We do this here.
        EventDB.autoSetBestLocation(theEventCode, db);
    }
    /**
     * puts the location info for a location into the database. The location code, event code
     * and revision are taken from the location object; the offsets are added to the
     * location code and event code.
     *
     * @param locOffset an integer increment to add to the locationCode field
     * @param evtOffset an integer increment to add to the  eventCode field
     * @param location the location object
     * @param db    the connection to the SQL database
     * @throws SQLException in all database error
     */
    
    public static void put (Location location, int locOffset, int evtOffset, Connection db) throws SQLException {
        
        int                     locationCode;

        PreparedStatement       insertLocation;
        
        SeisCalendar            arrivalStartDate, newArrivalDate;
        
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        arrivalStartDate        = new SeisCalendar(location._originMinute);
        newArrivalDate        = null;
        arrivalStartDate.clear(Calendar.SECOND);
        arrivalStartDate.clear(Calendar.MILLISECOND);
        
        insertLocation = db.prepareStatement(insertString);
        StatementChecker.push(insertLocation, "LocationDB.addLocation");
        locationCode = location._locationCode;
        // Offsets are added to the stored location and event codes, so that rows can be merged
        // into a table that already holds lower codes.
        insertLocation.setInt(LOCATION_CODE, locationCode + locOffset);
        insertLocation.setInt(EVENT_CODE, location._eventCode + evtOffset);
        // As in addLocation(), the milliseconds are zeroed before the timestamp is bound and are
        // written to eventms.
        SeisCalendar eventDate = location.getCalcedEventDate();
        int ms = eventDate.getMillisecOfSecond();
        eventDate.setMillisecOfSecond(0);
        insertLocation.setTimestamp(DATE_OF_EVENT, eventDate.getTimestamp());
        insertLocation.setInt(EVENT_MS, ms);
        insertLocation.setInt(EVENT_MS_UNCERTAINTY, (int) (location._param.timeUnc * 1000f));
        insertLocation.setDouble(LONGITUDE, location._param.longitude);
        insertLocation.setDouble(LONGITUDE_UNCERTAINTY, location._param.longitudeUnc);
        insertLocation.setDouble(LATITUDE, location._param.latitude);
        insertLocation.setDouble(LATITUDE_UNCERTAINTY, location._param.latitudeUnc);
        insertLocation.setDouble(DEPTH, location._param.depth);
        insertLocation.setDouble(DEPTH_UNCERTAINTY, location._param.depthUnc);
        // The mapping here is 1 to N, 2 to G, 3 to C, 4 to U, and 0 to an empty code. Other
        // values leave the parameter unbound.
        switch (location._constraint) {
            case 1  :
                insertLocation.setString(DEPTH_RESTRAINT, "N");  
                break;
            case 2  :
                insertLocation.setString(DEPTH_RESTRAINT, "G");
                break;
            case 3 :
                insertLocation.setString(DEPTH_RESTRAINT, "C");
                break;
            case 4 :
                insertLocation.setString(DEPTH_RESTRAINT, "U");
                break;
            case 0:
                insertLocation.setString(DEPTH_RESTRAINT, "");
                break;

            default: break;
        }
        insertLocation.setString(INITIALS, location._initials);
        insertLocation.setString(AUTHORITY, location._authority);
        // A missing location date is replaced with the current UTC time on the object itself, and
        // the object is marked as UTC.
        if (location._locationDate == null) {
            location._locationDate = (new SeisCalendar()).getUtcTime();
            location._isLocationDateUTC = true;
        }   
        
        insertLocation.setTimestamp(LOCATION_DATE, location._locationDate.getTimestamp());
        insertLocation.setBoolean(CHECKED, location._checked);
        
        insertLocation.setString(ACCURACY_CODE, location._accuracyCode);
        
        insertLocation.setString(PLACE_NAME, location._place);
        insertLocation.setDouble(SD_ARRIVAL_RESIDUALS, location._stdDev);
        insertLocation.setString(PROGRAM_NAME, location._programName);
        insertLocation.setDouble(DISTANCE_TO_NEAREST_SG, location._nearest);
        insertLocation.setString(NEAREST_SG_SITE, location.nearestSgSite);
        insertLocation.setDouble(GAP_ANGLE, location._gapAngle);
        // Both counts are taken from the arrival list, without the fallbacks addLocation() uses.
        insertLocation.setInt(NUMBER_SG, location._arrivalList.getNumActiveSites());
        insertLocation.setInt(NUMBER_OF_ARRIVALS, location._arrivalList.size());
        if (location._localModel == null)
        {
            insertLocation.setString(EARTH_MODEL, "UNKNOWN");
        }
        else
        {
            insertLocation.setString(EARTH_MODEL, location._localModel.getName()); 
        }
        insertLocation.setString(SOURCE_TYPE, location._sourceType);
        insertLocation.setString(DEPENDENCE, location._dependence);
        insertLocation.setString(QUALITY, location._quality);
        insertLocation.setString(EFFECT, location._effect);
        insertLocation.setInt(REVISION, location._revision);
        
       insertLocation.setDouble(LOCAL_TIME_OFFSET, location._localTimeOffset);
    
        if (location._locMagType.startsWith("M")) {
            double lm  = (double) Math.round(location._locationMag*10.) / 10.;
            insertLocation.setDouble(LOCATION_MAGNITUDE, lm);
            insertLocation.setString(LOCATION_MAGNITUDE_TYPE, location._locMagType);
        } else {
            insertLocation.setNull(LOCATION_MAGNITUDE, Types.DOUBLE);
            insertLocation.setNull(LOCATION_MAGNITUDE_TYPE, Types.VARCHAR);
        }
            
        insertLocation.setDouble(MAXIMUM_OBSERVED_INTENSITY, location._maxIntensity);
        
        
        insertLocation.executeUpdate(); 
        insertLocation.close();   
        StatementChecker.pop(insertLocation);
        addLocationDateUTC(location._locationCode + locOffset, db);
    }
    
    /**
     * returns the locationCode after puttting in the database. Note that all revision codes are assigned.
     * The locationCode is also assigned. The revision code is assigned the next code
     * starting at zero for the eventCode. The revision code is an inverse key within
     * the table with the eventCode.
     * 
     * @param eventCode the event code; a new event is created if it is not positive
     * @param t event time
     * @param lat latitude of hypocenter
     * @param lon longitude of hypocenter
     * @param depth depth
     * @param mag  magnitude
     * @param magType magnitude type, value is usually "ML"
     * @param user  unique code (?) for the user doing this
     * @param programName calculation program etc
     * @param quality constant
     * @param nearest nearest city if the Region is unavailable
     * @param arrs list of arrivals
     * @param db the connection to the database
     * @param authority punched database code for the operator
     * @return  locationCode
     * @throws SQLException on all db errors
     */
    
    public static int put (int eventCode, SeisCalendar t, double lat, double lon,
        double depth, double mag, String magType, String user, String authority,
        String programName, String quality, String nearest,
        ArrayList<Arrival> arrs, Connection db) throws SQLException {
        
        int                     evtCode, locationCode, revision, narrs;
        PreparedStatement       insertLocation;
        Place                   p;
        SeisCalendar            now;
        int                     arrCode;
        double                  lm;
        
        LogFile.debug("start LocationDB.put");
                
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        
        // The code is read before the event is created, because a new event is created with this
        // location code.
        locationCode    = getNextLocationCode(db);
        // When no place name is given, the nearest place name from PlacesDB is used. "Unknown" is
        // used when there is no place or it has no name.
        if (nearest == null) {
            p = PlacesDB.nearestPlace(lat, lon, 7, db);
            if (p == null)  {
                nearest = "Unknown";
            } else {
                nearest = p.getName();
            }
            if (nearest == null) nearest = "Unknown";
        }
        // Any event code of zero or less creates a new event named after the place.
        if (eventCode <= 0)  evtCode = EventDB.addEvent(locationCode, nearest, db);
        else evtCode = eventCode;
        
        revision = getNextRevisionCode(evtCode, db);
        
        insertLocation = db.prepareStatement(insertString);
        StatementChecker.push(insertLocation, "LocationDB.addLocation");
        insertLocation.setInt(LOCATION_CODE, locationCode);
        insertLocation.setInt(EVENT_CODE, evtCode);
        insertLocation.setTimestamp(DATE_OF_EVENT, t.getTimestamp());
        insertLocation.setInt(EVENT_MS, t.getMillisecOfSecond());
        insertLocation.setInt(EVENT_MS_UNCERTAINTY, 0);
        insertLocation.setDouble(LONGITUDE, lon);
        insertLocation.setDouble(LONGITUDE_UNCERTAINTY, 0.0);
        insertLocation.setDouble(LATITUDE, lat);
        insertLocation.setDouble(LATITUDE_UNCERTAINTY, 0.0);
        insertLocation.setDouble(DEPTH, depth);
        insertLocation.setDouble(DEPTH_UNCERTAINTY, 0.0);
        // The restraint is fixed at C, which reads back as constraint 3 with 3 parameters.
        insertLocation.setString(DEPTH_RESTRAINT, "C");
        insertLocation.setString(INITIALS, user);
        insertLocation.setString(AUTHORITY, authority);
        now = new SeisCalendar();
        // The location date is always the current time in UTC.
        insertLocation.setTimestamp(LOCATION_DATE, now.getUtcTime().getTimestamp());
        insertLocation.setBoolean(CHECKED, false);
        insertLocation.setString(ACCURACY_CODE, "EX");
        insertLocation.setString(PLACE_NAME, nearest);
        insertLocation.setDouble(SD_ARRIVAL_RESIDUALS, 0.0);
        insertLocation.setString(PROGRAM_NAME, programName);
        insertLocation.setDouble(DISTANCE_TO_NEAREST_SG, 0.0);
        insertLocation.setString(NEAREST_SG_SITE, "");
        insertLocation.setDouble(GAP_ANGLE, 0.0);
        insertLocation.setInt(NUMBER_SG, 0);
        narrs = 0;
        if (arrs != null) narrs = arrs.size();
        insertLocation.setInt(NUMBER_OF_ARRIVALS, narrs);
        insertLocation.setString(EARTH_MODEL, "UNKNOWN");
        insertLocation.setString(SOURCE_TYPE, "U");
        insertLocation.setString(DEPENDENCE, "U");
        insertLocation.setString(QUALITY, "I");
        insertLocation.setString(EFFECT, "U");
        insertLocation.setInt(REVISION, revision);
        
        insertLocation.setDouble(LOCAL_TIME_OFFSET, 0);
        
        // The magnitude is rounded to one decimal: 4.26 becomes 4.3. It is bound whatever the
        // magnitude type.
        lm  = (double) Math.round(mag*10.) / 10.;
        insertLocation.setDouble(LOCATION_MAGNITUDE, lm);
        insertLocation.setString(LOCATION_MAGNITUDE_TYPE, magType);
        insertLocation.setDouble(MAXIMUM_OBSERVED_INTENSITY, 0);
        insertLocation.executeUpdate(); 
        insertLocation.close();
        StatementChecker.pop(insertLocation);
        if (arrs != null) {
            for (Arrival arr : arrs) {
                
                // Arrivals are inserted without first looking for a matching stored arrival, and
                // every one is linked as active.
                arrCode = ArrivalDB.addArrival(arr, db);
                LocationArrivalDB.addLocationArrival (locationCode, arrCode, db);
            }    
        }
        LogFile.debug("end LocationDB.put");
        System.out.println("end LocationDB.put");
        addLocationDateUTC(locationCode, db);
        return locationCode;
    }
    
    /**
     * This marks the location date of a freshly inserted location as UTC. With a null connection
     * it returns quietly, and any SQL error is printed rather than thrown.
     */
    public static void addLocationDateUTC(int locCode, Connection db) {
       LogFile.debug("start LocationDB.insertLocationDateUTC");
       
       if (db == null)
           return;
       
       try {
           LocationDateUtcDB.setToUtc(locCode, db);
       } catch (SQLException ex) {
           System.out.println(ex.getMessage());
           System.out.println(Arrays.toString(ex.getStackTrace()));
           System.out.println("Exception in LocationDB.addLocationDateUTC");
       }
    }
    
   /** 
    *<p>
    * Update a Location in the database using information from the Java Location object.
    * The fields updated the following fields. All other fields are ignored. 
    * <ul>
    * <li>	accuracyCode : the quality code describing the reading accuracy	 
    * <li>	eventms : millisecond part of the time of the earthquake	
    * <li> sdArrivalResiduals : The standard deviation of the arrival residuals
    * <li> numberSg : The number of seismograph stations actively used in the reading
    * <li> numberofArrivals : the number of arrivals used attached to the Location
    * <li> dateofEvent : the date and time of the earthquake
    * <li> maximumObservedIntensity : the local maximum observed shaking level
	*<li> authority : the authority for the location
	*<li> initials : the initials of the person who called the event
 * </ul>
 *
 * @param loc the location object
 * @param  db the connection Objec
   * @throws SQLException on any JDBC error or on the table being unavailable
 */

    public static void updateLocationCustom (Location loc, Connection db) throws SQLException {
        
        PreparedStatement statement;
        // The row must match both eventCode and locationCode. If either differs, no row changes
        // and no exception is raised.
        final String UPDATESTRING1 = "UPDATE " + table + 
            " SET accuracyCode = ?, eventms = ?, sdArrivalResiduals = ?, " +
            "numberSg = ?, numberOfArrivals = ?, dateOfEvent = ?, " +
            "maximumObservedIntensity = ?, authority = ?, initials = ? WHERE " + 
            eventCode + " =? AND " + locationCode + " = ?";
        
        SeisCalendar t;
        if (db == null) {
            throw new SQLException("No connection to Database");
        }
        statement   = db.prepareStatement(UPDATESTRING1);
        StatementChecker.push(statement, "locationDB.changeEventCode");
        // t provides both eventms and the dateOfEvent timestamp, so the two columns come from the
        // same computed origin.
        t = loc.getCalcedEventDate();
        statement.setString      (1,    loc._accuracyCode);
        statement.setInt   (2,    t.getMillisecOfSecond());
        statement.setFloat (3,    loc._stdDev);
        statement.setInt   (4,    loc.numberSg);
        // The arrival count comes from _numArrivals, not from the size of the arrival list.
        statement.setInt   (5,    loc._numArrivals);
        statement.setTimestamp    (6,    t.getTimestamp());
        statement.setInt   (7,    loc._maxIntensity);
        statement.setString    (8,    loc._authority);
        statement.setString    (9,    loc._initials);
        statement.setInt   (10,    loc._eventCode);
        statement.setInt    (11,    loc._locationCode);
        
        try {
            statement.execute();
        } catch (SQLException sqle) {
            statement.close();
            StatementChecker.pop(statement);
            throw new SQLException("Record Not found.");
        }  
        statement.close();
        StatementChecker.pop(statement);
    }

}
