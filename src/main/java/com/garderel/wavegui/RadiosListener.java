/*
 * Declares a single callback that takes an int selection when the units change.
 */
package com.garderel.wavegui;

public interface RadiosListener {

	void unitsChanged(int selection);
}
