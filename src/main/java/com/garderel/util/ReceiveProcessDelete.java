package com.garderel.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ReceiveProcessDelete listens to a FolderWatcher.
 * Subclasses override process() to handle each received file.
 */
public class ReceiveProcessDelete implements FolderWatcherReceiver
{
	/**
	 * 60 * 5 * 1000 = 300,000 ms, five minutes. A readable, writable file unchanged this long is
	 * taken even if it is 12 bytes or less or still inside its watcher's wait.
	 */
	private static final long LONG_SECONDS_TO_WAIT = 60 * 5 * 1000;


	protected FolderWatchers fWatchers = new FolderWatchers();
	protected Thread _thred = null;

	/**
	 * Files whose delete failed. getFiles() and receiveAll() skip them, and each delete() call
	 * retries them under LOCKER.
	 */
	protected final ArrayList<File> fUndeletables = new ArrayList<File>();
	int fNumFiles = 0;
	protected boolean fAbort = false;

	/**
	 * Static, so every instance shares this lock. Readers and the retry pass use tryLock with a
	 * 500 ms limit and give up rather than block; recording a failed delete waits for the lock.
	 */
	public static final Lock LOCKER = new ReentrantLock();

	protected boolean _collectAndRewrite = false;
	
	/**
	 * Starts one minute in the future, so millisSinceLastProcess() is negative for the first
	 * minute.
	 */
	protected long _lastProcessMillis = System.currentTimeMillis() + 1000 * 60; // wait a minute before first call.

	//_________________________________________________________________
	public ReceiveProcessDelete() 
	{
		fWatchers.setReceiver(this);
	}

	/**
	 * If true then the file will be collected and rewritten.
	 * @param enable
	 */
	public void setCollectAndRewrite(boolean enable)
	{
		_collectAndRewrite = enable;
	}
	//_________________________________________________________________
	public final void setIdleMillisecs(int msec) 
	{
		fWatchers.setIdleMillisecs(msec);
	}

	//_________________________________________________________________
	/**
	 * receives a file as a File object, processes it and then deletes it.
	 */
	@Override
	public synchronized void receiveFile(File f) 
	{
		// When aborted the file is neither processed nor deleted, so it stays in the watched
		// folder.
		if (fAbort) return; // odd place to abort, but ok.
		try {	
			_lastProcessMillis = System.currentTimeMillis(); // do this before process so we don't kill its time.
			// fNumFiles is the count from the last getFiles() call, not from receiveAll().
			process(f, fNumFiles); 
		} 
		catch (Throwable e) {
			String s = "ReceiveFile error in " + f.getName();
			LogFile.add(s, e);
		}
		finally {
			// Runs even when process throws, so a file that fails processing is not received again
			// unless its delete also fails.
			delete(f);
		}
	}

	//_________________________________________________________________
	/**
	 * Override this in subclasses to process the received file.
	 * @param f
	 * @throws Throwable
	 */
	public void process(File f, int numFiles) throws Throwable
	{
		System.out.println("Hey! Base class ReceiveProcessDelete.process() here!  Override me!");
	}

	//_________________________________________________________________

	/** Overload this method if you need to do something special when
	 * the file cannot be read from disk.
	 * Default action is to print the exception and the file.
	 */
	public void processFailed(IOException ioe, File f)
	{
		System.out.println("" + ioe + f);
	}

	//________________________________________________________________
	public void delete(File f)
	{
		// A failed delete parks the file in fUndeletables so later listings skip it instead of
		// processing it again.
		boolean del = f.delete();
		if (!del) {
			LOCKER.lock();
			try {
				fUndeletables.add(f);
			} finally {
				LOCKER.unlock();
			}
		}
		try {
			// If the lock is not had within 500 ms the retry pass is skipped until the next delete
			// call.
			if(LOCKER.tryLock(500, TimeUnit.MILLISECONDS)) {
				ArrayList<File> deleteded = new ArrayList<File>();
				for(File ff: fUndeletables) {
					if(ff != null) {
						if(ff.isFile()) {
							if(ff.delete())
								deleteded.add(ff);
						}
					}
				}
				// Removal happens after the loop because removing inside the for-each would throw
				// ConcurrentModificationException.
				for(File d: deleteded) {
					fUndeletables.remove(d);
				}
				LOCKER.unlock();
			}

		}
		catch (InterruptedException t){
			LogFile.add("ReceiveProcessDelete.delete():" + t.getMessage());
			LogFile.add(t.getStackTrace());
		}
	}

