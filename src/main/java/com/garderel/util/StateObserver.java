package com.garderel.util;

/**
 * This interface is for objects that need to know about the current state
 * of a state machine or the current value of a variable.
 */

public interface StateObserver
{
	/**
	 * Receives the current state number or variable value being watched.
	 */
	public void setState(int i);
}
