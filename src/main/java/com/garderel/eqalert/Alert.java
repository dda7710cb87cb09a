/*
 * Holds one alert's message, time, peak, units and wave for listeners.
 */
package com.garderel.eqalert;

/**
 * Class representing an alert.
 */
public class Alert {
    public String message;
    public String time;
    public double peak;
    public String units;
    public VectorSumWave wave;
}
