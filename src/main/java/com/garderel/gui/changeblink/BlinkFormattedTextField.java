/*
 * Extends a formatted text field so that setText makes the field blink, but only when the new text
 * differs from the current text.
 */
package com.garderel.gui.changeblink;

import javax.swing.JFormattedTextField;

public class BlinkFormattedTextField extends JFormattedTextField {
	private final ChangeBlink _blinker = new ChangeBlink();
	public BlinkFormattedTextField() {
		super();
	}
	
	public void setText(String txt) {
		String oldTxt = getText();
		if (oldTxt.equals(txt) == false) {
			super.setText(txt);
			_blinker.start(this);
		}
	}
}
