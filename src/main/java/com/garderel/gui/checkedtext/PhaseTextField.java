/*
 * Accepts only arrival phases that are keys of the map from ArrivalNumbers.getPhases, with input
 * forced to upper case.
 */
package com.garderel.gui.checkedtext;

import com.garderel.seismology.ArrivalNumbers;

import java.util.HashMap;

public class PhaseTextField extends HashTextField {
	HashMap phases = null;
	
	public PhaseTextField (int cols) {
		super(cols);
		setNames(ArrivalNumbers.getPhases());
	}
	
	public boolean test(String txt) {
		boolean ok = super.test(txt);
		if (ok == false) {
			fFailureReason = txt + " not a known arrival phase";
		}
		return ok;
	}
	
	public String filter(String txt, int offset) {
		// Uppercases each inserted chunk, so the keys in the phase map must be in upper case to be
		// matched.
		return txt.toUpperCase();
	}
}
