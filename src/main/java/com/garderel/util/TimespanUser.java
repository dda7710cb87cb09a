package com.garderel.util;

/**
 * A simple interface for objects that require only a start date and a duration.
 */
public interface TimespanUser {
    void setStartCalendar(SeisCalendar s);
    /**
     * The duration is in microseconds, not milliseconds.
     */
    void setDurationMicrosecs(long d);
}
