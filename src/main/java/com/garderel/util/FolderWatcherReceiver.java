package com.garderel.util;

import java.io.File;

//===============================================================
/** a FolderWatcher sends files to a FolderWatcherReceiver int a round-robin form instead of an all at once 
 * This does that.
 * 
 */

public interface FolderWatcherReceiver {
    public void receiveFile(File f);
    /** tell the FolderWatcherReceiver to receive all files right now   
     * @return number of files processed
     */
    public int receiveAll() throws Exception;
    /**
     * FolderWatcher's constructor calls this so the receiver can reach the watcher that feeds it.
     */
    public void setWatcher(FolderWatcher watcher);
}
