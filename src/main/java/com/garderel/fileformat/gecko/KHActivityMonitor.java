/*
 * Polls a station's activity directory on a background thread and forwards fresh activity text to
 * a displayer. Every 300 ms, run checks twenty numbered activity files and picks the most recently
 * modified one. It passes that file's first line on only when its modification time is later than
 * the last one reported. setStationId and setDisplayer must be called before start, since run uses
 * both.
 */
package com.garderel.fileformat.gecko;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class KHActivityMonitor implements Runnable
{
    /**
     * Volatile so a stop() from another thread is seen by the polling loop.
     */
    private volatile boolean _running = false;
    private String _stnId = "";
    private String _baseDir = "";
    private String _activityDir = "";
    /**
     * Newest modification time already reported; files not newer than this are ignored.
     */
    private long _newTime = 0;
    private KHActivityDisplayer _displayer = null;
    private Thread _thread = null;
    private static final String SEP = 
            System.getProperty("file.separator");

    public KHActivityMonitor(String base)
    {
        _baseDir = base;
    }
    
    public boolean isRunning()
    {
        return _running;
    }
    
    public void setDisplayer(KHActivityDisplayer displayer)
    {
        _displayer = displayer;
    }
    
    public void setStationId(String stnId)
    {
        // A null or unchanged id keeps the current directory.
        if ((stnId == null) || (stnId.equals(_stnId)))
        {
            return;
        }
        _stnId = stnId;
        // The base is concatenated directly, so it needs a trailing separator, e.g. "/data/" with
        // id "ST1" gives "/data/download/ST1/activity".
        _activityDir = _baseDir + "download" + SEP 
                + _stnId + SEP 
                + "activity";
            
    }
    
    public void stop()
    {
        // Only clears the flag; the loop ends after its current sleep and poll.
        _running = false;
    }
    @Override
    public void run()
    {
        _running = true;
        // Starting from now means files modified before the monitor started are never shown.
        _newTime = System.currentTimeMillis();
        
        while (_running)
        {
            try
            {
                Thread.sleep(300);
                String s = getNewestText();
                if (s != null)
                {
                    _displayer.display(s);
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt ends polling.
                _running = false;
            }
            catch (Throwable t)
            {
                // Any other failure is printed and polling continues.
                System.out.println(t.getMessage());
                t.printStackTrace(System.out);
            }
        }
        System.out.println("RUNNING FINISH");
        _thread = null;
    }
    
    public void start()
    {
        if (!_running)
        {
            _thread = new Thread(this,"khactivitymonitor");
            _thread.start();
        }
    }
    
    protected String getNewestText()
    {
        String s = null;
        File f = getNewestFile();
        if (f != null)
        {
            try
            {
                Scanner sc = new Scanner(f);
                if (sc.hasNextLine())
                {
                    // Only the first line is read; an empty file yields null and nothing is
                    // displayed.
                    s = sc.nextLine();

                }
                sc.close();
            }
            catch (FileNotFoundException ex)
            {
                System.out.println(ex.getMessage());
                ex.printStackTrace(System.out);
            }
        }
        return s;        
    }
    
    //
    // run through files activity.00.txt through activity.19.txt to see
    // which has most recent modified time.
    // 
    
    protected File getNewestFile()
    {
        File newFile = null;
        long newTime = 0;
        
        for (int i = 0; i < 20; i++)
        {
            String path = String.format("%s" + SEP + "activity.%02d.txt",
                    _activityDir, i);
            File f = new File(path);
            if (f.isFile())
            {
                long mod = f.lastModified();
                // Strictly greater, so on equal times the lower-numbered file wins.
                if (mod > newTime)
                {
                    newTime = mod;
                    newFile = f;
                }
            }
        }
        if (newTime > _newTime)
        {
            // Raising the mark means the same file is not reported again until it is modified
            // again.
            _newTime = newTime;
            return newFile;
        }
        return null;
    }
}
