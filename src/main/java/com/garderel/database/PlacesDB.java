/*
 * Reads and writes the places table, whose rows give a name, region, country, size class and
 * coordinates. Every query is built around FIELDS, and statementToPlaces turns each result row
 * into a Place, closing the statement and unregistering it from StatementChecker. nearestPlace and
 * nearestPlaces search boxes that grow outward from a point until enough places are found. They
 * keep the last box's places in static fields so that nearby later calls can reuse them. Because
 * that cache is shared static state without synchronization, concurrent callers see each other's
 * cached results.
 */
package com.garderel.database;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Place;
import com.garderel.util.LogFile;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the database operations involving the table places, a list of
 * city, region and country.
 */
public class PlacesDB
{
	final static boolean DEBUG = false;

	final static String TABLE = "places";

	/**
	 * Column order matters: statementToPlaces reads results by position, 1 to 6, in exactly this
	 * order.
	 */
	final static String FIELDS = "Name,Admin1,Country,Class,Longitude,Latitude";

	final static String PARAMS = "?, ?, ?, ?, ?, ?";

	final static String SELECT = "SELECT distinct " + FIELDS + " from "
			+ TABLE;

	/**
	 * Parameters are bound as minimum latitude, maximum latitude, minimum longitude, maximum
	 * longitude, then the largest size class allowed (inclusive).
	 */
	static String SELECT_BOX_SQL = SELECT
			+ " WHERE Latitude >= ? AND Latitude <= ? AND Longitude >= ? AND Longitude <= ? AND Class <= ?";

	/**
	 * Takes two ID1 bounds: the lower one inclusive, the upper one exclusive.
	 */
	static String SELECT_ID_RANGE_SQL = SELECT
			+ " WHERE ID1 >= ?  AND ID1 < ?";

	// Cache of places from most recently selected area
	static ArrayList<Place> fRecentPlaces = null;

	/**
	 * Starts at -1000 so that no real latitude falls within the 0.2-degree cache window, which
	 * forces the first lookup to query the database.
	 */
	static double fRecentLat = -1000;

	static double fRecentLong = -1000;

	static double fRecentClass = 0;

	/**
	 * Returns a List of Places from the table places where the input SQL string
	 * is satisfied
	 */
	public static ArrayList<Place> getPlacesWhere(String where, Connection db)
			throws SQLException
	{
		if (db == null)
		{
			throw (new SQLException("No connection to Database"));
		}

		// The caller's condition is appended as raw SQL after WHERE, so it must be a complete
		// expression over the places columns.
		String sql = "SELECT distinct " + FIELDS + " from " + TABLE
				+ " WHERE " + where;
		PreparedStatement prep = db.prepareStatement(sql);
		StatementChecker.push(prep, "PlacesDB.getPlacesWhere");
		return statementToPlaces(prep);
	}

	/**
	 * Converts a PreparedStatement to ArrayList of Place.
	 */
	public static ArrayList<Place> statementToPlaces(PreparedStatement prep)
			throws SQLException
	{
		// Owns prep from here on: every exit path closes it and pops it from StatementChecker, so
		// callers must not close it themselves.
		ResultSet result = null;
		try
		{
			result = prep.executeQuery();
		}
		catch (SQLException sqle)
		{
			if (result != null)
				result.close();
			if (prep != null)
			{
				StatementChecker.pop(prep);
				prep.close();
			}
			LogFile.debug(sqle.getMessage());
			throw sqle;
		}
		if (result != null)
			StatementChecker.push(result, "PlacesDB.statementToPlaces");
		ArrayList<Place> places = new ArrayList<Place>();
		try
		{
			while (result != null && result.next())
			{
				String name = result.getString(1);
				String region = result.getString(2);
				String country = result.getString(3);
				int sizeClass = result.getInt(4);
				// Coordinates are read as float and widened to double, so they carry only float
				// precision.
				double longit = result.getFloat(5);
				double latit = result.getFloat(6);
				Place pl = new Place(name, region, country, sizeClass, latit, longit);
				places.add(pl);
			}
		}
		catch (SQLException sqle)
		{
			result.close();
			StatementChecker.pop(result);
			prep.close();
			StatementChecker.pop(prep);
			throw sqle;
		}
		if (result != null)
		{
			result.close();
			StatementChecker.pop(result);
		}
		if (prep != null)
			prep.close();
		StatementChecker.pop(prep);
		return places;
	}

	// Rectangle2D is X, Y, Width, Height

