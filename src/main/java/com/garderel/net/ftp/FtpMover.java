package com.garderel.net.ftp;

import com.garderel.util.LogFile;
import com.garderel.util.StartsWithFilter;
import com.garderel.util.UrlUser;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class FtpMover {

	static Random fRand=new Random();
	protected UrlUser fUrl = new UrlUser();
	File fFolder = null;
	FtpClient fFtp = null;
	int fInterval = 30;	// retrieve files every "Poll Interval" seconds.
	private String fLogName = "ftpLog";
	

	//--------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------
	
	/**
	 * Set the base name for the logging file. (fLogName)
	 */
	public void setLogName(String baseName) {
		fLogName = baseName;
	}

	public UrlUser getUrlUser() {
		return fUrl;
	}

	public void setUrlUser(UrlUser url) {
		fUrl = url;
	}

	/**
	 * Which folder are we going to be using to get files?
	 */
	public void setFolder(String folder) {
		fFolder = new File(folder);
	}

	public void setFolder(File folder) {
		// The full path is kept: "/data/inbox" stays "/data/inbox"; a relative path is resolved
		// against the working directory.
		fFolder = folder;
	}

	/**
	 * Set how often to poll the server for files.
	 */
	public void setInterval(int secs) {
		fInterval = secs;
	} // setInterval

	public int getInterval() {
		return fInterval;
	}

	/**
	 * This is method allows the guts of this code to be fairly independant of
	 * which version of the GUI we are using.
	 */
	public void display(String str) {
		LogFile.add(str);
	} 

	/**
	 * Open the connection with the server.
	 */
	public void open() throws IOException {
		try {
			fFtp = new FtpClient(fUrl.fUrl);
			// Reads the server greeting before login.
			fFtp.getResponseString();
			// Socket timeout in ms, 60 seconds.
			fFtp.setTimeout(60000);
		} catch(IOException e) {
			// Left null so close() skips it; a later failure in login or cd leaves fFtp set and
			// needs close().
			fFtp = null;
			throw e;
		}
		fFtp.login(fUrl.fUser, fUrl.fPassword);
		fFtp.cd(fUrl.fPath);
		return;
	} // open

	/**
	 * Close the connection with the server.
	 */
	public void close() throws IOException {		
		if (fFtp != null) {
			fFtp.closeServer();
		}
		fFtp = null;
	} // close
	
	public void kill() {
		// Needs an open connection; fFtp is null before open() and after close().
		fFtp.kill();
	}

	//--------------------------------------------------------------
	// Methods that are fairly specific to the FTP protocol
	//--------------------------------------------------------------

	/**
	 * Obtain a list of all the files in the named folder, but
	 * remove all the temporary files that are found there.
	 *
	 * This method strips out the FTP noise, so that we have a list
	 * of just the filenames.
	 * @throws IOException, if it can't get the list
	 */
	public String[] listFTPFilenames() throws IOException {

		String[] unfiltered = fFtp.listFilenames();
		if (unfiltered == null) {
			return null;
		}

		String s;
		String [] filtered = new String[unfiltered.length];
		int counter = 0;

		for (int i=0; i<filtered.length; i++) {
			s = unfiltered[i];
			// Names starting with '~' are temporary files in progress and are skipped.
			if (s.startsWith("~")) {
				continue;
			}
			filtered[counter] = s;
			counter++;
		}

		// Returns null, not an empty array, when only '~' files were listed.
		if (counter == 0) {
			return null;
		}
		String[] names = new String[counter];
		System.arraycopy(filtered, 0, names, 0, counter);
		return names;
		
	} // listFTPFilenames

	/**
	 * List the files in our local directory.
	 * @throws IOException, if it can't get the list
	 */
	public String[] listLocalFilenames() throws IOException {
		// File.list returns null if fFolder is not a directory or cannot be read.
		return fFolder.list(new StartsWithFilter("~", false));
	} // listLocalFilenames

	/**
	 * Delete all the files in the local directory that begin with Tilde '~'
	 */
	public void deleteRubbish() throws IOException {
		String[] str = fFolder.list(new StartsWithFilter("~", true));
		if (str != null) {
			for (String filename : str) {
				File f = new File(fFolder, filename);
				f.delete();
			}
		}
	} // deleteRubbish

	public static void main(String[] s) {

		FtpMover ftp = new FtpMover();
		// Expects four arguments: host, path, user, password.
		ftp.fUrl.fUrl = s[0];
		ftp.fUrl.fPath = s[1];
		ftp.fUrl.fUser = s[2];
		ftp.fUrl.fPassword = s[3];

		try {
			ftp.open();
			String[] names = ftp.listFTPFilenames();
			for (int i = 0; names != null && i < names.length; i++) {
				ftp.display(names[i]);
			}
			ftp.close();
		} catch(IOException ioe) {
			System.out.println("Erk:" + ioe.getMessage());
		}
	}

} // end of FtpMover
