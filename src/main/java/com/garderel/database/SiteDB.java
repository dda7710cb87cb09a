/*
 * Converts rows of the site table into Seismograph objects and writes them back, with two static
 * caches that are shared across the process. Lookups by code go through getSiteNoDatabase, and on
 * a miss getSites loads the whole table into fHash. The range searches work over fAliveHash, which
 * getAliveSites fills with sites whose end date has not passed and which have at least one status
 * record from HealthDB. Each row-reading query turns its rows into objects with
 * getSite(ResultSet), which needs the table's columns in their stored order. The insert methods
 * add the new site to fHash, while update and delete drop both caches and the remembered
 * connection so the next read reloads them.
 */
package com.garderel.database;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Seismograph;
import com.garderel.sitestatus.NamedSiteStatus;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SiteDB
{
	/**
	 * Every site row, keyed by trimmed upper-case code, built by getSites; null means not yet
	 * loaded or dropped after a write.
	 */
	private static HashMap<String,Seismograph> fHash = null;
	/**
	 * Connection that the caches were last built from; a call with any other connection discards
	 * the cache before using it, and both caches share this one field.
	 */
	private static Connection fHashDb = null;
	
	/**
	 * Sites still in service that have a status record, built by getAliveSites and used by the
	 * range searches.
	 */
	private static HashMap<String,Seismograph> fAliveHash = null;
	
	/**
	 * One-based column positions of the site table in the order of FIELDS, matching the indexes
	 * getSite reads by position.
	 */
	private static final int SITE                 = 1;
	private static final int LONGITUDE            = 2;
	private static final int LATITUDE             = 3;
	private static final int ELEVATION            = 4;
	private static final int SENSITIVITY_FACTOR_1 = 5;
	private static final int SENSITIVITY_FACTOR_2 = 6;
	private static final int START_DATE           = 7;
	private static final int END_DATE             = 8;
	private static final int OPERATOR             = 9;
	private static final int OWNER                = 10;
	private static final int LOCATION             = 11;
	private static final int AUTOMATIC             = 12;
	
	
	/**
	 * Eleven insert columns; the parameter indexes in insert and insertAsAutoSite follow this
	 * order, so a new column must be added here and at the same index there.
	 */
	static final String FIELDS = "site, longitude, latitude, elevation, sensitivityFactor1, sensitivityFactor2, " +
		               "startdate, endDate, operator, owner, location";

	public static final String SEEDLINK_SITES = "SEED";
	/**
	 * Appended to "select * from site" in getSiteList; it holds one placeholder, which is bound to
	 * the authority code.
	 */
	static final       String USERS_JOIN    = 
	" s LEFT JOIN authsite auth on s.site = auth.sitecode where auth.authcode=? || owner='" +
	SEEDLINK_SITES + "'";


	
	/**
	 * Reads only the cache and never queries; returns null when the cache is unloaded or has no
	 * entry, and throws for a null code.
	 */
	public static Seismograph getSiteNoDatabase(String siteCode)
		throws SQLException
	{
		if ( siteCode == null )
			throw new SQLException ( "getSite's siteCode is null" );
	
		// The lookup trims the code but keeps its case, while getSites stores upper-case keys, so
		// the caller's code must already be upper case to match.
		if ( fHash != null )
		{	
			Seismograph sg = fHash.get ( siteCode.trim() );
			// Hands back the result of clone rather than the cached instance.
			if ( sg != null )
				sg = (Seismograph)sg.clone();
			
			return sg;	
		}
		
		return null;	

	}
	
	/**
	 * Tries the cache first and loads the table only on a miss; a null connection is an error only
	 * when that load is needed.
	 */
	public static Seismograph getSite (String siteCode, Connection conn )
		throws SQLException
	{
		Seismograph seis = getSiteNoDatabase( siteCode );
		
		// If the cache was already built from this same connection, getSites returns it unchanged,
		// so a code missing from it still ends as null.
		if ( seis == null )
			{
			// fills the static site hash for use next trip 
			if ( conn == null )
				throw new SQLException ( "getSite's database connection is null" );
			else
				{
				getSites(  conn );
				seis = getSiteNoDatabase( siteCode );
				}	
			}
			
	   return seis;
				
	}

	/**
	 * Same lookup as the Connection overload, but opens a connection from the SeisDB only on a
	 * cache miss and releases it afterwards.
	 */
	public static Seismograph getSite (String siteCode, SeisDB db )
		throws SQLException
	{
		Seismograph seis = getSiteNoDatabase( siteCode );
	
		if ( seis == null )
			{
			// fills the static site hash for use next trip 
			Connection conn = db.connect();
			if ( conn == null )
				throw new SQLException ( "getSite's database connection is null" );
			else
				{
				// The finally block makes sure disconnect runs even when the load or lookup
				// throws.
				try
					{
					getSites( conn);
					seis = getSiteNoDatabase( siteCode );
					}
				finally
					{
					db.disconnect();
					}
				}		
			}
	
       return seis;
			
	}
	
	/**
	 * Builds one Seismograph from the current row without advancing the cursor; the caller
	 * positions the result set.
	 */
	public static Seismograph getSite ( ResultSet result )
		throws SQLException
	{
	
		String siteCode  = result.getString ( "site"  );
		String operator  = result.getString ( "operator"  );
		String owner     = result.getString ( "owner"  );
		String location  = result.getString ( "location"  );

		float longitude  = result.getFloat  ( "longitude"  );
		// Latitude through end date are read by position, so the query must return them as columns
		// 3 to 8 in that order, which select * on the site table supplies.
		float latitude   = (float)result.getDouble( 3 );
		float elevation  = (float)result.getDouble( 4 ) ;
		float sensitivityFactor1 = (float)result.getDouble( 5 );
		float sensitivityFactor2 = (float)result.getDouble( 6 );
		
		SeisCalendar startDate = SeisDB.getTimeStampResult ( result, 7 ); 

		SeisCalendar  endDate = SeisDB.getTimeStampResult ( result, 8 ); 
		
		// A null date only prints a warning; the site is still built with that null calendar.
		if ( (startDate == null) || ( endDate == null))
			{
			System.out.println ( "BAD DATE IN DB FOR STATION: " + siteCode );
			}
			
		// getBoolean throws when the column is absent and returns false for SQL NULL, so both
		// cases leave auto false.
		boolean auto = false;
		
		// the automatic column may be missing; treat that as not automatic
		try
			{
			auto = result.getBoolean ( "automatic" );

			}
		catch ( SQLException e )
			{
			
			}
			
		// Set up base seismo
		Seismograph seis = new Seismograph ( operator, 
		                                     owner,
		                                     siteCode,
		                                     latitude,
		                                     longitude,
		                                     elevation,
		                                     sensitivityFactor1,
		                                     sensitivityFactor2,
		                                     startDate,
		                                     endDate,
		                                     location );
		// The constructor takes no automatic flag, so it is set afterwards.
		if ( auto )
			{
			seis.setToAuto();
			}
		
		return seis;
	}
	
	public static ArrayList<Seismograph> getSiteList( Connection conn )
		throws SQLException
	{
		return getSiteList ( conn, null );
	}
	
	// returns all sites, but if an authority is supplied, only the sites of that authority
	// and the seedlink sites are returned
	public static ArrayList<Seismograph> getSiteList( Connection conn, String authority )
		   throws SQLException
	{
		// With a null authority every row is returned; otherwise the join clause narrows the rows
		// and the authority is bound to its placeholder.
		if ( conn == null )
		{
			throw new SQLException ( "No connection to Database" );
		}
	
		String selectString = "select * from site";
		if ( authority != null )
			selectString += USERS_JOIN;
		PreparedStatement selectSites = conn.prepareStatement ( selectString );
		StatementChecker.push ( selectSites, "SiteDB.getSiteList" );
		
		if ( authority != null )
			selectSites.setString(1, authority);
		
	
		ArrayList<Seismograph> sites = new ArrayList<Seismograph>();
		ResultSet result = null;
		try
		{
			result = selectSites.executeQuery();
			StatementChecker.push( result, "SiteDB.getSiteList" );
	
			while ( result.next() )
			{
				// A row that fails conversion is logged and skipped, so the list can be shorter
				// than the row count.
				try
				{
					sites.add( getSite( result ) );
				}
				catch (SQLException e )
				{
					LogFile.debug( "Error in getSiteList.getSite: " + result );
					LogFile.debug( e.getMessage() );
					e.printStackTrace( System.out );
				}
				
			}
		}
		catch (SQLException ex)
		{
			// Query failures close the statement and are rethrown as a new SQLException carrying
			// the original's text.
			Logger.getLogger(SiteDB.class.getName()).log(Level.SEVERE, null, ex);
			Utils.closeResultsAndPrep(result, selectSites);
			throw new SQLException( ex.toString() );
		}
	
		Utils.closeResultsAndPrep(result, selectSites);
		return sites;
	
	}
		
	/**
	 * Returns the codes as a map from each trimmed code to itself, so it serves as a set and
	 * duplicates collapse into one entry.
	 */
	public static HashMap<String,String> getSitenames( Connection conn )
		throws SQLException
	{
		if ( conn == null )
			{
			throw new SQLException ( "No connection to Database" );
			}
	
		String selectString = "select site from site";
		PreparedStatement selectSites = conn.prepareStatement ( selectString );
		StatementChecker.push ( selectSites, "SiteDB.getSitenames" );
	
		// Capacity 200 rounds up to 256 buckets, and with load factor .25 the map first resizes
		// after 64 entries.
		HashMap<String,String> hash = new HashMap<String,String>( 200, .25f );
		ResultSet result = null;
		try
			{
			result = selectSites.executeQuery();
			StatementChecker.push( result, "SiteDB.getSitenames" );
	
			while ( result.next() )
				{
				String siteCode = result.getString ( "site" );
				siteCode = siteCode.trim();
				
				hash.put ( siteCode, siteCode );
			}
		}
		catch (SQLException ex)
		{
			Logger.getLogger(SiteDB.class.getName()).log(Level.SEVERE, null, ex);
			Utils.closeResultsAndPrep(result, selectSites);
			throw new SQLException( ex.toString() );
		}
		Utils.closeResultsAndPrep( result, selectSites );

		return hash;
	}
	
	/**
	 *  Returns a list of sites close to the closestSite around radiusKm.
	 *  
	 */
	private static String _closest = null;
	/**
	 * Single-entry memo for the code-based getSitesInRange: last code, last radius and last
	 * result; insert, update and delete do not reset it.
	 */
	private static LinkedList<Seismograph> _inRange = null;
	private static double _closeRadius = 0.;
	
	/**
	 * A repeat call with the same code and radius returns the same list instance, so callers that
	 * modify it change the memo.
	 */
	public static LinkedList<Seismograph> getSitesInRange(Connection conn, String closestSite, double radiusKm) 
		throws SQLException 
	{
		// An unknown code stores a null result, and because a null _inRange never counts as a hit,
		// such calls always repeat the lookup.
		if ( ( closestSite != null ) && closestSite.equals(_closest) &&
		     ( _closeRadius == radiusKm ) && ( _inRange != null ) )
			return _inRange;
		
		Seismograph site = getSite( closestSite, conn );
		LinkedList<Seismograph> sites = null;
		
		if ( site != null )
		{
			double latitude = site.getPosition().getLatitude();
			double longitude = site.getPosition().getLongitude();
			
			sites = getSitesInRange ( conn, latitude, longitude, radiusKm );
		}
		
		_closest = closestSite;
		_closeRadius = radiusKm;
		_inRange = sites;

		return sites;
	}
	
	public static LinkedList<Seismograph> getSitesInRange(Connection conn, double latitude, double longitude, double radiusKm) 
		throws SQLException 
	{
		GeoPosition geo = new GeoPosition();
		geo.setGeo (latitude, longitude);
		
		return getSitesInRange ( conn, geo, radiusKm );
	}

	/**
	 * Scans the alive-site cache, not the whole table, so ended sites and sites with no status
	 * record are never returned.
	 */
	public static LinkedList<Seismograph> getSitesInRange (Connection conn, GeoPosition pos, double radiusKm) 
		throws SQLException 
	{
		Collection all = getAliveSites( conn ).values();
		LinkedList<Seismograph> chosen = new LinkedList<Seismograph>();

		for (Iterator iter = all.iterator(); iter.hasNext();) 
			{
			Seismograph site = (Seismograph) iter.next();
			
			double distance = site.getPosition().getDistance( pos );
			// The test is inclusive: with radiusKm 50, a site exactly 50.0 km away is kept and one
			// at 50.1 km is not.
			if (distance <= radiusKm) 
			{
				chosen.add ( site );
			}
			}

		return chosen;

	}

	/**
	 *  Returns a list of sites close to the closestSite around radiusKm.
	 *  
	 */
	public static LinkedList<Seismograph> getSitesInRangeAfterTime(Connection conn, String closestSite, double radiusKm, SeisCalendar cal) 
		throws SQLException 
	{
		Seismograph site = getSite( closestSite, conn );
		
		GeoPosition pos = null;
		if ( site != null )
		{
			pos = site.getPosition();
		}

		return getSitesInRangeAfterTime ( conn, pos, radiusKm, cal );
	}

	/**
	 * A null position, as when the code overload cannot find its site, gives an empty list instead
	 * of an error.
	 */
	public static LinkedList<Seismograph> getSitesInRangeAfterTime (Connection conn, GeoPosition pos, double radiusKm, SeisCalendar cal ) 
		throws SQLException 
	{
		
		LinkedList<Seismograph> chosen = new LinkedList<Seismograph>();

		if ( pos != null )
		{
			Collection all = getAliveSites( conn ).values();

			for (Iterator iter = all.iterator(); iter.hasNext();) 
			{
				Seismograph site = (Seismograph) iter.next();
				
				double distance = site.getPosition().getDistance( pos );
				if ((distance <= radiusKm) )
					{
					// Runs one HealthDB query per site inside the radius, and keeps the site only
					// when its newest status time is strictly after cal.
					NamedSiteStatus ns = HealthDB.getMostRecent( site.getCode(), conn );
					if ( ns.fTime.after( cal ) )
						chosen.add( site );
					}
				}
			
		}

		return chosen;

	}
	
	/**
	 * Returns only codes of sites whose end date is later than the moment of the call, inside an
	 * inclusive longitude and latitude box.
	 */
	public static ArrayList<String> getSiteNamesInBoundary( Rectangle2D.Double bounds, Connection conn )
		   throws SQLException
	{
		String selectString = "select site from site where longitude between ? and ? " +
			    "and latitude between ? and ? and endDate > ?";
		
		PreparedStatement selectSites = conn.prepareStatement( selectString );
		StatementChecker.push( selectSites, "SiteDB.getSiteNamesInBoundary" );
		
		// The rectangle's x and width are longitude and its y and height are latitude; for example
		// x -10, width 5 gives longitude between -10 and -5.
		selectSites.setDouble( 1, bounds.x );
		selectSites.setDouble( 2, bounds.x + bounds.width );
		selectSites.setDouble( 3, bounds.y );
		selectSites.setDouble( 4, bounds.y + bounds.height );
		
		// The current time is bound as a Timestamp parameter, unlike getAliveSites, which embeds
		// the time as text.
		selectSites.setTimestamp( 5, new Timestamp ( System.currentTimeMillis() ) );
	
		ArrayList<String> sites = new ArrayList<String>();
		ResultSet result = null;
		try
		{
			result = selectSites.executeQuery();
			StatementChecker.push( result, "SiteDB.getSiteNamesInBoundary" );
	
			while ( result.next() )
			{
				String siteCode = result.getString ( "site" );
				sites.add ( siteCode );
			}
		}
		catch (SQLException ex)
		{
			Logger.getLogger(SiteDB.class.getName()).log(Level.SEVERE, null, ex);
			Utils.closeResultsAndPrep(result, selectSites);
			throw new SQLException( ex.toString() );
		}
	
		Utils.closeResultsAndPrep(result, selectSites);
		return sites;
	
	}
	
		/**
		 * Groups every site in the box, ended or not, into lists keyed by operator, with ended
		 * sites under the key "closed".
		 */
		public static HashMap<String,ArrayList<Seismograph>> getSitesInBoundary( Rectangle2D.Double bounds, 
		                                                                         Connection conn )
		   throws SQLException
	{
		String selectString = 
		 "select * from site where longitude between ? and ? " +
			    "and latitude between ? and ?";
		PreparedStatement selectSites = conn.prepareStatement( selectString );
		StatementChecker.push( selectSites, "SiteDB.getSiteNamesInBoundary" );
		
		selectSites.setDouble( 1, bounds.x );
		// getMaxX and getMaxY equal x plus width and y plus height, so the box is the same as in
		// getSiteNamesInBoundary.
		selectSites.setDouble( 2, bounds.getMaxX() );
		selectSites.setDouble( 3, bounds.y );
		selectSites.setDouble( 4, bounds.getMaxY() );
	
		HashMap<String,ArrayList<Seismograph>> operators = new HashMap<String,ArrayList<Seismograph>>();
		ResultSet result = null;
		try
		{
			result = selectSites.executeQuery();
			StatementChecker.push( result, "SiteDB.getSitesInBoundary" );
	
			while ( result.next() )
			{
				try {
					Seismograph site = SiteDB.getSite( result );
					String key = null;
					ArrayList<Seismograph> sites = null;
					// closed sites are grouped together, open ones by operator
					if ( ( site.getEndCal() != null ) && site.getEndCal().before( new SeisCalendar() ) )
						{
						// For example, two open sites run by operator X and one whose end date
						// passed last year give {"X": two sites, "closed": one site}.
						key = "closed";
						sites = operators.get( key );
						}
					else
						{
						// A null operator is kept under the null key, which HashMap allows.
						key = site.getOperator();
						sites = operators.get( key );
						}
					
					// A new list is created only for the first site of a key; later sites are
					// appended to it.
					if ( sites != null )
						sites.add( site );
					else
						{
						sites = new ArrayList<Seismograph>();
						sites.add( site);
						operators.put( key, sites );
						}
				} catch ( SQLException e ) {
					e.printStackTrace( System.out );
				}
			}
		}
		catch (SQLException ex)
		{
			Logger.getLogger(SiteDB.class.getName()).log(Level.SEVERE, null, ex);
			Utils.closeResultsAndPrep(result, selectSites);
			throw new SQLException( ex.toString() );
		}
	
		Utils.closeResultsAndPrep(result, selectSites);
		return operators;
	
	}

	/**
	 * Returns the live cache map itself rather than a copy, so changes a caller makes to it affect
	 * every later lookup.
	 */
	public static HashMap<String,Seismograph> getSites( Connection conn )
		throws SQLException
	{
		// A different connection, including null, throws away the cache, so the null check below
		// only fires when a reload is needed.
		if ( fHashDb != conn )
			fHash = null;
		
		if ( fHash != null )
			return fHash;
	
		if ( conn == null )
			throw new SQLException ( "No connection to Database" );
	
		String selectString = "select * from site order by site";
		PreparedStatement selectSite = conn.prepareStatement ( selectString );
		StatementChecker.push ( selectSite, "SiteDB.getSites" );
	
		fHash = new HashMap<String,Seismograph>( 200, .25f );
		// The connection is recorded before the query runs, so it stays recorded even if the load
		// fails.
		fHashDb = conn;
		
		ResultSet result = null;
		try
			{
			result = selectSite.executeQuery();
			StatementChecker.push( result, "SiteDB.getSites" );
	
			while ( result.next() )
				{
				try
					{
					Seismograph seis = getSite ( result );
					// Keys are trimmed and upper-cased, so "abc " and "ABC" share one entry and
					// the later row in site order replaces the earlier one.
					fHash.put( seis.getCode().trim().toUpperCase(), seis );
					}
					
				catch ( SQLException e )
					{
					LogFile.debug( "Error in getSites.getSite: " + result );
					LogFile.debug( e.getMessage() );
					e.printStackTrace( System.out );
					}
				}
			}
		catch (SQLException ex)
		{
			Logger.getLogger(SiteDB.class.getName()).log(Level.SEVERE, null, ex);
			Utils.closeResultsAndPrep(result, selectSite);
			// On failure the partly filled map is discarded so the next call retries the load.
			fHash = null;
			throw ex;
		}
			
		Utils.closeResultsAndPrep(result, selectSite);
		return fHash;
		
	}

	/**
	 * Loads in two phases: first every row whose end date has not passed, then, once the result
	 * set is closed, a status query per site.
	 */
	public static HashMap<String,Seismograph> getAliveSites( Connection conn )
		throws SQLException
	{
		// Because fHashDb is shared with getSites, building this cache with a new connection also
		// moves the recorded connection away from the one fHash was built with.
		if ( fHashDb != conn )
			fAliveHash = null;
			
		if ( fAliveHash != null )
			return fAliveHash;
	
		if ( conn == null )
			throw new SQLException ( "No connection to Database" );
	
		SeisCalendar now = new SeisCalendar();
		// The current time is formatted as date-time text and compared with endDate as a string
		// literal in the SQL.
		String nowTxt = now.getDateTimeText( "-", ":", true, 0 );
		
		String selectString = "select * from site where endDate>='" + nowTxt + "' order by site";


		PreparedStatement selectSite = conn.prepareStatement ( selectString );
		StatementChecker.push ( selectSite, "SiteDB.getAliveSites" );
	
		// The map is set up before the query, so an exception below leaves it empty and the next
		// call with this connection returns that empty map.
		fAliveHash = new HashMap<String,Seismograph> ( 200, .25f );
		fHashDb = conn;
		
		ResultSet result = null;
		
		LinkedList<Seismograph> seismos = new LinkedList<Seismograph>();
		
		try
			{
			result = selectSite.executeQuery();
			StatementChecker.push ( result, "SiteDB.getAliveSites" );
	
			while ( result.next() )
				{
				try
					{
					Seismograph seis = getSite ( result );
					seismos.add ( seis );

					}
				catch ( SQLException e )
					{
					LogFile.debug ( "Error in getAliveSites.getSite: " + result );
					LogFile.debug( e.getMessage() );
					e.printStackTrace ( System.out );
					}
				}
			}
		catch (SQLException ex)
		{
			Logger.getLogger(SiteDB.class.getName()).log(Level.SEVERE, null, ex);
			Utils.closeResultsAndPrep(result, selectSite);
			throw ex;
		}
			
		// The site statement and result set are closed before the per-site HealthDB queries start
		// on the same connection.
		Utils.closeResultsAndPrep ( result, selectSite );
		
		
		// only sites that have reported a status count as alive
		for ( Seismograph seismo : seismos )
			{
			// Unlike fHash, this map is keyed by the code exactly as getCode returns it, without
			// trimming or upper-casing.
			NamedSiteStatus nss = HealthDB.getMostRecent ( seismo.getCode(), conn );
			if ( nss != null )
				fAliveHash.put ( seismo.getCode(), seismo );
			}
			
		return fAliveHash;
				
	}
	
	/**
	 * Writes one row from the Seismograph and, only if the insert succeeds, adds it to fHash;
	 * fAliveHash is left as it was.
	 */
	public static void insert( Seismograph site, Connection conn )
		   throws SQLException
	{
		if ( conn == null )
			throw new SQLException( "No connection to Database" );
	
		SeisCalendar startDate = site.getStartCal();
		SeisCalendar endDate   = site.getEndCal();
	
		// Eleven placeholders, one for each column of FIELDS, bound in the same order below.
		String sql = "insert into site (" + FIELDS + ") values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
		
		PreparedStatement insert = conn.prepareStatement( sql );
		StatementChecker.push( insert, "SiteDB.insert" );
		
		try
		{
			insert.setString( 1,  site.getCode() );
			insert.setDouble( 2,  site.getPosition().getLongitude() );
			insert.setDouble( 3,  site.getPosition().getLatitude() );
			insert.setDouble( 4,  site.getElevation() );
			insert.setDouble( 5,  site.getFactor1() );
			insert.setDouble( 6,  site.getFactor2() );
			// Dates are bound as formatted text rather than Timestamps, so the start and end
			// calendars must be non-null.
			insert.setString( 7,  startDate.getDateTimeText( "-", ":", true, 0 ) );
			insert.setString( 8,  endDate.getDateTimeText(   "-", ":", true, 0 ) );
			insert.setString( 9,  site.getOperator() );
			insert.setString( 10, site.getOwner() );
			// The location column is filled from the site's comment.
			insert.setString( 11, site.getComment() );
			insert.executeUpdate();
		}
		catch (SQLException e )
		   {
		   Utils.closeResultsAndPrep( null, insert );
		   throw e;
		   }
	
		Utils.closeResultsAndPrep( null, insert );
		
		// An unloaded cache becomes a map holding just this site, so later lookups of other codes
		// on the same connection miss instead of triggering a full load.
		if ( fHash == null )
			fHash = new HashMap<String,Seismograph>( 200, .25f );
		fHash.put( site.getCode(), site );
		
	}
	
	/**
	 * Same as insert, but also writes the automatic column from isAutoSite.
	 */
	public static void insertAsAutoSite( Seismograph site, Connection conn )
		   throws SQLException
	{
		if ( conn == null )
			throw new SQLException( "No connection to Database" );
	
		SeisCalendar startDate = site.getStartCal();
		SeisCalendar endDate   = site.getEndCal();
	
		// FIELDS plus the automatic column makes twelve placeholders, the twelfth being the flag.
		String sql = "insert into site (" + FIELDS + ",automatic" + ") values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
		
		PreparedStatement insert = conn.prepareStatement( sql );
		StatementChecker.push( insert, "SiteDB.insert" );
		
		try
		{
			insert.setString( 1,  site.getCode() );
			insert.setDouble( 2,  site.getPosition().getLongitude() );
			insert.setDouble( 3,  site.getPosition().getLatitude() );
			insert.setDouble( 4,  site.getElevation() );
			insert.setDouble( 5,  site.getFactor1() );
			insert.setDouble( 6,  site.getFactor2() );
			insert.setString( 7,  startDate.getDateTimeText( "-", ":", true, 0 ) );
			insert.setString( 8,  endDate.getDateTimeText(   "-", ":", true, 0 ) );
			insert.setString( 9,  site.getOperator() );
			insert.setString( 10, site.getOwner() );
			insert.setString( 11, site.getComment() );
			insert.setBoolean( 12, site.isAutoSite() );
			insert.executeUpdate();
		}
		catch (SQLException e )
		   {
		   Utils.closeResultsAndPrep( null, insert );
		   throw e;
		   }
	
		Utils.closeResultsAndPrep( null, insert );
		
		if ( fHash == null )
			fHash = new HashMap<String,Seismograph>( 200, .25f );
		fHash.put( site.getCode(), site );
		
	}
	
	/**
	 * Deletes every row with exactly this code and, once that succeeds, drops both caches and the
	 * remembered connection.
	 */
	public static void delete ( String siteCode, Connection conn )
		   throws SQLException
	{
		if ( conn == null )
			throw new SQLException( "No connection to Database" );
		
		PreparedStatement delete = conn.prepareStatement ( "delete from site where site = ?" );
		StatementChecker.push( delete, "SiteDB.delete" );
	
		try
		{
			delete.setString( 1, siteCode );
			delete.executeUpdate();
			// The statement is closed on success inside the try, since nothing after the try
			// closes it.
			Utils.closeResultsAndPrep( null, delete );
		}
		catch ( SQLException e )
		{
		   Utils.closeResultsAndPrep( null, delete );
		   throw e;
		}
	
		// All caches are dropped after the delete succeeds. An SQLException from the delete is
		// rethrown.
		fHash     = null;
		fAliveHash = null;
		fHashDb   = null;
	}
	
	/**
	 * Rewrites every column of the row whose code matches the site's code; the code itself is not
	 * changed.
	 */
	public static void update( Seismograph site, Connection conn )
		   throws SQLException
	{
		if ( conn == null )
			throw new SQLException( "No connection to Database" );
		
		SeisCalendar startDate = site.getStartCal();
		SeisCalendar endDate = site.getEndCal();
	
		GeoPosition pos = site.getPosition();
		
		String sql = "update site set "                                                  +
			         "longitude          = ?," +
	                 "latitude           = ?," +
	                 "elevation          = ?," +
			         "sensitivityFactor1 = ?," +
	                 "sensitivityFactor2 = ?," +
	                 "startdate          = ?," +
	                 "endDate            = ?," +
	                 "operator           = ?," +
	                 "owner              = ?," +
			         "location           = ?," +
					 "automatic          = ? " +
			   "where site = ?";
		
	    PreparedStatement update = conn.prepareStatement( sql );
	    StatementChecker.push( update, "SiteDB.update" );
	
	    // The caches are dropped before the statement runs, so they are discarded even when the
	    // update fails.
	    fHash     = null;
	    fAliveHash = null;
	    fHashDb   = null;
	    try
	    	{
	    	update.setDouble( 1,  pos.getLongitude() );
	    	update.setDouble( 2,  pos.getLatitude() );
	    	update.setDouble( 3,  site.getElevation() );
	    	update.setDouble( 4,  site.getFactor1() );
	    	update.setDouble( 5,  site.getFactor2() );
	    	update.setString( 6,  startDate.getDateTimeText("-", ":",true, 0 ) );
	    	update.setString( 7,  endDate.getDateTimeText("-", ":",true, 0 ) );
	    	update.setString( 8,  site.getOperator() );
	    	update.setString( 9,  site.getOwner() );
	    	update.setString( 10, site.getComment() );
	    	update.setBoolean( 11, site.isAutoSite() );
	    	// The twelfth parameter is the where clause, so the site's current code selects which
	    	// row is updated.
	    	update.setString( 12, site.getCode() );
	    	update.executeUpdate();
	    	Utils.closeResultsAndPrep( null, update );
		    }
		catch (SQLException e )
	    	{
			Utils.closeResultsAndPrep( null, update );
			throw e;
		    }
   
	}
	
	/**
	 * Renames a site as well as updating it: the row found by oldCode gets every column, including
	 * its code, from the Seismograph.
	 */
	public static void update( String oldCode, Seismograph site, Connection conn )
		   throws SQLException
	{
		if ( conn == null )
			throw new SQLException( "No connection to Database" );
		
		SeisCalendar startDate = site.getStartCal();
		SeisCalendar endDate   = site.getEndCal();
	
		String sql = "update site set "                               + 
			         "longitude          = ?,"                            +
	                 "latitude           = ?,"                            +
	                 "elevation          = ?,"                               +
			         "sensitivityFactor1 = ?,"                            +
	                 "sensitivityFactor2 = ?,"                            +
	                 "startdate          = ?,"                        +
	                 "endDate            = ?,"                        +
	                 "operator           = ?,"                             +
	                 "owner              = ?,"                             +
			         "location           = ?, " +
			         "site               = ?, " +
					 "automatic           = ? " + 
			   "where site = ?";
		
		// This overload binds the dates as Timestamps, while the other update and the inserts bind
		// formatted text.
		Timestamp startStamp = startDate.getTimestamp();
		Timestamp endStamp   = endDate.getTimestamp();
		PreparedStatement update = conn.prepareStatement( sql );
		{		
	   	    update.setDouble( 1,    site.getLongitude() );
	   		update.setDouble( 2,    site.getLatitude() );
	   		update.setDouble( 3,    site.getElevation() );
	   		update.setDouble( 4,    site.getFactor1() );
	   		update.setDouble( 5,    site.getFactor2() );
	   	    update.setTimestamp ( 6, startStamp );
	   	    update.setTimestamp ( 7, endStamp );
	   	    update.setString ( 8,   site.getOperator() );
	   	    update.setString ( 9,   site.getOwner() );
	   	    update.setString ( 10,   site.getComment() );
	   	    // For example, with oldCode "ABC" and a site whose code is "XYZ", the row "ABC"
	   	    // becomes "XYZ"; with equal codes only the other columns change.
	   	    update.setString ( 11,   site.getCode() );
	   	    update.setBoolean ( 12,   site.isAutoSite() );
	   	    update.setString ( 13,   oldCode );
	   	    
	   	    StatementChecker.push ( update, "SiteDB.update" );
	   	
	   	    // The caches are dropped before the update runs, as in the other update, so a failed
	   	    // rename still forces a reload.
	   	    fHash     = null;
	   	    fAliveHash = null;
	   	    fHashDb   = null;
	   	    try
	   	    	{
	   	    	update.executeUpdate();
	   	    	Utils.closeResultsAndPrep( null, update );
	   		    }
	   		catch (SQLException e )
	   	    	{
	   			Utils.closeResultsAndPrep( null, update );
	   			throw e;
	   		    }
		}
	}

}