	/**
	 * Returns all of the Places within the given bounds.
	 */
	public static ArrayList<Place> getPlaces(Rectangle2D bounds, int maxClass,
			Connection db) throws SQLException
	{
		if (db == null)
		{
			throw (new SQLException("No connection to Database"));
		}
		if (bounds == null)
		{
			return null;
		}

		PreparedStatement prep = db.prepareStatement(SELECT_BOX_SQL);
		StatementChecker.push(prep, "PlacesDB.getPlaces Rect bounds");
		// Rectangle Y maps to latitude and X to longitude, matching the parameter order of
		// SELECT_BOX_SQL.
		prep.setDouble(1, bounds.getMinY());
		prep.setDouble(2, bounds.getMaxY());
		prep.setDouble(3, bounds.getMinX());
		prep.setDouble(4, bounds.getMaxX());
		prep.setInt(5, maxClass);
		// statementToPlaces closes and pops prep, on failure too
		return statementToPlaces(prep);
	}

	/**
	 * Returns all of the Places between two GeoPositions.
	 */
	public static ArrayList<Place> getPlaces(GeoPosition upperLeft,
			GeoPosition lowerRight, int maxClass, Connection db)
			throws SQLException
	{
		if (db == null)
		{
			throw (new SQLException("No connection to Database"));
		}

		if ((upperLeft == null) || (lowerRight == null))
		{
			return null;
		}

		PreparedStatement prep = db.prepareStatement(SELECT_BOX_SQL);
		StatementChecker.push(prep, "PlacesDB.getPlaces GeoPosition");
		// Puts the smaller latitude first so the BETWEEN-style test works whichever corner is
		// further north; longitudes are bound as given, so upperLeft must be the western corner.
		if (upperLeft.getLatitude() > lowerRight.getLatitude())
		{
			prep.setDouble(1, lowerRight.getLatitude());
			prep.setDouble(2, upperLeft.getLatitude());
		}
		else
		{
			prep.setDouble(1, upperLeft.getLatitude());
			prep.setDouble(2, lowerRight.getLatitude());
		}
		prep.setDouble(3, upperLeft.getLongitude());
		prep.setDouble(4, lowerRight.getLongitude());
		prep.setInt(5, maxClass);

		return statementToPlaces(prep);
	}

	/**
	 * Returns the closest Place in the database to the input latitude and
	 * longitude
	 */
	public static Place nearestPlace(double latit, double longit, int maxClass,
			Connection conn) throws SQLException
	{
		LogFile.debug("start PlacesDB.nearestPlace");
		ArrayList<Place> places = null;
		Place best = null;
		// Reuses the cached list only when the point is within 0.2 degrees of the last search
		// centre and maxClass matches; a miss, or a cached list with no place in it, falls through
		// to a fresh search.
		if ((Math.abs(latit - fRecentLat) < 0.2)
				&& (Math.abs(longit - fRecentLong) < 0.2)
				&& (maxClass == fRecentClass) && (fRecentPlaces != null))
		{
			places = fRecentPlaces;
			best = getNearestPlace(places, latit, longit);
		}

		if (best == null)
		{
			// The cache key is updated before the connection check, so a null connection still
			// resets the cache.
			fRecentPlaces = null;
			fRecentLat = latit;
			fRecentLong = longit;
			fRecentClass = maxClass;
			if (conn == null)
			{
				throw (new SQLException("Noo connection to Database"));
			}
	
			GeoPosition pos = new GeoPosition();
			pos.setGeo(latit, longit);
	
			double latKm = pos.getOneLatDegreeAsKm();
			double lonKm = pos.getOneLonDegreeAsKm();
			// Scales the latitude half-height so each box is roughly square in kilometres. For
			// example, if one longitude degree is 55 km and one latitude degree is 111 km, latMult
			// is about 0.5, and i = 1 gives a box about 110 km on both sides.
			double latMult = lonKm / latKm;
	
			// Tries half-widths of 1, 4, 7 … 43 degrees of longitude (15 boxes), stopping at the
			// first box that holds any place.
			for (double i = 1.0; i < 45.0; i += 3.0) // increment by 3
			{
				Rectangle2D bounds = new Rectangle2D.Double(longit - i, latit
						- (i * latMult), (i * 2), (i * 2 * latMult));
				places = getPlaces(bounds, maxClass, conn);
				best = getNearestPlace(places, latit, longit);
				if (best != null)
					break;
			}
			
			// Caches the last box queried: the one where a place was found, or the 43-degree box
			// if none was.
			fRecentPlaces = places;
			LogFile.debug("end PlacesDB.nearestPlace");
			return best;
		}
		else
		{
			return best;
		}
	}

