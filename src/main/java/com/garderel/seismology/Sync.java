package com.garderel.seismology;

import com.garderel.util.SeisCalendar;

import java.util.LinkedList;

/**
 * Class to hold the time sync values for sites
 */
public class Sync
{
    public String site ="";
    public SeisCalendar date = null;
    public float sync = 0.0f;
    public boolean interpolate =false; 
    
    /**
     * Go throught the list of readings and find the appropriate one for this time.
     * @param syncs The readings to search
     * @param site Site we are talking about
     * @param date The time we want the reading for
     * @return The reading
     */
    public static float getSync(LinkedList<Sync> syncs, String site, SeisCalendar date)
    {
        float sync = 0;
        Sync before = null;
        Sync after =null;
        // This picks the latest reading before the date and the earliest reading not before it.
        // Site matching is case-sensitive.
        for (Sync s : syncs)
        {
            if (s.site.equals(site))
            {
                if (s.date.before(date))
                {
                    if (before== null || s.date.after(before.date))
                        before =s;
                }
                else
                {
                    if (after== null || s.date.before(after.date))
                        after =s;                   
                }
            }
        }
        // If there is no earlier reading the result is 0, even when later readings exist.
        if (before ==null)
            sync = 0.0f; // no earlier reading
        else if (before.interpolate && after !=null)
        {
            // Interpolation between timer
            float distance = ((float)(date.getMillisec() - before.date.getMillisec()))/((float)(after.date.getMillisec() - before.date.getMillisec()));
            float delta = (after.sync - before.sync);
            sync = before.sync + (delta * distance);
        }
        else
        {
            // No interpolation take previous value and use it until the next
            sync = before.sync;
        }
        return sync;
    }
}
