/*
 * Callback contract: implementers are told which notifier object changed.
 */
package com.garderel.util;

//===============================================================
/** ChangeWatcher interface 
 * 
 */

public interface ChangeWatcher {
	public void changed(Object notifier);
}