	/**
	 * Returns the closest Places in the database to the input latitude and
	 * longitude. The number returned is controlled by the input parameter
	 * 'num'.
	 */
	public static Place[] nearestPlaces(double latit, double longit, int num,
			int minClass, int maxClass, Connection db) throws SQLException
	{
		LogFile.debug("start PlacesDB.nearestPlaces");
		ArrayList<Place> places = null;
		Place[] bests = null;
		if ((Math.abs(latit - fRecentLat) < 0.2)
				&& (Math.abs(longit - fRecentLong) < 0.2)
				&& (maxClass == fRecentClass) && (fRecentPlaces != null))
		{
			places = fRecentPlaces;
			// The cached list is filtered again with the current minClass and num, so those two
			// values are not part of the cache key.
			bests = getNearestPlaces(places, latit, longit, num, minClass,
					maxClass);
		}

		// Searches again when any slot is still empty, that is, when fewer than num matching
		// places were found.
		if ((bests == null) || (nullIndex(bests) >= 0))
		{
			fRecentPlaces = null;
			fRecentLat = latit;
			fRecentLong = longit;
			fRecentClass = maxClass;
			if (db == null)
			{
				throw (new SQLException("No connection to Database"));
			}

			GeoPosition pos = new GeoPosition();
			pos.setGeo(latit, longit);

			double latKm = pos.getOneLatDegreeAsKm();
			double lonKm = pos.getOneLonDegreeAsKm();
			double latMult = lonKm / latKm;

			// Grows in steps of 2 degrees (1, 3 … 43, 22 boxes) until every one of the num slots
			// is filled. If even the largest box falls short, the array is returned with trailing
			// nulls.
			for (double i = 1.0; i < 45.0; i += 2.0) // increment by 2
			{
				Rectangle2D bounds = new Rectangle2D.Double(longit - i, latit
						- (i * latMult), (i * 2), (i * 2 * latMult));
				places = getPlaces(bounds, maxClass, db);
				bests = getNearestPlaces(places, latit, longit, num, minClass,
						maxClass);
				if (nullIndex(bests) < 0)
					break;
			}
			fRecentPlaces = places;
		}
		LogFile.debug("end PlacesDB.nearestPlaces");
		return bests;
	}

	public static void addPlaces(ArrayList<Place> v, Connection db)
			throws SQLException
	{
		// A null list is ignored; each place is added through addPlace, which skips ones already
		// present.
		if (v == null)
			return;
		for (Place p : v)
			addPlace(p, db);
	}

	/**
	 * Adds the parameter Place p to the database
	 */
	public static void addPlace(Place p, java.sql.Connection db)
			throws SQLException
	{
		// A place counts as present when a row has the same name and lies strictly within 0.1
		// degree in both latitude and longitude.
		if (hasPlace(p, db))
			return;

		String insertStr = "insert into places (Name,Admin1,Country,Class,Longitude,Latitude) "
				+ "values (?,?,?,?,?,?)";

		PreparedStatement statement = db.prepareStatement(insertStr);
		StatementChecker.push(statement, "PlaceDB.addPlace");

		try
		{
			statement.setString(1, p.getName());
			statement.setString(2, p.getRegion());
			statement.setString(3, p.getCountry());
			statement.setInt(4, p.getSize());
			statement.setDouble(5, p.getLongitude());
			statement.setDouble(6, p.getLatitude());
			statement.executeUpdate();
			statement.close();
			StatementChecker.pop(statement);
		}
		catch (SQLException sqle)
		{
			LogFile.debug(sqle.getMessage() + "   " + sqle.getSQLState());
			statement.close();
			StatementChecker.pop(statement);
			throw sqle;
		}
	}

