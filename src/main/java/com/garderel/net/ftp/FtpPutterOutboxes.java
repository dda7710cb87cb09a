/*
 * Fans one file out to numbered local outbox folders, where outbox i belongs to entry i of a site
 * list. For each enabled site with a URL, putFile copies the file into folder prefix+i and inserts
 * ".relay" into its name. copy either copies the bytes as they are, optionally gzipped, or
 * converts a wave file to the site's output format. A failed copy for one site is logged under the
 * configured log name, and the loop moves on to the next site.
 */
package com.garderel.net.ftp;

import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatConverter;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.WaveFormat;
import com.garderel.util.FileUtil;
import com.garderel.util.LogFile;
import com.garderel.util.UrlUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A collection of helper methods to manage multiple outboxes
 */

public class FtpPutterOutboxes
{

	final static long ONE_DAY = 86400;  // number of seconds in a day
	private String fLogName = "ftpLog";
	public static final String RELAY = "relay";
	private String _prefix = "out_";

	public FtpPutterOutboxes() //prefix="out_"
	{
	}

	public FtpPutterOutboxes(String prefix)
	{
		_prefix = prefix;
	}

	//--------------------------------------------------------------
	// Some independant methods
	//--------------------------------------------------------------

	/**
	 * Set the name of the logging file.
	 */
	public void setLogName(String logName)
	{
		fLogName = logName;
	}

	public File getFolder(int num)
	{
		// The path is relative to the working directory: prefix "out_" and num 2 give "out_2".
		return new File(_prefix + num);
	} // getFolder()

	public void clearFolder(int num)
	{
		File f = getFolder(num);
		File[] kids = f.listFiles();
		if (kids == null)
		{
			return;
		}
		for (File kid : kids)
		{
			kid.delete();
		}
	} // clearFolder()

	public void putFile(File f, ArrayList<UrlUser> urls)
	{

		if ((f == null) || (urls == null))
		{
			return;
		}

		//add ".relay" if not already
		String newName = File.separator + f.getName();
		if (!newName.contains(RELAY))
		{
			// newName starts with File.separator, so any dot lies past index 0: "ABC.dat" becomes
			// separator + "ABC.relay.dat", while a name with no dot is left unchanged.
			int index = newName.indexOf(".");
			if (index > 0)
			{
				newName = newName.substring(0, index) + ".relay" + newName.substring(index, newName.length());
			}
		}
		for (int i = 0; i < urls.size(); i++)
		{
			UrlUser uu = urls.get(i);
			File folder = getFolder(i);
			// Folder i is created even when site i is skipped below, and mkdir makes only the last
			// path level.
			if (folder.exists() == false)
			{
				folder.mkdir();
			}
			String newPath = folder.getPath() + newName;
			// A URL of one character or fewer counts as unset.
			if ((uu.fUrl == null) || (uu.fUrl.length() <= 1) || (!uu.fEnabled))
			{
				continue;
			}
			try
			{
				copy(f.getPath(), newPath, uu._filterFileFormat, uu._outFileFormat, uu._gzip);
			} catch (IOException ioe)
			{
				display("Can't copy " + f.getName() + " to " + folder.getName() + ". " + ioe.getMessage());
			}
		}
	} // putFile()

	/**
	 * Copies one file
	 */
	public static void copy(String source, String dest, int typeFilter, int outFormat, boolean gzip) throws IOException
	{
		File srcFile = new File(source);
		if (srcFile.exists() == false)
		{
			// A missing source is only printed, and no exception is thrown.
			System.out.println("File \"" + source + "\" does not exist");
		} else if (typeFilter == 0)
		{
			copyFile(source, dest, gzip);
		} else
		{
			// Only wave with filter 1, response with filter 2 and histogram with filter 3 are
			// copied; any other pairing copies nothing.
			FileFormat oldFormat = FileFormatDecider.getFormat(source);
			if ((oldFormat.isHistogramType()) && (typeFilter == 3))
			{ // we have histogram 
				copyFile(source, dest, gzip);
			} else if ((oldFormat.isResponseType()) && (typeFilter == 2))
			{
				copyFile(source, dest, gzip);
			} else if (oldFormat.isWaveType() && (typeFilter == 1))
			{
				WaveFormat newFmt = FileFormatDecider.getWaveFormat(outFormat);
				// An output format with no matching wave format copies nothing.
				if (newFmt != null)
				{
					FileFormatConverter.convertAndCopyFile(srcFile, newFmt, dest, gzip);
				}
			}
		}
	} // copy

	private static void copyFile(String source, String dest, boolean gzip)
			throws IOException
	{

		if (gzip)
		{
			FileUtil.copyFileGzip(source, dest);
		} else
		{
			FileUtil.copyFile(source, dest);
		}
	} // copyFile

	public void display(String txt)
	{
		LogFile.add(fLogName, txt);
	}
}
