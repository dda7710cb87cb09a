/*
 * Holds one channel of a station: a selection flag, location, counts per unit, and a window of two
 * time strings, prevEndTime and endTime, kept in "yyyy-MM-dd HH:mm:ss" form. setStreamTimes moves
 * the window forward when a new end time arrives and sets the flag. The Slink getters reformat the
 * window into the comma form, and getFileTimeString gives a file-style stamp one second before the
 * window start. Parse failures are logged and fall back to "" or to the input text.
 */
package com.garderel.seedlink;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stream is the time series data Block Channel
 *
 * Class to hold and transport one channel of data (channel of seismic data)
 * Data contained in a seismic data block, which may be one or many. 
 */
public class Stream implements Comparable<Stream>
{
    /**
     * For the same instant these give "2012,04,19,09,42,28", "2012-04-19 09:42:28" and "2012-04-19
     * 0942 28".
     */
    public static final String DATE_FORMAT_SEEDLINK = "yyyy,MM,dd,HH,mm,ss";
    public static final String DATE_FORMAT_SEEDLINK_INFO = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_FILE = "yyyy-MM-dd HHmm ss";
    
    private String channelName = "B*";
    private String location = "";
    /**
     * An empty endTime tells setStreamTimes that no time has been seen yet.
     */
    private String endTime = "";//last
    private String prevEndTime = "";//last
    /**
     * Serves both as the selection flag (isSelected) and as the flag setStreamTimes clears when
     * nothing new arrived.
     */
    private boolean use = false;
    private String _station;
    private float countsPerUnit = 1.0f;

    public Stream(String siteName)
    {
        _station = siteName;
    }

    public Stream(String channelName, String siteName)
    {
        this.channelName = channelName;
        _station = siteName;
    }

