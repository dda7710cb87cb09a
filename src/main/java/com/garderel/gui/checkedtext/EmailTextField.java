/*
 * Accepts empty text or a simple address shape: exactly one '@', at least one '.', and neither
 * character first or last.
 */
package com.garderel.gui.checkedtext;

public class EmailTextField extends CheckedText {
	public EmailTextField(int cols) {
		super(cols);
	}
	public String filter(String txt, int offset) {
		// Trims each inserted chunk, so pasted text loses surrounding whitespace.
		return txt.trim();
	}
	public boolean test(String txt) {
		int hasAt = 0;
		boolean hasDot = false;
		boolean badPlace = false;
		if (txt.length() == 0) {
			return true;
		}
		for (int i=0; i<txt.length(); i++) {
			char c = txt.charAt(i);
			if (c == '@') {
				hasAt++;
			}
			if (c == '.') {
				hasDot = true;
			}
			if ((i == 0 || i == txt.length()-1) && (c == '@' || c == '.')) {
				badPlace = true;
			}
		}
		return (hasAt == 1 && hasDot == true  && badPlace == false);
	}
}
