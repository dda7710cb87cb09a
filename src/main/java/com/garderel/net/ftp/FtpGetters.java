package com.garderel.net.ftp;

import com.garderel.util.LogFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Timer;

/**
 * We use multiple FtpGetter objects to retrieve files from multiple
 * FTP sites.
 */

public class FtpGetters extends ArrayList<FtpGetter>
									implements ActionListener, Runnable {

	final static int TIMEOUT = 300000;
									
	long fInterval = 60; // retrieve files every "Poll Interval" seconds.
	volatile boolean fGo = true;  // when false, halt transfering files.
	FtpGetter fCurrentGetter = null;
	Thread fThread = null;

	//--------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------

	public void setInterval(int secs) {
		fInterval = secs;
	} // setInterval

	/**
	 * Tell us to halt transmitting files
	 */
	public void halt() {
		fGo = false;
	} // halt

	//--------------------------------------------------------------
	// Implement the "Runnable" interface
	//--------------------------------------------------------------

	public void run() {
		fGo = true;

		// Watchdog delay in ms: a 60 s interval gives 60*1000 + 300000 = 360000 ms.
		Timer tim = new Timer((int)(fInterval*1000+ TIMEOUT), this);

		fThread = Thread.currentThread();
		while (fGo) {
			tim.start();
			Iterator iter = iterator();
			while (iter.hasNext()) {
				fCurrentGetter = (FtpGetter)iter.next();
				// go through the receiver list and get any files
				try {
					fCurrentGetter.getFiles();
				} catch(IOException ioe) {
					fCurrentGetter.display("Failed getting FTP files:" 
										   + ioe.getMessage());
				}
				// Cleared so a timer firing between getters kills nothing.
				fCurrentGetter =null;
				// Restarting per getter gives each getter a full watchdog period rather than the
				// whole list sharing one.
				tim.restart();
			}
			tim.stop();

			// wait for the next poll time
			try {
				Thread.sleep(fInterval*1000);
			} catch(InterruptedException ie) {
				LogFile.add("***** FtpGetters Interrupted");
			}

		} // while
		fThread = null;
		LogFile.add("$$$$$$$$$ FtpGetters run Loop ended");
	} // run

	//
	// Implement the ActionListener interface
	//
	public void actionPerformed(ActionEvent ae) {

		// Runs on the Swing timer thread while getFiles blocks the polling thread; kill() breaks
		// the blocked connection.
		if (fCurrentGetter != null) {
			// the socket Read is hung up . . . disconnect
			fCurrentGetter.kill();
		}
	} // actionPerformed

	
} // end of FtpGetters