	public long millisSinceLastProcess()
	{
		return System.currentTimeMillis() - _lastProcessMillis;
	}
	
	//__________________________START OF DELEGATED METHODS_______________________
	/**
	 * make watcher number 0.
	 */
	@Override
	public final void setWatcher(FolderWatcher f) 
	{
		// Inserts at index 0 and shifts existing watchers. getInDir() and getWatcher() read index
		// 0.
		fWatchers.add(0, f);
		f.makePath();
	}

	//_________________________________________________________________
	public void addWatcher(FolderWatcher f) 
	{
		fWatchers.add(f);
		f.makePath();
	}

	public void removeWatcher(FolderWatcher r) {
		fWatchers.remove(r);
	}

	public ArrayList<FolderWatcher> getWatchers() {
		return fWatchers;
	}

	public int getNumWatchers() {
		return fWatchers.size();
	}

	/**
	 * Replace the list of watchers with this one.
	 * @param watchers
	 */
	public void setWatchers(FolderWatchers watchers) {
		// setReceiver is not called here; the constructor set it only on the list it created.
		fWatchers = watchers;
	}

	//_________________________________________________________________
	public void setInDir(String s) 
	{
		setInDir(s, 0);
	}

	//_________________________________________________________________
	public void setInDir(String s, int index) 
	{
		// An index past the end is ignored without any message.
		if (fWatchers.size() > index) {
			fWatchers.get(index).setPath(s);
		}
	}

	//_________________________________________________________________
	public String getInDir(int index) 
	{
		return fWatchers.get(index).getPath();
	}

	//_________________________________________________________________
	public final String getInDir() 
	{
		return getInDir(0);
	}

	//_________________________________________________________________
	public FolderWatcher getWatcher() 
	{
		return fWatchers.get(0);
	}

	//_________________________________________________________________
	public File[] getFiles() 
	{
		ArrayList<File> all = new ArrayList<File>();
		for (FolderWatcher watcher : fWatchers) {
			ArrayList<File> files = watcher.getFiles();
			for(File file: files) {
				if(file != null) {
					if(!isUndeletable(file)) {
						all.add(file);
					}
				}
			}
		}

		// Side effect: this count is what process() later receives as numFiles.
		fNumFiles = all.size();
		return all.toArray(new File[0]);
	}

	//_________________________________________________________________
	public int getNumFiles() 
	{
		return fNumFiles;
	}

	//_________________________________________________________________
	public boolean isUndeletable(File f) 
	{
		boolean isUndel = false;
		
		if(f == null) {
			LogFile.add("f is null in isUndeletable");
			return false;
		}
		try {
			// On timeout the file is reported as deletable.
			if(LOCKER.tryLock(500, TimeUnit.MILLISECONDS)) {
				if(fUndeletables.contains(f))
					isUndel = true;
				LOCKER.unlock();
			}
			else {
				LogFile.add("Lock timeout ReceiveProcessDelete.isUndeletable");
			}
		}
		catch (InterruptedException t){
			LogFile.add("ReceiveProcessDelete.isUndeletable() interrupt:" + t.getMessage());
		}
		return isUndel;
	}

	//________________________END OF DELEGATED METHODS THAT CALL MULTI WATCHERS FOR YOU_______

	//_________________________________________________________________
	public void start() 
	{
		// The thread runs the whole watcher list; halt() asks that list to stop.
		_thred = new Thread(fWatchers,"FolderWatchers");
		_thred.start();
	}

	//_________________________________________________________________
	public void halt() 
	{
		fWatchers.halt();
	}

