/*
 * Provides shared logic for extractors that read seismic data files from a dated archive layout
 * built by OutputPath. A caller gives a time window, and getContinuousFileList or
 * getTriggerFileList turns it into up to three dated directory listings. The names are filtered by
 * the timestamps parsed from them, and the subclass's extract or extractList reads the chosen
 * files into a SiteDataSet. Subclasses supply directory listing, site names and reading.
 * insertDatabaseInfo can then attach response data and site coordinates through a database
 * connection.
 */
package com.garderel.archive;

import com.garderel.database.SeisDB;
import com.garderel.database.SiteDB;
import com.garderel.geo.GeoPosition;
import com.garderel.responsedb.Response;
import com.garderel.seismology.Seismograph;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 shared code for archive extractors which extend this class
*/
public abstract class BaseArchiveExtractor {
	/**
	 * Holds the value given to setSitenameFilter, trimmed; it is null when none was set.
	 */
	public String _sitenameFilter = null;
	public SeisDB _db = null;
	/**
	 * Static, so one value is shared by every extractor instance; it is passed to
	 * Response.addResponseInfo.
	 */
	protected static String _responsePath = null;
	public boolean _overwriteResponse=false;

	public void setDatabase(SeisDB db)
	{
		_db = db;
	}

	public static void setResponsePath(String path)
	{
		_responsePath = path;
	}
	
	/**
	 * set to true to overwrite the response info in the records with that from the database.
	 */
	public void setOverwiteResponse(boolean overwrite)
	{
		_overwriteResponse = overwrite;
	}

	/**
	 * Parses a time from each name after its last '/', with any leading '~' removed, and keeps the
	 * latest time strictly before t. With names for 10:00, 10:05 and 10:10 and t=10:07, the latest
	 * is 10:05, and the 5 s step back returns 10:04:55, so a later strict after-test still admits
	 * the 10:05 file. With no earlier file the result is t minus 5 s. A name whose parse throws
	 * NumberFormatException is logged and skipped.
	 */
	public static SeisCalendar getLastFileTimeBefore(String files[], SeisCalendar t)
	{
		SeisCalendar last = null;
		SeisCalendar cal = new SeisCalendar();
		for( String file : files )
		{
			int spot = file.lastIndexOf('/') + 1;
			try
			{
				String filename = file.substring(spot);
				if( filename.charAt(0) == '~')
					filename = filename.substring(1);
				boolean ok = cal.set(filename);
				if( ok && cal.before(t) && (last == null || cal.after(last)) )
				{
					// cal is overwritten for every name, so the winner is copied rather than kept
					// by reference.
					if( last == null )
						last = new SeisCalendar(cal);
					else
						last.set(cal);
				}
			}
			catch( NumberFormatException e )
			{
				System.out.println("Couldn't parse the time out of: " + file);
				continue;
			}
		}
		if( last == null )
			last = new SeisCalendar(t);
		last.addSeconds(-5);
		return last;
	}

	public abstract LinkedList<String> getSitenames(String root, String sites) throws IOException;
	
	/** 
	 * @param s a string containing the sitenames to be pulled
	*/
	public void setSitenameFilter(String s)
	{
		// Surrounding blanks are removed; null stays null.
		if( s != null )
			s = s.trim();
		_sitenameFilter = s;
	}

	public SiteDataSet extractContinuous(SeisCalendar start, int minutes, String root,
			String archive, String sites) throws IOException
	{
		Prof.log("start extractContinuous");
		LinkedList<String> files = getContinuousFileList(start, minutes, root, archive, sites);
		Prof.log("gotFileList extractContinuous");
		SiteDataSet set = extract(files, start, minutes * 60);
		if( set == null || set.getFirstChild() == null )
			System.out.println("NULL SiteDataSet?" + (set == null));
		Prof.log("fin extractContinuous");
		return set;
	}

