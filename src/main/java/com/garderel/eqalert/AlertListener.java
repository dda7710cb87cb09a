package com.garderel.eqalert;

/**
 * Interface for interested classes to get Alerts.
 */
public interface AlertListener {
    /**
     * Called when an alert is sent to the listener.
     * @param omsg the alert
     */
    public void displayAlert(Alert omsg);   
}
