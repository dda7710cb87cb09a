package com.garderel.net.ftp;

import com.garderel.util.SeisCalendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Parses "ls -l" style FTP listing lines into names or FtpFile entries; a line without a month
 * abbreviation, a day and a time or year is dropped.
 */
public class FtpListDecoder {

	final static String WHITESPACE = " /t/n/r";
	final static String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
			"JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

	//******************************************************************
	//******************************************************************

	/**
	 * Call this to get  unsorted list of files and directories. This 
	 * list is the same as what you would get from the "ls -l" command.
	 * We extract and return only the filenames of both the files and the
	 * directories.
	 */
	public static String[] getAll(BufferedReader br) throws IOException {
		return	getFilenames(br, true, true);
	}

	/**
	 * Call this to get an unsorted list of just the directories. 
	 * We extract the directory names of all directories and return 
	 * them as a list of strings.
	 */
	public static String[] getDirectories(BufferedReader br) throws IOException {
		return getFilenames(br, false, true);
	}

	/**
	 * Call this to get an unsorted list of just the names of the files.
	 */
	public static String[] getFilenames(BufferedReader br) throws IOException {
		return getFilenames(br, true, false);
	}

	/**
	 * Call this to get an unsorted list of files that were returned from an
	 * attempt to download a list of files.  If the client fails to decode
	 * properly due to different remote server, then you can try to parse the
	 * files yourself.
	 */
	public static String[] getFilenames(BufferedReader br, boolean getFiles,
			boolean getDirs) throws IOException {

		String aName = null;
		String line = null;
		ArrayList<String> v = new ArrayList<String>();

		// The final readLine returns null; getFilename yields null for it, so the loop ends
		// without adding anything.
		do {
			line = br.readLine();
			aName = getFilename(line, getFiles, getDirs);
			if (aName != null) {
				v.add(aName);
			}
		} while (line != null);

		int numNames = v.size();
		// Callers get null, not an empty array, when no line matched.
		if (numNames == 0) {
			return null;
		}

		String[] names = new String[numNames];
		for (int i = 0; i < numNames; i++) {
			names[i] = v.get(i);
		}

		return names;
	}

	//******************************************************************
	//******************************************************************

	/**
	 * Call this to get  unsorted list of both files and directories. This list
	 * is the same as what you would get from the "ls -l" command.
	 */
	public static FtpFile[] getAllFiles(BufferedReader br, String dirname) throws IOException {
		return getFiles(br, true, true, dirname);
	}

	/**
	 * Call this to get an unsorted list of just the directories. The "dirname"
	 * argument tells what pathname of the (sub)directory from which we
	 * retrieved this list.
	 */
	public static FtpFile[] getDirs(BufferedReader br, String dirname) throws IOException {
		return getFiles(br, false, true, dirname);
	}

	/**
	 * Call this to get an unsorted list of just the files. The "dirname"
	 * argument tells what pathname of the (sub)directory from which we
	 * retrieved this list.
	 */
	public static FtpFile[] getFiles(BufferedReader br, String dirname) throws IOException {
		return getFiles(br, true, false, dirname);
	}

	/**
	 * Call this to get an unsorted list of files that were returned from an
	 * attempt to download a list of files.  If the client fails to decode
	 * properly due to different remote server, then you can try to parse the
	 * files yourself.  Pass in the pathname of this directory as "dirname".
	 */
	public static FtpFile[] getFiles(BufferedReader br, boolean getFiles,
			boolean getDirs, String dirname) throws IOException {

		FtpFile aFile = null;
		String line = null;
		ArrayList<FtpFile> v = new ArrayList<FtpFile>();

		do {
			line = br.readLine();
			aFile = getFile(line, getFiles, getDirs);
			if (aFile != null) {
				v.add(aFile);
			}
		} while (line != null);

		int numFiles = v.size();
		// Returns null rather than an empty array when nothing matched.
		if (numFiles == 0) {
			return null;
		}

		FtpFile[] files = new FtpFile[numFiles];
		Iterator iter = v.iterator();
		for (int i = 0; iter.hasNext(); i++) {
			files[i] = (FtpFile) iter.next();
			// Every entry gets the same directory path, since one listing covers one directory.
			files[i].fPath = dirname;
		}

		return files;
	}

	//******************************************************************
	// Private Methods
	//******************************************************************

