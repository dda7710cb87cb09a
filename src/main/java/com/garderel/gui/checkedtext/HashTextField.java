/*
 * Accepts text only when it is an exact key of the supplied map, and keeps the matched value in
 * fFoundObject.
 */
package com.garderel.gui.checkedtext;

import java.util.HashMap;

public class HashTextField extends CheckedText {
	
	HashMap fNames = null;
	Object fFoundObject = null;
	
	public HashTextField(int cols) {
		super(cols);
	}
	
	/**
	 * Rechecks at once, so the colours reflect the new map immediately.
	 */
	public void setNames(HashMap names) {
		fNames = names;
		test();
	}
	
	public String filter(String txt, int offset) {
		return txt;
	}
	public boolean test(String txt) {
		boolean ok = true;
		fFoundObject = null;
		// Without a map, every text fails, including empty text.
		if (fNames == null) {
			return false;
		}
		fFoundObject = fNames.get(txt);
		if (fFoundObject == null) {
			ok = false;
		}
		return ok;
	}
}
