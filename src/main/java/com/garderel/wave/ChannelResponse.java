/*
 * Holds a site code, channel name, counts-per-unit factor and a start and end calendar, all set
 * once by the constructor and read back through getters; there are no setters or checks, so null
 * arguments are kept as given.
 */
package com.garderel.wave;

import com.garderel.util.SeisCalendar;

public class ChannelResponse {
    String site;
    String channel;
    /**
     * The counts-per-unit factor, returned by getCountsPerUnit.
     */
    float cpu;
    SeisCalendar startDate;
    SeisCalendar endDate;
    
    public ChannelResponse(String site, String channel, float cpu, SeisCalendar startDate, SeisCalendar endDate){
        this.site = site;
        this.channel = channel;
        this.cpu = cpu;
        this.startDate = startDate;
        this.endDate =  endDate;
    }
    /**
     * @return the site
     */
    public String getSite() {
        return site;
    }

    /**
     * @return the channel
     */
    public String getChannel() {
        return channel;
    }

    /**
     * @return the cpu
     */
    public float getCountsPerUnit() {
        return cpu;
    }

    /**
     * @return the startDate
     */
    public SeisCalendar getStartDate() {
        return startDate;
    }

    /**
     * @return the endDate
     */
    public SeisCalendar getEndDate() {
        return endDate;
    }
    
}
