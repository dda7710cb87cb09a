package com.garderel.seedlink;

import com.garderel.fileformat.seed.StationXmlWebFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Fetches the Station XML files for all in-use stations of all sources,
 * on a background thread.
 */
public class StnXmlFetcher
{
    Slinktools _slinks = null;
    String _dir = null;
    Timer _timer = null;

    public StnXmlFetcher(Slinktools slinks, String dir)
    {
        _slinks = slinks;
        _dir = dir;
    }

    /**
     * Each call starts a new thread and walks every source's in-use stations. A failure to fetch
     * one station is printed, and the remaining stations and sources are still fetched on that run.
     */
    public void get()
    {
        Thread t = new Thread("StnXmlFetcher")
        {
            @Override
            public void run()
            {
                try
                {
                    for (Slinktool slink : _slinks)
                    {
                        Stations stns = slink.inUseStations();
                        if (stns != null)
                        {
                            for (Station stn : stns)
                            {
                                String fdsnws;
                                // A source with its own FDSN web service uses it; otherwise the
                                // default is used.
                                if (slink.hasFdsnws())
                                    fdsnws = slink.getFdsnws();
                                else
                                    fdsnws = SourceList.DEFAULTFDSNWS;

                                try
                                {
                                    StationXmlWebFetcher.writeFromFdsnws(_dir, stn.getNetwork(), stn.getName(), fdsnws);
                                }
                                catch(Exception e)
                                {
                                    System.out.println(e.getMessage());
                                    e.printStackTrace(System.out);
                                }
                            }
                        }
                        else
                            System.out.println("stns==null");
                    }
                }
                catch(Exception e)
                {
                    System.out.println(e.getMessage());
                    e.printStackTrace(System.out);
                }
            }
        };
        t.start();
    }
/**
 * get StationXML files every given number of seconds
 *
 * @param seconds
 */
    public void startTimer(int seconds)
    {
        // The Swing timer fires on the event thread; get() only starts a thread, so the download
        // never runs on it. Period is seconds*1000 ms, and the first run comes after a fixed 6 s.
        _timer = new Timer(seconds * 1000, new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent ae){
                get();
            }
        });
        _timer.setInitialDelay(6000);
        _timer.setRepeats(true);
        _timer.start();
    }

    public void stopTimer()
    {
        if(_timer != null)
            _timer.stop();
    }

    /**
     * Restart the timer with the same timer delay as before
     */
    public void restartTimer()
    {
        // Reuses the old timer's delay, e.g. 90000 ms becomes 90 s. Does nothing if startTimer was
        // never called.
        stopTimer();
        if(_timer != null)
        {
            int delay =  _timer.getDelay() / 1000; 
            startTimer(delay);
        }
    }
}
