package com.garderel.util;

/** 
 *  A class that creates a thread that waits a number of milliseconds
 *  and then calls back WaitCatcher.waitCatcher()
 */
 
public class Waiter extends Thread {
    WaitCatcher fCatcher = null;
    int fMillisecs = 0;

    /**
     * The constructor starts the thread itself. The callback runs on the Waiter thread, not the
     * caller's.
     */
    public Waiter(int millisecs, WaitCatcher catcher) {
        super();
        fMillisecs = millisecs;
        fCatcher = catcher;
        start();
    }
    
    public void run() {
        try {
            // An interrupt during the sleep skips the callback.
            sleep(fMillisecs);
            if (fCatcher != null) fCatcher.waitCatcher(fMillisecs);
        } catch (InterruptedException ie) {}
    }
    

}
