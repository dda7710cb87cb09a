package com.garderel.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

//=====================================================================================
/** watch a folder and send files in the folder to a ReceiveProcessDelete for processing
 * 
 */
public class FolderWatcher extends Thread {
	private static final long MILLISECS_TO_WAIT = 20000;
	/**
	 * mseed files always get one minute, regardless of setMillisecsToWait.
	 */
	private static final long MILLISECS_TO_WAIT_MSEED = 60000;  // 1 minute
	private long _msecsToWait = MILLISECS_TO_WAIT;
	protected File fFolder = null;
	int						_idleMillisecs;	
	int						fSleepIfLess;
	FilenameFilter			fFilter = null;
			
	volatile boolean fGo = true;


	public FolderWatcher(String folder) {
		setPath(folder);
		fFilter = null;
		fSleepIfLess = 1;
	}

	/** create a new FolderWatcher
	 * 
	 * @param folder the watched path
	 * @param r ReceiveProcessDelete, process to send files to 
	 * @param sleepIfLess sleep threshold
	 * @param filter user supplied FilenameFilter to narrow down which files to process.
	 */
	public FolderWatcher(String folder, ReceiveProcessDelete r, int sleepIfLess, FilenameFilter filter) {
		setPath(folder);
		// Registers this watcher with the receiver; r must not be null.
		r.setWatcher(this);
		fFilter = filter;
		fSleepIfLess = sleepIfLess;
	}

	public final void setPath(String path) {
		// A null or empty path falls back to /unknownpath, though the thread name still shows the
		// given value.
		String str = "/unknownpath";
		if (path != null && ! path.isEmpty())
			str = path;
		fFolder = new File(str);
		setName("FolderWatcher " + path);
	}

	public void setMillisecsToWait(long stw) {
		_msecsToWait = stw;
	}
	
	public boolean makePath() {
	  fFolder.mkdirs();
	  FileUtil.chmod(fFolder, "777");
	  return fFolder.exists(); 
	}

	public String getPath() {
	    return fFolder.getPath();
	}
	private boolean _pathExists = false;
	
	public boolean pathExists() {
		if (fFolder == null)
			return false;
		// Existence is cached once it is true; a folder deleted later still reports as existing.
		if (_pathExists == false)
			_pathExists = fFolder.exists();
		return _pathExists;
	}
	/**************************************************
	 * repeatedly check the watched folder until halted.
	 */
	@Override
	public void run() {
		fGo = true;
		LogFile.add("Start Watching " + fFolder.getPath());
		
		while (fGo) {
			// oneRun catches every Throwable, so the loop ends only through halt.
			oneRun();
		}	
		LogFile.add("Folder Watching loop ends.");
	}
	
	public void oneRun() {
		try {
			if (!pathExists()) {
				// Folders whose name ends in error are never created here.
				if (fFolder != null && ! fFolder.getName().endsWith("error"))
					fFolder.mkdirs();
				if (fFolder == null)
					LogFile.add("FolderWatcher.run() fFolder == null");
				else
					LogFile.add("FolderWatcher.run() fFolder=" + fFolder.getAbsolutePath() + " does not exist");
			}
		} catch (Throwable t) {
			LogFile.add("FolderWatcher.run loop exception: " + t.getMessage() + "  " + t);
			LogFile.add(t.getStackTrace());
		}
	}

	@Override
	public void start() {
		// A running watcher is not started a second time.
		if (!isAlive()) {
			fGo = true;
			super.start();
		}
	}

	
	public void halt() {
		// Takes effect only on a live thread; the loop stops after the current oneRun.
		if (this.isAlive())
			fGo = false;
	}
	
	protected int _getFileCounter = 0;
	
	/** return ArrayList of Files found in the configured FolderWatcher path  
	 * 
	 */
	public ArrayList<File> getFiles() {
		ArrayList<File> files;

		files = FileUtil.getTreeFiles(fFolder, 5000);
		return files;
	}
	
	public void setIdleMillisecs(int idleMillisecs) {
		_idleMillisecs = idleMillisecs;
	}

	/** return millisecs  to ensure incoming file is all received (or all written) 
	 * 
	 */
	public long getMillisecWait(String filename) {
		long msecs = _msecsToWait;
		// The suffix check is case-sensitive.
		if (filename != null && filename.endsWith("mseed"))
			msecs = MILLISECS_TO_WAIT_MSEED;
		return msecs;
	}
	
}
