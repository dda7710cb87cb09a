package com.garderel.net.ftp;

import com.garderel.fileformat.FileFormat;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;
import com.garderel.util.UrlUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FtpPutter sends files to an FTP site.
 */

public class FtpPutter extends FtpMover implements Runnable
{

	//------------------------------------------------------------------
	private Thread _thread = null;
	/**
	 * Set when putFilesThread is called during a run, so run() makes another pass.
	 */
	private boolean _doAgain = false;

	//------------------------------------------------------------------
	public FtpPutter()
	{
		super();
	} // constructor

	/**
	 * Send the files to the FTP site
	 */
	public void putFiles() throws IOException
	{

		String[] names;

		// this will delete any temporary files that we had started to get. 
		deleteRubbish();

		// get full list of files to send.  This list does not contain any
		// of the temporary files.
		names = listLocalFilenames();

		// go back immediately, if there are no files
		if (names == null)
		{
			return;
		}
		int num = names.length;
		if (num <= 0)
		{
			return;
		}

		// send all the files in this folder
		LogFile.add("FtpPutter: " + num + " files.  To:" + fUrl.fUser + "@" + fUrl.fUrl + " " + fUrl.fPath);
		open(); //----------------------
		// At most 10000 files per pass; the rest wait for a later call.
		num = Math.min(num, 10000);
		try
		{
			int numSent = 0;
			for (String name : names)
			{
				if (putFile(name))
				{
					numSent++;
				}
				if (numSent >= num)
				{
					break;
				}
			}
		} catch (IOException ioe2)
		{
			LogFile.add("putFiles Error:" + ioe2.getMessage());
			// Closes before rethrowing so a failed file does not leave the session open.
			close();
			throw ioe2;
		}

		// we are done with this FTP site, so say bye bye
		close(); //---------------------
	} // putFiles
	private int _logCounter = 0;
	
	public boolean putFile(String name) throws IOException
	{
		File fullFile = new File(fFolder, name);

		for(String sitename:fUrl.blackList)
		{
			// sitename is used as a regex, and [\W_] matches any character but a letter or digit, so it
			// needs a separator on each side: "ABC" matches "x_ABC.y" but not "ABC.y" or "x_ABCD.y".
			// Matching files are deleted unsent.
			if(name.matches(".*[\\W_]+"+sitename+"[\\W_]+.*"))
			{
				fullFile.delete();
				return false;
			}
		}
		long minBytes = 0;
		long maxBytes = -1;
		// fExtras[0] and [1] are min and max bytes; max -1 means no upper limit, and unparseable
		// values fall back to 0 and -1.
		if (fUrl.fExtras.length >= 2)
		{
			try
			{
				minBytes = Long.parseLong(fUrl.fExtras[0]);
			} catch (NumberFormatException nfe0)
			{
				minBytes = 0;
			}
			try
			{
				maxBytes = Long.parseLong(fUrl.fExtras[1]);
			} catch (NumberFormatException nfe0)
			{
				maxBytes = -1;
			}
		}
		// fExtras[2] lists substrings split on spaces or commas; unless fSendAll, a file
		// containing none of them is deleted unsent. With "AAA DDD", "x_DDD.dat" is kept.
		if ((fUrl.fExtras.length >= 3) && (fUrl.fSendAll == false) && (fUrl.fExtras[2].length() > 0))
		{
			StringTokenizer toker = new StringTokenizer(fUrl.fExtras[2], " ,");
			boolean found = false;
			while (toker.hasMoreTokens())
			{
				String token = toker.nextToken();
				int index = name.indexOf(token);
				if (index >= 0)
				{
					found = true;
					break;
				}
			}
			if (found == false)
			{
				fullFile.delete();
				return false;
			}
		}
		long fileLen = fullFile.length();
		// With min 100 and max 5000, a 50-byte or 6000-byte file is deleted unsent.
		if ((fileLen < minBytes) || ((maxBytes >= 0) && (fileLen > maxBytes)))
		{
			LogFile.add("FileLen=" + fileLen + "  minBytes=" + minBytes + "maxBytes=" + maxBytes + "  DELETING");
			fullFile.delete();
			return false;
		}
		// A file that can't be written is neither sent nor deleted, and putFile still returns
		// true.
		if (fullFile.canWrite())
		{
			// An absolute path makes each cd start from the same base before makeDateFolders
			// descends from it.
			if (!fUrl.fPath.startsWith("/"))
			{
				fUrl.fPath = "/" + fUrl.fPath;
			}

			// Logs one file in six: the counter runs 0 to 5, logs at 5 and resets.
			if (_logCounter++ == 5)
			{
				LogFile.add(fFolder.getPath()
						+ File.separator + name
						+ " -> " + fUrl.fUrl + " " + fUrl.fPath);
				_logCounter = 0;
			}
			fFtp.cd(fUrl.fPath);
			if(fUrl._makeSubfolders)
			{
				makeDateFolders(name);
			}
			fFtp.getResponseString();
			FileInputStream fis = new FileInputStream(fullFile);
			int timeout = 60000;
			// Files over 100000 bytes get 500000 ms instead of 60000 ms.
			if (fullFile.length() > 100000)
			{
				timeout = 500000;
			}
			fFtp.putBinary(name, fis, timeout);
			fis.close();

			// delete the local file once it has been sent.
			boolean deleted = fullFile.delete();
			// An undeleted file stays in the outbox and is sent again on a later pass.
			if (!deleted)
			{
				LogFile.add("Can't delete " + fullFile.getPath());
			}
		}
		return true;
	} // putFile()