	public LinkedList<String> getContinuousFileList(SeisCalendar start, int minutes, String root,
		String archive, String sites) throws IOException
	{
		if( root == null)
			return null;
		LinkedList<String> fileList = new LinkedList<String>();
		LinkedList<String> names = getSitenames(root, sites);
		OutputPath op = new OutputPath(root);
		op.setSeparatorChar('/');
		if( names == null)
			return null;
		// The window opens 30 minutes before start, truncated to the whole minute, and closes
		// minutes+1 minutes after start. This lets the loop find files that began earlier but
		// still cover start.
		SeisCalendar begin  = new SeisCalendar(start);
		SeisCalendar finish = new SeisCalendar(start);
		begin.setSecond(0);
		begin.setMillisecOfSecond(0);
		begin.addMinutes(-30);
		finish.addMinutes(minutes + 1);
		for( String name : names)
		{
			op.setSitename(name);
			String allFiles1[] = new String[0];
			String allFiles2[] = new String[0];
			String allFiles3[] = new String[0];
			String filePath1 = "";
			String filePath2 = "";
			String filePath3 = "";
			// "continuous" and "display" each have their own directory layout; any other archive
			// value uses the plain dated layout.
			if( archive.equals("continuous"))
			{
				filePath1 = op.pathWithDateContinuous(begin);
				filePath2 = op.pathWithDateContinuous(start);
				filePath3 = op.pathWithDateContinuous(finish);
			}
			else if( archive.equals("display"))
			{
				filePath1 = op.pathWithDateDisplay(begin);
				filePath2 = op.pathWithDateDisplay(start);
				filePath3 = op.pathWithDateDisplay(finish);
			}
			else
			{
				filePath1 = op.pathWithDate(begin);
				filePath2 = op.pathWithDate(start);
				filePath3 = op.pathWithDate(finish);
			}
			
			int total = 0;
			// A directory that cannot be listed adds nothing; its IOException is dropped, so one
			// missing directory does not stop the other sites.
			try
			{
				allFiles1 = listFilenames(filePath1);
				if( allFiles1 != null )
				{
					for( int j=0; j < allFiles1.length; j++ )
						allFiles1[j] = filePath1 + "/" + allFiles1[j];
					total += allFiles1.length;
				}
			}
			catch( IOException e) {}
			// Each path is listed only when it differs from the one before it, since begin, start
			// and finish often map to the same directory.
			if( !filePath2.equals(filePath1) )
			{
				try
				{
					allFiles2 = listFilenames(filePath2);
					if( allFiles2 != null )
					{
						for( int j=0; j < allFiles2.length; j++ )
							allFiles2[j] = filePath2 + "/" + allFiles2[j];
						total += allFiles2.length;
					}
				}
				catch( IOException e) {}
			}
			if( !filePath3.equals(filePath2) )
			{
				try
				{
					allFiles3 = listFilenames(filePath3);
					if( allFiles3 != null )
					{
						for( int j=0; j < allFiles3.length; j++ )
							allFiles3[j] = filePath3 + "/" + allFiles3[j];
						total += allFiles3.length;
					}
				}
				catch( IOException e) {}
			}
			ArrayList<String> allFiles = new ArrayList<String>();
			if( allFiles1 != null )
				allFiles.addAll(Arrays.asList(allFiles1));
			if( allFiles2 != null )
				allFiles.addAll(Arrays.asList(allFiles2));
			if( allFiles3 != null )
				allFiles.addAll(Arrays.asList(allFiles3));
			SeisCalendar fileCal = new SeisCalendar();
			String all[] = new String[allFiles.size()];
			all = allFiles.toArray(all);
			// Steps back twice: the first call finds the last file starting before start, the
			// second the file before that one. Files at 09:50, 10:00 and 10:10 with start 10:07
			// give 09:59:55, then 09:49:55, so files from 09:50 up to finish pass the
			// after(lastBefore) test.
			SeisCalendar lastBefore = getLastFileTimeBefore(all, start);
			lastBefore = getLastFileTimeBefore(all, lastBefore); // get the file before THAT one.

			for( String file : allFiles )
			{
				int spot = file.lastIndexOf('/') +1;
				String filename = file.substring(spot);
				// A name containing "hr " marks an hourly file. It is added once for each hour,
				// stepped from start's whole hour up to finish, whose hour value matches the
				// file's; only the hour is compared.
				boolean isHourFile = filename.contains("hr ");
				try
				{
					if( filename.startsWith("~"))
						filename = filename.substring(1);
					fileCal.set(filename);
					if( isHourFile )
					{
						int hr = fileCal.getHour();
						SeisCalendar cal = new SeisCalendar(start);
						cal.setMinute(0);
						cal.setSecond(0.);
						while( cal.before(finish) )
						{
							if( hr == cal.getHour() )
								fileList.add(file);
							cal.addHours(1);
						}
					}
					else if( fileCal.after(lastBefore) && fileCal.before(finish) && fileCal.after(begin) )
						fileList.add(file);
				}
				catch( NumberFormatException e )
				{
					System.out.println("Bad filename:" + file + " Error:" + e.getMessage());
					e.printStackTrace(System.out);
				}
			}
		}
		return fileList;
	}

	public abstract String[] listFilenames(String path) throws IOException;

	/**
	 * reads the data from the files in the filelist
	 */
	public abstract SiteDataSet extract(LinkedList<String> files) throws IOException;

	/**
	 * reads the data from the files in the filelist, at most 'seconds' long starting from 'start'
	 */
	public abstract SiteDataSet extract(LinkedList<String> files, SeisCalendar start, int seconds) throws IOException;

	/**
	 * reads each of the files, returning each as a SiteDataSet, returned in a LinkedList
	 */
	public abstract LinkedList<SiteDataSet> extractList(LinkedList<String> files) throws IOException;

