/*
 * Checks one wave's peak against a range: test() looks up the wave by number in a site's map and
 * marks the test met when min <= peak < max. Limits are stored divided by 1000, and toString
 * multiplies them back and labels them millimeters. Met tests with non-negative priority sort
 * first, lowest number first, so a sorted list starts with the priority to report. The accessors
 * read the wave kept by the last test() call.
 */
package com.garderel.eqalert;

import com.garderel.database.eqalert.TestPOJO;
import com.garderel.util.SeisCalendar;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

/**
 * AlertTests represent the individual triggering tests for the eqAlert program.
 * A test is met when the peak of its wave lies between min and max.
 */
public class AlertTest implements Comparable<AlertTest> {
    /**
     * A negative priority disables the test: test() returns before looking at any wave.
     */
    private int priority;
    private int waveNum;
    private double min;
    private double max;
    private boolean isTrue = false;
    private VectorSumWave wave = null;
    private String extraMessage = null;
    
    
    public AlertTest(int priority, int waveNum, double min, double max) {
        this.priority = priority;
        this.waveNum = waveNum;
        // Example: min 5 and max 20 are kept as 0.005 and 0.02, the scale in which the wave's peak
        // is compared.
        this.min = min / 1000.0;
        this. max = max / 1000.0;
    }
    
    public AlertTest(TestPOJO test) {
        this(test.getPriority(), test.getWaveNum(), test.getMin(), 
                test.getMax());
        this.extraMessage = test.getExtraMessage();
    }
    
    public void test(Map<Integer, VectorSumWave> waves) {  

        // Cleared first so a test run again never keeps an earlier result when it returns early.
        isTrue = false;
        if (priority < 0 || waves == null) {
            return;
        }
        // A missing wave number leaves wave null; an invalid wave is still kept, but the test
        // stays unmet.
        wave = waves.get(waveNum);
        if (wave == null || !wave.isValid()) {
            return;
        }
        wave.setMinLevel((float) min);
        wave.setMaxLevel((float) max);
        float peak = wave.getPeak();
        // The upper bound is exclusive: with limits 0.005 and 0.02, a peak of 0.01 meets the test
        // and 0.02 does not.
        if (peak >= min && peak < max) {
            isTrue = true;
            System.out.println("Test triggered: " + this.toString());
        }
    }
    
    /**
     * Precondition: test() has stored a wave; otherwise wave is null.
     */
    public SeisCalendar getPeakTime() {
        return wave.getPeakTime();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Priority = ");
        sb.append(priority);
        sb.append(" Min = ");
        // Min prints with five decimals, max with the default double text.
        sb.append(String.format("%.5f", min * 1000.0));
        sb.append(" Max = ");
        sb.append(max * 1000.0);
        sb.append(" (millimeters) ");
        if (wave != null) {
            sb.append(" Wave = ");
            sb.append(wave.toString());
        }
        if (extraMessage != null) {
            sb.append("\n");
            sb.append(extraMessage);
        }
        return sb.toString();
    }
    
    public VectorSumWave getWave() {
        // Several tests can share one wave number and so one wave object, so this test's levels
        // are set again before the wave is handed out.
        wave.setMinLevel((float) min);
        wave.setMaxLevel((float) max);
        return wave;
    }
    
    public int getPriority() {
        return priority;
    }
    
    public boolean isTrue() {
        return isTrue;
    }

    @Override
    public int compareTo(AlertTest other) {
        // Only met tests with non-negative priority compare by priority. They sort before all
        // other tests, and the other tests compare equal to each other.
        boolean otherRanked = other.isTrue() && other.getPriority() >= 0;
        if (isTrue & this.priority >= 0) {
            return otherRanked ? this.priority - other.getPriority() : -1; 
        }        
        return otherRanked ? 1 : 0;
    } 

    public String getLocalStartTime(TimeZone timezone) {
        // 12-hour clock with an AM/PM marker, shown in the given zone.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa");
        formatter.setTimeZone(timezone);
        return formatter.format(wave.getStartTime().getTimeInMillis()); 
    }
    
    public void setExtraMessage(String msg) {
        extraMessage = msg;
    }
    
    public String getExtraMessage() {
        return extraMessage;
    }

}
