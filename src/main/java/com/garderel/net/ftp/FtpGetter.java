package com.garderel.net.ftp;

import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;
import com.garderel.util.UrlUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * FtpGetter retrieves files from an FTP site.
 * 
 */

public class FtpGetter extends FtpMover implements Runnable {

	//------------------------------------------------------------------
	int fMaxFiles = 99999;	// Maximum number of files to be retrieved.
	/**
	 * Checked only between polls, so halt() takes effect after the current transfer pass and the
	 * sleep finish.
	 */
	volatile boolean fGo = true;  	// when false, halt transfering files.
	//------------------------------------------------------------------

	public FtpGetter() {
		super();
	} // constructor

	/**
	 * Limit the number of files to be retrieved from the FTP site.
	 */
	public void setMaxFiles(int num) {
		fMaxFiles = num;
	} // setMaxFiles

	/**
	 * Retrieve the files from the FTP site
	 */
	public void getFiles() throws IOException {

		fFolder.mkdirs();
		new SeisCalendar();
		open(); //----------------------

		// get full list of all files
		String[] names = listFTPFilenames();

		// get each file, limit number of files received
		if (names != null) {
			// The limit counts names attempted, including ones that failed.
			for (int i=0; i<names.length && i<fMaxFiles; i++) {
				try {
					getFile(names[i]);
				} catch(IOException ioe) {
					display("ERROR: " + ioe.getMessage());
					try {
						// A failed transfer may leave the connection unusable; this cheap command
						// probes it, and only its failure ends the pass.
						fFtp.binary();
					} catch(IOException ioe2) {
						display("Connection Lost.  Abort Getting Files");
						close();
						break;
					}
				}
			} // for
		} else {
			display("no files");
		}

		// close() skips a null connection, so this second call after the break does nothing.
		close(); //---------------------

	} // getFiles

	public void getFile(String name) throws IOException, FileNotFoundException {

		display("Retrieving " + "ftp://" + fUrl.fUrl + "  -->  "
				+ fFolder.getPath() + File.separator + name);

		// we retreive and save the file using a name with a tilda (~)
		// prefix.  Once retrieved, we rename the file, and remove the tilda.
		File fullFile = localFile(name);
		// The '~' prefix marks a partial download; deleteRubbish removes such files from the
		// folder.
		File tempFile = new File(fFolder, "~"+name);

		FileOutputStream fos = new FileOutputStream(tempFile);
		try {
			fFtp.getBinary(name, fos);
		} catch(IOException ioe) {
			fos.close();
			throw ioe;
		}
		try {
			fos.close();
			// The remote copy is deleted only after the whole file arrived, the local stream
			// was closed and the file was renamed to its final name.
			if (!tempFile.renameTo(fullFile)) {
				LogFile.add("Can't rename " + tempFile.getPath() + " to " + fullFile.getPath());
				return;
			}
			fFtp.delete(name);
		} catch(IOException ioe) {
			fos.close();
			LogFile.add("Can't delete " + name);
		}
	} // getFile

	/**
	 * Resolve a remote file name to a file that lies within the local folder.
	 */
	private File localFile(String name) throws IOException {
		File base = fFolder.getCanonicalFile();
		File file = new File(fFolder, name);
		File canonical = file.getCanonicalFile();
		// Rejects names that resolve outside the folder, such as "../x", or to the folder itself,
		// such as ".".
		if (!canonical.toPath().startsWith(base.toPath()) || canonical.equals(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	} // localFile

	//--------------------------------------------------------------
	// Implement the "Runnable" interface
	//--------------------------------------------------------------

	public void run() {

		fGo = true;
		// An interrupt is only logged; the loop continues until halt() clears fGo.
		while (fGo) {

			// go through the receiver list and get any files
			try {
				getFiles();
			} catch(IOException ioe) {
				display("Failed getting FTP files:" + ioe);
			}

			// wait for the next poll time
			try {
				Thread.sleep(fInterval*1000);
			} catch(InterruptedException ie) {
				LogFile.add("FtpGetters run loop interrupted");
			}

		} // while
		LogFile.add("FtpGetters run loop ended");

		try {
			close();
		} catch (IOException e) {}
		LogFile.add("***END***");

	} // run

	public void halt() {
		fGo = false;
	} // halt

	public static void main(String[] strs) {

		// Six arguments are read, strs[0] through strs[5].
		if (strs.length < 6 ) {
			System.out.println(
			"Usage: java -cp eqWatch.jar com.garderel.FtpGetter url remotePath user password localPath interval");
			System.exit(1); 
		} 
		FtpGetter getter = new FtpGetter(); 

		UrlUser url = new UrlUser();
		url.fUrl = strs[0];
		url.fPath = strs[1];
		url.fUser = strs[2];
		url.fPassword = strs[3];
		getter.setUrlUser(url);
		getter.setFolder(strs[4]);
		getter.setInterval(Integer.parseInt(strs[5]));

		Thread t  = new Thread(getter, "FtpGetter.main");
		t.start();

	}

} // end of FtpGetter