	/**
	 * Returns a boolean as to whether or not the input Place p is located in
	 * the database
	 */
	public static boolean hasPlace(Place p, Connection db) throws SQLException
	{
		// The match ignores region and country; name plus a ±0.1-degree box decides it. For
		// example, a stored place at latitude 10.0 matches a candidate at 10.05.
		final String findStr = "select name from places where name=? and latitude>? and latitude<? and longitude>? and longitude<?";

		if (db == null)
		{
			throw (new SQLException("No connection to Database"));
		}

		PreparedStatement prep = db.prepareStatement(findStr);
		StatementChecker.push(prep, "PlacesDB.hasPlace"); 
		prep.setString(1, p.getName());
		prep.setDouble(2, p.getLatitude() - .1);
		prep.setDouble(3, p.getLatitude() + .1);
		prep.setDouble(4, p.getLongitude() - .1);
		prep.setDouble(5, p.getLongitude() + .1);

		ResultSet result = null;
		try
		{
			result = prep.executeQuery();
		}
		catch (SQLException sqle)
		{
			if (result != null)
			{
				result.close();
				StatementChecker.pop(result);
			}
			StatementChecker.pop(prep);
			prep.close();
			throw (sqle);
		}
		StatementChecker.push(result, "PlacesDB.getPlaces");
		boolean found = result.next();
		result.close();
		prep.close();
		StatementChecker.pop(result);
		StatementChecker.pop(prep);

		return found;
	}

	public static int numPlaces(Connection db) throws SQLException
	{
		// Counts only distinct rows, so exact duplicate rows are counted once; returns 0 when no
		// row comes back.
		String sql = "select count(*) from (select distinct * from "
				+ TABLE + ") as distinctplaces";
		if (db == null)
		{
			throw (new SQLException("No connection to Database"));
		}

		PreparedStatement prep = db.prepareStatement(sql);
		StatementChecker.push(prep, "PlacesDB.numPlaces");
		ResultSet result = null;
		try
		{
			result = prep.executeQuery();
		}
		catch (SQLException sqle)
		{
			if (result != null)
			{
				result.close();
				StatementChecker.pop(result);
			}
			if (prep != null)
			{
				StatementChecker.pop(prep);
				prep.close();
			}
			throw (sqle);
		}
		StatementChecker.push(result, "PlacesDB.numPlaces");
		int num = 0;
		if (result.next())
			num = result.getInt(1);

		result.close();
		prep.close();
		StatementChecker.pop(result);
		StatementChecker.pop(prep);

		return num;
	}

	/**
	 * Returns a boolean as to whether or not the input Place wanted is located
	 * in the input list of places
	 */
	public static boolean hasPlace(Place wanted, ArrayList<Place> places)
	{
		boolean found = false;
		for (Place place : places)
		{
			// Unlike the database check, this ignores the name and uses a tighter 0.01-degree
			// tolerance on both axes.
			if (Math.abs(wanted.getLatitude() - place.getLatitude()) < 0.01
					&& Math.abs(wanted.getLongitude() - place.getLongitude()) < 0.01)
			{
				found = true;
				break;
			}
		}

		return found;
	}

	static Place getNearestPlace(ArrayList<Place> places, double latit,
			double longit)
	{
		GeoPosition pos = new GeoPosition();
		pos.setGeo(latit, longit);
		Place best = null;
		double bestDist = 0;

		if (places != null && places.size() > 0)
		{
			for (Place place : places)
			{
				Place pl = place;
				double dist = pl.getDistance(pos);
				// Strict less-than means that when two places are equally near, the first in list
				// order wins; a null or empty list returns null.
				if ((best == null) || (dist < bestDist))
				{
					best = pl;
					bestDist = dist;
				}
			}
		}
		return best;
	}

	static Place[] getNearestPlaces(ArrayList<Place> places, double latit,
			double longit, int num, int lo, int hi)
	{
		GeoPosition pos = new GeoPosition();
		pos.setGeo(latit, longit);
		Place[] bests = new Place[num];
		double[] bestDists = new double[num];
		double max = 9999999.0;
		int count = 0;

		// With fewer candidates than num, the places in the lo..hi class range are copied in list
		// order without ranking. The remaining slots stay null, which is what makes nearestPlaces
		// widen its search.
		if (places != null && places.size() < num)
		{
			int i = 0;
			for (Place place : places)
			{
				if (place.getSize() >= lo && place.getSize() <= hi)
				{
					bests[i] = place;
					i++;
				}
			}
			return bests;
		}

		if (places != null && places.size() > 0)
		{
			for (Place pl : places)
			{
				if (pl.getSize() >= lo && pl.getSize() <= hi)
				{
					double dist = pl.getDistance(pos);
					// A place whose distance exactly equals one already kept is treated as a
					// duplicate and skipped.
					boolean isCopy = false;
					for (int k = 0; k < num; k++)
					{
						if (bests[k] != null && bestDists[k] == dist)
						{
							isCopy = true;
							break;
						}
					}
					if (!isCopy)
					{
						// Fills empty slots first; once all num are full, a nearer place replaces
						// the slot holding the current maximum. For example, with num 3 and
						// distances 5, 9, 2, 7, the slots become 5, 9, 2, and then 7 replaces 9.
						for (int k = 0; k < num; k++)
						{
							if (count < num && bests[k] == null)
							{
								bests[k] = pl;
								bestDists[k] = dist;
								count++;
								max = dist;
								break;
							}
							else
							{
								if (count >= num && dist < max)
								{
									if (bests[k] == null
											|| bestDists[k] == max)
									{
										bests[k] = pl;
										bestDists[k] = dist;
										max = dist;
										break;
									}
								}
							}
						}
						// Recomputes max as the largest kept distance, so the next replacement
						// targets the current farthest kept place; the array is not sorted by
						// distance.
						for (int k = 0; k < num; k++)
							if (bestDists[k] > max)
								max = bestDists[k];
					}
				}
			}
		}
		return bests;
	}