	public void putFilesThread()
	{
		// One upload thread per putter; a call during a run only flags another pass.
		if (_thread == null)
		{
			_thread = new Thread(this, "FtpPutter.putFiles for " + getUrlUser().fUrl);
			_thread.start();
		} else
		{
			_doAgain = true;
		}
	} // putFilesThread()

	//--------------------------------------------------------------
	// Implements the Runable interface
	//--------------------------------------------------------------

	public void run()
	{
		try
		{
			int agains = 0;
			// At most 20 passes per thread, even if more requests arrive.
			do
			{
				_doAgain = false;
				agains++;
				putFiles();
			} while (_doAgain && (agains < 20));
		} catch (IOException e)
		{
			_doAgain = false;
			LogFile.add("FTP failed. " + getUrlUser().fUrl 
					+ " User:" + getUrlUser().fUser + " Reason:" + e.getMessage());
		}

		// Cleared so the next putFilesThread call starts a new thread.
		_thread = null;
		_doAgain = false;
	} // run

	/**
	 * Change to the station/yyyy/mm/dd folder for the named file on the
	 * server, creating the folders if they are missing.
	 */
	private void makeDateFolders(String filename)
	{
		if (filename == null)
		{
			return;
		}

		String site = FileFormat.getStation(filename);
		if (site == null)
		{
			return;
		}

		SeisCalendar cal;
		try
		{
			cal = FileFormat.getTime(filename);
		} catch (NumberFormatException nfe)
		{
			display("No date in name " + filename + " " + nfe.getMessage());
			return;
		}

		// Create: station/yyyy/mm/dd directories, if need be.
		String mth = String.format("%02d", cal.getMonth());
		String dy = String.format("%02d", cal.getDay());
		try
		{
			// For station "ABC" on 5 March 2021 this is "ABC/2021/03/05".
			String path = site + "/" + cal.getYear() + "/" + mth + "/" + dy;
			fFtp.cd(path);
		} catch (IOException ioe)
		{ // cannot cd, so create folders on the fly
			try
			{
				// Failures are only logged; the upload then goes to whatever directory the last
				// successful cd reached.
				fFtp.mkdir(site);
				fFtp.cd(site);
				fFtp.mkdir("" + cal.getYear());
				fFtp.cd("" + cal.getYear());
				fFtp.mkdir(mth);
				fFtp.cd(mth);
				fFtp.mkdir(dy);
				fFtp.cd(dy);
			} catch (IOException e)
			{
				display("Cannot create folders for file:" + filename + " " + e.getMessage());
			}
		}

	} // makeDateFolders

	public static void main(String[] args)
	{
		FtpPutter p = new FtpPutter();
		UrlUser u = new UrlUser();
		u.fEnabled = true;
		String e[] = {"0", "0", "AAA DDD"};
		u.fExtras = e;
		u.fSendAll = false;
		p.fUrl = u;
		try
		{
			p.putFile("asd");
		} catch (IOException ex)
		{
			Logger.getLogger(FtpPutter.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
} // end of FtpPutter
