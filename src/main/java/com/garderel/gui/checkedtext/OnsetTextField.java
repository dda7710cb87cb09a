/*
 * Accepts the seismic onset codes held in a fixed map, limited to two characters and starting as a
 * single blank. Getter methods read the motion sign and the onset letter from whatever the text
 * contains.
 */
package com.garderel.gui.checkedtext;

import java.util.HashMap;

public class OnsetTextField extends HashTextField {

	/**
	 * Filled only after the superclass constructor has run, so the first check sees no map and
	 * fails until setNames is called with it.
	 */
	HashMap<String, String>  fOnsets = new HashMap<String, String>();
	
	public OnsetTextField(int cols) {
		super(cols);
		fOnsets.put("", "");
		fOnsets.put(" ", " ");
		fOnsets.put("i", "i");
		fOnsets.put("i+", "i+");
		fOnsets.put("i-", "i-");
		fOnsets.put("e", "e");
		fOnsets.put("e+", "e+");
		fOnsets.put("e-", "e-");
		fOnsets.put("w", "w");
		setNames(fOnsets);
		setMaxChars(2);
		setText(" ");
	}
	
	public boolean test(String txt) {
		boolean ok = super.test(txt);
		if (ok == false) {
			fFailureReason = txt + " not a known Onset";
		}
		return ok;
	}

	public String filter(String txt, int offset) {
		// Lowercases before filtering, so "I+" becomes "i+". The letters 'p' and 's' pass the
		// filter but are not map keys, so they fail test.
		txt = txt.toLowerCase();

		String txt2 = "";
		
		for (int i=0; i<txt.length(); i++) {
			char c = txt.charAt(i);
		
			// A blank is a valid onset; a P or S is moved to the phase field by ArrivalEntryPanel.
			if ( (c == 'i' || c == 'e' || c == 'w' || c == '+' || c == '-' || c == ' ' || c == 'p' || c == 's') == false) {
				continue;
			}
			txt2 += c;
		}
		return txt2;
	}
	
	/**
	 * '+' wins over '-' when both are present; otherwise the result is a blank.
	 */
	public char getMotion() {
		String str = getText();
		if (str.indexOf('+') >= 0) {
			return '+';
		}
		if (str.indexOf('-') >= 0) {
			return '-';
		}
		return ' ';
	}
	
	/**
	 * Letters are checked in the order 'i', 'e', 'w', and a blank is returned when none is
	 * present.
	 */
	public char getOnset() {
		String str = getText();
		if (str.indexOf('i') >= 0) {
			return 'i';
		}
		if (str.indexOf('e') >= 0) {
			return 'e';
		}
		if (str.indexOf('w') >= 0) {
			return 'w';
		}
		return ' ';
	}
	
}
