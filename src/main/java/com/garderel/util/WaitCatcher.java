package com.garderel.util;

/**
 *  An interface for a method waitCatcher() to be called upon the finish of a specific 
 *  timeout interval.
 */
public interface WaitCatcher {
    /**
     * ms is the interval that elapsed before this call.
     */
    void waitCatcher(int ms);
}
