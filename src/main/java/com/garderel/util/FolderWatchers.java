/*
 * Polls a list of folder watchers on one thread: each pass runs every watcher's oneRun, then asks
 * the shared receiver to process its files. The loop pauses 50 ms after work and the idle time
 * otherwise, until halt clears fGo.
 */
package com.garderel.util;

import java.util.ArrayList;

public class FolderWatchers extends ArrayList<FolderWatcher> implements Runnable {
	protected volatile boolean			fGo;
	protected	ReceiveProcessDelete	_receiver;
	protected	int						_idleMillisecs = 1000;
	
	public FolderWatchers() {
	}
	
	public void halt() {
		fGo = false;
	}
	
	public void setReceiver(ReceiveProcessDelete rpd) {
		_receiver = rpd;
	}
	
	private int _gccCounter = 0;
	
	@Override
	public void run() {
		fGo = true;
		int n;
		while (fGo) {
			n = 0;
			try {
				for (FolderWatcher watcher: this) {
					watcher.oneRun();
				}
				n = _receiver.receiveAll();
				if (n > 0) {
					_gccCounter++;
					// A garbage collection is requested on every 101st busy pass.
					if (_gccCounter > 100) {
						System.gc();
						_gccCounter = 0;
					}
					Thread.sleep(50);
				} else {
					Thread.sleep(_idleMillisecs);
				}
			} catch (Throwable t) {
				 LogFile.add("FolderWatchers.run: " + t.getMessage());
				 LogFile.add(t.getStackTrace());
			}
		}
	}
	
	public void setIdleMillisecs(int msec) {
		_idleMillisecs = msec;
	}
}