	public static HashMap<Integer, ArrayList<Place>> getPlacesBySize(
			Rectangle2D.Double bounds, Connection conn)
	{
		HashMap<Integer, ArrayList<Place>> placeSizes = new HashMap<Integer, ArrayList<Place>>();
		ArrayList<Place> places;
		try
		{
			// Fetches every place with class up to 7 in the box. A database error is logged and
			// gives an empty map.
			places = getPlaces(bounds, 7, conn);
		}
		catch (SQLException ex)
		{
			Logger.getLogger(PlacesDB.class.getName()).log(Level.SEVERE, null,
					ex);
			return placeSizes;
		}

		for (Place place : places)
		{
			if (placeSizes.get(place.getSize()) != null)
			{
				placeSizes.get(place.getSize()).add(place);
			}
			else
			{
				// Reassigning places does not disturb the loop, because the for-each already holds
				// an iterator over the fetched list.
				places = new ArrayList<Place>();
				places.add(place);
				placeSizes.put(place.getSize(), places);
			}
		}

		return placeSizes;
	}

	public static void update(Place oldPlace, Place newPlace, Connection db)
			throws SQLException
	{
		PreparedStatement prep = null;
		try
		{
			// Rows are matched on the old name, region and country only, so every row sharing
			// those three values is overwritten, wherever it lies.
			String update = "update places "
					+ "set Name=?, Admin1=?, Country=?, Class=?, Longitude=?, Latitude=? "
					+ "WHERE Name=? AND Admin1=? AND Country=?";
			prep = db.prepareStatement(update);
			StatementChecker.push(prep, "PlacesDB.update");
			prep.setString(1, newPlace.getName());
			prep.setString(2, newPlace.getRegion());
			prep.setString(3, newPlace.getCountry());
			prep.setInt(4, newPlace.getSize());
			prep.setDouble(5, newPlace.getLongitude());
			prep.setDouble(6, newPlace.getLatitude());
			prep.setString(7, oldPlace.getName());
			prep.setString(8, oldPlace.getRegion());
			prep.setString(9, oldPlace.getCountry());

			prep.executeUpdate();
		}
		catch (SQLException sqle)
		{
			if (prep != null)
			{
				prep.close();
				StatementChecker.pop(prep);
			}
			throw sqle;
		}
		prep.close();
		StatementChecker.pop(prep);
	}

	public static void deletePlace(Place place, Connection db)
			throws SQLException
	{
		PreparedStatement prep = null;
		try
		{
			// Deletes every row with this name, region and country, whatever its coordinates or
			// class.
			String delete = "DELETE FROM places WHERE Name=? AND Admin1=? AND Country=?";
			prep = db.prepareStatement(delete);
			StatementChecker.push(prep, "PlacesDB.update");
			prep.setString(1, place.getName());
			prep.setString(2, place.getRegion());
			prep.setString(3, place.getCountry());

			prep.executeUpdate();
		}
		catch (SQLException sqle)
		{
			if (prep != null)
			{
				prep.close();
				StatementChecker.pop(prep);
			}
			throw sqle;
		}
		prep.close();
		StatementChecker.pop(prep);
	}

	/**
	 * Returns the index of the first null element, or -1 when there is none, including for an
	 * empty array.
	 */
	static int nullIndex(Object[] obj)
	{
		int result = -1;
		for (int i = 0; i < obj.length; i++)
		{
			if (obj[i] == null)
			{
				result = i;
				break;
			}
		}
		return result;
	}
}