	public LinkedList<SiteDataSet> extractTriggersList(SeisCalendar start, int minutes, 
			String siteCode, String root) throws IOException
	{
		LinkedList<String>ll = getTriggerFileList(start, minutes, siteCode, root);
		return extractList(ll);
	}

	public SiteDataSet extractTriggers(SeisCalendar start, int minutes, 
		String siteCode, String root) throws IOException
	{
		LinkedList<String>ll = getTriggerFileList(start, minutes, siteCode, root);
		SiteDataSet set = extract(ll);
		// Trimming runs only when some data was read; start is passed in milliseconds and the
		// length in seconds.
		if(set != null && set.getFirstChild() != null)
			set.trim(start.getMillisec(), minutes * 60);
		return set;
	}

	public LinkedList<String> getTriggerFileList(SeisCalendar start, int minutes, 
		String siteCodes, String root) throws IOException
	{
		OutputPath op = new OutputPath(root);
		op.setSeparatorChar('/');
		op.setSitename(null);
		// The listing window starts 2 minutes before start and runs minutes+2 long, ending at
		// start plus minutes. The three paths cover the window's beginning, start itself and its
		// end.
		SeisCalendar earlier = new SeisCalendar(start);
		earlier.addMinutes(-2);
		SeisCalendar finish = new SeisCalendar(start);
		finish.addMinutes(minutes);
		String path1 = op.pathWithDateTriggers(earlier);
		String path2 = op.pathWithDateTriggers(start);
		String path3 = op.pathWithDateTriggers(finish);
		LinkedList<String> filenames = new LinkedList<String>();

		addWithPath(filenames, path1, listTriggerFilenames(path1, earlier, minutes + 2, siteCodes));

		if( !path1.equals(path2) )
		{
			addWithPath(filenames, path2, listTriggerFilenames(path2, earlier, minutes + 2, siteCodes));
		}

		if( !path2.equals(path3) )
		{
			addWithPath(filenames, path3, listTriggerFilenames(path3, earlier, minutes + 2, siteCodes));
		}

		return filenames;
	}

	/**
	 * Uses the same window and three-directory scheme as getTriggerFileList, but on the Gecko
	 * layout and with no site-code filter.
	 */
	public LinkedList<String> getGeckoFileList(SeisCalendar start, int minutes, String root) throws IOException
	{
		OutputPath op = new OutputPath(root);
		op.setSeparatorChar('/');
		op.setSitename(null);
		
		SeisCalendar earlier = new SeisCalendar(start);
		earlier.addMinutes(-2);
		SeisCalendar finish = new SeisCalendar(start);
		finish.addMinutes(minutes);
		String path1 = op.pathWithDateGecko(earlier);
		String path2 = op.pathWithDateGecko(start);
		String path3 = op.pathWithDateGecko(finish);
		LinkedList<String> filenames = new LinkedList<String>();
		
		addWithPath(filenames, path1, listTriggerFilenames(path1, earlier, minutes + 2, null));
		
		if( !path1.equals(path2) )
		{
			addWithPath(filenames, path2, listTriggerFilenames(path2, earlier, minutes + 2, null));
		}
		
		if( !path2.equals(path3) )
		{
			addWithPath(filenames, path3, listTriggerFilenames(path3, earlier, minutes + 2, null));
		}
		
		return filenames;
	}

	public abstract String[] listTriggerFilenames(String path, SeisCalendar earlier, int totalMinutes, 
		String siteCodes);

	/**
	 * Adds each name as path + "/" + name. A null listing adds nothing.
	 */
	private static void addWithPath(LinkedList<String> filenames, String path, String[] names)
	{
		for( int i=0; names != null && i<names.length; i++ )
			filenames.add(path + "/" + names[i]);
	}

	/**
	 * Does nothing unless conn, sds and its children are all non-null. Response info is added for
	 * the whole set first. Each site is then looked up by name, and when its stored position is
	 * usable, its latitude, longitude and elevation scaled by 1000 are written into the site.
	 */
	public void insertDatabaseInfo(SiteDataSet sds, Connection conn) throws SQLException
	{
		if( conn != null && sds != null && sds.getChildren() != null)
		{
			Response.addResponseInfo(sds, _responsePath, conn, _overwriteResponse, null);
			for( SeisItem item : sds.getChildren().values() )
			{
				SiteData site = (SiteData)item;
				Seismograph seis = SiteDB.getSite(site.getName(), conn);
				if( seis != null )
				{
					GeoPosition pos = seis.getPosition();
					if( pos != null )
					{
						// Latitude must lie in -90..90 and longitude in -180..360, and a position
						// of exactly 0,0 counts as unset.
						double lat = pos.getLatitude(); 
						double lon = pos.getLongitude();
						// skip unset or out of range positions
						if( (lat == 0 && lon == 0) || (lat < -90) || (lat > 90) 
							|| (lon < -180) || (lon > 360))
							continue;
						site.setLocation(lat, lon, seis.getElevation() * 1000.0f);
					}
				}
			}
		}
	}
}