	@Override
	public int receiveAll() throws Exception 
	{
		// Clears any earlier doAbort() so this pass can receive files.
		fAbort = false;
		int total = 0;
		for(FolderWatcher watcher : fWatchers) {
			ArrayList<File> files = watcher.getFiles();
			if(files != null) {
				// One timestamp per watcher, so all its files are aged against the same instant.
				long nowMsec = System.currentTimeMillis();
				for(File f:files) {
					if(f != null) {
						if(!isUndeletable(f)) {
							BasicFileAttributes attr = null;
							try {
								Path p = Paths.get(f.getAbsolutePath());
								attr = Files.readAttributes(p, BasicFileAttributes.class);
							} catch (IOException e) 
							{
								// attributes unreadable; the file is skipped
							}
							if(attr != null && nowMsec > 0L) {
								if(attr.isRegularFile() && f.canRead() && f.canWrite()) {
									long last = attr.lastModifiedTime().toMillis();
									long delta = nowMsec - last;
									long len = attr.size();
									long msecsToWait = watcher.getMillisecWait(f.getName());
									// Example: with a 2000 ms wait, a 100-byte file last modified
									// 2500 ms ago is taken if reallyWrite() succeeds.
									if(len > 12 && delta > msecsToWait) {
										if(reallyWrite(f)) {
											receiveFile(f);
											total++;
										}
										else {
											LogFile.add("reallyWrite() failed for " + f.getPath());
										}
									} else if (delta > LONG_SECONDS_TO_WAIT) {
										// files left long enough are taken regardless of size
										receiveFile(f);
										total++;
									}
								}
							}
						}
					}
				}
			}
		}
		return total;
	}

	/**
	 * Treats the file as ready when it opens read-write and tryLock obtains the lock. Closing the
	 * file releases any lock taken.
	 */
	private boolean reallyWrite(File f)
	{
		RandomAccessFile in;
		try {
			in = new RandomAccessFile(f,"rwd");
			FileChannel chan = in.getChannel();
			try{
				if (chan.tryLock() == null) {
					in.close();
					return false;
				}
			} catch(IOException e)
			{
				in.close();
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		try {
			in.close();
		} catch (IOException e) {
			// won't happen
		} 
		return true;
	}
	
	//_________________________________________________________________
	public void doAbort() 
	{
		fAbort = true;
	}

	//_________________________________________________________________
	/**
	 * make a unique file path in the directory dir named from the time and site name,
	 * keeping the extension of filename
	 * @param dir Directory for destination
	 * @param filename e.g. from Segment.getFileName()
	 * @param time from Segment.getStartTime()
	 * @param sitename
	 * @return String of path
	 */
	public String makeDestPath(String dir, String filename, SeisCalendar time, String sitename)
	{
		// Uses the first dot, so "a.b.sac" gives extension ".b.sac". A leading dot means no
		// extension.
		int dot = filename.indexOf('.');
		String extn = dot > 0 ? filename.substring(dot) : "";
		String meat = time.getDateTimeText("-","",true,0) + " " + sitename;
		return makeUniquePath(dir,meat,extn);
	}


	/**
	 * make a file path for a file filename, breaking it into name+extension
	 * and calling makeUniquePath(dir,meat,extn);
	 * @param dir
	 * @param filename
	 * @return a unique file in the dir 
	 */
	public String makeUniquePath(String dir, String filename)
	{
		// A name such as ".x" has its dot at 0, so it is kept whole with no extension.
		int dot = filename.indexOf('.');
		String extn = dot > 0 ? filename.substring(dot) : "";
		String meat = dot > 0 ? filename.substring(0,dot) : filename;
		return makeUniquePath(dir, meat, extn);
	}

	/**
	 * make a unique file path in dir for file with name+extension
	 * If the file already exists it appends '.#' before the extension
	 * @param dir
	 * @param meat name without extension
	 * @param extn extension
	 * @return the unique path
	 */
	public String makeUniquePath(String dir, String meat, String extn)
	{
		// If "x.sac" exists this tries "x.1.sac", then "x.2.sac", and so on. Nothing is created,
		// so the name is only free at the time of the check.
		File f = new File(dir,meat + extn);
		int counter = 1;
		while(f.exists()) {
			f = new File(dir,meat + "." + counter + extn);
			++counter;
		}
		return f.getPath();
	}
}