	/**
	 * This method decodes a single line from the ftp response that is normally
	 * output from the UNIX "ls -la" command. We parse this string and try to
	 * extract the filename.
	 * 
	 * @param txt is the ftp response string that we try to decode
	 * @param getFile when true, we retrieve information about files
	 * @param getDir when true, we retrieve information about directories
	 * @return a String containing just the remote filename, without any path
	 * information.
	 */
	static String getFilename(String txt, boolean getFile, boolean getDir) {
		String name = null;
		FtpFile f = getFile(txt, getFile, getDir);
		if (f != null) {
			name = f.fName;
		}
		return name;
	}

	//-------------------------------------------------------------------
	// getFile
	//-------------------------------------------------------------------

	/**
	 * This method decodes a single line from the ftp response that is normally
	 * output from the UNIX "ls -la" command. We parse this string and try to
	 * extract the filename. If we cannot find the remote
	 * filename, then we leave it as null.
	 * 
	 * @param txt is the ftp response string that we try to decode
	 * @param getFile when true, we retrieve information about files 
	 * @param getDir when true, we retrieve information about directories
	 * @return an FtpFile describing the remote filename, without any path information.
	 */
	static FtpFile getFile(String txt, boolean getFile, boolean getDir) {
		// Fields not found in the line keep these defaults: midnight on 1 January.
		SeisCalendar cal = new SeisCalendar();
		boolean isFile = false; // default to a directory

		cal.setHour(0);
		cal.setMinute(0);
		cal.setSecond(0.0);
		cal.setDay(1);
		cal.setMonth(1);

		if (txt == null || txt.length() == 0) {
			return null;
		}

		StringTokenizer tokens = new StringTokenizer(txt);
		String token = null;
		boolean found = false;
		if (tokens.hasMoreTokens()) {
			//
			// The line should either start with
			// "-" for a file or "d" for a directory
			//
			token = tokens.nextToken();
			// A first token starting with neither "-" nor "d", such as a symlink "lrwx...", keeps
			// isFile false and is treated as a directory.
			if (token.startsWith("-")) {
				if (!getFile) {
					return null;
				}
				isFile = true;
			}
			if (token.startsWith("d")) {
				if (!getDir) {
					return null;
				}
				isFile = false;
			}
		} else {
			return null;
		}

		//--------------------------------------------------------------------
		// If the line contains an abbreviation of a month, then interpret
		// the line further.
		//--------------------------------------------------------------------
		while (tokens.hasMoreTokens() && !found) {
			// Skips owner, group and size by scanning for the first month abbreviation,
			// case-insensitive; "Mar" sets month 3.
			token = tokens.nextToken();
			for (int i = 0; i < MONTHS.length; i++) {
				if (token.equalsIgnoreCase(MONTHS[i])) {
					found = true;
					cal.setMonth(i + 1);
					break;
				}
			}
		}
		if (!found) {
			return null;
		}

		// get the day of the month
		if (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			try {
				int day = Integer.parseInt(token);
				cal.setDay(day);
			} catch (NumberFormatException nfe) {
				// A non-numeric day falls back to the 1st.
				cal.setDay(1);
			}
		} else {
			return null;
		}

		// get the time or year.  See if we have a colon ":" in the time.
		if (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			int colon = token.indexOf(":");
			// "2019" sets the year; "12:34" sets hour 12 and minute 34 and leaves the year as
			// created. Parse errors leave the defaults.
			if (colon < 0) { // No colon:
				try {
					int year = Integer.parseInt(token);
					cal.setYear(year);
				} catch (NumberFormatException e) {
				}

			} else { // colon found, so use hours and minutes
				try {
					int hour = Integer.parseInt(token.substring(0, colon));
					cal.setHour(hour);
					int minute = Integer.parseInt(token.substring(colon + 1));
					cal.setMinute(minute);
				} catch (NumberFormatException e) {
				}
			}
		} else { // no year, no time detected
			return null;
		}

		//
		// The remainder of the line should contain the filename.
		// We allow the FTP filename to include whitespace (which is
		// not a big surprise, but a big booboo for a filename)
		//
		String name = null;
		// Tokens after the time are rejoined with single spaces, so "a   b.txt" becomes "a b.txt".
		// With no tokens left the name stays null; getFilename then drops the line, but getFiles
		// still returns the entry.
		while (tokens.hasMoreTokens()) {
			if (name == null) {
				name = "";
			}
			name = name + tokens.nextToken();
			if (tokens.hasMoreTokens()) {
				name = name + " ";
			}
		}

		FtpFile f = new FtpFile();
		f.fModified = cal;
		f.fName = name;
		f.fIsFile = isFile;
		return f;
	} // getFile
}