    @Override
    public String toString()
    {
        return _station + ":" + location + ":" + channelName + " " + prevEndTime + "..." +endTime+
        "cpu="+countsPerUnit+
        (use?" Use":" Unused");
    }
    @Override
    public Object clone()
    {
        // Every field is copied, so the clone keeps the selection flag and time window.
        Stream s = new Stream(_station);
        s.channelName = channelName;
        s.countsPerUnit = countsPerUnit;
        s.endTime = endTime;
        s.location = location;
        s.prevEndTime = prevEndTime;
        s.use = use;
        
        return s;
    }
    /**
     * Creates a new formatter on every call and throws ParseException for text not in the info
     * format.
     */
    public Date getTime(String time)throws ParseException{
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SEEDLINK_INFO);
        return formatter.parse(time);
    }
    /**
     * "2012-04-19 09:42:28" plus 1 gives "2012-04-19 09:42:29"; null or empty gives "", and
     * unparsable text is logged and returned unchanged.
     */
    public String getTimePlusXSeconds(String time, int seconds)
    {
        if(time==null || time.length()<1) return"";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SEEDLINK_INFO);
            Date d = formatter.parse(time  );
            d.setTime(  d.getTime() + (seconds*1000));
            return formatter.format(d);
            
        } catch (ParseException ex) {
            Logger.getLogger(Station.class.getName()).log(Level.SEVERE, null, ex);
        }
        return time;
    }
    /**
     * "2012-04-19 09:42:28" minus 3 gives "2012-04-19 09:39:28"; the edge cases behave as in
     * getTimePlusXSeconds.
     */
    public String getTimeMinusXMinutes(String time, int minutes)
    {
        if(time==null || time.length()<1) return"";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SEEDLINK_INFO);
            Date d = formatter.parse(time  );
            d.setTime(  d.getTime() - (minutes*60*1000));
            return formatter.format(d);
            
        } catch (ParseException ex) {
            Logger.getLogger(Station.class.getName()).log(Level.SEVERE, null, ex);
        }
        return time;
    }
    /**
     * With endTime 10:00:00, newEndTime 10:05:00 and earliest 09:00:00, earliest is not later, so
     * prevEndTime becomes 10:00:01, the gap stays under three hours, and the window becomes
     * 10:00:01 to 10:05:00 with use true. A repeated newEndTime leaves both times unchanged and
     * clears use.
     */
    public void setStreamTimes(String newEndTime, String earliest)
    {
        if(endTime!=null && endTime.length()>0)
        {
            try
            {
                // no change, don't bother
                if(newEndTime.equals(endTime))
                {
                    setUse(false);
                    return;
                }
                // When earliest is later than the stored end, the window starts there, so it never
                // begins before earliest.
                if(isTime1AfterTime2(earliest, endTime))// earliest is after current latest
                    prevEndTime = earliest;
                else
                    prevEndTime = getTimePlusXSeconds( endTime, 1 );//one second after last EndTime

                Date d1 = getTime(prevEndTime);
                Date d2 = getTime(newEndTime);
                // 3*60*60*1000 is 10,800,000 ms; for a longer gap the window is cut to the last
                // three minutes before newEndTime.
                if(d2.getTime() - d1.getTime() > 3 * 60 * 60 * 1000)// 3 hours
                    prevEndTime = getTimeMinusXMinutes( newEndTime,  3 );
                            
            } catch (ParseException ex) {
                Logger.getLogger(Stream.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }
        else  // first time we've seen new times for this stream
        // seedlink requires a previous time. We can send one minute
        {
            // "2012-04-19 09:42:28" gives a window starting at "2012-04-19 09:41:28".
            prevEndTime = getTimeMinusXMinutes(newEndTime, 1);
        }
        endTime = newEndTime;
        setUse(true);
        
    }
    public String getEndTime(){
        return endTime;
    }
    public void setEndTime(String endTime){
        this.endTime=endTime;
    }
    public String getPrevEndTime(){
        return prevEndTime;
    }
    public void setPrevEndTime(String prevEndTime){
        this.prevEndTime=prevEndTime;
    }
/**
 * get end time in format for seedlink: "yyyy,MM,dd,HH,mm,ss"
 */    
    public String getEndTimeSlink()
    {
        // The same formatter parses in the info pattern, then applyPattern switches it to the
        // seedlink pattern for output; an empty or bad endTime yields "".
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SEEDLINK_INFO);
        
        try {
            Date d = formatter.parse(endTime);
            formatter.applyPattern(DATE_FORMAT_SEEDLINK);
            return ( formatter.format(d));
            
        } catch (ParseException ex) {
            Logger.getLogger(Station.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }
    public String getPrevEndTimeSlink()
    {
        // Same conversion for the window start, yielding "" on a parse failure.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SEEDLINK_INFO);
        
        try {
            Date d = formatter.parse(prevEndTime);
            formatter.applyPattern(DATE_FORMAT_SEEDLINK);
            return ( formatter.format(d));
            
        } catch (ParseException ex) {
            Logger.getLogger(Station.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }
    /**
     * Returns true when either string fails to parse, so setStreamTimes then takes earliest as the
     * window start.
     */
    private boolean isTime1AfterTime2(String time1, String time2){
        try {
            Date d1 = getTime(time1);
            Date d2 = getTime(time2);
            return d1.after(d2);
        } catch (ParseException ex) {
            Logger.getLogger(Stream.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }
    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
    
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns the same flag as isUse.
     */
    public boolean isSelected() {
        return use;
    }

    public boolean isUse() {
        return use;
    }

    public void setUse(boolean use) {
        this.use = use;
    }

    public String getSiteName() {
        return _station;
    }
    
    public float getCountsPerUnit(){
        return countsPerUnit;
    }
    public void setCountsPerUnit(float countsPerUnit){
        this.countsPerUnit=countsPerUnit;
    }

    /**
     * format: 2012-04-19 0942 28
     * @return 
     */
    String getFileTimeString() 
    {
        // prevEndTime "2012-04-19 09:42:29" becomes "2012-04-19 0942 28"; a parse failure gives
        // "".
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SEEDLINK_INFO);
        
        try {
            Date d = formatter.parse(prevEndTime);
            // one second before the previous end time
            d.setTime(d.getTime()-1000);
            formatter.applyPattern(DATE_FORMAT_FILE);
            return ( formatter.format(d));
            
        } catch (ParseException ex) {
            Logger.getLogger(Station.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Orders by channel name only, so streams of different sites with the same channel compare
     * equal.
     */
    @Override
    public int compareTo(Stream s) {
        return channelName.compareTo(s.channelName);
    }

    /**
     * Null or empty matches all; otherwise a case-sensitive substring test on channel name, not
     * location or site.
     */
    public boolean hasSearch(String filter) 
    {
        return (filter == null ||
                filter.length() == 0 ||
                channelName.contains(filter) );
        
    }
}
